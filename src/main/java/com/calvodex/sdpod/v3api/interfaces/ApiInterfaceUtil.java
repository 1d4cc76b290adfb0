/*
 * Gives the API framework the product's services through one shared instance: localized texts from
 * SDResourceBundle, values in the CacheManager repository tied to table names, and placeholder
 * values from PlaceHolderUtil, with each method passing its call straight on.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * What the API framework takes from the product: texts, the entity cache and placeholder values.
 */
public class ApiInterfaceUtil {

    private static Logger logger = Logger.getLogger(ApiInterfaceUtil.class.getName());

    private static ApiInterfaceUtil instance = null;

    /**
     * Lazily creates the single instance; synchronized so that two threads making the first call
     * get the same object.
     */
    public static synchronized ApiInterfaceUtil getApiInterfaceImpl() {
        if (instance == null) {
            instance = new ApiInterfaceUtil();
        }
        return instance;
    }

    public String getI18nMsg(String key) {
        return SDResourceBundle.getI18nMsg(key);
    }

    public String getI18nMsg(String key, Object[] args) {
        return SDResourceBundle.getI18nMsg(key, args);
    }

    /** A value kept in the cache until one of the tables changes. */
    public void addToCache(String key, Object value, Object unused, List tableNames) {
        // The third argument is ignored; the table names handed with the value are what the cache
        // repository ties the entry to.
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }

    public Object getFromDOCache(String key, List tableNames) {
        return CacheManager.getCacheRepository().getFromCache(key, tableNames, false);
    }

    public Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) {
        return PlaceHolderUtil.getInstance().getPlaceHolderReplaceValue(placeHolder, field, operation);
    }
}
