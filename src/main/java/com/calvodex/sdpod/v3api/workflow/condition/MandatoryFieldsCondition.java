/*
 * Checks a set of field names against the record held in the bindings and collects those without a
 * value. For each field, evaluate builds a two-criterion JSON rule through
 * getMandatoryCriteriaForField, has RuleParser turn it into a Rule with the validator, and
 * evaluates it on the bindings. Each failing field's reported name, from getModifiedFieldName,
 * goes into a list that the caller reads afterwards through getUnsatisfiedFields.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds when every listed field has a value on the record (neither null nor empty). The fields
 * that have none are kept for the caller's message.
 */
public class MandatoryFieldsCondition extends WorkFlowCondition {

    protected List<String> mandatoryFieldList;

    protected RuleValidator validator;

    /**
     * Instance state that is reset at the start of each evaluate, so it reflects only the latest
     * call.
     */
    private List<String> unsatisfiedFields = new ArrayList<>();

    public MandatoryFieldsCondition(List<String> mandatoryFieldList) {
        // A null list becomes empty, so evaluate then checks nothing and returns true.
        this.mandatoryFieldList = mandatoryFieldList == null ? new ArrayList<>() : mandatoryFieldList;
    }

    public MandatoryFieldsCondition(List<String> mandatoryFieldList, RuleValidator validator) throws Exception {
        this(mandatoryFieldList);
        this.validator = validator;
    }

    public List<String> getMandatoryFieldList() {
        return mandatoryFieldList;
    }

    public List<String> getUnsatisfiedFields() {
        return unsatisfiedFields;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        unsatisfiedFields.clear();
        for (String fieldName : mandatoryFieldList) {
            if (!isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, fieldName)) {
                unsatisfiedFields.add(getModifiedFieldName(fieldName));
            }
        }
        // True only when no field failed; with fields [a, b] where only b is empty, the list holds
        // "b" and this returns false.
        return unsatisfiedFields.isEmpty();
    }

    protected boolean isMandatoryFieldCriteriaSatisfied(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        JSONArray criteria = getMandatoryCriteriaForField(workFlowExecutionIO, bindings, fieldName);
        return RuleParser.getRule(criteria, validator).evaluate(bindings);
    }

    /**
     * The field is not null AND not empty.
     */
    protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        JSONArray criteria = new JSONArray();
        JSONObject notNull = RuleParser.getCriteriaObject(fieldName, null, 1);
        // A Java null cannot be stored as a value in an org.json JSONObject, so the null to
        // compare against is set as JSONObject.NULL.
        notNull.put("value", JSONObject.NULL);
        notNull.put("logical_operator", "AND");
        criteria.put(notNull);
        JSONObject notEmpty = RuleParser.getCriteriaObject(fieldName, "", 1);
        notEmpty.put("logical_operator", "AND");
        criteria.put(notEmpty);
        return criteria;
    }

    /**
     * The name a field is reported under.
     */
    protected String getModifiedFieldName(String fieldName) {
        return fieldName;
    }
}
