/*
 * Adds authorization and audit-log behaviour for groups of request custom triggers on top of the
 * workflow group handler. Access decisions start from the inherited result and only narrow it for
 * a few read-only convenience operations. Log entries go to the request workflow utility tagged
 * "Custom Trigger".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class RequestCustomTriggerGroupHandler extends WFGroupHandler 
{
	public RequestCustomTriggerGroupHandler(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		Boolean isAutorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A caller that skips authorization, or the system user, falls to the else branch and is
		// let through even when the inherited check said no.
		if(!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			ArrayList defaultConvenienceOp = new ArrayList();
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
			// This applies only when the base check passed. A convenience name that maps to
			// allowed values, allowed values for fields or metainfo is refused unless the user
			// holds the CommonRequestConfig role; any other operation keeps the base result.
			if(isAutorized && (apiRequest.convenienceOperationName != null) && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig",apiRequest.userId)) {
				return false;
			}
		}
		else
		{
			return true;
		}
		return isAutorized;
	}

	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		if (entity.isSysLogEnabled()){
			// Logging failures are printed and swallowed, so the entity operation itself still
			// completes.
			try{
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON, operation, fieldDiff, "Custom Trigger");
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
