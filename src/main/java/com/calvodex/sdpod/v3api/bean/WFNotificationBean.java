package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The notification settings of a workflow action: the template, the mode and the recipients.
 */
public class WFNotificationBean extends EntityBeanObject {

    public JSONObject getNotificationTemplate() {
        return optJSONObject("notification_template");
    }

    public Long getNotificationTemplateID() {
        JSONObject template = getNotificationTemplate();
        if (template == null || template.isNull("id")) {
            return null;
        }
        return Long.valueOf(template.get("id").toString());
    }
}
