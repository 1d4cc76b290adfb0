/*
 * Runs the request archive end to end on a live test server. Settings go through
 * SDArchiveConfigUtil: saveArchiveRuleAndSettings stores schedules and rules from an
 * SDArchiveConfigForm, and saveArchiveExceptions reads the exception rules from a proxy request
 * built by rules. A default form turns both schedules off. One test checks that a run with nothing
 * enabled only records the time and a log line. The other creates requests through the API and
 * backdates them with closedLongAgo. It then archives them with DataArchiveTask and checks every
 * moved part. A second run purges and deletes, and the default settings are restored in finally.
 */
package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.archive.task.DataArchiveTask;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDArchiveUtilTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.port();
    }

    @Test
    void runWithBothSchedulesOffOnlySavesTheTimeAndLogs() throws Exception {
        // A fresh form enables neither schedule, so the run below should archive and delete
        // nothing.
        SDArchiveConfigUtil.getInstance().saveArchiveRuleAndSettings(new SDArchiveConfigForm());
        long start = System.currentTimeMillis();
        SDArchiveUtil.getInstance().runWorkOrderArchive();

        // start is taken before the run, so a last archive time at or after it proves this run
        // saved the time.
        assertTrue(Long.parseLong(SDArchiveConfigUtil.getInstance().getLastArchiveTime()) >= start);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT MESSAGE FROM ErrorLog WHERE SUBERRORMODULE = 'Data Deletion/Archiving' AND OCCURREDTIME >= ? ORDER BY ERRORLOGID")) {
            ps.setLong(1, start);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Scheduled Data Archiving/Deletion completed.", rs.getString(1));
        }
    }

    // A proxy request carrying the exception rules as the settings page posts them.
    private static HttpServletRequest rules(Map<String, String> params, Map<String, String[]> values) {
        // The proxy answers getParameter from params and getParameterValues from values, keyed by
        // the first argument. Every other method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0])
                        : "getParameterValues".equals(method.getName()) ? values.get(args[0]) : null);
    }

    private static long closedLongAgo(String subject, JSONObject request) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request.put("subject", subject).put("description", "Paper tray " + subject)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        // The leading 2L makes the product a long: 2 × 366 × 24 × 3600 × 1000 = 63,244,800,000 ms,
        // about two years, which would overflow an int.
        long twoYearsAgo = System.currentTimeMillis() - 2L * 366 * 24 * 3600 * 1000;
        // Both the completed and resolved times are pushed back, and the state row is updated the
        // same way, so the request is old enough for the date rules of both runs.
        MailServerOnLoopback.update("UPDATE WorkOrder SET COMPLETEDTIME = ?, RESOLVEDTIME = ? WHERE WORKORDERID = ?", twoYearsAgo, twoYearsAgo, id);
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?", id);
        return id;
    }

    private static DataObject detailView(String login, long id) throws Exception {
        // signIn fixes whom the detail query is built for. The finally block clears the
        // credentials and the thread-local, so the next signIn starts fresh.
        TestLogin.signIn(login);
        try {
            return DataAccess.get(SDArchiveQueryUtil.getInstance().getDetailViewQuery(id, null));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // Run 1 archives the closed request the archive rule matches; run 2 purges it from the archive
    // and deletes the old active request the deletion rule matches. The TITLE exception rules (do not
    // archive / delete a request whose title does not contain ...) keep both runs to this test's requests.
    @Test
    void closedRequestsAreArchivedThenPurged() throws Exception {
        // the archived request goes with its note, resolution, additional field, recipient and task
        long udf = TestServer.api("administrator", "POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("name", "Asset tag 88301")
                .put("column_name", "UDF_CHAR12").put("table_name", "WorkOrder_Fields").put("field_type", "Single Line").put("is_udf", true))).json().getJSONObject("udf_field").getLong("id");
        // The kept request carries a resolution, the field value and a recipient. The note, task
        // and upload below follow it, so each has an archived row to check.
        long archived = closedLongAgo("Printer 88301 kept", new JSONObject().put("resolution", new JSONObject().put("content", "Toner replaced"))
                .put("udf_fields", new JSONObject().put("udf_sline_" + udf, "PR-88301")).put("email_to", new JSONArray().put("boss@example.com")));
        assertEquals(201, TestServer.api("administrator", "POST", "requests/" + archived + "/notes", new JSONObject().put("note", new JSONObject().put("description", "Vendor called 88301"))).status);
        long task = TestServer.api("administrator", "POST", "requests/" + archived + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Swap drum 88301"))).json().getJSONObject("task").getLong("id");
        assertEquals(200, TestServer.upload("administrator", "requests/" + archived + "/upload", "toner88301.txt", "drum log").status);
        // This title lacks 88301, so the archive exception keeps the request active through run 1,
        // and the deletion run later removes it.
        long active = closedLongAgo("Printer 88302 gone", new JSONObject());
        SDArchiveConfigUtil config = SDArchiveConfigUtil.getInstance();
        try {
            SDArchiveConfigForm form = new SDArchiveConfigForm();
            form.setEnableArchiveSchedule("true");
            form.setAllowExceptionForArchive("true");
            form.setStatusCriteria("CLOSED_ONLY");
            form.setDateCriteria("CLOSED_DATE");
            form.setDurationCriteria("1_MONTH");
            config.saveArchiveRuleAndSettings(form);
            // There is one exception row: D_N_CONTAIN with "88301", ticked under CHECK_BOX for
            // archiving. Only requests whose title contains 88301 are left to be archived.
            config.saveArchiveExceptions(rules(Map.of("RULE_CRITERIA_1", "4", "MATCH_CRITERIA_1", "D_N_CONTAIN", "SELECT_DATA_1", "88301"),
                    Map.of("CHECK_BOX", new String[] {"1"})), form);
            // Executing the scheduled task performs run 1 with the archive rule just saved.
            new DataArchiveTask().executeTask(new TaskContext("DataArchiveSchedule", null, null));

            // The kept request leaves WorkOrder and appears once in Arc_WorkOrder, while the other
            // request stays active.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", archived));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Arc_WorkOrder WHERE WORKORDERID = ?", archived));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", active));
            Response read = TestServer.api("administrator", "GET", "archive_requests/" + archived, null);
            assertEquals(200, read.status, read.body);
            // The archived description still holds the "Paper tray ..." text that closedLongAgo
            // wrote, and the field keeps PR-88301.
            assertTrue(read.json().getJSONObject("archive_request").getString("description").contains("Paper tray"), read.body);
            assertEquals("PR-88301", read.json().getJSONObject("archive_request").getJSONObject("udf_fields").getString("udf_sline_" + udf), read.body);
            // Each string joins a table with its key column, so the query reads SELECT COUNT(*)
            // FROM table WHERE column = ? with the request id.
            for (String table : new String[] {"Arc_WorkOrder_Notes WHERE WORKORDERID", "Arc_RequestResolution WHERE REQUESTID", "Arc_WorkOrder_Recipients WHERE WORKORDERID", "Arc_WO_ToTaskDetails WHERE WORKORDERID"}) {
                assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM " + table + " = ?", archived), table);
            }
            // The archived task keeps its title and Open status, while its live TaskDetails row
            // and the note's live Notes row are gone.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Arc_TaskDetails WHERE TASKID = ? AND TITLE = 'Swap drum 88301' AND STATUSNAME = 'Open'", task));
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ?", task));
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notes WHERE NOTESID IN (SELECT NOTESID FROM Arc_WorkOrder_Notes WHERE WORKORDERID = ?)", archived));
            // The detail view carries the names the archive resolved; a requester sees only his own.
            assertEquals("Closed", detailView("administrator", archived).getFirstValue("Arc_WorkOrder", "STATUSNAME"));
            // A requester who did not raise the request gets an empty result, not an error.
            assertTrue(detailView("guest", archived).isEmpty());
            // The uploaded file moved with it to the path its row holds ("..": the folder holding fileAttachments).
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = conn.prepareStatement("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTNAME = 'toner88301.txt'")) {
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                String path = rs.getString(1);
                // substring(2) drops the leading "..". The rest, appended to the attachment path,
                // must name an existing file, and the stored path must contain ArcRequest.
                assertTrue(path.contains("ArcRequest") && new java.io.File(ServiceDeskUtil.getAttachmentPath() + path.substring(2)).isFile(), path);
            }

            // For run 2 only the deletion schedule is on, over closed requests by closed date with
            // a duration of 1.
            form = new SDArchiveConfigForm();
            form.setEnableDeletionSchedule("true");
            form.setAllowExceptionForDeletion("true");
            form.setStatusCriteriaDel("CLOSED_ONLY");
            form.setDateCriteriaDel("CLOSED_DATE");
            form.setDurationCriteriaDel("1");
            config.saveArchiveRuleAndSettings(form);
            // "Printer 8830" is a prefix of both titles, so the D_N_CONTAIN exception under
            // CHECK_BOX_DELETION spares every request except these two.
            config.saveArchiveExceptions(rules(Map.of("RULE_CRITERIA_1", "4", "MATCH_CRITERIA_1", "D_N_CONTAIN", "SELECT_DATA_1", "Printer 8830"),
                    Map.of("CHECK_BOX_DELETION", new String[] {"1"})), form);
            // This time the run is called directly rather than through DataArchiveTask.
            SDArchiveUtil.getInstance().runWorkOrderArchive();

            // The purge clears the archived request, and the deletion removes the request that was
            // never archived.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Arc_WorkOrder WHERE WORKORDERID = ?", archived));
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", active));
        } finally {
            // The default form turns both schedules off so later archive runs do nothing. The
            // field made at the start is then deleted through the API.
            config.saveArchiveRuleAndSettings(new SDArchiveConfigForm());
            assertEquals(200, TestServer.api("administrator", "DELETE", "udf_fields/" + udf, null).status);
        }
    }
}
