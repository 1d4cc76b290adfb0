/*
 * Acts as a static front over the framework's cache repository. Plain entries go under their name
 * and keyed entries under "name:key"; both are handed over with the tables whose change drops
 * them. LRU entries use the same keys but are also tracked in a per-name, access-ordered key map
 * held under a single lock. That map bounds each name to LRU_CACHE_SIZE keys by evicting the least
 * recently added or read key from the repository.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Values kept in the cache repository under a name (and a key within the name), dropped when
 * one of the tables they were read from changes.
 */
public class CacheUtil {

    private static Logger logger = Logger.getLogger(CacheUtil.class.getName());

    // Entries kept per LRU cache name; the least recently used goes first.
    private static final int LRU_CACHE_SIZE = 100;

    /**
     * Holds one access-ordered key set per LRU cache name; every read and write of it happens
     * inside synchronized (LRU_KEYS).
     */
    private static final HashMap<String, LinkedHashMap<String, Boolean>> LRU_KEYS = new HashMap<String, LinkedHashMap<String, Boolean>>();

    static CacheRepository getRepository() {
        return CacheManager.getCacheRepository();
    }

    static String getKey(String name, Object key) {
        // A null key maps to the bare name, so getFromCache("x", null) and getFromCache("x") read
        // the same entry. For example, name "sites" with key 5 gives "sites:5".
        return key == null ? name : name + ":" + key;
    }

    public static void addToCache(String name, Object value, List tableNames) {
        logger.log(Level.FINEST, "Adding {0} to the cache", name);
        getRepository().addToCache(name, value, tableNames);
    }

    public static void addToCache(String name, Object key, Object value, List tableNames) {
        getRepository().addToCache(getKey(name, key), value, tableNames);
    }

    public static Object getFromCache(String name) {
        return getRepository().getFromCache(name);
    }

    public static Object getFromCache(String name, List tableNames, boolean getClone) {
        return getRepository().getFromCache(name, tableNames, getClone);
    }

    public static Object getFromCache(String name, Object key) {
        return getRepository().getFromCache(getKey(name, key));
    }

    public static Object getFromCache(String name, Object key, List tableNames, boolean getClone) {
        return getRepository().getFromCache(getKey(name, key), tableNames, getClone);
    }

    public static void addToLRUCache(String name, Object key, Object value, List tableNames) {
        String cacheKey = getKey(name, key);
        synchronized (LRU_KEYS) {
            LinkedHashMap<String, Boolean> keys = LRU_KEYS.get(name);
            if (keys == null) {
                // The third argument, true, makes iteration follow access order, least recently
                // used first, so the eviction loop below meets the oldest key first.
                keys = new LinkedHashMap<String, Boolean>(16, 0.75f, true);
                LRU_KEYS.put(name, keys);
            }
            keys.put(cacheKey, Boolean.TRUE);
            // The oldest keys over the limit leave the repository too.
            Iterator<Map.Entry<String, Boolean>> it = keys.entrySet().iterator();
            // Re-putting an existing key only moves it to the end, so each call adds at most one
            // key and evicts at most one. For example, when a name holds 100 keys, adding a 101st
            // evicts the least recently touched key, never the one just added.
            while (keys.size() > LRU_CACHE_SIZE && it.hasNext()) {
                String oldKey = it.next().getKey();
                it.remove();
                // An evicted key is dropped from the repository by overwriting it with a null
                // value and no tables.
                getRepository().addToCache(oldKey, null, null);
            }
        }
        getRepository().addToCache(cacheKey, value, tableNames);
    }

    public static Object getFromLRUCache(String name, Object key) {
        String cacheKey = getKey(name, key);
        synchronized (LRU_KEYS) {
            LinkedHashMap<String, Boolean> keys = LRU_KEYS.get(name);
            if (keys != null) {
                // The value of this get is unused; the call is kept for its side effect. In an
                // access-ordered map it marks the key as recently used, so the key is spared from
                // the next eviction.
                keys.get(cacheKey);
            }
        }
        return getRepository().getFromCache(cacheKey);
    }
}
