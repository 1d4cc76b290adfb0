/*
 * Exercises sendNotification for problems against a GreenMail SMTP server started once for the
 * class and stopped after all its tests. Each test creates a Problem row, signs in as
 * administrator and sends a mail. It then checks delivery, by polling the received messages for a
 * subject, and the bookkeeping rows in Notify_Problem and Notification_Recipients. The second test
 * turns the IntelligentNotification global setting on and sets it back to false in finally,
 * because that setting is read by every later test.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProblemAndChangeUtilNotificationTest {

    /**
     * Shared by all tests in the class. Messages from earlier tests stay in it, so lookups match
     * by subject, not by position.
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

    private static long newProblem(String title) throws Exception {
        return TestRows.add("Problem", "PROBLEMID", "TITLE", title);
    }

    /**
     * Binds the id to the query's single placeholder and returns the first column of the first
     * row. The SQL must contain exactly one ? and always yield a row, as COUNT(*) does.
     */
    private static long count(String sql, long id) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Scans all received messages every 200 ms until one has exactly this subject, or returns null
     * once waitMillis has passed. The do-while scans at least once even with a zero wait. With
     * 3000 ms, for example, about fifteen scans happen before it gives up.
     */
    private static MimeMessage mailTitled(String subject, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            for (MimeMessage mail : greenMail.getReceivedMessages()) {
                if (subject.equals(mail.getSubject())) {
                    return mail;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    void problemMailIsSentAndRecorded() throws Exception {
        long problemId = newProblem("Disk array degraded");
        Long userId = TestLogin.signIn("administrator");
        // The returned notification id is the key the Notification_Recipients count below is
        // filtered on.
        Long notificationId = ProblemAndChangeUtil.getInstance().sendNotification(problemId, "storage@localhost", "Array status", "A disk was replaced.", userId, null, "PR_NOT_TECH", "Problem", "E-Mail", true);

        assertNotNull(notificationId);
        MimeMessage mail = mailTitled("Array status", 10000);
        assertNotNull(mail);
        assertEquals("storage@localhost", mail.getAllRecipients()[0].toString());
        assertEquals(1, count("SELECT COUNT(*) FROM Notify_Problem WHERE PROBLEMID = ?", problemId));
        assertEquals(1, count("SELECT COUNT(*) FROM Notification_Recipients WHERE NOTIFICATIONID = ?", notificationId));
    }

    @Test
    void mailOnlyToTheSenderIsDroppedByIntelligentNotification() throws Exception {
        long problemId = newProblem("Mail relay queue grows");
        Long userId = TestLogin.signIn("administrator");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IntelligentNotification", "Notification", "true");
        try {
            // The only recipient is the signed-in administrator's own address, so with the setting
            // on no notification is made and null comes back. The 3-second wait and the zero
            // Notify_Problem count then confirm that no mail went out and nothing was recorded.
            assertNull(ProblemAndChangeUtil.getInstance().sendNotification(problemId, "administrator@localhost", "Relay queue", "Queue at 5000.", userId, null, "PR_NOT_TECH", "Problem", "E-Mail", true));
            assertNull(mailTitled("Relay queue", 3000));
            assertEquals(0, count("SELECT COUNT(*) FROM Notify_Problem WHERE PROBLEMID = ?", problemId));
        } finally {
            // The setting is written back as false, not removed, so later tests see it switched
            // off.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IntelligentNotification", "Notification", "false");
        }
    }
}
