/*
 * Reads an SLA association's default flag and template reference and writes its user group count.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An association of a service template with an SLA.
 */
public class SCTemplateSLAAssociationBean extends EntityBeanObject {

    /**
     * A missing or JSON-null flag reads as false.
     */
    public Boolean getIsDefaultSla() {
        return isNull("is_default_sla") ? Boolean.FALSE : optBoolean("is_default_sla");
    }

    public EntityBeanObject getTemplate() {
        return getEntityBeanObject("template");
    }

    public void setUserGroupsCount(String count) {
        put("user_groups_count", count);
    }
}
