/*
 * Every request goes through post, which joins the configured service URL and a path and sends a
 * JSON body as a POST. getServiceURL throws when the setting is empty, so actions, chat messages
 * and lookups fail loudly. The two notify methods check isConnected first and return quietly
 * instead. Responses are parsed as JSON only where a value is returned, and are otherwise logged
 * or ignored.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Teams integration: activities, chat messages and notifications go to the Teams
 * connector service at the URL of the TEAMS_SERVICE_URL setting (category MSTeams).
 */
public class MicrosoftTeamsHandler
{
    private static Logger logger = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
    private static MicrosoftTeamsHandler instance = null;

    private MicrosoftTeamsHandler()
    {
    }

    public static synchronized MicrosoftTeamsHandler getInstance()
    {
        if (instance == null) {
            instance = new MicrosoftTeamsHandler();
        }
        return instance;
    }

    /**
     * The setting is read on every call, so a change takes effect at once.
     */
    private String getServiceURL() throws Exception
    {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("TEAMS_SERVICE_URL", "MSTeams");
        if (url == null || "".equals(url.trim())) {
            throw new Exception("The Microsoft Teams service URL is not configured");
        }
        // One trailing slash is dropped so that each path, which starts with "/", joins with a
        // single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // Notifications go out only once Teams is connected (its service URL is set).
    private boolean isConnected() throws Exception
    {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("TEAMS_SERVICE_URL", "MSTeams");
        if (url == null || "".equals(url.trim())) {
            logger.log(Level.FINE, "Microsoft Teams is not connected; no Teams notification sent");
            return false;
        }
        return true;
    }

    /**
     * A missing service URL surfaces here as the exception thrown by getServiceURL.
     */
    private String post(String path, JSONObject body) throws Exception
    {
        return CommonUtil.getInstance().getResponseObjectFromURL(getServiceURL() + path, "POST", body.toString());
    }

    // Teams calls of one portal are throttled together.
    public String getDynamicThrottleKey()
    {
        return "MSTeams_" + MDHThreadLocal.getHelpdesk();
    }

    public void executeTeamsAction(String action, long serviceID, long userID, JSONObject postObj) throws Exception
    {
        JSONObject body = new JSONObject();
        body.put("service_id", serviceID);
        body.put("user_id", userID);
        body.put("data", postObj == null ? new JSONObject() : postObj);
        // The action is URL-encoded so it stays one path segment; "close ticket" becomes
        // "close+ticket". A null postObj is sent as an empty data object.
        String response = post("/actions/" + URLEncoder.encode(action, "UTF-8"), body);
        logger.log(Level.FINE, "Teams action {0} answered {1}", new Object[]{action, response});
    }

    public String getConversationName(String conversationID, JSONObject integConfigObj) throws Exception
    {
        JSONObject body = new JSONObject();
        body.put("conversation_id", conversationID);
        body.put("config", integConfigObj == null ? new JSONObject() : integConfigObj);
        // The reply must be a JSON object, or the JSONObject constructor throws; with no name in
        // it, the method returns null.
        JSONObject response = new JSONObject(post("/conversations/name", body));
        return response.optString("name", null);
    }

    // The commands the bot offers in Teams, as the service lists them.
    public JSONArray getDefaultCommands(Long serviceID) throws Exception
    {
        JSONObject body = new JSONObject().put("service_id", serviceID);
        JSONObject response = new JSONObject(post("/commands", body));
        // This is null when the reply has no commands array.
        return response.optJSONArray("commands");
    }

    public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception
    {
        JSONObject body = new JSONObject();
        body.put("user_id", userID);
        body.put("message", message);
        body.put("chat", chatObj == null ? new JSONObject() : chatObj);
        // The reply is not read.
        post("/messages", body);
    }

    public void notifyUser(String module, Long moduleID, String event, Long userID) throws Exception
    {
        // With no service URL set, this returns without calling the service or throwing.
        if (!isConnected()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("module", module);
        body.put("module_id", moduleID);
        body.put("event", event);
        body.put("user_id", userID);
        post("/notifications/user", body);
    }

    public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception
    {
        if (!isConnected()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("module", module);
        body.put("module_id", moduleID);
        body.put("event", event);
        // Unlike notifyUser, the target goes under group_id.
        body.put("group_id", supportGroupID);
        post("/notifications/group", body);
    }
}
