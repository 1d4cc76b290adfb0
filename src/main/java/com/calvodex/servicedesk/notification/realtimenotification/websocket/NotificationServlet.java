package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages waiting for each user's open pages. Messages not taken expire (see
 * ExpiredMessagesDeleteThread).
 */
public class NotificationServlet {

    private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());

    private static final Map<String, List<Message>> PENDING = new ConcurrentHashMap<String, List<Message>>();

    private static void deliver(String userId, Message message) {
        if (userId == null || message == null) {
            return;
        }
        PENDING.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<Message>()).add(message);
    }

    public static void sendUserMessage(String userId, Message message) {
        deliver(userId, message);
    }

    /** The message goes to each user of the list but the sender. */
    public static void sendUserMessage(ArrayList users, Message message, String senderId) {
        if (users == null) {
            return;
        }
        for (Object user : users) {
            if (user != null && !user.toString().equals(senderId)) {
                deliver(user.toString(), message);
            }
        }
    }

    /** The message goes to the other users that have the record's page open. */
    public static void sendUserPageMessage(String senderId, Message message, String pageModule, String moduleId) {
        for (String user : NotificationUtil.getInstance().getPageUsers(pageModule, moduleId)) {
            if (!user.equals(senderId)) {
                deliver(user, message);
            }
        }
    }

    /** Drops the messages older than the age given (ms); how many went. */
    public static int removeExpiredMessages(long maxAge) {
        long limit = System.currentTimeMillis() - maxAge;
        int removed = 0;
        for (Iterator<Map.Entry<String, List<Message>>> it = PENDING.entrySet().iterator(); it.hasNext();) {
            List<Message> messages = it.next().getValue();
            for (Message message : messages) {
                if (message.getCreatedTime() < limit) {
                    messages.remove(message);
                    removed++;
                }
            }
            if (messages.isEmpty()) {
                it.remove();
            }
        }
        logger.log(Level.FINE, "{0} expired messages removed", removed);
        return removed;
    }
}
