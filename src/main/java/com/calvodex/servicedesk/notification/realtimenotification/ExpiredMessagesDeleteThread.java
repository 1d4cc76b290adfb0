package com.calvodex.servicedesk.notification.realtimenotification;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run at a fixed rate: drops the pushed messages nobody took within their expiry.
 */
public class ExpiredMessagesDeleteThread implements Runnable {

    private static Logger logger = Logger.getLogger(ExpiredMessagesDeleteThread.class.getName());

    public void run() {
        try {
            NotificationServlet.removeExpiredMessages(NotificationConfig.getInstance().getMessageExpiry());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot clear expired messages", e);
        }
    }
}
