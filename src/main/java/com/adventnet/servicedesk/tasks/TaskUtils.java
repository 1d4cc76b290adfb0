/*
 * Coordinates the whole lifecycle of tasks that belong to a request, problem, change, project,
 * milestone or to no entity ("general"): mapping between request parameters, form properties and
 * database columns, then adding, viewing, updating, closing, assigning, triggering, deleting and
 * copying tasks. commonExecute turns a submitaction parameter into one of these flows and returns
 * a view name. Adds run a permission check, pre-insert calculations, one DataObject insert and
 * post-insert work. Updates rebuild the stored task as a previous form, derive change flags,
 * persist, then reload for history, notifications, dependent tasks and custom triggers. The static
 * messageUtil is assigned only inside getInstance, so instances must be obtained through
 * getInstance before any flow that reports messages.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskUtils {

    private static Logger logger = Logger.getLogger(TaskUtils.class.getName());
    /**
     * Lazily created shared instance; it may be a configured subclass rather than TaskUtils
     * itself, so calls go through getInstance() to reach overridden behaviour.
     */
    private static TaskUtils taskUtils =null;
    /**
     * Used by every request-level flow to build and attach status messages and SD exceptions; it
     * stays null until getInstance creates the instance.
     */
    private static MessageUtil messageUtil = null;

	/**
	 * JSON keys read from request API responses and request metadata when request properties are
	 * turned into notification text.
	 */
	public static final String METAINFO  = "metainfo";
	public static final String UDF_FIELDS = "udf_fields";
	public static final String RESOURCES = "resources";
	public static final String ATTACHMENTS = "attachments";
	public static final String FILE_NAME = "file_name";
	public static final String DISPLAYNAME = "display_name";
	public static final String DISPLAYVALUE = "display_value";
	public static final String FIELDS = "fields";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	/**
	 * Building blocks of the HTML text made by getReplaceValueParentProperties: section labels,
	 * line breaks and the " : " between a label and its value.
	 */
	public static final String UDFFIELD_STRING = " Additional fields: ";
	public static final String RESOURCE_STRING = " Resources: ";
	public static final String NEWLINE = "\n";
	public static final String NEWLINEBR = "<br />";
	public static final String RESOLUTION = "resolution";
	public static final String CONTENT = "content";
	public static final String SEPARATOR = " : ";
	/**
	 * Compared with a resolution's content as text, because a JSON null turns into the text "null"
	 * when toString is applied.
	 */
	public static final String NULL_STRING = "null";
	public static final String HYPHEN = "-";

    /**
     * Built only once: the configured "TASK_UTIL" class is tried first, and a plain TaskUtils is
     * the fallback when that lookup throws or returns null. messageUtil is set in the same block,
     * so it is filled whichever path supplied the instance.
     */
    public static TaskUtils getInstance(){

        if(taskUtils==null)
        {
			try {
				ServiceDeskUtil.getInstance();
				taskUtils = (TaskUtils) ServiceDeskUtil.getUtilClassInstance("TASK_UTIL", null);
			}
			catch(Exception e) {
				// The failure is logged and swallowed so the fallback below still gives callers a
				// working instance.
				logger.log(Level.SEVERE,"Unable to instantiate taskutil", e);
			}
            messageUtil = MessageUtil.getInstance();
            if(taskUtils==null)
            {
                taskUtils = new TaskUtils();
            }
        }
        return taskUtils;
    }

    /**
     * Maps request parameter names to form property names for SDFormUtil.loadEntityhtmlTOJForm,
     * used by loadHTMLTOJForm. The LinkedHashMap keeps insertion order. A fresh map is built on
     * each call, so callers may change it.
     */
    public Map getTaskhtmlTOJForm() throws Exception{
        Map htmlTOJForm = new LinkedHashMap();

    	htmlTOJForm.put("perOfCompletion","PerOfCompletion");
        htmlTOJForm.put("Task_ACTUALENDTIME","ActualEndTime");
        htmlTOJForm.put("Task_SCHEDULEDENDTIME","SchedEndTime");
        htmlTOJForm.put("taskAddtionalCost","AdditionalCost");
        // Two parameters feed RemindBefore: REMDATE here and remindBefore further down.
        htmlTOJForm.put("REMDATE","RemindBefore");
        htmlTOJForm.put("TASKID","TaskID");
        htmlTOJForm.put("Task_SCHEDULEDSTARTTIME","SchedStartTime");
        htmlTOJForm.put("TITLE","Title");
        htmlTOJForm.put("Task_ACTUALSTARTTIME","ActualStartTime");
        htmlTOJForm.put("STATUSID","StatusID");
        htmlTOJForm.put("taskPriority","Priority");
        htmlTOJForm.put("GROUPID","GroupID");
        htmlTOJForm.put("OWNERID","OwnerID");
        htmlTOJForm.put("taskType","TaskType");
        htmlTOJForm.put("taskindex", "TaskIndex");
        htmlTOJForm.put("DESCRIPTION","Description");
        htmlTOJForm.put("COMMENTS","Comments");

        htmlTOJForm.put("CREATEDBY","CreatedBy");
        htmlTOJForm.put("CREATEDDATE","CreatedDate");
        htmlTOJForm.put("Estimated_Effort_Days","EstimatedEffortDays");
        htmlTOJForm.put("Estimated_Effort_Hours","EstimatedEffortHours");
        htmlTOJForm.put("Estimated_Effort_Minutes","EstimatedEffortMinutes");
        htmlTOJForm.put("EstimatedEffort","EstimatedEffort");
        htmlTOJForm.put("MarkedGroupID","MarkedGroupID");
        htmlTOJForm.put("MarkedOwnerID","MarkedTechnicianID");
        htmlTOJForm.put("TASKTEMPLATEID","TemplateID");
        htmlTOJForm.put("attach","AttachmentsNames");
        htmlTOJForm.put("attSize","AttachmentsSizes");
        htmlTOJForm.put("att_desc","AttachmentsDescription");
        htmlTOJForm.put("attId","AttachmentIds");
        htmlTOJForm.put("remindBefore","RemindBefore");
        htmlTOJForm.put("module", "Module");
        // The generic entity id and the module-specific id parameters (request, change, problem,
        // project, milestone) each fill their own property, so the association code can pick the
        // id that matches the task's module.
        htmlTOJForm.put("associatedEntityID", "Assocentity");
        htmlTOJForm.put("request", "Requestid");
        htmlTOJForm.put("change", "Changeid");
        htmlTOJForm.put("problem", "Problemid");
        htmlTOJForm.put("project", "Projectid");
        htmlTOJForm.put("milestone", "Milestoneid");

        return htmlTOJForm;
    }
    /**
     * moduleList and module are parallel lists. For each index whose feature module is enabled,
     * the display name is stored under its lower-case key, and Project also adds a "milestone"
     * entry. Example: with only Requests and general enabled the result is {request=Request,
     * general=General}. The loop bound of 5 matches the length of both lists.
     */
    public HashMap getTaskModules() throws Exception
    {
        ArrayList<String> moduleList = new ArrayList<String>(Arrays.asList("Requests", "ProblemModule", "ChangeModule", "Project", "general"));
        ArrayList<String> module = new ArrayList<String>(Arrays.asList("Request", "Problem", "Change", "Project", "General"));
        HashMap<String, String> modules = new HashMap<String, String>();
        for(int i = 0; i < 5; i++)
        {
            if(ServiceDeskUtil.getInstance().isModuleEnabled(moduleList.get(i))){
                if("Project".equals(moduleList.get(i))){
                    modules.put("project", module.get(i));
                    modules.put("milestone", "Milestone");
                }
                else{
                    modules.put(module.get(i).toLowerCase(), module.get(i));
                }
            }
        }
        return modules;
    }
    /**
     * Maps "Table:COLUMN" keys to form property names. The same mapping drives loadFormToDO for
     * inserts, updateFormToDO for edits and updateDOTOForm for reads, so adding a column here
     * affects all three. A new Hashtable is returned each time.
     */
    public Hashtable getTaskDBTOJForm() throws Exception{

    	Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("TaskDetails:PER_OF_COMPLETION","PerOfCompletion");
		dbToJForm.put("TaskDetails:ACTUALENDTIME","ActualEndTime");
		dbToJForm.put("TaskDetails:SCHEDULEDENDTIME","SchedEndTime");
		dbToJForm.put("TaskDetails:ADDTIONAL_COST","AdditionalCost");
		dbToJForm.put("TaskDetails:REMINDBEFORE","RemindBefore");
		dbToJForm.put("TaskDetails:TASKID","TaskID");
		dbToJForm.put("TaskDetails:SCHEDULEDSTARTTIME","SchedStartTime");
		dbToJForm.put("TaskDetails:TITLE","Title");
		dbToJForm.put("TaskDetails:ACTUALSTARTTIME","ActualStartTime");
        dbToJForm.put("TaskDetails:MODULE","Module");
		dbToJForm.put("TaskDetails:STATUSID","StatusID");
		dbToJForm.put("TaskDetails:PRIORITYID","Priority");
        dbToJForm.put("TaskDetails:SITEID","Siteid");
		dbToJForm.put("TaskDetails:GROUPID","GroupID");
		dbToJForm.put("TaskDetails:OWNERID","OwnerID");
		dbToJForm.put("TaskDetails:TASKTYPEID","TaskType");
		dbToJForm.put("TaskDetails:TASKINDEX","TaskIndex");
		dbToJForm.put("TaskDetails:CREATEDBY","CreatedBy");
		dbToJForm.put("TaskDetails:CREATEDDATE","CreatedDate");
		dbToJForm.put("TaskDetails:ISESCALATED","IsEscalated");
		dbToJForm.put("TaskDetails:ISOVERDUE","IsOverDue");
		dbToJForm.put("TaskDetails:MARKEDGROUP","MarkedGroupID");
		dbToJForm.put("TaskDetails:MARKEDTECHNICIAN","MarkedTechnicianID");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTDAYS","EstimatedEffortDays");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTHOURS","EstimatedEffortHours");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTMINUTES","EstimatedEffortMinutes");
        dbToJForm.put("TaskDetails:ESTIMATEDEFFORT","EstimatedEffort");
		dbToJForm.put("TaskDetails:REMINDBEFORE","RemindBefore");
		dbToJForm.put("TaskDetails:ISOVERDUE","IsOverDue");
		dbToJForm.put("TaskDetails:DUEBYTIME","DueByTime");
		dbToJForm.put("TaskDescription:DESCRIPTION","Description");

		// These two entries are not column mappings. They name TaskDescription:TASKID and
		// TaskDetails:TASKID as the key columns the form utility uses to link the description row
		// to the task row.
		dbToJForm.put("uvhFKList", new String[]{"TaskDescription:TASKID"});
		dbToJForm.put("uvhPKColumn","TaskDetails:TASKID");
		dbToJForm.put("TaskDetails:TEMPLATEID","TemplateID");
                dbToJForm.put("TaskDetails:DUEBYTIME","DueByTime");
        return dbToJForm;
    }

    /**
     * All forms in this class come from here, so the instance returned by getInstance decides the
     * concrete form type.
     */
    public TaskDetailsForm getTaskDetailsForm() throws Exception {

    	TaskDetailsForm taskDetailsForm = new TaskDetailsForm();
        return taskDetailsForm;
    }

    /**
     * Dispatches on submitaction and returns the name of the view to show. Write actions arriving
     * by GET are refused with "AuthError" before any work is done. After dispatch, the "from"
     * parameter can remap the default "TaskList" view to a view that fits the calling page.
     */
    public static String commonExecute(SDRequestWrapper request) throws Exception{


        String returnTo = "TaskList";
        String submit = request.getParameter("submitaction");
        String from = request.getParameter("from");

        // Actions that change data; only these are subject to the GET refusal below.
        ArrayList<String> submitWriteActions =new ArrayList<String>(
            Arrays.asList("AddTask","SaveAndAddNew","updateTask","updateTaskList","deleteTask", "deleteTaskDetails", "closeTask","TriggerTasks","TriggerAllTasks"));

        String method = null;
		// The HTTP method is known only when the wrapped object is an HttpServletRequest.
		// Otherwise method stays null and the GET check never refuses.
		if(request.getBaseObj() instanceof HttpServletRequest){
			method = ((HttpServletRequest)request.getBaseObj()).getMethod();
		}
		if(submitWriteActions.contains(submit) && "GET".equalsIgnoreCase(method)){
			return "AuthError";
		}

    	if("AddTask".equals(submit) || "SaveAndAddNew".equals(submit))
        {
            returnTo = getInstance().addTask(request);
        }
        else if("viewTask".equals(request.getParameter("submitaction")) || "editTask".equals(request.getParameter("submitaction"))){
        	returnTo = getInstance().viewTask(request);
        }
        else if("updateTask".equals(submit))
        {
            returnTo = getInstance().updateTask(request);
        }
        else if("updateTaskList".equals(submit))
        {
            // The view chosen by updateTask is ignored here; a list-level update always refreshes
            // the list.
            getInstance().updateTask(request);
            returnTo = "RefreshTaskList";
        }
        else if("deleteTask".equals(submit) ||  "deleteTaskDetails".equals(submit) )
        {
            returnTo = getInstance().deleteTask(request);
        }
        else if("closeTask".equals(submit))
        {
            returnTo = getInstance().closeTask(request);
        }
        else if("TriggerTasks".equals(submit))
        {
        	returnTo = getInstance().triggerTasks(request);
        }
        else if("TriggerAllTasks".equals(submit))
        {
        	// associatedEntityID is parsed with new Long, so a missing or non-numeric value throws
        	// here, and commonExecute does not catch it.
        	returnTo = getInstance().triggerModuleTasks(new Long(request.getParameter("associatedEntityID")),request.getParameter("module"),request,true);
        }
        else if("NewTask".equals(submit))
        {
        	returnTo = "AddTask";
        }
        // Remapping applies only while returnTo is still "TaskList". Example: deleteTask called
        // with from=request gives "TaskWorkLogList", while viewTask's "ViewTask" is left alone.
        if(("problem".equals(from) || "request".equals(from)) && returnTo.equals("TaskList"))
        {
            returnTo = "TaskWorkLogList";
        }
        if("gantt".equals(from) && returnTo.equals("TaskList"))
        {
        	returnTo = "RefreshGanttBar";
        }
        // Inline Gantt edits always refresh the bar, whatever view the action chose.
        if("gantt_Inline".equals(from))
        {
        	returnTo = "RefreshGanttBar";
        }

        return returnTo;
    }

	/**
	 * Looks up the request-template-to-task-template mapping for this request and task and reads
	 * its HASPROPERTIES flag. Starts at false and stays false when no mapping exists or when any
	 * step throws, because the exception is only logged.
	 */
	public Boolean getTaskRequestPropsAvailable(Long requestid, Long taskid) {
		Boolean hasProperties = false;
		try {
			Long mappingId  = getReqTaskTemplateId(requestid, taskid);
			if(mappingId != null) {
				Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "MAPPINGID"), mappingId, QueryConstants.EQUAL);
					hasProperties = (Boolean) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", crit , "HASPROPERTIES");
			}
		}catch(Exception ex) {
			logger.log(Level.INFO,"Error Occuered While getting task have request properties or not.");
			ex.printStackTrace();

		}
		return hasProperties;
	}

	/**
	 * Resolves the RequestTaskTemplate MAPPINGID in three steps: template ids from
	 * WO_Template_Tasks, the request template taken from the work order itself, and an optional
	 * task template id from the thread context. A mapping is looked up only when both ids are
	 * known. Any exception is logged and gives null.
	 */
	public Long getReqTaskTemplateId(Long request_id, Long task_id) {
		Long reqtemplateid =null;
		Long tasktemplateid =null;
		Long mappingID =null;
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
			sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"));
			sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TASKID"));
			Criteria cri =new Criteria (Column.getColumn("WO_Template_Tasks", "WORKORDERID"), request_id, QueryConstants.EQUAL);
			cri = cri.and(new Criteria (Column.getColumn("WO_Template_Tasks", "TASKID"), task_id, QueryConstants.EQUAL));
			sql.setCriteria(cri);
			DataObject wotemplatetaskDo = DataAccessUtil.getInstance().get(sql);
			// When several rows match, the loop leaves the values of the last row read.
			Iterator it = wotemplatetaskDo.getRows("WO_Template_Tasks");
			while (it.hasNext())
			{
	            Row row = (Row) it.next();
	            reqtemplateid =(Long) row.get("WO_TEMPLATEID");
	            tasktemplateid =(Long) row.get("TEMPLATE_TASKID");
			}

			//fetching the request template id from request
		ArrayList escapeList = new ArrayList();
        escapeList.add("WorkOrderToDescription");
        escapeList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        escapeList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        escapeList.add("WorkOrder_Threaded");
        escapeList.add("RequestResolution");
        escapeList.add("RequestResolver");
        escapeList.add("WorkOrder_Queue");
        escapeList.add("WORKORDER_CALLBACK");
        escapeList.add("WorkOrderToCI");
        escapeList.add("WorkOrderToAsset");
        escapeList.add("WorkOrderToLifecycle");
        escapeList.add("WO_Resources");
        escapeList.add("WorkOrder_Tags");
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(request_id,escapeList);
		if(woDO != null) {
			// The work order's own TEMPLATEID replaces the value from WO_Template_Tasks whenever
			// the work order is found.
			reqtemplateid = (Long)woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		}
		
            // a task template id set in the thread context takes precedence
            if (MDHThreadLocal.getAdditionalInfo("tasktemplateid") != null) {
                tasktemplateid = Long.valueOf(MDHThreadLocal.getAdditionalInfo("tasktemplateid").toString());
            }
			// Example: request template 11 and task template 22 select the RequestTaskTemplate row
			// whose REQTEMPLATEID is 11 and TEMPLATEID is 22, and that row's MAPPINGID is
			// returned.
			if(reqtemplateid != null && tasktemplateid != null) {
				Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), reqtemplateid, QueryConstants.EQUAL);
				crit =crit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), tasktemplateid, QueryConstants.EQUAL));
				mappingID =(Long) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", crit , "MAPPINGID");
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error Occuered While getting reqtasktemplateid.");
			e.printStackTrace();
		}
		return mappingID;
	}

	/**
	 * Returns the subset of a request's data that its task template is set to expose. It fetches
	 * both the full request and the request_task_template through the API, then filters the
	 * request with getFilteredRequestProps. Returns null when there is no mapping, when the user
	 * lacks the ViewRequests role, or when a call throws.
	 */
	public JSONObject getRequestProps(Long requestid, Long taskid)
	{
		HashMap transientMap = null;
		JSONObject requestProps =null;
		Long reqtasktemplateid =getReqTaskTemplateId(requestid, taskid);
		if(reqtasktemplateid != null) {
			try {
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
					APIRequest request = SDPAPIUtil.invokeAPICall("request", requestid, EntityOperation.GET, null, null, true, transientMap);
					JSONObject requestData = (JSONObject)request.er.getData();
					APIRequest task  = SDPAPIUtil.invokeAPICall("request_task_template", reqtasktemplateid, EntityOperation.GET, null, null, false, transientMap);
					JSONObject taskData = (JSONObject)task.er.getData();
					requestProps  = getFilteredRequestProps(taskData,requestData);
				}
				else {
						logger.log(Level.WARNING, "UNAUTHORISED ACCESS TO VIEW REQUEST PROPERTIES.");
						return null;
				}
			}catch(Exception ex) {
				logger.log(Level.INFO,"Error Occuered While getting request data, task data.");
				ex.printStackTrace();

			}
		}
		return requestProps;
	}

	/**
	 * Keeps only the request fields named by the template's request_properties. System fields are
	 * copied at the top level, UDF values go under "udf_fields" and resource answers go under
	 * "resources", keyed by resource and then question. system_fields and udf_fields must be
	 * present because getJSONArray throws on a missing key, while resources is read with
	 * optJSONArray and may be absent.
	 */
	public JSONObject getFilteredRequestProps(JSONObject taskObj, JSONObject requestObj) throws Exception {
		JSONObject reqProps = taskObj.getJSONObject("request_properties");
		JSONObject return_Obj =new JSONObject();
		if(reqProps != null)
		{
			JSONArray system_fields_arr = reqProps.getJSONArray("system_fields");
			JSONArray udf_fields_arr =reqProps.getJSONArray("udf_fields");
			JSONArray resources_arr =reqProps.optJSONArray("resources");
			if(system_fields_arr !=null && system_fields_arr.length() > 0)
			{
				int len = system_fields_arr.length();
				// Example: system_fields [{"name":"subject"}] and a request
				// {"subject":"Printer","id":5} give {"subject":"Printer"}; names missing from the
				// request add nothing, through getFieldValue.
				for(int i=0; i < len ; i++)
				{
					JSONObject field_Obj = system_fields_arr.optJSONObject(i);
					if(field_Obj.has("name"))
					{
						String field_name = field_Obj.get("name").toString();
						return_Obj =  getFieldValue(requestObj, return_Obj, field_name);
					}
				}
			}
			// The UDF section is written only when the template lists UDFs and the request has a
			// udf_fields object. Listed names missing from the request are skipped, so the section
			// can be an empty object.
			if(udf_fields_arr !=null && udf_fields_arr.length() > 0 && requestObj.has("udf_fields"))
			{
				JSONObject return_udf_Obj =new JSONObject();
				int len = udf_fields_arr.length();
				for(int j=0; j < len ; j++)
				{
					JSONObject field_Obj = udf_fields_arr.optJSONObject(j);
					if(field_Obj.has("name"))
					{
						String field_name = field_Obj.optString("name");
						JSONObject udf_fields_Obj = requestObj.getJSONObject("udf_fields");
						if(udf_fields_Obj.has(field_name)){
							return_udf_Obj =  getFieldValue(udf_fields_Obj, return_udf_Obj, field_name);
						}
					}
				}
				return_Obj.put("udf_fields", return_udf_Obj);
			}
			if(resources_arr !=null && resources_arr.length() > 0 && requestObj.has("resources"))
			{
				JSONObject return_resourceObj =new JSONObject();
				int len = resources_arr.length();
				for(int p=0; p < len ; p++)
				{
					JSONObject field_Obj = resources_arr.optJSONObject(p);
					if(field_Obj.has("name"))
					{
						String field_name = field_Obj.optString("name");
						// Each listed resource must carry a questions array. Only questions that
						// the request answered for that resource are copied under the resource
						// name.
						JSONArray field_questions =  field_Obj.getJSONArray("questions");
						JSONObject resource_jsonObj = requestObj.getJSONObject("resources");
						if(resource_jsonObj.has(field_name)){
							JSONObject questionsObj = (JSONObject)resource_jsonObj.getJSONObject(field_name);
							JSONObject return_quesObj =new JSONObject();
							int length =  field_questions.length();
							for(int q=0; q < length ; q++)
							{
								JSONObject ques_json = field_questions.optJSONObject(q);
								String ques_name  = ques_json.get("name").toString();
								if(questionsObj.has(ques_name)){
									return_quesObj = getFieldValue(questionsObj, return_quesObj, ques_name);
								}
							}
							return_resourceObj.put(field_name, return_quesObj);
						}
					}
				}
				return_Obj.put("resources", return_resourceObj);
			}
		}
		return return_Obj;
	}

	/**
	 * Copies one key from inputdata to outputdata, keeping JSONObject, JSONArray, String, Long and
	 * Double values as they are. Any other value type, such as Boolean or JSONObject.NULL, is
	 * written as JSONObject.NULL. A missing key leaves outputdata unchanged. The same outputdata
	 * object is returned so callers can reassign it in loops.
	 */
	public JSONObject getFieldValue(JSONObject inputdata, JSONObject outputdata, String field_name) throws Exception {
		if(inputdata.opt(field_name) != null)
		{
			if(inputdata.get(field_name) instanceof JSONObject)
			{
				JSONObject field_jsonObj = inputdata.getJSONObject(field_name);
				outputdata.put(field_name, field_jsonObj);
			}
			else if(inputdata.get(field_name) instanceof JSONArray)
			{
				JSONArray field_jsonArr = inputdata.getJSONArray(field_name);
				outputdata.put(field_name, field_jsonArr);
			}
			else if(inputdata.get(field_name) instanceof String)
			{
				String field_str = (String)inputdata.getString(field_name);
				outputdata.put(field_name, field_str);
			}
			else if(inputdata.get(field_name) instanceof Long)
			{
				Long field_int = (Long)inputdata.getLong(field_name);
				outputdata.put(field_name, field_int);
			}
			else if(inputdata.get(field_name) instanceof Double)
			{
				Double field_double = (Double)inputdata.getDouble(field_name);
				outputdata.put(field_name, field_double);
			}
			else
			{
				outputdata.put(field_name, JSONObject.NULL);
			}
		}
		return outputdata;
	}



	/**
	 * Turns one field into display text for notifications. Objects give display_value, or else
	 * name, or else an empty string. Arrays are joined with ", ". Strings are returned as they
	 * are, Booleans as "true" or "false", and anything else as "-". The key must exist, because
	 * get throws when it is absent.
	 */
	public String getFieldValueforNotification(JSONObject inputdata, String field_name)throws Exception {
		String return_value ="";
		if(inputdata.get(field_name) instanceof JSONObject)
		{
			JSONObject field_jsonObj = inputdata.getJSONObject(field_name);
			if(field_jsonObj.has(DISPLAYVALUE)){
				 return_value = field_jsonObj.get(DISPLAYVALUE).toString();
			 }
			 else if(field_jsonObj.has(NAME))
			 {
				 return_value = field_jsonObj.get(NAME).toString();
			 }
		}
		else if(inputdata.get(field_name) instanceof JSONArray)
		{
			JSONArray field_jsonArr = inputdata.getJSONArray(field_name);
			// Example: [{"name":"A"},{"display_value":"B","name":"x"}] becomes "A, B"; the
			// separator is added before every element except the last.
			for (int i=0; i < field_jsonArr.length(); i++)
			{
				String field_value= null;
				if(field_jsonArr.get(i) instanceof JSONObject){
					JSONObject jsonObj = field_jsonArr.getJSONObject(i);
					if(jsonObj.has(DISPLAYVALUE)){
						field_value = jsonObj.get(DISPLAYVALUE).toString();
					}
					else if(jsonObj.has(NAME)){
						field_value = jsonObj.get(NAME).toString();
					}
				}
				else if(field_jsonArr.get(i) instanceof String)
				{
					field_value = (String)field_jsonArr.getString(i);
				}
				return_value = return_value + field_value;
				if(i < ((field_jsonArr.length())-1)){
					return_value = return_value +", ";
				}
			}
		}
		else if(inputdata.get(field_name) instanceof String)
		{
			return_value  = (String)inputdata.getString(field_name);
		}
		else if(inputdata.get(field_name) instanceof Boolean)
		{
			Boolean field = (Boolean)inputdata.getBoolean(field_name);
			if(field){
				return_value =  "true";
			}
			else
			{
				return_value = "false";
			}
		}
		else {
			return_value =  "-";
		}

		return return_value;
	}

    /**
     * Builds the HTML text listing a request's exposed properties for one of its tasks. The
     * request's field metadata supplies labels, and each property becomes a "Label : value" entry;
     * UDFs and resources become blocks of such lines. Entries are sorted case-insensitively and
     * joined with <br />. Returns null when there are no request properties or when any step
     * throws.
     */
    public Object getReplaceValueParentProperties(Long taskid,Long associatedentityid,String module){
		Object valueObj=null;
		String return_value ="";
		ArrayList<String> list = new ArrayList<String>();
		try{
			JSONObject request_metainfo = getRequestMetaInfo(associatedentityid);
			JSONObject requestProps = getInstance().getRequestProps(associatedentityid, taskid);
			if(requestProps != null)
			{
				Iterator iterator = requestProps.keySet().iterator();
				while(iterator.hasNext()) {
					String field = (String) iterator.next();
					// Each UDF becomes its own line. Labels come from the "fields" object inside
					// the udf_fields metadata section, using display_name.
					if(UDF_FIELDS.equalsIgnoreCase(field))
					{
						String udf_fields_data ="";
						JSONObject udf_fields_section = request_metainfo.optJSONObject(field);
						JSONObject udf_fields_JSON = requestProps.getJSONObject(UDF_FIELDS);
						Iterator iter = udf_fields_JSON.keySet().iterator();


						while(iter.hasNext()){
							String udf_field = (String) iter.next();
							String udf_value = getFieldValueforNotification(udf_fields_JSON, udf_field);
							if(udf_fields_section != null) {
								JSONObject udf_fields_metainfo = udf_fields_section.optJSONObject(FIELDS);
								udf_value =  getMetaInfoDisplayName(udf_field, udf_value, udf_fields_metainfo, DISPLAYNAME);
							}
							udf_fields_data = udf_fields_data + NEWLINEBR+udf_value;


						}
						list.add(UDFFIELD_STRING+udf_fields_data+NEWLINEBR);
					}
					else if(RESOURCES.equalsIgnoreCase(field))
					{
						String resource_data ="";
						JSONObject resource_section = request_metainfo.optJSONObject(field);
						JSONObject resource_JSON = requestProps.getJSONObject(RESOURCES);
						Iterator it = resource_JSON.keySet().iterator();
						while(it.hasNext()){
							String resource_field = (String) it.next();
							JSONObject questionJSON = resource_JSON.getJSONObject(resource_field);
							JSONObject resource_metaObj = resource_section.optJSONObject(resource_field);
							String questions_data= "";

							Iterator iter = questionJSON.keySet().iterator();
							while(iter.hasNext()){
								String question_field = (String) iter.next();
								String question_value = "";
								// Question keys containing "_text_" hold an object whose "value"
								// is read directly rather than through
								// getFieldValueforNotification.
								if(question_field.contains("_text_") == true)
								{
									JSONObject textObj = (JSONObject)questionJSON.getJSONObject(question_field);
									question_value = textObj.get("value").toString();
								}
								else
								{
									question_value = getFieldValueforNotification(questionJSON, question_field);
								}
								question_value =  getMetaInfoDisplayName(question_field, question_value, resource_metaObj, LABEL);
								questions_data = questions_data +NEWLINEBR+question_value;
							}
							// The question lines are prefixed with the resource's label. Example:
							// resource label "Laptop" with question label "RAM" answered "8" gives
							// "Laptop : <br />RAM : 8".
							questions_data = getMetaInfoDisplayName(resource_field, questions_data, resource_section, LABEL);
							resource_data = resource_data + NEWLINEBR+questions_data;
						}
						list.add(RESOURCE_STRING+resource_data+NEWLINEBR);
					}
					else if(RESOLUTION.equalsIgnoreCase(field))
					{
						JSONObject resolution_jsonObj =requestProps.getJSONObject(field);
						String resolution_content =resolution_jsonObj.get(CONTENT).toString();
						// A resolution with JSON null content shows as "-" instead of the text
						// "null".
						if(resolution_content == null || resolution_content.equalsIgnoreCase(NULL_STRING)){
							resolution_content = HYPHEN;
						}
						resolution_content = getMetaInfoDisplayName(field, resolution_content, request_metainfo, DISPLAYNAME);
						list.add(resolution_content);
					}
					else if(ATTACHMENTS.equalsIgnoreCase(field))
					{
						String attachment_filename = null;
						JSONArray attachment_jsonArr = requestProps.getJSONArray(field);
						// File names are joined with ", ". With an empty attachment array the name
						// stays null, and the entry reads as the label followed by " : null".
						for(int i =0; i < attachment_jsonArr.length(); i++){
							String filename = null;
							JSONObject attachment_jsonObj = attachment_jsonArr.getJSONObject(i);
							filename = attachment_jsonObj.get(FILE_NAME).toString();
							if(attachment_filename != null && filename !=null){
								attachment_filename = attachment_filename +", "+filename;
							}
							else if(filename !=null)
							{
								attachment_filename =filename;
							}
						}
						attachment_filename =	getMetaInfoDisplayName(field, attachment_filename, request_metainfo, DISPLAYNAME);
						list.add(attachment_filename);
					}
					else
					{
						String commonfield_value = getFieldValueforNotification(requestProps, field);
						commonfield_value =  getMetaInfoDisplayName(field, commonfield_value, request_metainfo, DISPLAYNAME);
						list.add(commonfield_value);
					}
				}
				// The UDF and resource sections begin with a space, which sorts before letters, so
				// both appear ahead of ordinary "Label : value" entries.
				Collections.sort(list,String.CASE_INSENSITIVE_ORDER);
				for(String value: list){
					return_value = return_value + NEWLINEBR+value;
				}
				valueObj=return_value;
			}

		}catch(Exception e){
			logger.log(Level.INFO,"Error Occuered While getting parent properties for task");
			e.printStackTrace();
		}
		return valueObj;
	}
	/**
	 * Returns "name : value", where name is replaced by metainfo_json[field_name][label_name] when
	 * that label is non-empty. optString gives "" for a missing label, so the raw field name is
	 * kept. Example: ("priority", "High", {"priority":{"display_name":"Priority"}},
	 * "display_name") gives "Priority : High".
	 */
	public String getMetaInfoDisplayName(String field_name, String field_value, JSONObject metainfo_json, String label_name)throws Exception {
		if(metainfo_json != null ){
			JSONObject field_jsonObj = metainfo_json.optJSONObject(field_name);
			if(field_jsonObj != null){
				String display_name = field_jsonObj.optString(label_name);
				if(display_name != null && (!display_name.isEmpty()) && (!"".equals(display_name))){
					field_name = display_name;
				}
			}
		}
		String metainfo_name = field_name+SEPARATOR+field_value;
		return metainfo_name;
	}

	/**
	 * Fetches the request with the metainfo option and returns only its "fields" object, which
	 * maps field names to label metadata. getJSONObject throws when "fields" is missing.
	 */
	public JSONObject getRequestMetaInfo(Long requestId) throws Exception {
		HashMap transientMap = null;
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", requestId, EntityOperation.GET, null, null, METAINFO, false, null, false, transientMap);
        JSONObject metaInfo = (JSONObject) apiRequest.er.getData();
        JSONObject metaData = metaInfo.getJSONObject(FIELDS);
        return metaData;
    }

    /**
     * Copies matching request parameters onto the form through the parameter mapping. It is
     * protected so a subclass can change how forms are filled.
     */
    protected void loadHTMLTOJForm(TaskDetailsForm form,SDRequestWrapper request) throws Exception
    {
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,request,getTaskhtmlTOJForm());
    }
           /**
            * Adds one task from request parameters and always returns "TaskList". The scope check,
            * the permission check, the insert and its side effects, and the parent dependencies
            * run in that order. The dependencies need the TaskID that only exists after the
            * insert. A refused scope returns early with the form's messages, and any exception is
            * turned into request messages.
            */
           public String addTask(SDRequestWrapper request) throws Exception{


    String returnTo = "TaskList";

        try
        {
            TaskDetailsForm form = getTaskDetailsForm();
            loadHTMLTOJForm(form,request);
			// For project and milestone tasks scopeid carries the project id and the site is
			// derived from the project. For every other module scopeid is taken as the site id.
			if("project".equals(form.getModule()) || "milestone".equals(form.getModule())){
				form.setProjectid(request.getParameter("scopeid"));
				form.setSiteid(ProjectUtil.getInstance().getProjectSiteID(form.getProjectid()));
			}
			else{
				form.setSiteid(request.getParameter("scopeid"));
			}
            if(!TaskScopeUtils.getInstance().userAllowedToAssociate(form, "create")){
				messageUtil.loadMessageFromForm(request,form);
				return returnTo;
			}
            form = checkPermission_AddTaskToDB(form);
			if(TaskAssocentityUtil.getInstance().completeParentRequest(form))
			{
				request.setAttribute("updateWorkorderDetails","true");
			}
            if(request.getParameterValues("parentTask")!=null)
    		{
                // Each parentTask value must parse as a Long and becomes a dependency from that
                // parent to the newly created task.
                String[] parentTasks = request.getParameterValues("parentTask");
    			for(String parent : parentTasks){
    				TaskDependencyUtils.getInstance().addTaskDepandencies(new Long(parent),form.getTaskID(),form.getModule(),form.getAssocentity());
    			}
    		}
            messageUtil.loadMessageFromForm(request, form);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.tasks.add.successmsg"));
                     request.setAttribute("TaskForm", form);
            }
            catch(Exception e)
            {
            logger.log(Level.SEVERE,"Error Occuered While Adding Task");
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
            }
            return returnTo;
    }


    /**
     * The permission check runs before anything is written, so a refusal throws the auth-error
     * exception with no rows created. addTask and copyTask both add through here.
     */
    private TaskDetailsForm checkPermission_AddTaskToDB(TaskDetailsForm form) throws Exception
    {
    Boolean ispermitted = TaskScopeUtils.getInstance().isAllowedToAddTask(form);
            if(!ispermitted){
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            return addTaskPrePostHandlings(form);
    }
    /**
     * Order matters: pre-insert calculations fill fields that are stored, the insert produces the
     * TASKID, and the post-insert work needs that id. Callers get back a form reloaded from the
     * stored data rather than the form they passed in.
     */
    public TaskDetailsForm addTaskPrePostHandlings(TaskDetailsForm form) throws Exception{

        taskOperationsBeforeAddition(form);

        DataObject dob = addTaskToDB(form);
        return taskOperationsAfterAddition(dob, form);
    }
    /**
     * New tasks have no TaskID, so calculateTaskEstimation always computes effort here.
     * isOverDueTask runs last because it reads the scheduled end that the estimation may have just
     * set.
     */
    private void taskOperationsBeforeAddition(TaskDetailsForm taskForm) throws Exception{

        TaskScopeUtils.getInstance().checkGroupTechCombatibility(taskForm);
        calculateTaskEstimation(taskForm);
        TaskClosingRulesUtil.getInstance().handleTaskCompletion(taskForm);
        TaskIndexUtils.getInstance().getNewTaskIndex(taskForm);
        isOverDueTask(taskForm);
    }
    /**
     * Runs everything that needs the new TASKID: attachment association, image URL rewriting, the
     * initial comment, history, notifications and the "Add" custom trigger with no previous state.
     * Status messages gathered on the input form are copied onto the reloaded form so callers
     * still see them.
     */
    private TaskDetailsForm taskOperationsAfterAddition(DataObject dob, TaskDetailsForm taksForm) throws Exception{
        Long taskID = (Long)dob.getFirstValue("TaskDetails", "TASKID");
		if(!taksForm.getAttachmentIds().isEmpty())
		{
			List<Long> attachmentIds = taksForm.getAttachmentIds();
            String reqPath = null;
            // The attachment API path depends on the module. Example: a request task 7 under
            // request 42 uses "requests/42/tasks/7/attachments". A module not listed here leaves
            // the path null.
            if("general".equals(taksForm.getModule()))
            {
                reqPath = "tasks/"+taskID+"/attachments";
            }
            else if("project".equals(taksForm.getModule()))
            {
                reqPath = "projects/"+taksForm.getProjectid()+"/tasks/"+taskID+"/attachments";
            }
            else if("milestone".equals(taksForm.getModule()))
            {
                reqPath = "projects/"+taksForm.getProjectid()+"/milestones/"+taksForm.getMilestoneid()+"/tasks/"+taskID+"/attachments";
            }
            else if("request".equals(taksForm.getModule()))
            {
                reqPath = "requests/"+taksForm.getRequestid()+"/tasks/"+taskID+"/attachments";
            }
            else if("change".equals(taksForm.getModule()))
            {
                reqPath = "changes/"+taksForm.getChangeid()+"/tasks/"+taskID+"/attachments";
            }
            else if("problem".equals(taksForm.getModule()))
            {
                reqPath = "problems/"+taksForm.getProblemid()+"/tasks/"+taskID+"/attachments";
            }
			AttachmentUtil.getInstance().associateAttachments(reqPath,attachmentIds);
		}
        taksForm.setTaskID(taskID);
        CommonUtil.getInstance().updateImageURLInDOB(dob,taksForm,taksForm.getIsFromTemplate());
        if(taksForm.getComments() !=null && !"".equals(taksForm.getComments())) {
            addTaskComment(taksForm, taskID);
        }
        // The dob passed in is reused, so loadTaskDetails does not query again and no scope filter
        // is applied to the freshly inserted task.
        TaskDetailsForm addedTaskform = getTaskDetails(taskID, dob, true);
        taskNotificationAndHistoryHandlings(null, addedTaskform, "ADD");
		CustomTriggerUtil.getInstance().invokeCustomTrigger("task", "Add", null, addedTaskform.getTransformedJSON(), null, null);
        List messageList = taksForm.getStatusMSG();
        if(messageList != null)
        {
            for(int i=0;i<messageList.size();i++)
            {
                addedTaskform.appendStatusMSG((StatusMessageForm)messageList.get(i));
            }
        }

        return addedTaskform;
    }

    protected DataObject loadTaskFormToDO(TaskDetailsForm taskForm) throws Exception
    {
       return SDFormUtil.getInstance().loadFormToDO(taskForm, getTaskDBTOJForm());
    }
    /**
     * Association rows and the reminder are added to the same DataObject before one add call. The
     * DataObject returned by that call is the one the caller reads the generated TASKID from.
     */
    protected DataObject addTaskToDB(TaskDetailsForm taskForm) throws Exception
    {
        DataObject dob = loadTaskFormToDO(taskForm);
        TaskAssocentityUtil.getInstance().setTaskToModuleAsssociation(taskForm, dob);
        TaskReminderUtils.getInstance().addTaskReminder(taskForm, dob);
        dob = ResourcesUtil.getInstance().add(dob);
        return dob;
    }

    /**
     * Updates one task from request parameters. The form is built from the stored task first and
     * then overlaid with the submitted parameters, so fields that were not submitted keep their
     * stored values. Returns "ViewTask" on success and "TaskList" on any failure, after the error
     * has been turned into messages.
     */
    public String updateTask(SDRequestWrapper request) throws Exception
    {

        String returnTo = "TaskList";

        try
        {
            Long taskid = new Long(request.getParameter("TASKID"));
            // Loading with scope checks throws for a missing or out-of-scope task before any
            // change is attempted.
            DataObject dob = getTaskDetailsDO(taskid);
            TaskDetailsForm updatedForm = getTaskDetails(taskid, dob, true);
            String preModule = updatedForm.getModule();
            loadHTMLTOJForm(updatedForm,request);
            // a milestone task moved to its project loses the milestone association
            if("milestone".equals(preModule) && request.getParameter("project") != null){
            	updatedForm.setModule("project");
            	updatedForm.setMilestoneid(null);
            }
            // All validation, recalculation and persistence happen inside updateTaskFormTODB,
            // which throws the auth error when the task is not editable.
            updateTaskFormTODB(updatedForm, dob);
						if(TaskAssocentityUtil.getInstance().completeParentRequest(updatedForm))
						{
							request.setAttribute("updateWorkorderDetails","true");
						}
            Row descRow = dob.getRow("TaskDescription");
            updatedForm.setDescription(descRow.get("DESCRIPTION"));
            request.setAttribute("TaskForm",updatedForm);
            messageUtil.loadMessageFromForm(request, updatedForm);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.tasks.thanksMessage"));
            returnTo="ViewTask";
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While updating Task"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
        }

        return returnTo;
    }

    protected DataObject updateTaskFormToDO(TaskDetailsForm updatedForm,DataObject dob) throws Exception
    {
        DataObject doToUpdate=SDFormUtil.getInstance().updateFormToDO(dob, updatedForm, getTaskDBTOJForm());
        return doToUpdate;

    }
    /**
     * The shared update path used by updateTask, closeTask, assignTask and triggerTask. prevForm
     * is rebuilt from dob before updateTaskFormToDO changes it, so it holds the stored state that
     * all change detection compares against. It returns true on success; every failure is thrown.
     */
    public Boolean updateTaskFormTODB(TaskDetailsForm updatedForm,DataObject dob) throws Exception
    {
        TaskDetailsForm prevForm=getTaskDetails(updatedForm.getTaskID(), dob, true);
        // The caller's scope choice is copied so that the editability check below judges prevForm
        // under the same scope as the update.
        prevForm.setApplyScope(updatedForm.getApplyScope());
        if(!prevForm.isTaskEditable()){
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        taskActionsBeforeUpdate(prevForm, updatedForm);
        dob=updateTaskFormToDO(updatedForm, dob);
        TaskAssocentityUtil.getInstance().resetTaskToModuleAsssociation(prevForm, updatedForm, dob);
        if(prevForm.getSchedStartTime()!=updatedForm.getSchedStartTime() || prevForm.getRemindBefore()!=updatedForm.getRemindBefore()){
            TaskReminderUtils.getInstance().addTaskReminder(updatedForm, dob);
        }
        dob = ResourcesUtil.getInstance().update(dob);
        taskActionsAfterUpdate(prevForm, updatedForm, dob);
        
        return true;
    }

    /**
     * Order matters: the schedule and estimation flags decide whether calculateTaskEstimation
     * recomputes effort and end time. The escalation reset and the overdue check need the final
     * end time. The status handling may revert a completion or reopen the task, and on reopen it
     * recomputes overdue itself.
     */
    private void taskActionsBeforeUpdate(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception{

        TaskScopeUtils.getInstance().checkGroupTechCombatibility(updatedForm);
        setTaskScheduleUpdates(prevForm, updatedForm);
        setTaskEstimationUpdates(prevForm, updatedForm);
        calculateTaskEstimation(updatedForm);
        updateTaskAsNonEscalated(prevForm, updatedForm);
        isOverDueTask(updatedForm);
        setTaskStatusUpdates(prevForm, updatedForm);
    }
    /**
     * Runs after persistence: the comment, image URLs, a reload from the saved data, change flags
     * for history and notifications, dependent-task handling when the task is completed, and the
     * custom trigger with the before and after JSON.
     */
    private void taskActionsAfterUpdate(TaskDetailsForm prevForm, TaskDetailsForm updatedForm, DataObject dob) throws Exception{
        if(updatedForm.getComments() !=null && !"".equals(updatedForm.getComments())) {
            addTaskComment(updatedForm,updatedForm.getTaskID());
        }
        CommonUtil.getInstance().updateImageURLInDOB(dob, updatedForm,  updatedForm.getIsFromTemplate());
        // Read before the form is replaced by the reload below, so a triggered start is reported
        // as "Triggered" instead of "Edit".
        String ctOperation = updatedForm.getIsTriggered() ? "Triggered" : "Edit";
        // reload the task from the updated data object
        updatedForm = getTaskDetails(updatedForm.getTaskID(), dob, true);
        setTaskUpdates(prevForm, updatedForm);
        taskNotificationAndHistoryHandlings(prevForm, updatedForm, "UPDATE");
        // Only non-general tasks can have dependents. Once a task counts as completed, its
        // dependents are handed to triggerChildTasks with "closeTask".
        if(!"general".equals(updatedForm.getModule())){
            if(updatedForm.isCompleted()){
                DataObject dataObject= TaskNotifyUtil.getInstance().getNotifyDependsDO(updatedForm.getModule(),updatedForm.getAssocentity() );
                TaskDependencyUtils.getInstance().triggerChildTasks(TaskNotifyUtil.getInstance().getDependentsToNotify(dataObject, updatedForm),"closeTask",updatedForm);
            }
        }
		CustomTriggerUtil.getInstance().invokeCustomTrigger("task", ctOperation, prevForm.getTransformedJSON(), updatedForm.getTransformedJSON(), null, null);
    }

    /**
     * Recomputes change flags on the freshly reloaded form so history and notifications see what
     * changed. The owner-changed flag is cleared when the owner is the same, and set when the
     * group changed with the owner unchanged. Example: owner 5 in group 1 moving to owner 5 in
     * group 2 counts as an owner change.
     */
    private void setTaskUpdates(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception{

        Long prevOwner = prevForm.getOwnerID();
        Long curOwner = updatedForm.getOwnerID();
        Long prevGroup= prevForm.getGroupID();
        Long curGroup=updatedForm.getGroupID();
        updatedForm.setPreviousOwner(prevOwner);
        if((curOwner==null && prevOwner==null) || (curOwner!=null && curOwner.equals(prevOwner))){
            updatedForm.setIsOwnerChanged(false);
        }
        if(!updatedForm.getIsOwnerChanged() && curGroup!=null && !(curGroup.equals(prevGroup))){
            updatedForm.setIsOwnerChanged(true);
        }
        setTaskScheduleUpdates(prevForm, updatedForm);
        setTaskStatusUpdates(prevForm, updatedForm);
    }
    /**
     * Only ever sets the start-changed and end-changed flags to true, never back to false. A null
     * on one side and a value on the other counts as a change. Example: previous start null and
     * new start 1000 marks the start as changed.
     */
    public void setTaskScheduleUpdates(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception{

        Long prevStart = prevForm.getSchedStartTime();
        Long prevEnd = prevForm.getSchedEndTime();
        Long curStart = updatedForm.getSchedStartTime();
        Long curEnd = updatedForm.getSchedEndTime();
        Boolean startChanged=true, endChanged=true;
        if((prevStart==null && curStart==null) || (prevStart!=null && curStart!=null && (curStart.equals(prevStart)))){
            startChanged=false;
        }
        if((prevEnd==null && curEnd==null) || (prevEnd!=null && curEnd!=null && (curEnd.equals(prevEnd)))){
            endChanged = false;
        }
        if(startChanged){
            updatedForm.setIsScheduleStartChanged(true);
        }
        if(endChanged){
            updatedForm.setIsScheduleEndChanged(true);
        }
    }
    /**
     * Clears the status-changed flag when the status is the same. When it did change, a completion
     * that the form does not allow is reverted. A move away from a completed status is handed to
     * reopen handling. A completion while a parent task is still open is reverted. Example:
     * closing a child of an open parent restores the previous status, completion percentage and
     * actual end.
     */
    public void setTaskStatusUpdates(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception{


        Long prevStatus = prevForm.getStatusID();
        Long curStatus  = updatedForm.getStatusID();
        if((curStatus==null && prevStatus==null) || (curStatus!=null && curStatus.equals(prevStatus))){
            updatedForm.setIsStatusChanged(false);
        }
        if(updatedForm.getIsStatusChanged()){
            if(isCompletedTask(curStatus) && !updatedForm.canCompleteTask()){
                revertTaskCompletionUpdates(prevForm,updatedForm);
            }
            if(!updatedForm.isCompleted()){
                if(prevForm.isCompleted()){
                    // Reopening clears the actual end, resets completion to 0, and recomputes
                    // overdue against the current time; a reopen refused (a child completed) leaves them.
                    TaskDependencyUtils.getInstance().handleTaskReOpen(prevForm, updatedForm);
                    if(!updatedForm.isCompleted()){
                    updatedForm.setActualEndTime(null);
                    updatedForm.setPerOfCompletion(0);
                    isOverDueTask(updatedForm);
                    }
                }
            }else{
                if(TaskDependencyUtils.getInstance().hasUnCompletedParentTask(updatedForm, false)){
                    revertTaskCompletionUpdates(prevForm,updatedForm);
                }
            }
        }
    }
    /**
     * Restores the status from prevForm, or Open when there is none, and restores the completion
     * percentage and actual end from the form's own Pre values.
     */
    public void revertTaskCompletionUpdates(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception{


        updatedForm.setStatusID(prevForm!=null? prevForm.getStatusID() : HdServiceDeskUtil.getInstance().getStatusID("Open"));
        updatedForm.setPerOfCompletion(updatedForm.getPrePerOfCompletion());
        updatedForm.setActualEndTime(updatedForm.getPreActualEndTime());
    }
    /**
     * Effort counts as unchanged only when days, hours and minutes each match, with two nulls
     * counting as equal. Example: days going from null to 0 counts as a change.
     */
    public void setTaskEstimationUpdates(TaskDetailsForm prevForm, TaskDetailsForm updatedForm)throws Exception{

        Long prevDays = prevForm.getEstimatedEffortDays();
        Long prevHours = prevForm.getEstimatedEffortHours();
        Long prevMins = prevForm.getEstimatedEffortMinutes();
        Long curDays = updatedForm.getEstimatedEffortDays();
        Long curHours = updatedForm.getEstimatedEffortHours();
        Long curMins  =updatedForm.getEstimatedEffortMinutes();
        Boolean estimationChanged = true;
        if((prevDays==null && curDays==null) || (curDays!=null && curDays.equals(prevDays)))
        {
            if((prevHours==null && curHours==null) || (curHours!=null && curHours.equals(prevHours)))
            {
                if((prevMins==null && curMins==null) || (curMins!=null && curMins.equals(prevMins)))
                {
                    estimationChanged = false;
                }
            }
        }
        updatedForm.setIsEstimationChanged(estimationChanged);
    }
	
	/**
	 * History is recorded under the module name followed by "task", for example "projecttask".
	 * prevForm is null for adds, so the history records no previous values.
	 */
	private void taskNotificationAndHistoryHandlings(TaskDetailsForm prevForm, TaskDetailsForm updatedForm,String taskOperation) throws Exception{
        
        HistoryUtil.getInstance().createEntityHistory(prevForm, updatedForm, updatedForm.getModule()+"task", taskOperation, updatedForm.getTaskID());
        TaskNotifyUtil.getInstance().triggerTaskNotifications(updatedForm);
    }

    /**
     * Recomputes effort only for new tasks or when the effort or the scheduled start changed. For
     * request tasks whose work order has an SLA, that SLA's 24-hour, holiday and weekend settings
     * override the site's operational hours in the calculation.
     */
    private void calculateTaskEstimation(TaskDetailsForm taskForm) throws Exception
    {

        if(taskForm.getTaskID() == null || taskForm.getIsEstimationChanged() || taskForm.getIsScheduleStartChanged()){

            WorkOrderTimerUtil.getInstance();
			boolean isOverRideOH=false, isOverRideHolidays=false, isOverRideWeekends=false;
			HashMap slaDetails = null;
			if("request".equals(taskForm.getModule())){
				Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(taskForm.getAssocentity());
				if(slaID != null){
					boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(taskForm.getAssocentity());
					slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID,taskForm.getSiteid(),"SLA",null,isServiceRequest);
				}
			}
			if(slaDetails != null){
				isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends =(Boolean) slaDetails.get("ISWeekendEnableSLA");
            }

            applyOperHoursForTaskEstimation(taskForm, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
        }
    }

    /**
     * Effort in milliseconds is minutes × 60,000 plus hours × 3,600,000 plus days × the site's
     * dayOperationalTime. Example: 1 day with a dayOperationalTime of 28,800,000, 2 hours and 30
     * minutes gives 28,800,000 + 7,200,000 + 1,800,000 = 37,800,000. Days add nothing when they
     * are zero or null, or when the site returns no dayOperationalTime.
     */
    private void applyOperHoursForTaskEstimation(TaskDetailsForm taskForm, boolean isOverRideOH, boolean isOverRideHolidays, boolean isOverRideWeekends) throws Exception
    {

        Long siteid = taskForm.getSiteid();

        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);

        // Without a scheduled start, 0 is passed as the reference time for looking up operational
        // hours.
        long operStartTime = (taskForm.getSchedStartTime() != null)? taskForm.getSchedStartTime() : 0l;
        HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null,siteid,operStartTime,timeZone,isOverRideOH);
        Long taskEstimation = (taskForm.getEstimatedEffortMinutes() * 60L * 1000L);
        taskEstimation = taskEstimation + (taskForm.getEstimatedEffortHours() * 60L * 60L * 1000L);
        if(taskForm.getEstimatedEffortDays() !=null && !"0".equals(taskForm.getEstimatedEffortDays().toString()))
        {
            if(operationalDetails.get("dayOperationalTime") != null)
            {
                Long days = taskForm.getEstimatedEffortDays();
                Long operMinutes = (Long)operationalDetails.get("dayOperationalTime");
                taskEstimation = taskEstimation + (days*operMinutes);
            }
        }
        taskForm.setEstimatedEffort(taskEstimation);
        setEndTimeBasedOnEstimation(taskForm, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
    }

    /**
     * Derives the scheduled end from the start plus effort, through SLAUtil.findTime with the same
     * override flags, only when effort is non-zero and a start exists. An end the user changed
     * during an update, or an end supplied with a new task, is kept and not recalculated.
     */
    private void setEndTimeBasedOnEstimation(TaskDetailsForm taskForm, boolean isOverRideHolidays, boolean isOverRideWeekends, boolean isOverRideOH) throws Exception
    {
		boolean calculateEstimation = ((taskForm.getEstimatedEffort() != null) && !("0".equals(taskForm.getEstimatedEffort().toString())) && (taskForm.getSchedStartTime()!= null));
        if(taskForm.getIsScheduleEndChanged() || ((taskForm.getTaskID()==null) && (taskForm.getSchedEndTime() != null))){
            calculateEstimation = false;
        }
        if(calculateEstimation)
		{
            Long dueByTime = SLAUtil.getInstance().findTime(taskForm.getSchedStartTime(), taskForm.getEstimatedEffort(), taskForm.getSiteid(), isOverRideOH, isOverRideHolidays, isOverRideWeekends);
            taskForm.setSchedEndTime(dueByTime);
		}
    }
    /**
     * Clears escalation only when both end times exist and differ, the status is pending, and the
     * new end is still in the future. Example: moving an open task's end from yesterday to
     * tomorrow un-escalates it.
     */
    private void updateTaskAsNonEscalated(TaskDetailsForm prevForm, TaskDetailsForm updatedForm)throws Exception
    {
        Boolean scheduleEndChanged = ((prevForm.getSchedEndTime() != null) && (updatedForm.getSchedEndTime() != null) && !(prevForm.getSchedEndTime().equals(updatedForm.getSchedEndTime())));
        Boolean statusNotCompleted = (updatedForm.getStatusID() != null)? HdServiceDeskUtil.getInstance().getIsPending(updatedForm.getStatusID()) : false;

        if(scheduleEndChanged && statusNotCompleted)
        {
			if((updatedForm.getSchedEndTime()>System.currentTimeMillis()))
			{
				updatedForm.setIsEscalated(false);
			}
        }
    }

    /**
     * Compares the scheduled end with the actual end, or with the current time when there is none,
     * at whole-minute precision. Example: scheduled 120,000 ms and actual 150,000 ms are both
     * minute 2, so not overdue, while an actual 180,000 ms is minute 3 and is overdue. With no
     * scheduled end the result is false. The result is stored on the form as well as returned.
     */
    private Boolean isOverDueTask(TaskDetailsForm taskForm) throws Exception{
        Boolean isOverDue = false;
        Long scheduledEnd = taskForm.getSchedEndTime();
        if(scheduledEnd!=null){
            Long actualEnd = taskForm.getActualEndTime();
            if(actualEnd==null){
                actualEnd = System.currentTimeMillis();
            }
            scheduledEnd = new Long( (long) Math.floor(scheduledEnd/( 1000 * 60)) );
            actualEnd = new Long( (long) Math.floor(actualEnd/( 1000 * 60 )) );
            if(scheduledEnd<actualEnd){
                isOverDue = true;
            }
        }
        taskForm.setIsOverDue(isOverDue);
        return isOverDue;
    }

    /**
     * Loads the task with scope checks and returns "ViewTask". Error code 4002, set by
     * getTaskDetailsDO when the scope filter removes the task, gives "AuthError". Any other
     * failure gives "TaskError".
     */
    public String viewTask(SDRequestWrapper request) throws Exception
    {

        String returnTo = "TaskError";
        try
        {
            Long taskid = new Long(request.getParameter("TASKID"));
            TaskDetailsForm form = getTaskDetails(taskid);
            request.setAttribute("TaskForm", form);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.task.viewtask.success"));
            returnTo = "ViewTask";
        }
        catch(Exception e)
        {
			if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode()==4002)
			{
				returnTo="AuthError";
			}
            logger.log(Level.SEVERE,"Error Occuered While loaing view Task"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
        }

        return returnTo;
    }

    /**
     * Deletes every task ID given in the checkbox parameter. A ServiceDeskException without a
     * message only puts that ID on the failed list. One with a message is rethrown, which stops
     * the remaining deletes and goes to the outer handler. The last deleted task's project id is
     * exposed for the next view.
     */
    public String deleteTask(SDRequestWrapper request) throws Exception
    {

        String returnTo = "TaskList";

        try
        {
            String[] taskids = request.getParameterValues("checkbox");
			ArrayList failedList = new ArrayList();
            ArrayList successList = new ArrayList();
            TaskDetailsForm form=null;
            for(int i=0;i<taskids.length;i++)
            {
                Long taskid = new Long(taskids[i]);
				try
				{
					form = deleteTask(taskid);
                    successList.add(taskid);
                }
				catch(ServiceDeskException e)
				{
					if(e.getMessage()!=null) throw e;
					else
					{
						failedList.add(taskid);
					}
				}
            }
            if(form != null){
                request.setAttribute("projectid",form.getProjectid());
            }
            if(successList.size() > 0)
            {
                String[] taskStr = {successList.toString()};
                messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.task.deletemsg"));
            }
			if(failedList.size()>0)
			{
				String[] taskStr ={failedList.toString()};
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error","sdp.common.operation.autherror",taskStr));
			}
			request.setAttribute("TaskForm", form);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While deleting Task"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
        }
        return returnTo;
    }

    public TaskDetailsForm deleteTask(Long taskId) throws Exception
    {
        return deleteTask(taskId,true);
    }

    /**
     * Data needed after the delete is collected first: the form, dependent tasks and attachment
     * paths. Then the row is removed, and history, files, index order, dependents, inline images
     * and the "Delete" custom trigger are handled. When applyScopeCriteria is false, the form
     * loads without scope checks and the deletable check is skipped.
     */
    public TaskDetailsForm deleteTask(Long taskid,boolean applyScopeCriteria) throws Exception{

        TaskReminderUtils.getInstance().deleteTaskReminder(taskid);
        TaskDetailsForm form=getTaskDetails(taskid, null, applyScopeCriteria);
        if(applyScopeCriteria && !form.isTaskDeletable()){
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        // The form is marked before it is passed to the dependency, history, trigger and image
        // calls below.
        form.setMarkedToDelete(true);
        ArrayList childTaskIDs=new ArrayList();
        if(!"general".equals(form.getModule())){
            DataObject dob= TaskNotifyUtil.getInstance().getNotifyDependsDO(form.getModule(), form.getAssocentity());
            childTaskIDs = TaskNotifyUtil.getInstance().getDependentsToNotify(dob, form);
        }
        Criteria delCrit  = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid , QueryConstants.EQUAL);

        List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("task", taskid, null);
        ResourcesUtil.getInstance().delete(delCrit);
        HistoryUtil.getInstance().createEntityHistory(null, form, form.getModule()+"task", "DELETE", form.getTaskID());
        AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
        if(!"general".equals(form.getModule())){
            TaskIndexUtils.getInstance().reorderTasksOnDelete(form);
        }
        TaskDependencyUtils.getInstance().triggerChildTasks(childTaskIDs,"deleteTask",form);
        deleteTaskDescriptionInlineImages(form);
		CustomTriggerUtil.getInstance().invokeCustomTrigger("task", "Delete", form.getTransformedJSON(), null, null, null);
        return form;
    }

    /**
     * Works out where the description's inline images are stored and deletes them. General tasks
     * use module "task" with the task id. Others use the module ids from getModuleEntityIDs plus
     * up to two nested sub-module segments joined with File.separator, for example "milestones/7".
     * Failures are only logged so they never undo a completed delete.
     */
    private void deleteTaskDescriptionInlineImages(TaskDetailsForm form)
    {
        try
        {
            String subModulePath = "";
            String moduleID,module;
            if("general".equalsIgnoreCase(form.getModule()))
            {
                moduleID = form.getTaskID().toString();
                module = "task";
            }
            else
            {
                HashMap<String,String> idMap = CommonUtil.getInstance().getModuleEntityIDs("task",form);

                moduleID = idMap.get("moduleID");
                module = idMap.get("module");
                if(idMap.get("subModule") != null && idMap.get("subModuleID") != null)
                {
                    subModulePath = subModulePath+idMap.get("subModule")+File.separator+idMap.get("subModuleID");
                    if(idMap.get("subModule2") != null && idMap.get("subModule2ID") != null)
                    {
                        subModulePath = subModulePath+File.separator+idMap.get("subModule2")+File.separator+idMap.get("subModule2ID");
                    }

                }
            }

            CommonUtil.getInstance().deleteDescriptionInlineImages(module,moduleID,subModulePath);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Error Occuered While deleting inline images of task description");
            e.printStackTrace();
        }
    }

    public String closeTask(SDRequestWrapper request) throws Exception
    {

        String returnTo="TaskList";
        try
        {
            // IDs are ordered parent before child so that, within one request, a parent is closed
            // before its children's open-parent check runs.
            ArrayList taskids = TaskDependencyUtils.getInstance().sortTaskIDsFromParentToChild(request.getParameterValues("checkbox"));
            ArrayList failedList=new ArrayList();
            ArrayList successList=new ArrayList();
            List mandatoryFailedList=new ArrayList();
            TaskDetailsForm updatedForm=null;
			String failureMsgKey = "sdp.common.operation.autherror";
            for(int i=0;i<taskids.size();i++){
                Long taskid = (Long)taskids.get(i);
                // A null result means the closing rules blocked the task, and these IDs get their
                // own message. A ServiceDeskException fails only that ID, and the last one that
                // carries a message key supplies the warning text.
                try{
                    updatedForm = closeTask(taskid, request);
					if(updatedForm!=null)
                    {
                    	successList.add(taskid);
                    }
					else
					{
						mandatoryFailedList.add(taskid);
					}
					}catch(ServiceDeskException e){
						if(e.getStatusMessageForm().getMessageKey()!=null && !("null".equals(e.getStatusMessageForm().getMessageKey())))
						{
							failureMsgKey = e.getStatusMessageForm().getMessageKey();
						}
                    failedList.add(taskid);
                }
            }
            if(successList.size() > 0)
            {
                String[] taskStr = {successList.toString()};
                messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.tasks.thanksMessage",taskStr));
            }
            if(failedList.size()>0)
			{
				String[] taskStr ={failedList.toString()};
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning",failureMsgKey,taskStr));
			}
			if(mandatoryFailedList.size()>0)
			{
				TemplateTaskReqUtils.getInstance().appendClosingRulesStatusMessage(mandatoryFailedList,request);
			}
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While closing Task"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
        }
        return returnTo;
    }

    /**
     * Throws when a parent task is still open. A task already Closed, or with no status, is
     * returned unchanged and counts as closed. When the closing rules refuse the close, null is
     * returned. Otherwise the status is set to Closed and the full update path runs, including
     * reopen and completion checks, history and notifications.
     */
    public TaskDetailsForm closeTask(Long taskid,SDRequestWrapper request) throws Exception{

        if(TaskDependencyUtils.getInstance().hasUnCompletedParentTask(taskid,false)){
            throw messageUtil.constructSDException("sdp.tasks.close.parentnotclosed.infomsg");
        }
        DataObject dob = getTaskDetailsDO(taskid);
        TaskDetailsForm updatedForm = getTaskDetails(taskid, dob, true);
        if(updatedForm.getStatusID()!=null && !(updatedForm.getStatusID().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))){
			if(!TaskClosingRulesUtil.getInstance().canCompleteTask(updatedForm))
			{
				return null;
			}
            updatedForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
            updateTaskFormTODB(updatedForm, dob);
			if(TaskAssocentityUtil.getInstance().completeParentRequest(updatedForm))
			{
				request.setAttribute("updateWorkorderDetails","true");
			}
        }
        return updatedForm;
    }

    /**
     * Assigns every checked task to one owner. The ownerid parameter must parse as a Long, and the
     * first failure stops the remaining tasks because the catch is outside the loop.
     */
    public String assignTask(SDRequestWrapper request) throws Exception
    {
        String returnTo="TaskList";
        try
        {
            String[] taskids = request.getParameterValues("checkbox");
            Long ownerid = new Long(request.getParameter("ownerid"));
            for(int i=0;i<taskids.length;i++)
            {
                Long taskid = new Long(taskids[i]);
                assignTask(taskid, ownerid);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While assigning Task"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
        }
        return returnTo;
    }

    /**
     * Tasks of a change are refused with a plain Exception when the change module is not enabled.
     * Otherwise the owner goes through the full update path, so it is scope- and edit-checked and
     * recorded in history.
     */
    public void assignTask(Long taskid,Long ownerid) throws Exception{

        DataObject dob = getTaskDetailsDO(taskid);
        TaskDetailsForm updatedForm = getTaskDetails(taskid, dob , true);
        if(updatedForm.getModule().equalsIgnoreCase("change")  && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			throw new Exception("License Error : Change module is not enabled");
		}
        updatedForm.setOwnerID(ownerid);
        updateTaskFormTODB(updatedForm, dob);
    }

    public String getTaskHistory(SDRequestWrapper req) throws Exception
    {

        String returnTo = "TaskList";
        try
        {
        	Long taskid = new Long(req.getParameter("TASKID"));
			// An absent range parameter defaults to 0. Project and milestone tasks use the project
			// task history, and all other modules use the general task history.
			int range=0;
			if(req.getParameter("range")!=null)
			{
				range = Integer.parseInt(req.getParameter("range"));
			}
			TaskDetailsForm form = getTaskDetails(taskid);
			HashMap historyMap=null;
			String module = form.getModule();
			if("project".equals(module) || "milestone".equals(module)){
				historyMap = ProjectHistoryUtils.getInstance().getProjectTaskHistoryMap(taskid,req,range);
			}else{
				historyMap= ProjectHistoryUtils.getInstance().getTaskHistoryMap(taskid, req, range);
			}
            req.setAttribute("EntityHistoryMap",historyMap);
            req.setAttribute("targetDiv", "TaskHistory_DIV");
			req.setAttribute("viewMoreURL", "/TaskDefAction.do?submitaction=ViewHistory&TASKID="+taskid+"&SUBREQUEST=true");
            messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "sdp.task.history.viewall.successmessage"));
            returnTo = "TaskHistory";
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While fetching Task history"+e);
            e.printStackTrace();
			messageUtil.handleServiceDeskException(req,e);
        }
        return returnTo;
    }

   /**
    * Removes every dependency in which the task is the parent or the child.
    */
   public void removeTaskDependenciesForTask(Long taskid) throws Exception
   {
    Criteria delCrit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskid , QueryConstants.EQUAL);
		delCrit =delCrit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskid , QueryConstants.EQUAL));
    ResourcesUtil.getInstance().delete(delCrit);
   }
    /**
     * Left joins every association table so each task is returned whichever module owns it, with
     * its description row. TASKID is also selected under the alias "Taskid".
     */
    public SelectQueryImpl getTaskSelectQuery()throws Exception{


    SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
    taskQuery.addSelectColumn(Column.getColumn("TaskDetails","TASKID","Taskid"));
    taskQuery.addSelectColumn(Column.getColumn("TaskDetails","*"));
    taskQuery.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",
            new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN));
    taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","*"));
    taskQuery.addJoin(new Join("TaskDetails","ProblemToTaskDetails",
            new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN));
			taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails","*"));
    taskQuery.addJoin(new Join("TaskDetails","ChangeToTaskDetails",
            new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN));
			taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails","*"));
        taskQuery.addJoin(new Join("TaskDetails","ReleaseToTasks",
                new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN));
                        taskQuery.addSelectColumn(Column.getColumn("ReleaseToTasks","*"));
    taskQuery.addJoin(new Join("TaskDetails","TaskToProjects",
            new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN));
			taskQuery.addSelectColumn(Column.getColumn("TaskToProjects","*"));
			taskQuery.addJoin(new Join("TaskDetails","TaskDescription",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
			taskQuery.addSelectColumn(Column.getColumn("TaskDescription","*"));
		return taskQuery;
        }
    public DataObject getTaskDetailsDO (Long taskId) throws Exception{

        return getTaskDetailsDO(taskId, true);
    }
    /**
     * Throws the not-found exception when no row matches. When scope is applied and filters out
     * every row, it throws a ServiceDeskException with error code 4002, which viewTask maps to
     * "AuthError".
     */
    public DataObject getTaskDetailsDO (Long taskId, Boolean applyScopeCrit) throws Exception{


        SelectQueryImpl taskDetailsQuery = getTaskSelectQuery();
	        Criteria cr1=new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskId, QueryConstants.EQUAL);
	    taskDetailsQuery.setCriteria(cr1);
		DataObject taskDetailsObj = DataAccessUtil.getInstance().get(taskDetailsQuery);
		if(taskDetailsObj.isEmpty()){
            handleTaskIDException(taskId);
		}
		if( !applyScopeCrit) {
			return taskDetailsObj;
		}
        taskDetailsObj = TaskScopeUtils.getInstance().applyTaskDetailsScopeCriteria(taskDetailsObj);
        if( taskDetailsObj.isEmpty()){
			ServiceDeskException sde = new ServiceDeskException("User does not have sufficient privilege");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.header.autherror"));
			sde.setErrorCode(4002);
			throw sde;
		}
		return taskDetailsObj;
    }
    /**
     * Always throws; the task id is passed as the parameter of the not-found message. It is
     * protected so a subclass can change this behaviour.
     */
    protected void handleTaskIDException(Long taskID) throws Exception{

        logger.log(Level.INFO,"The task details with task id : {0} does not exist in the application.",taskID);
        List paramsList=new LinkedList();
        paramsList.add(taskID.toString());
        ServiceDeskException sde = new ServiceDeskException("taskid not found");
        sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.task.taskid.notfound",paramsList));
        throw sde;
    }
	/**
	 * Like getTaskSelectQuery, but joins only the project association and description tables;
	 * callers add their own criteria.
	 */
	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception{

		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails","TASKID","Taskid"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails","*"));
	    taskQuery.addJoin(new Join("TaskDetails","TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects","*"));
		taskQuery.addJoin(new Join("TaskDetails","TaskDescription",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription","*"));
		return taskQuery;
	}

    /**
     * Keeps only the first element of each value list. keySet and values of one unchanged HashMap
     * iterate in matching order, which is what pairs each key with its value here.
     */
    public HashMap getStatusPriorityColorMap(String module) throws Exception
    {
        HashMap map = GanttUtil.getInstance().getIdColorMap(module);
        HashMap returnMap = new HashMap();
        Iterator itrKey = map.keySet().iterator();
        Iterator itrValue = map.values().iterator();
        while(itrKey.hasNext())
        {
            returnMap.put(itrKey.next(),((ArrayList)itrValue.next()).get(0));
        }
        return returnMap;
    }

   public TaskDetailsForm getTaskDetails(Long taskId) throws Exception
   {
        return getTaskDetails(taskId,null,true);
   }

    /**
     * The database is queried only when no DataObject is supplied. A supplied dob is used as it
     * is, so applyScopeCriteria has no effect in that case. The module association is read from
     * the same dob.
     */
    public void loadTaskDetails(TaskDetailsForm taskForm,Long taskID, boolean applyScopeCriteria, DataObject dob) throws Exception{

		if(dob == null)
        dob = getTaskDetailsDO(taskID, applyScopeCriteria);
        SDFormUtil.getInstance().updateDOTOForm(dob, taskForm, getTaskDBTOJForm());
		TaskAssocentityUtil.getInstance().getTaskToModuleAsssociation(taskForm,dob);
    }
   public TaskDetailsForm getTaskDetails(Long taskID, DataObject dob, Boolean applyScopeCrit) throws Exception{


        TaskDetailsForm form = getTaskDetailsForm();
        loadTaskDetails(form, taskID, applyScopeCrit, dob);
        return form;

   }
  /**
   * Measures from the scheduled end to the actual end, or to now when the task has no actual end.
   * A non-zero actual end marks the task as closed for the text. No "scheduleDiff" entry is added
   * when there is no scheduled end.
   */
  public HashMap getTaskDiffDays(Long scheduleEnd, Long actualEnd,HttpServletRequest req) throws Exception
  {
    HashMap returnMap = new HashMap();
    Long currentDate = System.currentTimeMillis();
    String[] scheduleDiff = null;
    Boolean isClosed =false;
    Long end = currentDate;
    if((actualEnd!=null) && (actualEnd!=0))
      {
        end = actualEnd;
        isClosed = true;
      }
			if((scheduleEnd!=null) && (scheduleEnd!=0))
      {
        scheduleDiff = CommonUtil.getInstance().constructDayDiffStr(scheduleEnd,end,isClosed,req);
        	returnMap.put("scheduleDiff",scheduleDiff);
      }
  	return returnMap;
  }
  /**
   * The update affects only this task's TaskDetails row; callers add the columns to set.
   */
  public UpdateQuery getTakDetailsUpdateQuery(Long taskID)throws Exception{

        UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskID,QueryConstants.EQUAL));
        return updateQuery;
    }
    /**
     * Sets the escalated flag and refreshes the overdue flag from the form's own end times in a
     * single update.
     */
    public void markTaskAsEscalated(TaskDetailsForm taskForm) throws Exception{

        UpdateQuery updateQuery =getTakDetailsUpdateQuery(taskForm.getTaskID());
        updateQuery.setUpdateColumn("ISESCALATED", true);
        updateQuery.setUpdateColumn("ISOVERDUE",isOverDueTask(taskForm));
        ResourcesUtil.getInstance().update(updateQuery);
    }
    /**
     * Loads the task without scope checks and rewrites only ISOVERDUE, computed with the
     * minute-precision rule in isOverDueTask.
     */
    public void markTaskAsOverDue(Long taskID) throws Exception{

        DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(taskID, false);
        TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID, taskDOB, false);
        UpdateQuery updateQuery =getTakDetailsUpdateQuery(taskID);
        updateQuery.setUpdateColumn("ISOVERDUE",isOverDueTask(taskForm));
        ResourcesUtil.getInstance().update(updateQuery);
    }
    /**
     * Selects non-request tasks whose scheduled end has passed, that match the pending criteria,
     * and whose given flag is still false. For ISESCALATED, tasks not yet marked overdue also
     * match. The Range limits each call to one batch of rows.
     */
    public DataObject getTaskEscalateOverDueDOB(String escalateOverDueColumnName) throws Exception{

        Criteria crit = new Criteria(Column.getColumn("TaskDetails", escalateOverDueColumnName),false, QueryConstants.EQUAL);
        if(escalateOverDueColumnName.equals("ISESCALATED")){
            crit = crit.or(new Criteria(Column.getColumn("TaskDetails", "ISOVERDUE"),false, QueryConstants.EQUAL));
        }
        Criteria crit1=crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
        Criteria criteria=crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true));
        criteria=criteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"),"request",QueryConstants.NOT_EQUAL));
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
        sql.setCriteria(criteria);
        Range taskDataRange = new Range(0,100);
        sql.setRange(taskDataRange);
        DataObject taskDOB= DataAccessUtil.getInstance().get(sql);
        return taskDOB;
	}

    /**
     * Same selection as getTaskEscalateOverDueDOB but for request tasks: an inner join keeps only
     * tasks linked to a work order, and only work orders with ISPARENT true are included.
     */
    public DataObject getRequestTaskEscalateOverDueDOB(String escalateOverDueColumnName) throws Exception{



        Criteria crit = new Criteria(Column.getColumn("TaskDetails", escalateOverDueColumnName),false, QueryConstants.EQUAL);
        if(escalateOverDueColumnName.equals("ISESCALATED")){
            crit = crit.or(new Criteria(Column.getColumn("TaskDetails", "ISOVERDUE"),false, QueryConstants.EQUAL));
        }
        Criteria crit1=crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
        Criteria criteria=crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true));
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));

        String[] taskCol= {"TASKID"};
        String[] woCol= {"TASKID"};
        Join wo_taskJoin = new Join ("TaskDetails","WorkOrderToTaskDetails",taskCol,woCol,Join.INNER_JOIN);
        sql.addJoin(wo_taskJoin);
        String[] wo_taskCol= {"WORKORDERID"};
        String[] WOCol= {"WORKORDERID"};
        Join wotask_WorkorderJoin = new Join ("WorkOrderToTaskDetails","WorkOrder",wo_taskCol,WOCol,Join.LEFT_JOIN);
        sql.addJoin(wotask_WorkorderJoin);
        criteria=criteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,QueryConstants.EQUAL));

        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
        sql.setCriteria(criteria);
        Range taskDataRange = new Range(0,100);
        sql.setRange(taskDataRange);
        DataObject taskDOB= DataAccessUtil.getInstance().get(sql);
        return taskDOB;
    }
    /**
     * Builds text such as "1 <day> 2 <hrs> " using the user's resource bundle. A null field
     * includes every part, while "days", "hours" or "minutes" includes only that part. Null or
     * zero parts are left out, and "-" is returned when nothing remains.
     */
    public String getEstimatedEffortDisplayString(Long estimatedDays, Long estimatedHours, Long estimatedMinutes,String field) throws Exception
    {
        String returnStr = "";
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale userLocale = MDHThreadLocal.getLocale();
        userLocale = ResourcesUtil.getInstance().getLocale(userID, userLocale);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(userLocale);
        if(estimatedDays != null && estimatedDays > 0 && (field == null || "days".equals(field)))
        {
            returnStr = returnStr + estimatedDays.toString() + " " + bnd.getString("sdp.contract.printView.day") + " ";
        }
        if(estimatedHours != null && estimatedHours > 0 && (field == null || "hours".equals(field)))
        {
            returnStr = returnStr + estimatedHours.toString() + " " + bnd.getString("sdp.common.hrs") + " ";
        }
        if(estimatedMinutes != null && estimatedMinutes > 0 && (field == null || "minutes".equals(field)))
        {
            returnStr = returnStr + estimatedMinutes.toString() + " " + bnd.getString("sdp.common.mins");
        }
        if("".equals(returnStr))
        {
            returnStr = "-";
        }
        return  returnStr;
    }

    /**
     * Reads the status from TaskTemplateDetails when fromTemplate is true and from TaskDetails
     * otherwise. A missing row counts as not completed.
     */
    public boolean isCompletedTask(Long taskID, boolean fromTemplate) throws Exception{

        String tableName=fromTemplate?"TaskTemplateDetails":"TaskDetails";
        String primaryColumnName=fromTemplate?"TEMPLATEID":"TASKID";
        Criteria crit=new Criteria(Column.getColumn(tableName, primaryColumnName), taskID, QueryConstants.EQUAL);
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
        if(dob.containsTable(tableName)){
            Row row =dob.getFirstRow(tableName);
            return isCompletedTask((Long)row.get("STATUSID"));
        }
        return false;
    }

    /**
     * Removes from the given list every ID whose row matches
     * getPendingCompletedTasksCriteria(true, false). The list passed in is modified and returned.
     */
    public List getCompletedTasks(List taskIDs) throws Exception{

        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIDs.toArray(), QueryConstants.IN);
        crit=crit.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true,false));
        DataObject dob= DataAccessUtil.getInstance().get("TaskDetails",crit);
        if(dob.containsTable("TaskDetails")){
            Iterator iter=dob.getRows("TaskDetails");
            while(iter.hasNext()){
                Row row=(Row)iter.next();
                taskIDs.remove((Long)row.get("TASKID"));
            }
        }
        return taskIDs;
    }

    public Boolean isCompletedTask(TaskDetailsForm taskForm) throws Exception
    {
        return isCompletedTask(taskForm.getStatusID());
    }

    /**
     * The closing-rules setting decides what counts as complete. When it is enabled, only the
     * Closed status counts. Otherwise any non-pending status counts. Example: a non-pending status
     * other than Closed counts as complete only while the setting is off.
     */
    public Boolean isCompletedTask(Long taskStatus) throws Exception
    {
        if(taskStatus == null){
            return false;
        }
        String closeAsCompleted = getTaskClosingRulesStatus();
        if(closeAsCompleted != null && "closed".equals(closeAsCompleted)){
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            return closedStatusID.equals(taskStatus);
        }
        return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
    }

    /**
     * Same rule with the closing-rules value passed in, so callers checking many statuses avoid a
     * cache lookup on each one.
     */
    public Boolean isCompletedTask(Long taskStatus,String closeAsCompleted) throws Exception
    {
    	if(taskStatus == null){
            return false;
        }
        if(closeAsCompleted != null && "closed".equals(closeAsCompleted)){
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            return closedStatusID.equals(taskStatus);
        }
        return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
    }

    /**
     * The first element of the module's table details is the association table whose TASKID values
     * are collected. Only tasks matched by the non-dependent criteria for this entity are
     * triggered.
     */
    public String triggerModuleTasks(Long entityID,String module,SDRequestWrapper request,boolean applyScope)throws Exception
    {
        String[] moduleDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        Criteria crit = TaskDependencyUtils.getInstance().getNonDependentTasksCriteria(moduleDetails, entityID);
        ArrayList taskIDs = getTaskIDsFromCriteria(moduleDetails[0],crit);
        return triggerTasks(request,taskIDs,applyScope);
    }

	/**
	 * Checked tasks that the non-dependent criteria exclude are reported with a warning and not
	 * triggered.
	 */
	public String triggerTasks(SDRequestWrapper request) throws Exception{


		String[] taskids = request.getParameterValues("checkbox");
        Criteria crit = TaskDependencyUtils.getInstance().getNonDependentTasksCriteria(taskids);
		ArrayList taskIDs = getTaskIDsFromCriteria("TaskDetails",crit);
        ArrayList childTaskIDs = new ArrayList();
        for(String taskID:taskids){
            childTaskIDs.add(new Long(taskID));
        }
        childTaskIDs.removeAll(taskIDs);
        if(childTaskIDs.size()>0){
            String[] taskStr = {childTaskIDs.toString()};
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning","sdp.tasks.startnow.cannotstartchild",taskStr));
        }
		return triggerTasks(request,taskIDs,true);
    }

    /**
     * Every task in one call gets the same start time. Tasks where triggerTask changes nothing go
     * to the failed list. A null request skips message reporting, which is how template copying
     * calls it.
     */
    public String triggerTasks(SDRequestWrapper request,ArrayList taskIDs,boolean applyScope) throws Exception
    {

        String returnTo="TaskList";
        try
        {
            ArrayList failedList=new ArrayList();
            ArrayList successList=new ArrayList();
            Long currentTime = System.currentTimeMillis();
            for(Object taskID:taskIDs){
            	if(triggerTask((Long) taskID, currentTime,applyScope)){
            		successList.add(taskID);
            	}
            	else{
            		failedList.add(taskID);
            	}
            }
            if(request != null){
            	if(successList.size()>0)
                {
                    String[] taskStr = {successList.toString()};
                    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.tasks.startnow.started",taskStr));
                }
            	if(failedList.size()>0)
            	{
            		String[] taskStr = {failedList.toString()};
					messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning","sdp.tasks.startnow.alreadystarted",taskStr));
            	}
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error Occuered While starting Tasks"+e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request,e);
        }
        return returnTo;
    }

    /**
     * A task is started by giving it a start time when it has none and by moving its marked group
     * and technician into place. It is saved only when one of these happened, and isTriggered
     * makes the update report "Triggered". Example: a task with a start time and an owner already
     * returns false and writes nothing.
     */
    public Boolean triggerTask(Long taskID,Long startTime, boolean applyScope) throws Exception
    {
    	DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(taskID, applyScope);
        TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID, taskDOB, applyScope);
        taskForm.setApplyScope(applyScope);
        taskForm.setIsTriggered(true);
        boolean scheduleUpdated = false;
        if(taskForm.getSchedStartTime() == null)
        {
        	taskForm.setSchedStartTime(startTime);
        	scheduleUpdated =true;
        }
        if(assignMarkedGroupTech(taskForm) || scheduleUpdated){
        	TaskUtils.getInstance().updateTaskFormTODB(taskForm, taskDOB);
        	return true;
        }
        else
        {
        	return false;
        }
    }

    /**
     * Returns false when an owner is already set, or when a group is set that differs from the
     * marked group. Otherwise the marked group and technician become the group and owner and the
     * marked values are cleared. Example: with no owner or group, marked group 3 and technician 9
     * become group 3 and owner 9.
     */
    public Boolean assignMarkedGroupTech(TaskDetailsForm taskForm) throws Exception
	{
		if(taskForm.getOwnerID()!= null)
        {
            return false;
        }
        if(taskForm.getOwnerID() == null && taskForm.getGroupID() != null && !(taskForm.getGroupID().equals(taskForm.getMarkedGroupID())))
        {
        	return false;
        }
        taskForm.setGroupID(taskForm.getMarkedGroupID());
        taskForm.setOwnerID(taskForm.getMarkedTechnicianID());
        taskForm.setMarkedGroupID(null);
        taskForm.setMarkedTechnicianID(null);
        return true;
	}

	/**
	 * Collects TASKID from every row of the given table that matches; the list is empty when
	 * nothing matches.
	 */
	public ArrayList getTaskIDsFromCriteria(String tableName, Criteria crit) throws Exception{

        ArrayList taskIDs = new ArrayList();
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
        if(dob.containsTable(tableName)){
            Iterator iter=dob.getRows(tableName);
            while(iter.hasNext()){
                Row row=(Row)iter.next();
                taskIDs.add(row.get("TASKID"));
            }
        }
        return taskIDs;
    }

    /**
     * The task is loaded with scope checks, and the owner choices come from its module and scope.
     */
    public String getTaskEditOwnerListHTML(Long taskID) throws Exception {

        TaskDetailsForm taskForm = getTaskDetails(taskID);
        Map ownerMap = CommonUtil.getInstance().getTaskUserList(taskForm.getModule(),taskForm.getScopeid());
        return ProjectConfigUtil.getInstance().getMapAsHtmlOptions(ownerMap);
    }


	/**
	 * For "project", returns only tasks directly under the project, where MILESTONEID is null. Any
	 * other entity value matches tasks by MILESTONEID.
	 */
	public DataObject getTasksUnderEntity(String entity,Long entityId) throws Exception
	{
        SelectQueryImpl taskQuery = getTaskSelectQuery();
		String columnName = entity.equals("project")?"PROJECTID":"MILESTONEID";
        Criteria cr = new Criteria(Column.getColumn("TaskToProjects",columnName),entityId,QueryConstants.EQUAL);
        if (entity.equals("project"))
        {
        	cr = cr.and(new Criteria(Column.getColumn("TaskToProjects","MILESTONEID"), null, QueryConstants.EQUAL));
        }
        taskQuery.setCriteria(cr);
	    DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
        return dob;
	}

    /**
     * Names and sizes are joined with a trailing comma after each item, and descriptions with
     * "$##". Example: names a.txt and b.png with sizes 10 and 20 give "a.txt,b.png," and "10,20,".
     * The sizes array must be at least as long as the names array.
     */
    private void addTaskAttachments(TaskDetailsForm taskForm,DataObject taskDOB) throws Exception{
        
        String[] attachArray   = taskForm.getAttachmentsNames();
        String[] attachSize   = taskForm.getAttachmentsSizes();
        String[] attachDesc   = taskForm.getAttachmentsDescription();
        String  attachments = "";
        String  attSize = "";
        String  attDesc = "";
        if(attachArray != null)
        {
            for(int i=0 ;  i<attachArray.length;  i++)
            {
                attachments +=  attachArray[i]+",";
                attSize +=   attachSize[i]+",";
                if(attachDesc != null){
                    attDesc +=   attachDesc[i]+"$##";
                }

            }
        }
        if(attachments!=null && !attachments.equals(""))
        {
            AttachmentUtil aUtil = AttachmentUtil.getInstance();
            aUtil.addAttachments(attachments,attSize, "Task",ServiceDeskUtil.getInstance().getUserId(),(Long)taskDOB.getFirstValue("TaskDetails","TASKID"), System.currentTimeMillis(),attDesc);
        }
    }
	/**
	 * Each listed task is copied under the work order first, so the old-to-new ID map is complete
	 * before dependencies and template links are rebuilt from it.
	 */
	public void copyTasks(String[] templTasks,Long woId,Long tmplId) throws Exception
	{
            HashMap oldToNewTaskID=new HashMap();
		if(templTasks != null && templTasks.length > 0)
		{
			for(int i=0;i<templTasks.length;i++)
	    	{
                        Long newTaskId=copyTask(new Long(templTasks[i]),woId);
                        oldToNewTaskID.put(new Long(templTasks[i]), newTaskId);
			}
		}
		replicateTaskDependencies(oldToNewTaskID,"Task_Dependencies",woId,tmplId);
                setWOTemplateTasks(oldToNewTaskID,woId,tmplId);
	}

/**
 * For each copied task that had a WO_Template_Tasks row, adds a row linking the new task to the
 * same template task under this work order and template. Old IDs without such a row are skipped,
 * and nothing is written when no row was built.
 */
private void setWOTemplateTasks(HashMap oldToNewTaskID,Long woId,Long tmplId)throws Exception
{
		Set tempList = oldToNewTaskID.keySet();
                DataObject dob=DataAccessUtil.getInstance().get("WO_Template_Tasks",new Criteria(Column.getColumn("WO_Template_Tasks", "TASKID"),oldToNewTaskID.keySet().toArray(),QueryConstants.IN));
		if(tempList!=null&&tempList.size()>0)
                {
		Iterator tempItr = tempList.iterator();
		DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();

		while(tempItr.hasNext())
			{
			Object val = tempItr.next();
                        Object tmplTaskId=dob.getValue("WO_Template_Tasks","TEMPLATE_TASKID",new Criteria(Column.getColumn("WO_Template_Tasks", "TASKID"),val,QueryConstants.EQUAL));
                        if(tmplTaskId!=null)
                        {
				Row row = new Row("WO_Template_Tasks");
				row.set("WORKORDERID",woId);
				row.set("WO_TEMPLATEID",tmplId);
                                row.set("TEMPLATE_TASKID",tmplTaskId);
				row.set("TASKID",oldToNewTaskID.get(val));
				dob1.addRow(row);
                        }
			}
                if(!dob1.isEmpty())
		{
                    ResourcesUtil.getInstance().add(dob1);
                }
                }
}
    /**
     * Recreates dependency rows between the new copies by mapping both ends through the old-to-new
     * map. Pairs with an end outside the copied set are dropped. A pair whose child's new ID is in
     * the list from getCompletedTasks, while its parent's is not, is skipped and makes the result
     * false. When the template enables triggering on create, the work order's tasks are then
     * triggered without scope checks.
     */
    private Boolean replicateTaskDependencies(HashMap tempidToTaskid,String dependencyTable,Long workorderID,Long tmplId)throws Exception{


        SelectQueryImpl sql = new SelectQueryImpl(new Table("Task_Dependencies"));
        sql.addSelectColumn(Column.getColumn("Task_Dependencies","*"));
        sql.setCriteria(new Criteria(Column.getColumn("Task_Dependencies", "TASKID"),tempidToTaskid.keySet().toArray(),QueryConstants.IN));
        List completedTaskIDs = TaskUtils.getInstance().getCompletedTasks(new ArrayList(tempidToTaskid.values()));
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        Boolean dependencyCreated = true;
        if(dob.containsTable("Task_Dependencies")){
            DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();
            Iterator itr=dob.getRows("Task_Dependencies");
            Long parentid=null, childid=null;
            while(itr.hasNext())
            {
                Row row = (Row)itr.next();
                parentid=(Long)tempidToTaskid.get((Long)row.get("TASKID"));
                childid=(Long)tempidToTaskid.get((Long)row.get("CHILD_TASKID"));
                getInstance().isCompletedTask(childid, false);
                if(completedTaskIDs.contains(childid) && !completedTaskIDs.contains(parentid)){
                    dependencyCreated=false;
                    continue;
                }
                if(parentid!=null && childid!=null) {
                    Row row1 =new Row(dependencyTable);
                    row1.set("TASKID", parentid);
                    row1.set("CHILD_TASKID", childid);
                    dob1.addRow(row1);
                }
            }
            if(!dob1.isEmpty()) {
                ResourcesUtil.getInstance().add(dob1);
            }
        }
        if(TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(tmplId, "create")){
            triggerModuleTasks(workorderID,"request",new SDRequestWrapper(new HashMap()),false);
        }
        return dependencyCreated;
    }

    /**
     * Copies one task under a work order. It resets the association, times and completion, sets
     * the status to Open or to the status of the task's template when it has one, adds the copy
     * through the permission-checked path, and copies its attachments. Any exception is logged and
     * returns null, which copyTasks stores as the new ID.
     */
    public Long copyTask(Long taskId,Long woId) throws Exception
    {
    	Long newTaskId = null;
    	try
    	{
    		Row woTempTaskRow = DBUtilities.getInstance().getTheFirstRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TASKID"), taskId, QueryConstants.EQUAL));
    		TaskDetailsForm form = getTaskDetailsForm();
    		DataObject dob = getTaskDetailsDO(taskId,true);

			Hashtable dbToJForm = getTaskDBTOJForm();
			dbToJForm.remove("TaskDetails:TASKID");
			dbToJForm.remove("uvhFKList");
			dbToJForm.remove("uvhPKColumn");

			SDFormUtil.getInstance().updateDOTOForm(dob, form, getTaskDBTOJForm());
			form.setAssocentity(woId);
			form.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
			form.setActualStartTime(null);
			form.setSchedStartTime(null);
			form.setSchedEndTime(null);
			form.setActualEndTime(null);
			form.setPerOfCompletion(0);
			form.setIsFromTemplate(true);
			form.setMOD_IND("task");
            if(woTempTaskRow != null){
                Long statusID=(Long)DBUtilities.getInstance().getResultObject("TaskTemplateDetails",new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),woTempTaskRow.get("TEMPLATE_TASKID"),QueryConstants.EQUAL),"STATUSID");
                form.setStatusID(statusID);
			}
			form = checkPermission_AddTaskToDB(form);
			newTaskId = form.getTaskID();
			// copy the task attachments
			Hashtable attDetails =AttachmentUtil.getInstance().getAttachments("Task", taskId);
            logger.log(Level.FINE,"attDetails >> {0}",attDetails);
			Enumeration attachmentKeys = attDetails.keys();
			String attachments="";
			String attSize ="";
			ArrayList attachList = new ArrayList();
			Map<String, Long> authenticationIDs = new HashMap<>();
			// Each attachment's list holds the name at index 0, the size at index 1 and the
			// authentication ID at index 4. Names and sizes are joined with a leading comma, for
			// example ",a.txt,b.png".
			for(int j=0;j<attDetails.size();j++)
			{
				Long attID = (Long)attachmentKeys.nextElement();
				ArrayList list = (ArrayList) attDetails.get(attID);
				attachList.add(list);
				String attachName = (String) list.get(0);
				attachments+=","+attachName;
                logger.log(Level.INFO, " attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
				Long attachSize=  (Long) list.get(1);
				attSize +=","+attachSize.toString();
				authenticationIDs.put(attachName, (Long) list.get(4)); // Key -> Attachment Name, Value -> Authentication ID
			}
			Long createdTime = System.currentTimeMillis();
			DataObject attachmentDO = AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Task",ServiceDeskUtil.getInstance().getUserId(),newTaskId,createdTime.longValue(), null, authenticationIDs);
			if(attachList.size() > 0)
    		{
    			// A failure to copy the files is logged at FINE only; the attachment records
    			// already added are kept.
    			try
    			{
    				AttachmentUtil.getInstance().copyAttachments(attachList,createdTime, "Task", newTaskId);
    			}
    			catch(Exception e)
    			{
    				logger.log(Level.FINE,"Exception while copying files"+e);
    			}
    		}
            AttachmentUtil.getInstance().updateAttachmentContentType(attachmentDO);
    	}
    	catch(Exception e)
    	{
            logger.log(Level.SEVERE,"Error Occuered While Adding Task");
            e.printStackTrace();
        }
		return newTaskId;
    }

    /**
     * Project and milestone tasks offer their own users, and the current owner is appended when
     * missing and their name contains the search term. Other tasks offer technicians from the
     * sites returned by getPermittedUserSites. skipAuthorization also loads the task without scope
     * checks and passes a length of 0 instead of 25.
     */
    public List getPermittedUsers(Long taskId, String searchTerm, boolean skipAuthorization) throws Exception {
        TaskDetailsForm taskDetails = getTaskDetails(taskId, null, !skipAuthorization);
        List<Map> usersList = new ArrayList<>();
        Long dropdownLength=25L;
        boolean ownerIsThere=false;
        if(skipAuthorization) {
            dropdownLength = 0L;
        }
        if("project".equals(taskDetails.getModule())) {
            usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm, null, taskDetails.getProjectid());
            Long owner = taskDetails.getOwnerID();
            if(owner==null){
                return usersList;
            }
            for(Map map : usersList) {
                if(Long.valueOf((String)map.get("id")).equals(owner)) {
                    ownerIsThere=true;
                    break;
                }
            }
            if(!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())) {
                usersList.add(UserAPIUtil.getInstance().getUserPartialData(owner, "user").toMap()); }
            return usersList;
        }
        if("milestone".equals(taskDetails.getModule())){
            usersList = MileStoneUtil.getInstance().getUsersToSelect(taskDetails.getMilestoneid(), searchTerm);
            Long owner = taskDetails.getOwnerID();
            if (owner == null) {
                return usersList;
            }
            for (Map map : usersList) {
                if (Long.valueOf((String) map.get("id")).equals(owner)) {
                    ownerIsThere = true;
                    break;
                }
            }
            if(!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())){
                usersList.add(UserAPIUtil.getInstance().getUserPartialData(owner, "user").toMap()); }
            return usersList;
        }
        Long assocEntitySite= taskDetails.getSiteid();
        List siteIds = getPermittedUserSites(assocEntitySite, taskDetails);
        LinkedHashMap<Long, String> technicianMap= ServiceDeskUtil.getInstance().getAllTechnician(searchTerm, siteIds, null, dropdownLength);
        for(Long technicianId:technicianMap.keySet()) {
            usersList.add(UserAPIUtil.getInstance().getUserPartialData(technicianId, "user").toMap());
        }
        return usersList;
    }

    /**
     * A task with a site uses only that site. A general task without a site uses the current
     * user's SDP_REQUEST sites, with -1 added when 0 is among them. Any other task without a site
     * uses only -1.
     */
    public List getPermittedUserSites(Long assocEntitySite, TaskDetailsForm taskDetails) throws Exception {
        List siteIds=new ArrayList();
        if(assocEntitySite==null){

            if("general".equals(taskDetails.getModule())){
                siteIds.addAll(SiteUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST").keySet());
                if(siteIds.contains(0L)){
                    siteIds.add(-1L);
                }
            }else{
                siteIds.add(-1L);
            }
        }
        else{
            siteIds.add(assocEntitySite);
        }
        return siteIds;
    }

    /**
     * Placeholders are compared with text from the current user's resource bundle, so they must be
     * in that user's language. Each matching placeholder adds at most one user: the task owner,
     * the project owner, or the milestone owner.
     */
    public List<Long> getUserListforPlaceholders(TaskDetailsForm taskForm ,String placeholder) throws Exception {
        List<Long> users = new ArrayList<Long>();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if(placeholder.equals(bnd.getString("mentions.taskowner")) && taskForm.getOwnerID() != null) {
            users.add(taskForm.getOwnerID());
        }
        if(placeholder.equals(bnd.getString("mentions.projectowner"))) {
            if("project".equals(taskForm.getModule()) && taskForm.getAssocEntityOwner() != null) users.add(taskForm.getAssocEntityOwner());
            if("milestone".equals(taskForm.getModule()) && taskForm.getProjectid() != null) users.add(ProjectUtil.getInstance().getProjectOwner(taskForm.getProjectid()));
        }
        if(placeholder.equals(bnd.getString("mentions.milestoneowner")) && "milestone".equals(taskForm.getModule()) && taskForm.getAssocEntityOwner() != null) {
            users.add(taskForm.getAssocEntityOwner());
        }
        return users;
    }

    /**
     * Checks existence without scope rules.
     */
    public boolean isTaskExists(Long taskid) throws Exception{
    	SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
        taskQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails","TASKID"),taskid,QueryConstants.EQUAL));
        DataObject dob= DataAccessUtil.getInstance().get(taskQuery);
        if(!dob.containsTable("TaskDetails")){
           return false;
        }
    return true;
    }

    /**
     * Maps each request template ID to its flag for whether requesters may view tasks. A failure
     * is logged and returns whatever was collected before it, possibly an empty map.
     */
    public HashMap<Long, Boolean> getCanRequesterViewTasksMap() {
        HashMap<Long, Boolean> canRequesterViewTasks = new HashMap<>();
        try {

            DataObject templateDO = ServiceCatalogUtil.getInstance().getTemplatesDO();

            Iterator templateIter = templateDO.getRows("RequestTemplate_List");
            while (templateIter.hasNext()) {
                Row templateRow = (Row) templateIter.next();
                Long templateId = (Long) templateRow.get("TEMPLATEID");
                boolean CanRequesterViewTasks = (Boolean) templateRow.get(
                        "CAN_REQUESTER_VIEW_TASKS");
                canRequesterViewTasks.put(templateId, CanRequesterViewTasks);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching can_requester_view_tasks field from requesttemplate_list table");
            ex.printStackTrace();
        }
        return canRequesterViewTasks;
    }

    /**
     * The map is built once and cached with RequestTemplate_List as its dependent table. A null or
     * unknown template ID gives false.
     */
    public boolean getCanRequesterViewTasksConfig(Long templateId) throws Exception {

        HashMap<Long, Boolean> canRequesterViewTasks = null;
        canRequesterViewTasks = (HashMap<Long, Boolean>) CacheUtil.getFromCache("CAN_REQUESTER_VIEW_TASKS");
        if (canRequesterViewTasks == null) {
            canRequesterViewTasks = new HashMap<>();
            canRequesterViewTasks = getCanRequesterViewTasksMap();
            List tableNames=new ArrayList<>();
            tableNames.add("RequestTemplate_List");
            CacheUtil.addToCache("CAN_REQUESTER_VIEW_TASKS", canRequesterViewTasks,tableNames);
        }
        if(templateId!=null && canRequesterViewTasks.get(templateId)!=null){
            return canRequesterViewTasks.get(templateId);
        }

        return false;
    }

    /**
     * Reads WORKORDERID from the task's work order link rows.
     */
    public Long getRequestIdForTask(Long taskId) throws  Exception {
        SelectQuery requestSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        requestSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        Criteria requestCr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
        requestSql.setCriteria(requestCr);
        DataObject requestDO = DataAccessUtil.getInstance().get(requestSql);
        Long requestId = (Long) requestDO.getValue("WorkOrderToTaskDetails", "WORKORDERID", (Criteria) null);
        return requestId;
    }

    /**
     * Returns as strings the IDs of mentioned users who may not view the task. Project and
     * milestone tasks use the project permission check. Other tasks reject anyone not in the
     * permitted user list, which is built without authorization, with an empty search term.
     */
    public List<String> getRejectedUsersList(String parentEntity,Long taskId,Long parentId,Long ownerId, List<Long> mentions) throws  Exception {
        List<String> rejectedUsersList = new ArrayList<>();
        if(parentEntity.equals("project")){
            for (Long id : mentions) {
                if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", parentId, null, ownerId)){
                    rejectedUsersList.add(id.toString());
                }
            }
        }
        else if(parentEntity.equals("milestone")){
            MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(parentId);
            for (Long id : mentions) {
                if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", milestoneForm.getProjectid(), milestoneForm.getOwnerid(), ownerId)){
                    rejectedUsersList.add(id.toString());
                }
            }
        }
        else{
            List<Map> permittedUsers = getPermittedUsers(taskId, "", true);
            List<Long> permittedUserIds = new ArrayList<>();
            permittedUsers.forEach(user -> permittedUserIds.add(Long.valueOf((String)user.get("id"))));
            for (Long id : mentions) {
                if(!permittedUserIds.contains(id)){
                    rejectedUsersList.add(id.toString());
                }
            }
        }
        return rejectedUsersList;
    }

    /**
     * A placeholder that resolves to exactly one user is replaced by a mention of that user. One
     * that resolves to none is removed from the comment. One with several users is left as
     * written. Every resolved user is added to mentions, so the list passed in must be modifiable.
     */
    public String parsePlaceholders(String comment,Long taskId,List<Long> mentions,List<String> placeholders) throws  Exception {
        Map<String,List<String>> rejectedMap = new HashMap<>();
        if(placeholders!=null){
            TaskDetailsForm taskDetails = getInstance().getTaskDetails(taskId);
            for (String placeholder : placeholders) {
                List<Long> users = getInstance().getUserListforPlaceholders(taskDetails,placeholder);
                if(users.size()==1){
                    comment = MentionsUtil.getInstance().replaceWithUser(comment,"placeholder",placeholder,users.get(0));
                }
                else if(users.isEmpty()){
                    if(!rejectedMap.containsKey("placeholder")){
                        rejectedMap.put("placeholder",new ArrayList<>());
                    }
                    rejectedMap.get("placeholder").add(placeholder);
                }
                for (Long user : users) {
                    if(!mentions.contains(user)){
                        mentions.add(user);
                    }
                }
            }
            comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
        }
        return comment;
    }

    /**
     * Reads the cached "close_as_complete" row of TaskMandatoryFields, loading and caching it on a
     * miss. Returns "closed" when it is enabled and null otherwise. Any exception also gives null,
     * which isCompletedTask treats as the setting being off.
     */
    public String getTaskClosingRulesStatus(){
		try {
		    DataObject taskMandatoryFieldsDO = (DataObject) CacheUtil.getFromCache("TASK_CLOSING_RULES", "TaskMandatoryFields");
			if (taskMandatoryFieldsDO == null) {
                Criteria cri = new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), "close_as_complete", QueryConstants.EQUAL);
				taskMandatoryFieldsDO = DataAccessUtil.getInstance().get("TaskMandatoryFields", cri);
				List dependentTables=new ArrayList();
				dependentTables.add("TaskMandatoryFields");
				CacheUtil.addToCache("TASK_CLOSING_RULES", "TaskMandatoryFields", taskMandatoryFieldsDO,dependentTables);
			}
			return taskMandatoryFieldsDO.getRow("TaskMandatoryFields").get("ISENABLED").equals(Boolean.valueOf(true)) ? "closed" : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * For project, milestone, request and change parents, replaces the parent's entry in
     * entityJSON with the full API record. For a milestone, the record's project entry is in turn
     * replaced with the full project record. Other parents, including general, are left as they
     * are.
     */
    public void fillparentdetails(JSONObject entityJSON) throws Exception {
        
          String parentEntity = (String) entityJSON.get("associated_entity");
          Long parentEntityId = parentEntity.equals("general") ? null : new Long(entityJSON.getJSONObject(parentEntity).getString("id"));
          if ("project".equals(parentEntity) || "milestone".equals(parentEntity) || "request".equals(parentEntity) || "change".equals(parentEntity)) {
              JSONObject responseJSON = (JSONObject) SDPAPIUtil.invokeGetAPI(parentEntity, parentEntityId, null, null, true, true, false, null).er.getData();
              if ("milestone".equals(parentEntity)) {
                  String parent = "project";
                  JSONObject projectJSON = (JSONObject) SDPAPIUtil.invokeGetAPI(parent, responseJSON.getJSONObject(parent).getLong("id"), null, null, true, true, false, null).er.getData();
                  responseJSON.put(parent,projectJSON);
                }
              entityJSON.put(parentEntity, responseJSON);
          }
        
    }

    /**
     * Posts the form's comment through the comment API on a path built from the module. Example:
     * request 42 with task 7 gives "/requests/42/tasks/7/comments"; general tasks use
     * "tasks/7/comments", and a null module gives just "/comments".
     */
    public void addTaskComment(TaskDetailsForm taskDetailsForm,Long taskId) throws Exception{
        String comment = taskDetailsForm.getComments();
        String module = taskDetailsForm.getModule();
        String taskLink = "";
        if(module != null) {
            if(module.equals("milestone")){
                taskLink = "/projects/" + taskDetailsForm.getProjectid() + "/milestones/" + taskDetailsForm.getAssocentity() + "/tasks/" + taskId;
            }
            else if(module.equals("general")){
                taskLink = "tasks" + "/" + taskId;
            }
            else {
                taskLink = "/" + module + "s" + "/" + taskDetailsForm.getAssocentity() + "/tasks/" + taskId;
            }
        }
        taskLink = taskLink + "/comments";
        if(comment!=null) {
            // The ampersand is escaped first so the entities added in the next lines are not
            // escaped again. Example: "a<b" followed by a newline and "c" becomes "a&lt;b<br />c".
            comment = comment.replaceAll("&","&amp;");
            comment = comment.replaceAll("<","&lt;");
            comment = comment.replaceAll(">","&gt;");
            comment = comment.replaceAll("(\r\n|\n)", "<br />");
        }
        SDPAPIUtil.invokeAPICall("comment",null,EntityOperation.ADD,new JSONObject().put("content",comment), APIFrameworkUtil.getNavigationInfo(taskLink), true,null);

    }

}
