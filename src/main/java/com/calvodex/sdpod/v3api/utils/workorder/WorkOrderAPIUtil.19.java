package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());


	/**
	 * Pulls each optional entry from requestMailProperties, keeping the empty default when a key
	 * is absent. Attachments and inline images are handled in two separate try blocks, so a
	 * failure in the first is logged and the second still runs. Neither block rethrows.
	 */
	public void handleAttachmentDescriptionInlineImgForMail (DataObject woDO, HashMap requestMailProperties, RequestMail requestMail, EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside handleAttachmentDescriptionInlineImgForMail method");

		Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
		ArrayList<String> attachmentList = new ArrayList<String>();
		if (requestMailProperties.containsKey("attachmentList")) {
			attachmentList = (ArrayList) requestMailProperties.get("attachmentList");
		}
		HashMap<String,BufferedInputStream> attachmentMap = new HashMap<String, BufferedInputStream>();
		if (requestMailProperties.containsKey("attachmentMap")) {
			attachmentMap = (HashMap) requestMailProperties.get("attachmentMap");
		}
		Long userId = null;
		if (requestMailProperties.containsKey("userId")) {
			userId = (Long) requestMailProperties.get("userId");
		}
		String htmlContent = "";
		if (requestMailProperties.containsKey("htmlContent")) {
			htmlContent = (String) requestMailProperties.get("htmlContent");
		}
		boolean hasInline = false;
		if (requestMailProperties.containsKey("hasInline")) {
			hasInline = (Boolean) requestMailProperties.get("hasInline");
		}
		LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<String, BufferedInputStream>();
		if (requestMailProperties.containsKey("inlineFileNameVsStreamMap")) {
			inlineFileNameVsStreamMap = (LinkedHashMap) requestMailProperties.get("inlineFileNameVsStreamMap");
		}
		LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<String, String>();
		if (requestMailProperties.containsKey("inlineCidVsFileNameMap")) {
			inlineCidVsFileNameMap = (LinkedHashMap)requestMailProperties.get("inlineCidVsFileNameMap");
		}

		try {
			if (attachmentList != null && attachmentList.size() > 0 && requestMail.getCanIncludeAttachmentsForProcessing()) {
				logger.log(Level.INFO, "Attachments found for workorderid : {0}", new Object[]{woId});
				Hashtable    attachInfoHash    = requestMail.getAttachmentHash();
				// The first work order handled for this RequestMail stores the attachments and
				// caches the resulting hash on the mail. Later calls with the same mail copy the
				// stored files from SRC_PATH instead of storing the streams again.
				if (attachInfoHash == null) {
					logger.log(Level.INFO, "attachInfoHash is null... so storing");
					attachInfoHash    = WorkOrderUtil.getInstance().storeAttachments(attachmentList,attachmentMap,new Long(System.currentTimeMillis()),new Long(woId),userId,null);
					requestMail.setAttachmentHash(attachInfoHash);
				} else {
					logger.log(Level.INFO, "attachInfoHash is not null... so copying");
					String       srcPath            = (String)attachInfoHash.get("SRC_PATH");
					String       attachments        = (String)attachInfoHash.get("ATTACHMENT_NAMES");
					String       attSize            = (String)attachInfoHash.get("ATTACHMENT_SIZES");
					long crTime = System.currentTimeMillis();
					// crTime is used for the target path here and again for addAttachments below,
					// so both must get the same value.
					String       targetPath         = MailAPI.getInstance().getTargetPath(crTime,new Long(woId),"Request");            
					logger.log(Level.INFO, "source path : {0} attachments : {1} attachment size : {2} target path : {3} ", new Object[]{srcPath, attachments, attSize, targetPath});
					File         f1                 = new File(targetPath);
					f1.mkdirs();          
					logger.log(Level.INFO, "Copying file from {0} to {1}", new Object[]{srcPath, targetPath});                  
					// ATTACHMENT_NAMES is comma-separated, and each name keeps its file name in
					// the target folder. For example, "a.png,b.pdf" gives two copies.
					// StringTokenizer yields no empty tokens for repeated commas.
					StringTokenizer stok            = new StringTokenizer(attachments,",");
					String fName                    = null;
					String s1                       = null;
					String t1                       = null;
					while (stok.hasMoreTokens()) {
						fName                       = stok.nextToken();                             
						s1                          = srcPath + File.separator + fName;
						t1                          = targetPath + File.separator + fName;
						logger.log(Level.INFO, "File name : {0} src : {1} des : {2} ", new Object[]{fName, s1, t1});                                    
						MailAPI.getInstance().copyFile(s1, t1);
					}
					DataObject        dObject       = AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Request",userId,new Long(woId), crTime);
					if(dObject.containsTable("SDeskAttachment")){
						Row rowObj = null;
						Long attachId = null;
						String path = null;
						for (Iterator it =dObject.getRows("SDeskAttachment");it.hasNext();) {
							rowObj = (Row) it.next();
							attachId = rowObj.getLong("ATTACHMENTID");
							path = AttachmentUtil.getInstance().getAbsolutePath(rowObj.getString("ATTACHMENTPATH"));
							// Password protection is applied only to attachment rows whose file
							// exists on disk.
							if(new File(path).exists()){
								AttachmentUtil.getInstance().makePasswordProtectedAttachment(path, attachId);
							}
						}
					}
					HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woId));
				}
				logger.log(Level.INFO, "Attachments added for woID : {0}", new Object[]{woId});
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while handling attachments. WorkOrderId : {0}", new Object[]{woId});	
		}
		try {
			// Inline images are processed only when the mail has inline content, processing is
			// permitted, and the DO already holds a description row to rewrite.
			if (hasInline && requestMail.getCanIncludeInlineImgsForProcessing() && !woDO.isEmpty() && woDO.containsTable("WorkOrderToDescription")) {
				// Check if description added in DO
				Row row = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.INFO, "Already added description from DO : {0}",new Object[]{row.getString("FULLDESCRIPTION")});
				if (row != null) {
					// The description is rebuilt from the mail's htmlContent, not from the
					// FULLDESCRIPTION already in the row.
					String          woDescription         = htmlContent;
					Hashtable inlineHash = requestMail.getInlineHash();
					if (woDescription != null && woDescription != "") {
						// Same caching as for attachments: store once per RequestMail, then copy
						// for each later work order.
						if (inlineHash == null) {
							inlineHash    = WorkOrderUtil.getInstance().storeInlineImages(inlineFileNameVsStreamMap, new Long(woId));
							requestMail.setInlineHash(inlineHash);
						} else {
							logger.log(Level.INFO, "inlineHash is not null... so copying");
							String       isrcPath            = (String)inlineHash.get("SRC_PATH");
							String       iattachments        = (String)inlineHash.get("ATTACHMENT_NAMES");
							String       iattSize            = (String)inlineHash.get("ATTACHMENT_SIZES");
							System.currentTimeMillis();
							// This folder must match the URL prefix substituted into the
							// description below.
							String       itargetPath         = ".." + File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + woId;            
							logger.log(Level.INFO, "Src path : {0} attachments : {1} attachment size : {2} target path : {3} ", new Object[]{isrcPath, iattachments, iattSize, itargetPath});
							File         fil1                 = new File(itargetPath);
							fil1.mkdirs();          
							logger.log(Level.INFO, "Copying file from {0} to {1}", new Object[]{isrcPath, itargetPath});                  
							StringTokenizer istok            = new StringTokenizer(iattachments,",");
							String ifName                    = null;
							String is1                       = null;
							String it1                       = null;
							while (istok.hasMoreTokens()) {
								ifName                       = istok.nextToken();                             
								is1                          = isrcPath + File.separator + ifName;
								it1                          = itargetPath + File.separator + ifName;
								logger.log(Level.INFO, "File name : {0} src path : {1} dest path : {2} ", new Object[]{ifName, is1, it1});                                    
								MailAPI.getInstance().copyFile(is1, it1);
							}                         
						}
						// Every key in inlineCidVsFileNameMap is replaced with a work-order path.
						// For example, key K mapped to "logo.png" for woId 5 becomes
						// "/inlineimages/WorkOrder/5/logo.png".
						if (inlineHash != null && inlineHash.size() > 0) {
							Iterator   itr  = inlineCidVsFileNameMap.keySet().iterator();
							while (itr.hasNext()) {
								String key = (String) itr.next();
								String actualName  = (String) inlineCidVsFileNameMap.get( key);
								woDescription = woDescription.replace( key,"/inlineimages/WorkOrder/"+woId+"/" + actualName);
							}
							logger.log(Level.INFO, "Mail Flow - Description before applying antisamy filter : {0}", new Object[]{woDescription});
							// The HTML is cleaned after substitution so the rewritten image paths
							// pass through the filter as well.
							woDescription = StringUtil.getInstance().getCleanHTML(woDescription);
							logger.log(Level.INFO, "Mail Flow - Description after applying antisamy filter : {0}", new Object[]{woDescription});
							row.set("FULLDESCRIPTION",woDescription);
							int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
							Long alreadyAddedDescAttachmentId = (Long) row.get("ATTACHMENTID");
							// A description longer than the configured size is moved into an
							// attachment. In both branches, any description attachment already
							// linked to the row is deleted, so at most one remains.
							if(woDescription.length() > descsize) {
								WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(woDescription, woDO);
								if(alreadyAddedDescAttachmentId != null){
									AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
								}
							} else {
								row.set("ATTACHMENTID",null);
								if(alreadyAddedDescAttachmentId != null){
									AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
								}
							}
							// The row is updated in the DO before the DO is persisted. The event
							// bean then gets the same description so later listeners see it.
							woDO.updateRow(row); 
							ResourcesUtil.getInstance().update(woDO);
							if(event.new_beanobj != null){
								((WorkOrder)event.new_beanobj).setDescription(woDescription);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while replacing inline img key with inline path");
		}
	}

	/**
	 * Approvers and org roles are passed only when service_approvers was given by the user;
	 * otherwise both are null. A non-numeric approver id throws NumberFormatException.
	 */
	protected void sendApproval(DataObject woDO, WorkOrderTransientObject woTransientObject, WorkOrder woBean) throws Exception{
		ArrayList<Long> orgRolesList = null;
		ArrayList<Long> approversList = null;
		if(woBean.isUserGivenField("service_approvers")){
			orgRolesList = woTransientObject.getOrgRoleList();
			approversList = new ArrayList<Long>();
			ArrayList<String> approversListStr = woTransientObject.getApproveUserList();
			for(String approver : approversListStr){
				approversList.add(Long.parseLong(approver));
			}
		}
		RequestMLAUtil.getInstance().addServiceApproval(woDO, approversList, orgRolesList);
	}
	/**
	 * Adds "spl_criteria_conditions" to a field's meta. The branches are exclusive and the first
	 * match wins. Fields without an entity get nothing, and the key is left out when no condition
	 * applies.
	 */
	public void appendSpecialCriteriaConditionsInMeta(Field f, JSONObject finfo, String forStr) throws Exception {
		String field_name      = f.getName();
		ArrayList allowedFieldsList=	getInstance().getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = f.getEntity() != null ? f.getEntity().getName() : null;
		if(entityName == null){
			return;
		}
		JSONArray splCriteriaConditions = new JSONArray();
		// For request fields the field name is checked; for other entities the whole entity name
		// is checked.
		if((entityName.equals("request") && allowedFieldsList.contains(field_name)) || (!entityName.equals("request") && allowedFieldsList.contains(entityName))){//previous_value condition is limited to the allowed request fields and allowed entities
			splCriteriaConditions.put("previous_value");
			if(!"assets".equals(field_name) && !"has_notes".equals(field_name)  && !"has_linked_requests".equals(field_name) && !"has_dependency".equals(field_name) && !"is_shared".equals(field_name)){//is_changed and is_not_changed are not offered for these fields
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		}else if(("request_custom_trigger.criteria".equals(forStr) && "sla".equals(field_name)) || (f.isDynamicField() && FieldType.DATETIME != f.getFieldType())){//previous_value is allowed for sla in custom triggers and for non datetime udf fields
			splCriteriaConditions.put("previous_value");
			if(!field_name.startsWith("udf_multiselect_")){//is_changed and is_not_changed is restricted for multiselect fields
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if(DATE_FIELDS.contains(field_name) || (f.isDynamicField() && FieldType.isDate(f.getFieldType()))) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}

		if(splCriteriaConditions.length()>0) {
			finfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}
	/**
	 * System date fields of a request, treated like dynamic date fields in the condition meta.
	 */
	public final static List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time","responded_time");//NO I18N

	/**
	 * Walks the rule meta recursively and edits it in place. Keys that are not fields of the
	 * entity are skipped. Nested "fields" are resolved against the field's reference entity, or
	 * against the current entity when there is none.
	 */
	private JSONObject appendSpecialCriteriaInRLC(JSONObject ruleMeta, Field parentField, Entity fieldEntity, String forStr) throws Exception {
		if(ruleMeta!= null) {
			for (String key : ruleMeta.keySet()) {
				Field f = EntityFields.getFieldByName(fieldEntity, key);
				JSONObject finfo = ruleMeta.getJSONObject(key);
				if(f == null){
					continue;
				}
				appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
				if (finfo.has("fields") && finfo.optJSONObject("fields") != null) {
					Entity refEntity = f.getRefEntity();
					JSONObject childFields = finfo.getJSONObject("fields");
					appendSpecialCriteriaInRLC(childFields, f, refEntity != null ? refEntity : fieldEntity, forStr);
				}
			}
		}
		return ruleMeta;
	}

	

	/**
	 * Returns the ids whose per-item status is "failed". The list is empty when the bulk call
	 * reports overall success.
	 */
	public ArrayList deleteWorkOrders(Long[] woIDList, Boolean isFromCleanupSchedule) throws Exception {
		logger.log(Level.INFO, "IsFromCleanUpSchedule: " + isFromCleanupSchedule + ",Deleting requests: " + Arrays.toString(woIDList) );
		ArrayList failedToDeleteList = new ArrayList<>();
		new JSONArray();
		InternalAPICallDetail.BulkAPICallBuilder builderForBulkAPI = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("request"),EntityOperation.DELETE, woIDList, null);
		if (isFromCleanupSchedule) {
			//Skip the negate system log for each request deleted by the cleanup schedule
			WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
			workFlowTransientObject.skipNegateSysLog = Optional.of(Boolean.TRUE);
			HashMap<Long, WorkFlowTransientObject> map = new HashMap<Long, WorkFlowTransientObject>();
			// One transient object is shared by every id in the batch.
			for(int i = 0; i< woIDList.length; i++) {
				map.put(woIDList[i], workFlowTransientObject);
			}
			builderForBulkAPI.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", map);
		}
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builderForBulkAPI .buildAndInvoke();
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject deletedJson = internalAPICallResult.getResultJSON();
			JSONArray responseArray = deletedJson.getJSONArray("response_status");
			if (responseArray.length() > 0) {
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject responseJson = responseArray.getJSONObject(i);
					if (responseJson != null){
						String status = responseJson.optString("status");
						if(status != null && status.equalsIgnoreCase("failed")){
							failedToDeleteList.add(responseJson.getLong("id"));
						}
					}
				}
			}
		}
		if(isFromCleanupSchedule && failedToDeleteList.size() > 0){
			logger.log(Level.INFO, "CleanUpSchedule: The following requests with IDs failed to delete from Trash. Details: " + failedToDeleteList.toString());
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "", "User: The following requests with IDs failed to delete from trash. Details: " + failedToDeleteList.toString() ,"",3,3);
		return failedToDeleteList;
	}
	

	/**
	 * The cleaned text only decides whether to save and what gets logged. The original
	 * resolutionJSON is what gets sent. Content that is empty after removing MS HTML comments and
	 * "<p />" is only logged.
	 */
	public void saveResolution(JSONObject resolutionJSON, Long woID) throws Exception {
        String resolution = resolutionJSON.optString("content");
        if(resolution != null){
            resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
            resolution = resolution.replaceAll("<p />","");
        }
        logger.log(Level.FINE , "enterResolution >>> requestID : {0}     resolution : {1}" , new Object[]{woID, resolution});
        if ((resolution != null) && (!resolution.equals(""))) {
			// Marks the call as an internal event in the transient map handed to the API
			// operation.
			HashMap transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION);
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.ADD, new JSONObject().put("resolution", resolutionJSON), null, WOConvenienceOperations.RESOLUTIONS.getURLString(), null, true, false, true, false, transMap, false);
            // A non-success status is logged and not thrown.
            if(apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS){
                logger.log(Level.INFO ,"Exception while adding resolution to request. RequestID : " +woID);
            }
        } else {
            logger.log(Level.WARNING ,"Empty Resolution Cannot be added");
        }
    }
	

	/**
	 * Returns one {"id": ATTACHMENTID} entry per attachment row of each solution. Solutions
	 * without attachments add nothing.
	 */
	public JSONArray getAssocSolutionAttachements (JSONArray solnIds) throws Exception{
		JSONArray attachmentData = new JSONArray();
		for (int i = 0; i < solnIds.length(); i++) {
			DataObject solDO = AttachmentUtil.getInstance().getAttachmentDO("Solutions",solnIds.optJSONObject(i).optLong("id"), null);
			if(!solDO.isEmpty()) {
				if(solDO.containsTable("SDeskAttachment")) {
					for (Iterator itr = solDO.getRows("SDeskAttachment"); itr.hasNext(); ) {
						Row attachObject = (Row) itr.next();
						attachmentData.put(new JSONObject().put("id", attachObject.getLong("ATTACHMENTID")));
					}
				}
			}
		}
		return attachmentData;
	}

	/*
		Checks whether the given user holds any of the given roles and may use them for the given forParam.
		 */
	public Boolean authorizeRoleForType(ArrayList<String> typeSpecificRoles, String forParam, Long userId) throws Exception {
		String[] roles = typeSpecificRoles.toArray(new String[0]);
		if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, false)) {
			//user doesn't have role. Send error response
			return false;
		}else if(("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && !HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			//If in list_view_filter / advanced_search_filter and user is not a technician send error response
			return false;
		}
		ArrayList<String> paramsToSkipSDSiteAdmin = new ArrayList<>();
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule");
		paramsToSkipSDSiteAdmin.add("request_custom_trigger");
		paramsToSkipSDSiteAdmin.add("rlc");
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule_global_site");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule_global_site");
		//If in rule related list views SDSiteAdmin tech is not allowed. (ie. hiding the rules from SD_SiteAdmin)
		if(paramsToSkipSDSiteAdmin.contains(forParam) && getInstance().isSDSiteAdminTech()){
			return false;
		}
		return true;
	}

	/**
	 * Same as the two-argument form with null as the second argument.
	 */
	public boolean getUDFPIIinfo(String field_name) {
		return getUDFPIIinfo(field_name, null);
	}

}
