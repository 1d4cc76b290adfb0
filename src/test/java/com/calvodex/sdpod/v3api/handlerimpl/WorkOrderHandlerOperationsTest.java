/*
 * Drives the request endpoints of the v3 API end to end through TestServer.api. The callers are
 * the administrator, a requester inserted in @BeforeAll and, in one test, a technician limited to
 * site 1. Fixture rows go straight into the database through sql(). Results are checked in the
 * JSON reply, through read() as the administrator, or with count() queries on the tables. Tests
 * that change a global setting or a shared row put it back in a finally block, so later tests see
 * it as before. This covers EDIT_REQUEST_TYPE, AllowToCancelDirectly, notification content 88600
 * and user 3's SMS address.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkOrderHandlerOperationsTest {

    /**
     * Login name of the requester added in addRequester. The same string is the first name and the
     * login NAME, and request lists are checked against its user id, 90001.
     */
    private static final String REQUESTER = "reqops-requester";

    @BeforeAll
    static void addRequester() throws Exception {
        // Called before the inserts, which use the database the server works on.
        TestServer.port();
        // a requester who may raise and view requests (SDGuest, CreateRequests, ViewRequests)
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (90001, '" + REQUESTER + "')",
                "INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (90001, '" + REQUESTER + "', 'ACTIVE', FALSE)",
                "INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (90001, 90001, 'ACTIVE', 0)",
                "INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (90001, 90001, '" + REQUESTER + "', '-')",
                "INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (90001, 90001)",
                "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (90001, 9), (90001, 10), (90001, 11)");
    }

    /**
     * Raises a request as the given login with only a subject and returns its id. The test fails
     * unless the reply is 201.
     */
    private static long addRequest(String login, String subject) throws Exception {
        Response added = TestServer.api(login, "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Always reads as the administrator, so the checks do not depend on what the original caller
     * is allowed to see.
     */
    private static JSONObject read(long id) throws Exception {
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        return read.json().getJSONObject("request");
    }

    /**
     * status_code of the first message in response_status. It throws if the reply has no messages.
     */
    private static int code(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    // Which requests a requester may edit (setting EDIT_REQUEST_TYPE), set as the administrator.
    private static void requesterEdits(String type) throws Exception {
        // The setting is written under an administrator sign-in on this thread. The finally calls
        // AuthUtil.flushCredentials and MDHThreadLocal.remove even if the write throws.
        TestLogin.signIn("administrator");
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EDIT_REQUEST_TYPE", "RequesterFeatures", type);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    /**
     * Wraps one field in a request body. For example, request("subject", "x") gives
     * {request:{subject:"x"}}.
     */
    private static JSONObject request(String key, Object value) {
        return new JSONObject().put("request", new JSONObject().put(key, value));
    }

    /**
     * Raised for requester 3, as the comment inside notes, so that the TRASH view shows it.
     */
    @Test
    void requestGoesToTrashBeforeItIsDeleted() throws Exception {
        // the TRASH view lists the requests of requesters
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Old monitor to scrap").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        // a live request is not deleted
        assertEquals(4017, code(TestServer.api("administrator", "DELETE", "requests/" + id, null)));

        // Moving to the trash is a DELETE on the move_to_trash sub-path. The reply is matched as a
        // raw JSON fragment, so a change in spacing or escaping of the message would fail the
        // check.
        Response trashed = TestServer.api("administrator", "DELETE", "requests/" + id + "/move_to_trash", null);
        assertEquals(200, trashed.status, trashed.body);
        assertTrue(trashed.body.contains("\"message\":\"Request moved to the trash.\""), trashed.body);
        // The TRASH filter and a row_count of 100 travel in list_info in the GET body. The request
        // is found only if it lands among the first 100 rows.
        Response trash = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("filter_by", new JSONObject().put("name", "TRASH"))));
        assertTrue(trash.body.contains("\"subject\":\"Old monitor to scrap\""), trash.body);
        // who moved it there and when
        assertEquals(2, read(id).getJSONObject("deleted_by").getLong("id"));
        assertTrue(read(id).getJSONObject("deleted_on").getLong("value") > 0);
        // The plain list, without the TRASH filter, must no longer show the request.
        Response all = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertFalse(all.body.contains("\"subject\":\"Old monitor to scrap\""), all.body);
        // An edit of a trashed request is expected to fail with 4002.
        assertEquals(4002, code(TestServer.api("administrator", "PUT", "requests/" + id, request("subject", "Old monitor"))));

        // Restoring is a PUT on restore_from_trash, after which is_trashed reads false.
        Response restored = TestServer.api("administrator", "PUT", "requests/" + id + "/restore_from_trash", null);
        assertEquals(200, restored.status, restored.body);
        assertEquals(false, read(id).getBoolean("is_trashed"));

        // Deleting for good succeeds only after the request is moved to the trash again.
        // Afterwards a GET is expected to answer 4007.
        TestServer.api("administrator", "DELETE", "requests/" + id + "/move_to_trash", null);
        Response deleted = TestServer.api("administrator", "DELETE", "requests/" + id, null);
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(4007, code(TestServer.api("administrator", "GET", "requests/" + id, null)));
    }

    @Test
    void requesterReachesOnlyOwnRequests() throws Exception {
        // One request is raised by the requester and one by the administrator, so filtering can be
        // seen.
        long own = addRequest(REQUESTER, "My keyboard is sticky");
        long other = addRequest("administrator", "Server room too warm");
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("row_count", 100));
        // Both the list and the export path must return at least one request. Every entry must
        // name requester 90001, so the administrator's request must not appear.
        for (String path : new String[] {"requests", "requests/export"}) {
            JSONArray requests = TestServer.api(REQUESTER, "GET", path, listInfo).json().getJSONArray("requests");
            assertTrue(requests.length() > 0, path);
            for (int i = 0; i < requests.length(); i++) {
                assertEquals(90001, requests.getJSONObject(i).getJSONObject("requester").getLong("id"), path + " " + requests);
            }
        }
        // Opening another user's request and trashing even their own request are both expected to
        // fail with 4002 for the requester.
        assertEquals(4002, code(TestServer.api(REQUESTER, "GET", "requests/" + other, null)));
        assertEquals(4002, code(TestServer.api(REQUESTER, "DELETE", "requests/" + own + "/move_to_trash", null)));
        // statuses are offered to a requester, technicians are not
        assertEquals(200, TestServer.api(REQUESTER, "GET", "requests/status/allowed_values", null).status);
        assertEquals(4002, code(TestServer.api(REQUESTER, "GET", "requests/technician/allowed_values", null)));
        // The requester can read the request metainfo, and its fields include subject.
        assertTrue(TestServer.api(REQUESTER, "GET", "requests/metainfo", null).json().getJSONObject("metainfo").getJSONObject("fields").has("subject"));
    }

    @Test
    void siteTechnicianListsOnlyTheRequestsOfHisSites() throws Exception {
        // a technician who sees the requests of his sites (ViewRequests, ViewAssociatedSiteData), of site 1 only
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (90060, 'reqops-site-tech')",
                "INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (90060, 'reqops-site-tech', 'ACTIVE', FALSE)",
                "INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (90060, 90060, 'ACTIVE', 0)",
                "INSERT INTO PortalTechnicians (ID, USERID) VALUES (90060, 90060)",
                "INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (90060, 90060, 1)",
                "INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (90060, 90060, 'reqops-site-tech', '-')",
                "INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (90060, 90060)",
                "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (90060, 11), (90060, 28)",
                "INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (90061, 'Warehouse 90061')",
                "INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (90061, FALSE)");
        // Both requests are raised by the administrator and then moved by SQL: one to site 1,
        // which the technician is mapped to, the other to site 90061 defined above.
        long here = addRequest("administrator", "Dock door jammed");
        long there = addRequest("administrator", "Forklift battery flat");
        sql("UPDATE WorkOrder SET SITEID = 1 WHERE WORKORDERID = " + here, "UPDATE WorkOrder SET SITEID = 90061 WHERE WORKORDERID = " + there);

        // The technician's list must hold the site 1 request and not the site 90061 one.
        Response list = TestServer.api("reqops-site-tech", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertTrue(list.body.contains("\"subject\":\"Dock door jammed\""), list.body);
        assertFalse(list.body.contains("\"subject\":\"Forklift battery flat\""), list.body);
    }

    @Test
    void cancellationIsRequestedRevokedAndDone() throws Exception {
        // Raised by the requester, who then acts on it without any edit setting in force.
        long id = addRequest(REQUESTER, "Cancel my laptop order");
        // without the setting EDIT_REQUEST_TYPE the requester asks for and revokes the cancellation, but edits nothing else
        Response asked = TestServer.api(REQUESTER, "PUT", "requests/" + id + "/request_for_cancel", request("reason_for_cancel", "Bought one myself"));
        // The reason sent with request_for_cancel is stored and read back, and cancel_requested
        // turns true.
        assertEquals(200, asked.status, asked.body);
        assertEquals(true, read(id).getBoolean("cancel_requested"));
        assertEquals("Bought one myself", read(id).getString("reason_for_cancel"));
        // Revoking clears cancel_requested again.
        assertEquals(200, TestServer.api(REQUESTER, "PUT", "requests/" + id + "/revoke_cancel_requested", null).status);
        assertEquals(false, read(id).getBoolean("cancel_requested"));
        // The same call carrying a subject instead of a reason is expected to fail with 4002.
        assertEquals(4002, code(TestServer.api(REQUESTER, "PUT", "requests/" + id + "/request_for_cancel", request("subject", "Cancel my order"))));
        // where requesters cancel directly, the requester cancels it
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AllowToCancelDirectly", "RequesterFeatures", "true");
        // The setting is switched back to false in finally, even when the cancel call fails.
        try {
            Response cancelled = TestServer.api(REQUESTER, "PUT", "requests/" + id + "/cancel", null);
            assertEquals(200, cancelled.status, cancelled.body);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AllowToCancelDirectly", "RequesterFeatures", "false");
        }
        // After the direct cancel, the request's status name is Cancelled.
        assertEquals("Cancelled", read(id).getJSONObject("status").getString("name"));
    }

    // The requester closes the request, acknowledging the resolution with a comment.
    @Test
    void requesterClosesWithAComment() throws Exception {
        // Raised by the requester, who may close it only while EDIT_REQUEST_TYPE is
        // IncidentAndService.
        long id = addRequest(REQUESTER, "Mouse wheel sticks");
        // Set to None again in finally, whatever the outcome of the close call.
        requesterEdits("IncidentAndService");
        try {
            // The acknowledgement and its comment go inside closure_info in the close body.
            Response closed = TestServer.api(REQUESTER, "PUT", "requests/" + id + "/close",
                    request("closure_info", new JSONObject().put("requester_ack_resolution", "YES").put("requester_ack_comments", "The new mouse works")));
            assertEquals(200, closed.status, closed.body);
        } finally {
            requesterEdits("None");
        }
        // The comment is read back from closure_info, and the status is then Closed.
        JSONObject closureInfo = read(id).getJSONObject("closure_info");
        assertEquals("The new mouse works", closureInfo.getString("requester_ack_comments"), closureInfo.toString());
        assertEquals("Closed", read(id).getJSONObject("status").getString("name"));
    }

    @Test
    void requestIsAssignedAndTaggedOnlyWithKnownTags() throws Exception {
        // Assigns technician 2 with a comment in one PUT on the assign sub-path.
        long id = addRequest("administrator", "Board room projector");
        Response assigned = TestServer.api("administrator", "PUT", "requests/" + id + "/assign", new JSONObject().put("request", new JSONObject()
                .put("technician", new JSONObject().put("id", 2)).put("assign_comments", new JSONObject().put("description", "please look"))));
        assertEquals(200, assigned.status, assigned.body);
        // The technician read back must be user 2.
        assertEquals(2, read(id).getJSONObject("technician").getLong("id"));
        // the assign comments become a note of the request
        assertTrue(TestServer.api("administrator", "GET", "requests/" + id + "/notes", null).body.contains("please look"));

        // Tags are sent by name and must match an existing Tags row, so row 90010 is inserted
        // first.
        sql("INSERT INTO Tags (TAGID, TAGNAME) VALUES (90010, 'reqops-meeting-rooms')");
        Response tagged = TestServer.api("administrator", "PUT", "requests/" + id + "/tag", request("tags", new JSONArray().put(new JSONObject().put("name", "reqops-meeting-rooms"))));
        assertEquals(200, tagged.status, tagged.body);
        // One WorkOrder_Tags row must tie tag 90010 to the request.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder_Tags WHERE TAGID = 90010 AND WORKORDERID = " + id));
        // A name with no Tags row is expected to fail with 4004.
        Response unknown = TestServer.api("administrator", "PUT", "requests/" + id + "/tag", request("tags", new JSONArray().put(new JSONObject().put("name", "reqops-no-such-tag"))));
        assertEquals(4004, code(unknown), unknown.body);
        // The request still has exactly one tag row, so the refused call added nothing and kept
        // the earlier tag.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder_Tags WHERE WORKORDERID = " + id));
    }

    @Test
    void transitionMovesTheRequestAlongItsLifeCycleOnly() throws Exception {
        // Open -> On Hold -> Resolved
        sql("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, STATUS, ISDELETED) VALUES (90020, 'Hardware returns', 'ACTIVE', FALSE)",
                "INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, STATUSID) VALUES (90020, NULL, 1)",
                "INSERT INTO Lifecycle (LIFECYCLEID, ISENABLED, NAME) VALUES (90020, TRUE, 'Returns')",
                "INSERT INTO Lifecycle_Template_Map (TEMPLATEID, LIFECYCLEID) VALUES (90020, 90020)",
                "INSERT INTO Transition (TRANSITIONID, NAME, SOURCE_STATUSID, TARGET_STATUSID) VALUES (90020, 'Wait for courier', 1, 2)",
                "INSERT INTO Transition (TRANSITIONID, NAME, SOURCE_STATUSID, TARGET_STATUSID) VALUES (90021, 'Received', 2, 3)",
                "INSERT INTO Lifecycle_Transition_Map (LIFECYCLEID, TRANSITIONID) VALUES (90020, 90020), (90020, 90021)");
        // The request is raised on the default template and only then moved to template 90020 by
        // SQL. Its lifecycle then applies while the status stays Open.
        long id = addRequest("administrator", "Return broken dock");
        sql("UPDATE WorkOrder SET TEMPLATEID = 90020 WHERE WORKORDERID = " + id);

        // From Open, which is status 1, only transition 90020 starts. So exactly one transition is
        // listed, and its id is 90020.
        Response next = TestServer.api("administrator", "GET", "requests/" + id + "/get_transitions", null);
        assertEquals(90020, next.json().getJSONArray("transitions").getJSONObject(0).getLong("id"), next.body);
        assertEquals(1, next.json().getJSONArray("transitions").length(), next.body);
        // a transition that does not leave the current status
        Response skipped = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", request("current_transition", new JSONObject().put("id", 90021)));
        // Transition 90021 starts at status 2, so from Open it is expected to fail with 4004 and
        // leave the status unchanged.
        assertEquals(4004, code(skipped), skipped.body);
        assertEquals("Open", read(id).getJSONObject("status").getString("name"));

        // Transition 90020 leads from status 1 to 2, which reads back as On Hold.
        Response moved = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", request("current_transition", new JSONObject().put("id", 90020)));
        assertEquals(200, moved.status, moved.body);
        assertEquals("On Hold", read(id).getJSONObject("status").getString("name"));
        // From On Hold, the status reachable through 90021 is listed first, by the name Resolved.
        Response connected = TestServer.api("administrator", "GET", "requests/" + id + "/get_connected_statuses", null);
        assertEquals("Resolved", connected.json().getJSONObject("statuses").getJSONArray("statuses").getJSONObject(0).getString("name"), connected.body);
    }

    @Test
    void approvalNotificationContentIsFilledFromTheRequest() throws Exception {
        long id = addRequest("administrator", "New phone for sales");
        // The subject and description are filled from the request. The description must hold a
        // link carrying woID and the request's id.
        Response content = TestServer.api("administrator", "GET", "requests/" + id + "/get_approval_notification_content", null);
        JSONObject notification = content.json().getJSONObject("notification");
        assertEquals("Approval needed: New phone for sales", notification.getString("subject"), content.body);
        assertTrue(notification.getString("description").contains("woID=" + id), content.body);
        // A requester asking for the same content is expected to get 4002.
        assertEquals(4002, code(TestServer.api(REQUESTER, "GET", "requests/" + id + "/get_approval_notification_content", null)));
    }

    @Test
    void formAndLookupsOfARequest() throws Exception {
        long id = addRequest("administrator", "Printer queue stuck");
        // Sets a description so that get_description has a known value to return.
        TestServer.api("administrator", "PUT", "requests/" + id, request("description", "Jobs wait since morning"));
        // Inserts one escalation for the request, of level 2 and type resolution, with a fixed
        // ESCALATIONTIME, and links it by ITEMID.
        sql("INSERT INTO SLAEscalation (ESCALATIONID, ESCALATION_TYPE, LEVEL) VALUES (90040, 'resolution', 2)",
                "INSERT INTO RequestSLAEscalations (ID, ESCALATIONID, ESCALATIONTIME, ITEMID) VALUES (90040, 90040, 1700000000000, " + id + ")");

        // The first listed escalation must carry the inserted level and type as sla_level and
        // sla_type.
        Response escalations = TestServer.api("administrator", "GET", "requests/" + id + "/get_sla_escalations", null);
        JSONObject escalation = escalations.json().getJSONObject("sla_escalations").getJSONArray("sla_escalations").getJSONObject(0);
        assertEquals(2, escalation.getInt("sla_level"), escalations.body);
        assertEquals("resolution", escalation.getString("sla_type"), escalations.body);

        Response description = TestServer.api("administrator", "GET", "requests/" + id + "/get_description", null);
        assertEquals("Jobs wait since morning", description.json().getJSONObject("request").getString("description"), description.body);
        // newform takes the template id in the GET body. Template 1 is expected to be named
        // Default Request, and the unknown id 90041 to answer with status failed.
        Response form = TestServer.api("administrator", "GET", "requests/newform", new JSONObject().put("template", new JSONObject().put("id", 1)));
        assertEquals("Default Request", form.json().getJSONObject("newform").getJSONObject("template").getString("name"), form.body);
        Response noTemplate = TestServer.api("administrator", "GET", "requests/newform", new JSONObject().put("template", new JSONObject().put("id", 90041)));
        assertEquals("failed", noTemplate.json().getJSONObject("response_status").getString("status"), noTemplate.body);

        // Question 90042 gets the options Laser and Inkjet, and row 90044 belongs to another
        // question. The request's own Laser answer is tied to its resource through WO_Resources.
        sql("INSERT INTO ResourcesQAMapping (UID, QUESTIONID, ANSWER) VALUES (90042, 90042, 'Laser'), (90043, 90042, 'Inkjet'), (90044, 90044, 'Other question')",
                // a request's answer to the question, tied to its resource, is no option
                "INSERT INTO WO_Resources (UID, RESOURCEID, WOID) VALUES (90045, 90045, " + id + ")",
                "INSERT INTO ResourcesQAMapping (UID, QUESTIONID, ANSWER, MAPPINGID) VALUES (90045, 90042, 'Laser', 90045)");
        // The path segment qstn_select_90042 names the question by id. Two options are expected,
        // with Laser first, so neither the other question's row nor the request's own answer is
        // counted.
        Response values = TestServer.api("administrator", "GET", "requests/" + id + "/question_allowed_values/qstn_select_90042", null);
        JSONArray options = values.json().getJSONObject("question_allowed_values").getJSONArray("qstn_select_90042");
        assertEquals(2, options.length(), values.body);
        assertEquals("Laser", options.getJSONObject(0).getString("name"), values.body);
    }

    @Test
    void serviceRequestKeepsTheAnswersToItsResourceAndTheirCost() throws Exception {
        // nanoTime makes the category name differ on each run.
        long category = TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Printers " + System.nanoTime());
        // A catalog template under that category, whose id the new request names as its template.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Printer order", "STATUS", "ACTIVE", "IS_CATALOG_TEMPLATE", true, "PARENT_SERVICE", category);
        long resource = TestRows.add("CatalogResource", "UID", "TITLE", "Printer");
        // A select question for the printer model and a text question for the room, both attached
        // to the resource below.
        long model = TestRows.add("Questions", "QUESTIONID", "QUESTION", "Which printer?", "TYPE", "select", "REFERENCED", 0L);
        long room = TestRows.add("Questions", "QUESTIONID", "QUESTION", "For which room?", "TYPE", "text", "REFERENCED", 0L);
        // Links the resource to the template and both questions to the resource. The select
        // question gets two priced options: Laser at 120.5 and Inkjet at 80.
        sql("INSERT INTO RequestTemplate_Fields (TEMPLATEID) VALUES (" + template + ")",
                "INSERT INTO ResourceTemplateMapping (RESOURCEID, TEMPLATEID) VALUES (" + resource + ", " + template + ")",
                "INSERT INTO Resource_Question (UID, QUESTIONID, CATRESID) VALUES (" + resource + ", " + model + ", " + resource + "), (" + resource + ", " + room + ", " + resource + ")",
                "INSERT INTO ResourcesQAMapping (QUESTIONID, ANSWER, ANSWERCOST) VALUES (" + model + ", 'Laser', 120.5), (" + model + ", 'Inkjet', 80)");
        // Answer keys follow qstn_<type>_<question id>: a select is answered by option name and a
        // text by value. They are nested under resource_<resource id> inside resources.
        JSONObject answers = new JSONObject().put("qstn_select_" + model, new JSONObject().put("name", "Laser"))
                .put("qstn_text_" + room, new JSONObject().put("value", "Room 4"));
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New printer")
                .put("template", new JSONObject().put("id", template)).put("resources", new JSONObject().put("resource_" + resource, answers))));
        assertEquals(201, added.status, added.body);

        long id = added.json().getJSONObject("request").getLong("id");
        JSONObject request = read(id);
        // the priced option chosen makes the total; the resources and the service cost themselves stay
        // out of the answer without the service-catalog licence
        assertEquals(120.5, request.getDouble("total_cost"), request.toString());
        // Neither resources nor service_cost may appear in the read request.
        assertFalse(request.has("resources") || request.has("service_cost"), request.toString());

        // the approval mail sums the resource up: each answer, the priced one with its cost, and their total
        sql("UPDATE NotificationContent SET CONTENT = CONTENT || '${ResourceSummaryWithCost}' WHERE NOTIFICATIONCONTENTID = 88600");
        // The placeholder is appended to content 88600 only for this check and removed again in
        // finally with REPLACE.
        try {
            Response content = TestServer.api("administrator", "GET", "requests/" + id + "/get_approval_notification_content", null);
            String summary = content.json().getJSONObject("notification").getString("description");
            // The total is shown with two decimals, so 120.5 appears as $120.50 next to the
            // resource title.
            assertTrue(summary.contains("Printer<span") && summary.contains(">Total Cost :$120.50</span>"), summary);
            // (?s) lets .* cross line breaks. The pattern needs the select question, its Laser
            // answer with $120.50 in the next cell, then the text question with Room 4 closing its
            // row, in that order.
            assertTrue(summary.matches("(?s).*Which printer\\?.*>Laser</td><td[^>]*>\\$120\\.50</td>.*For which room\\?.*>Room 4</td></tr>.*"), summary);
        } finally {
            sql("UPDATE NotificationContent SET CONTENT = REPLACE(CONTENT, '${ResourceSummaryWithCost}', '') WHERE NOTIFICATIONCONTENTID = 88600");
        }
    }

    @Test
    void editAndTrashRunTheirCustomTriggers() throws Exception {
        // Starts the loopback mail server, so mail sent by the trash trigger can be read back.
        MailServerOnLoopback.start();
        // Placeholder 90050, named requester, and notification template 90051 become the recipient
        // and content of the trash trigger.
        sql("INSERT INTO NotificationPlaceHolder (PLACEHOLDERID, NAME) VALUES (90050, 'requester')",
                "INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (90051, 'Request trashed', 'Request', 'REQUEST_CUSTOM_TRIGGER', TRUE, 'Request trashed 90051', 'Your request went to the trash.')");
        // A trigger group for incident requests, whose id both triggers are added to.
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups",
                new JSONObject().put("request_custom_trigger_group", new JSONObject().put("name", "Facilities triggers").put("module_type", "incident_request")));
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        // The edit trigger sets impact_details to the value "Edited: lift".
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Edited: lift");
        // It fires on the edited event only when the subject is exactly "Lift out of order".
        trigger(groupId, "edited", "Lift out of order", new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update)));
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 90051)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(90050))));
        // The trash trigger mails template 90051 to the requester placeholder when a request with
        // subject "Lift noise" is trashed.
        trigger(groupId, "moved_to_trash", "Lift noise", new JSONObject().put("type", "notification").put("notification_action", notification));

        // The request is raised as "Lift", so only the later edit to "Lift out of order" matches
        // the edit trigger.
        long edited = addRequest("administrator", "Lift");
        TestServer.api("administrator", "PUT", "requests/" + edited, request("subject", "Lift out of order"));
        assertEquals("Edited: lift", read(edited).optString("impact_details"));

        // Raised for requester 3, so the trash trigger has a requester to mail.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Lift noise").put("requester", new JSONObject().put("id", 3))));
        long trashed = added.json().getJSONObject("request").getLong("id");
        assertEquals(200, TestServer.api("administrator", "DELETE", "requests/" + trashed + "/move_to_trash", null).status);
        // Exactly one mail with the template's subject must reach guest@localhost.
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Request trashed 90051").size());
    }

    // A notification in mode SMS goes to the requester's SMS address, which its history row names; it is one notification of the request.
    @Test
    void smsNotificationGoesToTheSmsAddress() throws Exception {
        // Starts the loopback mail server, so the SMS mail can be read back.
        MailServerOnLoopback.start();
        // User 3 gets an SMS address, which the finally block clears again.
        sql("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (90061, 'Lift SMS', 'Request', 'REQUEST_CUSTOM_TRIGGER', TRUE, 'Lift SMS 90061', 'Lift logged.')",
                "UPDATE SDUser SET SMSMAILID = 'guest-sms@localhost' WHERE USERID = 3");
        try {
            long groupId = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                    new JSONObject().put("name", "Lift SMS triggers").put("module_type", "incident_request"))).json().getJSONObject("request_custom_trigger_group").getLong("id");
            // Mode SMS with placeholder 2 as the recipient.
            JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 90061)).put("mode", "SMS")
                    .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(2))));
            // Fires when a request is created with subject "Lift alarm 90060".
            trigger(groupId, "created", "Lift alarm 90060", new JSONObject().put("type", "notification").put("notification_action", notification));
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                    new JSONObject().put("subject", "Lift alarm 90060").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
            // Exactly one mail with the template subject must reach the SMS address.
            assertEquals(1, MailServerOnLoopback.sentTo("guest-sms@localhost", "Lift SMS 90061").size());
            // The history row must quote the notification name "Lift SMS" and then the SMS
            // address.
            assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'WORKFLOW_SMS_NOTIFICATION' AND DESCRIPTION LIKE '%\"Lift SMS\"%guest-sms@localhost%' AND WORKORDERID = " + id));
            // recorded once on the request, by the rule's action
            assertEquals(1, count("SELECT COUNT(*) FROM Notification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID WHERE n.NOTIFICATIONTITLE = 'Lift SMS 90061' AND w.WORKORDERID = " + id));
        } finally {
            sql("UPDATE SDUser SET SMSMAILID = NULL WHERE USERID = 3");
        }
    }

    @Test
    void allowedValuesForFieldsFollowTheTemplateOfTheCaller() throws Exception {
        long id = addRequest(REQUESTER, "Chair is broken");
        // the lookups of the request's template as the caller fills it in
        JSONObject technician = TestServer.api("administrator", "GET", "requests/" + id + "/allowed_values_for_fields", null).json();
        // For the administrator, the lookups include a non-empty priority list and a technician
        // entry.
        assertTrue(technician.getJSONArray("priority").length() > 0, technician.toString());
        assertTrue(technician.has("technician"), technician.toString());
        // For the requester, the template lookup is present but no technician lookup.
        JSONObject requester = TestServer.api(REQUESTER, "GET", "requests/" + id + "/allowed_values_for_fields", null).json();
        assertTrue(requester.has("template") && !requester.has("technician"), requester.toString());
    }

    /**
     * Creates a trigger named "Facilities " plus the event, in the given group. It fires on that
     * one event when the subject is exactly the given text and runs the one action given. The test
     * fails unless the reply is 201.
     */
    private static void trigger(long groupId, String event, String subject, JSONObject action) throws Exception {
        JSONObject trigger = new JSONObject().put("name", "Facilities " + event).put("events", new JSONArray().put(event)).put("group", new JSONObject().put("id", groupId)).put("module_type", "incident_request")
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put(subject))))
                .put("actions", new JSONArray().put(action));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);
    }

    /**
     * Runs a single-row query and returns its first column. The result of rs.next() is not
     * checked, so with standard JDBC a query that returns no row makes getLong throw.
     */
    private static long count(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Runs the statements in order on one Statement from one connection and closes both
     * afterwards. The first statement that throws stops the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.executeUpdate(statement);
            }
        }
    }
}
