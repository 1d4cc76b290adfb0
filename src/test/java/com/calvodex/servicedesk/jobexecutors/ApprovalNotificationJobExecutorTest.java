/*
 * Tests that approval notifications travel as APPROVAL_NOTIFICATION_JOB jobs and reach a GreenMail
 * SMTP server on loopback, which is started once for the class and stopped after all tests. Two
 * tests queue jobs directly with stores of different shapes, told apart by ENTITY_NAME:
 * "BackUp_Approving" holds email, subject and description, while "approval" holds a data object
 * plus module and moduleId. The third goes through RequestMLAUtil.sendNotification and also waits
 * for the notification to be linked to its request. Jobs run asynchronously, so every check polls.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.icegreen.greenmail.util.GreenMail;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApprovalNotificationJobExecutorTest {

    /**
     * Shared by every test and never reset, so mails pile up. Each test finds its own mail by a
     * subject no other test uses.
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
    void backupApproverIsMailed() throws Exception {
        JobInputObjectStore store = new JobInputObjectStore();
        store.addObject("email", "backup.approver@localhost");
        store.addObject("subject", "You approve for Jane this week");
        store.addObject("description", "<b>Jane</b> is away");
        // ENTITY_NAME tells the executor which shape of store to read, here the email, subject and
        // description objects added above.
        JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "BackUp_Approving")), store, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

        MimeMessage mail = mailWithSubject("You approve for Jane this week");
        assertEquals("backup.approver@localhost", mail.getAllRecipients()[0].toString());
    }

    @Test
    void approvalNotificationIsSentToTheApprover() throws Exception {
        JobInputObjectStore store = new JobInputObjectStore();
        // The recipient, subject and content travel together in one JSON object under "data".
        store.addObject("data", new JSONObject().put("to", "approver@localhost").put("subject", "Approval needed for request 7").put("content", "Please approve"));
        store.addObject("module", "request");
        store.addObject("moduleId", 7L);
        JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "approval")), store, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

        MimeMessage mail = mailWithSubject("Approval needed for request 7");
        assertEquals("approver@localhost", mail.getAllRecipients()[0].toString());
    }

    // A request's approval mail is queued as an approval notification job: it goes out and is kept
    // with the request.
    @Test
    void requestApprovalMailIsQueuedAndKeptWithTheRequest() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Standing desk 94170")))
                .json().getJSONObject("request").getLong("id");
        // The mail is sent as the system user with notification type APPR_NOT. It is expected to
        // be queued rather than sent inline.
        RequestMLAUtil.getInstance().sendNotification(id, "guest@localhost", "Approval taken on 94170", "Your request was approved.", ServiceDeskUtil.getInstance().getSystemUser(), "APPR_NOT");

        MimeMessage mail = mailWithSubject("Approval taken on 94170");
        assertEquals("guest@localhost", mail.getAllRecipients()[0].toString());
        // Waits until exactly one Notification with this title is linked to the request in
        // Notify_WorkOrder, which shows the mail was kept with it.
        JobWait.until(() -> MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_WorkOrder w JOIN Notification n ON n.NOTIFICATIONID = w.NOTIFICATIONID WHERE n.NOTIFICATIONTITLE = 'Approval taken on 94170' AND w.WORKORDERID = ?", id) == 1);
    }

    /**
     * Polls the received mails every 100 ms for up to 10 s and returns the first whose subject
     * matches exactly. If none arrives in time it throws AssertionError naming the subject.
     */
    private static MimeMessage mailWithSubject(String subject) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            for (MimeMessage mail : greenMail.getReceivedMessages()) {
                if (subject.equals(mail.getSubject())) {
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail " + subject);
    }
}
