/*
 * Maps a request's own external-action return operations onto add calls for child records of the
 * current request, each run through InternalAPICallBuilder at the child's path. Any other
 * operation, or any operation without a record id, is passed back to the common handling as an
 * empty Optional.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Optional;

import org.json.JSONObject;

/**
 * External actions of requests. Besides the common return operations, a request action may add
 * a note or approvals: ADD_NOTE adds a note; ADD/SET_APPROVAL_LEVEL (or _STAGE) adds an approval
 * level; ADD/SET_APPROVAL adds approvers to the current level.
 */
public class RequestExternalActionDispatcher extends ExternalActionDispatcher {

    public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
        super(workFlowExecutionIO, executorData);
    }

    public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    @Override
    protected Optional<ActionResult> handleModuleSpecificReturnOperation(String operationName, JSONObject input) throws Exception {
        // Names are matched upper-cased, so add_note counts as ADD_NOTE. Without a record id there
        // is no parent path, so the operation is left to the common handling.
        String name = operationName.toUpperCase();
        if (!RequestWorkFlowRuleUtil.getInstance().isRequestSpecificReturnActions(name) || entityID == null) {
            return Optional.empty();
        }
        String childEntity;
        String path;
        // ADD_NOTE adds a request_note, a name ending in _LEVEL or _STAGE adds an approval_level,
        // and any other request-specific name adds an approval; with entityID 3, ADD_NOTE posts to
        // /requests/3/notes.
        if ("ADD_NOTE".equals(name)) {
            childEntity = "request_note";
            path = "/requests/" + entityID + "/notes";
        } else if (name.endsWith("_LEVEL") || name.endsWith("_STAGE")) {
            childEntity = "approval_level";
            path = "/requests/" + entityID + "/approval_levels";
        } else {
            childEntity = "approval";
            path = "/requests/" + entityID + "/approvals";
        }
        Entity entity = Entity.getByName(childEntity);
        if (entity == null) {
            return Optional.of(new ActionResult(true, "Return operation not supported : " + operationName));
        }
        // The record may sit under the child entity's name, as in {"approval": {...}}, or be the
        // whole input.
        JSONObject entityJSON = input.optJSONObject(childEntity) != null ? input.getJSONObject(childEntity) : input;
        if ("ADD_NOTE".equals(name) && input.optJSONObject("notes") != null) {
            // a plugin's note ({"notes": {"notestext": ...}}, Site24x7Integration) as the note entity names its text
            entityJSON = new JSONObject().put("description", input.getJSONObject("notes").opt("notestext"));
        }
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(entity, entityJSON)
                .setNavigationInfo(SDPAPIUtil.getNavigationInfo(path))
                .buildAndInvoke();
        // Failure uses the same message rule as the internal call action: the exception text, else
        // the response JSON as a string.
        ActionResult operationResult = new ActionResult(!result.isAPICallSuccessfull(), result.isAPICallSuccessfull() ? null : String.valueOf(result.getExceptionMessage() != null ? result.getExceptionMessage() : result.getResultJSON()));
        operationResult.actionResultJSON = result.getResultJSON();
        operationResult.additionalInfo.put("INTERNAL_API_CALL_RESULT", result);
        return Optional.of(operationResult);
    }
}
