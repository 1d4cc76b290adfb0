/*
 * Handles admin create, view, update and delete requests for task templates, plus dependency
 * cleanup. commonExecute reads the submitaction parameter, blocks write actions not sent by POST,
 * and dispatches to a request-level handler. Each handler copies request parameters into a
 * TaskTemplateForm through the HTML-to-form map. It then moves the form to or from a DataObject
 * through the column-to-form map, running permission, mandatory-field and association checks on
 * the way. The shared messageUtil field is set only by getInstance, so that call must come before
 * any handler runs.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.TaskTemplateDetailsForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDInputValidations;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateTaskUtils {
	private static Logger logger = Logger.getLogger(TemplateTaskUtils.class.getName());
    
	private static TemplateTaskUtils templateTaskUtils = null;
    private static MessageUtil messageUtil=null;
    
	/**
	 * Lazily builds the shared instance, first asking the util-class factory for a
	 * "TemplateTask_UTIL" instance and creating a plain one only if that returns null. messageUtil
	 * is assigned only in this block, so instance methods that use it depend on this having run.
	 * If the factory call throws, the exception is logged, nothing is assigned, and the method
	 * returns whatever instance existed before (null on a first call).
	 */
	public static synchronized TemplateTaskUtils getInstance() {
        try {
			if (templateTaskUtils == null) {
	            templateTaskUtils = (TemplateTaskUtils) ServiceDeskUtil.getUtilClassInstance("TemplateTask_UTIL", null);
	            if (templateTaskUtils == null) {
	                templateTaskUtils = new TemplateTaskUtils();
	            }
	            messageUtil = MessageUtil.getInstance();
	        }
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(), ex);
		}
        return templateTaskUtils;
    }

	/**
	 * Maps "Table:COLUMN" keys to form property names for loadFormToDO, updateFormToDO and
	 * updateDOTOForm. Besides the column pairs it carries two control entries: an empty uvhFKList
	 * and uvhPKColumn naming TEMPLATEID. Properties missing here, such as SiteID or the parent
	 * template ids, are not copied by these conversions with this map.
	 */
	public Hashtable getTaskTemplateDBTOJForm() throws Exception{
		Hashtable dbToJForm=new Hashtable();
		
		dbToJForm.put("TaskTemplateDetails:ENTITY", "AssocEntity");
		dbToJForm.put("TaskTemplateDetails:OWNERID", "Ownerid");
		dbToJForm.put("TaskTemplateDetails:INACTIVE", "Inactive");
		dbToJForm.put("TaskTemplateDetails:CREATEDTIME", "Createdtime");
		dbToJForm.put("TaskTemplateDetails:CREATEDBY", "Createdby");
		dbToJForm.put("TaskTemplateDetails:TEMPLATEID", "Templateid");
		dbToJForm.put("TaskTemplateDetails:TASKTYPEID", "Tasktypeid");
		dbToJForm.put("TaskTemplateDetails:TITLE", "Title");
		dbToJForm.put("TaskTemplateDetails:TASKINDEX", "Taskindex");
		dbToJForm.put("TaskTemplateDetails:TEMPLATENAME", "Templatename");
		dbToJForm.put("TaskTemplateDetails:DESCRIPTION", "Description");
		dbToJForm.put("TaskTemplateDetails:STATUSID", "Statusid");
		dbToJForm.put("TaskTemplateDetails:GROUPID", "Groupid");
		dbToJForm.put("TaskTemplateDetails:ADDTIONAL_COST", "Addtional_cost");
		dbToJForm.put("TaskTemplateDetails:PRIORITYID", "Priorityid");
		dbToJForm.put("TaskTemplateDetails:COMMENTS", "Comments");
		
		dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTDAYS", "EstimatedEffortDays");
		dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTHOURS", "EstimatedEffortHours");
		dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTMINUTES", "EstimatedEffortMinutes");
		dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORT", "EstimatedEffort");
		
		dbToJForm.put("TaskTemplateDetails:MARKEDGROUP", "MarkedGroupID");
		dbToJForm.put("TaskTemplateDetails:MARKEDTECHNICIAN", "MarkedTechnicianID");
		dbToJForm.put("uvhFKList", new String[]{});
		dbToJForm.put("uvhPKColumn", "TaskTemplateDetails:TEMPLATEID");
		return dbToJForm;
	}
	
	/**
	 * Maps request parameter names to form property names for loadEntityhtmlTOJForm. It includes
	 * the parent template ids and siteID, which setAssociatedEntity and setParentSiteID read
	 * before the form is turned into a DataObject.
	 */
	public Hashtable getTaskTemplateHtmlTOJForm() throws Exception{
		Hashtable htmlTOJForm=new Hashtable();
		
		htmlTOJForm.put("templateId", "Templateid");
		htmlTOJForm.put("entity", "AssocEntity");
		htmlTOJForm.put("tempName", "Templatename");
		htmlTOJForm.put("tempTitle", "Title");
		htmlTOJForm.put("tempDescription", "Description");
		htmlTOJForm.put("associatedEntityId", "AssociatedEntityId");
		htmlTOJForm.put("projectTemplateId", "ProjectTemplateId");
		htmlTOJForm.put("milestoneTemplateId", "MilestoneTemplateId");
		htmlTOJForm.put("requestTemplateId", "RequestTemplateId");
		htmlTOJForm.put("taskindex", "Taskindex");
		htmlTOJForm.put("inActive", "Inactive");
		htmlTOJForm.put("tempStatus", "Statusid");
		htmlTOJForm.put("tempGroup", "Groupid");
		htmlTOJForm.put("taskType", "Tasktypeid");
		htmlTOJForm.put("taskAddtionalCost", "Addtional_cost");
		htmlTOJForm.put("taskPriority", "Priorityid");
		htmlTOJForm.put("tempComments", "Comments");
		
		htmlTOJForm.put("Estimated_Effort_Days", "EstimatedEffortDays");
		htmlTOJForm.put("Estimated_Effort_Hours", "EstimatedEffortHours");
		htmlTOJForm.put("Estimated_Effort_Minutes", "EstimatedEffortMinutes");
		htmlTOJForm.put("EstimatedEffort", "EstimatedEffort");
		
		htmlTOJForm.put("MarkedGroupID", "MarkedGroupID");
		htmlTOJForm.put("MarkedOwnerID", "MarkedTechnicianID");
		htmlTOJForm.put("tempOwner", "Ownerid");
		
		htmlTOJForm.put("createdtime", "Createdtime");
		htmlTOJForm.put("createdby", "Createdby");
		htmlTOJForm.put("siteID", "SiteID");
		return htmlTOJForm;
	}
	
	/**
	 * Returns the view name to forward to: listTaskTemplate by default, editTaskTemplate after a
	 * view, and newTaskTemplate for the "New" variants. Those variants also clear the
	 * TaskTemplateForm attribute so the next form opens empty.
	 */
	public String commonExecute(SDRequestWrapper req) throws Exception {
        String submit = req.getParameter("submitaction");
        
        // Ensure that write actions are always executed with POST method only to avoid CSRF
		ArrayList<String> submitWriteActions = new ArrayList<String>(Arrays.asList("addTaskTemplate", "addTaskTemplateNew", "updateTaskTemplate", "updateTaskTemplateNew", "deleteTaskTemplate"));
		String method = null;
		// The HTTP method is known only when the wrapped object is a servlet request; otherwise
		// method stays null and the POST check below does not apply.
		if (req.getBaseObj() instanceof HttpServletRequest) {
			method = ((HttpServletRequest) req.getBaseObj()).getMethod();
		}
		if (submitWriteActions.contains(submit) && method != null && !"POST".equalsIgnoreCase(method)) {
			return "AuthError";
		}
        String forward = "listTaskTemplate";
        try{
            if(("addTaskTemplate").equals(submit) || ("addTaskTemplateNew").equals(submit)){
                this.addTaskTemplate(req);
            }
            else if(("viewTaskTemplate").equals(submit)){
                this.viewTaskTemplate(req);
                forward = "editTaskTemplate";
            }
            else if(("updateTaskTemplate").equals(submit) || ("updateTaskTemplateNew").equals(submit)){
				// The id is parsed before the update, so a missing or non-numeric templateId
				// throws here and reaches the catch below instead of the update handler.
				Long tasktemplateid = new Long(req.getParameter("templateId"));
				String active = req.getParameter("inActive");
                this.updateTaskTemplate(req);
                // When the template is marked inactive, its request and project task mappings are
                // removed after a fresh config-permission check. This depends only on the inActive
                // parameter.
                if("true".equalsIgnoreCase(active)){
                	ProjectPermissionUtil.getInstance().checkTaskConfigPermission();
                	deleteTaskAssociations(tasktemplateid);
                }				
            }
            else if(("deleteTaskTemplate").equals(submit)){
                this.deleteTaskTemplates(req);
            }
            else if("markDependency".equals(submit)){
            	TemplateTaskDependencyUtils.getInstance().markDependency(req);
            }
            else if("deleteDependency".equals(submit)){
            	TemplateTaskDependencyUtils.getInstance().deleteDependency(req);
            }
            if(("newTaskTemplate").equals(submit) || ("addTaskTemplateNew").equals(submit) || ("updateTaskTemplateNew").equals(submit)){
                forward = "newTaskTemplate";
                req.setAttribute("TaskTemplateForm", null);
            }
        }
        catch (Exception e) {
			// Catches failures that the called handlers do not handle themselves, such as id
			// parsing or the inactive cleanup, and shows a generic error message; the forward
			// value chosen so far is still returned.
			messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("error", "sdp.task.template.operation.notvalid"));
            e.printStackTrace();
        }
        return forward;
    }

	/**
	 * The permission check, form loading and insert all run inside the try, so a refused
	 * permission or validation error becomes a request message and an error system-log entry
	 * rather than an exception to the caller.
	 */
	public void addTaskTemplate(SDRequestWrapper request) throws Exception {
        TaskTemplateForm form = new TaskTemplateForm();
        try {
        	ProjectPermissionUtil.getInstance().checkTaskConfigPermission();
        	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getTaskTemplateHtmlTOJForm());
            form= this.addTaskTemplateToDB(form);
            messageUtil.loadMessageFromForm(request, form);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.template.addnew.successmessage"));
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template",form.toString(),"",2,1);
            request.setAttribute("TaskTemplateForm", form);
        } 
        catch (Exception e) {
        	messageUtil.handleServiceDeskException(request,e);
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template","Error while Adding Task Template",e.toString(),1,1);
        }
    }
	
	public void viewTaskTemplate(SDRequestWrapper request) throws Exception {
        TaskTemplateForm form = new TaskTemplateForm();
        try {
            // The permission check runs after the template is loaded, because the rule depends on
            // its stored entity; the form attribute is set only if the check passes.
            Long tasktemplateid = new Long(request.getParameter("templateId"));
			form=this.getTaskTemplateDetails(tasktemplateid);
			checkTaskTemplateViewPermission(form);
            request.setAttribute("TaskTemplateForm", form);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.template.view.successmessage"));
        } 
        catch (Exception e) {
			messageUtil.handleServiceDeskException(request,e);
            e.printStackTrace();
        }
    }
	
	public void updateTaskTemplate(SDRequestWrapper request) throws Exception {
        TaskTemplateForm form = new TaskTemplateForm();
        // Parsed outside the try, so a bad id propagates to the caller; the id is also needed by
        // the error log below.
        Long tasktemplateid = new Long(request.getParameter("templateId"));
        try {
        	ProjectPermissionUtil.getInstance().checkTaskConfigPermission();
        	// The stored row is loaded first, and the form is built from it before request
        	// parameters are laid over it. The same DataObject is then passed on, so the update is
        	// applied to the fetched rows.
        	DataObject dob = getTaskTemplateDetailsDO(tasktemplateid);
            form= this.getTaskTemplateDetails(tasktemplateid,dob);
        	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getTaskTemplateHtmlTOJForm());
    		form.setMOD_IND("task_template");
    		updateTaskTemplate(form,dob);
    		// Inline-image handling runs after the database update, reusing the same DataObject
    		// with form's MOD_IND set to task_template.
    		CommonUtil.getInstance().parseDescStringForInlineImage(form, form.getDescription());
    		CommonUtil.getInstance().updateImageURLInDOB(dob, form, form.getIsFromTemplate());
            request.setAttribute("TaskTemplateForm", form);
			messageUtil.loadMessageFromForm(request, form);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.template.update.successmessage"));
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template",form.toString(),"",2,2);
        } 
        catch (Exception e) {
			messageUtil.handleServiceDeskException(request,e);
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template","Error while Updating Task Template - Template ID" + tasktemplateid,e.toString(),1,2);
        }
    }
	
	public void deleteTaskTemplates(SDRequestWrapper request) throws Exception {
        ArrayList failedList = new ArrayList();
        ArrayList successList = new ArrayList();
        try {
        	ProjectPermissionUtil.getInstance().checkTaskConfigPermission();
            // Ids come from the checkbox parameters, but an idsList request attribute, when
            // present, replaces them; its elements are turned into strings by getAsStringArray.
            String[] temptaskids=(String[])request.getParameterValues("checkbox");

            if (request.getAttribute("idsList") != null) {
                temptaskids = getAsStringArray((List) request.getAttribute("idsList"));
            }

            for(String s: temptaskids){
                // Parsed outside the inner try, so a non-numeric id ends the whole loop through
                // the outer catch rather than being added to failedList.
                Long temptaskid = new Long(s);
                try {
                	// Each template is deleted in its own transaction: dependencies and
                	// request-template rule entries first, then the template row. A failure rolls
                	// back only that id, adds it to failedList and lets the loop continue.
                	SDTxHandler.runInTransaction(()->{
                		this.deleteAssociatedData(new Long[]{temptaskid});
        				this.deleteTaskTemplate(temptaskid);
        			});
					successList.add(temptaskid+"");
                } catch (Exception e) {
					failedList.add(temptaskid+"");
                    e.printStackTrace();
                }
            }
			// A mixed batch can append both a success and an error message.
			if(successList.size()>0){
				String taskStr[] = {successList.toString()};
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.admin.tasktemplate.delete.success"));
			}
			if(failedList.size()>0){
				String taskStr[] = {failedList.toString()};
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.admin.tasktemplate.delete.error"));
			}
        }
        catch (Exception e) {
			messageUtil.handleServiceDeskException(request,e);
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template","Error while deleting Task Template " + Arrays.toString(failedList.toArray()),e.toString(),1,3);
        }
    }
	
	/**
	 * Order matters: mandatory check, entity derivation, then site lookup (which needs the
	 * entity), then a task index for request and milestone templates, and only then the
	 * DataObject. Input validation follows name generation, because forms created from a task get
	 * their template name only in that step.
	 */
	public TaskTemplateForm addTaskTemplateToDB(TaskTemplateForm form) throws Exception {
		checkMandatoryValues(form);
		setAssociatedEntity(form);
		setParentSiteID(form);
		if(form.getAssocEntity().equals("request") || form.getAssocEntity().equals("milestone")){
			TaskIndexUtils.getInstance().getNewTempTaskIndex(form);
		}
		DataObject dob = SDFormUtil.getInstance().loadFormToDO(form, this.getTaskTemplateDBTOJForm());
		if(form.isCreatedFromTask()){
			Row r = dob.getRow("TaskTemplateDetails");
			// The template name is built from the generated id read back from the row, e.g. id 42
			// and title "Backup" give "42_Backup", and is set on both form and row.
			dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
			form.setTemplatename(r.get("TEMPLATEID")+"_"+form.getTitle());
			r.set("TEMPLATENAME", r.get("TEMPLATEID")+"_"+form.getTitle());
		}
		this.taskTemplateInputValidations(form);
		dob = ResourcesUtil.getInstance().add(dob);
		Long tasktemplateid = (Long) dob.getFirstValue("TaskTemplateDetails", "TEMPLATEID");
		form.setTemplateid(tasktemplateid);
		form.setMOD_IND("task_template");
		CommonUtil.getInstance().parseDescStringForInlineImage(form, form.getDescription());
		CommonUtil.getInstance().updateImageURLInDOB(dob, form, form.getIsFromTemplate());
		// The form is re-read from the database, so the returned form reflects the stored row
		// rather than the submitted values.
		form = this.getTaskTemplateDetails(tasktemplateid);
		return form;
	}

	/**
	 * Only for request templates with no site id and a parent request template id. It copies
	 * SITEID from the first matching RequestTemplate_Fields row; with no row, siteID stays null.
	 */
	private void setParentSiteID(TaskTemplateForm form) throws Exception {
		if(form.getAssocEntity().equals("request") && form.getSiteID() == null && form.getRequestTemplateId() != null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
			sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), form.getRequestTemplateId().toString(), 0));
			DataObject dObj = (DataObject)ResourcesUtil.getInstance().get(sql);
			if(dObj.containsTable("RequestTemplate_Fields")){
				Row row = dObj.getFirstRow("RequestTemplate_Fields");
				Long parentSiteID = (Long) row.get("SITEID");
				form.setSiteID(parentSiteID);
			}
		}		
	}

	/**
	 * The parent id decides the entity, checked in the order request, milestone, project; e.g. a
	 * form with both a request and a project template id becomes "request". With none set, the
	 * submitted entity is kept.
	 */
	private void setAssociatedEntity(TaskTemplateForm form) {
		String entity = form.getAssocEntity();
		if(form.getRequestTemplateId()!=null){
			entity = "request";
		}else if(form.getMilestoneTemplateId()!=null){
			entity = "milestone";
		}else if(form.getProjectTemplateId()!=null){
			entity = "project";
		}
		form.setAssocEntity(entity);
	}

	/**
	 * setUpdateChangesInForm runs before the validations so the form holds the stored name, entity
	 * and status beside the submitted ones. Validations run before updateFormToDO, so fields they
	 * clear and the computed effort are written to the row.
	 */
	private void updateTaskTemplate(TaskTemplateForm form,DataObject dob) throws Exception {
		checkMandatoryValues(form);
		setUpdateChangesInForm(form,dob);
		setAssociatedEntity(form);
		setParentSiteID(form);
		taskTemplateUpdateValidations(form);
		dob = SDFormUtil.getInstance().updateFormToDO(dob, form, getTaskTemplateDBTOJForm());
		dob = ResourcesUtil.getInstance().update(dob);
	}
		
	private void setUpdateChangesInForm(TaskTemplateForm form, DataObject dob) throws Exception {
		Row tempTaskRow = dob.getFirstRow("TaskTemplateDetails");
		// TEMPLATENAME may be null in storage and is kept as null; ENTITY is converted with
		// toString directly, so a stored row is expected to have an entity.
		form.setPrevTemplatename(tempTaskRow.get("TEMPLATENAME")==null?null:tempTaskRow.get("TEMPLATENAME").toString());
		form.setPrevEntity(tempTaskRow.get("ENTITY").toString());
		form.setPrevStatusId((Long) tempTaskRow.get("STATUSID"));
	}

	/**
	 * Deletes the template row by id, then its inline description images stored under the
	 * "task_template" module key, then writes a delete entry to the system log.
	 */
	private void deleteTaskTemplate(Long tasktemplateid) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), tasktemplateid, 0);
		ResourcesUtil.getInstance().delete(crit);
		CommonUtil.getInstance().deleteDescriptionInlineImages("task_template", tasktemplateid.toString(), "");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template",tasktemplateid.toString(),"",2,3);
	}	
	
	/**
	 * Collects the ids of request and project task mappings for the template and deletes each
	 * group in one API call. An empty list makes no call.
	 */
	private void deleteTaskAssociations(Long tasktemplateid) throws Exception {
		 ArrayList request_task_list = TemplateTaskReqUtils.getInstance().getRequestTaskMappingList(tasktemplateid);
	        ArrayList project_task_list = TemplateTaskReqUtils.getInstance().getProjectTaskMappingList(tasktemplateid);
	        if (!request_task_list.isEmpty() && request_task_list.size() > 0) {
	            Long[] delReqTaskArray = new Long[request_task_list.size()];
	            for (int i = 0; i < request_task_list.size(); i++) {
	                delReqTaskArray[i] = ((Long) request_task_list.get(i)).longValue();
	            }
	            SDPAPIUtil.invokeAPICall("request_task_template", delReqTaskArray, EntityOperation.DELETE);
	        }
	        if (!project_task_list.isEmpty() && project_task_list.size() > 0) {
	            Long[] delProjTaskArray = new Long[project_task_list.size()];
	            for (int i = 0; i < project_task_list.size(); i++) {
	                delProjTaskArray[i] = ((Long) project_task_list.get(i)).longValue();
	            }
	            SDPAPIUtil.invokeAPICall("project_task_template", delProjTaskArray, EntityOperation.DELETE);
	        }  
	 }
	
	/**
	 * Template dependencies are removed for all ids in one call. Then, for each template, each
	 * linked request template has its rule details pruned of the key "templateTask" plus the id,
	 * e.g. "templateTask42".
	 */
	public void deleteAssociatedData(Long[] taskIds) throws Exception {
		TaskTemplateUtil.getInstance().deleteTemplateDependencies(taskIds);
		for (Long tasktemplateId : taskIds) {
			ArrayList<Long> reqtmplList = TemplateTaskReqUtils.getInstance().getAssociateRequestTemplates(tasktemplateId);
			ArrayList taskTmplIds = new ArrayList();
			taskTmplIds.add("templateTask"+tasktemplateId);
			for (Long reqTemplateId: reqtmplList) {
				 TemplateTaskReqUtils.getInstance().deleteRequestTemplateRuleDetails(reqTemplateId, taskTmplIds);
			}
		}
	}

	/**
	 * TEMPLATEID is selected twice: once under the alias TemplateId and once within the
	 * all-columns selection.
	 */
	public SelectQueryImpl getTaskTemplateSelectQuery() throws Exception {
		SelectQueryImpl taskTemplateSelectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID", "TemplateId"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
		return taskTemplateSelectQuery;
	}
		
	/**
	 * The form is filled only from the given DataObject through the column map; no query is made
	 * here.
	 */
	public TaskTemplateForm getTaskTemplateDetails(Long taskTemplateId,DataObject dob) throws Exception {	
		TaskTemplateForm form = new TaskTemplateForm();
		SDFormUtil.getInstance().updateDOTOForm(dob, form, this.getTaskTemplateDBTOJForm());
		return form;
	}
	
	public TaskTemplateForm getTaskTemplateDetails(Long taskTemplateId) throws Exception {
		DataObject dob = getTaskTemplateDetailsDO(taskTemplateId);
		return getTaskTemplateDetails(taskTemplateId,dob);	
	}

	/**
	 * A missing TaskTemplateDetails table in the result means no template has that id, which is
	 * reported as a ServiceDeskException with the edit-failure message.
	 */
	private DataObject getTaskTemplateDetailsDO(Long taskTemplateId) throws Exception {
		SelectQueryImpl sql = getTaskTemplateSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskTemplateId, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(!dob.containsTable("TaskTemplateDetails")){
			throw messageUtil.constructSDException("sdp.admin.tasktemplate.edit.failure.defaulterror");
		}
		return dob;
	}

	/**
	 * A null template name is rejected. Uniqueness is checked only when the form reports a name
	 * change, so resaving an unchanged name is not rejected by this check. Group and technician
	 * fields are then cleared where the entity needs it, and the effort total is computed.
	 */
	private void taskTemplateInputValidations(TaskTemplateForm form) throws Exception{
		if(form.getTemplatename()==null){
			throw messageUtil.constructSDException("sdp.task.template.name.notexits");
		}
		if(form.isTemplateNameChanged()){
			boolean isExists = SDInputValidations.getInstance().checkUniqueValueExists("TaskTemplate", form.getTemplatename(), null);
			if(isExists){
				throw messageUtil.constructSDException("sdp.task.template.duplicate.value");
			}
		}
		this.checkGroupAndTech(form);
		this.calculateTemplateTaskEstimation(form);
	}	
	
	private void taskTemplateUpdateValidations(TaskTemplateForm form) throws Exception{
		String entity = form.getAssocEntity();
		// An entity change is refused while the template is still mapped to a template of the
		// other kind: moving to "project" needs no request-template mapping, and moving to
		// "request" needs no project-template mapping.
		if(!form.isEntityNotChanged()){
			if("project".equalsIgnoreCase(form.getAssocEntity())) {  
			    	 Long templateId =form.getTemplateid();
			    		 Criteria cri = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"),templateId, 0);
			    		 DataObject dataObject = 	DataAccessUtil.getInstance().get("RequestTaskTemplate",cri);
			    		 if(!dataObject.isEmpty())
			    		 {
			    			 throw messageUtil.constructSDException("association.request.template.exists");
			    		 }
			    	 
					     
				  }
			else if("request".equalsIgnoreCase(form.getAssocEntity())) {
					 Long templateId =form.getTemplateid();
					 Criteria cri = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"),templateId, 0);
		    		 DataObject dataObject = 	DataAccessUtil.getInstance().get("ProjectTaskTemplate",cri);
		    		 if(!dataObject.isEmpty())
		    		 {
		    			 throw messageUtil.constructSDException("association.project.template.exists");
		    		 }
				    	 
					     
				  }
		}
		// Status rules apply only to request and milestone templates; input validation runs for
		// every entity afterwards.
		if(entity.equals("request") || entity.equals("milestone")){
			this.handleStatusChangeRestirctions(form);
		}
		this.taskTemplateInputValidations(form);
		
	}
	
	/**
	 * Sums days, hours and minutes into a millisecond total stored as EstimatedEffort; null parts
	 * count as zero. For example, 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000 +
	 * 1,800,000 = 95,400,000.
	 */
	public void calculateTemplateTaskEstimation(TaskTemplateDetailsForm formObj) throws Exception {
		Long estimatedMins = formObj.getEstimatedEffortMinutes();
		Long estimatedHours = formObj.getEstimatedEffortHours();
		Long estimatedDays = formObj.getEstimatedEffortDays();
		Long estimatedMicroSecs = 0L;
		if (estimatedMins == null) {
			estimatedMins = 0L;
		} else {
			estimatedMicroSecs = estimatedMins * (60 * 1000);
		}
		if (estimatedHours != null && !"0".equals(estimatedHours.toString())) {
			estimatedMicroSecs = estimatedMicroSecs + (estimatedHours * 60 * 60 * 1000);
		}
		if (estimatedDays != null && !"0".equals(estimatedDays.toString())) {
			estimatedMicroSecs = estimatedMicroSecs + (estimatedDays * 24 * 60 * 60 * 1000);
		}
		formObj.setEstimatedEffort(estimatedMicroSecs);
	}

	/**
	 * Blocked status changes do not throw. The status reverts to the stored one and a warning is
	 * attached, so the save still goes ahead: closing is refused while a parent task is open, and
	 * reopening a closed template is refused while a child task is completed.
	 */
	private void handleStatusChangeRestirctions(TaskTemplateForm form) throws Exception {
		Long taskId = form.getTemplateid();
		if(form.isStatusNotChanged()){
			return;
		}
		if(form.isStatusClosed()){
			if (form.hasUnCompletedParentTask()) {
				form.setStatusid(form.getPrevStatusId());
				form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.close.parentnotclosed.infomsg"));
			}
		}else if(form.isPrevStatusClosed() && form.hasCompletedChildTask()){
			form.setStatusid(form.getPrevStatusId());
			form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.reopen.childcompleted.infomsg"));
		}
	}
	
	/**
	 * Project and milestone templates keep no group, owner, marked group or marked technician.
	 * These are set to null whatever was submitted.
	 */
	private void checkGroupAndTech(TaskTemplateForm form)throws Exception{
		ArrayList msgList = new ArrayList();
		String entity = form.getAssocEntity();
		if(entity.equals("project") || entity.equals("milestone")){
			form.setGroupid(null);
			form.setOwnerid(null);
			form.setMarkedGroupID(null);
			form.setMarkedTechnicianID(null);
		}
	}
	
	/**
	 * Converts each id with toString, e.g. a list of 5L and 7L becomes {"5", "7"}, so it can stand
	 * in for the checkbox parameter values.
	 */
	private String[] getAsStringArray(List ids) throws Exception{
		ArrayList<String> idList = new ArrayList<>();
		for (Object id : ids) {
			idList.add(id.toString());
		}
		String idArray[] = idList.toArray(new String[idList.size()]);
		return idArray;
	}

	/**
	 * The title must be non-blank and at most 250 characters after trimming; e.g. 251 characters
	 * fail while 250 plus surrounding spaces pass. A missing title is reported first, with the
	 * offending names formatted as a list string such as "[title]".
	 */
	private void checkMandatoryValues(TaskTemplateForm form) throws Exception{
		List nullParams = new ArrayList();
        List lengthyParams = new ArrayList();
		if (form.getTitle() == null || "".equals(form.getTitle().trim())) {
            nullParams.add("title");
        }else {
                if (form.getTitle().trim().length() > 250) {
                    lengthyParams.add("title");
                }
        }
		if(!nullParams.isEmpty()){
			List paramsList = new LinkedList();
            paramsList.add(nullParams.toString());
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound",paramsList);
		}
		if (!lengthyParams.isEmpty()) {
            List paramsList = new LinkedList();
            paramsList.add(lengthyParams.toString());
            throw messageUtil.constructSDException("sdp.template.value.toolong", paramsList);
        }
	}
	
	/**
	 * The rules depend on the stored entity. "general" needs a technician or the AddProjectTask
	 * permission, "request" needs the TaskConfig role, and "project" or "milestone" need the
	 * SDAdmin role or the AddProject permission. Any other entity value passes unchecked.
	 */
	private void checkTaskTemplateViewPermission(TaskTemplateForm form) throws ServiceDeskException, Exception {
		String entity = form.getAssocEntity();
		if("general".equals(entity) && (!HdServiceDeskUtil.getInstance().isTechnician()) && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", null, null, null))
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		if("request".equals(entity) && !ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig"))
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		if(("project".equals(entity) || "milestone".equals(entity)) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null))
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
	}

	/**
	 * Maps the parent kind to its mapping table and parent column; milestone and project templates
	 * share ProjectTaskTemplate but use different columns. An unrecognised kind deletes nothing.
	 */
	public void deleteTaskTemplateDependencies(String entity, Long[] parentTemplateIds) throws Exception {
		String tableName = null;
		String columnName = null;
		List<Long> mappingIds = new ArrayList<>();
		switch (entity) {
			case "request_template":
				tableName = "RequestTaskTemplate";
				columnName = "REQTEMPLATEID";
				break;
			case "project_template":
				tableName = "ProjectTaskTemplate";
				columnName = "PROJECTTEMPLATEID";
				break;
			case "milestone_template":
				tableName = "ProjectTaskTemplate";
				columnName = "MILESTONETEMPLATEID";
				break;
		}
		if (tableName != null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "MAPPINGID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), parentTemplateIds, 8));
			DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
			Iterator iter = dObj.getRows(tableName);
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				mappingIds.add((Long) r.get("MAPPINGID"));
			}
			// Removes every Temp_TaskDependencies row where a collected mapping id is either the
			// task or the child task, so links in both directions go.
			Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), mappingIds.toArray(), 8);
			Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), mappingIds.toArray(), 8);
			ResourcesUtil.getInstance().delete(crit1.or(crit2));
		}
	}
}
