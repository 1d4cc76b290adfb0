package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The desktop management server integration: whether its plugin is on (DC_SETTINGS PLUGIN_MODE) and
 * where announcements go (the server the integration keeps, as DCCommonUtil reads it); the connection
 * and key checks are DCBundlingUtil's.
 */
public class DCUtil {

    private static Logger logger = Logger.getLogger(DCUtil.class.getName());

    private static DCUtil instance = null;

    // The server's menus per user, fetched once and dropped when a session ends.
    private static final Map<Object, Object> DC_MENU_MAP = new ConcurrentHashMap<Object, Object>();

    public static synchronized DCUtil getInstance() {
        if (instance == null) {
            instance = new DCUtil();
        }
        return instance;
    }

    private static String setting(String name) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "DC_SETTINGS");
        } catch (Exception e) {
            logger.log(Level.FINE, "DC setting " + name + " not readable", e);
            return null;
        }
    }

    /** "true" when the desktop management plugin is on. */
    public static String getDCPluginOption() {
        return String.valueOf(Boolean.parseBoolean(setting("PLUGIN_MODE")));
    }

    public static void resetDCMenuMap() {
        DC_MENU_MAP.clear();
    }

    public Boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    public Boolean isDCSeverAndPluginEnabled() throws Exception {
        return DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
    }

    private HashMap<String, Object> request(String path, String method, String content) throws Exception {
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("url", DCAPIChannel.getInstance().getDCBaseURL() + path);
        details.put("requestType", method);
        if (content != null) {
            details.put("content", content);
            details.put("Content-Type", "application/json");
        }
        return details;
    }

    /** Whether the server answers at the URL the integration keeps (DCBundlingUtil does the work). */
    public boolean testDCConnection() {
        return DCBundlingUtil.getInstance().testDCConnection();
    }

    /** The server's answer to the key check ("true" when the key is valid); null when it cannot be asked. */
    public String requestValidateAPIKey() throws Exception {
        return DCBundlingUtil.getInstance().requestValidateAPIKey();
    }

    /** Sends an announcement change to the server (action: AddAnnouncement, DeleteAnnouncement ...). */
    public void addAnnouncementToDC(String action, Object announcement, Criteria criteria) throws Exception {
        if (!isDCSeverAndPluginEnabled()) {
            return;
        }
        JSONObject body = new JSONObject().put("action", action);
        if (announcement != null) {
            body.put("announcement", announcement);
        }
        if (criteria != null) {
            body.put("criteria", RelationalAPI.getInstance().getCriteriaString(criteria));
        }
        CommonUtil.getInstance().getResponseObject(request("/DCRequestServlet?action=announcement", "POST", body.toString()));
    }
}
