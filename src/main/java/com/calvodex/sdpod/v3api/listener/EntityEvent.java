package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;
import java.util.logging.Logger;

/**
 * An add, edit or delete of one record, as the listeners see it: the request, the record before
 * (read only) and after, the fields that differ, and the messages of the operation.
 */
public class EntityEvent {

    private static Logger logger = Logger.getLogger(EntityEvent.class.getName());

    private EventType type;
    public APIRequest request;
    public EntityBeanObject old_ro_beanobj;
    public EntityBeanObject new_beanobj;
    public Map<String, FieldDiff> differingValues;
    private EntityMessages entityMessages;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages entityMessages) {
        this.type = type;
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
        this.differingValues = differingValues;
        this.entityMessages = entityMessages;
    }

    public EventType getType() {
        return type;
    }

    public Entity getEntity() {
        return request.entity;
    }

    public NavigationInfo getNavigationInfo() {
        return request.navigationInfo;
    }

    public EntityMessages getEntityMessages() {
        return entityMessages;
    }

    public EntityOperation getEntityOperation() {
        return EntityOperation.valueOf(type.name());
    }

    /** The id of the record: of the new record, else of the old. */
    public Long getEntityId() {
        if (new_beanobj != null && new_beanobj.getId() != null) {
            return new_beanobj.getId();
        }
        if (old_ro_beanobj != null && old_ro_beanobj.getId() != null) {
            return old_ro_beanobj.getId();
        }
        return request.inputData != null ? request.inputData.getCurrentEntityID() : request.entityId;
    }
}
