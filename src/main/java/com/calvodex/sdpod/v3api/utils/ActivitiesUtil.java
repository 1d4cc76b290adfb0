/*
 * Serves a record's activity list by running the "history" convenience GET on the record's module
 * and renaming the resulting list to "activities". When that call does not produce a list, an
 * empty activities list is returned carrying the call's first message, instead of the history
 * call's own response.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activities of a record: its history, as a list.
 */
public class ActivitiesUtil {

    private static Logger logger = Logger.getLogger(ActivitiesUtil.class.getName());

    private static ActivitiesUtil instance = null;

    public static synchronized ActivitiesUtil getInstance() {
        if (instance == null) {
            instance = new ActivitiesUtil();
        }
        return instance;
    }

    /** input: {"module": "request", "id": ..., "list_info": {...}}. */
    public ListResponse getActivityList(JSONObject inputJson, Boolean fromClient) throws Exception {
        // The module defaults to "request" when absent.
        String module = inputJson.optString("module", "request");
        if (!inputJson.has("id")) {
            throw new SDPAPIException(4012, "id");
        }
        Long id = Long.valueOf(inputJson.get("id").toString());
        // A missing list_info, or one that is not an object, is sent as an empty object.
        JSONObject input = new JSONObject().put("list_info", inputJson.optJSONObject("list_info") == null ? new JSONObject() : inputJson.getJSONObject("list_info"));
        // A null fromClient is treated as false for both flags derived from it.
        APIRequest history = SDPAPIUtil.invokeConvenienceOperation(module, id, null, EntityOperation.GET, input, null, "history", null, !Boolean.TRUE.equals(fromClient), false, false, false, null, Boolean.TRUE.equals(fromClient));
        if (history.er instanceof ListResponse) {
            ListResponse lr = (ListResponse) history.er;
            lr.setName("activities");
            return lr;
        }
        // Only the first message of the response is kept; with no response, or no messages, an
        // empty EntityMessages is used.
        EntityMessages em = history.er == null || history.er.getMessages() == null ? new EntityMessages() : history.er.getMessages().get(0);
        return new ListResponse("activities", new JSONArray(), new ListInfo(), em, 0, false);
    }
}
