/*
 * Runs the module's configured workflows in two passes. beforeDBEvent calls three hooks and the
 * PRE_DB pass in a fixed order, and afterDBEvent does the same with the POST_DB pass.
 * executeWorkFlows handles each workflow type in turn: it finds the type's config, builds a
 * WorkFlowExecutionIO from the event's beans and user, runs the executor, and maps any failure to
 * an SDPAPIException. During PRE_DB runs, the workflow history is shared through the workflow
 * transient object kept on the APIRequest, so every pre-DB type of one write adds to the same
 * history. Subclasses change behaviour only through the protected hooks.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the workflows configured for the entity's module (business rules, custom triggers, life
 * cycle, timers ...) around the write: the pre-DB ones in beforeDBEvent, the post-DB ones in
 * afterDBEvent. Modules hook in before and after each stage.
 */
public class WorkFlowListener implements EntityListener {

    private static Logger logger = Logger.getLogger(WorkFlowListener.class.getName());

    /**
     * Order matters: both hooks run before any pre-DB workflow, and the trailing hook runs only if
     * every workflow passed, because a refusal throws and ends the call.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {
        procedurePriorToAuthorizationFlows(event);
        procedureBetweenAuthAndPreDBFlows(event);
        // Passing true rebuilds differingValues after each pre-DB run; the post-DB pass passes
        // false and leaves the diff as it was.
        executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, getWorkFlowTypes(event, WorkFlowConfig.WorkFlowInvocationType.PRE_DB), true);
        procedureTrailingToPreDBFlows(event);
    }

    public void afterDBEvent(EntityEvent event) throws Exception {
        procedurePriorToPostDBFlows(event);
        executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.POST_DB, getWorkFlowTypes(event, WorkFlowConfig.WorkFlowInvocationType.POST_DB), false);
        procedureTrailingToPostDBFlows(event);
    }

    /**
     * By default the types come from configuration, keyed by entity name and invocation type; a
     * subclass can override this to add or drop types.
     */
    protected List<WorkFlowConfig.WorkFlowType> getWorkFlowTypes(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType) {
        return WorkFlowConfig.getWorkFlowTypes(event.getEntity().getName(), flowType);
    }

    /**
     * The five procedure hooks do nothing here; they exist so that modules can act at fixed points
     * around the two workflow passes.
     */
    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {
    }

    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
    }

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
    }

    public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
    }

    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
    }

    /** Whether a failed delete still sends its notifications; not by default. */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Runs each workflow type in turn on the event's beans; a workflow that refuses the operation
     * stops it (with the code its refusal carries, else 4001, and its reason).
     */
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        // The entity name is the key used to look up each workflow type's config.
        String module = event.getEntity().getName();
        // Types run in list order; an exception thrown for one type ends the loop, so no later
        // type runs.
        for (WorkFlowConfig.WorkFlowType workFlowType : workFlowListToBeExecuted) {
            Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, workFlowType);
            // A type with no config for this module is skipped silently.
            if (!config.isPresent()) {
                continue;
            }
            try {
                // A type whose config is not invoked at this stage is skipped; the default test is
                // isInvokedOn.
                if (!canExecuteWorkFlow(workFlowType, flowType, event, config.get())) {
                    continue;
                }
                // Called once for each workflow type that will run, before its bindings are built.
                modifyBeanforWF(event.old_ro_beanobj, event.new_beanobj, flowType);
                EntityDOHolder bindings = getBindings(event, config.get(), flowType);
                WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, flowType, bindings, workFlowType, config.get());
                io.setEvent(event);
                // Uses getEntityId's fallback order: the new bean's id, then the old bean's, then
                // the request.
                io.entityID = event.getEntityId();
                io.entityOperation = event.getEntityOperation();
                // Both the login user and the invoker are the request's user.
                io.loginUserID = event.request.userId;
                io.workFlowInvokerUserID = event.request.userId;
                java.util.Optional<WorkFlowHistory> pending = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory;
                Class historyClass = config.get().getWorkFlowHistoryClass();
                // Example: the first PRE_DB type finds no pending history, so it builds one from
                // historyClass, and the run's history is then stored on the request; the second
                // PRE_DB type finds that history and uses it again. POST_DB runs always start a
                // new history.
                if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && pending != null && pending.isPresent()) {
                    // the pre-DB runs of one write share one history, written with the record
                    io.setWorkFlowHistory(pending.get());
                } else if (historyClass != null) {
                    // Needs a public no-argument constructor; if reflection fails, the catch below
                    // turns the error into code 4004.
                    io.setWorkFlowHistory((WorkFlowHistory) historyClass.getDeclaredConstructor().newInstance());
                }
                // pre-DB history goes with the record's own write; post-DB history is written by the run
                io.persistHistory = flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
                if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
                    WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = io.getWorkFlowHistory();
                }
                WorkFlowExecutor executor = WorkFlowExecutor.getExecutor(io);
                // Subclasses may swap or wrap the executor chosen for this IO.
                executor = modifyWorkFlowExecutor(executor, io);
                executor.execute(io);
                // The diff is rebuilt only when both old and new beans exist.
                if (computeEntityDiff && event.old_ro_beanobj != null && event.new_beanobj != null) {
                    event.differingValues = EntityBeanUtil.getDiff(event.old_ro_beanobj, event.new_beanobj);
                }
                handleWorkFlowSpecificProcess(event, flowType, workFlowType, io, config.get());
            } catch (SDPAPIException e) {
                throw e;
            } catch (WorkFlowException e) {
                logger.log(Level.INFO, "Workflow " + workFlowType + " refused " + module + " " + event.getType() + ": " + e.getMessageKey());
                // A refusal caused by an SDPAPIException rethrows that cause; any other refusal
                // becomes its message key with code 4001.
                if (e.getCause() instanceof SDPAPIException) {
                    throw (SDPAPIException) e.getCause();
                }
                throw new SDPAPIException(e.getMessageKey(), 4001);
            } catch (Exception e) {
                // Any other failure is logged with its stack trace and reported only as code 4004.
                logger.log(Level.SEVERE, "Workflow " + workFlowType + " failed for " + module, e);
                throw new SDPAPIException(4004);
            }
        }
    }

    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        return entityWorkFlowConfig.isInvokedOn(flowType);
    }

    /** The beans the workflow's rules are matched on: old and new record of the event. */
    protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
        Class holderClass = entityConfig.getEntityHolderClass();
        // A custom holder class is built with the (Entity, JSONObject, JSONObject) constructor; if
        // it has none, a FINE log is written and the plain EntityDOHolder is used. Any other
        // reflection error propagates and becomes 4004 in executeWorkFlows.
        if (holderClass != null && holderClass != EntityDOHolder.class) {
            try {
                return (EntityDOHolder) holderClass.getConstructor(com.calvodex.sdpod.v3api.entity.Entity.class, org.json.JSONObject.class, org.json.JSONObject.class)
                        .newInstance(event.getEntity(), event.old_ro_beanobj, event.new_beanobj);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "No entity holder constructor in " + holderClass, e);
            }
        }
        return new EntityDOHolder(event.getEntity(), event.old_ro_beanobj, event.new_beanobj);
    }

    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return workFlowExecutor;
    }

    /**
     * Called after each workflow type has run successfully; it does nothing by default.
     */
    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
    }

    /** Changes to the beans before the workflows see them; none by default. */
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType) {
    }
}
