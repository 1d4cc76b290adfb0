/*
 * Exercises request approvals end to end. A request is raised and submitted for approval to one or
 * two approvers by user id, and its approval levels and approvals are read back through nested
 * paths. A GreenMail SMTP server is started before all tests and stopped after them, so the first
 * test can wait for the approval mail. The other tests act as the approver (guest, user 3) and as
 * the administrator (user 2) to check who may approve and when the request counts as approved.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkOrderHandlerApprovalTest {

    /**
     * Shared by all tests; it is set once in startMailServer and read by the polling loop in the
     * first test.
     */
    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    @Test
    void submittedApprovalGoesToItsApprover() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop upgrade")));
        long id = added.json().getJSONObject("request").getLong("id");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);

        Response levels = TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null);
        JSONArray list = levels.json().getJSONArray("approval_levels");
        // One submission with one approver makes a single level, named level 1.
        assertEquals(1, list.length(), levels.body);
        assertEquals("level 1", list.getJSONObject(0).getString("name"));
        Response approvals = TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels/" + list.getJSONObject(0).getLong("id") + "/approvals", null);
        JSONObject approval = approvals.json().getJSONArray("approvals").getJSONObject(0);
        assertEquals(3, approval.getJSONObject("approver").getLong("id"), approvals.body);
        // A fresh approval holds status id 2; the approve test later sees it change to 3.
        assertEquals(2, approval.getJSONObject("status").getLong("id"), approvals.body);

        // the approval mail goes out through a queued job
        boolean mailed = false;
        // Polls the received mails every 100 ms for at most 15000 ms, about 150 rounds, and stops
        // as soon as a match is seen. It has to wait because the mail is sent by a queued job
        // rather than during the submit call.
        for (long end = System.currentTimeMillis() + 15000; !mailed && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                // Only the first recipient and the exact subject are compared, with the request id
                // between double hashes; |= keeps a match found earlier in this round or a
                // previous one.
                mailed |= "guest@localhost".equals(message.getAllRecipients()[0].toString()) && message.getSubject().equals("Approval required for request ##" + id + "## : Laptop upgrade");
            }
        }
        assertEquals(true, mailed);
    }

    @Test
    void onlyTheApproverApprovesAndTheRequestIsApproved() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Conference travel")));
        long id = added.json().getJSONObject("request").getLong("id");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);
        JSONObject level = TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").getJSONObject(0);
        // Path of the single approval under the single level, built from two lookups: the level id
        // from approval_levels and the approval id from its approvals list.
        String approvalPath = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/"
                + TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals", null).json().getJSONArray("approvals").getJSONObject(0).getLong("id");

        // the approver is given the link to his pending approval, no one else
        assertEquals(true, TestServer.api("guest", "GET", approvalPath, null).json().getJSONObject("approval").getString("approval_link").startsWith("/approval/Approve.jsp?ITEMID=" + id + "&woID=" + id));
        // The administrator reads the same approval without any approval_link field.
        assertEquals(false, TestServer.api("administrator", "GET", approvalPath, null).json().getJSONObject("approval").has("approval_link"));
        // A reject by someone other than the approver fails with 4002, so the approval is still
        // waiting for the guest.
        Response byOther = TestServer.api("administrator", "PUT", approvalPath + "/reject", new JSONObject().put("approval", new JSONObject().put("comments", "No")));
        assertEquals(4002, byOther.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), byOther.body);

        Response approved = TestServer.api("guest", "PUT", approvalPath + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Go ahead")));
        assertEquals("success", approved.json().getJSONObject("response_status").getString("status"), approved.body);
        // After approving, the approval's status is 3, and the request's approval_status then
        // reads 3 as well.
        assertEquals(3, approved.json().getJSONObject("approval").getJSONObject("status").getLong("id"), approved.body);
        JSONObject request = TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request");
        assertEquals(3, request.getJSONObject("approval_status").getLong("id"), request.toString());
    }

    @Test
    void oneApprovalOfTwoApprovesTheLevelUnderTheAnyoneRule() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Shared mailbox")
                .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        // the administrator, who raised the request, is one of its approvers
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "true");
        // Two approvers share one level: guest (3) and administrator (2). AllowSelfApproval is
        // switched on for this call only, because the raiser is among the approvers, and is
        // switched off again before the checks.
        Response submitted = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval", new JSONObject().put("approvals", new JSONArray()
                .put(new JSONObject().put("approver", new JSONObject().put("id", 3))).put(new JSONObject().put("approver", new JSONObject().put("id", 2)))));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "false");
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);
        String levelPath = "requests/" + id + "/approval_levels/" + TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").getJSONObject(0).getLong("id");
        JSONArray approvals = TestServer.api("administrator", "GET", levelPath + "/approvals", null).json().getJSONArray("approvals");
        assertEquals(2, approvals.length(), approvals.toString());
        // The order of the two approvals is not relied on; the one whose approver id is 3 is
        // picked.
        JSONObject guests = approvals.getJSONObject(0).getJSONObject("approver").getLong("id") == 3 ? approvals.getJSONObject(0) : approvals.getJSONObject(1);

        Response approved = TestServer.api("guest", "PUT", levelPath + "/approvals/" + guests.getLong("id") + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        assertEquals("success", approved.json().getJSONObject("response_status").getString("status"), approved.body);
        JSONObject request = TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request");
        // Only the guest has approved, yet the request's approval_status is already 3; the
        // administrator's approval was never acted on.
        assertEquals(3, request.getJSONObject("approval_status").getLong("id"), request.toString());
    }
}
