/*
 * Helpers for moving data to the cloud edition. One method calls the cloud API over HTTP through
 * CommonUtil, describing the request in a map (url, method, authorization, headers, content) and
 * parsing the text answer as JSON; the org-roles lookup is built on it. Two methods read records
 * from this installation's own v3 API through SDPAPIUtil and wrap the result as {entityName:
 * data}. One method filters out malformed mail addresses.
 */
package com.calvodex.servicedesk.optood.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPtoODMigrationUtil {

    private static Logger logger = Logger.getLogger(OPtoODMigrationUtil.class.getName());

    private static OPtoODMigrationUtil instance = null;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static synchronized OPtoODMigrationUtil getInstance() {
        if (instance == null) {
            instance = new OPtoODMigrationUtil();
        }
        return instance;
    }

    /**
     * Calls the cloud edition's API: input_data is sent (as a parameter of a GET, the body of
     * other methods) with the OAuth token; the answer as JSON (empty when there is none).
     */
    public JSONObject getResponseJSON(String url, String inputData, String accessToken, String method, Object headers, boolean multipart) throws Exception {
        HashMap<String, Object> details = new HashMap<String, Object>();
        // The method is compared ignoring case, so "get" is treated as GET.
        boolean get = "GET".equalsIgnoreCase(method);
        String fullUrl = url;
        if (inputData != null && get) {
            // A URL that already has a query gets "&": "x/api?a=1" becomes
            // "x/api?a=1&input_data=…", with the value URL-encoded as UTF-8.
            fullUrl = url + (url.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(inputData, "UTF-8");
        }
        details.put("url", fullUrl);
        details.put("requestType", method);
        details.put("authorization", "Zoho-oauthtoken " + accessToken);
        // Caller headers are used only when they are a Map; anything else, including null, gets
        // the v3 Accept header instead.
        details.put("headers", headers instanceof Map ? headers : new HashMap<String, String>() {{
            put("Accept", "application/vnd.manageengine.sdp.v3+json");
        }});
        if (inputData != null && !get) {
            // For methods other than GET, input_data goes in a form-encoded body instead of the
            // URL.
            details.put("content", "input_data=" + URLEncoder.encode(inputData, "UTF-8"));
            details.put("Content-Type", "application/x-www-form-urlencoded");
        }
        String response = (String) CommonUtil.getInstance().getResponseObject(details);
        // A null or blank answer gives an empty object so callers can use the opt methods; text
        // that is not JSON throws.
        if (response == null || response.trim().isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(response);
    }

    /** The cloud's organisation roles, name to role. */
    public JSONObject getODOrgRolesJSON(Map<String, String> odUrlMap) throws Exception {
        JSONObject roles = new JSONObject();
        // Asks for up to 1000 roles in one call; nothing here pages for more.
        JSONObject response = getResponseJSON(odUrlMap.get("ondemand_url") + "/api/v3/org_roles", "{\"list_info\":{\"row_count\":1000}}", odUrlMap.get("accessToken"), "GET", null, false);
        JSONArray list = response.optJSONArray("org_roles");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject role = list.getJSONObject(i);
            // Roles are keyed by name, so two roles with the same name leave only the later one.
            roles.put(role.optString("name"), role);
        }
        return roles;
    }

    /** The addresses that are well-formed mail addresses. */
    public JSONArray removeinvalidmailaddress(JSONArray addresses) {
        JSONArray valid = new JSONArray();
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            // Entries are converted to text and trimmed before the check, and a null entry becomes
            // empty, which fails.
            String address = addresses.optString(i, "").trim();
            if (EMAIL.matcher(address).matches()) {
                valid.put(address);
            } else {
                // Rejected addresses are only logged at FINE; valid ones keep their order.
                logger.log(Level.FINE, "Invalid mail address left out: {0}", address);
            }
        }
        return valid;
    }

    /**
     * This installation's own record (under its parent, when one is named), as its v3 API gives
     * it: {entityName: {...}}.
     */
    public JSONObject getResponseJSON(String entityName, Long id, String parentName, Long parentId, JSONObject input, Object transientValues, String apiFramework) throws Exception {
        NavigationInfo navigation = null;
        // The parent is used only when both its name and id are given; otherwise the record is
        // read at top level.
        if (parentName != null && parentId != null) {
            navigation = new NavigationInfo(Entity.getByName(parentName), parentId, null, null);
        }
        APIRequest request = SDPAPIUtil.invokeAPICall(entityName, id, EntityOperation.GET, input, navigation, true, null);
        Object data = request.er == null ? null : request.er.getData();
        // With no response or no data the entity maps to an empty object, for example {"request":
        // {}}.
        return new JSONObject().put(entityName, data == null ? new JSONObject() : data);
    }

    /** This installation's own record, as its v3 API gives it: {entityName: {...}}. */
    public JSONObject getResponseJSONViaOD(String entityName, Long id, Object parentName, Object parentId, JSONObject input, Object transientValues, boolean skipAuthorization) throws Exception {
        // Passes no navigation, so the record is read at top level.
        APIRequest request = SDPAPIUtil.invokeAPICall(entityName, id, EntityOperation.GET, input, null, true, null);
        Object data = request.er == null ? null : request.er.getData();
        return new JSONObject().put(entityName, data == null ? new JSONObject() : data);
    }
}
