package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.logging.Logger;

/**
 * Where a sub-entity is reached from: the parent entity and id, the parent's field leading to the
 * sub-entity, and the parent's own navigation info (for deeper paths).
 */
public class NavigationInfo {

    private static Logger logger = Logger.getLogger(NavigationInfo.class.getName());

    private Entity parentEntity;
    private Long parentId;
    private Field refField;
    private NavigationInfo grandParentInfo;
    private com.calvodex.sdpod.v3api.bean.EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /** The parent's record, read once (without checks) when first asked for. */
    public com.calvodex.sdpod.v3api.bean.EntityBeanObject getParentBean() throws Exception {
        if (parentBean == null && parentEntity != null && parentId != null && parentEntity.getHandlerInstance() instanceof com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) {
            parentBean = ((com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
        }
        return parentBean;
    }

    public void setParentBean(com.calvodex.sdpod.v3api.bean.EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** The id of the named entity (or an entity extending it) anywhere up the path, or null. */
    public Long getEntityIdInPath(String entityName) {
        Entity named = Entity.getByName(entityName);
        NavigationInfo info = this;
        while (info != null) {
            Entity e = info.getParentEntity();
            if (e != null && (e.getName().equals(entityName) || (named != null && e.isDescendantOf(named)))) {
                return info.getParentId();
            }
            info = info.getGrandParentInfo();
        }
        return null;
    }

    /** The path of the parent, e.g. /requests/5 or /requests/5/tasks/7. */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        if (grandParentInfo != null) {
            path.append(grandParentInfo.getPath());
            if (grandParentInfo.getRefField() != null) {
                path.append('/').append(grandParentInfo.getRefField().getName());
            }
        } else if (parentEntity != null) {
            path.append(parentEntity.getPath());
        }
        if (parentId != null) {
            path.append('/').append(parentId);
        }
        return path.toString();
    }

    /** The path the navigation stands for, e.g. /requests/5/worklogs (callers pass it on as a path). */
    @Override
    public String toString() {
        return getPath() + (refField == null ? "" : "/" + refField.getName());
    }
}
