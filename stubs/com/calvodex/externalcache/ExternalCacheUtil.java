// Stand-in for the outside external (shared) cache: an in-memory cache of each user's list views.
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheUtil {

    private static Logger logger = Logger.getLogger(ExternalCacheUtil.class.getName());

    // View name to cached view, by user id.
    private static Map<String, Map<String, Object>> userViews = new ConcurrentHashMap<String, Map<String, Object>>();

    public static void removeUserSpecificViewsFromExternalCache(String userId) {
        Map<String, Object> removed = userViews.remove(userId);
        logger.log(Level.FINE, "Removed {0} cached views of user {1}", new Object[]{removed != null ? removed.size() : 0, userId});
    }
}
