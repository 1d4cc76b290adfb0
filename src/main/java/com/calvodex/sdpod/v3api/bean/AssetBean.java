package com.calvodex.sdpod.v3api.bean;

/**
 * An asset; its owner is the "user" reference.
 */
public class AssetBean extends EntityBeanObject {

    public Long getUserID() {
        EntityBeanObject user = getEntityBeanObject("user");
        if (user == null || user.isNull("id")) {
            return null;
        }
        long id = user.optLong("id");
        return id == 0L ? null : id;
    }
}
