/*
 * Tracks, for one operation on a record, which workflow steps are in progress and which have
 * finished, plus the field changes each workflow type made. Callers push an OperationDetail when a
 * group, rule or action starts and pop it when it ends. markCurrentOperationApplied, called
 * between that push and pop, snapshots the stack so the finished action sits on top of its own
 * copy. addDifferingValue folds repeated changes to one field into a single old-to-new pair per
 * workflow type. Call-level context (internal event, convenience operation name, free-form JSON)
 * is carried alongside for whoever reads the info later.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import org.json.JSONObject;

/**
 * What the workflows of one operation on a record are doing and have done. While running, the
 * ongoing stack holds the rule group, the rule and the action in progress (bottom to top); each
 * finished action leaves a copy of that stack among the applied operations.
 */
public class WorkFlowOperationInfo {

    /**
     * One frame of the ongoing stack. Every field is fixed by the constructor except the result,
     * which stays null until setOperationResult is called.
     */
    public static class OperationDetail {
        private WorkFlowConfig.WorkFlowType workFlowType;
        private String operationType;
        private String operationName;
        private Long operationIdentifier;
        private ActionResult operationResult;

        public OperationDetail(WorkFlowConfig.WorkFlowType workFlowType, String operationType, String operationName, Long operationIdentifier) {
            this.workFlowType = workFlowType;
            this.operationType = operationType;
            this.operationName = operationName;
            this.operationIdentifier = operationIdentifier;
        }

        public WorkFlowConfig.WorkFlowType getWorkFlowType() {
            return workFlowType;
        }

        public String getOperationType() {
            return operationType;
        }

        public String getOperationName() {
            return operationName;
        }

        public Long getOperationIdentifier() {
            return operationIdentifier;
        }

        public ActionResult getOperationResult() {
            return operationResult;
        }

        public void setOperationResult(ActionResult operationResult) {
            this.operationResult = operationResult;
        }

        @Override
        public String toString() {
            // A null identifier prints as "(null)", so frames without an id still render.
            return workFlowType + ":" + operationType + ":" + operationName + "(" + operationIdentifier + ")";
        }
    }

    private Long entityID;
    private String baseEntityName;
    private EntityOperation entityOperation;
    /**
     * Starts empty, and the setter wraps null back to empty, so callers never see a null Optional.
     */
    private Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    private String apiConvenienceOperationName;
    /**
     * Never null: the setter replaces null with a fresh empty object.
     */
    private JSONObject workFlowAdditionalInfo = new JSONObject();
    private Stack<OperationDetail> onGoingStack = new Stack<>();
    /**
     * Each entry is a separate stack, so later pushes and pops on the ongoing stack leave recorded
     * entries unchanged. The OperationDetail objects are shared, though, so a result set on a
     * frame afterwards shows in its snapshots too.
     */
    private List<Stack<OperationDetail>> appliedOperations = new ArrayList<>();
    /**
     * The inner LinkedHashMap keeps field names in the order they were first changed.
     */
    private Map<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>> differingValues = new EnumMap<>(WorkFlowConfig.WorkFlowType.class);

    public WorkFlowOperationInfo(Long entityID, String baseEntityName, EntityOperation entityOperation) {
        this.entityID = entityID;
        this.baseEntityName = baseEntityName;
        this.entityOperation = entityOperation;
    }

    public Long getEntityID() {
        return entityID;
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    public EntityOperation getEntityOperation() {
        return entityOperation;
    }

    public Optional<EntityInternalEvent> getEntityInternalEvent() {
        return entityInternalEvent;
    }

    public void setEntityInternalEvent(EntityInternalEvent entityInternalEvent) {
        this.entityInternalEvent = Optional.ofNullable(entityInternalEvent);
    }

    public String getAPIConvenienceOperationName() {
        return apiConvenienceOperationName;
    }

    public void setAPIConvenienceOperationName(String apiConvenienceOperationName) {
        this.apiConvenienceOperationName = apiConvenienceOperationName;
    }

    public JSONObject getWorkFlowAdditionalInfo() {
        return workFlowAdditionalInfo;
    }

    public void setWorkFlowAdditionalInfo(JSONObject workFlowAdditionalInfo) {
        this.workFlowAdditionalInfo = workFlowAdditionalInfo == null ? new JSONObject() : workFlowAdditionalInfo;
    }

    public Stack<OperationDetail> getOnGoingWorkFlowOperationStack() {
        return onGoingStack;
    }

    public void pushOperation(OperationDetail detail) {
        onGoingStack.push(detail);
    }

    public OperationDetail popOperation() {
        // Popping an empty stack returns null instead of throwing EmptyStackException, so
        // unbalanced pops do not fail.
        return onGoingStack.isEmpty() ? null : onGoingStack.pop();
    }

    /**
     * Records the ongoing stack, with the operation just finished on top, as applied.
     */
    public void markCurrentOperationApplied() {
        // Copies the stack structure but not the frames it holds.
        Stack<OperationDetail> copy = new Stack<>();
        copy.addAll(onGoingStack);
        appliedOperations.add(copy);
    }

    public Iterator<Stack<OperationDetail>> getAppliedWorkFlowOperationsIterator() {
        return appliedOperations.iterator();
    }

    public List<Stack<OperationDetail>> getAppliedWorkFlowOperations() {
        return appliedOperations;
    }

    /**
     * The last finished operation; null when none has finished yet.
     */
    public OperationDetail getRecentAppliedWorkFlowOperation() {
        if (appliedOperations.isEmpty()) {
            return null;
        }
        Stack<OperationDetail> last = appliedOperations.get(appliedOperations.size() - 1);
        // A snapshot is empty when it was marked with nothing pushed, and that case also yields
        // null.
        return last.isEmpty() ? null : last.peek();
    }

    /**
     * The fields the workflows of a type changed, by field name, from the value before the first
     * change to the value after the last.
     */
    public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType workFlowType) {
        Map<String, FieldDiff> diff = differingValues.get(workFlowType);
        // When the type has no changes, a fresh map is returned; entries put into it are not
        // stored.
        return diff == null ? new LinkedHashMap<>() : diff;
    }

    public void addDifferingValue(WorkFlowConfig.WorkFlowType workFlowType, String fieldName, Object oldValue, Object newValue) {
        Map<String, FieldDiff> diff = differingValues.computeIfAbsent(workFlowType, k -> new LinkedHashMap<>());
        FieldDiff existing = diff.get(fieldName);
        // Keeps the oldest old value: status Open→In Progress, then In Progress→Closed, gives one
        // diff Open→Closed.
        Object firstOldValue = existing != null ? existing.getOldValue() : oldValue;
        diff.put(fieldName, new FieldDiff(fieldName, firstOldValue, newValue));
    }
}
