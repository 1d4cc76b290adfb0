/*
 * Builds the v2 answer as JSON text from a map of detail fields and a status. A single shared
 * instance is created on the first call to getInstance.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPIJSONUtil {

    private static Logger logger = Logger.getLogger(SDPAPIJSONUtil.class.getName());

    private static SDPAPIJSONUtil instance = null;

    public static synchronized SDPAPIJSONUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIJSONUtil();
        }
        return instance;
    }

    /**
     * The v2 answer as JSON text: {"operation": {"result": {"status": .., "message": ..},
     * "Details": {field: value, ...}}}.
     */
    public String getJSONResponseString(LinkedHashMap details, String status) {
        JSONObject detailsJSON = new JSONObject();
        if (details != null) {
            for (Object entry : details.entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                // A null value is written as an empty string, so every key of the map still
                // appears in Details; each key becomes its String.valueOf text.
                detailsJSON.put(String.valueOf(field.getKey()), field.getValue() == null ? "" : field.getValue());
            }
        }
        // The message only tells whether a map was given, so an empty but non-null map still reads
        // as fetched.
        JSONObject result = new JSONObject().put("status", status).put("message", details == null ? "No details" : "Request details fetched");
        return new JSONObject().put("operation", new JSONObject().put("result", result).put("Details", detailsJSON)).toString();
    }
}
