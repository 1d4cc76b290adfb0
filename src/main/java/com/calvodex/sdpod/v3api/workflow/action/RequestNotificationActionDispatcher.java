/*
 * Builds and sends workflow notifications for requests (work orders). It works out recipients from
 * placeholder names and organisation roles by reading the new work order bean, and decides which
 * changed fields are listed as updated properties. It also chooses how the notification job is
 * queued. sendNotification stores that bean in woBean before handing off to the superclass, and
 * the address and field methods below read woBean. Calling them before sendNotification has run
 * throws a NullPointerException. templateFields is loaded once and then reused for the rest of
 * this dispatcher's life.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher{

	
	/**
	 * Assigned only in sendNotification; every placeholder and org-role lookup reads requester,
	 * technician, group, site and link data from it.
	 */
	private WorkOrder woBean = null;
	
	/**
	 * Lazily cached view layout of the request template for the Requester role, filled at most
	 * once by isFieldValidToUpdatedProperties.
	 */
	private JSONObject templateFields = null;
	
	
	public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
		super(workFlowExecutionIO, actionDetails);
	}
	
	public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException{
		super(workFlowExecutionIO, module, jsonFromExternalScript);
	}
	
	@Override
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
		// Must run before super.sendNotification, because the recipient and field-filter methods
		// reached from there dereference woBean.
		this.woBean =  ((WorkOrder)entityDOHolder.getNewEntityObject());
		super.sendNotification(inputNotificationActionDetail);
	}
	
	@Override
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
		// Keeps a display type that was already chosen, such as REQREPLY set by the address
		// methods below; only an unset type falls back to REQTECH.
		if(notificationActionDetail.notificationDisplayType == null) {
			notificationActionDetail.setNotificationDisplayType("REQTECH");
		}
		return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
	}
	
	
	public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
		// A null or empty list adds no addresses and leaves the notification untouched.
		if(placeHolders == null || placeHolders.isEmpty()) {
			return;
		}
		for(Object placeHolderID : placeHolders ){
			// Each id is turned into a Long through its string form, so a non-numeric entry throws
			// NumberFormatException. The resolved placeholder name then picks the branch in
			// appendPlaceHolderAddress, taken in list order.
			String placeHolderName = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");  
			appendPlaceHolderAddress(placeHolderName, mode, notificationDetails, addressType);
		}
	}
	
	private void appendPlaceHolderAddress(String placeHolder,WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception{
		// The current TO or CC string is read only by the cc_users branch, which concatenates onto
		// it itself; the other branches add users through appendUserAddress.
		String address = "";
		switch(addressType) {
			case TO:
				address = notificationDetails.getToAddress();
				break;
			case CC:
				address = notificationDetails.getCcAddress();
				break;
		}
		// The four single-user placeholders (owner, requester, on-behalf-of, editor) skip a null
		// id. When the user's type is Requester, they switch the display type to REQREPLY so the
		// requester-facing format is used.
		if("ticket_owner".equalsIgnoreCase(placeHolder)){
			Long userId = woBean.getTechnicianID();
			if(userId!=null){
				appendUserAddress(userId, mode, notificationDetails, addressType);
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					notificationDetails.setNotificationDisplayType("REQREPLY");
				}
			}
		}else if("requester".equalsIgnoreCase(placeHolder)){
			Long userId = woBean.getRequesterID();
			if(userId!=null){
				appendUserAddress(userId, mode, notificationDetails, addressType);
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					notificationDetails.setNotificationDisplayType("REQREPLY");
				}
			}
		}else if("on_behalf_of".equalsIgnoreCase(placeHolder)){
			Long userId = woBean.getOBOUserId();
			if(userId!=null){
				appendUserAddress(userId, mode, notificationDetails, addressType);
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					notificationDetails.setNotificationDisplayType("REQREPLY");
				}
			}
		}else if("editor".equalsIgnoreCase(placeHolder)){
			Long userId = woBean.getEditorID();
			if(userId!=null){
				appendUserAddress(userId, mode, notificationDetails, addressType);
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					notificationDetails.setNotificationDisplayType("REQREPLY");
				}
			}
		}else if("cc_users".equalsIgnoreCase(placeHolder) && mode == WorkFlowConfig.NotificationModeType.E_MAIL){
			String cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString(woBean.getEmailIdsToNotify(), ",");
			if(cc_users != null && !cc_users.trim().equals("")) {
				address = address == null ? cc_users : address + "," + cc_users;
				switch (addressType) {
					case TO:
						notificationDetails.setToAddress(address);
						break;
					case CC:
						notificationDetails.setCCAddress(address);
						break;
				}
				notificationDetails.setNotificationDisplayType("REQREPLY");
			}
		}else if("group_members".equalsIgnoreCase(placeHolder)) {
			Long groupId = woBean.getGroupID();
			if(groupId != null) {
				// The keys of the returned table are cast to Long user ids, and each one is added.
				// Hashtable key order is unspecified, so the members' order in the address string
				// is not fixed.
				Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
				if(groupUsers != null && groupUsers.size() > 0) {
					Iterator techIds = groupUsers.keySet().iterator();
					while(techIds.hasNext()) {
						Long userId = (Long)techIds.next();
						appendUserAddress(userId, mode, notificationDetails, addressType);
					}
				}
			}
		}else if("shared_requesters".equalsIgnoreCase(placeHolder)) {
			// Shared requesters always force the REQREPLY display type, even when the list is
			// empty.
			List sharedRequesters = WorkOrderUtil.getInstance().getSharedUsers(entityID, "requesters");
			getAddressForUsers(sharedRequesters, mode, notificationDetails, addressType);
			notificationDetails.setNotificationDisplayType("REQREPLY");
		}else if("shared_technicians".equalsIgnoreCase(placeHolder)) {
			List sharedTechnicians = WorkOrderUtil.getInstance().getSharedUsers(entityID, "technicians");
			getAddressForUsers(sharedTechnicians, mode, notificationDetails, addressType);
		}else if("task_owners".equalsIgnoreCase(placeHolder)) {
			List taskOwners = WorkOrderUtil.getInstance().getRequestTaskOwners(entityID);
			getAddressForUsers(taskOwners, mode, notificationDetails, addressType);
		}else if("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
			Long linkedWOId = woBean.getLinkedRequestID();
			if(linkedWOId != null) {
				// Uses the owner of the linked request, not of this one; the address is skipped
				// when that request has no owner.
				Long linkedReqOwnerId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
				if(linkedReqOwnerId != null) {
					appendUserAddress(linkedReqOwnerId, mode, notificationDetails, addressType);
				}
			}
		}else if("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
			// These flags on the bean avoid a database lookup when the request has no links or
			// dependencies.
			if(woBean.getHasLinkedRequests()) {
				List linkedRequestOwners = WorkOrderUtil.getInstance().getLinkedRequestsOwners(entityID);
				getAddressForUsers(linkedRequestOwners, mode, notificationDetails, addressType);
			}
		}else if("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
			if(woBean.getHasDependency()) {
				ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(entityID);
				if(dependsOnRequests != null && dependsOnRequests.size() > 0) {
					// Fetches WorkOrderStates rows for every request this one depends on, with an
					// extra condition on OWNERID. Any row that still carries a null owner is
					// skipped below.
					Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), dependsOnRequests.toArray(), 8);
					dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates","OWNERID"), null, 1));
					DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
					if(dependentRequestsDO.containsTable("WorkOrderStates")) {
						Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
						while(woIter.hasNext()) {
							Row wosRow = (Row)woIter.next();
							Long ownerId = (Long)wosRow.get("OWNERID");
							if(ownerId != null) {
								appendUserAddress(ownerId, mode, notificationDetails, addressType);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Maps each organisation role to at most one user and then adds each mapped user's address.
	 * Role ids must be Long values, or the casts throw ClassCastException.
	 */
	public void getAddressesForOrgRoles(List orgRoleIds,WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
		if(orgRoleIds == null || orgRoleIds.isEmpty()) {
			return;
		}
		Long requesterId  = woBean.getRequesterID();
		
		HashMap roleUserMap = new HashMap();
		Long roleUserID = -1L, siteId = -1L;
		for(int i =0 ; i < orgRoleIds.size(); i++) {
			// Role id 1 resolves to the requester's department head, and role id 2 to the person
			// the requester reports to. All other ids are looked up as configured roles.
			if(((Long)orgRoleIds.get(i)).longValue() == 1) {
				roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(requesterId);
				if(roleUserID != null) {
					roleUserMap.put(orgRoleIds.get(i), roleUserID);
				}
			}else if(((Long)orgRoleIds.get(i)).longValue() == 2) { 
				roleUserID = UserAdminUtil.getInstance().getReportingTo(requesterId);
				if(roleUserID != null) {
					roleUserMap.put(orgRoleIds.get(i), roleUserID);
				}
			}else {
				JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long)orgRoleIds.get(i));
				// The role's associated entity decides which id its users are looked up under. An
				// unlisted type leaves roleArray empty, and the role is dropped.
				String entityType = orgRole.getString("associated_entity");
				JSONArray roleArray = new JSONArray();
				switch(entityType) {
					case "ORG" : roleArray = RoleUtils.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
							  	 break;
					// A request with no site is looked up with -1, not null.
					case "SITE" : roleArray = RoleUtils.getInstance().getAssociationDetails((woBean.getSiteID() == null) ? -1 : woBean.getSiteID(), orgRole.getLong("id"), null);
								  break;
					case "REGION" : siteId = ServiceDeskUtil.getInstance().getRequesterSite(requesterId);
									roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null);
									break;
					case "DEPARTMENT" : roleArray = RoleUtils.getInstance().getAssociationDetails(woBean.getReferEntityID("department"), orgRole.getLong("id"), null);
										break;
					// Without a group on the request, a GROUP role matches nobody.
					case "GROUP"		: if(woBean.getGroupID() != null) {
											roleArray = RoleUtils.getInstance().getAssociationDetails(woBean.getGroupID(), orgRole.getLong("id"), null);
										  }
										break;
				}
				if(roleArray != null && roleArray.length() > 0) {
					// Only the first association is used, so a role bound to several users
					// notifies just one.
					JSONObject roleObj = roleArray.getJSONObject(0);
					JSONObject userJSON = roleObj.getJSONObject("user");
					// Keys are role ids, so a repeated role id overwrites its earlier entry. Two
					// roles that resolve to the same user still add that user twice.
					roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
				}
			}
		}
		if(roleUserMap != null && roleUserMap.values().size() > 0) {
			Iterator userIdsIter = roleUserMap.values().iterator();
			while(userIdsIter.hasNext()) {
				Long userId = (Long)userIdsIter.next();
				appendUserAddress(userId, mode, notificationDetails, addressType);
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					notificationDetails.setNotificationDisplayType("REQREPLY");
				}
			}
		}
	}
	
	protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson,Long notificationID, String notificationContentType) throws Exception {
		// Records the sent notification against the work order with its content type; entityID is
		// the work order id.
		HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, entityID, notificationContentType, false);
	}
	
	@Override
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
		// For business rules, $BusinessRuleName is replaced first; the superclass then replaces
		// the remaining variables in the same text.
		if(workFlowType != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
			RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION.replaceAll(workFlowExecutionIO,notificationActionDetail,"$BusinessRuleName");
		}
		super.replaceDollarVariablesInNotificationString(notificationActionDetail);
	}
	
	protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO>workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
		try {
			String fieldName = fieldDiff.getFieldOrColName();
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
			
			// Timer and repeat bookkeeping fields are never listed as updated properties.
			ArrayList<String> invalidFields = new ArrayList<String>() {{
				add("repeat_count");
				add("timer_name");
				add("timer_stage_name");
			}};
			// A field passes this gate when it is unknown to the entity, editable and not
			// internal, or is sla or ola_due_by_time. Any other field returns false.
			if(!invalidFields.contains(fieldName)&&(field == null || ((field != null && field.isEditable()&&!field.isInternal()) || "sla".equals(fieldName) || ("ola_due_by_time".equals(fieldName))))) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				
				// Without restricted replacement, every field that passed the gate is listed.
				// Under restriction, only fields that the request template shows to requesters are
				// listed.
				if(!wfTransObj.restrictedDollarVariableReplacement.isPresent() || !(Boolean)wfTransObj.restrictedDollarVariableReplacement.get()) {	
					return true;
				}
				else if(templateFields == null) {
					templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", "Requester");
				}
				
				// Example: restriction on, fieldName "priority" and template JSON
				// {"priority":{"requester_can_view":false}} returns false. A field absent from the
				// template also returns false.
				if(templateFields.has(fieldName) && (boolean)((JSONObject)templateFields.get(fieldName)).get("requester_can_view")) {
					return true;
				}
			}
			return false;
		}
		catch(Exception e) {
			// Any failure while checking falls back to listing the field rather than hiding it.
			e.printStackTrace();
			return true;
		}
	}

	protected boolean validateUpdatedField(Entity entity,Optional<WorkFlowExecutionIO>workFlowExecutionIOOptional,NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		
		// Only DATE and DATETIME fields can be filtered out here; every other field type is
		// reported.
		if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
			EntityBeanObject oldBean = (EntityBeanObject) entityDOHolder.getOldEntityObject();
			EntityBeanObject newBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
			String oldValue = getTransformedValueForMail(entity,field,oldBean.get(field),bnd,isHTMLEnabled);
			Object newValue = newBean.get(field);
			// A date field that is empty both before and after is not reported as updated
			if("-".equals(oldValue) && (newValue == null || JSONObject.NULL.toString().equalsIgnoreCase(newValue.toString()))){
				return false; 
			}
			
			
		}
		return true;
	}
	
	protected  String getNotificationModuleName() {
		return "Request";
	}
	
	@Override
	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {

		// When the thread-local "from_move" marker is set, the job is written straight to the job
		// table in TO_QUEUE status instead of going through the superclass scheduling.
		if(MDHThreadLocal.getAdditionalInfo("from_move") == null) {
			super.addToJobScheduler(jobInput, jobInputObjectStore);
		}
		else {
			JobQueue.addOneTimeJobToDB(jobInput, jobExecutorEnum, JobSchedulerStatusEnum.TO_QUEUE);
		}
	}
	
	@Override
	protected List<String> getAllowedInlineImagesDirNames() {
		List<String> allowedDirectoryNames = super.getAllowedInlineImagesDirNames();
		// Adds "WorkOrder" to the list returned by the superclass in place, so that list must be
		// modifiable.
		allowedDirectoryNames.add("WorkOrder");
		
		return allowedDirectoryNames;
	}
}
