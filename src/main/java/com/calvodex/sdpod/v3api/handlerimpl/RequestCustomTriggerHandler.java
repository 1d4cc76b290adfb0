/*
 * Serves individual request custom-trigger rules through the workflow rule handler and narrows
 * what the API exposes. A listing must carry a search criteria that names a group field before the
 * inherited scoping runs, and metainfo hides module_type. Authorization uses the same
 * convenience-operation role gate as the group handler. Each API call first marks the work-order
 * transient object to load service UDFs. Criteria validation builds a request workflow validator
 * that also carries workflow meta details when the current request has them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestCustomTriggerHandler extends WFRuleHandler 
{
	
	public RequestCustomTriggerHandler(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// module_type is left out of metainfo output; the parent handler decides every other
		// field.
		if("module_type".equals(field.getName()))
		{
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		Boolean isAutorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// Skipped authorization or a system user returns true whatever the inherited result was.
		if(!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			ArrayList defaultConvenienceOp = new ArrayList();
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
			// Even when the base check passed, the allowed-values, allowed-values-for-fields and
			// metainfo convenience operations still need the CommonRequestConfig role; any other
			// operation keeps the base result.
			if(isAutorized && (apiRequest.convenienceOperationName != null) && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig",apiRequest.userId))
			{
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
			// Logging exceptions are printed and dropped, so they do not fail the rule operation.
			try{
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Custom Trigger");
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		// A listing of custom triggers with no search rule at all is rejected with error 4012
		// naming search_criteria.
		if(apiRequest.inputData.getListInfo().getSearchRule() == null)
		{
			throw new SDPAPIException(4012,"search_criteria");
		}else{

			JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
			// search_criteria may be an array of conditions or a single condition object; both
			// shapes are checked for a field name that contains "group".
			Object searchObj = listInfo.get("search_criteria");
			Boolean isGroupPresent = false;
			if(searchObj instanceof JSONArray){
				for( int i=0; i < ((JSONArray) searchObj).length(); i++){
					JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
					String fieldName = search.optString("field");
					// A substring match is enough, and the first match stops the scan. For
					// example, [{field:"name"},{field:"group.id"}] passes on its second element,
					// while [{field:"name"}] throws 4012 naming group.
					if(fieldName != null && fieldName.contains("group")){
						isGroupPresent = true;
						break;
					}
				}
				if(!isGroupPresent){
					throw new SDPAPIException(4012,"group");
				}
			}
			else{
				String fieldName = ((JSONObject) searchObj).optString("field");
				if(fieldName == null || !fieldName.contains("group")){
					throw new SDPAPIException(4012,"group");
				}
			}
		}
		// The inherited scoping is applied only after the group check succeeds.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {

		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
		// The UDF load target is set on the request's transient object before delegating, so the
		// base handling runs with it already in place.
		woTransObj.setLoadUdfFor("service");

		super.handleAPICall(request);
	}

	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException
	{
		// The rule entity's handler is cast to PreDefaultEntityHandler to get the referred entity
		// for the current bean, which the validator evaluates against.
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		if(APIContext.getAPIRequest() != null){
			WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
			if(details != null){
				return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean,details);
			}
		}
		// Reached when there is no current API request, or when that request yields no workflow
		// meta details, so the validator is built without them.
		return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean);
	}
}
