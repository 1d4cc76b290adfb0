/*
 * Adapts the generic v2 API module executor to tasks by supplying task metadata (field types,
 * editable and mandatory fields, client-to-server parameter names, default and list fields) and by
 * running the requested operation. The API operation name is turned into a task submit action by
 * getSubmitAction, and that action decides the mandatory fields, whether list dispatch applies and
 * which path performOperation takes. For most actions the first entity input is wrapped as a
 * request, stamped with the action and task id, and passed to TaskUtils.commonExecute. The
 * TaskDetailsForm left in that request becomes the API output, and its status message becomes
 * operation status "0". The new-form action only checks add permission and sets a status, without
 * running the task logic.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPITaskExecutor extends SDPAPIV2ModuleExecutor {
	
	public SDPAPITaskExecutor(SDPAPIForm apiForm){
		super(apiForm);
	}

	/**
	 * Client field names reported as not editable; a new list is built on each call, so a caller
	 * may change it freely.
	 */
	public List getNonEditableFields() throws Exception{
		List nonEditableFields = new ArrayList();
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_date");
		nonEditableFields.add("overdue");
		return nonEditableFields;
	}
	
	/**
	 * Only the add action has mandatory fields, so view, update, delete and list get an empty list
	 * and an update may send any subset of fields. An operation name with no mapping makes the
	 * action null, which also gives an empty list.
	 */
	public List getMandatoryInputFields() throws Exception{
		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();
		if("AddTask".equals(submitAction)){
			mandatoryFields.add("title");
			mandatoryFields.add("status");
		}
		return mandatoryFields;
	}
	
	/**
	 * Each key is a start-time field and its value is the matching end-time field, pairing the
	 * scheduled and the actual time ranges.
	 */
	public Map getDateComparisonMap() throws Exception {
		Map dateFields = new HashMap();
		dateFields.put("scheduled_start_time", "scheduled_end_time");
		dateFields.put("actual_start_time", "actual_end_time");
		return dateFields;
	}
	
	/**
	 * Type tag for each client attribute, keyed by client name; the dotted key comment.owner types
	 * the owner field nested inside the comment sub-section.
	 */
	@Override
	public Map getFieldTypeMap() throws Exception{
		Map attributeToType = new HashMap();
		attributeToType.put("id", "Integer");
		attributeToType.put("percentage_completion", "Percentage");
		attributeToType.put("actual_end_time", "DateTime");
		attributeToType.put("scheduled_end_time", "DateTime");
		attributeToType.put("additional_cost", "Double");
		attributeToType.put("scheduled_start_time", "DateTime");
		attributeToType.put("title", "String");
		attributeToType.put("actual_start_time", "DateTime");
		attributeToType.put("description", "String");
		attributeToType.put("estimated_effort_days", "Integer");
		attributeToType.put("estimated_effort_hours", "Integer");
		attributeToType.put("estimated_effort_minutes", "Integer");
		attributeToType.put("estimated_effort", "String");
		attributeToType.put("created_date", "DateTime");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("status", "ReferEntity_Status");
		attributeToType.put("priority", "ReferEntity_Priority");
		attributeToType.put("group", "ReferEntity_SupportGroup");
		attributeToType.put("owner", "ReferEntity_User");
		attributeToType.put("task_type", "ReferEntity_TaskType");
		attributeToType.put("marked_group", "ReferEntity_SupportGroup");
		attributeToType.put("marked_owner", "ReferEntity_User");
		attributeToType.put("email_before", "Integer");
		attributeToType.put("overdue", "Boolean");
		attributeToType.put("associated_entity", "String");
		attributeToType.put("project", "Entity_Project");
		attributeToType.put("milestone", "Entity_Milestone");
		attributeToType.put("request", "Entity_Request");
		attributeToType.put("problem", "Entity_Problem");
		attributeToType.put("change", "Entity_Change");
		attributeToType.put("release", "Entity_Release");
		attributeToType.put("comment", "Sub_Section");
		attributeToType.put("comment.owner", "ReferEntity_User");
		attributeToType.put("udf_fields", "UDF_Fields");
		return attributeToType;
	}
	
	/**
	 * Parameter names for single-task operations differ from the list column names, e.g. priority
	 * becomes taskPriority here but PRIORITYID in getListClientToServerParamMappings. Attributes
	 * absent here, such as created_by, overdue and associated_entity, have no input parameter.
	 */
	public Map getClientToServerParamMappings(){
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("percentage_completion","perOfCompletion"); 
		clientToServerParamMap.put("actual_end_time","Task_ACTUALENDTIME");
		clientToServerParamMap.put("scheduled_end_time","Task_SCHEDULEDENDTIME"); 
		clientToServerParamMap.put("additional_cost","taskAddtionalCost"); 
		clientToServerParamMap.put("scheduled_start_time","Task_SCHEDULEDSTARTTIME"); 
		clientToServerParamMap.put("title","TITLE"); 
		clientToServerParamMap.put("actual_start_time","Task_ACTUALSTARTTIME");
		clientToServerParamMap.put("status","STATUSID");
		clientToServerParamMap.put("priority","taskPriority");
		clientToServerParamMap.put("group","GROUPID"); 
		clientToServerParamMap.put("owner","OWNERID"); 
		clientToServerParamMap.put("task_type","taskType");
		clientToServerParamMap.put("description","DESCRIPTION");
		clientToServerParamMap.put("estimated_effort_days","Estimated_Effort_Days");
		clientToServerParamMap.put("estimated_effort_hours", "Estimated_Effort_Hours");
		clientToServerParamMap.put("estimated_effort_minutes", "Estimated_Effort_Minutes");
		clientToServerParamMap.put("marked_group", "MarkedGroupID");
		clientToServerParamMap.put("marked_owner", "MarkedOwnerID");
		clientToServerParamMap.put("id", "TASKID");
		clientToServerParamMap.put("email_before", "remindBefore");
		clientToServerParamMap.put("comment", "COMMENTS");
		clientToServerParamMap.put("project", "project"); 
		clientToServerParamMap.put("milestone", "milestone"); 
		clientToServerParamMap.put("request", "request"); 
		clientToServerParamMap.put("problem", "problem"); 
		clientToServerParamMap.put("change", "change"); 
		clientToServerParamMap.put("release", "release"); 
	return clientToServerParamMap;
	}
	
	/**
	 * The first fifteen entries always apply. The rest are added unless the parent entity is
	 * "requests" and the user type is not Technician, so a Requester listing a request's tasks
	 * gets only those fifteen columns.
	 */
	public Map getListClientToServerParamMappings() throws Exception{
		HashMap listClientToServerMap = new HashMap();
		listClientToServerMap.put("title","TITLE"); 
		listClientToServerMap.put("status","STATUSID");
		listClientToServerMap.put("priority","PRIORITYID");
		listClientToServerMap.put("owner","OWNERID");
		listClientToServerMap.put("scheduled_start_time","SCHEDULEDSTARTTIME");
		listClientToServerMap.put("scheduled_end_time","SCHEDULEDENDTIME");
		listClientToServerMap.put("percentage_completion","PER_OF_COMPLETION");
		listClientToServerMap.put("id","TASKID");
                listClientToServerMap.put("group","GROUPID");
		listClientToServerMap.put("actual_start_time","ACTUALSTARTTIME");
		listClientToServerMap.put("actual_end_time","ACTUALENDTIME");
		listClientToServerMap.put("estimated_effort","ESTIMATEDEFFORT");
		listClientToServerMap.put("estimated_effort_days","ESTIMATEDEFFORTDAYS");
		listClientToServerMap.put("estimated_effort_hours","ESTIMATEDEFFORTHOURS");
		listClientToServerMap.put("estimated_effort_minutes","ESTIMATEDEFFORTMINUTES");
		if(!("requests".equals(apiForm.getParentEntity())) || "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			listClientToServerMap.put("description","DESCRIPTION");
			listClientToServerMap.put("created_by","CREATEDBY");
			listClientToServerMap.put("task_type", "TASKTYPEID");
			listClientToServerMap.put("additional_cost", "ADDTIONAL_COST");
			listClientToServerMap.put("associated_entity", "MODULE");
			listClientToServerMap.put("overdue", "ISOVERDUE");
			listClientToServerMap.put("email_before", "REMINDBEFORE");
			listClientToServerMap.put("created_date", "CREATEDDATE");
			listClientToServerMap.put("marked_owner", "MARKEDTECHNICIAN");
			listClientToServerMap.put("marked_group", "MARKEDGROUP");
			listClientToServerMap.put("project", "PROJECTID");
			listClientToServerMap.put("milestone", "MILESTONEID");
			listClientToServerMap.put("request", "WORKORDERID");
			listClientToServerMap.put("problem", "PROBLEMID");
			listClientToServerMap.put("change", "CHANGEID");
			listClientToServerMap.put("release", "RELEASEID");
		}
		return listClientToServerMap;
	}
	
	/**
	 * No task attribute has a fixed value list here; every attribute gets a new empty array.
	 */
	public JSONArray getAllowedValues(String attribute) throws Exception{
		JSONArray returnArray = new JSONArray();
		return returnArray;
	}
	
	
	/**
	 * Thirty-two client field names; the order here is the order in the returned array.
	 */
	public String[] getDefaultFields() throws Exception{
		String[] defaultFields = {"id", "title","status","priority","estimated_effort_days","estimated_effort_minutes","estimated_effort_hours","owner","group","marked_owner","marked_group","scheduled_start_time","scheduled_end_time","actual_start_time","actual_end_time","percentage_completion","created_by","created_date","estimated_effort","task_type", "additional_cost", "description", "email_before", "comment", "overdue", "request", "change", "release", "problem","project","milestone", "associated_entity"};
		List<String> defaultFieldsList = new ArrayList<String>(Arrays.asList(defaultFields));
		defaultFieldsList.toArray(defaultFields);
		// The list is copied into a new array, so each call returns a fresh array with the same
		// names in the same order.
		defaultFields=(String[]) defaultFieldsList.stream().toArray(String[]::new);
		return defaultFields;
	}
	
	/**
	 * filter is renamed to the TYPE attribute, while the parent-entity names pass through
	 * unchanged.
	 */
	public Map getRequestParamMapping() throws Exception{
		Map requestParamMap = new HashMap();
		requestParamMap.put("filter", "TYPE");
		requestParamMap.put("project", "project");
		requestParamMap.put("milestone", "milestone");
		requestParamMap.put("request", "request");
		requestParamMap.put("problem", "problem");
		requestParamMap.put("change", "change");
		requestParamMap.put("release", "release");
		return requestParamMap;
	}
	
	public String getSingularModuleName() throws Exception{
		return "task";
	}
	
	public String getDescriptionColumnName() throws Exception{
		return "description";
	}
	
	/**
	 * These actions each work on one existing task and so need an entity id, unlike add and list.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception{
		String[] idRequiredSubmitActions = {"viewTask", "updateTask", "deleteTask"};
		return idRequiredSubmitActions;
	}
	
	/**
	 * Names the column whose list value setManipulatedColumnValue fills in from the separate day,
	 * hour and minute parts.
	 */
	public ArrayList<String> getManipulatedListViewColumn() {
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<String>();
		manipulatedListViewColumnns.add("estimated_effort");
		return manipulatedListViewColumnns;
	}
	
	/**
	 * Walks finalJsonArray and viewData in step by index, so viewData must have at least as many
	 * rows as finalJsonArray. Only fields named in the caller's required fields are written to
	 * each final row.
	 */
	public void setManipulatedColumnValue(JSONArray viewData,JSONArray finalJsonArray,ArrayList<Long> taskIDList) throws Exception{
		List fieldsRequired = apiForm.getFieldsRequired();
		for(int i=0;i<finalJsonArray.length();i++){
			JSONObject listViewJSON = viewData.getJSONObject(i);
			JSONObject finalJSON = finalJsonArray.getJSONObject(i);
			String displayEstimation;
			// The parts must be non-null Long values: the casts need Long, and the later
			// comparisons with zero unbox them.
			Long estimationDays = (Long)listViewJSON.get("estimated_effort_days");
			Long estimationHours = (Long)listViewJSON.get("estimated_effort_hours");
			Long estimationMinutes = (Long)listViewJSON.get("estimated_effort_minutes");
			if(fieldsRequired.contains("estimated_effort")){
				// An empty or "-" display string means no estimate and is written as JSON null;
				// any other string is written as is.
				displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays,estimationHours,estimationMinutes, null);
				if(!"".equals(displayEstimation) && !"-".equals(displayEstimation)){
					finalJSON.put("estimated_effort", displayEstimation);
				}
				else{
					finalJSON.put("estimated_effort",JSONObject.NULL);
				}
			}
			if(fieldsRequired.contains("estimated_effort_days")){
				// A zero part becomes JSON null and any other part is sent as a string, e.g. days
				// 2, hours 0, minutes 30 give "2", null and "30".
				finalJSON.put("estimated_effort_days",estimationDays==0?JSONObject.NULL:estimationDays.toString());
			}
			if(fieldsRequired.contains("estimated_effort_hours")){
				finalJSON.put("estimated_effort_hours",estimationHours==0?JSONObject.NULL:estimationHours.toString());
			}
			if(fieldsRequired.contains("estimated_effort_minutes")){
				finalJSON.put("estimated_effort_minutes",estimationMinutes==0L?JSONObject.NULL:estimationMinutes.toString());
			}
		}
	}
	
	@Override
	public String getSubmitAction() throws Exception{
		Map apiOperationToTaskAction = new HashMap();
		apiOperationToTaskAction.put("add", "AddTask");
		apiOperationToTaskAction.put("GET", "viewTask");
		apiOperationToTaskAction.put("update", "updateTask");
		apiOperationToTaskAction.put("delete", "deleteTask");
		apiOperationToTaskAction.put("GET_ALL", "taskListView");
		
		// Checked before the lookup so that GET_ALL on the task_newform entity returns
		// task_newform instead of taskListView.
		if("GET_ALL".equals(apiForm.getOperationName()) && "task_newform".equals(apiForm.getEntity())){
			return "task_newform";
		}
		return (String)apiOperationToTaskAction.get(apiForm.getOperationName());
	}
	
	/**
	 * Only the list action dispatches, to ShowTaskDetails; every other action returns null.
	 */
	public String getListDispatchMapping() throws Exception{
		String submitAction = getSubmitAction();
		if("taskListView".equals(submitAction)){
			// A Requester listing a request's tasks must have access to that request, and that
			// request's tasks must be viewable by requesters; failing either check throws error
			// code 4002 with the auth-error message.
			if("requests".equals(apiForm.getParentEntity()) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(apiForm.getParentEntityID()) || !TaskScopeUtils.getInstance().canRequesterViewTasks(apiForm.getParentEntityID())){
					ServiceDeskException sde = new ServiceDeskException("User does not have sufficient privilege");
					sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.header.autherror"));
					sde.setErrorCode(4002);
					throw sde;
				}
			}
			return "ShowTaskDetails";
		}
		return null;
	}
	
	public Object performOperation() throws SDPAPIException, Exception{
		// Input for entity index 0 is converted to a request wrapper, and the submit action is
		// stored on it as the submitaction attribute.
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		sdRequest.setAttribute("submitaction", getSubmitAction());
		// The new-form path turns off list info and checks add permission against the parent
		// entity, using "general" when there is none. On success it asks for allowed values in the
		// response, and in both cases it returns before any task logic runs.
		if("task_newform".equals(getSubmitAction())){
			apiForm.setListInfoRequired(false);
			String parentEntity = "general";
			if(apiForm.getParentEntity()!= null){
				parentEntity = apiForm.getParentEntity();
			}
			if(TaskScopeUtils.getInstance().isAllowedToAddTask(parentEntity, apiForm.getParentEntityID())){
				apiForm.setAllowedValuesRequired(true);
				apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.api.operation.success"));
			}
			else{
				apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","sdp.common.noprivilege"));
			}
			return null;
		}
		// The entity id is stored as both TASKID and checkbox. When the id is null, as for add and
		// list, neither attribute is set.
		if(apiForm.getEntityID() != null){
			sdRequest.setAttribute("TASKID", apiForm.getEntityID());
			sdRequest.setAttribute("checkbox", apiForm.getEntityID());
		}
		invokeServerLogic(sdRequest);
		return null;
	}
	
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
		TaskUtils.getInstance();
		TaskUtils.commonExecute(sdRequest);
		// After the call the task logic's form is read from the TaskForm attribute, and the
		// StatusMessage attribute becomes operation status "0".
		TaskDetailsForm returnForm = (TaskDetailsForm) sdRequest.getAttribute("TaskForm");
		validateAPIResponse(returnForm, apiForm);
		apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
	}
	
	/**
	 * With no form, allowed_values is dropped from the response includes and nothing is output.
	 * Otherwise the form is recorded as the entity form, tagged "tasks" and output under the
	 * request's entity name. If allowed values were requested but the task is not editable, a
	 * warning keyed by task id is added and allowed values are turned off.
	 */
	private void validateAPIResponse(TaskDetailsForm taskForm, SDPAPIForm apiForm) throws Exception {
		if(taskForm == null){
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		apiForm.setEntityForm(taskForm);
		taskForm.setEntity("tasks");
		apiForm.addOutput(apiForm.getEntity(), taskForm);
		if(apiForm.getAllowedValuesRequired() && taskForm != null && !taskForm.isTaskEditable()){
			apiForm.addOperationStatus(taskForm.getTaskID().toString(),messageUtil.constructMSGForm("warning","sdp.api.task.edit.notallowed" ));
			apiForm.setAllowedValuesRequired(false);
		}
	}
}
