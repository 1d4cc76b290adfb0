/*
 * Checks the mail that NotificationUtil sends and the links it writes, using a GreenMail SMTP
 * server started once for the class and stopped after it. The mail tests purge every mailbox
 * before sending, so the first received message is the one under test. sendIMNotification returns
 * an id when the notification goes out and null when its NotificationContent row is disabled. The
 * tests set ISENABLED with raw SQL and switch it back on afterwards. The last test checks link
 * placeholders and relative URLs against the scheme and web URL the server reports.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationUtilTest {

    /**
     * Shared by all tests; it is set in startMailServer and stopped in stopMailServer.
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
    void requesterIsMailedOfAnUpdateInHtml() throws Exception {
        // The requester is user 3, the guest, who receives the update mail.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mouse broken").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        // The admin's notification rules may have been saved with this one off.
        RelationalAPI.getInstance().executeUpdate("UPDATE NotificationContent SET ISENABLED = TRUE WHERE NOTIFICATIONTYPE = 'Auto_IM_RequestUpdated_Requester'", new ArrayList<Object>());
        // Purging after the enable means only the mail sent below is received.
        greenMail.purgeEmailFromAllMailboxes();

        // The work order personality is built from the request id and sent with the requester's
        // update template.
        Long notificationId = NotificationUtil.getInstance().sendIMNotification(WorkOrderUtil.getInstance().getWorkOrderPersonality(id), "Auto_IM_RequestUpdated_Requester");
        assertNotNull(notificationId);
        // Waits up to 10 seconds for one message.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("guest@localhost", mail.getAllRecipients()[0].toString());
        // The subject wraps the id in double hashes, and the HTML body greets the requester by
        // name and includes the request subject.
        assertEquals("Request ##" + id + "## has been updated", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Hello guest,<br>Your request Mouse broken has been updated.<br>"), GreenMailUtil.getBody(mail));
    }

    @Test
    void htmlSystemMailTurnsLineBreaksIntoBreakTags() throws Exception {
        TestLogin.signIn("administrator");
        greenMail.purgeEmailFromAllMailboxes();
        try {
            // CRLF and bare LF each become one <br>, so a, CRLF, b, LF, c turns into a<br>b<br>c.
            assertNotNull(NotificationUtil.getInstance().checkFormatAndSendMail("guest@localhost", "Line breaks 99650", "a\r\nb\nc"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
        assertTrue(GreenMailUtil.getBody(mail).contains("a<br>b<br>c"), GreenMailUtil.getBody(mail));
        // Purging again leaves the mailboxes empty for the next test.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    void disabledNotificationSendsNothing() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Keyboard broken").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        String toggle = "UPDATE NotificationContent SET ISENABLED = ? WHERE NOTIFICATIONTYPE = 'Auto_IM_RequestUpdated_Requester'";
        // Disables the template; the finally below turns it back on for later tests.
        RelationalAPI.getInstance().executeUpdate(toggle, new ArrayList<Object>(java.util.List.of(false)));
        try {
            // With the template off, no mail is sent and the call returns null.
            assertNull(NotificationUtil.getInstance().sendIMNotification(WorkOrderUtil.getInstance().getWorkOrderPersonality(id), "Auto_IM_RequestUpdated_Requester"));
        } finally {
            RelationalAPI.getInstance().executeUpdate(toggle, new ArrayList<Object>(java.util.List.of(true)));
        }
    }

    @Test
    void linksInMailsPointAtThisServer() throws Exception {
        try {
            TestLogin.signIn("administrator");
            NotificationUtil util = NotificationUtil.getInstance();
            // The base URL is built the way the server builds it: the scheme, then :// and the web
            // URL.
            String base = com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getScheme() + "://" + com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getSDWebUrl();
            // With module Change, $ChangeLink becomes the change page link, with CHANGEID and the
            // current helpdesk as PORTALID.
            assertEquals("Open " + base + "/ChangeDetails.do?CHANGEID=42&PORTALID=" + MDHThreadLocal.getHelpdesk() + " now", util.replaceLink("Open $ChangeLink now", 42L, "Change"));
            // With module request in lower case, only $RequestLink is replaced and $ChangeLink is
            // left as it is.
            assertEquals(base + "/WorkOrder.do?woMode=viewWO&woID=7 $ChangeLink", util.replaceLink("$RequestLink $ChangeLink", 7L, "request"));
            // Root-relative hrefs get the base URL prefixed, an absolute http link is kept, and
            // the leading space inside the third href is dropped before the base URL is added.
            assertEquals("<a href=\"" + base + "/WorkOrder.do?woID=5\">a</a><a href=\"http://mail.example.org/x\">b</a><a href=\"" + base + "/images/c.png\">c</a>",
                    util.relativeToAbsoluteURL("<a href=\"/WorkOrder.do?woID=5\">a</a><a href=\"http://mail.example.org/x\">b</a><a href=\" /images/c.png\">c</a>"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
