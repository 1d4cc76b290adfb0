package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Workflow state kept on an API request for the length of one operation.
 */
public class WorkFlowTransientObject {

    /** The internal event (mail reply, approval, SLA escalation, ...) the operation was made for. */
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();

    /** History gathered by workflows of a pre-DB run, written with the operation's own history. */
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();

    /** When true, notifications report only the fields requesters may view. */
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();

    /** When true, a negated operation is not written to the system log. */
    public Optional<Boolean> skipNegateSysLog = Optional.empty();

    /** Run when the operation's transaction fails, e.g. to record a negate in the history. */
    public Optional<Function> transactionFailureFunction = Optional.empty();

    /**
     * Actions a workflow met before a new record was written (notifications of business rules
     * on add); they are fired once the record exists.
     */
    public List<ActionDetail> pendingPostDBActions = new ArrayList<>();

    /**
     * Where each pending action came from: the workflow type and the rule stack (group, rule) it
     * met the action in, so that it is fired and recorded under that rule later.
     */
    public Map<ActionDetail, PendingActionOrigin> pendingActionOrigins = new IdentityHashMap<>();

    public static class PendingActionOrigin {
        public final WorkFlowConfig.WorkFlowType workFlowType;
        public final List<WorkFlowOperationInfo.OperationDetail> operationStack;

        public PendingActionOrigin(WorkFlowConfig.WorkFlowType workFlowType, List<WorkFlowOperationInfo.OperationDetail> operationStack) {
            this.workFlowType = workFlowType;
            this.operationStack = operationStack == null ? new ArrayList<>() : new ArrayList<>(operationStack);
        }
    }

    /** Holds the action back until the record is written, remembering its workflow and rule. */
    public void addPendingPostDBAction(ActionDetail actionDetail, WorkFlowExecutionIO workFlowExecutionIO) {
        pendingPostDBActions.add(actionDetail);
        if (workFlowExecutionIO != null) {
            List<WorkFlowOperationInfo.OperationDetail> stack = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()
                    ? workFlowExecutionIO.getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack() : null;
            pendingActionOrigins.put(actionDetail, new PendingActionOrigin(workFlowExecutionIO.workFlowType, stack));
        }
    }
}
