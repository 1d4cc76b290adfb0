/*
 * Covers the NotificationUtil calls behind the notification template pages. These are adding a
 * template with a comma-separated list of recipient user ids, updating it, reading and deleting it
 * by id, and switching a module's templates from request parameters. Results are checked with SQL
 * counts over NotificationContent joined to EscalateToN on ESCALATETOID. Each test signs in as the
 * administrator first; the last two clear the credentials and MDHThreadLocal in finally.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class NotificationUtilTemplateTest {

    @Test
    void templateIsAddedWithOneRecipientRowPerUser() throws Exception {
        TestLogin.signIn("administrator");
        // The recipient string 2,3 yields one EscalateToN row per id under the template's
        // ESCALATETOID, so the join counts 2.
        NotificationUtil.getInstance().addNotificationDetails("TemplateTestBR", "Rule fired", "A rule fired on $RequestId", "2,3", Boolean.TRUE);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE ISENABLED = TRUE AND NOTIFICATIONTYPE = ?", "TemplateTestBR"));
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM EscalateToN INNER JOIN NotificationContent ON NotificationContent.ESCALATETOID = EscalateToN.ESCALATETOID"
                + " WHERE EscalateToN.USERID IN (2, 3) AND NotificationContent.NOTIFICATIONTYPE = ?", "TemplateTestBR"));
    }

    // A template added on the admin page is found by its type to be edited, then read and deleted by its id.
    @Test
    void templateIsEditedReadAndDeleted() throws Exception {
        TestLogin.signIn("administrator");
        try {
            NotificationUtil util = NotificationUtil.getInstance();
            util.addNotificationDetails("TemplateTest87050", "Rule fired", "A rule fired", "2,3", Boolean.TRUE);
            // The update finds the template by its type and sets a new subject, body and recipient
            // list; user 3 must then be linked exactly once.
            util.updateNotificationDetails("TemplateTest87050", "Rule fired again", "A rule fired again", "3", Boolean.TRUE);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM EscalateToN INNER JOIN NotificationContent ON NotificationContent.ESCALATETOID = EscalateToN.ESCALATETOID"
                    + " WHERE EscalateToN.USERID = 3 AND NotificationContent.NOTIFICATIONTYPE = ?", "TemplateTest87050"));
            // The count helper returns the query's single value as a long, so here it reads the
            // template's id.
            long id = MailServerOnLoopback.count("SELECT NOTIFICATIONCONTENTID FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "TemplateTest87050");
            assertEquals("Rule fired again", NotificationUtil.getNotificationTemplateDetails(id).getString("subject"));

            // After the delete, neither the row nor its details can be found, and
            // getNotificationTemplateDetails returns null for the missing id.
            NotificationUtil.deleteNotificationTemplate(id);
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", id));
            assertNull(NotificationUtil.getNotificationTemplateDetails(id));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // On the module's page a template is on when a parameter is named after it (with its recipients), off otherwise.
    @Test
    void moduleTemplatesAreSwitchedByTheParametersNamedAfterThem() throws Exception {
        TestLogin.signIn("administrator");
        // Two templates of module Desk87070 are seeded, the first off and the second on.
        TestRows.add("NotificationContent", "NOTIFICATIONCONTENTID", "MODULE", "Desk87070", "NOTIFICATIONTYPE", "Desk87071", "ISENABLED", Boolean.FALSE);
        TestRows.add("NotificationContent", "NOTIFICATIONCONTENTID", "MODULE", "Desk87070", "NOTIFICATIONTYPE", "Desk87072", "ISENABLED", Boolean.TRUE);
        // Only Desk87071 has a parameter, valued on, with its recipients in the parameter named
        // after it plus _USERS; Desk87072 has none.
        Map<String, String> params = Map.of("Desk87071", "on", "Desk87071_USERS", "2,3");
        // The proxy returns the map's value for getParameter and null for every other method.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
        try {
            NotificationUtil.getInstance().updateNotificationDetails(request, "Desk87070");
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The named template is switched on and the unnamed one off, and the named one gets a
        // recipient row for each of users 2 and 3.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE ISENABLED = TRUE AND NOTIFICATIONTYPE = ?", "Desk87071"));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE ISENABLED = FALSE AND NOTIFICATIONTYPE = ?", "Desk87072"));
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM EscalateToN INNER JOIN NotificationContent ON NotificationContent.ESCALATETOID = EscalateToN.ESCALATETOID"
                + " WHERE EscalateToN.USERID IN (2, 3) AND NotificationContent.NOTIFICATIONTYPE = ?", "Desk87071"));
    }
}
