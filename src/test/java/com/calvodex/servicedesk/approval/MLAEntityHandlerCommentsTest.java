/*
 * Exercises two approval paths, one through the public API and one through SDPAPIUtil, with
 * MailServerOnLoopback started first so that approval mail has a server. The first test submits a
 * request for approval by approver 3, follows the approval_levels and approvals listings to the
 * path of that approval, turns on the MandateComments global config, and then approves as guest
 * without and with a comment. The second test adds an approval level to a change as the system
 * user, sends its notification through a convenience operation, and waits for the mail to
 * guest@localhost.
 */
package com.calvodex.servicedesk.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MLAEntityHandlerCommentsTest {

    @Test
    void mandatedCommentIsNeededToApprove() throws Exception {
        MailServerOnLoopback.start();
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Second monitor")))
                .json().getJSONObject("request").getLong("id");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        assertEquals("success", submitted.json().getJSONObject("response_status").getString("status"), submitted.body);
        // The first level and its first approval are taken as the ones just submitted; the request
        // was sent to a single approver.
        String levelPath = "requests/" + id + "/approval_levels/"
                + TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").getJSONObject(0).getLong("id");
        String approvalPath = levelPath + "/approvals/"
                + TestServer.api("administrator", "GET", levelPath + "/approvals", null).json().getJSONArray("approvals").getJSONObject(0).getLong("id");

        // The setting is set back to false in the finally block, so approvals after this test do
        // not need comments.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MandateComments", "ApprovalAction", "true");
        try {
            // With the setting on, an empty approval object must come back with message status
            // code 4012 instead of an approval.
            Response bare = TestServer.api("guest", "PUT", approvalPath + "/approve", new JSONObject().put("approval", new JSONObject()));
            assertEquals(4012, bare.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), bare.body);
            Response commented = TestServer.api("guest", "PUT", approvalPath + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")));
            // The same call with a comment goes through, and the approval's status id becomes 3.
            assertEquals(3, commented.json().getJSONObject("approval").getJSONObject("status").getLong("id"), commented.body);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MandateComments", "ApprovalAction", "false");
        }
    }

    // A level sent with no notification of the caller's goes out with the module's own (a change's,
    // behind the change's approval check, which its licence guards).
    @Test
    void levelIsSentWithTheModulesOwnNotification() throws Exception {
        MailServerOnLoopback.start();
        // The change is created from template 93001, and its level is added to stage 2 through
        // invokeAddAPI instead of the REST path.
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Rotate the backup tapes").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        JSONObject level = new JSONObject().put("name", "Tape owners").put("stage", new JSONObject().put("id", 2))
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))));
        Long system = ServiceDeskUtil.getInstance().getSystemUser();
        // The new level's id is read from the ADD result JSON held by the call's er.
        long levelId = SDPAPIUtil.invokeAddAPI("approval_level", "/changes/" + changeId + "/approval_levels", new JSONObject().put("approval_level", level), system, true, false, false, false, null, false, false)
                .er.getResultJSON(EntityOperation.ADD).getJSONObject("approval_level").getLong("id");
        // The empty JSON body carries no notification of the caller's; the final status must be
        // SUCCESS, and exactly one mail with the change's subject must reach guest@localhost.
        APIRequest sent = SDPAPIUtil.invokeConvenienceOperation("approval", (Long[]) null, "/changes/" + changeId + "/approval_levels/" + levelId + "/approvals", EntityOperation.UPDATE, new JSONObject(), system, true, false, "send_notification", null, false, false, null, false);
        assertEquals(MessageType.SUCCESS, sent.er.getFinalStatus());
        assertEquals(1, MailServerOnLoopback.awaitSentTo("guest@localhost", "Approval needed: change Rotate the backup tapes").size());
    }
}
