package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Calls to the integrated mobile device manager, at the application URL and with the API key
 * kept for its integration.
 */
public class MDMSDPUtil
{
    private static Logger logger = Logger.getLogger(MDMSDPUtil.class.getName());
    private static MDMSDPUtil instance = null;

    public static final String APP_NAME = "Mobile Device Manager Plus";
    public static final String DC_APP_NAME = "UEM Products";

    // mdmAPIType values: how the parameters are sent.
    public static final int GET_API = 1;
    public static final int POST_API = 2;

    private MDMSDPUtil()
    {
    }

    public static synchronized MDMSDPUtil getInstance()
    {
        if (instance == null) {
            instance = new MDMSDPUtil();
        }
        return instance;
    }

    private String getAppURL() throws Exception
    {
        String url = IntegrationUtil.getInstance().getMEAppURL(APP_NAME);
        if (url == null || "".equals(url.trim())) {
            throw new Exception("The mobile device manager is not integrated");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String getApiKey() throws Exception
    {
        return IntegrationUtil.getInstance().getApiKey(IntegrationUtil.getInstance().getServiceID(APP_NAME));
    }

    // Requests of an account are run in that account's context (MSP).
    public void handleAccountForRequest(JSONObject dataJSON)
    {
        if (dataJSON.has("accountId")) {
            AccountThreadLocal.setAccountId(dataJSON.optLong("accountId"));
        }
    }

    /**
     * Calls the manager's API named by the identifier with the parameters, as a query (GET) or
     * a JSON body (POST); the reply JSON, or {"error":..} when the call fails.
     */
    public JSONObject requestMDM(String mdmIdentifier, JSONObject mdmAPIParams, int mdmAPIType)
    {
        try {
            StringBuilder url = new StringBuilder(getAppURL()).append("/api/v1/").append(mdmIdentifier);
            url.append("?authtoken=").append(URLEncoder.encode(getApiKey(), "UTF-8"));
            String body = "";
            if (mdmAPIType == POST_API) {
                body = mdmAPIParams == null ? "{}" : mdmAPIParams.toString();
            } else if (mdmAPIParams != null) {
                Iterator keys = mdmAPIParams.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    url.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(mdmAPIParams.get(key)), "UTF-8"));
                }
            }
            String response = CommonUtil.getInstance().getResponseObjectFromURL(url.toString(), mdmAPIType == POST_API ? "POST" : "GET", body);
            return new JSONObject(response);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Call to the mobile device manager failed", ex);
            return new JSONObject().put("error", String.valueOf(ex.getMessage()));
        }
    }

    // Whether the key is accepted by the manager at that URL.
    public boolean isMDMPKeyValid(String appUrl, String apiKey)
    {
        try {
            String url = (appUrl.endsWith("/") ? appUrl.substring(0, appUrl.length() - 1) : appUrl) + "/api/v1/mdm/devices?authtoken=" + URLEncoder.encode(apiKey, "UTF-8");
            String response = CommonUtil.getInstance().getResponseObjectFromURL(url, "GET", "");
            JSONObject responseJSON = new JSONObject(response);
            return !responseJSON.has("error_code");
        } catch (Exception ex) {
            logger.log(Level.INFO, "The mobile device manager key could not be checked", ex);
        }
        return false;
    }

    // Whether the device manager is the same server as the endpoint manager (kept setting).
    public Boolean isDCMDMPSame() throws Exception
    {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DC_MDMP_SAME", "MDMP_INTEGRATION"));
    }

    // Works out again whether both integrations point at one server and keeps the answer.
    public void updateDCMDMPSameParam()
    {
        try {
            IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
            String mdmUrl = integrationUtil.getMEAppURL(APP_NAME);
            String dcUrl = integrationUtil.getMEAppURL(DC_APP_NAME);
            boolean isSame = mdmUrl != null && dcUrl != null && mdmUrl.equalsIgnoreCase(dcUrl);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MDMP_INTEGRATION", String.valueOf(isSame));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to update the device manager server setting", ex);
        }
    }
}
