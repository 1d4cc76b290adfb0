/*
 * Prepares request records for migration and reshapes each one before it is sent on. getTotalCount
 * runs first: it stores a task-ID offset and the org roles as shared state in entityDetails.
 * getTransformedEntityData later reads that offset, so getTotalCount must be called before any
 * record is transformed. getData fetches a single request through OPtoODMigrationUtil and
 * transforms it, while getSubEntityIdList and getEntitySelectQuery choose which child rows and
 * which parent requests take part. getPreValidationResults reports drafts whose TO or CC addresses
 * fail the e-mail pattern.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the generic migration hooks with request-specific queries, field lists and JSON
 * rewrites; the transient values it sets on entityDetails and on sub-entity forms carry data
 * between these hooks.
 */
public class RequestEntityHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(RequestEntityHandler.class.getName());

	public RequestEntityHandler() {
		logger.log(Level.INFO, "RequestEntityHandler instantiated");
	}
	
	/**
	 * Extends the inherited count with setup that later transforms need: the task-ID offset is
	 * computed only when at least one request exists, while the org roles are stored on every
	 * call.
	 */
	@Override
	public Long getTotalCount() throws Exception{
		Long totalCount = super.getTotalCount();
		if(totalCount > 0) {
			Long maxID = (long) 0;
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			// Sorting TASKID in descending order and limiting the range to one row returns only
			// the highest existing task ID.
			Range range = new Range(1, 1);
			taskQuery.setRange(range);
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if(dob.containsTable("TaskDetails")) {
				Row row = dob.getFirstRow("TaskDetails");
				// The offset is the highest TASKID plus 1000; for example, a top task ID of 5230
				// gives 6230. With no TaskDetails rows the offset stays 0.
				maxID = (long)row.get("TASKID")+1000;
			}
			entityDetails.setTaskTempKeyValue(maxID);
		}
		// The org roles are fetched through odUrlMap and cached as a transient value, whether or
		// not any requests were counted.
		entityDetails.setTransientValue("orgRolesFromOD", OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap));
		return totalCount;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject inputJSON = new JSONObject();
		inputJSON.put("frMigrationAPIcall", "true");
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(entityName, entityDetails.getPrimaryKeyValue(), null,null,inputJSON, null,false);
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public Map getUdfModuleMap() throws Exception{
		Map udfModuleMap = new HashMap();
		ArrayList<String> entityList = new ArrayList();
		entityList.add("incident_udf_field");
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			entityList.add("service_udf_field");
		}
		udfModuleMap.put("entity_name", entityList);
		udfModuleMap.put("module", "REQUEST");
		return udfModuleMap;
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
		criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2));
		}
		return criteria;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The superclass transform runs first; every later step edits the nested object stored
		// under entityName in place, and the outer object is what gets returned.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject)entityData.get(entityName);
		// An object-valued time_elapsed is flattened to its inner value field; a JSON null is left
		// as it is.
		if(entityJSON.has("time_elapsed") && !entityJSON.isNull("time_elapsed")) {
			JSONObject tempJSON = (JSONObject)entityJSON.get("time_elapsed");
			entityJSON.put("time_elapsed", tempJSON.get("value"));
		}
		// Attachments are removed from the request and from its resolution, so they are not
		// carried in this payload.
		if(entityJSON.has("attachments")) {
			entityJSON.remove("attachments");
		}
		if(entityJSON.has("resolution") && entityJSON.getJSONObject("resolution").has("resolution_attachments")) {
			entityJSON.getJSONObject("resolution").remove("resolution_attachments");
		}
		
		// Template task IDs are remapped to RequestTaskTemplate MAPPINGID plus the offset from
		// getTotalCount; for example, mapping 42 with offset 6230 becomes 6272. A task with no
		// mapping row keeps its original id. This block needs template.id to be present.
		if(entityJSON.has("request_template_task_ids") && (entityJSON.getJSONArray("request_template_task_ids").length()>0)) {
			Long maxtaskid = entityDetails.getTaskTempKeyValue();
			Long templateid = entityJSON.getJSONObject("template").getLong("id");
			JSONArray taskids = entityJSON.getJSONArray("request_template_task_ids");
			SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"));
			requestTaskQuery.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), templateid, 0));
			DataObject requestTaskDO = DataAccessUtil.getInstance().get(requestTaskQuery);
			Criteria templateTaskCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), entityDetails.getPrimaryKeyValue(), 0);
			templateTaskCrit = templateTaskCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), templateid, 0));
			DataObject templateTaskDO = DataAccessUtil.getInstance().get("WO_Template_Tasks",templateTaskCrit);
			HashMap<Long, JSONObject> templateTaskMap = new HashMap();
			for(int taskcount = 0;taskcount < taskids.length() ;taskcount++) {
				JSONObject task = taskids.getJSONObject(taskcount);
				// Each task's id is matched against TEMPLATEID, both in the RequestTaskTemplate
				// rows of this template and in this request's WO_Template_Tasks rows. Only the
				// first RequestTaskTemplate match is used.
				Iterator iter = requestTaskDO.getRows("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), Long.valueOf(task.getLong("id")), 0));
				Row templateTaskRow = templateTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), Long.valueOf(task.getLong("id")), 0));
				if(iter.hasNext()) {
					Row row = (Row) iter.next();
					Long mappingId = row.getLong("MAPPINGID");
					mappingId = mappingId+maxtaskid;
					task.put("id", mappingId);
					// A task gets a TemplateTaskMap entry only when it has both a mapping row and
					// a WO_Template_Tasks row. The entry is keyed by that row's TASKID and holds
					// the new task_id and template_id as strings.
					if(templateTaskRow != null) {
						JSONObject templateTaskJson = new JSONObject();
						Long taskID = templateTaskRow.getLong("TASKID");
						templateTaskJson.put("task_id", mappingId.toString());
						templateTaskJson.put("template_id", templateid.toString());
						templateTaskMap.put(taskID, templateTaskJson);
					}
				}
				
			}
			entityDetails.setTransientValue("TemplateTaskMap", templateTaskMap);
		}
		
		// Free-text comments in onhold_scheduler and closure_info pass through
		// convertToODSDPSafeString. Absent keys and JSON null values are skipped, so null is never
		// turned into text.
		if(entityJSON.has("onhold_scheduler") && !entityJSON.isNull("onhold_scheduler")) {
			JSONObject onholdJSON = (JSONObject)entityJSON.get("onhold_scheduler");
			if(onholdJSON.has("comments") && onholdJSON.get("comments")!=null && onholdJSON.get("comments")!= JSONObject.NULL){
				onholdJSON.put("comments", convertToODSDPSafeString(onholdJSON.optString("comments")));
			}
		}
		if(entityJSON.has("closure_info") && !entityJSON.isNull("closure_info")) {
			JSONObject closureInfoJSON = (JSONObject)entityJSON.get("closure_info");
			if(closureInfoJSON.has("requester_ack_comments") && closureInfoJSON.get("requester_ack_comments")!=null && closureInfoJSON.get("requester_ack_comments")!= JSONObject.NULL){
				closureInfoJSON.put("requester_ack_comments", convertToODSDPSafeString(closureInfoJSON.optString("requester_ack_comments")));
			}
			if(closureInfoJSON.has("closure_comments") && closureInfoJSON.get("closure_comments")!=null && closureInfoJSON.get("closure_comments")!= JSONObject.NULL){
				closureInfoJSON.put("closure_comments", convertToODSDPSafeString(closureInfoJSON.optString("closure_comments")));
			}
		}
		// Resource keys are rebuilt. The number after the last underscore is read as the resource
		// ID, looked up against the request's template, and the key becomes res_ plus the
		// association ID that comes back; for example, res_17 becomes res_ followed by the
		// association found for resource 17. A suffix that is not numeric makes new Long throw.
		if(entityJSON.has("resources"))
		{
			JSONObject resObj=entityJSON.getJSONObject("resources");
			JSONObject constructedResObj= new JSONObject();
			Iterator keys = resObj.keys();
			Long templateId = entityJSON.getJSONObject("template").getLong("id");
			while(keys.hasNext())
			{
				String key = (String) keys.next();
				JSONObject resValue = resObj.getJSONObject(key);
				Long resId= new Long(key.substring(key.lastIndexOf("_")+1));
				Long resMappingId = ResourceQuestionUtil.getInstance().getAssociationForResource(resId, templateId);
				String resKey = "res_"+resMappingId;
				constructedResObj.put(resKey, resValue);
			}
			entityJSON.put("resources", constructedResObj);
		}
		// The status object is required here. isCancelledRequest is true only when a Cancelled
		// status ID exists and equals this request's status id; otherwise it is false.
		JSONObject statusJson = (JSONObject)entityJSON.get("status"); 
		Long cancelledStatusID = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
		if(cancelledStatusID != null && cancelledStatusID.equals(Long.valueOf(statusJson.get("id").toString()))){
			entityDetails.setTransientValue("isCancelledRequest", true);
		}else{
			entityDetails.setTransientValue("isCancelledRequest", false);
		}
			
			// Each non-empty address array is replaced by the result of removeinvalidmailaddress,
			// and empty arrays are left untouched.
			if(entityJSON.has("email_to") && entityJSON.optJSONArray("email_to").length()>0){
				entityJSON.put("email_to", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_to")));
			}
			if(entityJSON.has("email_cc") && entityJSON.optJSONArray("email_cc").length()>0){
				entityJSON.put("email_cc", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_cc")));
			}
			if(entityJSON.has("email_ids_to_notify") && entityJSON.optJSONArray("email_ids_to_notify").length()>0){
				entityJSON.put("email_ids_to_notify", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_ids_to_notify")));
			}
			if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution")!=null && entityJSON.optJSONObject("resolution").has("content")){
				String resolutionContent= entityJSON.optJSONObject("resolution").optString("content");
				// Resolution content longer than 65535 characters is cut to its first 65535;
				// shorter content is unchanged.
				if(resolutionContent.length()>65535){
				entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0, 65535));
			}
		}
			// Each Conversation row for this request adds its CHILD_WOID to child_woids. With no
			// rows the field is still set, as an empty array.
			SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("Conversation"));
		   	sql.addSelectColumn(new Column("Conversation", "*"));
		   	sql.setCriteria(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), entityDetails.getPrimaryKeyValue(), 0));
		   	DataObject dob= DataAccessUtil.getInstance().get(sql);
		   	JSONArray child_woids= new JSONArray();
		   	if(dob.containsTable("Conversation")){
		   		 Iterator itr= dob.getRows("Conversation");
		   		 while(itr.hasNext()){
		   			 Row row=(Row)itr.next();
		   			child_woids.put((Long)row.get("CHILD_WOID"));
		   	   		}
		   	   	}
		   	 	entityJSON.put("child_woids",child_woids);
		   	 	
		   	 	// An approval status whose id equals MultiLevelApprovalUtil.pending_clarification
		   	 	// is replaced by the JSON for the pending status.
		   	 	if(entityJSON.has("approval_status") && !entityJSON.isNull("approval_status") && MultiLevelApprovalUtil.pending_clarification.equals(entityJSON.getJSONObject("approval_status").getLong("id")))
		   	 	{
		   	 		entityJSON.put("approval_status", ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending, false));
		   		}
		return entityData;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("deleted_on", "deleted_time");
		renamedAttributes.put("editing_status", "editor_status");
		renamedAttributes.put("cancel_requested", "cancellation_requested");
		return renamedAttributes;
	}
		
    @Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
		
    	// The primary and foreign key definitions use the form table:column and are split at the
    	// first colon, so a definition of A:B gives table A and column B.
    	Long primaryKeyValue=entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition=subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition=subEntityDetails.getForeignKeyDefinition();
		
		int index = primaryKeyDefinition.indexOf(":");
		String  tableName  = primaryKeyDefinition.substring(0,index);
		String  primaryKeyColumn  = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
		
		int index1 = foreignKeyDefinition.indexOf(":");
		String  foreignTable  = foreignKeyDefinition.substring(0,index1);
		String  foreignKeyColumn  = foreignKeyDefinition.substring(index1+1, foreignKeyDefinition.length());
		
		// Task dependencies are collected by joining the dependency table to its parent and
		// keeping rows whose WORKORDERID matches this request. Each DEPENDENCY_INDEX becomes both
		// a returned ID and a map key for its TASKID and CHILD_TASKID pair, and a repeated index
		// keeps only its last pair in the map.
		if("task_dependency".equals(subEntityDetails.getEntityName())) {
			SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
			taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[] {primaryKeyColumn}, new String[] {foreignKeyColumn}, 2));
			taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
			taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
			taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "WORKORDERID"), primaryKeyValue, 0));
			DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
			if (taskDepDO.containsTable(tableName)) {
				Iterator iter1 = taskDepDO.getRows(tableName);
				Map<Long,List<Long>> taskDependencyMap = new HashMap<Long,List<Long>>();
				while(iter1.hasNext()) {
					Row depRow = (Row)iter1.next();
					Long dependenyIndex = (Long)depRow.get("DEPENDENCY_INDEX");
					List<Long> taskids = new ArrayList<Long>();
					taskids.add((Long)depRow.get("TASKID"));
					taskids.add((Long)depRow.get("CHILD_TASKID"));
					taskDependencyMap.put(dependenyIndex,taskids);
					subEntityIdList.add(dependenyIndex);
				}
				// The map is stored only when rows were found; an empty result returns an empty
				// list without setting TaskDependencyMap.
				subEntityDetails.setTransientValue("TaskDependencyMap",taskDependencyMap);
			}
			return subEntityIdList;
		}
		//Getting the primary keys of the child entity
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
		// request_task, worklog and reminder also select the foreign-key column, and draft selects
		// every Drafts_Notification column; the returned list still holds only primary-key values.
		if("request_task".equals(subEntityDetails.getEntityName()) || "worklog".equals(subEntityDetails.getEntityName()) || "reminder".equals(subEntityDetails.getEntityName())){
			sql.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
		}else if("draft".equals(subEntityDetails.getEntityName())){
			sql.addSelectColumn(Column.getColumn("Drafts_Notification", "*"));
		}
		Criteria criteria= new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
		// For worklogs, the foreign-key match is combined with a condition on a subquery of the
		// CHARGEIDs linked through TaskToCharge to this request's tasks.
		if("worklog".equals(subEntityDetails.getEntityName())){
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
			subQuery.addJoin(new Join("WorkOrderToTaskDetails", "TaskToCharge", new String[] {"TASKID"}, new String[] {"TASKID"}, 2));
			subQuery.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), primaryKeyValue, 0));
			DerivedColumn dc = new DerivedColumn("CHARGEID",subQuery);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn),(Object)dc,9));
		}
		// Approval levels use the inherited lookup, so the criteria built above are not used for
		// them.
		if("request_approval_level".equals(subEntityDetails.getEntityName())){
			return super.getSubEntityIdList(subEntityDetails);
		}
		sql.setCriteria(criteria);
	    DataObject dob = DataAccessUtil.getInstance().get(sql);
		// The IDs are returned in the order the query gives them; with no rows the list is empty.
		if(dob.containsTable(tableName)){
	   		 Iterator itr= dob.getRows(tableName);
	   		 while(itr.hasNext()){
	   			 Row row=(Row)itr.next();
	   			subEntityIdList.add((Long)row.get(primaryKeyColumn));
	   		}
	   	}
		
		return subEntityIdList;
	}
    
    @Override
    public ArrayList<String> getHTMLFieldNames(){
    	ArrayList<String> htmlFieldNames = new ArrayList<String>();
    	htmlFieldNames.add("description");
    	htmlFieldNames.add("resolution");
    	return htmlFieldNames;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
    	ArrayList<String> list = new ArrayList<String>();
    	list.add("subject");
    	list.add("impact_details");
    	list.add("status_change_comments");
    	list.add("cancellation_comments");
    	list.add("reason_for_cancel");
    	return list;
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
    	try
		  {
    		String filterID=GlobalConfigUtil.getInstance().getGlobalConfigValue("RequestModuleFilter", "OPtoODMigration");
			  // A missing value, a blank value or the literal text null all fall back to the
			  // All_Requests filter.
			  if(null==filterID || "null".equalsIgnoreCase(filterID) || "".equals(filterID) || filterID.isEmpty()){
				  //If no custom view is set in global config selecting All Requests filter
				  filterID=CustomFilterUtil.getInstance().getFilterIDFromName("request","All_Requests"); 
			  }
			  JSONObject listInfo = new JSONObject();
			  listInfo.put("filter_by", new JSONObject().put("id", filterID));
			 
			  DefaultEntityHandler handler=(WorkOrderHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
			  // A GET list request is built for the configured core user and placed in APIContext,
			  // because getSelectQueryForList reads it from there. It is removed again once the
			  // query has been built.
			  APIRequest apirequest = APIRequest.getInstance(new InputData(Entity.getByName("request"),new ListInfo(listInfo)),null, false, EntityOperation.GET, false, Long.valueOf(EntityMetaDataHandler.getCoreConfig().getUserID()));
			  APIContext.setAPIrequest(apirequest);
			  // fromReport is set after the request is registered, but before the list query is
			  // built.
			  apirequest.requestPolicy.fromReport = true;
			  SelectQuery query = handler.getSelectQueryForList(new ListInfo(listInfo),apirequest,null);
			  APIContext.removeAPIRequest();
			  // Any criteria already on sql are overwritten here, not combined; only the joins are
			  // added to the existing ones.
			  sql.setCriteria(query.getCriteria());
		      for(Join join : query.getJoins()){
		       			sql.addJoin(join);
		       	} 
		  }catch(Exception e){
			logger.log(Level.SEVERE,"Exception in Request module while getting filter criteria");
			e.printStackTrace();
			throw e;
		  }
		 
		  if(sql.getCriteria()!=null){
				sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn(entityTableName, "ISPARENT"), true, 0)));
			}
			else{
				sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "ISPARENT"), true, 0));
			}
		
		  return sql;
    }
    
    @Override
    public JSONArray getPreValidationResults() throws Exception{
    	JSONArray toReturnArray = new JSONArray();
		SelectQuery sql=new SelectQueryImpl(Table.getTable("Drafts_Notification"));
		sql.addJoin(new Join("Drafts_Notification", "Drafts", new String[] {"DRAFTID"}, new String[] {"DRAFTID"}, 1));
		sql.addJoin(new Join("Drafts_Notification", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
		Criteria cri=new Criteria(Column.getColumn("Drafts", "TOADDRESS"), null, 1);
		cri=cri.or(new Criteria(Column.getColumn("Drafts", "CC"), null, 1));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Drafts", "*"));
		sql.addSelectColumn(Column.getColumn("Drafts_Notification", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		ArrayList<Long> wolist = new ArrayList<Long>();
		if(dObj!= null && dObj.containsTable("Drafts")) {
			Iterator itr= dObj.getRows("Drafts");
			while(itr.hasNext()) {
				Row draftRow=(Row)itr.next();
				// The work order is reached from the draft through its Drafts_Notification row,
				// and both rows come from the one joined result.
				Row workorder = dObj.getRow("WorkOrder",dObj.getRow("Drafts_Notification",draftRow));
				Long woid = workorder.getLong("WORKORDERID");
				
				// A draft fails when either its TO or its CC field holds an address that does not
				// match; a null field counts as valid.
				if(!(isvalidmailaddress(draftRow.getString("TOADDRESS")) && isvalidmailaddress(draftRow.getString("CC")))) {
					// wolist keeps the output to a single entry per work order, even when several
					// of its drafts fail.
					if(!wolist.contains(woid)) {
						JSONObject jObj = new JSONObject();
						jObj.put("entity_id", woid);
						jObj.put("entity_title", workorder.getString("TITLE"));
						jObj.put("field_name", "Draft TO/CC");
						jObj.put("message", "OD accepts only the valid mail address for TO/CC fields in drafts");
						toReturnArray.put(jObj);
						wolist.add(woid);
					}
				}
			}
			
		}
		return toReturnArray;
    } 
    private Boolean isvalidmailaddress(String toccAddress) {
	    // An empty TO or CC field has no invalid address
	    if(toccAddress == null) {
	    	return true;
	    }
	    String[] mailAddressArray = toccAddress.split(",");
	    // The local part starts with a word character and may then hold word characters, hyphens,
	    // dots, plus signs, apostrophes and slashes. The domain ends in a dot and 2 to 22 letters,
	    // optionally followed by up to two more two-letter labels.
	    String emailPattern= "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
	    for(String mailAddress : mailAddressArray) {
	    	mailAddress=mailAddress.trim();
	    	if(mailAddress != null) {
    			 Pattern  pat =Pattern.compile(emailPattern);
    			 if(!pat.matcher(mailAddress).matches() && !mailAddress.equals("") && mailAddress.length()!=0) {
    				return false;
    			 }
    		}
	    }
	    return true;
    }
}
