/*
 * Calls ReleaseUtil.notify directly for a freshly inserted problem row, once by e-mail and once by
 * SMS. It waits for the queued job to deliver the message to the loopback mail server. The e-mail
 * test also polls until exactly one Notify_Problem row records the send for that problem.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import org.junit.jupiter.api.Test;

class ReleaseNotificationJobExecutorTest {

    @Test
    void queuedReleaseMailIsSentAndRecordedByTheJob() throws Exception {
        MailServerOnLoopback.start();
        // The value update returns for the INSERT is used as the new problem's id.
        long problemId = MailServerOnLoopback.update("INSERT INTO Problem (TITLE) VALUES (?)", "Release notes missing");
        try {
            Long userId = TestLogin.signIn("administrator");
            // The arguments are: e-mail mode, an HTML content type, the module "Problem" and the
            // notification type "Release_Updated", with the signed-in user as sender.
            ReleaseUtil.getInstance().notify(problemId, "release.team@localhost", null, "Release ready 97002", "<p>Ready to deploy.</p>", userId, "Release_Updated", "Problem", "E-Mail", "text/html", false, false);
        } finally {
            // Credentials are cleared right after queuing; the waits below need no login.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        JobWait.mail("release.team@localhost", "Release ready 97002");
        // The row is written by the job, so the test polls for it (every 100 ms, up to 15 s)
        // before asserting the count.
        JobWait.until(() -> MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_Problem WHERE PROBLEMID = ?", problemId) == 1);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_Problem WHERE PROBLEMID = ?", problemId));
    }

    @Test
    void queuedReleaseSMSIsSentByTheJob() throws Exception {
        MailServerOnLoopback.start();
        long problemId = MailServerOnLoopback.update("INSERT INTO Problem (TITLE) VALUES (?)", "Release window moved");
        try {
            Long userId = TestLogin.signIn("administrator");
            // SMS jobs carry no sendpartial flag.
            ReleaseUtil.getInstance().notify(problemId, "5550101@sms.localhost", null, "Release moved 97017", "Moved to Friday.", userId, "Release_Updated", "Problem", "SMS", null, false, null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The SMS address is a mail address under sms.localhost, so the SMS is awaited as a mail.
        JobWait.mail("5550101@sms.localhost", "Release moved 97017");
    }
}
