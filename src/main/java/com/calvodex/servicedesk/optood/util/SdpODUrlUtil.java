/*
 * Finds the cloud edition's base address for a data center in the OPTOOD global configuration and
 * returns it trimmed, without trailing slashes, so callers can append paths such as
 * "/api/v3/org_roles".
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Logger;

/**
 * The address of the cloud edition in each data center, from the OPTOOD global configuration
 * (DC_URL_<data center>).
 */
public class SdpODUrlUtil {

    private static Logger logger = Logger.getLogger(SdpODUrlUtil.class.getName());

    private static SdpODUrlUtil instance = null;

    public static synchronized SdpODUrlUtil getInstance() {
        if (instance == null) {
            instance = new SdpODUrlUtil();
        }
        return instance;
    }

    public String getDomainUrlForOdDc(String dataCenter) throws Exception {
        // The key is built from the upper-cased data center, so "us" looks up DC_URL_US; a null
        // data center becomes "DC_URL_NULL".
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_URL_" + String.valueOf(dataCenter).toUpperCase(), "OPTOOD");
        if (url == null || url.trim().isEmpty()) {
            // A missing or blank address throws instead of returning null.
            throw new Exception("No cloud address is configured for data center " + dataCenter);
        }
        return url.trim().replaceAll("/+$", "");
    }
}
