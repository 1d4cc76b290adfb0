/*
 * Collects, per field key, a JSON array of the values that field may take, and renders them as a
 * flat result object with optional list_info and a single response_status. Callers add arrays with
 * addAllowedValues and may set paging info before getResultJSON is called.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an allowed_values call: for each field, the values it may take.
 */
public class AllowedValues extends EntityOrRelationshipResponse {

    private static Logger logger = Logger.getLogger(AllowedValues.class.getName());

    /**
     * Adding the same key again replaces its array.
     */
    private JSONObject allowedValues = new JSONObject();
    private ListInfo listInfo;
    private boolean hasMoreRows;

    public AllowedValues(String name) {
        super(name, false);
    }

    public void addAllowedValues(String key, JSONArray values) {
        allowedValues.put(key, values);
    }

    public void setListInfo(ListInfo listInfo, boolean hasMoreRows) {
        this.listInfo = listInfo;
        this.hasMoreRows = hasMoreRows;
    }

    public JSONObject getAllowedValuesAsJSON() {
        return allowedValues;
    }

    @Override
    public Object getData() {
        return allowedValues;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject result = new JSONObject();
        // Field keys go at the top level of the result, not under the response's name.
        for (String key : allowedValues.keySet()) {
            result.put(key, allowedValues.get(key));
        }
        if (listInfo != null) {
            // The count sums the entries of every field; for example, arrays of 3 and 2 values
            // give 5, and a key whose value is not an array adds nothing.
            int count = 0;
            for (String key : allowedValues.keySet()) {
                JSONArray arr = allowedValues.optJSONArray(key);
                count += arr == null ? 0 : arr.length();
            }
            result.put("list_info", listInfo.getResponseJSON(count, hasMoreRows, null));
        }
        // one status object for the call, as the server's own callers read it (a list's is an array)
        result.put("response_status", messages == null || messages.isEmpty() ? new EntityMessages().getResponseStatus() : messages.get(0).getResponseStatus());
        return result;
    }
}
