package com.calvodex.sdpod.v3api.bean;

/**
 * A Zia AI module: one action (e.g. "approvalprediction") of one portal.
 */
public class AIModule extends EntityBeanObject {

    public String getAction() {
        return isNull("action") ? null : optString("action");
    }

    public String getName() {
        return isNull("name") ? null : optString("name");
    }

    public Boolean getActionEnabled() {
        return optBoolean("action_enabled", false);
    }

    public Long getPortalId() {
        return isNull("portal_id") ? null : optLong("portal_id");
    }
}
