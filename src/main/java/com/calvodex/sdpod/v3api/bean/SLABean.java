package com.calvodex.sdpod.v3api.bean;

/**
 * An SLA; a service SLA is one whose "is_service_sla" is true.
 */
public class SLABean extends EntityBeanObject {

    public boolean isServiceSLA() {
        return optBoolean("is_service_sla", false);
    }

    public void setAssociatedTmplCount(String count) {
        put("associated_templates_count", count);
    }
}
