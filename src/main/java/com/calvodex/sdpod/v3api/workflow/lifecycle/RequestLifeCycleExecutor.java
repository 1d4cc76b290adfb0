/*
 * Enforces a request template's life cycle when a work order is added or edited. It finds the
 * template's life cycle, picks the transition between the old and new status, and handles a status
 * change that has no transition. Before the write it checks the transition's before rules and
 * mandatory fields, marks the transition on the bean as current_transition and runs its during
 * rules. After the write (the POST_DB invocation) it stores the request-to-life-cycle row and runs
 * the post rules. Refusals go through refuse, which records history and throws; callers set the
 * public Boolean flags before execution to turn single steps off.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.condition.RequestMandatoryConditionOutput;
import com.calvodex.sdpod.v3api.workflow.condition.RequestMandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RuleListWorkFlowFactory;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request life cycle (RLC): a request of a template with a life cycle may change status only
 * along a transition of that life cycle. Before the write the transition is checked (its before
 * rules hold, its mandatory fields are filled) and its during rules run; after the write its after
 * rules run. A refused transition raises a WorkFlowException.
 */
public class RequestLifeCycleExecutor extends WorkFlowExecutor {

    private static Logger logger = Logger.getLogger(RequestLifeCycleExecutor.class.getName());

    /**
     * Read only by handleInvalidTransition, and only after the ignore flag did not apply: the new
     * status is then replaced by the life cycle's first start node.
     */
    public Boolean canResetToDefaultForInvalidTransition = Boolean.FALSE;
    public Boolean resetLifeCycle = Boolean.FALSE;
    public Boolean skipBeforeRoleValidation = Boolean.FALSE;
    public Boolean skipDuringRulesValidation = Boolean.FALSE;
    public Boolean skipMandatoryValidation = Boolean.FALSE;
    public Boolean skipBeforeRuleValidation = Boolean.FALSE;
    public Boolean ignoreNewValueForInvalidTransition = Boolean.FALSE;
    public Boolean skipLifeCycle = Boolean.FALSE;
    public Boolean returnI18NValuesForException = Boolean.FALSE;

    public RequestLifeCycleExecutor() {
        super();
    }

    public RequestLifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    @Override
    protected void executeWorkFlow() throws Exception {
        // A delete has no status to move, so it is never checked; skipLifeCycle bypasses every
        // step below.
        if (Boolean.TRUE.equals(skipLifeCycle) || workFlowExecutionIO.entityOperation == EntityOperation.DELETE) {
            return;
        }
        WorkOrder newBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
        WorkOrder oldBean = (WorkOrder) workFlowExecutionIO.bindings.getOldEntityObject();
        // With no new bean there is no status to check.
        if (newBean == null) {
            return;
        }
        LifeCycleInstanceData lifeCycle = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(newBean.getTemplateID());
        // A template with no life cycle puts no limits on status changes.
        if (lifeCycle == null) {
            return;
        }
        // An update without an old bean is treated like an add, so its transition is looked up
        // from a null source status.
        boolean isAdd = workFlowExecutionIO.entityOperation == EntityOperation.ADD || oldBean == null;
        Long oldStatus = isAdd ? null : oldBean.getStatusID();
        Long newStatus = newBean.getStatusID();
        // The template counts as changed only when the old one is known and differs. A change of
        // template, like resetLifeCycle, nulls the old status so the request enters the new life
        // cycle as if it were new.
        boolean templateChanged = !isAdd && oldBean.getTemplateID() != null && !oldBean.getTemplateID().equals(newBean.getTemplateID());
        if (Boolean.TRUE.equals(resetLifeCycle) || templateChanged) {
            oldStatus = null;
        }
        // String.valueOf makes two nulls compare equal ("null" to "null"), so an edit that keeps
        // status 5 as 5 returns here. An add is always checked, and after a reset a null old
        // status against new status 7 ("null" against "7") goes on.
        if (!isAdd && String.valueOf(oldStatus).equals(String.valueOf(newStatus))) {
            return;
        }
        // the transition executed (execute_transition names it) when it leads between the two statuses, else the first that does
        TransitionBean transition = lifeCycle.getTransitionBeanFromMap(newBean.getCurrentTransitionID());
        // The transition named on the bean is kept only if it leaves the old status and ends on
        // the new one. For example, a named transition from 3 to 8 while the new status is 9 falls
        // back to getTransition(3, 9).
        if (transition == null || !lifeCycle.getOutgoingTransitions(oldStatus).contains(transition) || !String.valueOf(newStatus).equals(String.valueOf(transition.getTargetNodeEntityID()))) {
            transition = lifeCycle.getTransition(oldStatus, newStatus);
        }
        if (transition == null) {
            handleInvalidTransition(lifeCycle, newBean, oldStatus, newStatus);
            return;
        }
        // actionInfo is stored on the operation info here and is also passed into the history of
        // any refusal below.
        JSONObject actionInfo = new JSONObject().put("life_cycle", new JSONObject().put("id", lifeCycle.getLifeCycleBean().getLifeCycleID()).put("name", lifeCycle.getLifeCycleBean().getName()))
                .put("EXECUTED_TRANSITION_NAME", transition.opt("name")).put("source_node", String.valueOf(oldStatus)).put("target_node", String.valueOf(newStatus));
        workFlowExecutionIO.getOrCreateWorkFlowOperationInfo().getWorkFlowAdditionalInfo().put("ACTION_INFO_JSON", actionInfo);

        // After the write only the mapping and the post rules run; the checks below belong to the
        // pre-write call and are not repeated.
        if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            // the request's life cycle, which its details read to offer the transitions
            DataObject lifeCycleDO = DataAccessUtil.getInstance().get("WorkOrderToLifecycle", new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"), workFlowExecutionIO.entityID, 0));
            // A request without a mapping row gets a fresh one, which is added rather than updated
            // further down.
            Row lifeCycleRow = lifeCycleDO.containsTable("WorkOrderToLifecycle") ? lifeCycleDO.getFirstRow("WorkOrderToLifecycle") : new Row("WorkOrderToLifecycle");
            lifeCycleRow.set("WORKORDERID", workFlowExecutionIO.entityID);
            lifeCycleRow.set("LIFECYCLEID", lifeCycle.getLifeCycleBean().getLifeCycleID());
            if (lifeCycleDO.containsTable("WorkOrderToLifecycle")) {
                lifeCycleDO.updateRow(lifeCycleRow);
            } else {
                lifeCycleDO.addRow(lifeCycleRow);
            }
            DataAccessUtil.getInstance().update(lifeCycleDO);
            // The post rules run only after the mapping row is saved.
            runTransitionRules("Transition_PostRule", transition.getId(), WorkFlowConfig.WorkFlowType.LIFE_CYCLE);
            return;
        }
        // Rule ids that have no WFRule row are skipped. The first before rule whose criteria
        // evaluate to false refuses the transition, and since refuse throws, the later rules are
        // not evaluated.
        if (!Boolean.TRUE.equals(skipBeforeRuleValidation)) {
            for (Long ruleId : getTransitionRuleIds("Transition_BeforeRule", transition.getId())) {
                DataObject ruleDO = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), ruleId, 0));
                if (ruleDO != null && ruleDO.containsTable("WFRule")) {
                    String criteria = (String) ruleDO.getFirstRow("WFRule").get("CRITERIAJSON");
                    if (!RuleParser.getRule(criteria, null).evaluate(workFlowExecutionIO.bindings)) {
                        refuse(actionInfo, "request.lifecycle.before.rule.failed", null);
                    }
                }
            }
        }
        // A transition with a null or empty list of mandatory fields skips this check.
        if (!Boolean.TRUE.equals(skipMandatoryValidation)) {
            JSONArray mandatoryFields = transition.getDuringMandatoryFields();
            List<String> fields = new ArrayList<>();
            for (int i = 0; mandatoryFields != null && i < mandatoryFields.length(); i++) {
                fields.add(mandatoryFields.getString(i));
            }
            if (!fields.isEmpty()) {
                RequestMandatoryFieldsCondition condition = new RequestMandatoryFieldsCondition(fields);
                if (!condition.evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings)) {
                    // The first parameter lists the unfilled fields, e.g. "subject, priority"; a
                    // second one lists the open tasks when the condition's output reports any.
                    JSONArray params = new JSONArray().put(String.join(", ", condition.getUnsatisfiedFields()));
                    Optional<Object> output = workFlowExecutionIO.mandatoryConditionOutputObject;
                    if (output.isPresent() && !((RequestMandatoryConditionOutput) output.get()).openTasksList.isEmpty()) {
                        params.put(((RequestMandatoryConditionOutput) output.get()).openTasksList.toString());
                    }
                    refuse(actionInfo, "common.mandatory.fields.notfilled", params);
                }
            }
        }
        // The transition is recorded on the bean only after every check has passed, and before its
        // during rules run.
        newBean.put("current_transition", new JSONObject().put("id", transition.getId()).put("name", transition.opt("name")));
        if (!Boolean.TRUE.equals(skipDuringRulesValidation)) {
            runTransitionRules("Transition_PreRule", transition.getId(), WorkFlowConfig.WorkFlowType.LIFE_CYCLE);
        }
    }

    /**
     * A status change the life cycle has no transition for: kept out (the old status is put
     * back) when asked to ignore it, put on the start status when asked to reset, else refused.
     */
    private void handleInvalidTransition(LifeCycleInstanceData lifeCycle, WorkOrder newBean, Long oldStatus, Long newStatus) throws Exception {
        JSONObject actionInfo = new JSONObject().put("life_cycle", new JSONObject().put("id", lifeCycle.getLifeCycleBean().getLifeCycleID()).put("name", lifeCycle.getLifeCycleBean().getName()))
                .put("source_node", String.valueOf(oldStatus)).put("target_node", String.valueOf(newStatus));
        // The old status is put back only when there is one; on an add (null old status) the code
        // falls through to the reset or to the refusal.
        if (Boolean.TRUE.equals(ignoreNewValueForInvalidTransition) && oldStatus != null) {
            newBean.setStatusID(oldStatus);
            return;
        }
        if (Boolean.TRUE.equals(canResetToDefaultForInvalidTransition)) {
            ArrayList<Long> startNodes = lifeCycle.getStartNodes();
            // When the life cycle has no start nodes, the entity_id of LifeCycleUtil's default
            // start node is used.
            newBean.setStatusID(startNodes.isEmpty() ? LifeCycleUtil.getStartNode().getLong("entity_id") : startNodes.get(0));
            return;
        }
        refuse(actionInfo, "request.lifecycle.transition.not.allowed", null);
    }

    /**
     * Never returns normally: it records an ActionResult with the reason key, its parameters and
     * actionInfo in the workflow history when one is present, then throws. The message is the
     * localised text for the login user unless returnI18NValuesForException asks for the raw key.
     */
    private void refuse(JSONObject actionInfo, String reasonKey, JSONArray reasonParams) throws Exception {
        ActionResult result = new ActionResult(true, reasonKey);
        result.additionalInfo.put("ACTION_INFO_JSON", actionInfo);
        result.additionalInfo.put("LIFE_CYCLE_FAILURE_REASON", reasonKey);
        if (reasonParams != null) {
            result.additionalInfo.put("LIFE_CYCLE_FAILURE_REASON_PARAMS", reasonParams);
        }
        if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
            workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(workFlowExecutionIO.entityID, null, workFlowExecutionIO.persistHistory, result, Optional.of(workFlowExecutionIO), Optional.empty());
        }
        String message = reasonKey;
        if (!Boolean.TRUE.equals(returnI18NValuesForException)) {
            Object[] params = reasonParams == null ? null : reasonParams.toList().toArray();
            message = LifeCycleUtil.getI18NedMessage(reasonKey, params, workFlowExecutionIO.loginUserID);
        }
        // the API refuses the operation with the life cycle's own code, which its callers tell apart
        throw new WorkFlowException(new SDPAPIException(message, APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()), Boolean.TRUE, message);
    }

    /**
     * Reads the RULEID of every row that maps the given transition in the given table; a
     * transition with no rows gets an empty list.
     */
    private List<Long> getTransitionRuleIds(String table, Long transitionId) throws Exception {
        List<Long> ruleIds = new ArrayList<>();
        DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "TRANSITIONID"), transitionId, 0));
        if (dataObject != null && dataObject.containsTable(table)) {
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                ruleIds.add(((Row) rows.next()).getLong("RULEID"));
            }
        }
        return ruleIds;
    }

    /**
     * A transition with no rules never touches the operation stack. Otherwise the transition's
     * detail stays pushed while the rule list runs, and the finally block pops it even when a rule
     * throws, so pushes and pops stay paired.
     */
    private void runTransitionRules(String table, Long transitionId, WorkFlowConfig.WorkFlowType workFlowType) throws Exception {
        List<Long> ruleIds = getTransitionRuleIds(table, transitionId);
        if (ruleIds.isEmpty()) {
            return;
        }
        WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getOrCreateWorkFlowOperationInfo();
        WorkFlowOperationInfo.OperationDetail transitionDetail = new WorkFlowOperationInfo.OperationDetail(workFlowType, WorkFlowConfig.ActionType.RULE_LIST.name(), table, transitionId);
        operationInfo.pushOperation(transitionDetail);
        try {
            logger.log(Level.FINE, "Running {0} rules of transition {1}", new Object[]{table, transitionId});
            new RuleListWorkFlowFactory(workFlowExecutionIO, ruleIds).execute();
        } finally {
            operationInfo.popOperation();
        }
    }
}
