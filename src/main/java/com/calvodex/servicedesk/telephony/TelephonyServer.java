/*
 * Sends call-control requests to the telephony server as JSON POSTs. Each public method builds a
 * small JSON body and hands it to post. post reads SERVER_URL from the Telephony settings on every
 * call, joins it with the path and passes the request to CommonUtil. Nothing is cached, so a
 * changed setting takes effect on the next request.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The telephony server (the PBX's call-control service), reached over HTTP at the URL of the
 * Telephony service's settings (SERVER_URL); SERVER_TYPE names the kind of server.
 */
public class TelephonyServer {

    private static Logger logger = Logger.getLogger(TelephonyServer.class.getName());

    private static TelephonyServer instance = null;

    public static synchronized TelephonyServer getInstance() {
        if (instance == null) {
            instance = new TelephonyServer();
        }
        return instance;
    }

    /**
     * Returns null instead of throwing, so callers treat an unreadable setting the same as an
     * absent one.
     */
    private String setting(String name) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "Telephony");
        } catch (Exception e) {
            logger.log(Level.FINE, "Telephony setting " + name + " not readable", e);
            return null;
        }
    }

    public Boolean isAvaya() {
        // Compared case-insensitively and false when SERVER_TYPE is missing, since
        // equalsIgnoreCase(null) is false.
        return "avaya".equalsIgnoreCase(setting("SERVER_TYPE"));
    }

    private String post(String path, JSONObject body) {
        String serverUrl = setting("SERVER_URL");
        // With no URL the request is dropped and null returned, so callers get no response instead
        // of an exception.
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            logger.log(Level.WARNING, "No telephony server configured; {0} not sent", path);
            return null;
        }
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("url", serverUrl.replaceAll("/+$", "") + path);
        details.put("requestType", "POST");
        details.put("Content-Type", "application/json");
        details.put("content", body.toString());
        return (String) CommonUtil.getInstance().getResponseObject(details);
    }

    /** The service desk's listener asks the server for call events. */
    public void registerListener() {
        post("/listeners", new JSONObject().put("listener", "servicedesk"));
    }

    public void deRegisterExtension(String extension) {
        post("/extensions/deregister", new JSONObject().put("extension", extension));
    }

    /** A call from the technician's extension to the number the job names ("from", "to"). */
    public void handleOutgoingCall(JSONObject jobInput, boolean fromJob) {
        JSONObject call = new JSONObject();
        call.put("from", jobInput.opt("from"));
        call.put("to", jobInput.opt("to"));
        call.put("entity", jobInput.opt("entity"));
        call.put("entity_id", jobInput.opt("entity_id"));
        // The response is null when no server URL is set; it is only logged.
        String response = post("/calls", call);
        logger.log(Level.INFO, "Outgoing call requested ({0}): {1}", new Object[]{fromJob ? "job" : "user", response});
    }
}
