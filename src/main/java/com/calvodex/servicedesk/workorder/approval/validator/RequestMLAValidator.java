/*
 * Runs request-specific checks for multi-level approvals and their clarifications through one
 * shared instance returned by getInstance. Most checks take the request id, the level JSON and the
 * approval id from transient values on the APIRequest rather than from the input bean, so those
 * values must already be set on the request. Several checks pass that request id and the chosen
 * approval JSON to RequestMLAUtil.validateApprovalActions. The limits on levels and approvals come
 * from global configuration, and a request that is not a service request is held to one level.
 * Approver users are restricted so that only the request's requester is allowed.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAValidator extends MLAModuleValidator {
    
    private static RequestMLAValidator requestMLAValidator = null;
    
    private static Logger logger = Logger.getLogger(RequestMLAValidator.class.getName());
    
    static {
        requestMLAValidator = new RequestMLAValidator();
    }
    
    public static RequestMLAValidator getInstance() {
        return requestMLAValidator;
    }
    
    private RequestMLAValidator() {

	}
    
	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    	
		// Only the ADD branch uses this id, and no other operation is checked here.
		Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
    	
    	if(apiRequest.operation.equals(EntityOperation.ADD)) {
    		JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
    		if(approvalsArrayInput != null) {
    			// History for invalid approvers is written before the empty check. A non-null but
    			// empty array is passed here first and then rejected.
    			RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsArrayInput, false, true);
    		}
    		// A missing or zero-length approvals array fails with code 4201 on the "approvals"
    		// field.
    		if(approvalsArrayInput == null || approvalsArrayInput.length() == 0) {
        		throw new SDPAPIException("api.mla.request.empty.level.error", 4201, "approvals");
        	}
    	}
    }
	
	public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
		// When the request policy skips basic validation, no approval-action checks run at all.
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return;
		}
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
		Long approvalId = apiRequest.entityId;
		JSONArray approvals = approvalLevel.getJSONArray("approvals");
		// If no entry in the level's approvals has the target entity id, this empty object is what
		// gets validated.
		JSONObject approval = new JSONObject();
		for(int i=0; i<approvals.length(); i++) {
			Long currentId = approvals.getJSONObject(i).getLong("id");
			if(currentId.equals(approvalId)) {
				approval = approvals.getJSONObject(i);
				break;
			}
		}
		RequestMLAUtil.getInstance().validateApprovalActions(requestId, approval);
	}
	
	public int getMaxAllowedApprovalLevels(Long requestId) throws Exception {

		// Only service requests use the configured level limit. For example, if the config holds
		// 3, a service request may have 3 levels, and any other request stays at 1.
		if(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).isServiceRequest()) {
			return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels","ApprovalRestriction");
		}
		return 1;
	}
	
	public int getMaxAllowedApprovals() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovals","ApprovalRestriction");
	}
	
	/**
	 * Returns false only when comments are mandated and the configured action is "all" or equals
	 * the operation. For example, with the action set to "approve", a "reject" still allows empty
	 * comments.
	 */
	public boolean allowEmptyComments(String operation) throws Exception {
		
		boolean mandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
		
		if(mandateApprovalComments) {
			String actionNameForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
			if("all".equals(actionNameForMandateComments) || actionNameForMandateComments.equals(operation)) {
				return false;
			}
		}
		return true;
	}

	public boolean allowApprovalAdditionToApprovedLevel(Long requestId) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Additions are allowed only when every level of the request is approved. The null
		// argument is passed through as is.
		return MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("request", requestId, null, apiRequest);
	}
	
	public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    	Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
		JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("approval_level");
		Long approvalId = (Long) apiRequest.getTransientValue("approval_id");
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON,approvalId);
		
		// GET only rejects trashed requests. Every other operation checks the content length and
		// the approval actions.
		if(apiRequest.operation == EntityOperation.GET) {
			RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
			if(reqDetailsBean.isTrashed()) {
				throw new SDPAPIException("api.validation.trash.invalid.operation", 4201, "approval");
			}
		} else {
			// Content of 500 characters passes and 501 fails, and the limit 500 is passed into the
			// error.
			if(currentBean.has("content") && currentBean.getString("content").length() > 500) {
				throw new SDPAPIException("api.approval.clarification.comment.maxlength", 500, 4201, "content");
			}
			RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
		}
	}
	
	public void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest, String convenienceOperation) throws Exception {
    	// The listing of approvers who have clarifications skips the action checks entirely.
    	if(!"get_approvers_having_clarifications".equals(convenienceOperation)) {
    		Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
    		JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("approval_level");
    		Long approvalId = (Long) apiRequest.getTransientValue("approval_id");
    		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON,approvalId);
    		RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
    	}
	}

	@Override
	public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest) {
		// The superclass result is the starting list, and this method only adds to it.
		ArrayList<Long> notAllowedUsers = super.getNotAllowedUsers(users, apiRequest);
		try {
			Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
			Long requesterId = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId();
			// every user other than the requester of the request is not allowed
			for(int index = 0 ; index < users.length() ; index++){
				// optLong gives 0 when an entry has no id.
				Long userId = users.optJSONObject(index).optLong("id");
				// The contains check keeps a user out of the list more than once.
				if(!notAllowedUsers.contains(userId)){
					if(!requesterId.equals(userId)){
						notAllowedUsers.add(userId);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged at INFO, and the list built up to that point is still
			// returned.
			logger.log(Level.INFO,"Exception when getting not allowed users for approval clarifications: {0}",e.getMessage());
		}
		return notAllowedUsers;
	}
}
