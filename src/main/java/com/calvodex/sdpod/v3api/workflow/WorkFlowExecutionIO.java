package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.Optional;

/**
 * The input and the running state of one workflow run: the record (bindings), the operation it
 * runs for, who runs it, the history it writes and the operations it has applied.
 */
public class WorkFlowExecutionIO {

    public String baseEntityName;

    public WorkFlowConfig.WorkFlowInvocationType invocationType;

    public EntityDOHolder bindings;

    public WorkFlowConfig.WorkFlowType workFlowType;

    public WorkFlowConfig workFlowConfig;

    public WorkFlowConfig.ActionConfig actionConfig;

    public Long entityID;

    public EntityOperation entityOperation;

    /** The user whose operation started the workflow. */
    public Long loginUserID;

    /** The user the workflow's own changes and history are made as. */
    public Long workFlowInvokerUserID;

    public boolean persistHistory = false;

    /** When true, actions that would be queued as jobs run at once on this thread. */
    public boolean executeAllJobsInSameThread = false;

    /** Output of mandatory-field conditions, shared by all checks of one run. */
    public Optional<Object> mandatoryConditionOutputObject = Optional.empty();

    private Optional<WorkFlowHistory> workFlowHistory = Optional.empty();

    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();

    private Optional<EntityEvent> event = Optional.empty();

    public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig workFlowConfig) {
        this(baseEntityName, invocationType, bindings, workFlowConfig != null ? workFlowConfig.getWorkFlowType() : null, workFlowConfig);
    }

    public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig workFlowConfig) {
        this.baseEntityName = baseEntityName != null ? baseEntityName : (workFlowConfig != null ? workFlowConfig.getModule() : null);
        this.invocationType = invocationType;
        this.bindings = bindings;
        this.workFlowType = workFlowType;
        this.workFlowConfig = workFlowConfig;
    }

    public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig.ActionConfig actionConfig) {
        this.baseEntityName = baseEntityName != null ? baseEntityName : (actionConfig != null ? actionConfig.getModule() : null);
        this.invocationType = invocationType;
        this.bindings = bindings;
        this.actionConfig = actionConfig;
    }

    public Optional<WorkFlowHistory> getWorkFlowHistory() {
        return workFlowHistory;
    }

    public void setWorkFlowHistory(WorkFlowHistory workFlowHistory) {
        this.workFlowHistory = Optional.ofNullable(workFlowHistory);
    }

    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
        return workFlowOperationInfo;
    }

    public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {
        this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
    }

    /**
     * The operation info of this run, made when first asked for.
     */
    public WorkFlowOperationInfo getOrCreateWorkFlowOperationInfo() {
        if (!workFlowOperationInfo.isPresent()) {
            workFlowOperationInfo = Optional.of(new WorkFlowOperationInfo(entityID, baseEntityName, entityOperation));
        }
        return workFlowOperationInfo.get();
    }

    public Optional<EntityEvent> getEvent() {
        return event;
    }

    public void setEvent(EntityEvent event) {
        this.event = Optional.ofNullable(event);
    }

    /**
     * The configuration of another workflow type of the same module, e.g. a timer stage's rules.
     */
    public Optional<WorkFlowConfig> getWorkFlowConfig(WorkFlowConfig.WorkFlowType type) {
        return WorkFlowConfig.getWorkflowConf(baseEntityName, type);
    }
}
