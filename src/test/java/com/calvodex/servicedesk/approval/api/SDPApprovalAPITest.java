/*
 * Tests SDPApprovalAPI, obtained as the ApprovalAPI instance, on approvals of requests: acting on
 * an approval that was already answered, listing approver 3's pending approvals, and finding and
 * approving one by its ids. Approvals are set up either as raw rows through TestRows or through
 * the submit_for_approval API, with mail going to MailServerOnLoopback. The pendingOf helper
 * narrows approver 3's pending list to the approvals of one request, so approvals left by other
 * tests do not change the counts. takeActionOnApproval reports through an output map, which the
 * tests read as OUTPUT_STATUS and ERROR_CODE.
 */
package com.calvodex.servicedesk.approval.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPApprovalAPITest {

    @Test
    void actionOnAnAnsweredApprovalGivesAnErrorAndNoSuccess() throws Exception {
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN token for a contractor")))
                .json().getJSONObject("request").getLong("id");
        // Builds a level and its approval by hand instead of through the API; each value
        // TestRows.add returns is used below as that row's id.
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Level 1", "STATUS_ID", 2L);
        TestRows.add("Request_ApprovalLevel", "ID", "ENTITYID", request, "LEVELID", level);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");
        // The approval is answered once through ApprovalUtil, with false as its first argument and
        // a comment, and the call must report "200". The approval is therefore already answered
        // before the API acts on it.
        assertEquals("200", ApprovalUtil.getInstance().requestApprovalAction(false, "No budget", request, level, approval, 3L).getString("status"));

        HashMap<String, Object> output = new HashMap<String, Object>();
        ((SDPApprovalAPI) ApprovalAPI.getInstance()).takeActionOnApproval("approve", null, approval, level, request, "requests", 3L, null, output);
        StatusMessageForm status = (StatusMessageForm) output.get("OUTPUT_STATUS");
        assertEquals("error", status.getMessageType(), String.valueOf(output));
        assertEquals(60005, output.get("ERROR_CODE"));
    }

    @Test
    void myPendingRequestApprovalIsListedOnceWithItsLevelAndRequest() throws Exception {
        MailServerOnLoopback.start();
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New desk phone")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + request + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);

        // pendingOf keeps only this request's approvals, so the single approver gives exactly one
        // entry.
        JSONArray mine = pendingOf(request);
        assertEquals(1, mine.length(), mine.toString());
        JSONObject approval = mine.getJSONObject(0);
        assertEquals("request", approval.getJSONObject("approval_level").getString("associated_entity"));
        assertEquals("New desk phone", approval.getJSONObject("approval_level").getJSONObject("request").getString("subject"));
        // With the current settings, a pending approval reports is_comments_mandatory false and
        // status id 2.
        assertEquals(false, approval.getBoolean("is_comments_mandatory"));
        assertEquals(2, approval.getJSONObject("status").getLong("id"));

        // The level segment of the path is the level number from approval_level, not its id.
        String levelPath = "requests/" + request + "/approval_levels/" + approval.getJSONObject("approval_level").getLong("level");
        Response approved = TestServer.api("guest", "PUT", levelPath + "/approvals/" + approval.getLong("id") + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")));
        assertEquals("success", approved.json().getJSONObject("response_status").getString("status"), approved.body);
        // Once approved, the approval leaves the approver's pending list.
        assertEquals(0, pendingOf(request).length());
    }

    // An approval the program adds stands in its level's stage, so the approvals API finds it on
    // its request and level and records the approver's answer; the level and the request are then approved.
    @Test
    void submittedRequestApprovalIsFoundAndAnsweredThroughTheApprovalsApi() throws Exception {
        MailServerOnLoopback.start();
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Conference room screen")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "POST", "requests/" + request + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        // Takes this request's single pending approval and reads its level id from ApprovalDetails
        // through TestRows.count, which this test uses to read single values.
        long approval = pendingOf(request).getJSONObject(0).getLong("id");
        long level = TestRows.count("SELECT APPROVAL_LEVEL_ID FROM ApprovalDetails WHERE APPROVALID = ?", approval);
        SDPApprovalAPI api = (SDPApprovalAPI) ApprovalAPI.getInstance();
        assertTrue(api.isApprovalExist(approval, level, request, "requests"));
        // isApprovalExist matches the ids together: the same approval and level under request + 1
        // is not found.
        assertFalse(api.isApprovalExist(approval, level, request + 1, "requests"));

        Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy keeps attributes in a map for setAttribute and getAttribute and returns null
        // for every other call, which is enough page state for takeActionOnApproval.
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, m, args) -> "setAttribute".equals(m.getName()) ? attributes.put((String) args[0], args[1]) : "getAttribute".equals(m.getName()) ? attributes.get(args[0]) : null);
        HashMap<String, Object> output = new HashMap<String, Object>();
        api.takeActionOnApproval("approve", "Go ahead", approval, level, request, "requests", 3L, page, output);
        assertEquals("success", ((StatusMessageForm) output.get("OUTPUT_STATUS")).getMessageType(), String.valueOf(output));
        // The comment is stored with the approval, and its status id becomes 3; one history row
        // records that status.
        assertEquals(3L, TestRows.count("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ? AND COMMENTS = 'Go ahead'", approval));
        assertEquals(1L, TestRows.count("SELECT COUNT(*) FROM ApprovalHistory WHERE APPROVALID = ? AND STATUSID = 3", approval));
        // The level's STATUS_ID and the request's APPR_STATUSID in WorkOrderStates also reach 3.
        assertEquals(3L, TestRows.count("SELECT STATUS_ID FROM ApprovalLevel WHERE ID = ?", level));
        assertEquals(3L, TestRows.count("SELECT APPR_STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
    }

    // the guest's pending approvals that are approvals of the request
    private static JSONArray pendingOf(long request) throws Exception {
        // Collects the ids of approvals on every level linked to this request.
        List<Long> ofRequest = new ArrayList<Long>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT d.APPROVALID FROM ApprovalDetails d JOIN Request_ApprovalLevel r ON r.LEVELID = d.APPROVAL_LEVEL_ID WHERE r.ENTITYID = ?")) {
            ps.setLong(1, request);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ofRequest.add(rs.getLong(1));
                }
            }
        }
        // Lists approver 3's approvals with all filters null, takes OUTPUT_DATA, and keeps only
        // the ids found above, in the order the list returns them.
        JSONArray pending = (JSONArray) ApprovalAPI.getInstance().getListOfApprovals(null, null, null, null, "approvals", 3L).get("OUTPUT_DATA");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            if (ofRequest.contains(pending.getJSONObject(i).getLong("id"))) {
                mine.put(pending.getJSONObject(i));
            }
        }
        return mine;
    }
}
