/*
 * Exercises the worklog endpoints under requests, request tasks and problems. TestServer runs each
 * call as a named user and returns a Response with its status, its raw body and the parsed JSON.
 * Each test first creates the parent record with a POST, builds the worklogs path from the
 * returned id, and then checks the JSON reply. It also checks, through MailServerOnLoopback, the
 * charge-mapping and history rows written to the database. Failures are read through the message
 * helper, whose status_code and field say which rule rejected the input; the problem test signs in
 * and calls SDPAPIUtil directly, so it must clear that login state when it finishes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorklogHandlerTest {

    /**
     * Reads only the first entry of response_status.messages. The org.json getters throw
     * JSONException if the reply has no such object or array, or if the array is empty, so a reply
     * without the expected error shape fails here rather than in the assertion.
     */
    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void timeSpentNeedsOrderedStartAndEnd() throws Exception {
        // No site is given, so the request falls under the default site, whose hours the last part
        // of this test relies on.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Server room too warm")));
        long id = added.json().getJSONObject("request").getLong("id");
        // get_time_spent is a GET that still carries a worklog body. The service works out the
        // duration from that body without storing anything.
        String path = "requests/" + id + "/worklogs/get_time_spent";

        // Start 2000 is later than end 1000, so the reply must reject the pair and name start_time
        // as the field at fault.
        Response reversed = TestServer.api("administrator", "GET", path, new JSONObject().put("worklog",
                new JSONObject().put("start_time", new JSONObject().put("value", 2000)).put("end_time", new JSONObject().put("value", 1000))));
        assertEquals(4001, message(reversed).getInt("status_code"), reversed.body);
        assertEquals("start_time", message(reversed).getString("field"), reversed.body);

        // A start with no end is refused with a different code, tied to end_time.
        Response noEnd = TestServer.api("administrator", "GET", path, new JSONObject().put("worklog",
                new JSONObject().put("start_time", new JSONObject().put("value", 1000))));
        assertEquals(4012, message(noEnd).getInt("status_code"), noEnd.body);
        assertEquals("end_time", message(noEnd).getString("field"), noEnd.body);

        // 23:00 to 01:00 the next day is two hours of the default site's hours, which take the whole day
        Calendar start = Calendar.getInstance();
        // Calendar.getInstance uses the JVM's default time zone, so 23:00 here is local wall-clock
        // time on the server running the test.
        start.set(2030, Calendar.JANUARY, 10, 23, 0, 0);
        // getInstance keeps the current milliseconds, and set(...) with seconds does not clear
        // them. Without this line the start would carry a random sub-second offset.
        start.set(Calendar.MILLISECOND, 0);
        Response spent = TestServer.api("administrator", "GET", path, new JSONObject().put("worklog", new JSONObject()
                .put("start_time", new JSONObject().put("value", start.getTimeInMillis())).put("end_time", new JSONObject().put("value", start.getTimeInMillis() + 7200000))));
        // 7200000 ms is 2 h. The whole span counts because the site's hours cover midnight.
        assertEquals(7200000, spent.json().getJSONObject("worklog").getJSONObject("time_spent").getLong("value"), spent.body);
    }

    // The owner of a request worklog is offered to the technicians of the request's site only; its creator is never asked for.
    @Test
    void allowedValuesOfOwnerForTechniciansAndOfCreatorInvalid() throws Exception {
        // Site 1 is set explicitly because the owner list is filtered to that site's technicians.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Keyboard missing keys").put("site", new JSONObject().put("id", 1))));
        long id = added.json().getJSONObject("request").getLong("id");
        // created_by is not a field whose allowed values can be asked for, so the test expects an
        // error code rather than a list.
        Response values = TestServer.api("administrator", "GET", "requests/" + id + "/worklogs/created_by/allowed_values", null);
        assertEquals(4007, message(values).getInt("status_code"), values.body);

        Response owners = TestServer.api("administrator", "GET", "requests/" + id + "/worklogs/owner/allowed_values", null);
        assertEquals(200, owners.status, owners.body);
        // The checks are plain substring searches on the raw body, not a parse of the returned
        // list.
        assertTrue(owners.body.contains("\"name\":\"administrator\""), owners.body);
        // of the site's technicians only: neither the requester nor the System user
        assertFalse(owners.body.contains("\"name\":\"guest\"") || owners.body.contains("\"name\":\"System\""), owners.body);
        // The same owner list requested as guest returns another error code instead of 200.
        assertEquals(4002, message(TestServer.api("guest", "GET", "requests/" + id + "/worklogs/owner/allowed_values", null)).getInt("status_code"));
    }

    @Test
    void formOffersTimeForLinkedRequestsOnlyWhenLinked() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail server down")));
        long id = added.json().getJSONObject("request").getLong("id");
        Response other = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Cannot send mail")));
        long otherId = other.json().getJSONObject("request").getLong("id");
        // Passing context=form asks for the metainfo as laid out for the add form, where the
        // linked-requests field may be left out.
        JSONObject form = new JSONObject().put("context", "form");

        Response alone = TestServer.api("administrator", "GET", "requests/" + id + "/worklogs/metainfo", form);
        // With no links yet, the form has no add_time_for_linked_requests field.
        assertFalse(alone.json().getJSONObject("metainfo").getJSONObject("fields").has("add_time_for_linked_requests"), alone.body);

        // The link call's reply is not checked. The next assertion only holds if this link
        // succeeded.
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests", new JSONObject().put("link_requests",
                new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", otherId)))));
        Response linked = TestServer.api("administrator", "GET", "requests/" + id + "/worklogs/metainfo", form);
        assertTrue(linked.json().getJSONObject("metainfo").getJSONObject("fields").has("add_time_for_linked_requests"), linked.body);
    }

    // A request's worklog goes into its WorkOrderToCharge mapping, which the summary sums; given no owner it is the caller's, who may edit and delete it.
    @Test
    void worklogIsAddedEditedSummedAndDeleted() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Disk array rebuild")));
        long id = added.json().getJSONObject("request").getLong("id");
        String base = "requests/" + id + "/worklogs";
        // The time spent of 3600000 ms (1 h) matches the gap between 1797200000000 and
        // 1797203600000 exactly, so no derived value conflicts with the one supplied.
        Response worklog = TestServer.api("administrator", "POST", base, new JSONObject().put("worklog", new JSONObject().put("description", "Swapped disk")
                .put("time_spent", new JSONObject().put("value", 3600000L)).put("other_charge", 12.5)
                .put("start_time", new JSONObject().put("value", 1797200000000L)).put("end_time", new JSONObject().put("value", 1797203600000L))));
        assertEquals(201, worklog.status, worklog.body);
        // No owner was sent, so it falls to the caller. The test expects administrator's user id
        // to be 2, the same id the later tests pass as owner explicitly.
        assertEquals(2, worklog.json().getJSONObject("worklog").getJSONObject("owner").getLong("id"), worklog.body);
        long worklogId = worklog.json().getJSONObject("worklog").getLong("id");
        // Exactly one WorkOrderToCharge row must map this charge id, showing the worklog was tied
        // to the request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderToCharge WHERE CHARGEID = ?", worklogId));
        // the add is in the request's history under the operation RequestHistoryUtils shows as "Worklog added"
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'ADD_requestworklog'", id));
        // its start time under the column RequestHistoryUtils shows as a date (Ts_starttime), as the edit's
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'ADD_requestworklog' AND d.COLUMNNAME = 'Ts_starttime' AND d.CURRENT_VALUE = '1797200000000'", id));

        // The PUT sends only description and time_spent, 5400000 ms (1 h 30 min). Fields left out,
        // such as other_charge, are expected to stay as they were.
        Response edited = TestServer.api("administrator", "PUT", base + "/" + worklogId, new JSONObject().put("worklog", new JSONObject().put("description", "Swapped two disks")
                .put("time_spent", new JSONObject().put("value", 5400000L))));
        assertEquals("Swapped two disks", edited.json().getJSONObject("worklog").getString("description"), edited.body);
        // the edit's time is in the history in hours and minutes, as the add's, under the column WorklogHandler.getDiff names
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'UPDATE_requestworklog' AND d.COLUMNNAME = 'Timespent' AND d.PREV_VALUE = '1 Hrs 0 Mins' AND d.CURRENT_VALUE = '1 Hrs 30 Mins'", id));
        // TestServer.call requests a page path with form parameters instead of the JSON API, to
        // check that the history page renders the stored rows.
        Response page = TestServer.call("administrator", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id)));
        // The page embeds its data HTML-escaped, so it is unescaped before searching for the JSON
        // fragment "field":"Time spent".
        assertTrue(StringEscapeUtils.unescapeHtml(page.body).contains("\"field\":\"Time spent\""), page.body);

        Response summary = TestServer.api("administrator", "GET", base + "/summary", null);
        JSONObject sums = summary.json().getJSONObject("worklog");
        // The summary reflects the edit: 1 h 30 min, not the original hour.
        assertEquals("1 Hrs 30 Mins", sums.getString("timespentSum"), summary.body);
        // other_charge 12.5 survived the edit untouched, and administrator's cost adds nothing
        // here, so the total charge sum is 12.5.
        assertEquals(12.5, sums.getDouble("totalChargeSum"), summary.body);

        // The delete runs before the history page is read again, so the page must also render the
        // delete's rows, including their times.
        assertEquals(200, TestServer.api("administrator", "DELETE", base + "/" + worklogId, null).status);
        // the delete's times are stored as the history page reads them
        assertEquals(200, TestServer.call("administrator", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id))).status);
        // After the delete, reading the worklog returns an error code instead of the record.
        assertEquals(4007, message(TestServer.api("administrator", "GET", base + "/" + worklogId, null)).getInt("status_code"));

        // a request task's worklog goes into TaskToCharge
        long task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Order spare disks"))).json().getJSONObject("task").getLong("id");
        String taskBase = "requests/" + id + "/tasks/" + task + "/worklogs";
        Response taskWorklog = TestServer.api("administrator", "POST", taskBase, new JSONObject().put("worklog", new JSONObject().put("description", "Ordered disks")
                .put("owner", new JSONObject().put("id", 2)).put("time_spent", new JSONObject().put("value", 3600000L))));
        assertEquals(201, taskWorklog.status, taskWorklog.body);
        long taskWorklogId = taskWorklog.json().getJSONObject("worklog").getLong("id");
        // The query selects TASKID rather than a count, so this relies on count returning the
        // single value the query yields; it must equal the task's id.
        assertEquals(task, MailServerOnLoopback.count("SELECT TASKID FROM TaskToCharge WHERE CHARGEID = ?", taskWorklogId));
        Response taskRead = TestServer.api("administrator", "GET", taskBase + "/" + taskWorklogId, null);
        assertEquals("Ordered disks", taskRead.json().getJSONObject("worklog").getString("description"), taskRead.body);
        Response taskSummary = TestServer.api("administrator", "GET", taskBase + "/summary", null);
        // The task summary shows only the task's hour. The request worklog was deleted above and
        // belongs to a different path in any case.
        assertEquals("1 Hrs 0 Mins", taskSummary.json().getJSONObject("worklog").getString("timespentSum"), taskSummary.body);
    }

    // A worklog's total charge is its other charge plus the time spent in hours at the owner's cost per hour, on add and on edit; the summary sums it.
    @Test
    void totalChargeIsOtherChargePlusOwnersCostForTheTimeSpent() throws Exception {
        // A fixed high id is used for a technician built by hand, so it does not clash with the
        // seeded users.
        long tech = 91120L;
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'costtech91120')", tech);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'costtech91120', 'ACTIVE', FALSE)", tech);
        // COSTPERHOUR 40 is the rate that the total_charge checks below multiply by.
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 40)", tech, tech);
        // The mapping puts the technician on site 1, so the new request, placed on the default
        // site, can accept them as owner.
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", tech, tech);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", tech, tech);
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Fuser jammed"))).json().getJSONObject("request").getLong("id");
        String base = "requests/" + id + "/worklogs";
        // Here other_charge is sent as the string "12.50" rather than a number, so the service
        // must parse it.
        Response added = TestServer.api("administrator", "POST", base, new JSONObject().put("worklog", new JSONObject().put("description", "Replaced fuser").put("owner", new JSONObject().put("id", tech))
                .put("start_time", new JSONObject().put("value", 1797580800000L)).put("time_spent", new JSONObject().put("value", 5400000L)).put("other_charge", "12.50")));
        assertEquals(201, added.status, added.body);
        // 5400000 ms is 1.5 h. 1.5 × 40 = 60, and 60 + 12.50 = 72.5.
        assertEquals(72.5, added.json().getJSONObject("worklog").getDouble("total_charge"), added.body);
        long worklogId = added.json().getJSONObject("worklog").getLong("id");

        Response edited = TestServer.api("administrator", "PUT", base + "/" + worklogId, new JSONObject().put("worklog", new JSONObject().put("other_charge", 20)
                .put("time_spent", new JSONObject().put("value", 3600000L))));
        // After the edit, 1 h × 40 = 40, plus other_charge 20, gives 60.0.
        assertEquals(60.0, edited.json().getJSONObject("worklog").getDouble("total_charge"), edited.body);
        Response summary = TestServer.api("administrator", "GET", base + "/summary", null);
        // Only one worklog exists on this request, so the summed total charge equals that
        // worklog's 60.0.
        assertEquals(60.0, summary.json().getJSONObject("worklog").getDouble("totalChargeSum"), summary.body);
    }

    // A worklog given its start and end only takes the time spent between them (the summary sums it), one given its end and time spent its start.
    @Test
    void timeSpentOrStartIsWorkedOutFromTheOthers() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Backup job failed"))).json().getJSONObject("request").getLong("id");
        String base = "requests/" + id + "/worklogs";
        Calendar midnight = Calendar.getInstance();
        // Local midnight starting 11 January 2030, from which both worklogs' times are offsets.
        midnight.set(2030, Calendar.JANUARY, 11, 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long m = midnight.getTimeInMillis();
        // The span runs from 23:00 to 01:00. Because include_nonoperational_hours is true, the
        // whole span counts whether or not it falls in working hours.
        Response fromTimes = TestServer.api("administrator", "POST", base, new JSONObject().put("worklog", new JSONObject().put("owner", new JSONObject().put("id", 2))
                .put("start_time", new JSONObject().put("value", m - 3600000)).put("end_time", new JSONObject().put("value", m + 3600000)).put("include_nonoperational_hours", true)));
        assertEquals(7200000L, fromTimes.json().getJSONObject("worklog").getJSONObject("time_spent").getLong("value"), fromTimes.body);
        // At this point only the first worklog exists, so the sum is its 2 hours.
        assertEquals("2 Hrs 0 Mins", TestServer.api("administrator", "GET", base + "/summary", null).json().getJSONObject("worklog").getString("timespentSum"));

        // an hour's operational time back from 00:30 starts at 23:30
        Response fromSpent = TestServer.api("administrator", "POST", base, new JSONObject().put("worklog", new JSONObject().put("owner", new JSONObject().put("id", 2))
                .put("end_time", new JSONObject().put("value", m + 1800000)).put("time_spent", new JSONObject().put("value", 3600000L))));
        assertEquals(m - 1800000, fromSpent.json().getJSONObject("worklog").getJSONObject("start_time").getLong("value"), fromSpent.body);
    }

    // Problems are behind the licence (none here): the worklog calls start behind the authorisation, on the problem's path.
    @Test
    void problemWorklogIsAddedAndReadUnderTheProblem() throws Exception {
        // The problem itself is still created over the API as administrator. Only the worklog
        // calls go through SDPAPIUtil.
        long problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Array keeps degrading"))).json().getJSONObject("problem").getLong("id");
        // The path starts with a slash, unlike the request paths, because it is handed to
        // SDPAPIUtil as the API URL rather than to TestServer.
        String base = "/problems/" + problem + "/worklogs";
        try {
            // Sign-in is needed because the direct SDPAPIUtil calls read the caller from the
            // current login rather than from a user name argument.
            TestLogin.signIn("administrator");
            JSONObject added = SDPAPIUtil.invokeAddAPI("worklog", base, new JSONObject().put("worklog", new JSONObject().put("description", "Replaced controller")
                    .put("owner", new JSONObject().put("id", 2)).put("time_spent", new JSONObject().put("value", 1800000L))), 2L, true, false, false, false, null, false, null).er.getResultJSON(EntityOperation.ADD);
            long worklogId = added.getJSONObject("worklog").getLong("id");
            // As with TaskToCharge, count returns the selected PROBLEMID, which must equal the
            // problem's id.
            assertEquals(problem, MailServerOnLoopback.count("SELECT PROBLEMID FROM ProblemToCharge WHERE CHARGEID = ?", worklogId));
            JSONObject read = SDPAPIUtil.invokeGetAPI("worklog", worklogId, base + "/" + worklogId, 2L, true, false, false, null).er.getResultJSON(EntityOperation.GET);
            assertEquals("Replaced controller", read.getJSONObject("worklog").getString("description"), read.toString());
            // The summary comes back as raw data and is cast to JSONObject. The 1800000 ms logged
            // above formats as "0 Hrs 30 Mins".
            JSONObject summary = (JSONObject) SDPAPIUtil.invokeConvenienceOperation("worklog", null, base, EntityOperation.GET, null, 2L, "summary", null, true, false, false, false, null, false).result.er.getData();
            assertEquals("0 Hrs 30 Mins", summary.getString("timespentSum"), summary.toString());
        } finally {
            // Both clean-up steps run even if an assertion fails. They keep the sign-in and the
            // thread-local context from leaking into later tests on the same thread.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
