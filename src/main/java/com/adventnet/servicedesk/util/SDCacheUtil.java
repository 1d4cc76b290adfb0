/*
 * Passes every call straight to CacheUtil with the same arguments, so names, table-based dropping
 * and the LRU limit behave exactly as they do there. It offers no keyed calls outside the LRU
 * ones.
 */
package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.logging.Logger;

/**
 * The service desk's named cache entries; kept in the same repository as CacheUtil's.
 */
public class SDCacheUtil {

    private static Logger logger = Logger.getLogger(SDCacheUtil.class.getName());

    public static void addToCache(String name, Object value, List tableNames) {
        CacheUtil.addToCache(name, value, tableNames);
    }

    public static Object getFromCache(String name) {
        return CacheUtil.getFromCache(name);
    }

    public static Object getFromCache(String name, List tableNames, boolean getClone) {
        return CacheUtil.getFromCache(name, tableNames, getClone);
    }

    /**
     * Writes into CacheUtil's per-name key sets, so the 100-key limit counts the keys from both
     * classes under the same name.
     */
    public static void addToLRUCache(String name, Object key, Object value, List tableNames) {
        CacheUtil.addToLRUCache(name, key, value, tableNames);
    }

    public static Object getFromLRUCache(String name, Object key) {
        return CacheUtil.getFromLRUCache(name, key);
    }
}
