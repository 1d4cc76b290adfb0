/*
 * Singleton that reads the device manager's request menus through MDMSDPUtil, and completes a jump
 * link in the buffer the caller passes in, which is changed in place.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Menus the integrated mobile device manager offers on requests, and the links that jump to it.
 */
public class MDMPMenuHandler
{
    private static Logger logger = Logger.getLogger(MDMPMenuHandler.class.getName());
    private static MDMPMenuHandler instance = null;

    private MDMPMenuHandler()
    {
    }

    public static synchronized MDMPMenuHandler getInstance()
    {
        if (instance == null) {
            instance = new MDMPMenuHandler();
        }
        return instance;
    }

    public JSONObject getMenusFromMDM() throws Exception
    {
        // A GET with no body; the reply is returned as it comes.
        return MDMSDPUtil.getInstance().requestMDM("sdp/menus", null, MDMSDPUtil.GET_API);
    }

    // Appends to the jump link the page asked for and the device it is about.
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer mdmpBaseJumpUrl) throws Exception
    {
        if (mdmpBaseJumpUrl.length() == 0) {
            // An empty buffer is first filled with the application's base URL.
            mdmpBaseJumpUrl.append(IntegrationUtil.getInstance().getMEAppURL(MDMSDPUtil.APP_NAME));
        }
        String page = request.getParameter("page");
        String deviceId = request.getParameter("deviceId");
        // The separator depends on whether a query is already present: a base ending in "?a=1"
        // gets "&page=…". A missing page is sent as "page=", and deviceId is added only when
        // given.
        mdmpBaseJumpUrl.append(mdmpBaseJumpUrl.indexOf("?") == -1 ? "?" : "&");
        mdmpBaseJumpUrl.append("page=").append(URLEncoder.encode(page == null ? "" : page, "UTF-8"));
        if (deviceId != null) {
            mdmpBaseJumpUrl.append("&deviceId=").append(URLEncoder.encode(deviceId, "UTF-8"));
        }
    }
}
