/*
 * Reads site relations and site data for the setup pages through a lazily created singleton. It
 * lists the sites that refer a configuration to a given site, using SiteConfigSettings rows, and
 * collects site ids and names from JSON site objects.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.logging.Logger;

public class SiteUtil {

    private static Logger logger = Logger.getLogger(SiteUtil.class.getName());


    private static SiteUtil instance = null;

    public static synchronized SiteUtil getInstance() {
        if (instance == null) {
            instance = new SiteUtil();
        }
        return instance;
    }

    public HashMap getUserSites(Long userId, String module) throws Exception {
        // The map from ServiceDeskUtil is copied, so callers can change the result without
        // touching the source map.
        return new HashMap(ServiceDeskUtil.getInstance().getUserSites(userId, module));
    }

    // The sites that refer their settings of the kind to the site (the site too), for "refer".
    public ArrayList getSitesForConfig(int configId, String relation, Long siteId) throws Exception {
        // The given site always comes first, followed by the referring sites without repeats. For
        // example, site 1 with rows for sites 3, 1 and 3 gives [1, 3].
        ArrayList sites = new ArrayList();
        sites.add(siteId);
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, QueryConstants.EQUAL));
        Iterator rows = DataAccess.get("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            Object site = ((Row) rows.next()).get("SITEID");
            if (site != null && !sites.contains(site)) {
                sites.add(site);
            }
        }
        return sites;
    }

    // Adds the site's id and name ("id" and "name" of the object) to the sets.
    public void updateNameAndIDFromSiteObject(HashSet ids, HashSet names, JSONObject site) {
        if (site == null) {
            return;
        }
        // The id may come as a number or as text; "7" and 7 both give 7L. A non-numeric id throws.
        if (site.has("id") && !site.isNull("id")) {
            ids.add(Long.valueOf(site.get("id").toString()));
        }
        if (site.has("name") && !site.isNull("name")) {
            names.add(site.getString("name"));
        }
    }
}
