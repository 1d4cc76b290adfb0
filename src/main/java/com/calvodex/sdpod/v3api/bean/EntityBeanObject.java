package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of an entity held as JSON. Nested reference objects are turned into the bean of the
 * referred entity the first time they are read through getEntityBeanObject.
 */
public class EntityBeanObject extends JSONObject implements Cloneable {

    private static Logger logger = Logger.getLogger(EntityBeanObject.class.getName());

    private transient Entity entity = null;

    private transient String entityOrRelationName = null;

    private transient boolean trackUserGivenKeys = false;

    private transient Set<String> userGivenKeys = new LinkedHashSet<>();

    private transient boolean partialObject = false;

    private transient boolean readOnly = false;

    private transient Map<String, Object> transientValues = new HashMap<>();

    private transient Map<String, EntityBeanObject> parentObjects = new HashMap<>();

    public EntityBeanObject() {
        super();
    }

    public EntityBeanObject(JSONObject json) {
        super();
        merge(json);
    }

    public EntityBeanObject(String jsonString) {
        this(new JSONObject(jsonString));
    }

    /**
     * A new, empty bean of the class the entity defines for its records.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        if (entity == null) {
            return new EntityBeanObject();
        }
        EntityBeanObject bean = entity.getNewBeanObject();
        if (bean == null) {
            bean = new EntityBeanObject();
        }
        bean.setEntity(entity);
        return bean;
    }

    /**
     * A new bean of the entity holding a copy of the given JSON's keys, e.g. a maintenance bean
     * viewed as a request bean.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        EntityBeanObject bean = getNewBeanObject(entity);
        bean.merge(json);
        return bean;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * The name of the entity (or relation) this bean holds a record of; null when not known.
     */
    public String getEntityOrRelationName() {
        if (entityOrRelationName != null) {
            return entityOrRelationName;
        }
        return entity == null ? null : entity.getName();
    }

    public void setEntityOrRelationName(String entityOrRelationName) {
        this.entityOrRelationName = entityOrRelationName;
        if (this.entity == null && entityOrRelationName != null) {
            this.entity = Entity.getByName(entityOrRelationName);
        }
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /**
     * A partial object holds only some of the record's fields, e.g. those given in an update.
     */
    public boolean isPartialObject() {
        return partialObject;
    }

    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    public void markreadonly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public EntityBeanObject getParentObject(String parentEntityName) {
        return parentObjects.get(parentEntityName);
    }

    public void setParentObject(String parentEntityName, EntityBeanObject parentBean) {
        parentObjects.put(parentEntityName, parentBean);
    }

    /**
     * A date or date-time field's milliseconds: the "value" of its object, or the plain number.
     */
    public Long getDateTimeValue(String attributeName) {
        Object value = opt(attributeName);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        if (value == null || JSONObject.NULL.equals(value) || value.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.toString());
    }

    public void setDateTimeValue(String attributeName, Long millis) {
        if (millis == null) {
            put(attributeName, JSONObject.NULL);
        } else {
            put(attributeName, new JSONObject().put("value", millis.toString()));
        }
    }

    public Long getId() {
        Object id = opt("id");
        if (id == null || JSONObject.NULL.equals(id) || id.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(id.toString());
    }

    public void setId(Long id) {
        put("id", id == null ? JSONObject.NULL : id.toString());
    }

    @Override
    public JSONObject put(String key, Object value) {
        if (trackUserGivenKeys) {
            userGivenKeys.add(key);
        }
        return super.put(key, value);
    }

    public void trackUserGivenJSONKeys(boolean track) {
        this.trackUserGivenKeys = track;
    }

    public boolean isTrackingUserGivenJSONKeys() {
        return trackUserGivenKeys;
    }

    public List<String> getTrackedJSONKeys() {
        return new ArrayList<>(userGivenKeys);
    }

    public List<String> getUserGivenJSONKeys() {
        return new ArrayList<>(userGivenKeys);
    }

    public boolean isUserGivenKey(String key) {
        return userGivenKeys.contains(key);
    }

    public void addUserGivenField(String fieldName) {
        userGivenKeys.add(fieldName);
    }

    public boolean isUserGivenField(String fieldName) {
        return userGivenKeys.contains(fieldName);
    }

    public void clearUserGivenJSONKeys() {
        userGivenKeys.clear();
    }

    /**
     * Copies every key of the given object onto this bean, replacing the values held.
     */
    public EntityBeanObject merge(JSONObject json) {
        if (json == null || JSONObject.NULL.equals(json)) {
            return this;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, json.opt(key));
        }
        return this;
    }

    /**
     * The nested object under the given key as a bean; null when it is missing or a JSON null.
     */
    public EntityBeanObject getEntityBeanObject(String attributeName) {
        Object value = opt(attributeName);
        if (value == null || JSONObject.NULL.equals(value) || !(value instanceof JSONObject)) {
            return null;
        }
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        EntityBeanObject bean = getBeanForAttribute(attributeName);
        bean.merge((JSONObject) value);
        // stored back so that later changes go to the object this bean holds
        super.put(attributeName, bean);
        return bean;
    }

    public EntityBeanObject getEntityBeanObject(Field field) {
        return getEntityBeanObject(field.getName());
    }

    private EntityBeanObject getBeanForAttribute(String attributeName) {
        try {
            if (entity != null) {
                Field field = EntityFields.getFieldByName(entity, attributeName);
                if (field != null && field.getRefEntity() != null) {
                    return getNewBeanObject(field.getRefEntity());
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "No bean class for " + attributeName, e);
        }
        return new EntityBeanObject();
    }

    public boolean has(Field field) {
        return field != null && has(field.getName());
    }

    /**
     * A missing key gives null, as the beans' callers expect (JSONObject's get throws).
     */
    @Override
    public Object get(String key) {
        return opt(key);
    }

    public Object get(Field field) {
        return field == null ? null : opt(field.getName());
    }

    public String optString(Field field) {
        return optString(field.getName());
    }

    public JSONObject getJSONObject(Field field) {
        return getJSONObject(field.getName());
    }

    public JSONArray getJSONArray(Field field) {
        return getJSONArray(field.getName());
    }

    // a field of a group (closure_info's closure_comments) is kept inside its group's object
    public Object remove(Field field) {
        JSONObject group = field == null || field.getGroupName() == null ? null : optJSONObject(field.getGroupName());
        if (group != null && group.has(field.getName())) {
            return group.remove(field.getName());
        }
        return field == null ? null : remove(field.getName());
    }

    public boolean isNull(Field field) {
        return isNull(field.getName());
    }

    public void put(Field field, Object value) {
        put(field.getName(), value);
    }

    /**
     * A deep copy of the same bean class; nested objects and arrays are copied too.
     */
    @Override
    public Object clone() {
        EntityBeanObject copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            copy = new EntityBeanObject();
        }
        copy.entity = this.entity;
        copy.entityOrRelationName = this.entityOrRelationName;
        copy.partialObject = this.partialObject;
        copy.userGivenKeys.addAll(this.userGivenKeys);
        copy.transientValues.putAll(this.transientValues);
        copy.parentObjects.putAll(this.parentObjects);
        Iterator<String> keys = keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.putOnly(key, copyValue(opt(key)));
        }
        return copy;
    }

    private void putOnly(String key, Object value) {
        super.put(key, value);
    }

    private static Object copyValue(Object value) {
        if (value instanceof EntityBeanObject) {
            return ((EntityBeanObject) value).clone();
        }
        if (value instanceof JSONObject) {
            return new JSONObject(value.toString());
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(copyValue(source.opt(i)));
            }
            return copy;
        }
        return value;
    }
}
