/*
 * Checks that connectivity failures of the fetching mailbox are counted and mailed to the error
 * notify list only once the count passes a threshold of 2. The retry counter is static state on
 * MailFetchingTask shared by the whole run, so it is reset to zero before the first call.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.helpdesk.mail.task.MailFetchingTask;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailAPITest {

    @BeforeAll
    static void startMailServer() throws Exception {
        MailServerOnLoopback.start();
    }

    @Test
    void connectivityAlertIsMailedOnceRetriesPassTheThreshold() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.addOrUpdateGlobalConfig("NOTIFICATION_ENABLED", "FETCHING_MAILBOX_CONNECTIVITY", "true");
        config.addOrUpdateGlobalConfig("CONSECUTIVE_RETRY_THRESHOLD", "FETCHING_MAILBOX_CONNECTIVITY", "2");
        config.addOrUpdateGlobalConfig("ErrorNotifyList", "EMailNotification", "mail-admin@localhost");
        MailFetchingTask.setConnectivityRetryValue(0L);

        // Two calls bring the counter to 2, equal to the threshold but not past it, so no alert
        // goes out yet.
        MailAPI.getInstance().notifyConnectivityIssue();
        MailAPI.getInstance().notifyConnectivityIssue();
        assertEquals(0, MailServerOnLoopback.sentTo("mail-admin@localhost", "ERROR: Mails not fetched").size());
        assertEquals(2L, MailFetchingTask.getConnectivityRetryValue());

        // The third call passes the threshold: one alert is sent and the counter drops back to 0.
        MailAPI.getInstance().notifyConnectivityIssue();
        assertEquals(1, MailServerOnLoopback.sentTo("mail-admin@localhost", "ERROR: Mails not fetched").size());
        assertEquals(0L, MailFetchingTask.getConnectivityRetryValue());
    }
}
