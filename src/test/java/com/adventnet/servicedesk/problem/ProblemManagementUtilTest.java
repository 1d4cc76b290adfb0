/*
 * Tests ProblemManagementUtil against the running test server and its database. Problems and
 * requests are created through the REST API with TestServer.api; their rows are then changed or
 * read through DataAccess or through raw SQL via MailServerOnLoopback. Each test sets the acting
 * user, with AuthUtil.setUserCredential or TestLogin.signIn, and clears it in a finally block with
 * flushCredentials, plus MDHThreadLocal.remove after a sign-in, so later tests do not run as that
 * user. Servlet requests are dynamic proxies that answer only a few methods, and mail checks poll
 * the loopback mail server until the expected message arrives.
 */
package com.adventnet.servicedesk.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemManagementUtilTest {

    /**
     * Creates a problem through the API as administrator and fails with the response body if the
     * status is not 201. It then writes CLOSEDTIME straight into the row, so a test can start from
     * a chosen stored closed time such as 0.
     */
    private static long addProblem(String title, long closedTime) throws Exception {
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", title)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("problem").getLong("id");
        DataObject problem = DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), id, 0));
        Row row = problem.getFirstRow("Problem");
        row.set("CLOSEDTIME", closedTime);
        // The row is changed only inside the DataObject; DataAccess.update on the next line is
        // what writes it back to the table.
        problem.updateRow(row);
        DataAccess.update(problem);
        return id;
    }

    /**
     * Reads the Problem row again on each call, so assertions see what the utility wrote rather
     * than an earlier copy.
     */
    private static Row problem(long id) throws Exception {
        return DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), id, 0)).getFirstRow("Problem");
    }

    /**
     * A request whose getParameter reads from the given map. Every other method returns null, and
     * a proxy that returns null for a primitive return type throws, so this stub fits only code
     * that reads request parameters.
     */
    private static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
    }

    @Test
    void closingKeepsAGivenClosedTimeUnlessItIsTheStoredOne() throws Exception {
        // Both problems start with the same stored closed time, so the two closes differ only in
        // the CLOSEDTIME parameter they send.
        long stored = 1700000000000L;
        long same = addProblem("Printer queue stalls", stored);
        long given = addProblem("Proxy drops sessions", stored);
        // closeProblem reads the acting user from AuthUtil, so a credential for user 2 with the
        // SDAdmin role is set first.
        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            // Taken before the closes, so a closed time stamped at close time must be at least
            // this value.
            long start = System.currentTimeMillis();
            ProblemManagementUtil.getInstance().closeProblem(same, request(Map.of("CLOSEDTIME", String.valueOf(stored))));
            ProblemManagementUtil.getInstance().closeProblem(given, request(Map.of("CLOSEDTIME", "1710000000000")));

            Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            assertEquals(closed, problem(same).get("STATUSID"));
            assertTrue(((Number) problem(same).get("CLOSEDTIME")).longValue() >= start);
            assertEquals(1710000000000L, ((Number) problem(given).get("CLOSEDTIME")).longValue());
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    // A closing rule (category mandatory on the close form) the incident does not meet: it stays open and is named with the field.
    @Test
    void incidentMissingAClosingFieldIsNamedAndStaysOpen() throws Exception {
        long problemId = addProblem("Mail queue stuck 99670", 0L);
        long incident = addRequest("No mail since noon 99670");
        // A Form_Customizer row makes "category" mandatory on the CloseRequest form. The finally
        // block deletes it so that later closes in other tests are not blocked.
        DataObject closeForm = DataAccess.constructDataObject();
        Row field = new Row("Form_Customizer");
        field.set("FORM_NAME", "CloseRequest");
        field.set("FIELD_NAME", "category");
        field.set("MANDATORY", Boolean.TRUE);
        closeForm.addRow(field);
        DataAccess.add(closeForm);
        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            ProblemManagementUtil util = ProblemManagementUtil.getInstance();
            // The third argument is the user id, 2, the same one set in the credential.
            util.associateIncidentsToProblem(String.valueOf(problemId), new String[] {String.valueOf(incident)}, 2L);
            // probIncidentClose returns a map from each incident it could not close to the names
            // of its missing fields. An empty map means every incident was closed, as the next
            // test shows.
            assertEquals(Map.of(incident, List.of("category")), util.probIncidentClose(String.valueOf(problemId), request(Map.of())));
        } finally {
            AuthUtil.flushCredentials();
            DataAccess.delete(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0));
        }
        // Checked after the finally block, so the incident's status is read once the rule row is
        // gone.
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        assertTrue(!closed.equals(DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), incident, 0)).getFirstValue("WorkOrderStates", "STATUSID")));
    }

    @Test
    void onlyProblemsInTheUsersSitesAreDeleted() throws Exception {
        // Called before the raw SQL below; the other tests that write tables directly call it
        // first as well.
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, 'Dock office 99630')", 99630L);
        // A second site, 99630, with an organization row of the same id, unmapped to the
        // technician below.
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", 99630L);
        // a technician of the Default Site, restricted to the data of his sites
        long tech = 99632L;
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'sitetech99632')", tech);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'sitetech99632', 'ACTIVE', FALSE)", tech);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", tech, tech);
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", tech, tech);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", tech, tech);
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, 'sitetech99632', '-')", tech, tech);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", tech, tech);
        MailServerOnLoopback.update("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (?, 'Restrict site access')", 99631L);
        // Two authorized roles are added in one insert: the custom role 99631 and role 28.
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?), (?, 28)", tech, 99631L, tech);
        long far = addProblem("Dock scanners offline", 0L);
        long near = addProblem("Head office scanners offline", 0L);
        // The far problem goes to the new site and the near one to site 1, the only site mapped to
        // the technician.
        MailServerOnLoopback.update("UPDATE Problem SET SITEID = ? WHERE PROBLEMID = ?", 99630L, far);
        MailServerOnLoopback.update("UPDATE Problem SET SITEID = 1 WHERE PROBLEMID = ?", near);
        // The credential's role names are what the delete checks against the site mapping above.
        AuthUtil.setUserCredential(new Credential(tech, "sitetech99632", List.of("Restrict site access", "ViewAssociatedSiteData")));
        try {
            // Both ids go in one call. Nothing is thrown for the out-of-site id: it is left in
            // place while the other is deleted.
            ProblemManagementUtil.getInstance().deleteProblems(new String[] {String.valueOf(far), String.valueOf(near)});
        } finally {
            AuthUtil.flushCredentials();
        }
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?", far));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?", near));
    }

    private static long addRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Returns the raw column value, so the assertions compare against Boolean.TRUE or
     * Boolean.FALSE.
     */
    private static Object hasProblem(long woId) throws Exception {
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)).getFirstValue("WorkOrder", "HASPROBLEM");
    }

    /**
     * Counts mapping rows for the problem, one for each linked incident.
     */
    private static int incidents(long problemId) throws Exception {
        return DataAccess.get("ProblemToIncidentMapping", new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, 0)).size("ProblemToIncidentMapping");
    }

    @Test
    void incidentsAreLinkedUnlinkedAndClosedWithTheProblem() throws Exception {
        long problemId = addProblem("Laptops lose Wi-Fi after sleep", 0L);
        long first = addRequest("Wi-Fi gone after lunch");
        long second = addRequest("No Wi-Fi after opening the lid");
        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            ProblemManagementUtil util = ProblemManagementUtil.getInstance();
            // Linking both incidents adds two mapping rows and sets HASPROBLEM on each request.
            util.associateIncidentsToProblem(String.valueOf(problemId), new String[] {String.valueOf(first), String.valueOf(second)}, 2L);
            assertEquals(2, incidents(problemId));
            assertEquals(Boolean.TRUE, hasProblem(first));

            // Unlinking one removes its mapping row, so the count drops from 2 to 1, and clears
            // that request's HASPROBLEM.
            util.dissociateIncidentsFromProblem(String.valueOf(problemId), new String[] {String.valueOf(first)}, 2L);
            assertEquals(1, incidents(problemId));
            assertEquals(Boolean.FALSE, hasProblem(first));

            // With no mandatory close fields, the result is empty and the incident still linked,
            // the second one, is set to Closed.
            assertTrue(util.probIncidentClose(String.valueOf(problemId), request(Map.of())).isEmpty());
            Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            assertEquals(closed, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), second, 0)).getFirstValue("WorkOrderStates", "STATUSID"));

            // problems deleted together detach the incidents of each
            long other = addProblem("Docks lose Wi-Fi", 0L);
            // The first incident is now linked to the other problem, so deleting both problems in
            // one call must clear HASPROBLEM on both requests.
            util.associateIncidentsToProblem(String.valueOf(other), new String[] {String.valueOf(first)}, 2L);
            util.deleteProblems(new String[] {String.valueOf(problemId), String.valueOf(other)});
            assertEquals(Arrays.asList(Boolean.FALSE, Boolean.FALSE), Arrays.asList(hasProblem(first), hasProblem(second)));
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    // A problem page's request: its parameters, one value each; request and session attributes go to one map.
    private static HttpServletRequest page(Map<String, String> params) {
        return page(params, new HashMap<>());
    }

    /**
     * The session's setAttribute writes into the same map as the request's attributes, so a test
     * can read whatever the code put in either place.
     */
    private static HttpServletRequest page(Map<String, String> params, Map<String, Object> attributes) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (proxy, method, args) -> "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter": return params.get(args[0]);
                // Each parameter has one value, returned as a one-element array, and an absent
                // name gives null.
                case "getParameterValues": return params.containsKey(args[0]) ? new String[] {params.get(args[0])} : null;
                case "getParameterNames": return Collections.enumeration(params.keySet());
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "getSession": return session;
                default: return null;
            }
        });
    }

    /**
     * Polls up to 50 times with 200 ms pauses, about ten seconds in all, then returns the last
     * list. If the mail never arrives, the list is empty and the caller's size check fails.
     */
    private static List<?> mailsTo(String address, String subject) throws Exception {
        for (int i = 0; i < 50 && MailServerOnLoopback.sentTo(address, subject).isEmpty(); i++) {
            Thread.sleep(200);
        }
        return MailServerOnLoopback.sentTo(address, subject);
    }

    // Added from the page (never closed: closed time 0), edited, given a workaround and an impact, then closed with its mail.
    @Test
    void problemFromThePageIsEditedAndClosedWithItsMail() throws Exception {
        // Starts the loopback mail server so the close mail can be caught.
        MailServerOnLoopback.start();
        TestLogin.signIn("administrator");
        try {
            ProblemManagementUtil util = ProblemManagementUtil.getInstance();
            NotificationUtil.getInstance().updateNotificationDetails("ProblemClosed", "Closed: $Title", "The problem $ProblemID is closed.", "2", Boolean.TRUE);
            String open = String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Open"));
            // addProblem returns a DataObject, and the new id is read from its Problem row.
            Long id = (Long) util.addProblem(page(Map.of("TITLE", "Tills freeze 87031", "STATUSID", open, "FULL_DESCRIPTION", "At noon"))).getFirstValue("Problem", "PROBLEMID");
            util.updateProblemDetails(util.getProblemDO(String.valueOf(id)), page(Map.of("TITLE", "Tills freeze at noon 87031", "STATUSID", open, "FULL_DESCRIPTION", "At noon")));
            util.addWorkAround(id, page(Map.of("WORKAROUND", "Restart the till", "KNOWNERROR", "on")));
            // The impact is added with IMPACTID -1 and then updated to 1 with a new description.
            // The row keeps 1 and "Two shops", and the history keeps "All shops" as the previous
            // value.
            util.addImpactDetails(id, page(Map.of("DESCRIPTION", "All shops", "IMPACTID", "-1")));
            util.updateImpactDetails(id, page(Map.of("DESCRIPTION", "Two shops", "IMPACTID", "1")));
            util.closeProblem(id, page(Map.of()));

            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE TITLE = 'Tills freeze at noon 87031' AND IMPACTDETAILS = 'Two shops' AND IMPACTID = 1 AND CLOSEDTIME > 0 AND PROBLEMID = ?", id));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemResolution WHERE WORKAROUND = 'Restart the till' AND KNOWNERROR = TRUE AND PROBLEMID = ?", id));
            assertEquals(1, mailsTo("administrator@localhost", "Closed: Tills freeze at noon 87031").size());
            // History grouped by property label, such as "WorkAround" and "Impact Description",
            // with previous and current values.
            Map history = ProblemAndChangeUtil.getInstance().getHistoryByProp("Problem", id);
            assertTrue(history.get("WorkAround").toString().contains("CURRENT_VALUE=Restart the till"), history.toString());
            assertTrue(history.get("Impact Description").toString().contains("PREV_VALUE=All shops"), history.toString());
            List rows = ProblemAndChangeUtil.getInstance().getHistory(String.valueOf(id), "Problem", page(Map.of()));
            // The "None, Restart the till" entry shows the workaround's change from no value to
            // its text.
            assertTrue(rows.toString().contains("None, Restart the till") && rows.toString().contains("Tills freeze 87031, Tills freeze at noon 87031"), rows.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // A problem added over the API reads the same on the page, and one added on the page the same over the API.
    @Test
    void problemReadsTheSameOnThePageAndOverTheAPI() throws Exception {
        // A support group is created through the API and used as the problem's group on both
        // paths.
        long group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Tills 87037")))
                .json().getJSONObject("support_group").getLong("id");
        JSONObject fields = new JSONObject().put("title", "Tills reboot 87037").put("description", "<p>At <b>noon</b></p>")
                .put("impact", new JSONObject().put("id", 2)).put("technician", new JSONObject().put("id", 2)).put("group", new JSONObject().put("id", group));
        long viaApi = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", fields)).json().getJSONObject("problem").getLong("id");
        // An API add with a group also puts a ProblemToQueue row with an assigned time.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemToQueue WHERE PROBLEMID = ? AND ASSIGNEDTIME IS NOT NULL", viaApi));
        TestLogin.signIn("administrator");
        try {
            ProblemManagementUtil util = ProblemManagementUtil.getInstance();
            Map details = util.getProblemDetails(String.valueOf(viaApi), page(Map.of()));
            // On the page, technician id 2 reads as the name "administrator" and the group as
            // QUEUEID.
            assertEquals(Arrays.asList(2L, "administrator", group, "At noon"), Arrays.asList(details.get("IMPACTID"), details.get("TECHNICIAN"), details.get("QUEUEID"), details.get("DESCRIPTION")), details.toString());
            // On the page the ids go in as request parameters: IMPACTID, OWNERID and QUEUEID.
            Long onPage = (Long) util.addProblem(page(Map.of("TITLE", "Tills reboot 87038", "STATUSID", "1", "FULL_DESCRIPTION", "", "IMPACTID", "3", "OWNERID", "2", "QUEUEID", String.valueOf(group))))
                    .getFirstValue("Problem", "PROBLEMID");
            JSONObject read = TestServer.api("administrator", "GET", "problems/" + onPage, null).json().getJSONObject("problem");
            // The API returns the ids as strings, so they are compared with String values.
            assertEquals(List.of("3", "2", String.valueOf(group)), List.of(read.getJSONObject("impact").getString("id"), read.getJSONObject("technician").getString("id"), read.getJSONObject("group").getString("id")), read.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The problem's workaround and solution are added to its incident's resolution; its technician and requester are mailed.
    @Test
    void solutionGoesToTheIncidentsAndTheirPeopleAreMailed() throws Exception {
        MailServerOnLoopback.start();
        long problemId = addProblem("Scanner drops jobs 87033", 0L);
        // The request gets a requester and a technician, the two people whose mailboxes are
        // checked at the end.
        long incident = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scan lost 87033")
                .put("requester", new JSONObject().put("id", "3")).put("technician", new JSONObject().put("id", "2")))).json().getJSONObject("request").getLong("id");
        // TestRows.add returns the generated SOLUTIONID. The solution and the workaround are each
        // tied to the problem through their own mapping table.
        long solution = TestRows.add("Solution", "SOLUTIONID", "TITLE", "Firmware", "DESCRIPTION", "Update the firmware", "SOLUTIONTYPE", "Solution");
        TestRows.add("SolutionToResolution", "SOLUTIONID", "SOLUTIONID", solution, "PROBLEMID", problemId);
        long workaround = TestRows.add("Solution", "SOLUTIONID", "TITLE", "Resend", "DESCRIPTION", "Scan again", "SOLUTIONTYPE", "WorkAround");
        TestRows.add("SolutionToWorkAround", "SOLUTIONID", "SOLUTIONID", workaround, "PROBLEMID", problemId);
        TestLogin.signIn("administrator");
        try {
            ProblemManagementUtil util = ProblemManagementUtil.getInstance();
            util.associateIncidentsToProblem(String.valueOf(problemId), new String[] {String.valueOf(incident)}, 2L);
            // One call mails the incident's technicians and the next mails its requesters. The
            // codes name whom each call targets.
            util.notifyProbAssociates("PR_NOT_TECH", String.valueOf(problemId));
            util.notifyProbAssociates("PR_NOT_REQ", String.valueOf(problemId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The problem's solution page adds them to its incidents.
        Response added = TestServer.call("administrator", "POST", "/ProblemSolution.do", Map.of("PROBLEMID", String.valueOf(problemId), "submitaction", "addProblemSolution"));
        assertEquals(200, added.status, added.body);
        String resolution = TestServer.api("administrator", "GET", "requests/" + incident + "/resolutions", null).json().getJSONObject("resolution").getString("content");
        // Both texts must appear past the start of the content, with the workaround before the
        // solution.
        assertTrue(resolution.indexOf("Scan again") > 0 && resolution.indexOf("Scan again") < resolution.indexOf("Update the firmware"), resolution);
        // Subject of the notify mails: the problem id between double hashes, then the title.
        String subject = "Problem ##" + problemId + "## : Scanner drops jobs 87033";
        assertEquals(1, mailsTo("administrator@localhost", subject).size());
        assertEquals(1, mailsTo("guest@localhost", subject).size());
    }

    // A problem added as Closed while a closing rule (mandatory resolution) is unmet is kept Open, and the page is told why.
    @Test
    void problemAddedClosedWithoutItsMandatoryResolutionStaysOpen() throws Exception {
        // Makes "resolution" mandatory on the CloseProblem_Man form. The finally block deletes the
        // row so other closes are not affected.
        TestRows.addRow("Form_Customizer", "FORM_NAME", "CloseProblem_Man", "FIELD_NAME", "resolution", "MANDATORY", Boolean.TRUE);
        TestLogin.signIn("administrator");
        Map<String, Object> attributes = new HashMap<>();
        try {
            String closed = String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
            // The attributes map is passed so the error the add stores can be read back.
            Long id = (Long) ProblemManagementUtil.getInstance().addProblem(page(Map.of("TITLE", "Badges rejected 87035", "STATUSID", closed, "FULL_DESCRIPTION", ""), attributes))
                    .getFirstValue("Problem", "PROBLEMID");
            assertEquals(HdServiceDeskUtil.getInstance().getStatusID("Open"), problem(id).get("STATUSID"));
            // The error is the localized text for the resolution tab, read with the bundle for
            // user 2.
            assertEquals(new SDResourceBundle(2L).getString("sdp.problem.resolutiontab"), attributes.get("PROBLEM_ERROR"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            MailServerOnLoopback.update("DELETE FROM Form_Customizer WHERE FORM_NAME = ?", "CloseProblem_Man");
        }
    }
}
