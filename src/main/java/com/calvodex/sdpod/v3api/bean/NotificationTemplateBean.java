package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template; "module" names the module it belongs to.
 */
public class NotificationTemplateBean extends EntityBeanObject {

    public String getModuleName() {
        Object module = opt("module");
        if (module instanceof org.json.JSONObject) {
            return ((org.json.JSONObject) module).optString("name", null);
        }
        return module == null || org.json.JSONObject.NULL.equals(module) ? null : module.toString();
    }
}
