package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRuleFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one workflow of a record: the rules its configuration's factory picks (business rules,
 * custom triggers) or, for timer workflows, the module's timers; then writes the run's history.
 */
public class WorkFlowExecutor {

    private static Logger logger = Logger.getLogger(WorkFlowExecutor.class.getName());

    protected WorkFlowExecutionIO workFlowExecutionIO;

    public WorkFlowExecutor() {
    }

    public WorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        initWorkFlowExecutionIO(workFlowExecutionIO);
    }

    /**
     * The executor class the run's configuration names, made for the run.
     */
    public static WorkFlowExecutor getExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        Class executorClass = workFlowExecutionIO.workFlowConfig != null ? workFlowExecutionIO.workFlowConfig.getWorkFlowExecutorClass() : WorkFlowExecutor.class;
        return (WorkFlowExecutor) executorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }

    public void initWorkFlowExecutionIO(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
    }

    public WorkFlowExecutionIO getWorkFlowExecutionIO() {
        return workFlowExecutionIO;
    }

    /**
     * Runs the workflow of the given run.
     */
    public void execute(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        initWorkFlowExecutionIO(workFlowExecutionIO);
        execute();
    }

    public void execute() throws Exception {
        if (isSkippedForThisCall()) {
            return;
        }
        if (!workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
            workFlowExecutionIO.setWorkFlowOperationInfo(getOperationInfoOfCall());
        }
        WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
        try {
            firePendingActions();
            executeWorkFlow();
        } finally {
            if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
                workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForWorkFlow(workFlowExecutionIO, operationInfo);
                // merged entries (e.g. timers started or cleared by this change) are written once
                // the run is over; a PRE_DB run leaves them to the POST_DB run's writer
                if (workFlowExecutionIO.persistHistory) {
                    workFlowExecutionIO.getWorkFlowHistory().get().persistAccumulatedHistoryEntries(workFlowExecutionIO);
                }
            }
        }
    }

    /**
     * Fires, once the record is written, the actions an earlier run of the same call held back
     * because the record did not exist yet.
     */
    private void firePendingActions() throws Exception {
        APIRequest apiRequest = workFlowExecutionIO.getEvent().isPresent() ? workFlowExecutionIO.getEvent().get().request : APIContext.getAPIRequest();
        if (apiRequest == null || workFlowExecutionIO.invocationType != WorkFlowConfig.WorkFlowInvocationType.POST_DB || workFlowExecutionIO.entityID == null) {
            return;
        }
        WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        List<ActionDetail> pending = transientObject.pendingPostDBActions;
        List<ActionDetail> toFire = new ArrayList<>(pending);
        pending.clear();
        for (ActionDetail actionDetail : toFire) {
            WorkFlowTransientObject.PendingActionOrigin origin = transientObject.pendingActionOrigins.remove(actionDetail);
            if (origin == null) {
                actionDetail.fire(workFlowExecutionIO);
                continue;
            }
            // fired as part of the workflow and rule that met it, so its history names them
            WorkFlowConfig.WorkFlowType runType = workFlowExecutionIO.workFlowType;
            WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getOrCreateWorkFlowOperationInfo();
            int pushed = 0;
            try {
                workFlowExecutionIO.workFlowType = origin.workFlowType;
                for (WorkFlowOperationInfo.OperationDetail detail : origin.operationStack) {
                    operationInfo.pushOperation(detail);
                    pushed++;
                }
                actionDetail.fire(workFlowExecutionIO);
            } finally {
                for (int i = 0; i < pushed; i++) {
                    operationInfo.popOperation();
                }
                workFlowExecutionIO.workFlowType = runType;
            }
        }
    }

    /**
     * The operation of the API call the workflow runs for: its convenience operation (e.g.
     * move_to_trash) and the internal event it was made for (e.g. a mail reply).
     */
    private WorkFlowOperationInfo getOperationInfoOfCall() {
        WorkFlowOperationInfo operationInfo = new WorkFlowOperationInfo(workFlowExecutionIO.entityID, workFlowExecutionIO.baseEntityName, workFlowExecutionIO.entityOperation);
        APIRequest apiRequest = workFlowExecutionIO.getEvent().isPresent() ? workFlowExecutionIO.getEvent().get().request : APIContext.getAPIRequest();
        if (apiRequest != null) {
            operationInfo.setAPIConvenienceOperationName(apiRequest.convenienceOperationName);
            operationInfo.setEntityInternalEvent(WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent.orElse(null));
        }
        return operationInfo;
    }

    /**
     * Custom triggers do not run again for a change a workflow itself made (the internal update
     * carries SKIP_CUSTOM_TRIGGER), so a trigger cannot start itself over and over.
     */
    private boolean isSkippedForThisCall() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return workFlowExecutionIO.workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER && apiRequest != null
                && Boolean.TRUE.equals(apiRequest.getTransientValue("SKIP_CUSTOM_TRIGGER"));
    }

    protected void executeWorkFlow() throws Exception {
        WorkFlowConfig config = workFlowExecutionIO.workFlowConfig;
        if (config == null) {
            return;
        }
        if (config.getWorkFlowFactoryClass() != null) {
            WorkFlowRuleFactory factory = (WorkFlowRuleFactory) config.getWorkFlowFactoryClass().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
            factory.execute();
        } else if (config.isActionSupported(WorkFlowConfig.ActionType.TIMER)) {
            TimerActionDispatcher.evaluateTimers(workFlowExecutionIO);
        } else {
            logger.log(Level.FINE, "No rules configured for {0} {1}", new Object[]{config.getModule(), config.getWorkFlowType()});
        }
    }
}
