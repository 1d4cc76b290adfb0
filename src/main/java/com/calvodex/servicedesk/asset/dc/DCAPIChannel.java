/*
 * Gives the base URL kept by IntegrationUtil for the APP_NAME integration, through one lazily
 * created instance.
 */
package com.calvodex.servicedesk.asset.dc;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.logging.Logger;

/**
 * The channel to the integrated endpoint manager: its base URL as the integration keeps it.
 */
public class DCAPIChannel
{
    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    private static DCAPIChannel instance = null;

    public static final String APP_NAME = "UEM Products";

    private DCAPIChannel()
    {
    }

    public static synchronized DCAPIChannel getInstance()
    {
        if (instance == null) {
            instance = new DCAPIChannel();
        }
        return instance;
    }

    public String getDCBaseURL() throws Exception
    {
        String url = IntegrationUtil.getInstance().getMEAppURL(APP_NAME);
        if (url == null) {
            throw new Exception("The endpoint manager is not integrated");
        }
        // Throws when no URL is kept. One trailing slash is dropped, so paths that start with "/"
        // can be appended.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
