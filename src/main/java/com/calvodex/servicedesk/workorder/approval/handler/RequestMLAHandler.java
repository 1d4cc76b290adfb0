/*
 * Supplies the request module's hooks for multi-level approvals, as one instance built when the
 * class loads. The hooks decide who may read or change approval levels, approvals and
 * clarifications, and whether a level auto-approves after an approval is deleted or updated. They
 * also fill in new levels, narrow the approver picker and build the approval links and
 * notification text. State passes between hooks and callers through APIRequest transient values
 * such as "approval_module_id", "isLastLevel", "isEmptyLevel", "skipped_level_name",
 * "isLevelApproved", "notification" and "requestNotificationDO". Request lookups and history
 * writes go through RequestMLAUtil.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Ties approvals to requests through the Request_ApprovalLevel mapping table and the WorkOrder
 * base table keyed by WORKORDERID.
 */
public class RequestMLAHandler extends MLAModuleHandler {

	/**
	 * Assigned once in the static initializer below, so getInstance returns the same object on
	 * every call after class load.
	 */
	private static RequestMLAHandler requestMLAHandler = null;
	
	private Logger logger = Logger.getLogger(RequestMLAHandler.class.getName());
	
	static {
		requestMLAHandler = new RequestMLAHandler();
	}
	
	public static RequestMLAHandler getInstance() {
		return requestMLAHandler;
	}
	
	/**
	 * Protected, so callers outside the package and subclasses go through getInstance.
	 */
	protected RequestMLAHandler(){
		
	}
	
	/**
	 * The request id comes from the "approval_module_id" transient value. ADD needs a technician
	 * or system user and then authorizeAddOperationForTech with the level flag true. DELETE needs
	 * the system user and canDeleteApprovalLevel. GET passes for technician or system users, or
	 * when the ShowApprovalTab request feature is on. Any other operation, UPDATE included,
	 * returns false.
	 */
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception {
		boolean isTechLoginOrSystem = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI();
		Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
		boolean isAuthorized = false;
		if (apiRequest.operation.equals(EntityOperation.ADD)){
			isAuthorized = isTechLoginOrSystem ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId,true) : false;			
		}
		else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
			isAuthorized = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? RequestMLAUtil.getInstance().canDeleteApprovalLevel(requestId, apiRequest.entityId) : false;
		}
		else if (apiRequest.operation.equals(EntityOperation.GET)) {
			isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
		}
		return isAuthorized;
	}
	
	@Override
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
		return true;
	}
	
	/**
	 * Level actions are open only to the system user in the API context.
	 */
	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}
	
	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}
	
	@Override
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
		String entityName = apiRequest.getEntityOrRelationshipName();
		boolean canAutoApprove = false;
		
		if (entityName.equals("approval")) {
			// Example: approvals flagged deleted false, true, false give count 2.
			int count = 0;
			JSONArray approvalsArray = approvalLevel.optJSONArray("approvals");
			for(int index=0;index < approvalsArray.length(); index++) {
				JSONObject approval = approvalsArray.getJSONObject(index);
				if (!approval.getBoolean("deleted")) {
					count++;
				}
			}
			
			if (EntityOperation.DELETE.equals(apiRequest.operation)) {
				boolean isCurrrent = approvalLevel.optBoolean("is_current");
				boolean isLastLevel = (Boolean) apiRequest.getTransientValue("isLastLevel"); 
				// The deletion emptied the level, so "isEmptyLevel" is set. It auto-approves only
				// when this is the current level and "isLastLevel" is false, so an emptied last
				// level stays unapproved here.
				if (count == 0) {
					apiRequest.setTransientValue("isEmptyLevel", Boolean.TRUE);
					if (isCurrrent && !isLastLevel) {
						canAutoApprove = true;
					}
				}
				else if (isCurrrent) {
					Long woApprStatusId = RequestMLAUtil.getInstance().updateLevelPostApprovalDeletion(moduleId, levelId, configuredRule, statusId);
					if (MultiLevelApprovalUtil.approved.equals(woApprStatusId)) {
						canAutoApprove = true;
					}
				}
				// Set for every DELETE, whether or not the level ends up approved.
				apiRequest.setTransientValue("skipped_level_name", approvalLevel.optString("name")); 
			}
			else if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
				// For UPDATE, the decision rests on the entity id, rule, status, level and live
				// count.
				canAutoApprove = RequestMLAUtil.getInstance().canAutoApproveLevel(apiRequest.entityId, configuredRule, statusId, approvalLevel, count);
			}
		}
		
		// Only a true result writes the flag; a false result leaves any earlier value in place.
		if (canAutoApprove) {
			apiRequest.setTransientValue("isLevelApproved", Boolean.TRUE);
		}
		
		return canAutoApprove;
	}
		
	/**
	 * Acts only on ADD of an approval_level. Client calls that send a name, or a rule type other
	 * than "percent", are rejected with code 4201. The level then always gets a generated name and
	 * a "template_configurations" rule whose value is taken from the request.
	 */
	public void prePopulateData(Long moduleId, EntityBeanObject currentBean, String approvalEntity, EntityOperation operation) throws Exception {
		if ("approval_level".equals(approvalEntity) && EntityOperation.ADD.equals(operation)) {
			JSONObject rule = currentBean.getJSONObject("rule");
			if (APIContext.getAPIRequest().requestPolicy.fromClient  && 
					(((currentBean.has("name") || !rule.getString("type").equals("percent")) ))) {	
				throw new SDPAPIException("api.mla.request.level.name.error", 4201, "approval_level");
			}
			String levelName = RequestMLAUtil.getInstance().getNextApprovalLevelName(moduleId);
			String value = RequestMLAUtil.getInstance().getApprovalRuleForReq(moduleId);
			// A fresh rule object replaces the incoming one, so any client-sent percent rule is
			// dropped.
			rule = new JSONObject();
			rule.put("type", "template_configurations");
			rule.put("value", value);
			currentBean.put("name", levelName);
			currentBean.put("rule", rule);
		}
	}
	
	/**
	 * Starts from the "isAuthorized" transient value, with null read as false; if it is already
	 * true, no further checks run. GET checks, in order, the system user, an approver of the
	 * request, the requester, and then users with access permission, who pass only as technicians
	 * or when ShowApprovalTab is on. mark_as_resolved, mark_as_pending and reply are allowed only
	 * to the requester. Any other operation stays false.
	 */
	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = (Boolean) apiRequest.getTransientValue("isAuthorized");
		if (isAuthorized == null) {
			isAuthorized = false;
		}
		if(!isAuthorized) {
			String convenienceOperation = apiRequest.convenienceOperationName;
			Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
			if (apiRequest.operation == EntityOperation.GET) {
				if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
					isAuthorized = true;
				}
				else if (RequestMLAUtil.getInstance().isApproverOfRequest(requestId, null)) {
					isAuthorized = true;
				}
				else if (ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId())) {
					isAuthorized = true;
				}
				else if (WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId)) {
					isAuthorized = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
				}
			}
			else if ("mark_as_resolved".equals(convenienceOperation) || "mark_as_pending".equals(convenienceOperation) || "reply".equals(convenienceOperation)) {
				isAuthorized = ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId());
			}
		}
		
		return isAuthorized;
	}
	
	/**
	 * ADD, DELETE and GET need a technician or system user, except that GET also passes under
	 * ShowApprovalTab or when the original entity is approval_level. The allowed_values
	 * convenience call is checked before DELETE and GET.
	 */
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception {
		boolean isTechLoginOrSystem = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI();
		Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
		boolean isAuthorized = false;
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			isAuthorized = isTechLoginOrSystem ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId,false) : false;
		}
		else if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
			// allowed_values also needs access permission on the request and the add check; when
			// the entity name maps to a level id, that level must belong to the request.
			isAuthorized = isTechLoginOrSystem && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId) && RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId,false);

			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.getEntityOrRelationshipName());
			if (approvalLevelId != null) {
				isAuthorized = isAuthorized && RequestMLAUtil.getInstance().isValidApprovalLevelId(requestId,approvalLevelId);
			}
		}
		else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
			isAuthorized = isTechLoginOrSystem;
		}
		else if (apiRequest.operation.equals(EntityOperation.GET)) {
			isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab") || "approval_level".equals(authInfo.originalEntity.getName());
			// Applies only to a single-record GET whose bean carries an approver.
			if (!isAuthorized && apiRequest.entityId != null && entityBean.has("approver")) { // the approver may view their own approval
				Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				isAuthorized = loggedInUser.equals(entityBean.getJSONObject("approver").getLong("id"));
			}
		}
		return isAuthorized;
	}
	
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		return true;
	}
	
	/**
	 * For a sub-request, the approvals come from the parent request's "APPROVALS_FOR_HISTORY"
	 * value. Otherwise the one approval named by entityId is fetched. A history entry is written
	 * only when the array is non-null.
	 */
	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
		JSONArray approvalsArray = null;
		if (apiRequest.isSubRequest()) {
			APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) apiRequest;
			APIRequest parentReq = subReq.getParentRequest();
			approvalsArray = (JSONArray) parentReq.getTransientValue("APPROVALS_FOR_HISTORY");
		}
		else {
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval");
			Long approvalId = apiRequest.entityId;
			approvalsArray = RequestMLAUtil.getInstance().getApprovals(requestId, approvalLevelId, new Object[]{approvalId});
		}
		
		if (approvalsArray != null) {
			RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(requestId, null, "delete", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null);
		}
	}
	
	/**
	 * Sends up to two independent mails: the approval-action notice when "ApproveAction_Request"
	 * is enabled, and a mail to the approver for the notification named in the "notification"
	 * transient value. Any exception is logged at SEVERE and swallowed, so the caller never sees a
	 * failure.
	 */
	public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId) {
		try {
			long approvalLevelId = approvalLevel.getLong("id");
			APIRequest apiRequest = APIContext.getAPIRequest();
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, "request", approvalLevelId, apiRequest, approvalId);
			DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(moduleId, null, null);
			// Stores the request notification data object for later use by other code in the same
			// API request.
			apiRequest.setTransientValue("requestNotificationDO", dObject);
			boolean notifyOnApprAction = NotificationUtil.getInstance().isNotificationEnabled("ApproveAction_Request");
			if(notifyOnApprAction) {
				RequestMLAUtil.getInstance().notifyOnApprovalAction(moduleId, approval, dObject);
			}
			// notifying approver
			String notificationName = (String) apiRequest.getTransientValue("notification");
			boolean notifyOnApprovalAutomation = notificationName != null ? NotificationUtil.getInstance().isNotificationEnabled(notificationName) : false;
			if(notifyOnApprovalAutomation) {
				String approverEmail = approval.optJSONObject("approver").optString("email_id");
				// optString returns an empty string for a missing key, so an approver without
				// email_id gets no mail.
				if (approverEmail != null && !approverEmail.isEmpty()) {
					RequestMLAUtil.getInstance().getNotificationContentAndSend(moduleId, dObject, approval, notificationName, approverEmail);
				}
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while sending notification after approval {0}", e.getMessage());
		}
		
	}
	
	@Override
	public String getModuleMappingTable() {
		return "Request_ApprovalLevel";
	}
	
	public String getStageColumn() {
		// No stage column is used; the setter below ignores its argument.
		return null;
	}

	public void setStageColumn(String stageColumn) {
		
	}
	
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		// Deleting action-taken records is never authorized for requests.
		return false;
	}

	/**
	 * Returns the request's site id; any exception is logged at INFO and yields null.
	 */
	public Long getSiteIdForEntity(Long entityId) {
		try {
			return RequestMLAUtil.getInstance().getRequestDetailsBean(entityId).getSiteId();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting the site id for request {0}, Exception: {1}",new Object[]{entityId, ex.getMessage()});
		}
		return null;
	}
	
	/**
	 * Narrows the user list only for the "approver" field on top-level, non-UPDATE calls. Each
	 * condition is ANDed onto baseCrit, or becomes it when baseCrit is null. On ADD it also writes
	 * a history entry for an invalid approver but still returns the criteria.
	 */
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		if ("approver".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest()) {
			String entityName = apiRequest.getEntityOrRelationshipName();
			Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
			Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
			// With no level id from the entity name, a request that already has an approval status
			// uses its current level, but only for the "submit_for_approval" context param.
			if (approvalLevelId == null && woApprStatusId != null) {
				String fromParam = apiRequest.inputData.getContextParam();
				if ("submit_for_approval".equals(fromParam)) {
					approvalLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
				}
			}
			if (approvalLevelId != null) {
				Long[] existingApprovers = RequestMLAUtil.getInstance().getExistingApproversInLevel(approvalLevelId);
				if (existingApprovers != null) {
					// Builds a USER_ID condition over the approvers already in the level, when
					// there are any.
					Criteria existingApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), existingApprovers, 9);
					baseCrit = baseCrit != null ? baseCrit.and(existingApproversCrit) : existingApproversCrit;
				}
			}
			ArrayList restrictedApprovers = RequestMLAUtil.getInstance().getRestrictedApprovers(requestId);
			if (!restrictedApprovers.isEmpty()) {
				// A USER_ID condition over the request's restricted approvers is added only when
				// that list is non-empty.
				Criteria restrictedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), restrictedApprovers.toArray(), 9);
				baseCrit = baseCrit != null ? baseCrit.and(restrictedApproversCrit) : restrictedApproversCrit;
			}

			String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
			Set<Long> allowedUsersList = null;
			Criteria allowedApproversCrit = null;
			// Under "srapprovers", a USER_ID condition is built over the service approvers;
			// otherwise an EMAILID condition with a null value is used. That condition is always
			// ANDed in.
			if ("srapprovers".equals(restrictionType)) {
				allowedUsersList = ServiceTemplateUtil.getInstance().getServiceApproversList(false);
				allowedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allowedUsersList.toArray(), 8);
			} 
			else {
				allowedApproversCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
			}
			baseCrit = baseCrit != null ? baseCrit.and(allowedApproversCrit) : allowedApproversCrit;
			if (apiRequest.operation.equals(EntityOperation.ADD)) {
				JSONObject approverJson = (JSONObject) referEntData;
				Long approverToAdd = null;
				// The approver is resolved by id first, then email_id, then name.
				if (approverJson.has("id")) {
					approverToAdd = approverJson.getLong("id");
				}
				else if (approverJson.has("email_id")) {
					approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(approverJson.getString("email_id"));
				}
				else if (approverJson.has("name")) {
					approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(approverJson.getString("name"));
				}
				
				String approverEmail = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
				// Example: with a restriction type other than "srapprovers", allowedUsersList
				// stays null, so only a missing email or a restricted user triggers the history
				// entry.
				if (approverEmail == null || restrictedApprovers.contains(approverToAdd) || !(allowedUsersList == null || allowedUsersList.contains(approverToAdd))) {
					if (approverEmail == null) {
						approverEmail = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
					}
					RequestMLAUtil.getInstance().addHistoryForInvalidApprover(requestId, approverEmail);
				}
			}
		}

		
		return baseCrit;
	}
	
	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception {
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
		return RequestMLAUtil.getInstance().authorizeApprNotificationActions(requestId);
	}
	
	/**
	 * Returns two strings. Index 0 has $ApprovalLink and $ApprovalActionButton replaced by the
	 * built link, then HTML-adjusted when HTML notifications are on. Index 1 is the input with
	 * clickable actions disabled for both placeholders. An empty key is looked up from approvalId.
	 */
	public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson,Long approvalId) throws Exception {
		String[] contents = new String[2];	
		String dbContent = content;
		if (key.isEmpty()) {
			key = ApprovalUtil.getInstance().getApprovalKeyForId(approvalId);
		}
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
		// The request id is written into both ITEMID and woID.
		link.append("/approval/Approve.jsp?ITEMID=").append(moduleId).append("&woID=").append(moduleId).append("&MODULE=").append("Request");
		link.append("&KEY=").append(key).append("&USERID=").append(userId).append("&PORTALID=").append(MDHThreadLocal.getHelpdesk()).append("&approval_id=").append(approvalId);

		String modifiedDesc=dbContent.replaceAll("\\$ApprovalLink",link.toString());
		modifiedDesc=ApprovalUtil.getInstance().getReplaceButtonLink(modifiedDesc,"\\$ApprovalActionButton",link.toString());
		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
			modifiedDesc = ApprovalUtil.getInstance().getModifiedMailContent(modifiedDesc, moduleId.toString(), levelJson.optLong("id"), approvalId, userId);
		}
		// These calls work on the unreplaced input, not on modifiedDesc.
		dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent, "$ApprovalLink");
		dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent, "$ApprovalActionButton");

		contents[0] = modifiedDesc;
		contents[1] = dbContent;

		return contents;
	}
	
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
		// The level is bumped for a request with no current level or for the ADD_APPROVAL_LEVEL
		// context param. Example: level 0 gives template 1; level 2 with ADD_APPROVAL_LEVEL gives
		// template 3; level 2 otherwise stays 2.
		int level = RequestMLAUtil.getInstance().getCurrentLevelValue(moduleId);
		if (level == 0 || ("ADD_APPROVAL_LEVEL".equalsIgnoreCase(APIContext.getAPIRequest().inputData.getContextParam()))) {
			level += 1;
		}
		JSONObject notificationJSON = RequestMLAUtil.getInstance().getLevelSpecificNotification(level);
		String subject = notificationJSON.getString("title");
		String description = notificationJSON.getString("description");
		if (subject != null){
			subject = subject.trim();
		}
		// Jsoup text strips markup from the subject only; the description keeps its HTML.
		Document htmlDoc = Jsoup.parse(subject);
		subject = htmlDoc.text();
		DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(moduleId), null, null);
		// Placeholders in both title and description are resolved against the request's
		// notification data object.
		subject = NotificationStringParser.getInstance().getNotificationString(dObject, subject);
		description = NotificationStringParser.getInstance().getNotificationString(dObject, description);
		notificationJSON.put("title", subject);
		notificationJSON.put("description", description);
		return notificationJSON;
	}
	
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		// Uses the same permission check as authorizeGetNotificationContent.
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
		return RequestMLAUtil.getInstance().authorizeApprNotificationActions(requestId);
	}
	
	public boolean includeTobeSentApprovalsInListAll() {
		// Approvals still to be sent are included when all approvals are listed.
		return true;
	}
	
	public String getBaseTableName() {
		return "WorkOrder";
	}

	public String getBaseColumnName() {
		return "WORKORDERID";
	}
}
