/*
 * Gives one lazily created shared instance whose only work is copying a user's site mappings from
 * ServiceDeskUtil into a fresh list.
 */
package com.adventnet.servicedesk.servlet.util;

import java.util.ArrayList;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class SiteOperationUtil {

    private static Logger logger = Logger.getLogger(SiteOperationUtil.class.getName());


    private static SiteOperationUtil instance = null;

    public static synchronized SiteOperationUtil getInstance() {
        if (instance == null) {
            instance = new SiteOperationUtil();
        }
        return instance;
    }

    // The ids of the sites the user is associated with.
    public ArrayList getAssociatedSites(Long userId) throws Exception {
        // The new ArrayList copies the cache's elements, so changing the result leaves the cached
        // collection as it was; a null from the cache throws NullPointerException.
        return new ArrayList(ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId));
    }
}
