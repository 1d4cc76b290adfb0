/*
 * Base type for a configured workflow action. It holds the action's module, type, dispatcher class
 * and identity, and it fires the action by building that dispatcher through reflection on each
 * call. Its setters return this, so a detail can be configured in one chained expression.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * The settings of one action of a rule (or of a menu, timer or replayed job) and the dispatcher
 * class that carries it out.
 */
public abstract class ActionDetail {

    protected String baseEntityName;

    protected WorkFlowConfig.ActionType actionType;

    /**
     * For the default fire, this class needs a public constructor taking (WorkFlowExecutionIO,
     * ActionDetail). Subclasses that override fire may require a different constructor.
     */
    protected Class actionDispatcherClass;

    protected Long actionID;

    protected String actionName;

    /** Where the action is configured, e.g. "WFNotificationAction", "custom_menu". */
    protected String actionSource;

    /**
     * Only stored and read here; it has no effect within this class.
     */
    protected boolean executeInSchedule = false;

    protected ActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
        this.baseEntityName = baseEntityName;
        this.actionType = actionType;
        this.actionDispatcherClass = actionDispatcherClass;
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    public WorkFlowConfig.ActionType getActionType() {
        return actionType;
    }

    public Class getActionDispatcherClass() {
        return actionDispatcherClass;
    }

    public void setActionDispatcherClass(Class actionDispatcherClass) {
        this.actionDispatcherClass = actionDispatcherClass;
    }

    public Long getActionID() {
        return actionID;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionSource() {
        return actionSource;
    }

    public ActionDetail setActionInfo(Long actionID, String actionName, String actionSource) {
        this.actionID = actionID;
        this.actionName = actionName;
        this.actionSource = actionSource;
        return this;
    }

    public boolean isExecuteInSchedule() {
        return executeInSchedule;
    }

    public ActionDetail setExecuteInSchedule(boolean executeInSchedule) {
        this.executeInSchedule = executeInSchedule;
        return this;
    }

    /**
     * Carries the action out on the record held by the execution IO.
     */
    public void fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // A new dispatcher is built on every fire and given this detail. Any reflection failure (a
        // missing constructor, or an exception the constructor throws) reaches the caller as an
        // exception.
        getDispatcher(workFlowExecutionIO).fire(workFlowExecutionIO.bindings);
    }

    protected ActionDispatcher getDispatcher(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return (ActionDispatcher) actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + actionType + ", id=" + actionID + ", name=" + actionName + "]";
    }
}
