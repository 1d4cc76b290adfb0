/*
 * Keeps one lazily created shared instance that gets a workstation's OS name by passing the id
 * straight to AssetUtil.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import java.util.logging.Logger;

public class CommonAssetUtil {

    private static Logger logger = Logger.getLogger(CommonAssetUtil.class.getName());


    private static CommonAssetUtil instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    public String getOSName(Long workstationId) throws Exception {
        return AssetUtil.getInstance().getOSName(workstationId);
    }
}
