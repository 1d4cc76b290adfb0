package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * A field-update action: the (field, value) pairs a rule sets, or the complete JSON an external
 * action hands back, and whether values the record already has are overridden.
 */
public class FieldUpdateDetail extends ActionDetail {

    private List<Pair<String, Object>> fieldValueList = new ArrayList<>();

    public boolean isOverride = false;

    public Optional<JSONObject> completeJSONToUpdate = Optional.empty();

    private boolean preDBAction = false;

    public FieldUpdateDetail(String baseEntityName, Class actionDispatcherClass) {
        super(baseEntityName, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
    }

    public List<Pair<String, Object>> getFieldValueList() {
        return fieldValueList;
    }

    public FieldUpdateDetail addFieldValue(String fieldName, Object value) {
        fieldValueList.add(Pair.of(fieldName, value));
        return this;
    }

    public FieldUpdateDetail setOverride(boolean isOverride) {
        this.isOverride = isOverride;
        return this;
    }

    public FieldUpdateDetail setCompleteJSONToUpdate(JSONObject completeJSON) {
        this.completeJSONToUpdate = Optional.ofNullable(completeJSON);
        return this;
    }

    /**
     * True when the update is applied to the record before it is written (business rules, life
     * cycle), so it goes into the same write instead of a separate update.
     */
    public boolean isPreDBAction() {
        return preDBAction;
    }

    public FieldUpdateDetail setPreDBAction(boolean preDBAction) {
        this.preDBAction = preDBAction;
        return this;
    }
}
