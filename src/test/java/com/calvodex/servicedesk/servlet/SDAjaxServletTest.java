/*
 * Drives SDAjaxServlet end to end through TestServer, one test per servlet action, and checks both
 * the reply and the database rows, settings and files the action leaves behind. Requests,
 * problems, announcements and notes are set up through the v3 API or TestRows before each action
 * is called. Most tests give their rows a name or id built from System.nanoTime() so that they
 * match only their own data in a shared database. Tests that change a global setting, a system
 * property, a logger or a file restore or delete it in a finally block so later tests see the
 * earlier state.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletTest {

    /**
     * Creates a request through the v3 API as administrator, fails the test unless the reply is
     * 201, and returns the id read from the reply's request object.
     */
    private static long newRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Inserts a bare Problem row with only a title; the returned value is used as the PROBLEMID in
     * later queries.
     */
    private static long newProblem(String title) throws Exception {
        return TestRows.add("Problem", "PROBLEMID", "TITLE", title);
    }

    private static Response ajax(String method, String... params) throws Exception {
        return ajaxAs("administrator", method, params);
    }

    /**
     * Turns the alternating name, value arguments into form parameters for the servlet. An odd
     * count throws ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps only
     * its last value, so calls that need a name twice put it in the URL instead.
     */
    private static Response ajaxAs(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/servlet/SDAjaxServlet", map);
    }

    @Test
    void linkedProblemIsFoundAndDetached() throws Exception {
        long woId = newRequest("Mail is slow");
        long problemId = newProblem("Mail server overloaded");
        // Links the problem to the request directly in the mapping table, so the lookup below
        // depends only on that row.
        RelationalAPI.getInstance().executeUpdate("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", Arrays.asList((Object) problemId, woId));

        Response found = ajax("GET", "action", "getRequestedID", "module", "problem", "search", String.valueOf(woId));
        // The servlet answers with the bare problem id as plain text, not JSON, so the trimmed
        // body is compared.
        assertEquals(String.valueOf(problemId), found.body.trim(), found.body);

        Response detached = ajax("POST", "action", "detach", "module", "problem", "search", String.valueOf(woId));
        assertEquals(200, detached.status, detached.body);
        Response after = ajax("GET", "action", "getRequestedID", "module", "problem", "search", String.valueOf(woId));
        // Once the mapping row is gone the same lookup answers the literal text "null".
        assertEquals("null", after.body.trim(), after.body);
    }

    // A technician reads a broadcast, an announcement pushed to the technicians, by its id.
    @Test
    void broadcastMessageIsReadById() throws Exception {
        // from_date is sent as the current epoch milliseconds in string form, so the announcement
        // already applies when it is read back.
        JSONObject announcement = new JSONObject().put("title", "Ajax 905 power cut").put("content", "<p>At noon.</p>").put("is_public", false)
                .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
        long id = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).json().getJSONObject("announcement").getLong("id");
        Response read = ajax("GET", "action", "get_broadcast_message", "broadcastid", String.valueOf(id));
        assertEquals("Ajax 905 power cut", read.json().getJSONObject("broadcast_message").getString("title"), read.body);
    }

    // A request view is one the code gives the user or a request filter he may see, by internal name; TRASH is refused.
    @Test
    void trashIsRefusedAsRequestViewName() throws Exception {
        // TRASH is refused with its own message, checked apart from the loop below, which looks
        // only at the status.
        Response refused = ajax("GET", "action", "updateViewName", "REQUEST_VIEWNAME", "TRASH");
        assertEquals("failure", refused.json().getString("status"), refused.body);
        assertEquals("invalid view name", refused.json().getString("message"), refused.body);
        // A unique name so the private filter below cannot clash with a filter left by another
        // run.
        String name = "Zq" + System.nanoTime();
        // A private request filter created by user 3, whose internal name equals its name; it is
        // used below both as a view administrator may not pick and as one guest may.
        TestRows.add("CustomFilterDetails", "FILTERID", "FILTERMODULE", "request", "FILTERNAME", name, "INTERNALNAME", name, "ISPUBLIC", false, "CREATEDBY", 3L, "HELPDESKID", 1L);
        // Each pair is a view name and the status administrator is expected to get for it: the
        // private filter of user 3 and My_Open_Requests fail, the two system views succeed.
        String[][] views = {{"My_Open_Requests", "failure"}, {name, "failure"}, {"Open_System", "success"}, {"All_User", "success"}};
        for (String[] view : views) {
            Response res = ajax("GET", "action", "updateViewName", "REQUEST_VIEWNAME", view[0]);
            assertEquals(view[1], res.json().getString("status"), view[0] + res.body);
        }
        // Exactly one preference row may hold All_User, the one saved by the loop, so refused
        // names are not stored and no other row with that value may exist in the shared database.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ACUserPreference WHERE PREFNAME = 'REQUEST_VIEWNAME' AND VALUE = ?", "All_User"));
        // The same system view administrator may pick is refused to guest, while guest may pick
        // the private filter of user 3.
        assertEquals("failure", ajaxAs("guest", "GET", "action", "updateViewName", "REQUEST_VIEWNAME", "Open_System").json().getString("status"));
        assertEquals("success", ajaxAs("guest", "GET", "action", "updateViewName", "REQUEST_VIEWNAME", name).json().getString("status"));
    }

    @Test
    void remindersAreListed() throws Exception {
        // The nanosecond clock serves as a task id that no other row is expected to share.
        long taskId = System.nanoTime();
        // The subquery finds administrator's SDUser id through the login name, so the reminder
        // belongs to the user who calls the servlet.
        RelationalAPI.getInstance().executeUpdate("INSERT INTO TaskTable (TASKID, USERID, TASKTEXT, TASKDATE, TASKSTATUS, MODULE) VALUES (?, (SELECT USERID FROM SDUser u JOIN AaaLogin l ON l.USER_ID = u.USERID WHERE l.NAME = 'administrator'), 'Call the vendor', ?, 'Open', 'Request')", Arrays.asList((Object) taskId, System.currentTimeMillis()));
        Response reminders = ajax("GET", "action", "GetMyReminders");
        assertEquals(200, reminders.status, reminders.body);
        assertTrue(reminders.json().has("reminders"), reminders.body);
        // The raw body is searched because remIdStr is written as a JSON string; the match needs
        // the exact serialization "remIdStr":"<id>" with no spaces.
        assertTrue(reminders.body.contains("\"remIdStr\":\"" + taskId + "\""), reminders.body);
        // reminderCount must equal the length of the reminders array, so the two stay consistent.
        assertEquals(reminders.json().getJSONArray("reminders").length(), reminders.json().getInt("reminderCount"), reminders.body);
    }

    @Test
    void approvalTokenIsSaved() throws Exception {
        // The saved token value is echoed back in the reply together with the status.
        Response saved = ajax("POST", "module", "admin", "action", "saveApprovalTokenValue", "tokenValue", "approve-it", "notifyType", "ApproveToken");
        assertEquals("approve-it", saved.json().getString("token"), saved.body);
        assertEquals("success", saved.json().getString("status"), saved.body);
    }

    @Test
    void emptyCatalogOrderFails() throws Exception {
        // Empty sort orders for both categories and templates make the action fail with HTTP 500
        // and a JSON failure body rather than an empty success.
        Response failed = ajax("POST", "action", "organize_request_catalog", "categorySortOrder", "{}", "templateSortOrder", "{}", "serviceCategoryId", "1");
        assertEquals(500, failed.status, failed.body);
        assertEquals("failure", failed.json().getString("status"), failed.body);
    }

    @Test
    void problemIsDeleted() throws Exception {
        long problemId = newProblem("Disk full");
        Response deleted = ajax("POST", "action", "deleteProblem", "PROBLEMID", String.valueOf(problemId));
        assertEquals("success", deleted.json().getString("message"), deleted.body);
        // Try-with-resources closes the statement, which also closes its result set, and then the
        // connection, even when an assertion fails.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?")) {
            ps.setLong(1, problemId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // COUNT(*) always yields exactly one row, so a single rs.next() is enough; zero means
            // the row was really removed.
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void tourSettingsAreSavedAndRead() throws Exception {
        // waiting_time is sent and returned as a string, so the comparisons use "60000" and
        // "true", not numbers or booleans.
        Response saved = ajax("POST", "action", "updateTourSettings", "waiting_time", "60000", "tour_in_help", "true");
        assertEquals("60000", saved.json().getString("waiting_time"), saved.body);
        Response read = ajax("GET", "action", "getTourSettings");
        assertEquals("60000", read.json().getString("waiting_time"), read.body);
        assertEquals("true", read.json().getString("tour_in_help"), read.body);
    }

    @Test
    void approversWithoutBackupAreAvailable() throws Exception {
        // Technicians 1 and 2 have no leave yet, so both count as available.
        Response available = ajax("GET", "action", "checkForApproverAvailability", "approverIds", "1,2");
        assertEquals(true, available.json().getBoolean("is_approver_available"), available.body);
        // a leave (the technician his own backup) keeps him away on its days only
        SimpleDateFormat format = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(2L));
        try {
            // The first day is a fixed one years ahead, the second is today; the leave posted for
            // the first must not make him unavailable now.
            for (String day : new String[] {format.format(new GregorianCalendar(2031, 2, 4).getTime()), format.format(new Date())}) {
                // Map.of rejects null values, so the missing backup is sent as an empty string.
                TestServer.call("administrator", "POST", "/LeaveAction.do", Map.of("submitaction", "addLeave", "TECHNICIANID", "2", "BACKUPTECHNICIANID", "",
                        "LEAVETYPEID", "1", "COMMENTS", "Away 88950", "FROM", day, "TO", day));
                available = ajax("GET", "action", "checkForApproverAvailability", "approverIds", "2");
                // The leaves add up: in the second iteration both exist, but only today's makes
                // unavailable_approvers_info appear, so the expected value is true only when the
                // day is today.
                assertEquals(day.equals(format.format(new Date())), available.json().has("unavailable_approvers_info"), available.body);
                // a request given to him, due today, warns of the leave (WorkOrderAPIUtil.handleTechOnLeave)
                String id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Leave 88950")))
                        .json().getJSONObject("request").getString("id");
                Response request = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject()
                        .put("technician", new JSONObject().put("id", 2)).put("due_by_time", new JSONObject().put("value", System.currentTimeMillis()))));
                // split with limit -1 keeps trailing empty pieces, so the piece count minus one is
                // the number of occurrences even when the body ends with the marker; for example
                // "x Pickup infomsg y" splits into 2 pieces, which counts 1.
                assertEquals(day.equals(format.format(new Date())) ? 1 : 0, request.body.split("Pickup infomsg", -1).length - 1, request.body);
            }
        } finally {
            // Both leaves carry the same comment, so this one statement removes them even if an
            // assertion failed in the middle of the loop.
            RelationalAPI.getInstance().executeUpdate("DELETE FROM TechUnavailability WHERE COMMENTS = 'Away 88950'", Arrays.asList());
        }
    }

    // A PMP server on loopback that the integration's settings point at.
    @Test
    void pmpRdpAccountsAreFetchedForAResource() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back with getAddress().getPort();
        // a backlog of 0 means the system default.
        HttpServer pmp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pmp.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String reply;
            // String.valueOf turns a missing query into "null", so contains never meets null. The
            // token is checked first, so any path requested without the key gets the token
            // failure.
            if (!String.valueOf(exchange.getRequestURI().getQuery()).contains("APP_AUTHTOKEN=pmp-key")) {
                reply = "{\"operation\":{\"result\":{\"status\":\"Failed\",\"message\":\"Invalid token\"}}}";
            } else if (path.endsWith("/resourcename/db01")) {
                reply = "{\"operation\":{\"result\":{\"status\":\"Success\"},\"Details\":{\"RESOURCEID\":\"301\"}}}";
            } else if (path.endsWith("/resources/301/accounts")) {
                reply = "{\"operation\":{\"result\":{\"status\":\"Success\"},\"Details\":{\"ACCOUNT LIST\":[{\"ACCOUNT NAME\":\"admin\",\"ACCOUNTID\":\"7\"}]}}}";
            } else {
                reply = "{\"operation\":{\"result\":{\"status\":\"Failed\",\"message\":\"Resource not found\"}}}";
            }
            // The content length is the count of UTF-8 bytes, not characters.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        pmp.start();
        try {
            // The service row is added only when missing, so repeated runs do not create a second
            // one.
            if (IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro") == null) {
                TestRows.add("Services", "SERVICEID", "SERVICENAME", "Password Manager Pro");
            }
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("protocol", "Password Manager Pro", "http");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("server", "Password Manager Pro", "127.0.0.1");
            // The integration is pointed at the port the stub server actually got, which is known
            // only after it was created.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("port", "Password Manager Pro", String.valueOf(pmp.getAddress().getPort()));
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_KEY", "Password Manager Pro", "pmp-key");

            JSONObject accounts = ajax("GET", "action", "GetPmpRdpAccounts", "resource_name", "db01").json();
            assertEquals("success", accounts.getString("status"), accounts.toString());
            assertEquals("301", accounts.getString("resource_id"), accounts.toString());
            assertEquals("7", accounts.getJSONArray("accounts").getJSONObject(0).getString("ACCOUNTID"), accounts.toString());
            // server_name is built from the configured server and port, joined with a colon.
            assertEquals("127.0.0.1:" + pmp.getAddress().getPort(), accounts.getString("server_name"), accounts.toString());

            // The stub answers an unknown resource with a Failed status and a message; the servlet
            // is expected to report the status as lowercase "failed" and pass the message through.
            JSONObject unknown = ajax("GET", "action", "GetPmpRdpAccounts", "resource_name", "nosuch").json();
            assertEquals("failed", unknown.getString("status"), unknown.toString());
            assertEquals("Resource not found", unknown.getString("message"), unknown.toString());
        } finally {
            // stop(0) closes the stub server at once, without waiting for exchanges to finish.
            pmp.stop(0);
        }
    }

    @Test
    void mergeOfOpenRequestsIsValidAndOfAMissingOneIsNot() throws Exception {
        String first = String.valueOf(newRequest("Laptop slow"));
        String second = String.valueOf(newRequest("Laptop very slow"));
        // woID is needed twice, which the parameter map cannot hold, so the query string is
        // written into the path and the map stays empty.
        Response valid = TestServer.call("administrator", "GET", "/servlet/SDAjaxServlet?action=ValidateWOMerge&woID=" + first + "&woID=" + second, new HashMap<>());
        assertEquals("success", valid.json().getString("status"), valid.body);

        // 987654321 is an id no request is expected to have; the failure reply must list it in
        // requests as a number.
        Response invalid = TestServer.call("administrator", "GET", "/servlet/SDAjaxServlet?action=ValidateWOMerge&woID=" + first + "&woID=987654321", new HashMap<>());
        assertEquals("failure", invalid.json().getString("status"), invalid.body);
        assertEquals(987654321L, invalid.json().getJSONArray("requests").getLong(0), invalid.body);
    }

    @Test
    void slaAssociationsOfARequestTheUserCannotEditAreRefused() throws Exception {
        long woId = newRequest("Server room too warm");
        // guest asks for the associations of a request administrator created, with userId 1 in the
        // query.
        Response refused = TestServer.call("guest", "GET", "/servlet/SDAjaxServlet?action=getServiceSLAAssociations&workOrderId=" + woId + "&userId=1", new HashMap<>());
        // This action answers with a JSON array whose first element carries the status, not with a
        // JSON object.
        JSONObject failure = new org.json.JSONArray(refused.body).getJSONObject(0);
        assertEquals("failure", failure.getString("status"), refused.body);
    }

    // Progress is kept on the program's own tours (the seeded request tour); a portal's tour added over the API keeps none here.
    @Test
    void tourProgressIsRecordedThenUpdated() throws Exception {
        // A fixed tour id that the first two calls share, so the second call finds the progress of
        // the first.
        long tourId = 89760;
        Response started = ajax("POST", "action", "update_tour_progress", "tourId", String.valueOf(tourId), "last_slide", "1", "duration", "4000", "tour_state", "in_progress");
        long progressId = started.json().getLong("progressId");
        Response finished = ajax("POST", "action", "update_tour_progress", "tourId", String.valueOf(tourId), "last_slide", "3", "duration", "9000", "tour_state", "completed");
        // The same progressId both times means the second call updated the row instead of
        // inserting another one.
        assertEquals(progressId, finished.json().getLong("progressId"), finished.body);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT LAST_SLIDEID, TOUR_STATE FROM TOUR_PROGRESS WHERE PROGRESSID = ?")) {
            ps.setLong(1, progressId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The row holds the values of the second call, slide 3 and completed, not those of the
            // first.
            assertEquals(3, rs.getLong(1));
            assertEquals("completed", rs.getString(2));
        }

        // For an id with no tour the reply is an empty JSON object rather than an error.
        Response noTour = ajax("POST", "action", "update_tour_progress", "tourId", "987654321", "last_slide", "1", "duration", "1", "tour_state", "completed");
        assertEquals(0, noTour.json().length(), noTour.body);
        // The tour is created over the v3 API for the request module, and its id comes back as a
        // string.
        String portalTour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", "request")))
                .json().getJSONObject("tour_detail").getString("id");
        Response portal = ajax("POST", "action", "update_tour_progress", "tourId", portalTour, "last_slide", "1", "duration", "1", "tour_state", "completed");
        // The tour just added over the API gets the same empty object as a missing one.
        assertEquals(0, portal.json().length(), portal.body);
    }

    @Test
    void solutionSettingsAreSavedAndRead() throws Exception {
        // The settings travel as one JSON text in a single form parameter.
        Response saved = ajax("POST", "module", "solution", "from", "admin", "action", "savesolutionsettings",
                "solutionsettings", new JSONObject().put("hide_solution_to_requester", true).put("hide_forward_solution_to_requester", false).toString());
        assertEquals("success", saved.json().getString("status"), saved.body);
        JSONObject read = ajax("POST", "module", "solution", "from", "admin", "action", "getsolutionsettings").json();
        // get().toString() accepts the value whether the servlet stored it as a boolean or as a
        // string.
        assertEquals("true", read.get("hide_solution_to_requester").toString(), read.toString());
        assertEquals("false", read.get("hide_forward_solution_to_requester").toString(), read.toString());
    }

    @Test
    void solutionsAreSuggestedWhileARequestIsTyped() throws Exception {
        // A unique word so the search below can only match the solution this test adds.
        String word = "Zq" + System.nanoTime();
        long solutionId = TestRows.add("Solution", "SOLUTIONID", "TITLE", "Reset the " + word + " token", "DESCRIPTION", "<p>Open the <b>portal</b></p>");

        // The search text has a second word that is not in the title, and the single matching id
        // is still the whole body.
        Response ids = ajax("POST", "module", "solution", "from", "newrequest", "action", "getIds", "searchstr", word + " broken");
        assertEquals(String.valueOf(solutionId), ids.body.trim(), ids.body);
        // on submit with no match the servlet reads "null" (its log) and answers nothing
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The handler captures FINE records; both it and the servlet's logger must allow FINE, or
        // the record would be dropped before reaching the stream.
        StreamHandler capture = new StreamHandler(log, new SimpleFormatter());
        capture.setLevel(Level.FINE);
        Logger servletLog = Logger.getLogger(SDAjaxServlet.class.getName());
        servletLog.setLevel(Level.FINE);
        servletLog.addHandler(capture);
        try {
            // A fresh unique word matches no solution, so on submit the body is empty.
            assertEquals("", ajax("POST", "module", "solution", "from", "submit", "action", "getIds", "searchstr", "Zq" + System.nanoTime()).body);
        } finally {
            servletLog.removeHandler(capture);
            // Removing the handler and resetting the level to null makes the logger inherit its
            // parent's level again, so other tests do not log at FINE.
            servletLog.setLevel(null);
        }
        capture.flush();
        // flush writes out what the handler buffered; SimpleFormatter's default layout puts
        // "LEVEL: message" on its own line, hence "FINE: null" followed by the line separator.
        assertTrue(log.toString().contains("FINE: null" + System.lineSeparator()), log.toString());

        // solnids is a bracketed list of ids, here holding one.
        Response details = ajax("GET", "module", "solution", "from", "newrequest", "action", "getDetails", "solnids", "[" + solutionId + "]");
        JSONObject solution = details.json().getJSONArray("solutions").getJSONObject(0);
        assertEquals("Reset the " + word + " token", solution.getString("title"), details.body);
        // The HTML markup of the description is stripped: "<p>Open the <b>portal</b></p>" comes
        // back as "Open the portal".
        assertEquals("Open the portal", solution.getString("description"), details.body);
    }

    // A requester is offered only public solutions, none while solutions are hidden from him, and only public announcements.
    @Test
    void requesterIsOfferedOnlyWhatHeMaySee() throws Exception {
        String word = "Zq" + System.nanoTime();
        // Index 0 gets a private solution and a private announcement, index 1 public ones, so only
        // index 1 may reach the requester.
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = TestRows.add("Solution", "SOLUTIONID", "TITLE", word + " solution " + i);
            // Visibility lives in the SolutionInfo row, with ISPUBLIC true only for the second
            // solution.
            TestRows.addRow("SolutionInfo", "SOLUTIONID", ids[i], "ISPUBLIC", i == 1);
            JSONObject announcement = new JSONObject().put("title", word + " news " + i).put("is_public", i == 1);
            TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
        }
        // Hiding is switched on first and off last, so the setting is left unhidden for later
        // tests.
        for (boolean hide : new boolean[] {true, false}) {
            ajax("POST", "module", "solution", "from", "admin", "action", "savesolutionsettings", "solutionsettings", new JSONObject().put("hide_solution_to_requester", hide).toString());
            // Hidden gives an empty body, unhidden only the public solution's id, though the word
            // matches both titles.
            assertEquals(hide ? "" : String.valueOf(ids[1]), ajaxAs("guest", "POST", "module", "solution", "from", "request", "action", "getIds", "searchstr", word).body.trim());
            // Arrays.toString writes "[a, b]", the same bracketed form as solnids above, so both
            // ids are asked for and the servlet must filter them.
            Response details = ajaxAs("guest", "GET", "module", "solution", "from", "request", "action", "getDetails", "solnids", Arrays.toString(ids));
            assertEquals(hide ? 0 : 1, details.json().getJSONArray("solutions").length(), details.body);
        }
        // of user groups: only to the requesters of one of them
        long[] groups = {TestRows.add("UserGroupDefinition", "GROUPID", "NAME", word + " in"), TestRows.add("UserGroupDefinition", "GROUPID", "NAME", word + " out")};
        // User 3 joins only the first group; the assertions below expect guest to see that group's
        // announcement and not the other's.
        TestRows.addRow("UserGroupMembers", "GROUPID", groups[0], "USERID", 3L);
        for (int i = 0; i < 2; i++) {
            JSONObject announcement = new JSONObject().put("title", word + " group " + i).put("is_public", true).put("has_user_group", true)
                    .put("user_groups", new JSONArray().put(new JSONObject().put("id", groups[i])));
            TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
        }
        Response news = ajaxAs("guest", "POST", "module", "announcement", "from", "request", "action", "getIds", "searchstr", word);
        // The public announcement without groups and the one for the joined group must appear, the
        // private one and the one for the other group must not.
        assertTrue(news.body.contains(word + " news 1") && news.body.contains(word + " group 0"), news.body);
        assertTrue(!news.body.contains(word + " news 0") && !news.body.contains(word + " group 1"), news.body);
    }

    // Request collaboration is a licensed module; no licence here grants it.
    @Test
    void pageUserIsNotRegisteredWithoutCollaborationLicence() throws Exception {
        long woId = newRequest("Shared drive full");
        Response refused = ajax("GET", "action", "register_page_user", "module", "request", "moduleid", String.valueOf(woId));
        assertEquals("failure", refused.json().getString("status"), refused.body);
        // Only the start of the message is checked, so the text that follows "Under-licensed" may
        // change freely.
        assertTrue(refused.json().getString("message").startsWith("Under-licensed"), refused.body);
    }

    // The seeded "Cancelled" status is already there: no second one is set up.
    @Test
    void cancelStatusIsNotSetUpTwice() throws Exception {
        Response result = ajax("POST", "action", "setRequestCancelStatus", "createNewStatus", "1", "statusName", "Cancelled again");
        // The action answers the plain text "false" and creates no status under the new name.
        assertEquals("false", result.body.trim(), result.body);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM StatusDefinition WHERE STATUSNAME = 'Cancelled again'")) {
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void approvalReminderTemplateIsSaved() throws Exception {
        // The seeded subject and content are read before the save so that the finally block can
        // put them back.
        NotificationFactory notifications = NotificationFactory.getInstance();
        String subject = notifications.getSubjectConfiguration("ApprovalClarificationReminder");
        String content = notifications.getContentConfiguration("ApprovalClarificationReminder");
        try {
            Response saved = ajax("POST", "module", "admin", "action", "saveApprovalReminderDesc", "approval_module", "clarification",
                    "subjectVal", "Clarification pending for $RequestID", "tokenValue", "Please answer the question on $RequestID");
            // The action answers the plain text "true", and the notification factory then returns
            // the new subject and content.
            assertEquals("true", saved.body.trim(), saved.body);
            assertEquals("Clarification pending for $RequestID", notifications.getSubjectConfiguration("ApprovalClarificationReminder"));
            assertEquals("Please answer the question on $RequestID", notifications.getContentConfiguration("ApprovalClarificationReminder"));
        } finally {
            // the reminders of other tests go out with the seeded template
            notifications.updateNotificationContent("ApprovalClarificationReminder", subject, content);
        }
    }

    @Test
    void printPreviewTakesOnlyKnownSections() throws Exception {
        // One unknown section makes the whole list refused with "false"; nothing of it is saved.
        Response refused = ajax("POST", "module", "admin", "action", "savePrintPreviewSettings", "selectedSections", "request_details,bogus");
        assertEquals("false", refused.body.trim(), refused.body);
        Response saved = ajax("POST", "module", "admin", "action", "savePrintPreviewSettings", "selectedSections", "request_details,notes");
        assertEquals("true", saved.body.trim(), saved.body);
        // The accepted list is stored as sent, order kept, under DEFAULT_VIEW for PrintPreview.
        assertEquals("request_details,notes", GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_VIEW", "PrintPreview"));
    }

    @Test
    void noteIsShownToTheRequester() throws Exception {
        long woId = newRequest("Printer jams");
        // The note starts hidden from the requester, so the swap below must change it.
        Response note = TestServer.api("administrator", "POST", "requests/" + woId + "/notes", new JSONObject().put("note", new JSONObject().put("description", "Roller worn").put("show_to_requester", false)));
        long noteId = note.json().getJSONObject("note").getLong("id");
        // search carries the id of the note to change and isPublic its new visibility.
        Response swapped = ajax("POST", "action", "swapconverse", "type", "Notes", "isPublic", "true", "woID", String.valueOf(woId), "search", String.valueOf(noteId));
        assertEquals("success", swapped.json().getString("status"), swapped.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + woId + "/notes/" + noteId, null);
        // The v3 API reads the note back as shown to the requester.
        assertTrue(read.json().getJSONObject("note").getBoolean("show_to_requester"), read.body);
    }

    // A conversation hidden from the requester is a conversation type change in the history, which the requester doesn't see.
    @Test
    void hiddenConversationIsATechnicianOnlyHistoryEntry() throws Exception {
        // Requester 3 is set so that guest, who adds the conversation and reads the history below,
        // is tied to this request.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge reader beeps")
                .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        // guest adds a conversation to the request through the notification form.
        TestServer.call("guest", "POST", "/SDNotify.do", Map.of("notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(woId), "orgReqIDStr", String.valueOf(woId),
                "send", "Add", "to", "", "subject", "Re: Badge reader beeps", "desc", "Still beeping"));
        // The helper returns a long from the query; here the query selects the new conversation's
        // id rather than a count.
        long conversation = MailServerOnLoopback.count("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", woId);
        // Making the conversation non-public hides it from the requester and writes a history
        // entry.
        ajax("POST", "action", "swapconverse", "type", "Conversation", "isPublic", "false", "woID", String.valueOf(woId), "search", String.valueOf(conversation));
        assertTrue(TestServer.call("administrator", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(woId))).body.contains("UPDATE_CONVTYPE"));
        Response asRequester = TestServer.call("guest", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(woId)));
        // Neither the history entry nor a hide entry may reach guest through the old history page.
        assertTrue(!asRequester.body.contains("UPDATE_CONVTYPE") && !asRequester.body.contains("HIDE_CONVERSATION"), asRequester.body);
        Response v3History = TestServer.api("guest", "GET", "requests/" + woId + "/history", null);
        // The v3 history must answer 200 for guest and also leave the entry out.
        assertTrue(v3History.status == 200 && !v3History.body.contains("UPDATE_CONVTYPE"), v3History.body);
    }

    // The search widget's themes lie under custom/widgets of the server home, the parent of the working directory.
    @Test
    void searchWidgetContentIsServedAndUnknownWidgetsRefused() throws Exception {
        // A unique theme name so the published file cannot clash with one left by another run.
        String theme = "t" + System.nanoTime();
        java.nio.file.Path dir = java.nio.file.Paths.get(SDDataManager.getInstance().getRootDir(), "custom", "widgets", "SSP", "search_widget");
        java.nio.file.Files.createDirectories(dir);
        java.nio.file.Path file = dir.resolve("published_" + theme + ".html");
        // Only a published_ file is written, so the unpublished lookup below has no file to find.
        java.nio.file.Files.write(file, "<div id=\"ssp-search\"></div>".getBytes(StandardCharsets.UTF_8));
        try {
            Response html = ajax("GET", "action", "getWidgetContent", "id", "SSP_SEARCH", "themeName", theme, "isPublished", "true");
            assertEquals(200, html.status, html.body);
            assertEquals("<div id=\"ssp-search\"></div>", html.body.trim());
            // The same theme with isPublished false answers 404.
            assertEquals(404, ajax("GET", "action", "getWidgetContent", "id", "SSP_SEARCH", "themeName", theme, "isPublished", "false").status);
        } finally {
            // Only the file is deleted; the widget directories stay for later runs.
            java.nio.file.Files.delete(file);
        }
        // An id naming no known widget is refused with 400 before any file is looked up.
        assertEquals(400, ajax("GET", "action", "getWidgetContent", "id", "987654321").status);
    }

    @Test
    void logFilesAreListedAsATree() throws Exception {
        // A fresh temporary home, so the listing shows only the files made here.
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("home");
        java.nio.file.Files.createDirectories(home.resolve("logs").resolve("old"));
        java.nio.file.Files.write(home.resolve("logs").resolve("serverout0.txt"), new byte[0]);
        // core.bin lies next to the listed files but must not appear in the tree.
        java.nio.file.Files.write(home.resolve("logs").resolve("core.bin"), new byte[0]);
        java.nio.file.Files.write(home.resolve("logs").resolve("old").resolve("mail.log"), new byte[0]);
        String saved = System.getProperty("server.home");
        // The servlet is pointed at the temporary home through the server.home property.
        System.setProperty("server.home", home.toString());
        try {
            JSONObject root = ajax("GET", "action", "getLogsDirectoryFilesList").json();
            assertEquals("logs", root.getString("text"), root.toString());
            // child counts the entries shown directly under logs: the old folder and
            // serverout0.txt, with core.bin left out.
            assertEquals(2, root.getInt("child"), root.toString());
            // content is the path from the home, starting at /logs, and tooltip is the bare file
            // name.
            assertTrue(root.toString().contains("\"content\":\"/logs/old/mail.log\""), root.toString());
            assertTrue(root.toString().contains("\"tooltip\":\"serverout0.txt\""), root.toString());
            assertTrue(!root.toString().contains("core.bin"), root.toString());
        } finally {
            // System.setProperty throws NullPointerException for a null value, so an absent
            // property is cleared instead of set back.
            if (saved == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", saved);
            }
        }
    }
}
