/*
 * Counts each use of an action in memory, keyed by action, optional sub-action and user type, and
 * logs the running count at FINE level; the counts start from zero with each process.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How often each page action is used, by technicians (user type 1) and requesters (2), counted
 * in this process and logged.
 */
public class StoreActionsUtil {

    private static Logger logger = Logger.getLogger(StoreActionsUtil.class.getName());

    private static StoreActionsUtil instance = null;

    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

    public static synchronized StoreActionsUtil getInstance() {
        if (instance == null) {
            instance = new StoreActionsUtil();
        }
        return instance;
    }

    public void storeAction(String actionName, String subActionName, int userType) {
        // Any user type other than 1 is labelled requester; storeAction("Request", "Edit", 1) uses
        // the key "Request / Edit [technician]", and a null sub-action drops the " / " part.
        String key = actionName + (subActionName == null ? "" : " / " + subActionName) + " [" + (userType == 1 ? "technician" : "requester") + "]";
        // computeIfAbsent and incrementAndGet are atomic, so concurrent calls for the same key do
        // not lose counts.
        long count = counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        logger.log(Level.FINE, "{0} used {1} times", new Object[]{key, count});
    }
}
