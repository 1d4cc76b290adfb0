package com.calvodex.sdpod.v3api.utils.customfunction;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Custom functions: scripts an administrator defines, kept as records of the "custom_function"
 * entity, run by the script service the product is set up with.
 */
public class CustomFunctionUtil {

    private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

    /** The custom function of the id; 4001 when there is none. */
    public static JSONObject getCustomFunctionByID(Long functionId) throws Exception {
        EntityBeanObject function = Entity.getByName("custom_function") == null ? null : SDPAPIUtil.getEntityBeanObject("custom_function", functionId);
        if (function == null) {
            throw new SDPAPIException(4001, "custom_function");
        }
        return function;
    }

    /**
     * Runs the function's script on the input; the result holds the script's "output". The
     * script runs in the script service named in the function ("script_service_url").
     */
    public static JSONObject executeScript(Long functionId, JSONObject input) throws Exception {
        JSONObject function = getCustomFunctionByID(functionId);
        String serviceUrl = function.optString("script_service_url", null);
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            throw new SDPAPIException(4002, "custom_function");
        }
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(serviceUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject().put("script", function.opt("function_content")).put("input", input);
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = conn.getInputStream()) {
            JSONObject result = new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            if (!result.has("output")) {
                result = new JSONObject().put("output", result);
            }
            return result;
        }
    }
}
