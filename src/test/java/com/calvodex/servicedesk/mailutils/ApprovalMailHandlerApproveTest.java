/*
 * Checks the path of a reply to an approval mail whose text the approval prediction reads as
 * approving. The reply must move the approval's status, create no new request, store the
 * prediction, and send an acknowledgement that names the level. The test trains the
 * approvalprediction module and makes a request. It then inserts an approval level, the level's
 * link to the request, an approval, and the approval mail's Message-ID, so the reply can be
 * matched through its In-Reply-To header. The acknowledgement template, the acknowledgement
 * setting and the module's ACTION_ENABLED flag are set before the handler runs and undone in
 * finally.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApprovalMailHandlerApproveTest {

    @Test
    void replyThatApprovesApprovesTheApproval() throws Exception {
        // Starts the loopback mail server, which delivers the reply and records the
        // acknowledgement sent back.
        MailServerOnLoopback.start();
        // Trained on the shipped dataset (ZIA/dataset/default-emailapproval.csv).
        ZiaOperationHandler.getInstance().trainData(new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("general", "approvalprediction"))
                .setActionName("approvalprediction").setOperation("create").setInitialTraining(true).setUserID(ServiceDeskUtil.getInstance().getSystemUser()));
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New monitor").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // A pending approval of the request by the administrator, whose approval mail had this message id.
        long levelId = MailServerOnLoopback.update("INSERT INTO ApprovalLevel (LEVEL, STATUS_ID) VALUES (1, 2)");
        MailServerOnLoopback.update("INSERT INTO Request_ApprovalLevel (ENTITYID, LEVELID) VALUES (?, ?)", woId, levelId);
        // Inserted with STATUSID 2 for approver 2 at administrator@localhost; after the reply the
        // first assertion expects STATUSID 3.
        long approvalId = MailServerOnLoopback.update("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, EMAIL, STATUSID, APPROVAL_KEY) VALUES (?, 2, 'administrator@localhost', 2, 'key-mail-approve')", levelId);
        // The angle brackets give the form a Message-ID has in mail headers, so the reply's
        // In-Reply-To equals the stored MESSAGEID.
        String approvalMailId = "<approval-" + approvalId + "@localhost>";
        MailServerOnLoopback.update("INSERT INTO Approval_Messageid (APPROVALID, MESSAGEID) VALUES (?, ?)", approvalId, approvalMailId);
        // The handler fills $EntityID, $ApprovalStatus, $Module and $ApprovalLevel; the expected
        // text below shows the result, with $EntityID becoming ##RE-<request id>##.
        long template = MailServerOnLoopback.update("INSERT INTO NotificationContent (NAME, SUBJECT, CONTENT, ISENABLED) VALUES ('ApprovalActionAcknowledgement', 'Your reply on $EntityID', 'Status $ApprovalStatus on $Module $EntityID level $ApprovalLevel', TRUE)");
        // Kept for the finally block, which writes "false" when there was no earlier value.
        String acknowledge = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "true");
        MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'approvalprediction'");
        try {
            // Sent from the approver's address with In-Reply-To set; its body is the text the
            // prediction classifies.
            IncomingMail reply = MailServerOnLoopback.deliverAndFetch("administrator@localhost", "Re: approval " + woId, "Approved, go ahead", new String[] {"In-Reply-To", approvalMailId});
            ApprovalMailHandler.getInstance().handleMailObject(reply);
        } finally {
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'approvalprediction'");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", acknowledge == null ? "false" : acknowledge);
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", template);
        }
        // Only this approval is checked; the subject of the reply must not have become a request
        // title.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ApprovalDetails WHERE STATUSID = 3 AND APPROVALID = ?", approvalId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Re: approval " + woId));
        // One stored prediction of 'Approve' for this approval.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ZIA_ApprovalPrediction WHERE PREDICTION = 'Approve' AND APPROVALID = ?", approvalId));
        // the acknowledgement names the approval's level
        assertEquals("Status Approve on Request ##RE-" + woId + "## level 1", MailServerOnLoopback.sentTo("administrator@localhost", "Your reply on ##RE-" + woId + "##").get(0).getContent().toString().trim());
    }
}
