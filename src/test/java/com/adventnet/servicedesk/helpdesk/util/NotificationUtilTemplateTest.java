package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.junit.jupiter.api.Test;

class NotificationUtilTemplateTest {

    @Test
    void templateIsAddedWithOneRecipientRowPerUser() throws Exception {
        TestLogin.signIn("administrator");
        NotificationUtil.getInstance().addNotificationDetails("TemplateTestBR", "Rule fired", "A rule fired on $RequestId", "2,3", Boolean.TRUE);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE ISENABLED = TRUE AND NOTIFICATIONTYPE = ?", "TemplateTestBR"));
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM EscalateToN INNER JOIN NotificationContent ON NotificationContent.ESCALATETOID = EscalateToN.ESCALATETOID"
                + " WHERE EscalateToN.USERID IN (2, 3) AND NotificationContent.NOTIFICATIONTYPE = ?", "TemplateTestBR"));
    }
}
