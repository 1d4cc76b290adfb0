package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The record a workflow runs on, as it was before the operation (old) and as it is now (new).
 * Rule variables are paths into these: "status.name" reads the new record, "old.status.name" the
 * old one; an optional leading entity name ("request.subject") is skipped.
 */
public class EntityDOHolder implements VariableHolder {

    private static Logger logger = Logger.getLogger(EntityDOHolder.class.getName());

    private Entity entity;

    private EntityBeanObject oldEntityObject;

    private EntityBeanObject newEntityObject;

    public EntityDOHolder(Entity entity, JSONObject oldObj, JSONObject newObj) {
        this.entity = entity;
        this.oldEntityObject = toBean(oldObj);
        // a deleted record has no new state: rules and actions then see the record as it was
        this.newEntityObject = newObj == null || JSONObject.NULL.equals(newObj) ? this.oldEntityObject : toBean(newObj);
    }

    private EntityBeanObject toBean(JSONObject json) {
        if (json == null || JSONObject.NULL.equals(json)) {
            return null;
        }
        if (json instanceof EntityBeanObject) {
            return (EntityBeanObject) json;
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.merge(json);
        return bean;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityBeanObject getOldEntityObject() {
        return oldEntityObject;
    }

    public EntityBeanObject getNewEntityObject() {
        return newEntityObject;
    }

    public void setOldEntityObject(JSONObject oldObj) {
        this.oldEntityObject = toBean(oldObj);
    }

    public void setNewEntityObject(JSONObject newObj) {
        this.newEntityObject = toBean(newObj);
    }

    /**
     * The value at the variable's path. A path through an array (e.g. "assets.name") gives an
     * array of the values found in its elements. A missing value gives a BaseType holding null.
     */
    @Override
    public BaseType getValue(Variable variable) {
        String varName = variable.getName();
        String[] xpaths = varName.split("\\.");
        int pos = 0;
        boolean old = false;
        if (xpaths.length > 1 && (xpaths[0].equals("old") || xpaths[0].equals("new"))) {
            old = xpaths[0].equals("old");
            pos++;
        }
        if (xpaths.length > pos + 1 && entity != null && xpaths[pos].equals(entity.getName())) {
            pos++;
        }
        JSONObject source = old ? oldEntityObject : newEntityObject;
        if (source == null) {
            source = old ? newEntityObject : oldEntityObject;
        }
        StringBuilder fieldPath = new StringBuilder();
        for (int i = pos; i < xpaths.length; i++) {
            if (fieldPath.length() > 0) {
                fieldPath.append('.');
            }
            fieldPath.append(xpaths[i]);
        }
        Field field = null;
        try {
            field = entity == null ? null : APIFrameworkUtil.getFieldForXPath(entity, fieldPath.toString());
        } catch (Exception e) {
            logger.log(Level.FINE, "No field for " + fieldPath, e);
        }
        Object value = source == null ? null : readPath(source, xpaths, pos);
        if (value == null && source != null) {
            value = readLookupRecord(source, xpaths, pos);
        }
        return BaseType.getBaseType(value, field);
    }

    /**
     * A lookup held by its id alone (e.g. a priority given as {"id":4}) is read from its record
     * for its other fields ("priority.name").
     */
    private Object readLookupRecord(JSONObject source, String[] xpaths, int pos) {
        Field lookup = entity == null || xpaths.length < pos + 2 ? null : entity.getFieldByName(xpaths[pos]);
        Object ref = source.opt(xpaths[pos]);
        if (lookup == null || lookup.getRefEntity() == null || lookup.isChildEntity() || !(ref instanceof JSONObject) || ((JSONObject) ref).has(xpaths[pos + 1]) || ((JSONObject) ref).isNull("id")) {
            return null;
        }
        try {
            if (!(lookup.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler)) {
                return null;
            }
            EntityBeanObject record = ((DefaultEntityHandler) lookup.getRefEntity().getHandlerInstance()).get(Long.valueOf(((JSONObject) ref).get("id").toString()));
            return readPath(record, xpaths, pos + 1);
        } catch (Exception e) {
            logger.log(Level.FINE, "Cannot read the record of " + xpaths[pos], e);
            return null;
        }
    }

    private static Object readPath(Object current, String[] xpaths, int pos) {
        if (current == null || JSONObject.NULL.equals(current)) {
            return null;
        }
        if (pos >= xpaths.length) {
            return current;
        }
        if (current instanceof JSONObject) {
            return readPath(((JSONObject) current).opt(xpaths[pos]), xpaths, pos + 1);
        }
        if (current instanceof JSONArray) {
            JSONArray values = new JSONArray();
            JSONArray arr = (JSONArray) current;
            for (int i = 0; i < arr.length(); i++) {
                Object value = readPath(arr.opt(i), xpaths, pos);
                if (value instanceof JSONArray) {
                    for (int j = 0; j < ((JSONArray) value).length(); j++) {
                        values.put(((JSONArray) value).opt(j));
                    }
                } else if (value != null) {
                    values.put(value);
                }
            }
            return values;
        }
        return null;
    }
}
