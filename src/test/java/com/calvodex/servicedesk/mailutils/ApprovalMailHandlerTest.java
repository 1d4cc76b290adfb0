/*
 * Checks a reply the approval prediction cannot classify. The approval must keep status 2, no
 * request may be made from the reply, the prediction must be stored as "Unable to predict", and
 * the sender must get one mail from the ApprovalZiaActionAcknowledgement template. Here the
 * approval and its mail come from the submit_for_approval API, so the Message-ID is read from the
 * mail actually sent, not inserted. Settings changed for the run are restored in finally.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApprovalMailHandlerTest {

    @Test
    void replyZiaCannotReadIsAcknowledgedAndLeavesTheApprovalPending() throws Exception {
        MailServerOnLoopback.start();
        // Requester 2 made over the API; its id is used to find the approval and in the expected
        // subjects.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New monitor").put("requester", new JSONObject().put("id", 2))))
                .json().getJSONObject("request").getLong("id");
        // The request goes to the guest's approval; the reply answers the approval mail the program sent.
        TestServer.api("administrator", "POST", "requests/" + woId + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        // count returns the query's first column, so here it yields the request's APPROVALID
        // rather than a count.
        long approvalId = MailServerOnLoopback.count("SELECT APPROVALID FROM ApprovalDetails JOIN Request_ApprovalLevel ON LEVELID = APPROVAL_LEVEL_ID WHERE ENTITYID = ?", woId);
        // Waits for the approval mail to the guest, whose Message-ID becomes the reply's
        // In-Reply-To.
        String approvalMailId = MailServerOnLoopback.awaitSentTo("guest@localhost", "Approval required for request ##" + woId + "## : New monitor").get(0).getMessageID();
        long template = MailServerOnLoopback.update("INSERT INTO NotificationContent (NAME, SUBJECT, CONTENT, ISENABLED) VALUES ('ApprovalZiaActionAcknowledgement', 'Your reply on $EntityID', 'Zia could not read your reply on $Module $EntityID.', TRUE)");
        // Kept for the finally block, which writes "false" when there was no earlier value.
        String acknowledge = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "true");
        MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'approvalprediction'");
        try {
            // A reply from the guest approver whose text the test expects the model not to
            // classify.
            IncomingMail reply = MailServerOnLoopback.deliverAndFetch("guest@localhost", "Re: approval " + woId, "printer toner cartridge", new String[] {"In-Reply-To", approvalMailId});
            ApprovalMailHandler.getInstance().handleMailObject(reply);
        } finally {
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'approvalprediction'");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", acknowledge == null ? "false" : acknowledge);
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", template);
        }
        // STATUSID 2 for the approval means the reply changed nothing.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ApprovalDetails WHERE STATUSID = 2 AND APPROVALID = ?", approvalId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Re: approval " + woId));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ZIA_ApprovalPrediction WHERE PREDICTION = 'Unable to predict' AND APPROVALID = ?", approvalId));
        // Exactly one acknowledgement to the guest, whose subject has ##RE-<id>## in place of
        // $EntityID.
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Your reply on ##RE-" + woId + "##").size());
    }
}
