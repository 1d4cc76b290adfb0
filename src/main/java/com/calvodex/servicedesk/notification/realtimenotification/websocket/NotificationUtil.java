/*
 * Tracks which users have which record pages open, in a nested concurrent map from page key to
 * user id to that user's session ids. registerNewPageUser adds a session and removePageUser takes
 * one away, dropping the user from the page once no session of theirs remains. NotificationServlet
 * reads getPageUsers to reach the other viewers of a page, while getUsers and the technician and
 * requester lists are derived from all pages, with the kind of each user asked of ServiceDeskUtil.
 * A single shared instance is created lazily.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who is online and which record pages they have open (user id to the sessions of the page
 * "module:id"), for the messages of NotificationServlet.
 */
public class NotificationUtil {

    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    private static NotificationUtil instance = null;

    // page ("module:id") -> user id -> session ids
    private final Map<String, Map<String, Set<String>>> pageUsers = new ConcurrentHashMap<String, Map<String, Set<String>>>();

    public static synchronized NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    private String page(String pageModule, String moduleId) {
        // Only the module is lower-cased, so ("Request", "42") gives "request:42"; a null module
        // gives "null:42".
        return String.valueOf(pageModule).toLowerCase() + ":" + moduleId;
    }

    /** The user's session opens the record's page; the other users who have it open, as {"id", "name"}. */
    public JSONArray registerNewPageUser(String moduleId, String pageModule, String userId, String sessionId) throws Exception {
        // computeIfAbsent creates each page map and session set once per key even under concurrent
        // calls; a session id registered twice is kept once.
        Map<String, Set<String>> users = pageUsers.computeIfAbsent(page(pageModule, moduleId), p -> new ConcurrentHashMap<String, Set<String>>());
        users.computeIfAbsent(userId, u -> ConcurrentHashMap.newKeySet()).add(sessionId);
        JSONArray others = new JSONArray();
        // User ids must parse as longs for the name lookup; a NumberFormatException or lookup
        // failure propagates to the caller.
        for (String other : users.keySet()) {
            if (!other.equals(userId)) {
                others.put(new JSONObject().put("id", other).put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(other))));
            }
        }
        return others;
    }

    /** The user's session leaves the page; how many of the user's sessions still have it open. */
    public int removePageUser(String userId, String sessionId, String pageModule, String moduleId) {
        // An unknown page or user yields 0, the same as a user with no sessions left.
        Map<String, Set<String>> users = pageUsers.get(page(pageModule, moduleId));
        if (users == null) {
            return 0;
        }
        Set<String> sessions = users.get(userId);
        if (sessions == null) {
            return 0;
        }
        sessions.remove(sessionId);
        if (sessions.isEmpty()) {
            users.remove(userId);
        }
        // E.g. a user with two tabs on a page closes one: 1 is returned and the user stays listed.
        return sessions.size();
    }

    List<String> getPageUsers(String pageModule, String moduleId) {
        Map<String, Set<String>> users = pageUsers.get(page(pageModule, moduleId));
        // A copy, so callers iterate a snapshot that later registrations do not change.
        return users == null ? new ArrayList<String>() : new ArrayList<String>(users.keySet());
    }

    /** Every user with a page open. */
    public Object[] getUsers() {
        // A user on several pages appears once, in first-seen order.
        Set<String> users = new LinkedHashSet<String>();
        for (Map<String, Set<String>> page : pageUsers.values()) {
            users.addAll(page.keySet());
        }
        return users.toArray();
    }

    public ArrayList<String> getLoggedInTechinicans() {
        return usersOfType(true);
    }

    public ArrayList getLoggedInRequesters() {
        return usersOfType(false);
    }

    private ArrayList<String> usersOfType(boolean technicians) {
        ArrayList<String> users = new ArrayList<String>();
        for (Object user : getUsers()) {
            try {
                // Only a type equal to "Technician", ignoring case, counts as technician; any
                // other type counts as requester. A user whose lookup fails is left out of both
                // lists.
                boolean isTechnician = "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(user.toString())));
                if (isTechnician == technicians) {
                    users.add(user.toString());
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Cannot tell the kind of user " + user, e);
            }
        }
        return users;
    }
}
