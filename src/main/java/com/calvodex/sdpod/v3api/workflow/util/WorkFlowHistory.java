package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;

import java.util.Optional;

/**
 * Writes a module's history entries for what its workflows did.
 */
public interface WorkFlowHistory {

    /** An action has run (or failed); persistHistory writes the entries at once. */
    void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean persistHistory, ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail);

    /** A whole workflow run has finished: e.g. the rules that were applied. */
    void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo);

    /**
     * Entries that were merged over several actions (e.g. timers started) are written. A history
     * that merges no entries has none left to write.
     */
    default void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
        return;
    }
}
