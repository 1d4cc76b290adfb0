package com.adventnet.servicedesk.helpdesk.mail.task;

import java.util.logging.Logger;

/**
 * The mail fetcher's count of consecutive failures to reach the mailbox.
 */
public class MailFetchingTask {

    private static Logger logger = Logger.getLogger(MailFetchingTask.class.getName());

    private static Long connectivityRetryValue = Long.valueOf(0);

    public static synchronized Long getConnectivityRetryValue() {
        return connectivityRetryValue;
    }

    public static synchronized void setConnectivityRetryValue(Long retries) {
        connectivityRetryValue = retries == null ? Long.valueOf(0) : retries;
    }
}
