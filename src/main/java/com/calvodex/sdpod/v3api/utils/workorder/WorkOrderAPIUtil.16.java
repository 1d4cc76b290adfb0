package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	private HdServiceDeskUtil hdSdUtil = null;
	
	/**
	 * skipTransformForInternalGET is unboxed, so it must not be null. The three
	 * WorkOrderValidationUtil removals at the end run on both paths.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception {
		logger.log(Level.INFO, "Inside removeInvalidFieldsAndTransformBean method");
		// is_fcr is dropped for statuses that getIsPending reports as pending.
		if (HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())) {
			woBean.remove("is_fcr");
		}
		if(woBean.getStatusColor() == null) {
			woBean.setStatusColor(null);
		}
		if(woBean.getPriorityColor() == null) {
			woBean.setPriorityColor(null);
		}
		if("".equals(woBean.getDescription()))
		{
			woBean.setDescription(null);
		}
		// A single "-" for impact details is turned into null, the same as an empty description.
		if("-".equals(woBean.getImpactDetails()))
		{
			woBean.setImpactDetails((String)null);
		}
		if (!skipTransformForInternalGET) {
			handleDateTimeValues(woBean);
			// Requesters lose every field from getFieldsNotAllowedForRequesterGET. userType is
			// compared ignoring case.
			if ("requester".equalsIgnoreCase(userType)) {
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
				for (String fieldName : fieldStrings) {
					Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					woBean.remove(f);
				}
			}
		} else {
			// On internal GETs, a linked_to_request key that is present but not a JSON object is
			// dropped.
			if (woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null) {
				woBean.remove("linked_to_request");
			}
		}
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}
	
	/**
	 * Starts from the technician-only extra fields and adds fields a requester may not see. Some
	 * are added only under settings.
	 */
	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception{
		ArrayList<String> fieldStrings = WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
		fieldStrings.add("closure_comments");	
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if (!hdSdUtil.showProjAssociationtoRequester()) 
		{
			fieldStrings.add("has_project");
		}
		if ("false".equals(hdSdUtil.getShowApprovalTab())){
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			// approval_status is hidden unless the request is an NMI preview or comes from an
			// approval.
			if(woTransObj == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval())){
				fieldStrings.add("approval_status");
			}
		}
		String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
		// Cost fields are shown to requesters only when the config value is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView)){
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		
		
		fieldStrings.add("tags");
		return fieldStrings;
	}

	
	public void handleDateTimeValues(WorkOrder woBean) throws Exception {
		Long statusID = woBean.getStatusID();
		// A due-by time of -1 is treated as unset and cleared.
		if (woBean.getDueByTime()!= null && "-1".equals(woBean.getDueByTime().toString())) {
			woBean.setDueByTime(null);
		}
		if (woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())) {
			woBean.setFRDueByTime(null);
		}
		// Elapsed time gets a display value only for statuses that are not pending; for pending
		// ones the key is removed.
		if (!HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
			if(woBean.getTimeSpentOnReq() != null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
				JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("time_elapsed");
		}
		// A null status counts like a pending one here, so all three violation and unassigned
		// times are removed.
		if (statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
			if(woBean.getTotalUnassignedTime() != null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTotalUnassignedTime());
				JSONObject total_unassigned_time = woBean.optJSONObject("total_unassigned_time");
				total_unassigned_time.put("display_value",display_val);
			}
			if(woBean.getAgeAfterViolation()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterViolation());
				JSONObject age_after_violation = woBean.optJSONObject("age_after_violation");
				age_after_violation.put("display_value", display_val);
			}
			if(woBean.getAgeAfterSLAResponseViolation()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterSLAResponseViolation());
				JSONObject time_elapsed = woBean.optJSONObject("age_after_sla_response_violation");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("total_unassigned_time");
			woBean.remove("age_after_violation");
			woBean.remove("age_after_sla_response_violation");
		}
		// Response time elapsed is kept only after the request has been responded to.
		if(woBean.getRespondedTime() != null){
			if(woBean.getResponseTimeElapsed()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
				JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("response_time_elapsed");
		}	
		if(woBean.getResolvedTime() == null) {
			woBean.remove("resolved_time");
		}
		if(woBean.getCompletedTime() == null) {
			woBean.remove("completed_time");
		}
		if(woBean.getRespondedTime() == null) {
			woBean.remove("responded_time");
		}
		if (woBean.getOnHoldTime() != null) {
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getOnHoldTime());
			JSONObject time_elapsed = woBean.optJSONObject("onhold_time");
			time_elapsed.put("display_value", display_val);
		} else {
			woBean.setOnHoldTime(null); 
		}
	}
	
	/**
	 * Maps a field to the list of fields kept with it under that key. Technicians get extra
	 * entries, and ServiceCatalog adds editing fields. The linked_to_request and
	 * notification_status keys exist only for technicians.
	 */
	public static HashMap getDependentFieldsList(String userType) throws Exception {
		HashMap<String, ArrayList<String>> dependentFields = new HashMap<String , ArrayList<String>>();
		
		ArrayList<String> statusDependency = new ArrayList<String>();
		statusDependency.add("created_time");
		statusDependency.add("responded_time");
		statusDependency.add("completed_time");
		statusDependency.add("due_by_time");
		statusDependency.add("is_overdue");
		
		statusDependency.add("is_first_response_overdue");
		
		statusDependency.add("resolved_time");
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			statusDependency.add("is_editing_completed");
		}
		if("Technician".equalsIgnoreCase(userType)){
			
			statusDependency.add("first_response_due_by_time");
			statusDependency.add("is_fcr");
			statusDependency.add("onhold_scheduler.change_to_status");
			statusDependency.add("onhold_scheduler.held_by");
			statusDependency.add("onhold_scheduler.scheduled_time");
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				statusDependency.add("editor");
				statusDependency.add("editing_status");
			}
		}
		
		dependentFields.put("status", statusDependency);
		
		ArrayList<String> titleDependency = new ArrayList<String>();
		titleDependency.add("category");
		titleDependency.add("short_description");
		dependentFields.put("subject", titleDependency);
		if("Technician".equalsIgnoreCase(userType)){
			ArrayList<String> linkedRequestDependency = new ArrayList<String>();
			linkedRequestDependency.add("linked_to_request.link_comments");
			linkedRequestDependency.add("linked_to_request.request");
			linkedRequestDependency.add("has_linked_requests");
			dependentFields.put("linked_to_request", linkedRequestDependency);


			ArrayList<String> notifStatusDependency = new ArrayList<String>();
			notifStatusDependency.add("unreplied_count");
			dependentFields.put("notification_status", notifStatusDependency);
			
		}
		
		return dependentFields;
		
	}
	
	public void getAllowedTemplateUDF(Long templateId, Map<String, Field> dynamicFields, String mode,Long userId) throws Exception {
		if(templateId != null && dynamicFields != null){
			HashSet<String> fieldKeys = new HashSet<String>(dynamicFields.keySet());
			
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode, ServiceDeskUtil.getInstance().getUserType(userId));
			
			if(templateFields != null){
				// Iterates over a copy of the keys so that removing entries from dynamicFields
				// does not disturb the loop. Only fields that the template's field JSON has
				// survive; when templateFields is null, nothing is removed.
				for (Iterator<String> keysIter = fieldKeys.iterator(); keysIter.hasNext();) {
					String field = keysIter.next();
					if(!templateFields.has(field))
					{
						dynamicFields.remove(field);
					}
					
				}
			}
		}
	}
	public Row getColumnAliasesRow(Long columnaliasesId){
		try{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			Criteria idCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnaliasesId, 0);
			if (udfDO == null) {
				return null;   
			}
			return udfDO.getRow("ColumnAliases", idCrit);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception in getting getColumnAliasesRow for Id : {0}", columnaliasesId);
			ex.printStackTrace();
			return null;
		}
	}
	public Boolean isCloseWithoutNotifEnabled(WorkOrder woBean) {
		return false;
	}
	public Boolean getIsOLAViolated(Long woId,Long groupId) throws Exception{
		Criteria groupCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        groupCrit = groupCrit.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        // No matching row for the work order and group gives FALSE.
        DataObject woGrpDO = DataAccessUtil.getInstance().get("WO_Group_OLA_Info", groupCrit);
        return woGrpDO.containsTable("WO_Group_OLA_Info")?(Boolean)woGrpDO.getFirstValue("WO_Group_OLA_Info", "IS_VIOLATED"):Boolean.FALSE;
		
	}
	
	public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception{
		JSONObject resultObject = new JSONObject();
		try {
			// Only the first message of the first entity result is reported. An empty list makes
			// get(0) throw; the catch below then returns an empty object.
			if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
				List<EntityMessages> messages = apiRequest.er.getMessages();
				if (messages != null && messages.get(0) != null) {
					EntityMessages em = messages.get(0);
					List<com.calvodex.sdpod.v3api.message.Message> msgList = em.getMessages();
					if (msgList != null && msgList.get(0) != null) {
						com.calvodex.sdpod.v3api.message.Message message = msgList.get(0);
						resultObject.put("status_code", String.valueOf(message.getErrorCode()));
						resultObject.put("message", message.getMessageJSON().optString("message"));
						resultObject.put("fields", message.getMessageJSON().optString("fields"));
						resultObject.put("field", message.getMessageJSON().optString("field"));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing api failure message");
		}
		return resultObject;
	}
	public Long getMaxSelectableFieldsInClient(){
		Long maxSelectableFields = null;
		try {
			Long maxAllowedFieldsRequired = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_fields_required", "50"));
			maxSelectableFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_Client_fields_required", "25"));
			// The client-side field count is capped at 25 below the overall GETALL limit, and the
			// capped value is saved back to the config. With the defaults (50 and 25) nothing
			// changes; with limits of 40 and 30 the client value becomes 15. On any exception the
			// method returns null.
			if(maxSelectableFields > (maxAllowedFieldsRequired-25)){
				maxSelectableFields = maxAllowedFieldsRequired-25;
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("request_max_limit", "Request_GETALL_Client_fields_required", maxSelectableFields.toString());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting getMaxSelectableFieldsInClient : {0}", ex);
			ex.printStackTrace();
		}
		return maxSelectableFields; 
	}

	/**
	 * Builds one array from a request's conversation list, fetching each entry in full and keeping
	 * the listing order; notes and notifications are fetched by different routes.
	 */
	public JSONArray getAllRequestPublicConversations(Long woId,boolean skipValidation,Long userId,HashMap transientMap,boolean forMove)
			throws Exception {
		logger.log(Level.INFO,"Inside getAllRequestPublicConversations method");
		HashMap parent = new HashMap();
		parent.put("entity", "requests");
		parent.put("id", woId);
		LinkedList inputLinkedList = new LinkedList();
		inputLinkedList.add(parent);
		
		parent = new HashMap();
		parent.put("entity", "conversations");
		inputLinkedList.add(parent);
		JSONObject input = new JSONObject();
		// For a move, the listing also includes system notifications and notes.
		if(forMove)
		{
			input.put("system_notifications", true);
			input.put("notes", true);
			input.put("forMove", forMove);
		}
		JSONObject conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList,input);
		
		JSONArray publicAllConvArray = new JSONArray();
		
		JSONArray convArray = conv.getJSONArray("conversations");
		
		for (int j = 0; j < convArray.length(); j++) {
			JSONObject detail = new JSONObject();
			detail = convArray.getJSONObject(j);
			Long id = detail.getLong("id");
			String type = detail.get("type").toString();
			JSONObject getJSON = new JSONObject();
			if ("notes".equals(type)) {
				NavigationInfo reqInfo = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
				APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id,
						EntityOperation.GET, null, reqInfo, null,null, skipValidation, Boolean.TRUE, Boolean.FALSE, userId,
						Boolean.FALSE, transientMap, Boolean.FALSE);
				getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
				JSONObject noteDetail = getJSON.getJSONObject("note");
				// The entry's type is copied onto the note so that entries in the merged array
				// keep their type.
				noteDetail.put("type", type);
				publicAllConvArray.put(noteDetail);
			} else {
				parent = new HashMap();
				parent.put("entity", "requests");
				parent.put("id", woId);
				inputLinkedList = new LinkedList();
				inputLinkedList.add(parent);
				
				parent = new HashMap();
				parent.put("entity", "notifications");
				parent.put("id", id);
				inputLinkedList.add(parent);
				JSONObject inputJSON = new JSONObject();
				inputJSON.put("type", type);
				inputJSON.put("forMove", forMove);
				// The approval key from transientMap is forwarded to each notification fetch.
				if(transientMap != null && transientMap.containsKey("approvalKey"))
				{
					inputJSON.put("approvalKey",transientMap.get("approvalKey"));
				}
				SDPAPIV2Util sdApi = SDPAPIV2Util.getInstance();
				JSONObject notificationJSON = sdApi.makeInternalAPIV3Call("GET", inputLinkedList,inputJSON);
				publicAllConvArray.put(notificationJSON.getJSONObject("notification"));
			}
		}

		return publicAllConvArray;
	}
	
	
	/**
	 * Checks category, subcategory and item against the CSI model. Each level is resolved only if
	 * the level above resolved, so an invalid parent makes every level below it count as invalid
	 * too.
	 */
	public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) throws Exception {
		Boolean isCatCompatible = Boolean.FALSE;
		Boolean isSubCatCompatible = Boolean.FALSE;
		Boolean isItemCompatible = Boolean.FALSE;
		String category =null;
		String subCategory =null;
		String item =null;

		if(woBean.has("category")) {
			JSONObject jsonObject = woBean.getJSONObject("category");
			Long categoryId = CSIUtil.getInstance().getCategoryId(jsonObject.getString("name"));
			if(categoryId != null) {
				category = String.valueOf(categoryId);
			}

			if(woBean.has("subcategory") && category!=null) {
				jsonObject = woBean.getJSONObject("subcategory");
				Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(jsonObject, categoryId, null);
				if(subCategoryId != null) {
					subCategory = String.valueOf(subCategoryId);
				}

				if(woBean.has("item") && subCategory != null) {
					jsonObject = woBean.getJSONObject("item");
					Long itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(jsonObject, categoryId, subCategoryId, null);
					if(itemId != null) {
						item = String.valueOf(itemId);
					}
				}
			}
		}

		// In the CSI model each category id maps to an array whose element 1 is an object keyed by
		// subcategory id. Each subcategory follows the same layout for its items.
		JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
		Iterator catKeys = csiJSON.keys();
		if(csiJSON!= null && category!=null ) {
			while(catKeys.hasNext()) {
				String catId =(String) catKeys.next();
				if(catId.equals(category)) {
					isCatCompatible=true;
					// With no subcategory there is nothing further to match; isSubCatCompatible
					// stays false, so the branch below drops an item sent without a subcategory.
					if(subCategory == null) {
						break;
					}
					
					JSONArray catArr = csiJSON.getJSONArray(catId);
					JSONObject subCatJsonObject = catArr.getJSONObject(1);
					Iterator subCatKeys= subCatJsonObject.keys();
					while(subCatKeys.hasNext()){
						String subCatId =(String)subCatKeys.next();
						if(subCatId.equals(subCategory)) {
							isSubCatCompatible=true;
							if(item == null) {
								break;
							}

							JSONArray subCatArr=subCatJsonObject.getJSONArray(subCatId);
							JSONObject itemJsonObject = subCatArr.getJSONObject(1);
							Iterator itemKeys = itemJsonObject.keys();
							while(itemKeys.hasNext()) {
								String itemId =(String)itemKeys.next();
								if(itemId.equals(item)) {
									isItemCompatible=true;
									break;
								}
							}	
						}
					}
				}
			}
		}
		//CAT is removed if not valid, along with sub cat and item
		if(!isCatCompatible) {
			// When no category was sent, subcategory and item are still removed here if present.
			// Each removed field is passed to includeMandatoryFieldsInList along with toFill.
			if(woBean.has("category")) {
				woBean.remove("category");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("category", toFill, templateFields);
			}

			if(woBean.has("subcategory")) {
				woBean.remove("subcategory");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
			}

			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
		else if(!isSubCatCompatible) { //SubCat is removed if not valid, along with item
			if(woBean.has("subcategory")) {
				woBean.remove("subcategory");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
			}

			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
		else if(!isItemCompatible) { // Item is removed if not valid
			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
	}
	

}
