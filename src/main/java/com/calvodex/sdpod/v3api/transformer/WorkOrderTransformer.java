/*
 * Shapes work-order JSON for API responses. For lists, initListRendering first loads project
 * links, dependency flags and technician timer states for the whole result set into the request's
 * transient object; transformEntityJSON then reads them back for each record. transformEntityJSON
 * does one set of clean-up steps for ungrouped lists and a fuller set of enrichment steps for a
 * single record. Both paths then apply trash details, requester-only VIP removal and the pending
 * clarification count. If the transient maps were never filled, the per-record fields fall back to
 * a null project, not_in_dependency and no_timer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds work-order rules on top of EntityTransformer. The overrides cover output values, stored
 * values and values shown in mail.
 */
public class WorkOrderTransformer extends EntityTransformer{

	private static Logger logger = Logger.getLogger(WorkOrderTransformer.class.getName());

	public WorkOrderTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Collects the result ids and runs only the lookups named in the required fields. The results
	 * go on the transient object of the request held in APIContext, while the field list is read
	 * from the apiRequest argument.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long,Object[]> resultObj) throws Exception {
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		ArrayList<Long> requestids = new ArrayList<Long>();
		ArrayList<String> requestidsArr = new ArrayList<String>();
		for (Map.Entry<Long, Object[]> entry : resultObj.entrySet())
		{
			Long woid = entry.getKey();
			// A key of 0 is left out of both id lists, so no lookup is made for it.
			if(woid.longValue() != 0){
				requestids.add(woid);
				requestidsArr.add(woid.toString());
			}
		}
		// The timer lookup takes a String array, so the same ids are also kept as strings. The map
		// built below is keyed by string id as well.
		String[] stringArr = new String[requestidsArr.size()];
		stringArr = requestidsArr.toArray(stringArr);
		if(apiRequest.inputData.getListInfo()!=null && apiRequest.inputData.getListInfo().getRequiredFields()!=null){
			List<String> fieldsReq = apiRequest.inputData.getListInfo().getRequiredFields();
			if(fieldsReq !=null && fieldsReq.contains("association_project")){
				HashMap<Long,Long> woprojectmap = WorkOrderAPIUtil.getInstance().getRequestProjectAssociationMap(requestids);
				woTransientObj.setWoProjects(woprojectmap);
			}
			if(fieldsReq !=null && fieldsReq.contains("dependency_status")){
				HashMap<Long,Boolean> dependencymap = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestids);
				woTransientObj.setRequestDependency(dependencymap);
			}
			if(fieldsReq !=null && fieldsReq.contains("technician_timer")){
				 HashMap<String,JSONObject> technicianTimerMap = new  HashMap<String,JSONObject>();
				 // The result holds up to three objects, TECHCOUNT, CURRENTTECH and RENDERICON,
				 // each keyed by work-order id; each one may be missing.
				 JSONObject technicianTimerDetailObj = TechnicianTimerUtil.getInstance().fetchTechnicianCount(stringArr);
                            if(technicianTimerDetailObj != null){
                                  JSONObject techCountObj = technicianTimerDetailObj.optJSONObject("TECHCOUNT");
                                  JSONObject currenttechObj = technicianTimerDetailObj.optJSONObject("CURRENTTECH");
                                  JSONObject timerDisableObj = technicianTimerDetailObj.optJSONObject("RENDERICON");
                                if(techCountObj!=null){
                                   // For every TECHCOUNT id, the entry gets tech_count. Its status
                                   // is my_timer when CURRENTTECH also has that id, and
                                   // other_timer otherwise.
                                   Iterator<String> iter = techCountObj.keySet().iterator();
                                   while (iter.hasNext()) {
                                       String woid = iter.next();
                                       JSONObject timerObj = new JSONObject();
                                       if(techCountObj.has(woid)){
                                           Integer tech_count = techCountObj.getInt(woid);
                                           timerObj.put("tech_count", tech_count);
                                           if(currenttechObj!= null && currenttechObj.has(woid)){
                                               timerObj.put("timer_status", "my_timer");
                                           }else{
                                               timerObj.put("timer_status", "other_timer");
                                           }
                                       }else{
                                           timerObj.put("timer_status","no_timer");
                                       }
                                       technicianTimerMap.put(woid,timerObj);
                                   }
                                }
                                // RENDERICON is handled second, so its entries overwrite any
                                // TECHCOUNT entry for the same id. For example, id "5" with a
                                // count of 2 that is also in RENDERICON ends up as only
                                // {"timer_status":"disable_timer"}, losing tech_count.
                                if(timerDisableObj!=null)
                                {
                                    Iterator<String> iter = timerDisableObj.keySet().iterator();
                                    while (iter.hasNext()) {
                                        String woid = iter.next();
                                        JSONObject timerObj = new JSONObject();
                                        timerObj.put("timer_status", "disable_timer");
                                        technicianTimerMap.put(woid,timerObj);
                                    }
                                }
                                woTransientObj.setWorklogDetails(technicianTimerMap);
                            }
			}
		}    
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest= APIContext.getAPIRequest();
		WorkOrder woBean = (WorkOrder) entityJson;
		String userType = HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		Long workorderid = entityJson.getId();
		boolean skipTransformForInternalGET = false;
		if(HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
			userType = "Technician";
		}
		// A non-null listInfo means a list response. Grouped lists skip every per-record step in
		// this block.
		if(listInfo != null){
			if(listInfo.getGroupByFields() == null){
				// removeFieldsNotRequired runs after the steps that add fields. That way the
				// editing, cancel and status extras are trimmed along with everything else.
				handleDateTimeValuesForGetAll(woBean);
				if(woBean.has("udf_fields")){
					processUDFValues(woBean);
				}
				WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);
				WorkOrderValidationUtil.getInstance().validateTemplateFieldsForGetAll(woBean);
				appendEditingStatus(woBean);
				handleCancelRequestedPendingFlag(woBean);
				appendNonPartialFieldsRequired(apiRequest, woBean);
				removeFieldsNotRequired(woBean, listInfo);
				WorkOrderValidationUtil.getInstance().removeTrashedLinkedToRequest(woBean);
			}
		}
		else{
			// Single-record path. On UPDATE, the skip flag comes from whether the request is
			// internal; otherwise it comes from the transient object. It is passed on to
			// removeInvalidFieldsAndTransformBean.
			WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(EntityOperation.UPDATE.equals(apiRequest.operation)){
				skipTransformForInternalGET = apiRequest.isInternalReq;
			}else{
				skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
			}
			// appendHasConversation runs before setHasNotes, so it sees the bean's stored
			// has_notes value and not the transient notes-added flag.
			appendHasConversation(woBean);
			setHasNotes(woBean, woTransientObj.getIsNotesAdded());
			removeFieldsNotAllowedForGet(woBean);
			appendEditingStatus(woBean);
			handleCancelRequestedPendingFlag(woBean);
			appendAttachments(woBean, woTransientObj.getFromApproval());
			if(ServiceDeskUtil.getInstance().isSignoffEnabled()){
				appendSignoffSignature(woBean);
			}
			appendRecipientDetails(woBean);
			// Template task ids are added for technicians, or when the template's configuration
			// lets requesters view tasks.
			if("technician".equalsIgnoreCase(userType) || TaskUtils.getInstance().getCanRequesterViewTasksConfig(woBean.getTemplateID())){
				appendTemplateTaskDetails(woBean);
			}
			// An empty deleted_assets array is dropped rather than returned.
			if(woBean.has("deleted_assets") && woBean.getJSONArray("deleted_assets").length() == 0){
				woBean.remove("deleted_assets");
			}
			WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);
			if(woBean.getClosureInfo() != null){
				// "yes" in any case sets requester_ack_resolution to true, and any other non-empty
				// value except "null" sets it to false. An empty value or "null" leaves the bean
				// unchanged.
				String req_ack_resolution = woBean.getClosureInfo().optString("requester_ack_resolution");
				if(req_ack_resolution != null && !req_ack_resolution.isEmpty() && !"null".equals(req_ack_resolution)){
					boolean isreqAckresolution = req_ack_resolution.equalsIgnoreCase("yes");
					woBean.setRequester_Ack_Resolution(isreqAckresolution);
				}
			}
			processUDFValues(woBean);
			WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean(woBean, userType, skipTransformForInternalGET);
		}
		handleTrash(woBean, listInfo);
		if("requester".equalsIgnoreCase(userType)) {
			WorkOrderAPIUtil.getInstance().removeVIPInfo(woBean);
		}
		// The count covers only the current approval level. That level id is looked up again for
		// each record.
		if(MultiLevelApprovalUtil.pending_clarification.equals(woBean.getApprovalStatus())) {
			Long currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(woBean.getWorkOrderID());
			woBean.put("pending_clarification_count", RequestMLAUtil.getInstance().getPendingClarificationCountForLevel(woBean.getWorkOrderID(), currentLevelId));
		}
		// These lookups depend on maps that initListRendering stored for the same request.
		if(listInfo!=null && listInfo.getRequiredFields()!=null){
			List<String> fieldsReq = listInfo.getRequiredFields();
			WorkOrderTransientObject transientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(fieldsReq !=null && fieldsReq.contains("association_project")){
				HashMap<Long,Long> woprojectsmap = transientObj.getWoProjects();
				JSONObject projectObj = new JSONObject();
				// When the map has an entry, the result is {"id": projectId}. When the map is
				// null, empty or has no entry for this id, association_project is set to a null
				// object.
				if(woprojectsmap != null && !woprojectsmap.isEmpty()){
					Long projectid = woprojectsmap.get(workorderid);
					if(projectid!=null){
						projectObj.put("id", projectid);
					}
					else{
						projectObj = null;
					}
					entityJson.put("association_project",projectObj);
				}else{
					entityJson.put("association_project",(JSONObject)null);		
				}
			}
			if(fieldsReq !=null && fieldsReq.contains("dependency_status")){
				HashMap<Long,Boolean> requestdependency = transientObj.getRequestDependency();
				String dependency_value = "not_in_dependency";
				// A true flag gives dependent_request_pending and a false flag gives
				// parent_request_completed. With no map or no entry, the value stays
				// not_in_dependency.
				if(requestdependency != null && !requestdependency.isEmpty()){
					Boolean isrequestdependency = requestdependency.get(workorderid);
					if(isrequestdependency!=null){
						if(isrequestdependency.equals(true)){
							dependency_value = "dependent_request_pending";
						}else if(isrequestdependency.equals(false)){
							dependency_value = "parent_request_completed";
						}
					}
				}
				entityJson.put("dependency_status",dependency_value);
			}
			if(fieldsReq !=null && fieldsReq.contains("technician_timer")){
				HashMap<String,JSONObject> technicianTimerdetails = transientObj.getworklogDetails();
                                // The map is keyed by string id. Any request without an entry,
                                // including when the map itself is missing, gets
                                // {"timer_status":"no_timer"}.
                                if(technicianTimerdetails!=null && !technicianTimerdetails.isEmpty())
                                {
                                    if(technicianTimerdetails.containsKey(workorderid.toString()) )
                                    {
                                        JSONObject timerObj = technicianTimerdetails.get(workorderid.toString());
                                        entityJson.put("technician_timer",timerObj);
                                    }
                                    else
                                    {
                                        JSONObject timerObj = new JSONObject();
                                        timerObj.put("timer_status","no_timer");
                                        entityJson.put("technician_timer",timerObj);
                                    }
                                }
                                else
                                {
                                    JSONObject timerObj = new JSONObject();
                                    timerObj.put("timer_status","no_timer");
                                    entityJson.put("technician_timer",timerObj);
                                }
                            }
			}
	}
	
	/**
	 * The && binds before ||, so the flag is true when the notification status is non-null and not
	 * NO_REPLY, or when has_notes is set. For example, a null status with notes gives true.
	 */
	private void appendHasConversation(WorkOrder woBean){
		String notificationStatus = woBean.getNotificationStatus();
		boolean hasConversation = false;
		if(notificationStatus != null && !"NO_REPLY".equals(notificationStatus) 
				|| woBean.getHasNotes()){
			hasConversation =  true;
		}
		woBean.setHasConversation(hasConversation);
	}

	/**
	 * These text fields are always dropped from single-record responses.
	 */
	private void removeFieldsNotAllowedForGet(WorkOrder woBean) {
		woBean.remove("short_description");
		woBean.remove("assign_comments");
		woBean.remove("note_comments");
	}

	/**
	 * Runs only when the bean carries is_active_request or the list filter is TRASH. is_active
	 * defaults to false, so a TRASH-filter record without that field is handled as inactive but
	 * gets no is_trashed value.
	 */
	private void handleTrash(WorkOrder woBean, ListInfo listInfo) throws Exception{
		if(woBean.has("is_active_request") || (listInfo != null && listInfo.getFilterName() != null && listInfo.getFilterName().equals("TRASH"))){
			boolean is_active = false;
			if(woBean.has("is_active_request")){
				is_active = woBean.getIsActiveRequest();
				woBean.setIsTrashed(!is_active);
			}
			woBean.setIsUnknownRequest(false);
			if(!is_active){
				// For an inactive request, deleted_by and deleted_on are built from the stored
				// trash record using this class's field transforms. With no trash record and an
				// UNAPPROVED requester, the request is marked unknown instead.
				HashMap<String, Long> trashMap = WorkOrderAPIUtil.getInstance().getRequestTrashDetailsMap(woBean.getWorkOrderID());
				if(trashMap != null){
					JSONObject deletedBy = (JSONObject) getTransformedValue(EntityFields.getFieldByName(entity, "deleted_by"), trashMap.get("deleted_by"), null); 
					JSONObject deletedOn = (JSONObject) getTransformedValue(EntityFields.getFieldByName(entity, "deleted_on"), trashMap.get("deleted_on"), null); 
					woBean.setDeletedBy(deletedBy);
					woBean.setDeletedOn(deletedOn);
				}
				else if(UserAdminUtil.getInstance().checkSDUserStatus(woBean.getRequesterID(), "UNAPPROVED")){
					woBean.setIsUnknownRequest(true);
				}
				if(woBean.has("linked_to_request")){
					woBean.put("linked_to_request", JSONObject.NULL);
				}
			}else{
				// Active requests never expose deletion details.
				woBean.remove("deleted_by");
				woBean.remove("deleted_on");
			}
		}
	}

	/**
	 * is_editing_completed is true only when editing_status equals COMPLETED. It is removed again
	 * for requests that are not service requests, or when editing is NOT_CONFIGURED.
	 */
	private void appendEditingStatus(WorkOrder woBean) {
		if(woBean.has("editing_status")){
			Boolean is_editing_completed = (woBean.getEditingStatus().intValue() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
			woBean.setIsEditingCompleted(is_editing_completed);
			if(!woBean.getIsServiceRequest() || woBean.getEditingStatus().intValue() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.NOT_CONFIGURED.val()){
				woBean.remove("is_editing_completed");
			}
		}
	}
	/**
	 * Without attachments the key is removed. With attachments, the content URLs are rewritten
	 * only for the cases below; otherwise the attachments are left as they are.
	 */
	private void appendAttachments(WorkOrder woBean, boolean fromApproval) throws Exception{
		if(woBean.getHasAttachments()){
			String url = null;
			boolean forNonLogin = false;
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			boolean skipTransformForInternalGET = false;
			if(EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation)){
				if(APIContext.getAPIRequest().isInternalReq){
					skipTransformForInternalGET = true;	
				}else{
					skipTransformForInternalGET = woTransObj.getSkipTransformForInternalGET();		
				}
			}else{
				skipTransformForInternalGET = woTransObj.getSkipTransformForInternalGET();
			}
			// The "/sd/servlet" form is used for an approval call with no user in context, or when
			// the logged-in user is the system user and transforms are not skipped. The "/servlet"
			// form is used for an approval call that has a user in context.
			if((fromApproval && ServiceDeskUtil.getInstance().getUserIdFromAPIContext()==null) || (ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId()) && !skipTransformForInternalGET) ){
				forNonLogin = true;
				url = "/sd/servlet/HdFileDownloadServlet?module=Request&delete=false&ID=";
			}
			else if(fromApproval && ServiceDeskUtil.getInstance().getUserIdFromAPIContext()!=null){
				forNonLogin = true;
				url = "/servlet/HdFileDownloadServlet?module=Request&delete=false&ID=";
			}
			Boolean frmigration = false;
			JSONObject inputJSON = APIContext.getAPIRequest().inputData.getInputJSON();
			// Only the presence of frMigrationAPIcall counts here, not its value. The migration
			// path also appends attachment paths before the URLs are rebuilt.
			if(inputJSON!=null && inputJSON.has("request") && inputJSON.getJSONObject("request").has("frMigrationAPIcall")){
				frmigration = true;
			}
			if(forNonLogin || frmigration){
				DataObject dataObj =  AttachmentUtil.getInstance().getAttachmentDO("Request", woBean.getWorkOrderID());
				if(frmigration){
					WorkOrderUtil.getInstance().appendAttachmentPath(woBean.getAttachments(),dataObj);
				}
				JSONArray eobAttachmentObj = changeToEntityBeanObjForNonLogin(woBean.getAttachments(), url, dataObj);
				logger.log(Level.FINE, "Request Attachment"+eobAttachmentObj);
				woBean.setAttachments(eobAttachmentObj);
			}
		}
		else{
			woBean.remove("attachments");
		}
	}

	/**
	 * Each attachment id must have a matching SDeskAttachment row in attDO, because its
	 * ATTACHMENTKEY is read from that row. For example, the base URL ending in "ID=", id 42 and
	 * key k give "...ID=42&KEY=k". Each object is then wrapped as an attachment entity bean.
	 */
	private JSONArray changeToEntityBeanObjForNonLogin(JSONArray resFileInfoJson, String nonLoginUrl, DataObject attDO) throws Exception{
		JSONArray eobAttachmentObj =  new JSONArray();
		for(int i=0; i<resFileInfoJson.length(); i++){
			String finalNonLoginUrl = nonLoginUrl;
			JSONObject attachmentObj = (JSONObject) resFileInfoJson.get(i);
			Criteria idCri = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"), attachmentObj.optLong("id"),0);
			Row attRow = attDO.getRow("SDeskAttachment",idCri);
			String attachmentKey = (String)attRow.get("ATTACHMENTKEY");
			finalNonLoginUrl += attachmentObj.optLong("id") +"&KEY="+ attachmentKey;
			attachmentObj.put("content_url", finalNonLoginUrl);
			EntityBeanObject attachmentEBObj = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"), attachmentObj);
			eobAttachmentObj.put(attachmentEBObj);
		}
		return eobAttachmentObj;
	}

	@SuppressWarnings("unused")
	private void appendResolutionAttachments(WorkOrder woBean) throws Exception{
		JSONArray resolutionAttachments = new JSONArray();
		JSONObject inputJSON = APIContext.getAPIRequest().inputData.getInputJSON();
		boolean frMigration = false;
		if(inputJSON!=null && inputJSON.has("request")){
			JSONObject requestJSON = inputJSON.getJSONObject("request");
			frMigration = requestJSON.has("frMigrationAPIcall") ? requestJSON.getBoolean("frMigrationAPIcall") : false;
		}
		if(woBean.has("has_resolution_attachments") && woBean.getHasResolutionAttachments()){
			resolutionAttachments = (JSONArray) WorkOrderUtil.getInstance().getWOResolutionAttachmentDetails(woBean.getWorkOrderID(), frMigration);
		}
		woBean.setResolutionAttachments(resolutionAttachments);
	}

	/**
	 * Runs only when closure_info has a non-null signoff. The first signature found is written
	 * into that signoff object in place.
	 */
	private void appendSignoffSignature(WorkOrder woBean) throws Exception {
		JSONObject closureInfoJSON = woBean.getClosureInfo();
		if(closureInfoJSON!=null && closureInfoJSON.has("signoff") && !closureInfoJSON.get("signoff").equals(JSONObject.NULL) ){
			JSONObject signoffJSON = (JSONObject) closureInfoJSON.get("signoff");
			if(signoffJSON!=null){
				JSONArray signature = new JSONArray();
				signature = (JSONArray) WorkOrderUtil.getInstance().getWOSignoffSignatureDetails(woBean.getWorkOrderID());
				if(signature.length()>0){
					signoffJSON.put("signature", (JSONObject)signature.get(0));
				}
			}
		}
	}

	/**
	 * The TOADDRESS and CCADDRESS lists become email_to and email_cc; a missing key leaves that
	 * field unset.
	 */
	private void appendRecipientDetails(WorkOrder woBean) throws Exception{
		HashMap<String, JSONArray> recipientMap = WorkOrderAPIUtil.getInstance().getRecipientDetails(woBean.getWorkOrderID());
		if(recipientMap != null){
			if(recipientMap.containsKey("TOADDRESS")){
				woBean.setEmailTO(recipientMap.get("TOADDRESS"));
			}
			if(recipientMap.containsKey("CCADDRESS")){
				woBean.setEmailCC(recipientMap.get("CCADDRESS"));
			}
		}
	}

	/**
	 * Selects the WO_Template_Tasks rows that match both this work order and its template. Each
	 * TEMPLATE_TASKID becomes {"id": "<id as string>"}. With no rows, an empty array is still set.
	 */
	private void appendTemplateTaskDetails(WorkOrder woBean) throws Exception{
		JSONArray taskJSONArray = new JSONArray();
		DataObject woTTaskDO = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
		Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"),woBean.getWorkOrderID(),0);
		cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"),woBean.getTemplateID(),0));
		sql.setCriteria(cr);
		sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
		woTTaskDO = DataAccessUtil.getInstance().get(sql);
		if(woTTaskDO != null && woTTaskDO.containsTable("WO_Template_Tasks")){
			logger.log(Level.FINE, "Template tasks exists for workorder");
			Iterator iter = woTTaskDO.getRows("WO_Template_Tasks");
			while(iter.hasNext()){
				Row wttRow = (Row) iter.next();
				logger.log(Level.FINEST, "wttRow {0}", wttRow);
				if(wttRow != null){
					Long taskID = (Long) wttRow.get("TEMPLATE_TASKID");
					JSONObject taskJSON = new JSONObject();
					taskJSON.put("id", taskID.toString());
					taskJSONArray.put(taskJSON);	
				}
			}	
		}
		woBean.setRequestTemplateTaskIds(taskJSONArray);
	}

	/**
	 * Reads the template's view fields for the current user type. Any udf_ field that is in the
	 * bean's UDF section, has a single_line, multi_line or pick_list display type and has a null
	 * value is set to null explicitly. Every such field must have a display_type, or get throws.
	 */
	private void processUDFValues(WorkOrder woBean) throws Exception {
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
		Iterator<String> templateKeys = templateFields.keys();
		while(templateKeys.hasNext()){
			String field = templateKeys.next();
			if(field.startsWith("udf_") && woBean.getUDFFieldSection() != null && woBean.getUDFFieldSection().has(field)){
				JSONObject udfObj = templateFields.getJSONObject(field);
				if( ("single_line".equals(udfObj.get("display_type").toString()) || "multi_line".equals(udfObj.get("display_type").toString()) || "pick_list".equals(udfObj.get("display_type").toString())) && woBean.getUDFFieldValue(field) == null) {
					woBean.setUDFFieldValue(field, null);
				}
			}
		}
	}

	/**
	 * A null or empty required list keeps every field. id and the keys starting with
	 * linked_to_request, onhold_scheduler or closure_info are always kept. The key set is copied
	 * first because keys are removed while it is being iterated.
	 */
	private void removeFieldsNotRequired(WorkOrder woBean, ListInfo listInfo)
	throws Exception {
		List<String> requiredFields = listInfo.getRequiredFields();
		if(requiredFields != null && !requiredFields.isEmpty()){
			HashSet keySet = new HashSet(woBean.keySet());
			Iterator keysItr = keySet.iterator();
			while(keysItr.hasNext()){
				String key = keysItr.next().toString();
				if(!"id".equals(key) && !key.startsWith("linked_to_request") && !key.startsWith("onhold_scheduler") && !key.startsWith("closure_info")){
					// UDF fields are filtered one by one using dotted names. For example, required
					// ["subject","udf_fields.udf_sline_1"] keeps subject and a udf_fields object
					// that holds only udf_sline_1.
					if(key.startsWith("udf_fields")){
						JSONObject udfJSON = woBean.getJSONObject(key);
						HashSet<String> grpKeySet = new HashSet<String>(udfJSON.keySet());
						for (String fieldKey : grpKeySet) {
							String field = key + "." + fieldKey;
							if(!requiredFields.contains(field)){
								udfJSON.remove(fieldKey);
							}
						}
					}else if(!requiredFields.contains(key)){
						woBean.remove(key);
					}
				}
			}
		}
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		String fieldName = field.getName();
		if(field.getFieldType() == FieldType.MULTI_SELECT){
			if(value == null || value.equals(JSONObject.NULL) || value.toString().isEmpty()){
				value = new JSONArray();
			}else if(value instanceof JSONArray){
				return super.getTransformedValue(field, value, listInfo);
			}
			else if(value instanceof String){
				String[] valueArr = ((String) value).split(";");
				value = new JSONArray(valueArr);
			}
		}
		if((field.getFieldType() == FieldType.DOUBLE) && (fieldName.contains("udf_") || "service_cost".equals(fieldName) || "total_cost".equals(fieldName))){
			return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig((value instanceof Double) ? (Double) value : new Double(value.toString()) );
		}
		return super.getTransformedValue(field,value, listInfo);
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		if( field.isDynamicField() &&  field.getFieldType() == FieldType.MULTI_SELECT){
			if(jsonValue==null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals(""))
			{
				return null;
			}
			if(jsonValue instanceof JSONArray)
			{
				return WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray)jsonValue, ";").trim();
			}
		}
		return FieldTypes.valueOf(field, jsonValue);
	}

	/**
	 * A due-by or first-response due-by of -1 becomes null. Elapsed time gets a display_value only
	 * when getIsPending is false for the status; otherwise time spent is cleared. A non-null time
	 * value assumes its JSON object exists on the bean.
	 */
	public void handleDateTimeValuesForGetAll(WorkOrder woBean) throws Exception{
		Long statusID = woBean.getStatusID();
		if(woBean.getDueByTime()!= null && "-1".equals(woBean.getDueByTime().toString())){
			woBean.setDueByTime(null);
		}
		if(woBean.getFRDueByTime()!= null && "-1".equals(woBean.getFRDueByTime().toString())){
			woBean.setFRDueByTime(null);
		}
		if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)){
			if(woBean.getTimeSpentOnReq()!=null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
				JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
				time_elapsed.put("display_value", display_val);						
			}   
		}else{
			woBean.setTimeSpentOnReq(null);
		}
		if(woBean.getResponseTimeElapsed()!=null)
		{
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
			JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
			time_elapsed.put("display_value", display_val);								
		}else{        
			woBean.setResponseTimeElapsed(null);
		}
	}

	/**
	 * This only ever sets has_notes to true; a false flag leaves the stored value alone.
	 */
	private void setHasNotes(WorkOrder woBean, boolean isNoteAdded) {
		if(isNoteAdded)
		{
			woBean.setHasNotes(true);
		}
	}

	//handles transformation of the request.cancel_requested field and sets the cancel requested is_pending flag. 
	private void handleCancelRequestedPendingFlag(WorkOrder woBean) throws Exception{
		// For example, a cancel request on a status in the completed set gives cancel_requested
		// true but cancel_requested_is_pending false.
		woBean.setIsCancelRequestedIsPending(woBean.getIsCancelRequested());
		if(woBean.getIsCancelRequested())
		{
			Long statusID = woBean.getStatusID();
			//if request is completed set cancel_requested_is_pending to false
			if(StatusUtil.getInstance().getCompletedStatusIDs().contains(statusID))
			{
				woBean.setIsCancelRequestedIsPending(false);
			}
		}
	}

	@Override
	public String getTransformedValueForMail(Field field, Object value) throws Exception {
		try {
			if(field != null && "time_elapsed".equals(field.getName()) && value != null && !JSONObject.NULL.equals(value) && value instanceof JSONObject){
				String display_val = WorkOrderUtil.getDisplayTime(((JSONObject)value).getLong("value"));
				((JSONObject)value).put("display_value", display_val);
			}else if(field != null && field.isCollection() && value instanceof String 
					&& field.getFieldType() == FieldType.STRING && ((String)value).startsWith("[") && ((String)value).endsWith("]")) { 
				JSONArray	valueArr = new JSONArray(value.toString());
				if(valueArr.get(0) instanceof String) {
					StringBuilder valueStrBuilder = new StringBuilder();
					for(int i=0;i<valueArr.length();i++) {
						valueStrBuilder.append((String)valueArr.get(i));
						if(i<valueArr.length()-1) {
							valueStrBuilder.append(", ");
						}
					}
					value = valueStrBuilder.toString();
				}
			}  else if(field.getFieldType() == FieldType.BOOLEAN && (value == null || JSONObject.NULL.equals(value))) {
				return String.valueOf(false);
			}
			return super.getTransformedValueForMail(field, value);
		} catch (Exception e) {
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Exception while transforming value for mail. Msg :"+e.getMessage());
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Reads fields_required from the raw list_info JSON and looks for exact matches of
	 * status.in_progress and status.stop_timer.
	 */
	private void appendNonPartialFieldsRequired(APIRequest apiRequest, WorkOrder woBean) throws Exception{
		if(apiRequest.inputData.getListInfoJSON() != null && apiRequest.inputData.getListInfoJSON().has("fields_required") && apiRequest.inputData.getListInfoJSON().optJSONArray("fields_required") != null){
			JSONArray fieldsRequired = apiRequest.inputData.getListInfoJSON().optJSONArray("fields_required");
			Boolean isInProgressRequired = false;
			Boolean isStopTimerRequired = false;
			for(int i = 0; i < fieldsRequired.length(); i++) {
				if(fieldsRequired.get(i).toString().equals("status.in_progress")) {
					isInProgressRequired = true;
				} else if(fieldsRequired.get(i).toString().equals("status.stop_timer")){
					isStopTimerRequired = true;
				}
			}
			if(isInProgressRequired || isStopTimerRequired){
				appendStatusNonPartialFields(woBean, isInProgressRequired, isStopTimerRequired);
			}
		}
	}
	
	/**
	 * Writes in_progress and stop_timer into the bean's status object in place. Nothing is written
	 * when status is missing or is not an object. A missing id is read as 0.
	 */
	private void appendStatusNonPartialFields(WorkOrder woBean, Boolean isInProgressRequired, Boolean isStopTimerRequired)throws Exception{
		if(woBean.has("status")){
			JSONObject status = woBean.optJSONObject("status");
			if(status != null) {
				Long woStatusId = status.optLong("id");
				if(isInProgressRequired) {
					status.put("in_progress", HdServiceDeskUtil.getInstance().getIsPending(woStatusId));
				}
				if(isStopTimerRequired) {
					status.put("stop_timer", HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId));
				}
			}
		}
	}
}
