/*
 * Keeps each user's unread-notification count in the shared cache under a single key, as a map
 * from user id to a JSON object holding notifCount. Both update methods read the whole map from
 * the cache, put a fresh JSON object for each affected user and write the map back. Both are
 * synchronized on the single instance, so their read, change and write steps never interleave with
 * each other.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The count of unread notifications of each user, kept in the cache USER_NOTIFICATION_COUNT
 * (user id to {"notifCount": n}).
 */
public class NotificationOperationHandler {

    private static Logger logger = Logger.getLogger(NotificationOperationHandler.class.getName());

    private static NotificationOperationHandler instance = null;

    /**
     * Creates the instance on first use; the method is synchronized so two first callers cannot
     * each build one.
     */
    public static synchronized NotificationOperationHandler getInstance() {
        if (instance == null) {
            instance = new NotificationOperationHandler();
        }
        return instance;
    }

    /** Each user of the added notifications (UserNotifications rows) has one more unread. */
    public synchronized void updateUserNotificationsCache(DataObject notifyDO) throws Exception {
        HashMap counts = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
        // With no cached map yet, counting starts from an empty one, and the map is written back
        // below even when no rows were added.
        counts = counts == null ? new HashMap() : counts;
        if (notifyDO != null && notifyDO.containsTable("UserNotifications")) {
            Iterator it = notifyDO.getRows("UserNotifications");
            while (it.hasNext()) {
                Long userId = (Long) ((Row) it.next()).get("USERID");
                JSONObject count = (JSONObject) counts.get(userId);
                // A user at 3 gets {"notifCount":4} and an unknown user gets 1; a user with two
                // rows in the same DataObject goes up by 2.
                counts.put(userId, new JSONObject().put("notifCount", (count == null ? 0 : count.optInt("notifCount")) + 1));
            }
        }
        CacheUtil.addToCache("USER_NOTIFICATION_COUNT", counts, null);
    }

    /** The user has fewer unread (never below 0). */
    public synchronized void decrementUserNotificationCount(Long userId, int read) {
        HashMap counts = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
        // When no counter exists for the user, nothing is lowered and no counter is created.
        if (counts == null || counts.get(userId) == null) {
            return;
        }
        int count = ((JSONObject) counts.get(userId)).optInt("notifCount");
        // The result is clamped at zero, so a count of 2 with 5 read becomes 0.
        counts.put(userId, new JSONObject().put("notifCount", Math.max(0, count - read)));
        CacheUtil.addToCache("USER_NOTIFICATION_COUNT", counts, null);
    }
}
