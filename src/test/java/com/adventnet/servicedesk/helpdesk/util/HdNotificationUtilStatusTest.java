/*
 * Checks that updateNotificationStatus switches NotificationContent rows on or off by type,
 * pairing the types array with the flags array by index. Two rows are seeded, one off and one on,
 * and the enabled count per type is read back after each call.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.junit.jupiter.api.Test;

class HdNotificationUtilStatusTest {

    /**
     * Counts the enabled templates of one type; each seeded type is used once, so the result is 0
     * or 1.
     */
    private static long enabled(String type) throws Exception {
        return MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE ISENABLED = TRUE AND NOTIFICATIONTYPE = ?", type);
    }

    @Test
    void notificationsAreSwitchedByType() throws Exception {
        TestLogin.signIn("administrator");
        // COALESCE makes the first id 1 on an empty table, and each insert reads the maximum
        // again, so the two rows get consecutive ids.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED) SELECT COALESCE(MAX(NOTIFICATIONCONTENTID), 0) + 1, 'A', 'Request', 'StatusTestA', FALSE FROM NotificationContent");
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED) SELECT COALESCE(MAX(NOTIFICATIONCONTENTID), 0) + 1, 'B', 'Request', 'StatusTestB', TRUE FROM NotificationContent");
        String[] types = {"StatusTestA", "StatusTestB"};

        // With one flag for two types, the call returns null and leaves both rows as they were.
        assertNull(HdNotificationUtil.getInstance().updateNotificationStatus(types, new Boolean[] {Boolean.TRUE}, true));
        assertEquals(0, enabled("StatusTestA"));
        assertEquals(1, enabled("StatusTestB"));

        // With one flag per type, A (off) is switched on and B (on) is switched off.
        HdNotificationUtil.getInstance().updateNotificationStatus(types, new Boolean[] {Boolean.TRUE, Boolean.FALSE}, true);
        assertEquals(1, enabled("StatusTestA"));
        assertEquals(0, enabled("StatusTestB"));
    }
}
