/*
 * Tests ApprovalUtil against the test server's database. Requests, changes and releases are
 * created through the REST API. Approval levels, stages and approval rows are added with TestRows,
 * DataAccess or raw JDBC. The singleton's existence checks, validations, pending lists and actions
 * are then called directly; other tests drive the approval JSP page, or follow the links and card
 * actions found in the mail the server sends, through TestServer. In these tests user 3 is the
 * approver the guest acts as, and status 2 marks a pending approval, 3 an approved one and 4 a
 * rejected one, as the assertions show. Tests that change global config or sign a user in undo it
 * in a finally block.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApprovalUtilTest {

    /**
     * Fails the test unless the POST returns 201, then returns the new request's id.
     */
    private static long addRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Runs one statement on its own connection, binding values in order from parameter 1. It
     * returns the first generated key, or 0 when there is none, as for an UPDATE. It is used for
     * tables written outside the persistence layer, such as ApprovalStageMapping.
     */
    private static long execute(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : 0L;
        }
    }

    @Test
    void approvalExistsOnlyOnItsRequestAndLevelWhileNotDeleted() throws Exception {
        long request = addRequest("New starter needs a laptop");
        long other = addRequest("Second monitor");
        // A fixed stage id lets the mapping row below refer to it without reading back a generated
        // value.
        long stageId = 770001L;
        DataObject approval = DataAccess.constructDataObject();
        Row approvalRow = new Row("ApprovalDetails");
        approvalRow.set("APPROVAL_STAGEID", stageId);
        approvalRow.set("STAGEID", 1L);
        approvalRow.set("APPROVERID", 2L);
        approval.addRow(approvalRow);
        // The object returned by DataAccess.add carries the generated APPROVALID.
        long approvalId = (Long) DataAccess.add(approval).getFirstValue("ApprovalDetails", "APPROVALID");
        // This mapping is what links the approval's stage to the request.
        execute("INSERT INTO ApprovalStageMapping (APPROVAL_STAGEID, WORKORDERID) VALUES (?, ?)", stageId, request);

        ApprovalUtil util = ApprovalUtil.getInstance();
        assertTrue(util.isApprovalExist(approvalId, 1L, request, "Request"));
        // With level, item and module all null, only the approval's existence is checked.
        assertTrue(util.isApprovalExist(approvalId, null, null, null));
        assertFalse(util.isApprovalExist(approvalId, 1L, other, "Request"));
        // Same approval and request but level 2 instead of 1, so it must not match.
        assertFalse(util.isApprovalExist(approvalId, 2L, request, "Request"));
        assertFalse(util.isApprovalExist(approvalId + 1000000L, null, null, null));

        // Soft delete: the row stays, but a deleted approval must no longer count.
        execute("UPDATE ApprovalDetails SET ISDELETED = TRUE WHERE APPROVALID = ?", approvalId);
        assertFalse(util.isApprovalExist(approvalId, 1L, request, "Request"));
    }

    @Test
    void allPendingApprovalsShownOnlyWhenConfigured() throws Exception {
        ApprovalUtil util = ApprovalUtil.getInstance();
        // Expects no SHOW_PENDING_APPROVALS / ALL_STATUS row at the start, so the default is
        // false.
        assertFalse(util.showAllPendingApproval());
        DataObject config = DataAccess.constructDataObject();
        Row row = new Row("GlobalConfig");
        row.set("HELPDESKID", 1L);
        row.set("CATEGORY", "SHOW_PENDING_APPROVALS");
        row.set("PARAMETER", "ALL_STATUS");
        row.set("PARAMVALUE", "true");
        config.addRow(row);
        config = DataAccess.add(config);
        try {
            assertTrue(util.showAllPendingApproval());
        } finally {
            // Deletes by the generated key in finally, so a failed assertion cannot leave the
            // setting on for other tests.
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), config.getFirstValue("GlobalConfig", "GLOBALCONFIGID"), 0));
        }
    }

    @Test
    void approverRejectsPendingApprovalOnce() throws Exception {
        long request = addRequest("Access to the finance share");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Level 1", "STATUS_ID", 2L);
        TestRows.add("Request_ApprovalLevel", "ID", "ENTITYID", request, "LEVELID", level);
        // A pending approval at the level, owned by approver 3.
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        // The first argument false asks for a reject, as the expected "Reject success" shows; the
        // last argument is the acting user, here the approver.
        JSONObject result = ApprovalUtil.getInstance().requestApprovalAction(false, "Not in budget", request, level, approval, 3L);
        assertEquals("200", result.getString("status"), result.toString());
        assertEquals("Reject success", result.getString("display_message"));
        Row approvalRow = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)).getFirstRow("ApprovalDetails");
        assertEquals(4L, approvalRow.get("STATUSID"));
        assertEquals("Not in budget", approvalRow.get("COMMENTS"));
        // A reject carries over to the level and to the request's approval state.
        assertEquals(4L, DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), level, 0)).getFirstValue("ApprovalLevel", "STATUS_ID"));
        assertEquals(4L, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, 0)).getFirstValue("WorkOrderStates", "APPR_STATUSID"));

        // acted on already: refused with the API's message
        JSONObject again = ApprovalUtil.getInstance().requestApprovalAction(true, null, request, level, approval, 3L);
        // A second answer, this time an approve, is refused with 400, so an answered approval
        // cannot be flipped.
        assertEquals("400", again.getString("status"), again.toString());
        assertEquals("This approval has already been answered.", again.getString("display_message"));
    }

    @Test
    void approverOfASubmittedRequestIsKnownAndValidatedUntilItIsApproved() throws Exception {
        MailServerOnLoopback.start();
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Parking permit")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + request + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);
        ApprovalUtil util = ApprovalUtil.getInstance();
        Long approval;
        // Calls below that pass null instead of a user go by the signed-in user.
        TestLogin.signIn("guest");
        try {
            assertTrue(util.isApproverOfRequest(request, null));
            approval = util.getApprovalIdForUser(request);
            assertTrue(approval != null);
            // An empty map means the user may act; a user who is not the approver gets error code
            // 60002.
            assertTrue(util.validateRequestApproval(approval, request, 3L, null).isEmpty());
            assertEquals(60002, util.validateRequestApproval(approval, request, 2L, null).get("errorcode"));
            boolean listed = false;
            for (HashMap<String, Object> pending : util.getPendingServiceRequestApprovals(3L)) {
                // |= lets the loop check every entry and keep any match.
                listed |= approval.equals(pending.get("id")) && Long.valueOf(request).equals(pending.get("workorderId")) && pending.get("sentOn") != null;
            }
            assertTrue(listed);
        } finally {
            // Clears credentials and the thread-local so the next sign-in, and later tests, do not
            // inherit the guest.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        TestLogin.signIn("administrator");
        try {
            // The administrator who submitted the request is not its approver.
            assertFalse(util.isApproverOfRequest(request, null));
            assertEquals(null, util.getApprovalIdForUser(request));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }

        // The level id is read from the approval row to build the approve URL.
        long level = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)).getFirstRow("ApprovalDetails").getLong("APPROVAL_LEVEL_ID");
        Response approved = TestServer.api("guest", "PUT", "requests/" + request + "/approval_levels/" + level + "/approvals/" + approval + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")));
        assertEquals("success", approved.json().getJSONObject("response_status").getString("status"), approved.body);
        HashMap<String, Object> answered = util.validateRequestApproval(approval, request, 3L, null);
        // After the approve, validation returns code 60005 together with the approval's current
        // status.
        assertEquals(60005, answered.get("errorcode"));
        assertEquals("Approved", answered.get("status"));
        // Once answered, the approval leaves the approver's pending list.
        for (HashMap<String, Object> pending : util.getPendingServiceRequestApprovals(3L)) {
            assertFalse(approval.equals(pending.get("id")));
        }
    }

    // A request added with no requester and sent for approval is among its approver's pending approvals.
    @Test
    void pendingApprovalOfARequestWithNoRequesterIsListed() throws Exception {
        MailServerOnLoopback.start();
        long request = addRequest("Desk lamp 97204");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + request + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);
        boolean listed = false;
        for (HashMap<String, Object> pending : ApprovalUtil.getInstance().getPendingServiceRequestApprovals(3L)) {
            // The entry must be present with a null requesterName, so the listing keeps requests
            // that have no requester.
            listed |= Long.valueOf(request).equals(pending.get("workorderId")) && pending.get("requesterName") == null;
        }
        assertTrue(listed);
    }

    @Test
    void changeApprovalIsValidatedAndListedForItsApproverWhileTheChangeIsNotTrashed() throws Exception {
        long change = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the mail relay").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        // The change's current workflow stage; the level is mapped to it below.
        Object stage = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), change, 0)).getFirstValue("ChangeDetails", "WFSTAGEID");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "CAB", "STATUS_ID", 2L);
        TestRows.add("Change_ApprovalLevel", "ID", "ENTITYID", change, "LEVELID", level, "STAGEID", stage);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        ApprovalUtil util = ApprovalUtil.getInstance();
        // getRow returns null when no matching row is present.
        assertTrue(util.getPendingChangeRequestApprovals(3L).getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)) != null);
        assertEquals(null, util.getPendingChangeRequestApprovals(2L).getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)));
        // only the approver of the change's approval may act on it
        assertTrue(util.validateChangeApproval(approval, change, 3L, null).isEmpty());
        assertEquals(60002, util.validateChangeApproval(approval, change, 2L, null).get("errorcode"));
        // Setting DELETEDTIME puts the change in the trash, which takes its approval off the
        // pending list.
        execute("UPDATE ChangeDetails SET DELETEDTIME = ? WHERE CHANGEID = ?", System.currentTimeMillis(), change);
        assertEquals(null, util.getPendingChangeRequestApprovals(3L).getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)));
    }

    @Test
    void pendingReleaseApprovalIsListedForItsApproverOnly() throws Exception {
        long release = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Billing 7.1")))
                .json().getJSONObject("release").getLong("id");
        Object stage = DataAccess.get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), release, 0)).getFirstValue("ReleaseDetails", "STAGEID");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Release board", "STATUS_ID", 2L);
        TestRows.add("ReleaseApprovalLevel", "ID", "ENTITYID", release, "LEVELID", level, "STAGEID", stage);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        Criteria byId = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0);
        DataObject pending = ApprovalUtil.getInstance().getPendingReleaseApprovals(3L);
        assertTrue(pending.getRow("ApprovalDetails", byId) != null);
        // The release's title comes back in the same DataObject as its pending approval.
        assertEquals("Billing 7.1", pending.getValue("ReleaseDetails", "TITLE", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), release, 0)));
        assertEquals(null, ApprovalUtil.getInstance().getPendingReleaseApprovals(2L).getRow("ApprovalDetails", byId));
    }

    @Test
    void backupApproversAnswerFromTheApprovalPageIsRecordedAndToldToTheApprover() throws Exception {
        MailServerOnLoopback.start();
        long request = addRequest("Holiday cover laptop");
        long stage = TestRows.add("ApprovalStage", "APPROVAL_STAGEID", "STATUSID", 2L);
        execute("INSERT INTO ApprovalStageMapping (APPROVAL_STAGEID, WORKORDERID) VALUES (?, ?)", stage, request);
        // A stage-based approval for approver 3 with OBO_APPROVERID 2.
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_STAGEID", stage, "APPROVERID", 3L, "OBO_APPROVERID", 2L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", "Reject");
        params.put("APPROVALID", String.valueOf(approval));
        params.put("ITEMID", String.valueOf(request));
        params.put("COMMENTS", "Use the spare one");
        // BY names user 2 as the one answering.
        params.put("BY", "2");
        // A dynamic proxy implements HttpServletRequest: getParameter answers from params, and
        // every other method returns null.
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, m, args) -> "getParameter".equals(m.getName()) ? params.get(args[0]) : null);
        assertTrue(ApprovalUtil.getInstance().updateApprovalDetails(page, "Request"));

        Row approvalRow = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)).getFirstRow("ApprovalDetails");
        assertEquals(4L, approvalRow.get("STATUSID"));
        assertEquals("Use the spare one", approvalRow.get("COMMENTS"));
        // APPROVEDBY records who answered (2), not the approver (3).
        assertEquals(2L, approvalRow.get("APPROVEDBY"));
        // The reject is also written to ApprovalHistory.
        assertEquals(4L, DataAccess.get("ApprovalHistory", new Criteria(Column.getColumn("ApprovalHistory", "APPROVALID"), approval, 0)).getFirstValue("ApprovalHistory", "STATUSID"));
        // The approver on leave (OBO_APPROVERID) is told, by a queued job.
        String subject = "Request " + request + " : " + SDResourceBundle.getI18nMsg("sdp.approval.rejected");
        // awaitSentTo waits for the queued mail; exactly one must reach user 2's address.
        assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", subject).size());
    }

    // The approver (the guest, standing in for the administrator) opens the link of the mail that asks for the
    // approval and answers on its page; the administrator, no approver, is refused on the bot's link.
    @Test
    void approverAnswersOnTheMailedLinksPage() throws Exception {
        MailServerOnLoopback.start();
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Tablet 97201")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        // Adds a level through the API with approver 3 and obo approver 2; adding it sends the
        // approval request mail.
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + request + "/approval_levels", new JSONObject().put("approval_level", new JSONObject().put("approvals",
                new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)).put("obo_approver", new JSONObject().put("id", 2)))))).json().getJSONObject("approval_level");
        long approval = level.getJSONArray("approvals").getJSONObject(0).getLong("id");
        // The first matching mail to the guest, whose content is read as a String.
        String mail = (String) MailServerOnLoopback.awaitSentTo("guest@localhost", "Approval required for request ##" + request + "## : Tablet 97201").get(0).getContent();
        // Takes the page link up to the first quote, angle bracket or whitespace.
        Matcher link = Pattern.compile("/approval/Approve\\.jsp\\?[^\"'<\\s]+").matcher(mail);
        assertTrue(link.find(), mail);

        // Opened by the approver, the page shows the approval pending with an Approve button.
        Response page = TestServer.call("guest", "GET", link.group(), new HashMap<String, String>());
        assertTrue(page.body.contains("Pending Approval") && page.body.contains("value=\"Approve\""), page.body);
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("Action", "Approve");
        answer.put("COMMENTS", "Fine by me");
        // The administrator posts the same answer to a URL built from the ids and gets error
        // 60002, since he is not the approver.
        Response other = TestServer.call("administrator", "POST", "/approval/Approve.jsp?woID=" + request + "&MODULE=Request&approval_id=" + approval, answer);
        assertTrue(other.body.contains("<dd>60002</dd>"), other.body);
        // The same answer posted by the guest on the mailed link goes through.
        Response answered = TestServer.call("guest", "POST", link.group(), answer);
        assertTrue(answered.body.contains("<dd>Approved</dd>"), answered.body);
        Row approvalRow = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)).getFirstRow("ApprovalDetails");
        assertEquals(3L, approvalRow.get("STATUSID"));
        assertEquals("Fine by me", approvalRow.get("COMMENTS"));
        assertEquals(3L, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, 0)).getFirstValue("WorkOrderStates", "APPR_STATUSID"));
        // Exactly one Approve entry in the request's history.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'Approve' AND WORKORDERID = ?", request));
        // User 2, the obo approver, is told of the approval.
        assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request " + request + " : " + SDResourceBundle.getI18nMsg("sdp.approval.approved")).size());
    }

    // A reject the approvals API refuses (no comment where one is mandated) leaves the approval pending on the page.
    @Test
    void pageKeepsTheApprovalTheApiRefusesToReject() throws Exception {
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Pager 97203")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + request + "/approval_levels", new JSONObject().put("approval_level",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))))).json().getJSONObject("approval_level");
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("Action", "Reject");
        answer.put("COMMENTS", "");
        // Makes comments mandatory for approval actions, so the empty comment in answer is
        // refused; the finally block turns it back off.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("MandateComments", "ApprovalAction", "true");
        try {
            Response page = TestServer.call("guest", "POST", "/approval/Approve.jsp?woID=" + request + "&MODULE=Request&approval_id=" + level.getJSONArray("approvals").getJSONObject(0).getLong("id"), answer);
            // Status 200 with the approval still pending shows that the page kept the approval
            // instead of failing.
            assertTrue(page.status == 200 && page.body.contains("<dd>Pending Approval</dd>"), page.body);
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("MandateComments", "ApprovalAction", "false");
        }
    }

    // The mail that asks for the approval carries a card whose Approve action approves it, as its approver.
    @Test
    void mailedCardsApproveActionApproves() throws Exception {
        MailServerOnLoopback.start();
        long request = addRequest("Dock 97202");
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + request + "/approval_levels", new JSONObject().put("approval_level",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))))).json().getJSONObject("approval_level");
        String approval = "requests/" + request + "/approval_levels/" + level.getLong("id") + "/approvals/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id");
        String mail = (String) MailServerOnLoopback.awaitSentTo("guest@localhost", "Approval required for request ##" + request + "## : Dock 97202").get(0).getContent();
        // The card's JSON lies between the first '{' and "</script>"; its first action is Approve.
        JSONObject approve = new JSONObject(mail.substring(mail.indexOf('{'), mail.indexOf("</script>"))).getJSONArray("actions").getJSONObject(0);
        // The action points at the approvals API for this very approval.
        assertTrue(approve.getString("url").endsWith("/api/v3/" + approval + "/approve"), approve.toString());

        // Replays the card action's method and body as the guest.
        TestServer.api("guest", approve.getString("method"), approval + "/approve", new JSONObject(approve.getString("body")));
        // APPR_STATUSID 3 shows that the request's approval state changed.
        assertEquals(3L, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, 0)).getFirstValue("WorkOrderStates", "APPR_STATUSID"));
    }
}
