package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow rule (business rule, custom trigger, timer rule): its group, criteria, events and
 * actions.
 */
public class WFRuleBean extends EntityBeanObject {

    public JSONObject getRuleGroup() {
        Object group = opt("group");
        return group instanceof JSONObject ? (JSONObject) group : null;
    }

    public String getRuleType() {
        return isNull("type") ? null : optString("type");
    }

    public String getModuleType() {
        return isNull("module_type") ? null : optString("module_type");
    }

    public JSONArray getActions() {
        Object actions = opt("actions");
        return actions instanceof JSONArray ? (JSONArray) actions : null;
    }

    /**
     * The rule's criteria as an array (a single criterion object is wrapped); null when none.
     */
    public JSONArray getCriteria() {
        Object criteria = opt("criteria");
        if (criteria instanceof JSONArray) {
            return (JSONArray) criteria;
        }
        if (criteria instanceof JSONObject && !JSONObject.NULL.equals(criteria)) {
            return new JSONArray().put(criteria);
        }
        return null;
    }

    public void setCriteria(Object criteria) {
        put("criteria", criteria == null ? JSONObject.NULL : criteria);
    }

    public JSONArray getEvents() {
        Object events = opt("events");
        return events instanceof JSONArray ? (JSONArray) events : null;
    }

    public boolean isSubRule() {
        return "sub_rule".equals(getRuleType()) || optBoolean("is_sub_rule", false);
    }
}
