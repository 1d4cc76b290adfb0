package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Util {

    private static Logger logger = Logger.getLogger(SDPAPIV2Util.class.getName());

    private static SDPAPIV2Util instance = null;

    public static synchronized SDPAPIV2Util getInstance() {
        if (instance == null) {
            instance = new SDPAPIV2Util();
        }
        return instance;
    }

    /**
     * The object or array with every null value (at any depth) given as an empty string, for
     * display; null itself gives an empty string.
     */
    public Object validateJsonAttributeValue(Object json) {
        return validateValue(json);
    }

    private Object validateValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            JSONObject result = new JSONObject();
            for (String key : json.keySet()) {
                result.put(key, validateValue(json.opt(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < json.length(); i++) {
                result.put(validateValue(json.opt(i)));
            }
            return result;
        }
        return value;
    }

    /**
     * A call of the v3 API from within: the path is the list of {"entity", "id"} from the outermost
     * parent in; the operation (GET, GET_ALL, ADD, UPDATE, DELETE) is done on the last; the answer
     * is the v3 response JSON.
     */
    public JSONObject makeInternalAPIV3Call(String operation, LinkedList path, JSONObject input) throws Exception {
        NavigationInfo parent = null;
        Iterator it = path.iterator();
        Map last = null;
        while (it.hasNext()) {
            Map step = (Map) it.next();
            if (it.hasNext()) {
                Object id = step.get("id");
                parent = new NavigationInfo(Entity.getByName((String) step.get("entity")), id == null ? null : Long.valueOf(id.toString()), null, parent);
            } else {
                last = step;
            }
        }
        if (last == null) {
            throw new IllegalArgumentException("No entity to call");
        }
        EntityOperation entityOperation;
        if ("GET_ALL".equals(operation) || "GET".equals(operation)) {
            entityOperation = EntityOperation.GET;
        } else {
            entityOperation = EntityOperation.valueOf(operation);
        }
        Object id = "GET_ALL".equals(operation) ? null : last.get("id");
        APIRequest request = SDPAPIUtil.invokeAPICall((String) last.get("entity"), id == null ? null : Long.valueOf(id.toString()), entityOperation, input, parent, false, null);
        JSONObject result = new APIResult(request.er).getResultJSON();
        // an internal call that succeeded says so in its first message, with status code 200
        JSONObject status = result.optJSONObject("response_status");
        if (status != null && "success".equals(status.optString("status")) && !status.has("messages")) {
            status.put("messages", new JSONArray().put(new JSONObject().put("status_code", "200").put("type", "success")));
        }
        return result;
    }

    /** The input of a v2 call as a request wrapper: each field a parameter, the form under "SDPAPIForm". */
    public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm) {
        Map parameters = new HashMap();
        if (inputMap != null) {
            for (Object entry : inputMap.entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                Object value = field.getValue();
                parameters.put(field.getKey(), value instanceof JSONArray ? toStringArray((JSONArray) value) : new String[]{String.valueOf(value)});
            }
        }
        SDRequestWrapper wrapper = new SDRequestWrapper(parameters);
        wrapper.setAttribute("SDPAPIForm", apiForm);
        return wrapper;
    }

    private String[] toStringArray(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = String.valueOf(array.opt(i));
        }
        return values;
    }
}
