/*
 * Validates one action of a workflow rule by choosing, from the action's type, a field-update
 * check or a notification check. Each check throws SDPAPIException 4012 naming the part that is
 * missing. isValidField and validateFieldValue are helpers that subclasses such as
 * RuleActionValidator call for each field update. The first resolves a field path and records the
 * field in the caller's map. The second tries the value against that field and turns any failure
 * into 4001.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of one action of a workflow rule: field updates and notifications.
 */
public class WFActionValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(WFActionValidator.class.getName());

    public WFActionValidator(Entity entity) {
        super(entity);
    }

    public void validateAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        String type = actionBean.getActionType();
        // A missing type fails at once, before either check runs.
        if (type == null) {
            throw new SDPAPIException(4012, "type");
        }
        // A field-update array that is present selects this branch even when the type says
        // notification. An action that matches neither branch passes with no checks at all.
        if ("field_update".equalsIgnoreCase(type) || actionBean.getFieldUpdateActions() != null) {
            validateFieldUpdateActions(actionBean, diff, apiRequest);
        } else if ("notification".equalsIgnoreCase(type) || actionBean.getNotificationAction() != null) {
            validateNotificationAction(actionBean, diff, apiRequest);
        }
    }

    /** Each field update names a field and gives it a value. */
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONArray updates = actionBean.getFieldUpdateActions();
        if (updates == null) {
            throw new SDPAPIException(4012, "field_update");
        }
        // An empty array passes. An entry that is not a JSON object counts as missing its name.
        // Whether the name is a real field is left to subclasses.
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            if (update == null || !update.has("name")) {
                throw new SDPAPIException(4012, "name");
            }
        }
    }

    /** A notification names its template. */
    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        WFNotificationBean notification = actionBean.getNotificationAction();
        if (notification == null) {
            throw new SDPAPIException(4012, "notification");
        }
        // This validator's own entity name is passed as the module, for any override that checks
        // the template against it.
        validateNotificationTemplate(diff, apiRequest, notification, entity.getName());
    }

    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, String module) throws Exception {
        // A template object or a template id is enough on its own; the check fails only when both
        // are missing.
        if (notificationAction.getNotificationTemplate() == null && notificationAction.getNotificationTemplateID() == null) {
            throw new SDPAPIException(4012, "notification_template");
        }
    }

    /** The field named (a dotted path for sub-fields) and its metainfo, or null when it may not be set. */
    public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {
        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
        // Rejects unknown paths and internal fields. It also rejects fields that are not editable,
        // unless they hold UDFs or are dynamic; those pass even though not editable.
        if (field == null || field.isInternal() || (!field.isEditable() && !field.isUDFFieldHolder() && !field.isDynamicField())) {
            return null;
        }
        if (validatedFieldMap != null) {
            // The map is keyed by the current name and collects each accepted field for the
            // caller.
            validatedFieldMap.put(currentName, field);
        }
        // A null meta becomes an empty object, so callers can read the right side without a null
        // check.
        return Pair.of(field, fieldMeta == null ? new JSONObject() : fieldMeta);
    }

    /** A lookup value names a record of the entity it refers to; other values fit the field's type. */
    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        // Null and JSON null are accepted unchecked, so a field update may clear a field.
        if (fieldValue == null || JSONObject.NULL.equals(fieldValue)) {
            return;
        }
        try {
            // A lookup given as an object with an id is checked by fetching the record it refers
            // to. A lookup value in any other shape is not checked.
            if (f.getRefEntity() != null && fieldValue instanceof JSONObject && ((JSONObject) fieldValue).has("id")) {
                APIFrameworkUtil.getRefEntityPartialData(f.getRefEntity(), Long.valueOf(((JSONObject) fieldValue).get("id").toString()));
            } else if (f.getRefEntity() == null) {
                // The value is converted as it would be stored, only to see whether that throws;
                // the result is discarded.
                f.getEntity().getTransformerInstance().getValueToStore(f, fieldValue);
            }
        } catch (Exception e) {
            // Any failure, including an id that is not a number, is reported as 4001 naming the
            // field.
            throw new SDPAPIException(4001, fieldName);
        }
    }
}
