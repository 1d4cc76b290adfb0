/*
 * Integration tests for WorkOrderOperationUtil run against the test server and its database. Each
 * test first creates requests through TestServer.api or inserts rows directly with JDBC or
 * MailServerOnLoopback.update. It then signs in as administrator and calls the util, or posts to a
 * servlet, and checks the stored rows, the response body or the mail received. The tests share the
 * database, the outgoing mail port in the global config and the ../importxls directory. The
 * helpers request and sheet build a map-backed servlet request and a temporary XLS file for the
 * import tests.
 */
package com.adventnet.servicedesk.workorder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderOperationUtilTest {

    @Test
    void onlyPendingUnapprovedServiceRequestsConvertToIncidents() throws Exception {
        // Creates the request through the REST API and reads its generated id from the request
        // object of the JSON reply.
        long open = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Convert me"))).json().getJSONObject("request").getLong("id");
        long closed = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Closed, keep"))).json().getJSONObject("request").getLong("id");
        // Sets the second request's status to 4 straight in WorkOrderStates, bypassing the API, so
        // the util has to read the stored state to refuse it.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
            ps.setLong(1, closed);
            ps.executeUpdate();
        }
        // The util calls below run under the signed-in administrator, so the sign-in must come
        // before them.
        TestLogin.signIn("administrator");
        // The same util call with the same null second argument accepts the open request and
        // refuses the one moved to status 4.
        assertTrue(WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(open, null));
        assertFalse(WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(closed, null));
    }

    @Test
    void technicianIsMailedWhenAnOutsideTaskChanges() throws Exception {
        // GreenMail on a free port catches the SMTP traffic, so the test sees mail without a real
        // mail server.
        GreenMail greenMail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        greenMail.start();
        try {
            // The request is assigned to technician id 2, which is also the CREATEDBY of the task
            // built below.
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Patch my PC").put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            TestLogin.signIn("administrator");
            // Points the outgoing mail server's PORT setting at GreenMail's port; without it no
            // sent mail would reach the test.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(greenMail.getSmtp().getPort()));
            DataObject task = DataAccess.constructDataObject();
            Row taskRow = new Row("ExternalTask");
            taskRow.set("CREATEDBY", 2L);
            taskRow.set("CREATEDTIME", 0L);
            task.addRow(taskRow);
            Row detail = new Row("ExternalTaskDetails");
            // The detail takes its TASKID from the not-yet-added task row, so DataAccess.add
            // stores both rows linked by the same key.
            detail.set("TASKID", taskRow.get("TASKID"));
            detail.set("PARAMNAME", "Status");
            detail.set("PARAMVALUE", "Running");
            task.addRow(detail);
            // The id the database actually assigned is read back from the DataObject that add
            // returns.
            long taskId = (Long) DataAccess.add(task).getFirstValue("ExternalTask", "TASKID");
            // The desktop-management server calls back with the task's new values.
            Map<String, String> callback = Map.of("taskId", String.valueOf(taskId), "Status", "Done");
            TestServer.call("administrator", "POST", "/DcServlet", callback);
            // Waits only one second and expects no mail, because the task is not yet mapped to any
            // work order.
            assertFalse(greenMail.waitForIncomingEmail(1000, 1), "task not linked to a request");

            // Mapping the work order to the task is what makes the next identical callback produce
            // mail.
            try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("INSERT INTO WorkOrderToExternalTasks (WORKORDERID, TASKID) VALUES (?, ?)")) {
                ps.setLong(1, id);
                ps.setLong(2, taskId);
                ps.executeUpdate();
            }
            assertEquals(200, TestServer.call("administrator", "POST", "/DcServlet", callback).status);
            // Waits up to ten seconds for exactly one message, since the mail may be sent after
            // the servlet has already answered.
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
            // The body must carry the new value from the callback, Status:Done; the message
            // argument prints the body when the check fails.
            assertTrue(GreenMailUtil.getBody(mail).contains("Status:Done<br/>"), GreenMailUtil.getBody(mail));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            greenMail.stop();
        }
    }

    /**
     * Only getAttribute, setAttribute and getLocale are answered, from the given map and with
     * English. Any other method returns null, so a caller that invokes a method with a primitive
     * return type gets a NullPointerException from the proxy.
     */
    private static HttpServletRequest request(Map<String, Object> attributes) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getLocale": return Locale.ENGLISH;
                default: return null;
            }
        });
    }

    /**
     * Writes cells[r][c] as a text Label at column c, row r of a temporary .xls file, so row 0 is
     * the header row; rows may differ in length.
     */
    private static File sheet(String[][] cells) throws Exception {
        File xls = File.createTempFile("import", ".xls");
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("Requests", 0);
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                sheet.addCell(new Label(c, r, cells[r][c]));
            }
        }
        // write must run before close, or the workbook is never saved to the file.
        book.write();
        book.close();
        return xls;
    }

    // Values of a mapped column that match nothing stored are listed before the import.
    @Test
    void unknownSheetValuesAreListed() throws Exception {
        TestLogin.signIn("administrator");
        // High matches a stored priority, while Sky high and sky high differ only in case.
        Sheet read = Workbook.getWorkbook(sheet(new String[][] {{"Subject", "Priority"}, {"a", "High"}, {"b", "Sky high"}, {"c", "sky high"}})).getSheet(0);
        Properties mapping = new Properties();
        mapping.setProperty("priority", "Priority");
        // The empty attribute map and the headers read from the sheet are all the context the util
        // gets here.
        String missed = WorkOrderOperationUtil.getInstance().getExtraFieldsImportReq(request(new HashMap<>()), mapping, read, new XLSParser().getHeaders(read)).toString();
        // Exactly one table row is expected. The two spellings of the unknown value come out once,
        // as "sky high. ", and High is not listed.
        assertTrue(missed.matches("<tr><td class='impfieldname'>[^<]+</td><td>sky high\\. </td></tr>"), missed);
    }

    // The import page adds a request per filled row and keeps the failed rows under ../importxls.
    @Test
    void requestsAreImportedFromASheetAndFailedRowsKept() throws Exception {
        // nanoTime makes the subject unique, so the LIKE counts below see only this run's rows.
        String subject = "Imported " + System.nanoTime();
        // Row A is complete, the next row has Low but no subject, the next is all empty, and row B
        // names a requester not yet stored.
        File xls = sheet(new String[][] {{"Subject", "Priority", "Asker", "State"}, {subject + " A", "High", "", "Closed"}, {"", "Low"}, {"", ""}, {subject + " B", "Low", "Dana Lopes"}});
        new File("../importxls").mkdirs();
        // The import action looks the file name up in ../importxls, so the sheet is copied there.
        Files.copy(xls.toPath(), Paths.get("../importxls", xls.getName()));

        Response result = TestServer.call("administrator", "POST", "/ImportRequestAction.do", Map.of("fileName", xls.getName(), "subject", "Subject", "priority", "Priority", "requester", "Asker", "status", "State"));
        assertEquals(200, result.status, result.body);
        // The all-empty row is not counted, so the totals are 3 = 2 imported + 1 failed.
        assertTrue(result.body.contains("<dt>totalRecords</dt><dd>3</dd>") && result.body.contains("<dt>successRecords</dt><dd>2</dd>") && result.body.contains("<dt>failedRecords</dt><dd>1</dd>"), result.body);
        // The pattern subject + " _" matches one character after the space, so it catches A and B.
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE ?", subject + " _"));
        // Compares the PRIORITYID read for row A with 4.
        assertEquals(4, MailServerOnLoopback.count("SELECT PRIORITYID FROM WorkOrder INNER JOIN WorkOrderStates ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID WHERE TITLE = ?", subject + " A"));
        // a closed row without its dates is closed at the import
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder INNER JOIN WorkOrderStates ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID WHERE WorkOrderStates.STATUSID = 4 AND COMPLETEDTIME > 0 AND TITLE = ?", subject + " A"));
        // a requester named in the sheet who is not there yet is added, as a request added over the API adds him
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder INNER JOIN AaaUser ON AaaUser.USER_ID = WorkOrder.REQUESTERID WHERE FIRST_NAME = 'Dana Lopes' AND TITLE = ?", subject + " B"));
        Sheet failed = Workbook.getWorkbook(new File("../importxls/failedRequestsList.xls")).getSheet(0);
        // The failed-rows sheet holds the header row and the single row without a subject.
        assertEquals(2, failed.getRows());
        // Cell (1, 1) is column Priority of the first data row, the Low of the failed row.
        assertEquals("Low", failed.getCell(1, 1).getContents());
        String errors = new String(Files.readAllBytes(Paths.get("../importxls/failedRequestsListWithErrors.csv")), StandardCharsets.UTF_8);
        // The CSV puts the numbered error on its own line, then the row's cells. The empty Asker
        // and State cells show as trailing commas.
        assertEquals("1) Subject cannot be empty\n,Low,,\n", errors);

        // A file name absent from ../importxls yields an error page, not an exception.
        Response missing = TestServer.call("administrator", "POST", "/ImportRequestAction.do", Map.of("fileName", xls.getName() + ".missing", "subject", "Subject"));
        assertTrue(missing.body.contains("File not found error"), missing.body);
        Files.delete(Paths.get("../importxls", xls.getName()));
    }

    // A business rule of site 95010 negates every request added there.
    @Test
    void requestNegatedByABusinessRuleFailsWithTheRuleMessage() throws Exception {
        TestServer.port();
        // The inserts all reuse id 95010. The site is bound to a business-rules group, the group
        // to a rule, and the rule through WFRule_Action_Map to a negate action that carries the
        // message.
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (95010, 'Negating site')");
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID) VALUES (95010)");
        MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE) VALUES (95010, 'Refusals', 1, 1, 'business_rules')");
        MailServerOnLoopback.update("INSERT INTO WFRuleSiteToGroupMapping (GROUPID, SITEID) VALUES (95010, 95010)");
        MailServerOnLoopback.update("INSERT INTO WFRule (RULEID, GROUPID, NAME, RULE_ORDER, MODULEID, RULE_TYPE) VALUES (95010, 95010, 'Refuse all', 1, 1, 'business_rules')");
        MailServerOnLoopback.update("INSERT INTO WFAction (ACTIONID, ACTION_TYPE, NAME) VALUES (95010, 'negate', 'Refuse')");
        MailServerOnLoopback.update("INSERT INTO WFNegateAction (ACTIONID, MESSAGE) VALUES (95010, 'This site takes no requests')");
        MailServerOnLoopback.update("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ACTION_ORDER) VALUES (95010, 95010, 1)");
        TestLogin.signIn("administrator");
        Properties props = new Properties();
        props.setProperty("subject", "Refused request");
        WorkOrderOperationUtil util = WorkOrderOperationUtil.getInstance();
        // The bean is built from the properties alone; the site id is set afterwards so the site's
        // rules apply.
        WorkOrder bean = util.setPropertyDetailsToWOBean(props);
        bean.setSiteID(95010L);
        // With the second argument true, the negation surfaces as an exception whose message is
        // the rule's message.
        Exception refused = assertThrows(Exception.class, () -> util.invokeAddRequestAPICall(bean, true));
        assertEquals("This site takes no requests", refused.getMessage());
        // With false, the same negated add returns false instead of throwing.
        assertFalse(util.invokeAddRequestAPICall(bean, false));
    }

    @Test
    void markedTechnicianIsReplacedAndRemoved() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Marked for a technician"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        WorkOrderOperationUtil util = WorkOrderOperationUtil.getInstance();
        DataObject woDO = util.getWorkOrderBaseDO(id);
        // Marking twice on the same base DataObject, first technician 2 then 95001, checks what
        // the second mark leaves.
        util.markTechnician(2L, woDO, "Edit");
        util.markTechnician(95001L, woDO, "Edit");
        // Only rows for 95001 are counted, so this checks that the second mark is stored exactly
        // once.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WO_MarkTechnician WHERE TECHID = 95001 AND WORKORDERID = ?", id));
        util.deleteMarkedTechnicianForRequest(id);
        // Deleting by request id leaves no mark rows of any technician for that request.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WO_MarkTechnician WHERE WORKORDERID = ?", id));
    }

    @Test
    void incidentIsDetachedFromItsProblem() throws Exception {
        long problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Printers drop off"))).json().getJSONObject("problem").getLong("id");
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer gone"))).json().getJSONObject("request").getLong("id");
        // The problem link is inserted straight into the mapping table, so only the dissociation
        // under test removes it.
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", problem, id);
        TestLogin.signIn("administrator");
        WorkOrderOperationUtil.getInstance().problemDissociation(id);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemToIncidentMapping WHERE WORKORDERID = ?", id));
    }
}
