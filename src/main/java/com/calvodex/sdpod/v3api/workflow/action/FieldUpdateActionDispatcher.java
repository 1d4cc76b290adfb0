package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles execution of the workflow action "Field Update". The values are gathered into one
 * update JSON, field by field (a field that fails validation is skipped and reported in
 * FIELD_UPDATE_FAILURES). Before the record is written (business rules, life cycle) the update is
 * merged into the record being saved; after it, the record is updated through an internal API
 * call.
 */
public class FieldUpdateActionDispatcher extends ActionDispatcher {

    private static Logger logger = Logger.getLogger(FieldUpdateActionDispatcher.class.getName());

    private static final Pattern FIELD_PLACEHOLDER = Pattern.compile("^\\$\\(([^()]+)\\)$");

    private static final Pattern EMBEDDED_FIELD_PLACEHOLDER = Pattern.compile("\\$\\(([^()]+)\\)");

    protected FieldUpdateDetail fieldUpdateActionDetail;

    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
        this.fieldUpdateActionDetail.setPreDBAction(isPreDB());
    }

    /**
     * For an external action's return operation: the JSON it returned is the complete update,
     * either the fields themselves or wrapped under the module's name.
     */
    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        super(workFlowExecutionIO, new FieldUpdateDetail(module, null));
        this.fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
        this.fieldUpdateActionDetail.setActionDispatcherClass(getClass());
        this.fieldUpdateActionDetail.setActionInfo(null, "return operation", "external_action");
        JSONObject completeJSON = inputJSONFromScript;
        if (inputJSONFromScript != null && inputJSONFromScript.optJSONObject(module) != null) {
            completeJSON = inputJSONFromScript.getJSONObject(module);
        }
        this.fieldUpdateActionDetail.setCompleteJSONToUpdate(completeJSON == null ? null : new JSONObject(completeJSON.toString()));
        this.fieldUpdateActionDetail.setPreDBAction(isPreDB());
    }

    private boolean isPreDB() {
        return workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB;
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        Entity entity = bindings.getEntity();
        EntityBeanObject currentEntityBean = bindings.getNewEntityObject();
        EntityBeanObject finalEntityJSONToUpdate = EntityBeanObject.getNewBeanObject(entity);
        JSONObject failures = new JSONObject();

        for (Pair<String, Object> fieldValue : fieldUpdateActionDetail.getFieldValueList()) {
            String fieldName = fieldValue.getKey();
            try {
                if (!canUpdateField(entity, currentEntityBean, fieldName)) {
                    continue;
                }
                constructAndUpdateJSONForField(bindings, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate, fieldName, fieldValue.getValue());
            } catch (WorkFlowException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, "Field update of " + fieldName + " skipped : " + e.getMessage());
                failures.put(fieldName.split("\\.")[0], String.valueOf(e.getMessage()));
            }
        }

        if (fieldUpdateActionDetail.completeJSONToUpdate.isPresent()) {
            try {
                processCompleteJSONToUpdate(bindings, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate);
            } catch (WorkFlowException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, "Update from external action refused : " + e.getMessage());
                actionResult.isActionFailed = true;
                actionResult.actionResultMessage = e.getMessage();
                failures.put("complete_json", String.valueOf(e.getMessage()));
            }
        }
        if (failures.length() > 0) {
            actionResult.additionalInfo.put("FIELD_UPDATE_FAILURES", failures);
        }
        if (finalEntityJSONToUpdate.length() == 0) {
            return;
        }
        modifyFinalJSON(entity, currentEntityBean, finalEntityJSONToUpdate);
        applyUpdate(bindings, entity, currentEntityBean, finalEntityJSONToUpdate);
        actionResult.additionalInfo.put("UPDATED_FIELDS", new JSONArray(finalEntityJSONToUpdate.keySet()));
    }

    /**
     * A field the record already has a value for is changed only when the action overrides, unless
     * the override setting does not apply to the field (then it is always set).
     */
    private boolean canUpdateField(Entity entity, EntityBeanObject currentEntityBean, String fieldName) throws Exception {
        if (!considerOverrideForField(entity, fieldName)) {
            return true;
        }
        String topField = fieldName.split("\\.")[0];
        boolean hasValue = currentEntityBean.has(topField) && !currentEntityBean.isNull(topField) && !"".equals(currentEntityBean.opt(topField).toString());
        if ("udf_fields".equals(topField) || "resources".equals(topField)) {
            BaseType current = new EntityDOHolder(entity, null, currentEntityBean).getValue(new Variable(fieldName));
            hasValue = current.getValue() != null && !"".equals(current.getValue().toString());
        }
        return !hasValue || fieldUpdateActionDetail.isOverride;
    }

    /**
     * Whether the action's override setting decides if an existing value of the field is
     * replaced; fields it does not apply to are always set.
     */
    protected boolean considerOverrideForField(Entity entity, String fieldName) throws Exception {
        return true;
    }

    /**
     * Builds the JSON for one field from its configured value and adds it to the final update.
     * "$(field)" takes the value of another field of the record; a reference field takes an id
     * (a number) or a name; "udf_fields.x" and deeper paths are nested.
     */
    protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate) throws Exception {
        valueToUpdate = resolveValue(entityDOHolder, valueToUpdate);
        String[] path = fieldName.split("\\.");
        Field field = EntityFields.getFieldByName(entityOfUpdateField, path[0]);
        Object jsonValue = toFieldJSON(field, path.length == 1 ? field : APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, fieldName), valueToUpdate);

        EntityBeanObject updateJSONForField = EntityBeanObject.getNewBeanObject(entityOfUpdateField);
        if (path.length == 1) {
            updateJSONForField.put(path[0], jsonValue);
        } else {
            JSONObject parent = new JSONObject();
            updateJSONForField.put(path[0], parent);
            for (int i = 1; i < path.length - 1; i++) {
                JSONObject child = new JSONObject();
                parent.put(path[i], child);
                parent = child;
            }
            parent.put(path[path.length - 1], jsonValue);
        }
        // a lookup given by name (e.g. priority "High") gets the id of the record it names, as
        // the record is written from ids; an unknown name fails this field only
        EntityBeanUtil.checkAndFillRefEntityIDs(entityOfUpdateField, null, updateJSONForField, APIContext.getAPIRequest());
        EntityBeanObject existingClone = (EntityBeanObject) entityDOHolder.getNewEntityObject().clone();
        EntityBeanObject processed = validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingClone);
        deepMerge(finalEntityJSONToUpdate, processed);
    }

    private Object resolveValue(EntityDOHolder entityDOHolder, Object value) {
        if (value instanceof String) {
            Matcher m = FIELD_PLACEHOLDER.matcher((String) value);
            if (m.matches()) {
                BaseType other = entityDOHolder.getValue(new Variable(m.group(1)));
                return other.getValue() == null ? JSONObject.NULL : other.getValue();
            }
            // "$(field)" inside a longer text becomes the field's text (a reference's name)
            m = EMBEDDED_FIELD_PLACEHOLDER.matcher((String) value);
            StringBuffer text = new StringBuffer();
            boolean found = false;
            while (m.find()) {
                found = true;
                Object fieldValue = entityDOHolder.getValue(new Variable(m.group(1))).getValue();
                m.appendReplacement(text, Matcher.quoteReplacement(toText(fieldValue)));
            }
            if (found) {
                m.appendTail(text);
                return text.toString();
            }
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static String toText(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : new String[]{"name", "display_value", "value", "id"}) {
                if (json.has(key) && !json.isNull(key)) {
                    return json.get(key).toString();
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                parts.add(toText(item));
            }
            return String.join(", ", parts);
        }
        return value.toString();
    }

    private Object toFieldJSON(Field topField, Field field, Object value) {
        if (JSONObject.NULL.equals(value)) {
            return JSONObject.NULL;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ((text.startsWith("{") && text.endsWith("}"))) {
                return new JSONObject(text);
            }
            if ((text.startsWith("[") && text.endsWith("]"))) {
                return new JSONArray(text);
            }
        }
        if (field != null && field.getRefEntity() != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            String text = value.toString();
            return text.matches("-?\\d+") ? new JSONObject().put("id", text) : new JSONObject().put("name", text);
        }
        if (field != null && field.getFieldType() != null && (field.getFieldType().name().startsWith("DATE")) && !(value instanceof JSONObject)) {
            return new JSONObject().put("value", value.toString());
        }
        return value;
    }

    /**
     * Nested objects of udf_fields / resources style are merged key by key; anything else
     * replaces the value held.
     */
    protected static void deepMerge(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            Object existing = target.opt(key);
            if (("udf_fields".equals(key) || "resources".equals(key) || key.startsWith("res_")) && value instanceof JSONObject && existing instanceof JSONObject) {
                deepMerge((JSONObject) existing, (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * Validates the JSON of one field before it joins the update; returns the JSON to use.
     */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        if (field == null && updateJSONForField.length() > 0) {
            String name = updateJSONForField.keys().next();
            throw new WorkFlowFieldException("Field not found : " + name);
        }
        return updateJSONForField;
    }

    /**
     * Merges the complete JSON an external action returned into the update, after it is
     * validated against the record with the update applied.
     */
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
        JSONObject completeJSON = fieldUpdateActionDetail.completeJSONToUpdate.get();
        if (completeJSON.length() == 0) {
            return false;
        }
        EntityBeanObject currentEntityBean = entityDOHolder.getNewEntityObject();
        EntityBeanObject newBeanForValidation = (EntityBeanObject) currentEntityBean.clone();
        newBeanForValidation.trackUserGivenJSONKeys(true);
        deepMerge(newBeanForValidation, completeJSON);
        newBeanForValidation.trackUserGivenJSONKeys(false);
        validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
        deepMerge(finalEntityJSONToUpdate, completeJSON);
        return true;
    }

    protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {
        if (newBeanForValidation != null && entityOfUpdateField != null && EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField) != null) {
            EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, newBeanForValidation);
        }
        return newBeanForValidation;
    }

    /**
     * Meant for modules to adjust the final update, e.g. to drop fields that may not change.
     */
    protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject finalJSON) throws Exception {
        if (entity == null) {
            return;
        }
        Field idField = entity.getIdentifierField();
        if (idField != null) {
            finalJSON.remove(idField.getName());
        }
    }

    /**
     * The internal event an update made after the write is tagged with; none by default.
     */
    protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {
        return null;
    }

    private void applyUpdate(EntityDOHolder bindings, Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject finalJSON) throws Exception {
        WorkFlowOperationInfo info = workFlowOperationInfo.orElse(null);
        for (String key : finalJSON.keySet()) {
            if (info != null) {
                info.addDifferingValue(workFlowType, key, currentEntityBean.opt(key), finalJSON.opt(key));
            }
        }
        if (fieldUpdateActionDetail.isPreDBAction()) {
            // the record is about to be written: the change goes into that write
            currentEntityBean.trackUserGivenJSONKeys(true);
            deepMerge(currentEntityBean, finalJSON);
            currentEntityBean.trackUserGivenJSONKeys(false);
            return;
        }
        Long id = entityID != null ? entityID : currentEntityBean.getId();
        if (id == null) {
            throw new WorkFlowFieldException("No record to update");
        }
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, id, finalJSON)
                .setTransientObj(WorkFlowRuleUtil.setInternalEventInTransientObject(getEntityInternalEventForInternalUpdate()))
                .setSkipCustomTriggers(true)
                .buildAndInvoke();
        actionResult.additionalInfo.put("INTERNAL_API_CALL_RESULT", result);
        if (!result.isAPICallSuccessfull()) {
            actionResult.isActionFailed = true;
            actionResult.actionResultMessage = result.getExceptionMessage() != null ? result.getExceptionMessage() : String.valueOf(result.getResultJSON());
            return;
        }
        deepMerge(currentEntityBean, result.getOutputData() instanceof JSONObject ? (JSONObject) result.getOutputData() : finalJSON);
    }

    /**
     * A field of the update that cannot be applied; only that field is skipped.
     */
    public static class WorkFlowFieldException extends Exception {
        public WorkFlowFieldException(String message) {
            super(message);
        }
    }
}
