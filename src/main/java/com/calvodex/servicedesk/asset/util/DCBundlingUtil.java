package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The integrated endpoint manager: its API key, whether it answers, and whether it accepts the key.
 */
public class DCBundlingUtil
{
    private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
    private static DCBundlingUtil instance = null;

    private DCBundlingUtil()
    {
    }

    public static synchronized DCBundlingUtil getInstance()
    {
        if (instance == null) {
            instance = new DCBundlingUtil();
        }
        return instance;
    }

    // The API key kept for the integration, or null.
    public static String getDCAPIKey()
    {
        try {
            IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
            return integrationUtil.getApiKey(integrationUtil.getServiceID(DCAPIChannel.APP_NAME));
        } catch (Exception ex) {
            logger.log(Level.INFO, "No endpoint manager API key", ex);
        }
        return null;
    }

    // The product name shown for the integration (INTEG_PRODUCT_NAME setting, or its service name).
    public String getIntegProdName() throws Exception
    {
        String name = GlobalConfigUtil.getInstance().getGlobalConfigValue("INTEG_PRODUCT_NAME", "DC_INTEGRATION");
        return name == null || "".equals(name.trim()) ? DCAPIChannel.APP_NAME : name;
    }

    // Whether the endpoint manager answers at its URL.
    public boolean testDCConnection()
    {
        try {
            String response = CommonUtil.getInstance().getResponseObjectFromURL(DCAPIChannel.getInstance().getDCBaseURL() + "/DCRequestServlet?action=ping", "GET", "");
            // An unreachable server gives an empty reply
            return response != null && !response.isEmpty();
        } catch (Exception ex) {
            logger.log(Level.INFO, "The endpoint manager does not answer", ex);
        }
        return false;
    }

    // "true" or "false": whether the endpoint manager accepts the kept key; null if unknown.
    public String requestValidateAPIKey()
    {
        try {
            java.net.URL url = new java.net.URL(DCAPIChannel.getInstance().getDCBaseURL());
            String port = url.getPort() == -1 ? String.valueOf(url.getDefaultPort()) : String.valueOf(url.getPort());
            return requestValidateAPIKey(url.getProtocol(), url.getHost(), port, "/DCRequestServlet?action=validateAPIkey", getDCAPIKey());
        } catch (Exception ex) {
            logger.log(Level.INFO, "The endpoint manager key could not be checked", ex);
        }
        return null;
    }

    // Asks the endpoint manager at that address whether it accepts the key; its answer, or null when
    // it cannot be reached.
    public String requestValidateAPIKey(String protocol, String host, String port, String path, String apiKey)
    {
        try {
            String url = protocol + "://" + host + ":" + port + path + (path.contains("?") ? "&" : "?") + "apiKey=" + URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8");
            String response = CommonUtil.getInstance().getResponseObjectFromURL(url, "GET", "");
            return response == null ? null : response.trim();
        } catch (Exception ex) {
            logger.log(Level.INFO, "The endpoint manager at " + host + " could not be asked", ex);
        }
        return null;
    }
}
