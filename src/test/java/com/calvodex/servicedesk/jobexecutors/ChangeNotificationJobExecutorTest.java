/*
 * Tests that problem notifications from ProblemAndChangeUtil.sendNotification are queued as jobs
 * rather than sent inline, and that the job delivers them to the loopback mail server. Each test
 * inserts a Problem row directly, signs in as administrator only for the call, and clears the
 * credentials and the MDH thread-local in finally. It then waits through JobWait for the mail and
 * for any records the job writes.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.junit.jupiter.api.Test;

class ChangeNotificationJobExecutorTest {

    @Test
    void queuedProblemMailIsSentAndRecordedByTheJob() throws Exception {
        MailServerOnLoopback.start();
        // update returns the generated key, which serves as PROBLEMID.
        long problemId = MailServerOnLoopback.update("INSERT INTO Problem (TITLE) VALUES (?)", "Backup window overruns");
        try {
            Long userId = TestLogin.signIn("administrator");
            // Not synchronous: queued as CHANGE_NOTIFICATION_JOB, so no notification id yet.
            assertNull(ProblemAndChangeUtil.getInstance().sendNotification(problemId, "backup.team@localhost", "Backup overrun 97001", "The backup ran into office hours.", userId, null, "PR_NOT_TECH", "Problem", "E-Mail", false));
        } finally {
            // In finally, so a failing call does not leave the sign-in attached to this test
            // thread.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        JobWait.mail("backup.team@localhost", "Backup overrun 97001");
        JobWait.until(() -> MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_Problem WHERE PROBLEMID = ?", problemId) == 1);
        // A non-null MESSAGEID shows the Notification row was written once the mail was actually
        // sent.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notification n INNER JOIN Notify_Problem p ON p.NOTIFICATIONID = n.NOTIFICATIONID WHERE n.MESSAGEID IS NOT NULL AND p.PROBLEMID = ?", problemId));
    }

    @Test
    void queuedProblemSMSIsSentByTheJob() throws Exception {
        MailServerOnLoopback.start();
        long problemId = MailServerOnLoopback.update("INSERT INTO Problem (TITLE) VALUES (?)", "UPS on battery");
        try {
            Long userId = TestLogin.signIn("administrator");
            // SMS mode with HTML content. The assertion below expects the tags stripped and the
            // text kept.
            assertNull(ProblemAndChangeUtil.getInstance().sendNotification(problemId, "5550100@sms.localhost", "UPS alarm 97016", "<b>UPS</b> on battery.", userId, null, "PR_NOT_TECH_SMS", "Problem", "SMS", false));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // SMS go out as plain text.
        assertEquals("UPS on battery.", JobWait.mail("5550100@sms.localhost", "UPS alarm 97016").getContent().toString().trim());
    }
}
