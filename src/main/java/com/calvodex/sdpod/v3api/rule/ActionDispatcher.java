/*
 * Subclasses supply fireAction; the base class takes the run's context from a WorkFlowExecutionIO
 * once, at construction, and copies its type, record id, operation, entity name and bindings into
 * its own fields. The single actionResult object is attached to the operation detail before the
 * action runs, so whatever fireAction writes into it is what both the operation record and the
 * history see. Built without an execution IO, no operation is pushed, history is skipped, and the
 * action simply runs.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries out one action on the record held in the bindings. fire records the action as an
 * operation of the run (so history and later actions can see what was applied), runs
 * fireAction and hands the result to the run's history. A failing action is recorded as failed
 * and does not stop the run, except a WorkFlowException, which refuses the whole operation.
 */
public abstract class ActionDispatcher {

    private static Logger logger = Logger.getLogger(ActionDispatcher.class.getName());

    /**
     * Empty when built without an execution IO; handleHistory then records nothing.
     */
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();

    /**
     * Its presence decides whether fire pushes, marks and pops an operation.
     */
    protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();

    protected ActionDetail actionDetail;

    protected EntityDOHolder entityDOHolder;

    protected WorkFlowConfig.WorkFlowType workFlowType;

    protected Long entityID;

    protected EntityOperation entityOperation;

    protected String baseEntityName;

    /**
     * One result per dispatcher, shared by reference with the operation detail and never reset
     * here, so a second fire on the same instance starts from the earlier run's flag and message.
     */
    protected ActionResult actionResult = new ActionResult();

    protected ActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.actionDetail = actionDetail;
        setWorkFlowExecutionIO(workFlowExecutionIO);
        // setWorkFlowExecutionIO overwrites baseEntityName from the IO, possibly with null, so the
        // action detail's name only fills in afterwards when the IO gave none.
        if (baseEntityName == null && actionDetail != null) {
            baseEntityName = actionDetail.getBaseEntityName();
        }
    }

    protected void setWorkFlowExecutionIO(WorkFlowExecutionIO io) {
        // Null is accepted: both Optionals stay empty and the other context fields stay null.
        this.workFlowExecutionIO = Optional.ofNullable(io);
        if (io != null) {
            // a run made outside an API call (custom menu, scheduled job) may name only the record:
            // its id comes from the record, and acting on an existing record is an update
            if (io.entityID == null && io.bindings != null && io.bindings.getNewEntityObject() != null && io.bindings.getNewEntityObject().getId() != null) {
                // Written back into the IO itself, so anything else reading the same IO also sees
                // the filled-in id; e.g. no entityID with a bound record of id 5 ends as entityID
                // 5 and, below, UPDATE.
                io.entityID = io.bindings.getNewEntityObject().getId();
            }
            // Must run after the id is filled in above, so a record found only through the
            // bindings still counts as an update; an operation already named on the IO is kept.
            if (io.entityOperation == null && io.entityID != null) {
                io.entityOperation = EntityOperation.UPDATE;
            }
            this.workFlowType = io.workFlowType;
            this.entityID = io.entityID;
            this.entityOperation = io.entityOperation;
            this.baseEntityName = io.baseEntityName;
            this.entityDOHolder = io.bindings;
            this.workFlowOperationInfo = Optional.of(io.getOrCreateWorkFlowOperationInfo());
        }
    }

    public ActionDetail getActionDetail() {
        return actionDetail;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public void fire(EntityDOHolder bindings) throws Exception {
        // The bindings given here replace those taken from the IO, so fireAction works on the
        // record passed to fire.
        this.entityDOHolder = bindings;
        WorkFlowOperationInfo.OperationDetail operationDetail = null;
        if (workFlowOperationInfo.isPresent()) {
            // Named by the action type, or by the concrete dispatcher class when the detail or its
            // type is missing.
            String operationType = actionDetail != null && actionDetail.getActionType() != null ? actionDetail.getActionType().name() : getClass().getSimpleName();
            operationDetail = new WorkFlowOperationInfo.OperationDetail(workFlowType, operationType, actionDetail != null ? actionDetail.getActionName() : null, actionDetail != null ? actionDetail.getActionID() : null);
            operationDetail.setOperationResult(actionResult);
            // Pushed before the action so it is the current operation while the action runs; the
            // finally block marks and pops it.
            workFlowOperationInfo.get().pushOperation(operationDetail);
        }
        try {
            fireAction(bindings);
        } catch (WorkFlowException e) {
            actionResult.isActionFailed = true;
            actionResult.actionResultMessage = e.getMessage();
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Workflow action failed : " + actionDetail, e);
            actionResult.isActionFailed = true;
            if (actionResult.actionResultMessage == null) {
                actionResult.actionResultMessage = e.getMessage();
            }
        } finally {
            // Runs on success and on both failure paths, with a null detail when no operation was
            // pushed.
            handleHistory(operationDetail);
            if (operationDetail != null) {
                // Marked applied even when the action failed; the failure travels in the attached
                // result.
                workFlowOperationInfo.get().markCurrentOperationApplied();
                workFlowOperationInfo.get().popOperation();
            }
        }
    }

    protected void handleHistory(WorkFlowOperationInfo.OperationDetail operationDetail) {
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowHistory().isPresent()) {
            WorkFlowExecutionIO io = workFlowExecutionIO.get();
            io.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, io.persistHistory, actionResult, workFlowExecutionIO, Optional.ofNullable(operationDetail));
        }
    }

    /**
     * Act on the given bindings and report through actionResult; a WorkFlowException rejects the
     * whole operation, any other exception only fails this action.
     */
    protected abstract void fireAction(EntityDOHolder bindings) throws Exception;
}
