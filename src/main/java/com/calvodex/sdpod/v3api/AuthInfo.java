package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

/**
 * What an authorisation check is about: the entity and operation as first asked (before any
 * mapping to a parent or a convenience operation), the parent path, the bean before an edit, and
 * for an allowed-values call the referring field.
 */
public class AuthInfo {

    private static Logger logger = Logger.getLogger(AuthInfo.class.getName());

    public Entity originalEntity;
    public EntityOperation originalEntityOperation;
    public NavigationInfo parentInfo;
    public EntityBeanObject oldBean;
    public String operationName;
    public Field referringField;
    public boolean isGetList = false;
    public boolean checkParent = true;
    public EntityOperation parentOpertionToCheck;
    private boolean fromLinks = false;

    public AuthInfo(Entity entity, EntityOperation operation) {
        this.originalEntity = entity;
        this.originalEntityOperation = operation;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }

    public void setFromLinks(boolean fromLinks) {
        this.fromLinks = fromLinks;
    }
}
