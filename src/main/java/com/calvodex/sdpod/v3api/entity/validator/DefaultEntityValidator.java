package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks of a record before it is written: mandatory fields, lookups given by name, and the checks
 * an entity adds by overriding the hooks.
 */
public class DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(DefaultEntityValidator.class.getName());

    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Lookups given by name (or other unique field) get their id; unknown ones fail with 4001. */
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        EntityBeanUtil.checkAndFillRefEntityIDs(entity, oldBean, newBean, apiRequest);
    }

    /** Checks and changes of the new record against the old; none by default. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

    /**
     * Mandatory fields must have a value on add and may not be cleared on edit (4012); then the
     * entity's field checks and pre-processing run.
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        for (Field field : entity.getFields()) {
            if (!field.isMandatory()) {
                continue;
            }
            boolean adding = apiRequest.operation == EntityOperation.ADD;
            if ((adding || diff.containsKey(field.getName())) && isEmpty(currentBean.opt(field.getName()))) {
                throw new SDPAPIException(4012, field.getName());
            }
        }
        boolean valid = doFieldValidation(diff, apiRequest, currentBean);
        // an add has no diff to pre-process against
        preProcess(apiRequest.operation == EntityOperation.ADD ? null : diff, currentBean);
        return valid;
    }

    protected static boolean isEmpty(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            return obj.length() == 0 || (obj.has("id") && JSONObject.NULL.equals(obj.opt("id")));
        }
        return false;
    }

    /** Checks of the changed fields; valid by default. */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return true;
    }

    /** Changes to the record before it is written; none by default. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }
}
