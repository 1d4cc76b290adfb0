/*
 * Decides, field by field, whether a request meets a mandatory-field rule during a workflow run,
 * overriding the generic check in the parent condition. On updates, tasks, checklists, dependent
 * requests and worklog charges are checked against stored request data instead of the bound
 * values. Resolution and note comments are checked through a sub-field. Any other field is checked
 * only when the request's template exposes it. Results and a lazily loaded template field JSON
 * live in one RequestMandatoryConditionOutput kept on the WorkFlowExecutionIO, so every call in
 * the same run shares them.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMandatoryFieldsCondition extends MandatoryFieldsCondition {

    public RequestMandatoryFieldsCondition(List<String> mandatoryFieldList) {
        super(mandatoryFieldList);
    }

    public RequestMandatoryFieldsCondition(List<String> fieldList, RuleValidator validator) throws Exception {
        super(fieldList, validator);
    }

    /**
     * Creates the output object on first use and stores it on the execution IO, so later calls in
     * the same run reuse it; the cast assumes that any object already present is a
     * RequestMandatoryConditionOutput.
     */
    private RequestMandatoryConditionOutput getRequestMandatoryConditionOutput(WorkFlowExecutionIO workFlowExecutionIO)    {
        if(!workFlowExecutionIO.mandatoryConditionOutputObject.isPresent()) {
            workFlowExecutionIO.mandatoryConditionOutputObject = Optional.of(new RequestMandatoryConditionOutput());
        }
        return (RequestMandatoryConditionOutput) workFlowExecutionIO.mandatoryConditionOutputObject.get();
    }

    @Override
    protected boolean isMandatoryFieldCriteriaSatisfied(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        RequestMandatoryConditionOutput mandatoryConditionOutput = getRequestMandatoryConditionOutput(workFlowExecutionIO);

        // The tasks, checklists, dependency and worklog checks apply only on UPDATE; on ADD these
        // names fall to the last branch and go through the template check instead.
        if(workFlowExecutionIO.entityOperation==EntityOperation.UPDATE && fieldName.equals("tasks")){
            Long woID = workFlowExecutionIO.entityID;
            // A new list replaces any list left by an earlier call before it is handed to the
            // closure check, and the check's boolean is both recorded and returned.
            mandatoryConditionOutput.openTasksList = new ArrayList<>();
            mandatoryConditionOutput.isAssociatedTasksClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(), mandatoryConditionOutput.openTasksList);
            return mandatoryConditionOutput.isAssociatedTasksClosed;
        } else if (workFlowExecutionIO.entityOperation==EntityOperation.UPDATE && fieldName.equals("checklists")) {
            Long woID = workFlowExecutionIO.entityID;
            mandatoryConditionOutput.openChecklistsList = new ArrayList<>();
            mandatoryConditionOutput.isAssociatedChecklistsClosed = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(), mandatoryConditionOutput.openChecklistsList);
            return mandatoryConditionOutput.isAssociatedChecklistsClosed;
        } else if (workFlowExecutionIO.entityOperation==EntityOperation.UPDATE && fieldName.equals("depends_on_requests")) {
            Long woID = workFlowExecutionIO.entityID;
            // hasDependency starts as false, so when there is no has_dependency binding the field
            // counts as satisfied without any lookup.
            Boolean hasDependency=false;
            if(bindings.getValue(new Variable("has_dependency")) != null) {
                hasDependency=(Boolean) bindings.getValue(new Variable("has_dependency")).getValue();
            }
            if(hasDependency) {
                ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);
                JSONArray depends_on_requestsArr = new JSONArray();
                // The failure flag is the negation of the status check; only when it is set is the
                // filled array stored on the output and false returned.
                mandatoryConditionOutput.isDependencyReqClosedFailure = !WorkOrderAPIUtil.getInstance().checkDependencyRequestStatus(dependsOnRequests, depends_on_requestsArr);
                if (mandatoryConditionOutput.isDependencyReqClosedFailure) {
                    mandatoryConditionOutput.depends_on_requests = depends_on_requestsArr;
                    return false;
                }
            }
            return true;
        } else if (workFlowExecutionIO.entityOperation==EntityOperation.UPDATE && fieldName.equals("worklog")) {
            Long woID = workFlowExecutionIO.entityID;
            // The field counts as satisfied only when this lookup returns a non-null, non-empty
            // result that contains the WorkOrderToCharge table.
            DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, 0));
            if(reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                return true;
            }
            return false;
        } else if(fieldName.equals("resolution")){
            // Resolution is judged by the parent's generic check on its content sub-field rather
            // than on the whole object.
            return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "resolution.content");
        } else if(fieldName.equals("note_comments")){
            // oldStatusID stays null when there is no old entity, and String.valueOf turns null
            // into "null"; so old null and new 5 compare "null" with "5" and demand a comment,
            // while equal statuses skip the check and return true.
            Long oldStatusID = null;
            if(((EntityDOHolder) bindings).getOldEntityObject()!=null) {
                oldStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getOldEntityObject()).getStatusID();
            }
            Long newStatusID = ((WorkOrder) ((EntityDOHolder) bindings).getNewEntityObject()).getStatusID();

            if(!String.valueOf(oldStatusID).equals(String.valueOf(newStatusID))){
                return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, "note_comments.description");
            }
            // fall through to return true;
        } else {
            // Fields the template does not expose are treated as satisfied.
            if(isFieldPresentInTemplate(workFlowExecutionIO, bindings, fieldName)) {
                return super.isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, fieldName);
            }
            // fall through to return true;
        }

        return true;
    }

    /**
     * Strips the udf_fields prefix so "udf_fields.txt_1" becomes "txt_1", then looks that key up
     * in the template JSON of the new entity's template; replaceFirst treats the dot as a regex,
     * so any single character after the prefix is removed.
     */
    private Boolean isFieldPresentInTemplate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        if(fieldName.startsWith("udf_fields")) {
            fieldName = fieldName.replaceFirst("udf_fields.","");
        }

        Long templateID = ((WorkOrder)((EntityDOHolder)bindings).getNewEntityObject()).getTemplateID();
        if(getTemplateJSON(workFlowExecutionIO, templateID).has(fieldName)) {
            return true;
        }
        return false;
    }

    /**
     * The template JSON is loaded once per run and cached on the output, so later calls reuse it
     * whatever templateID they pass; mode is "add" only for ADD and "edit" for every other
     * operation.
     */
    private JSONObject getTemplateJSON(WorkFlowExecutionIO workFlowExecutionIO, Long templateID) throws Exception {
        RequestMandatoryConditionOutput mandatoryConditionOutput = getRequestMandatoryConditionOutput(workFlowExecutionIO);

        String mode = (workFlowExecutionIO.entityOperation == EntityOperation.ADD)? "add" : "edit";
        if(mandatoryConditionOutput.templateFieldsJSON == null) {
            String userType = HdServiceDeskUtil.getInstance().getUserType(workFlowExecutionIO.loginUserID);
            // The system user is looked up as a Technician regardless of the type returned above.
            if(workFlowExecutionIO.loginUserID != null && workFlowExecutionIO.loginUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())){
                userType = "Technician";
            }
            mandatoryConditionOutput.templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, workFlowExecutionIO.loginUserID, mode, userType);
        }

        return mandatoryConditionOutput.templateFieldsJSON;
    }

    @Override
    protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {

        // Note comments need two criteria on the field itself, one against JSON null and one
        // against the empty string, each carrying the logical operator "AND".
        if(fieldName.startsWith("note_comments")){
            JSONArray mandatoryCriteria = new JSONArray();
            JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
            nullCrit.put("value", JSONObject.NULL);
            nullCrit.put("logical_operator", (" AND").trim());
            mandatoryCriteria.put(nullCrit);

            JSONObject emptyCrit = RuleParser.getCriteriaObject(fieldName, "", 1);
            emptyCrit.put("logical_operator", (" AND").trim());
            mandatoryCriteria.put(emptyCrit);

            return mandatoryCriteria;
        }

        return super.getMandatoryCriteriaForField(workFlowExecutionIO, bindings, fieldName);
    }

    /**
     * Removes the prefix by its length, so "udf_fields.txt_1" becomes "txt_1"; other names come
     * back unchanged.
     */
    protected String getModifiedFieldName(String fieldName) {
        if(fieldName.startsWith("udf_fields")) {
            fieldName = fieldName.substring("udf_fields.".length());
        }
        return fieldName;
    }

}
