// Stand-in for the outside persistence framework: an in-memory cache.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An entry added with table names is dropped when DataAccess writes to any of those tables.
 */
public class CacheRepository {

    private static Logger logger = Logger.getLogger(CacheRepository.class.getName());

    private Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private Map<String, Set<String>> tablesOfKey = new ConcurrentHashMap<String, Set<String>>();

    CacheRepository() {
    }

    public void addToCache(String key, Object value, List tableNames) {
        if (value == null) {
            values.remove(key);
            tablesOfKey.remove(key);
            return;
        }
        Set<String> tables = new HashSet<String>();
        if (tableNames != null) {
            for (Object t : tableNames) {
                tables.add(String.valueOf(t).toUpperCase());
            }
        }
        values.put(key, value);
        tablesOfKey.put(key, tables);
    }

    public Object getFromCache(String key) {
        return values.get(key);
    }

    /** The cached value, a copy of it when getClone is set (DataObjects and cloneable collections). */
    public Object getFromCache(String key, List tableNames, boolean getClone) {
        Object value = values.get(key);
        if (value == null || !getClone) {
            return value;
        }
        if (value instanceof DataObject) {
            return ((DataObject) value).clone();
        }
        try {
            Method clone = value.getClass().getMethod("clone");
            return clone.invoke(value);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.FINE, "{0} cannot be cloned; the cached object is given", key);
            return value;
        }
    }

    /** Drops the entries that depend on the table, after a write to it. */
    public void tableChanged(String tableName) {
        String table = tableName.toUpperCase();
        for (Map.Entry<String, Set<String>> e : tablesOfKey.entrySet()) {
            if (e.getValue().contains(table)) {
                values.remove(e.getKey());
                tablesOfKey.remove(e.getKey());
            }
        }
    }
}
