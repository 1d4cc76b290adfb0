/*
 * Handles problem custom trigger workflow groups on top of the generic workflow group handler. It
 * writes a system-log entry labelled Problem Custom Trigger and limits the allowed-values and
 * metainfo convenience operations to SDAdmin users.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class ProblemCustomTriggerGroupHandler extends WFGroupHandler {
    public ProblemCustomTriggerGroupHandler(Entity entity) {
        super(entity);
    }

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff) {
        // The log is written only when the entity has system logging enabled. Failures are printed
        // and swallowed so the operation itself still completes.
        if (entity.isSysLogEnabled()) {
            try {
                ProblemWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON, operation, fieldDiff, "Problem Custom Trigger");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // The base decision is computed first, but skipped authorization or a system user in the
        // API always allows the request.
        if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }
        ArrayList defaultConvenienceOp = new ArrayList();
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
        // A user the base allows still needs the SDAdmin role for allowed_values,
        // allowed_values_for_fields and metainfo. Other operations return the base result
        // unchanged.
        if (isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
                return false;
            }
        }
        return isAuthorized;
    }
}
