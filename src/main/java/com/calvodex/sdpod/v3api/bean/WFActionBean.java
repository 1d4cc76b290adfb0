package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One action of a workflow rule. "type" names the action; the action's own settings sit under
 * the key of that kind (field_update_actions, notification_action, script_action, ...).
 */
public class WFActionBean extends EntityBeanObject {

    public String getActionType() {
        return isNull("type") ? null : optString("type");
    }

    public boolean getIsActive() {
        return optBoolean("is_active", true);
    }

    /** The field updates, each a bean naming its field in "name", as the request rule code reads them. */
    public JSONArray getFieldUpdateActions() {
        Object value = opt("field_update_actions");
        if (!(value instanceof JSONArray)) {
            return null;
        }
        JSONArray updates = (JSONArray) value;
        for (int i = 0; i < updates.length(); i++) {
            if (updates.opt(i) instanceof JSONObject && !(updates.opt(i) instanceof EntityBeanObject)) {
                updates.put(i, new EntityBeanObject(updates.getJSONObject(i)));
            }
        }
        return updates;
    }

    public WFNotificationBean getNotificationAction() {
        Object value = opt("notification_action");
        if (!(value instanceof JSONObject) || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof WFNotificationBean) {
            return (WFNotificationBean) value;
        }
        WFNotificationBean bean = new WFNotificationBean();
        bean.merge((JSONObject) value);
        put("notification_action", bean);
        return bean;
    }

    public JSONObject getScriptAction() {
        return optJSONObject("script_action");
    }

    public JSONObject getNegateAction() {
        return optJSONObject("negate_action");
    }

    public JSONObject getCustomFunctionAction() {
        return optJSONObject("custom_function_action");
    }

    public JSONObject getWebhookAction() {
        return optJSONObject("webhook_action");
    }
}
