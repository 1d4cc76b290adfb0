package com.calvodex.sdpod.v3api.util;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom triggers of tasks and projects: the triggers of an operation run through the action
 * plugin, with the criteria of each matched on the record's JSON.
 */
public class CustomTriggerUtil {

    private static Logger logger = Logger.getLogger(CustomTriggerUtil.class.getName());

    /** Trigger ids of task and project events beyond add/edit/delete. */
    public static final String TRIGGERED_OPERATION = "12";
    public static final String CLOSE_OPERATION = "13";

    private static CustomTriggerUtil instance = null;

    public static synchronized CustomTriggerUtil getInstance() {
        if (instance == null) {
            instance = new CustomTriggerUtil();
        }
        return instance;
    }

    public void invokeCustomTrigger(String module, String operation, JSONObject oldJSON, JSONObject newJSON, String additionalEntity, JSONObject additionalEntityJSON) throws Exception {
        invokeCustomTrigger(module, operation, oldJSON, newJSON, null, additionalEntity, additionalEntityJSON);
    }

    /** Runs the custom triggers of the module's operation (Add, Edit, Delete, Triggered, Close ...) on the record. */
    public void invokeCustomTrigger(String module, String operation, JSONObject oldJSON, JSONObject newJSON, Map<String, FieldDiff> differingValues, String additionalEntity, JSONObject additionalEntityJSON) throws Exception {
        JSONObject record = newJSON != null ? newJSON : oldJSON;
        Long entityId = record == null || !record.has("id") ? null : Long.valueOf(record.get("id").toString());
        JSONObject newData = newJSON == null ? null : new JSONObject(newJSON.toString());
        if (newData != null && additionalEntity != null && additionalEntityJSON != null) {
            newData.put(additionalEntity, additionalEntityJSON);
        }
        try {
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, null, entityId, operation, module, oldJSON, newData, differingValues);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Custom triggers of " + module + " " + operation + " failed", e);
        }
    }

    /** The trigger ids of task and project events: "Triggered" and "Close" besides the common ones. */
    public void addTriggerIds(String module, String trigger, ArrayList triggerIDS, Map<String, FieldDiff> differingValues) {
        if ("Triggered".equalsIgnoreCase(trigger)) {
            triggerIDS.add(TRIGGERED_OPERATION);
        } else if ("Close".equalsIgnoreCase(trigger)) {
            triggerIDS.add(CLOSE_OPERATION);
        } else if (differingValues != null && differingValues.containsKey("status")) {
            triggerIDS.add(CLOSE_OPERATION);
        }
    }

    /** Whether the record matches the criteria (an empty criteria matches every record). */
    public boolean checkrule(Object criteriaJSON, JSONObject record, String module) throws Exception {
        if (criteriaJSON == null || JSONObject.NULL.equals(criteriaJSON) || (criteriaJSON instanceof JSONArray && ((JSONArray) criteriaJSON).length() == 0)) {
            return true;
        }
        Entity entity = Entity.getByName(module);
        EntityRuleValidator validator = new EntityRuleValidator(entity, null);
        Rule rule = criteriaJSON instanceof JSONArray ? RuleParser.getRule((JSONArray) criteriaJSON, validator) : RuleParser.getRule(criteriaJSON instanceof JSONObject ? (JSONObject) criteriaJSON : new JSONObject(criteriaJSON.toString()), validator);
        return rule.evaluate(new EntityDOHolder(entity, null, record));
    }

    /** A form's values keyed by the module's API field names, lookups as objects with an id. */
    public JSONObject replaceValuesWithJSON(String module, JSONObject formJSON) throws Exception {
        Entity entity = Entity.getByName(module);
        JSONObject result = new JSONObject();
        for (String key : formJSON.keySet()) {
            Object value = formJSON.get(key);
            Field field = entity == null ? null : entity.getFieldByName(key);
            if (field != null && field.getRefEntity() != null && value != null && !JSONObject.NULL.equals(value) && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                value = new JSONObject().put("id", value.toString());
            }
            result.put(key, value);
        }
        return result;
    }
}
