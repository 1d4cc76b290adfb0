/*
 * Helpers shared by the release API, kept in a lazily created singleton. A static map names the
 * convenience operations a stage handler carries out, and handleLinks uses that map to withhold
 * those operations once a release is in the close stage. The per-stage factories follow the
 * ReleaseStages declaration order and build one ReleaseBaseHandler or ReleaseBaseValidator for
 * each stage. Records are fetched through SDPAPIUtil.invokeAPICall. Warnings are attached to the
 * response of the request that APIContext currently holds.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAPIUtil {

    private static Logger logger = Logger.getLogger(ReleaseAPIUtil.class.getName());

    /**
     * This stays null until the first call to getInstance.
     */
    private static ReleaseAPIUtil instance = null;

    // The release convenience operations that a stage handler carries out: operation to stage.
    public static final Map<String, String> CONV_OPER_TO_HANDLER_MAP;

    static {
        // Both operations map to the close stage. ReleaseBaseHandler.handleconvenienceOperation
        // then tells them apart by the status it sets: cancelled for cancel, completed for
        // anything else.
        Map<String, String> map = new HashMap<String, String>();
        map.put("close", ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
        map.put("cancel", ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
        // The map is wrapped read-only, so no caller can change this shared static map.
        CONV_OPER_TO_HANDLER_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The method is synchronized, so simultaneous first calls create only one instance, and every
     * later call returns that same object.
     */
    public static synchronized ReleaseAPIUtil getInstance() {
        if (instance == null) {
            instance = new ReleaseAPIUtil();
        }
        return instance;
    }

    /** The lists joined in order into one. */
    public static List<String> concatenateList(List<List<String>> lists) {
        // Null lists are skipped and duplicates are kept. For example, [[a, b], null, [b]] gives
        // [a, b, b].
        List<String> joined = new ArrayList<String>();
        for (List<String> list : lists) {
            if (list != null) {
                joined.addAll(list);
            }
        }
        return joined;
    }

    /** One handler per stage, in stage order, keyed by the stage's internal name. */
    public LinkedHashMap<String, ReleaseBaseHandler> getStageHandlers() {
        // LinkedHashMap keeps the enum's declaration order, from submission through close with
        // common last. Each call builds new handlers.
        LinkedHashMap<String, ReleaseBaseHandler> handlers = new LinkedHashMap<String, ReleaseBaseHandler>();
        for (ReleaseAdminUtil.ReleaseStages stage : ReleaseAdminUtil.ReleaseStages.values()) {
            handlers.put(stage.getInternalName(), new ReleaseBaseHandler(stage.getInternalName()));
        }
        return handlers;
    }

    /**
     * Built the same way as getStageHandlers: one new validator per stage, keyed by internal name
     * in enum order.
     */
    public LinkedHashMap<String, ReleaseBaseValidator> getStageValidators() {
        LinkedHashMap<String, ReleaseBaseValidator> validators = new LinkedHashMap<String, ReleaseBaseValidator>();
        for (ReleaseAdminUtil.ReleaseStages stage : ReleaseAdminUtil.ReleaseStages.values()) {
            validators.put(stage.getInternalName(), new ReleaseBaseValidator(stage.getInternalName()));
        }
        return validators;
    }

    /** The first record of the entity that meets the rule's criteria, or null. */
    public EntityBeanObject getEntityBeanObjectFor(String entityName, Rule rule) throws Exception {
        // A row_count of 1 asks the list call for a single record. With no rule, or a rule without
        // criteria, the first record of the unfiltered list is returned.
        JSONObject listInfo = new JSONObject().put("row_count", 1);
        if (rule != null && rule.getCriteriaJSON() != null) {
            listInfo.put("search_criteria", rule.getCriteriaJSON());
        }
        APIRequest request = SDPAPIUtil.invokeAPICall(entityName, new JSONObject().put("list_info", listInfo), EntityOperation.GET);
        // The response data may be a JSONArray, a JSONObject[] or a single JSONObject, and each
        // shape is handled. No response, an empty list or any other type gives null.
        Object data = request.er == null ? null : request.er.getData();
        if (data instanceof JSONArray) {
            JSONArray list = (JSONArray) data;
            return list.length() == 0 ? null : new EntityBeanObject(list.getJSONObject(0));
        }
        if (data instanceof JSONObject[]) {
            JSONObject[] list = (JSONObject[]) data;
            return list.length == 0 ? null : new EntityBeanObject(list[0]);
        }
        return data instanceof JSONObject ? new EntityBeanObject((JSONObject) data) : null;
    }

    /** A warning (message key, with its arguments) in the response of the current API call. */
    public void addWarningMessage(String messageKey, int statusCode, Object args) {
        // With no request in context, or a request that has no response, the warning is only
        // logged and then dropped.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null || apiRequest.er == null) {
            logger.log(Level.INFO, "Warning outside an API call: {0}", messageKey);
            return;
        }
        EntityMessages messages = new EntityMessages();
        // An Object[] is passed through as it is, a single value is wrapped in a one-element
        // array, and null stays null. For example, args "x" becomes {"x"}.
        messages.addLocalizedMesasge(MessageType.WARNING, messageKey, args instanceof Object[] ? (Object[]) args : (args == null ? null : new Object[]{args}));
        apiRequest.er.addMessages(messages);
    }

    /**
     * The _links of a release: the stage operations (close, cancel) are offered to an authorised
     * user while the release is not closed.
     */
    public boolean handleLinks(AuthInfo info, EntityBeanObject releaseBean, APIRequest apiRequest, boolean isAuthorized) throws Exception {
        // An unauthorised user or a missing release gets no links at all.
        if (!isAuthorized || releaseBean == null) {
            return false;
        }
        EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
        // The stage's internal_name is preferred, and its display name is used when internal_name
        // is absent.
        String current = stage == null ? null : stage.optString("internal_name", stage.optString("name", null));
        // Close and cancel are withheld only when the stage name equals close, ignoring case, so a
        // release with no stage is still offered them. Any operation outside the map is allowed
        // here.
        if (CONV_OPER_TO_HANDLER_MAP.containsKey(info.operationName)) {
            return !ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equalsIgnoreCase(current);
        }
        return true;
    }
}
