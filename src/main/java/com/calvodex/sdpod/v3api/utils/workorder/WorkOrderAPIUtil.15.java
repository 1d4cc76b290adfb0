package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	private static WorkOrderUtil woUtil = null;
	
	private static ConcurrentHashMap requestViewClientToAPIKeyMap = new ConcurrentHashMap();
	/**
	 * The map is filled only while empty. Callers receive the shared instance, so changes they
	 * make are seen by every later caller. WOID and PROJECTID both map to "id".
	 */
	public static ConcurrentHashMap getRequestViewClientToApiKeyMap(){
		if(requestViewClientToAPIKeyMap.isEmpty()){
			requestViewClientToAPIKeyMap.put("WOID", "id");				
			requestViewClientToAPIKeyMap.put("Title", "subject");
			requestViewClientToAPIKeyMap.put("PROJECTID", "id");		
			requestViewClientToAPIKeyMap.put("TOTAL_COST","total_cost");
			requestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
			requestViewClientToAPIKeyMap.put("DueBy", "due_by_time");
			requestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
			requestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
			requestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
			requestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
			requestViewClientToAPIKeyMap.put("Status", "status.name");
			requestViewClientToAPIKeyMap.put("Requester", "requester.name");
			requestViewClientToAPIKeyMap.put("Created By", "created_by.name");
			requestViewClientToAPIKeyMap.put("Group", "group.name");
			requestViewClientToAPIKeyMap.put("Priority", "priority.name");
			requestViewClientToAPIKeyMap.put("RequestType", "request_type.name");
			requestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
			requestViewClientToAPIKeyMap.put("Impact", "impact.name");
			requestViewClientToAPIKeyMap.put("Level", "level.name");
			requestViewClientToAPIKeyMap.put("Category", "category.name");
			requestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");
			requestViewClientToAPIKeyMap.put("Item", "item.name");
			requestViewClientToAPIKeyMap.put("Mode", "mode.name");
			requestViewClientToAPIKeyMap.put("Department", "department.name");
			requestViewClientToAPIKeyMap.put("Service", "service_category.name");
			requestViewClientToAPIKeyMap.put("Site", "site.id");
			requestViewClientToAPIKeyMap.put("Owner", "technician.id");
			requestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");			
		}
		return(requestViewClientToAPIKeyMap);	
	}
	
	/**
	 * Keys containing "UDF_" anywhere map to "udf_fields.<field name>". Keys not in the map fall
	 * back to "id", for example "Status" gives "status.name" and "Foo" gives "id". clientKey must
	 * not be null.
	 */
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception{
		String apiKey = "id";
		if(clientKey.indexOf("UDF_") > -1){
			apiKey = "udf_fields."+WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);  
		}else{
			String apiKeyFromMap =  (String)getRequestViewClientToApiKeyMap().get(clientKey);
			if(apiKeyFromMap != null){
				apiKey = apiKeyFromMap;
			}
		}		
		return(apiKey);
	}
	
	private JSONObject getSortInfoJson(String sortField,String sortOrder){
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field",sortField);
		sortInfoJSON.put("sort_order",sortOrder);		
		return sortInfoJSON;
	}
	
	/**
	 * Constraints come only from a ColumnAliases row for udf_sline_ and udf_long_ fields. The row
	 * needs non-null FIXED_LENGTH, and for sline fields non-null ONLY_NUMERIC, because both are
	 * unboxed.
	 */
	public JSONObject getUDFConstraints( String fieldName , String tableName , String columnName ) throws Exception {
		JSONObject constraintObj = new JSONObject();
		if( fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_") ) {
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if( udfDO.containsTable("ColumnAliases") ) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if( udfRow != null ) {
					int fixed_length = (Integer) udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean) udfRow.get("ONLY_NUMERIC");
					// A FIXED_LENGTH of -1 means no exact length. Only sline fields then get the
					// 3500 cap; long fields get no length rule.
					if( fixed_length != -1 ) {
						// Lengths are sent as strings, for example 10 becomes "10".
						constraintObj.put( "exact_length" , String.valueOf(fixed_length) );
					} else if( fieldName.startsWith("udf_sline_") ) {
							constraintObj.put("max_length", "3500");
					}
					if( fieldName.startsWith("udf_sline_") && (onlyNumeric) ) {
						constraintObj.put("number_only", onlyNumeric );
					}
				}
			}
		}
		// Multi-line fields always get the cap, with no database lookup.
		if( fieldName.startsWith("udf_mline_") ) {
			constraintObj.put("max_length", "3500");
		}

		return ( constraintObj );

	}
	
	/**
	 * Returns null when the criteria have no usable field: null, JSON null, missing, null or
	 * empty. Only a single flat condition is accepted; any children raise 4001.
	 */
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria) throws Exception {
		HashSet<String> fieldSet = new HashSet<String>();
		if ( searchCriteria != null && !(searchCriteria==JSONObject.NULL) && searchCriteria.has("field") && !searchCriteria.isNull("field") && !"".equals(searchCriteria.optString("field")) ) {
			fieldSet.add(searchCriteria.optString("field"));
			JSONArray  children = searchCriteria.optJSONArray("children");
			if(children != null && children.length() > 0) {
				throw new SDPAPIException(4001,"search_criteria");	
			}
		}else {
			return(null);
		}
		
		return fieldSet;
	}
	
	/**
	 * Copies the nine life-cycle flags from the transient object. If either argument is null,
	 * nothing is copied and the executor keeps its current settings.
	 */
	public void setConfigToRLCExecutor(RequestLifeCycleExecutor rlcExecutor, WorkOrderTransientObject woTransObj) {
		if( rlcExecutor != null && woTransObj != null ) {
			rlcExecutor.canResetToDefaultForInvalidTransition 	= 	woTransObj.getCanResetRLCForInvalidTransition();
			rlcExecutor.resetLifeCycle							=	woTransObj.getResetLifeCycle();
			rlcExecutor.skipBeforeRoleValidation 				=	woTransObj.getSkipRLCBeforeRoleValidation();
			rlcExecutor.skipDuringRulesValidation				=	woTransObj.getSkipRLCDuringRulesValidation();
			rlcExecutor.skipMandatoryValidation					=	woTransObj.getSkipRLCMandatoryValidation();
			rlcExecutor.skipBeforeRuleValidation				=	woTransObj.getSkipRLCBeforeRulesValidation();
			rlcExecutor.ignoreNewValueForInvalidTransition		=	woTransObj.getIgnoreNewValueForInvalidTransition();
			rlcExecutor.skipLifeCycle							=   woTransObj.getSkipRequestLifeCycle();
			rlcExecutor.returnI18NValuesForException			=	woTransObj.getReturnI18NValuesForRLCMandatoryException();
		}
	}
	
	/**
	 * Null or empty input gives null, not an empty array. Elements are converted with toString, so
	 * the number 5 becomes "5".
	 */
	public String[] getStringArrayFromJson(JSONArray array) throws Exception {
		String[] strArray = null;
		if ( array != null && array.length() != 0) {
			strArray = new String[array.length()];
			for(int i=0;i<array.length();i++) {
				strArray[i] = array.get(i).toString();
			}
		}
		return (strArray);
	}
	
	/**
	 * Nothing happens for requests that came from mail. Only images that are new in this save are
	 * recorded: URLs already present in the old description or resolution are removed. For
	 * example, a new text with a.png and b.png over an old text with a.png yields ["b.png"].
	 */
	public void processInlineImages (EntityBeanObject entityJSON, DataObject newDO, APIRequest apiRequest, boolean isScheduleRequest) throws Exception {
		WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		WorkOrder newbean = (WorkOrder) entityJSON;
		if(!workOrderTransientObject.getIsFromMail()) {
			logger.log(Level.INFO,"Inline image processing started");
			ArrayList<String> descInlineImgUrlList = new ArrayList<String>();
			ArrayList<String> resolInlineImgUrlList = new ArrayList<String>();
			
			WorkOrder oldBean = null;
			String description="";
			if(!isScheduleRequest) {
				oldBean = workOrderTransientObject.getOldWOBean();
				description = (String) newDO.getFirstValue("WorkOrderToDescription","FULLDESCRIPTION"); 
			}else {
				oldBean = (WorkOrder)  apiRequest.getTransientValue("oldWorkOrderBean");
				description = (String) newDO.getFirstValue("SWorkOrder","DESCRIPTION"); 
			}
			newbean.setDescription(description);
			
			if(description!=null && !"".equals(description)){
				descInlineImgUrlList = HtmlParser.getInstance().getInlineImageUrls(description);
				if(oldBean != null && oldBean.getDescription() != null) {
					ArrayList<String> oldDescInlineImgList = HtmlParser.getInstance().getInlineImageUrls(oldBean.getDescription());
					for(String s: oldDescInlineImgList) {
						// remove drops only the first match, so a URL that appears twice in the
						// new text and once in the old text stays in the list once.
						descInlineImgUrlList.remove(s);
					}
				}
			}
			String resolution = "";
			
			if(!isScheduleRequest) {
				// Without a RequestResolution table, the resolution is null, and null is still
				// written to the bean.
				resolution = newDO.containsTable("RequestResolution") ? (String) newDO.getFirstValue("RequestResolution","RESOLUTION") : null;
			}else {
				resolution = (String) newDO.getFirstValue("SWorkOrder","RESOLUTION"); 
			}
			
			newbean.setResolutionContent(resolution);
			
			if(resolution != null && !"".equals(resolution)){
				resolInlineImgUrlList = HtmlParser.getInstance().getInlineImageUrls(resolution);
				if(oldBean != null && oldBean.getResolution() != null) {
					ArrayList<String> oldResolInlineImgList = HtmlParser.getInstance().getInlineImageUrls(oldBean.getResolution());
					for(String s: oldResolInlineImgList) {
						resolInlineImgUrlList.remove(s);
					}
				}
			}
			// The image lists are set only when non-empty, so an edit that adds no images leaves
			// whatever the bean already holds.
			if(descInlineImgUrlList.size() > 0) {
				newbean.setDescriptionImages(getImageNamesFromImgUrl(descInlineImgUrlList));
			}
			if(resolInlineImgUrlList.size() > 0) {
				newbean.setResolutionImages(getImageNamesFromImgUrl(resolInlineImgUrlList));
			}
			logger.log(Level.INFO,"Inline image processing completed");
		}
	}
	
	public JSONArray getImageNamesFromImgUrl(ArrayList<String> imagesStr){
		JSONArray toRet = new JSONArray();
		if(imagesStr!=null){
			for(int i=0;i<imagesStr.size();i++){
				String image = imagesStr.get(i);
				image = image.trim();
				// Keeps the text after the last slash, or the whole trimmed string when there is
				// none. For example, " /x/files/abc.png " gives "abc.png".
				String imageName = image.substring(image.lastIndexOf("/") + 1);
				toRet.put(imageName);
			}
		}
		return(toRet);
	}
	
	/**
	 * Returns null when any argument is null. Entries are added at the same index as their source
	 * field, so the result lines up one-to-one with the input list.
	 */
	public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields,  Long loggedInUserID) throws Exception
	{
		if (fields != null && templateFields != null && loggedInUserID != null) {
			ArrayList<String> returnFieldList = new ArrayList<String>();
			for(int i = 0;i < fields.size(); i++) {
				String fieldName = fields.get(i);
				if(fieldName.startsWith("udf_fields")) {
					// The dot in this regex pattern matches any character, so exactly one
					// character after "udf_fields" is dropped, whatever it is.
					fieldName = fieldName.replaceFirst("udf_fields.", "");
				}
				JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
				String i18NedFieldName = null;
				if(fieldName.equalsIgnoreCase("tasks")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
				} else if( fieldName.equalsIgnoreCase("checklists") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
				} else if( fieldName.equalsIgnoreCase("worklog") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
				} else if ( fieldName.equalsIgnoreCase("depends_on_requests") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
				} else {
					i18NedFieldName  = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
					// Labels of udf_ and res_ fields are shown as they stand. Any other label or
					// field name is treated as a message key and resolved for the user.
					if( !fieldName.startsWith("udf_") && !fieldName.startsWith("res_") ) {
						i18NedFieldName = LifeCycleUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
					}
				}
				returnFieldList.add(i,i18NedFieldName );
			}
			return returnFieldList;
		} else {
			return null;
		}
	}
	/**
	 * True when at least one approval with this key joins through its level to a request row.
	 */
	public boolean canViewApproval(Long woId, String approvalKey) throws Exception
	{		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, 2));		
		sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[] {"EntityID"}, new String[] {"WORKORDERID"}, 2));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria approvalKeyCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
		sql.setCriteria(approvalKeyCri);
		DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
		boolean validApproval = apprDetDO.containsTable("WorkOrder");
		logger.log(Level.FINE,"Valid Approval " + validApproval);
		return validApproval;
	}
	
	/**
	 * A zero id leaves that field unchanged; null ids fail on unboxing. Returns true only when the
	 * API response status is "success". Exceptions are logged and not rethrown, so a failed call
	 * just returns false.
	 */
	public boolean updateSGTViaAPI(Long ownerId,Long siteId,Long groupId,Long woId) throws Exception {
		Boolean isAssignSuccess =false;
		APIRequest assignRequest = null;
		WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		try
		{
			woBean.setWorkOrderID(woId);
			if(ownerId != 0L) {
				woBean.setTechnicianID(ownerId);
			}
			if(groupId != 0L) {
				woBean.setGroupID(groupId);
			}
			if(siteId != 0L) {
				woBean.setSiteID(siteId);
			}

			HashMap transientMap	= new HashMap();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			// The update goes out without the template's mandatory-field check, so a partial
			// update of owner, group or site is accepted.
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
			assignRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null, null, false,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, transientMap);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,"Exception while updating SGT");
			e.printStackTrace();
		}
		finally
		{
			// the request is missing when the API call itself failed
			if (assignRequest != null) {
				JSONObject responseObj = assignRequest.er.getResultJSON(EntityOperation.GET);
				if (responseObj.has("response_status")) {
					JSONObject output = responseObj.getJSONObject("response_status");
					String status = output.getString("status");
					
					if ("success".equals(status)) {
						isAssignSuccess = true;
					}
				}
			}
		}
		
		return isAssignSuccess;
	}
	
	/**
	 * Returns an empty array when there are no escalations. Link rows whose SLAEscalation row is
	 * absent from the same DataObject are skipped.
	 */
	public JSONArray getRequestSLAEscalations(Long woId) throws Exception
	{
		JSONArray slaEscalations = new JSONArray();
		DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
		if (reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations")) {
			// for each request sla escalations
			Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
			while (slaIter.hasNext()) {
				Row reqSLAEscRow					= slaIter.next();
				Long escalationId					= (Long) reqSLAEscRow.get("ESCALATIONID");
				// get sla escalations data from escalation id
				Criteria escCri						= new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0);
				Row slaEscRow						= reqSLAEscDO.getRow("SLAEscalation", escCri);
				if (slaEscRow != null) {
					// get escalation details
					JSONObject escJson				= new JSONObject();
					String type						= (String) slaEscRow.get("ESCALATION_TYPE");
					Long level						= (Long) slaEscRow.get("LEVEL");
					Long escTime					= (Long) reqSLAEscRow.get("ESCALATIONTIME");
					
					// put escalations data
					escJson.put("id",escalationId);
					escJson.put("escalation_time",SDPAPIUtil.getDateTimeObject(escTime));
					escJson.put("sla_type",type);
					escJson.put("sla_level",level);
					slaEscalations.put(escJson);
				}
			}
		}
		return slaEscalations;
	}
	
	/**
	 * Errors are logged and swallowed. Entries built before the failure stay in the returned
	 * array, so the result can be partial.
	 */
	public JSONArray getRequestOLADetails(Long woId) throws Exception
	{
		JSONArray olaDetails	= new JSONArray();
		try
		{
			DataObject olaDO		= woUtil.getRequestOLADetailsDO(woId);
			if (olaDO!=null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info")) {
				// for OLA_info table
				Iterator itr			= olaDO.getRows("WO_Group_OLA_Info");
				while (itr.hasNext()) {
					Row row						= (Row)itr.next();
					JSONObject ola				= new JSONObject();
					// get group data from QueueDefinition table
					Criteria q1Cri				= new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0);
					Row groupRow				= olaDO.getRow("QueueDefinition", q1Cri);
					if (groupRow != null) {		// verify whether group still exist
						ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					ola.put("Violated", row.get("IS_VIOLATED"));
					ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));
					// get all the OLA details
					Long violationTime		= (Long) row.get("VIOLATION_TIME");
					// Zero and null times are left out of the output rather than shown.
					if (violationTime != null && !violationTime.equals(0L)) {
						ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					}
					Long assignedTime		= (Long) row.get("ASSIGNED_TIME");
					if (assignedTime != null && !assignedTime.equals(0L)) {
						ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					}
					Long completionTime		= (Long) row.get("COMPLETED_TIME");
					if (completionTime != null && !completionTime.equals(0L)) {
						ola.put("completed_time",SDPAPIUtil.getDateTimeObject(completionTime)); 
					}
					Long timeSpent			= (Long) row.get("TIMESPENT");
					if (timeSpent != null && !timeSpent.equals(0L)) {
						ola.put("time_spent", WorkOrderUtil.getDisplayTime(timeSpent.longValue()));
					}
					Long allowedTime		= (Long) row.get("ALLOWED_TIME");
					if (allowedTime != null && !allowedTime.equals(0L)) {
						ola.put("allowed_time", WorkOrderUtil.getDisplayTime(allowedTime.longValue()));
					}
					olaDetails.put(ola);
				}
			}	
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred while fetching OLA details for workorderId : {0}",new Object[]{woId});
			e.printStackTrace();
		}
		
		return olaDetails;
	}
	
}
