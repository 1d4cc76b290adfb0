package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the workflow action "Negate": the operation the workflow runs for is refused with the
 * action's reason. It raises a WorkFlowException that stops the operation.
 */
public class NegateActionDispatcher extends ActionDispatcher {

    /**
     * The reason shown when the operation is refused, as text or as an i18n key with
     * parameters.
     */
    public static class NegateActionDetail extends ActionDetail {
        private String negateReason;
        private String negateReasonI18NStr;
        private JSONArray negateReasonParams;

        public NegateActionDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.NEGATE, NegateActionDispatcher.class);
        }

        public NegateActionDetail setNegateReason(String negateReason) {
            this.negateReason = negateReason;
            return this;
        }

        public NegateActionDetail setNegateReasonI18N(String i18nKey, JSONArray params) {
            this.negateReasonI18NStr = i18nKey;
            this.negateReasonParams = params;
            return this;
        }

        public String getNegateReason() {
            return negateReason;
        }

        public String getNegateReasonI18NStr() {
            return negateReasonI18NStr;
        }

        public JSONArray getNegateReasonParams() {
            return negateReasonParams;
        }
    }

    public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * For an external action's return operation: {"message": "..."} (or "reason").
     */
    public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        super(workFlowExecutionIO, new NegateActionDetail(module));
        String reason = inputJSONFromScript == null ? null : inputJSONFromScript.optString("message", inputJSONFromScript.optString("reason", null));
        ((NegateActionDetail) actionDetail).setNegateReason(reason);
        actionDetail.setActionInfo(null, "NEGATE", "external_action");
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        NegateActionDetail detail = (NegateActionDetail) actionDetail;
        String reason = detail.getNegateReason();
        if (reason == null) {
            reason = detail.getNegateReasonI18NStr();
        }
        actionResult.actionResultMessage = reason;
        actionResult.isActionFailed = true;
        String message = reason == null ? "negated_by_workflow" : reason;
        // The API refuses a negated operation with status code 4510, which its callers tell apart.
        throw new WorkFlowException(new SDPAPIException(message, 4510), Boolean.TRUE, message);
    }
}
