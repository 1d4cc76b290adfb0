package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the messages pushed to open pages (PageNotifications global configuration): whether
 * they are on, and how often (seconds) expired ones are cleared.
 */
public class NotificationConfig {

    private static Logger logger = Logger.getLogger(NotificationConfig.class.getName());

    private static NotificationConfig instance = null;

    public static synchronized NotificationConfig getInstance() {
        if (instance == null) {
            instance = new NotificationConfig();
        }
        return instance;
    }

    private String setting(String name) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "PageNotifications");
        } catch (Exception e) {
            logger.log(Level.FINE, "Setting " + name + " not readable", e);
            return null;
        }
    }

    public boolean isPageNotificationsEnabled() {
        String value = setting("ENABLED");
        return value == null || Boolean.parseBoolean(value.trim());
    }

    /** Seconds between two clearings of expired messages (default 300). */
    public long getExpiryDelMesgThread() {
        String value = setting("EXPIRY_CHECK_INTERVAL");
        return value == null || value.trim().isEmpty() ? 300L : Long.parseLong(value.trim());
    }

    /** How long (ms) an untaken message is kept (default 10 minutes). */
    public long getMessageExpiry() {
        String value = setting("MESSAGE_EXPIRY");
        return value == null || value.trim().isEmpty() ? 600000L : Long.parseLong(value.trim());
    }
}
