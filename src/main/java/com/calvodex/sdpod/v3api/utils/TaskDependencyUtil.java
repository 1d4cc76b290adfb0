/*
 * Task dependency helpers for the API layer: a permission check per module, collection of project
 * tasks created from templates, copying a project template's dependencies onto a project,
 * validation of a proposed dependency, loading dependencies for listed tasks once per request, and
 * export of a dependency diagram as a download. addTaskToMapForDependency stores template id to
 * task id pairs in the request value taskMap, the same shape replicateTaskDependencies uses to
 * turn template dependencies into task dependencies. validateTaskDependencyMarking relies on
 * checkCyclicDependency, and addDependencyDetails caches its lookup on the request so later calls
 * reuse it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.bean.TaskTemplateDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class TaskDependencyUtil {

	/**
	 * Lazily created on the first getInstance call; exportTaskDependency synchronizes on this
	 * shared instance.
	 */
	private static TaskDependencyUtil instance;
	
	public static TaskDependencyUtil getInstance() {
		if(instance != null) {
			return instance;
		}
		else {
			instance = new TaskDependencyUtil();
			return instance;
		}	
	}
	
	/**
	 * Picks a permission check by module, and the first matching branch decides. In export mode
	 * the module is read from the entity parameter, otherwise from module. A missing or
	 * non-numeric entityid throws NumberFormatException before any check runs.
	 */
	public Boolean isUserPermitted(SDRequestWrapper request)throws Exception{
		Long entityid = new Long(request.getParameter("entityid"));
		String modeParam = "export".equals(request.getParameter("mode")) ? "entity" : "module";
		String module = request.getParameter(modeParam);
		String isEditable = request.getParameter("isEditable");
		Boolean isPermitted = false;
		
		// Only a project viewed with isEditable false uses the view permission, and any other
		// project call falls through to the edit check in the last branch.
		if("project".equals(module) && "false".equals(isEditable)){
			isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityid, null, null);
		}
		else if("milestone".equals(module)){
			Long projectId = new Long(request.getParameter("grandParentId"));
			String ownerid = request.getParameter("ownerId");
			// An absent or empty ownerId becomes null, and any other value must parse as a number.
			Long ownerId = ownerid != null ? (("").equals(ownerid) ? null : new Long(ownerid)) : null;
			isPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module,entityid,ownerId,null,null,projectId);
		}
		else if("project_template".equals(module) || "milestone_template".equals(module) || "request_template".equals(module))
		{
			isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig");
		}
		else if("request".equals(module) && WorkOrderUtil.getInstance().isTrashRequest(entityid)){
			return false;
		}
		else if("request".equals(module) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())&& "view".equals(request.getParameter("mode")) && WorkOrderUtil.getInstance().checkUserAccessPersmission(entityid)){
			isPermitted = TaskScopeUtils.getInstance().canRequesterViewTasks(entityid);
			request.setAttribute("isRequester", Boolean.TRUE);
		}
		else if ("release".equals(module)){
			// The stage parameter is stageid in export mode and stageId otherwise, and the check
			// asks whether the current user can edit that stage of the release.
			String stageParam = "export".equals(request.getParameter("mode")) ? "stageid" : "stageId";
			Long stageId = new Long(request.getParameter(stageParam));
			EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName(module),entityid);
			isPermitted = ReleaseAuthUtil.getInstance().canEditStage(releaseBean,stageId,ServiceDeskUtil.getInstance().getUserId());
		}
		else{
			// Default edit check, with entityid passed both as the entity and as the last
			// argument.
			isPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, entityid, null, null,entityid);
		}
		return isPermitted;
	}
	
	/**
	 * Acts only on sub-requests that create a project_task, reading the template id from the input
	 * at project_task.template.id. It climbs to the parent request, and one level higher if that
	 * parent is itself a sub-request. It then records the template id against the new task id in
	 * that request's taskMap value, and the first task creates the map. Tasks from templates 11
	 * and 12 saved as 101 and 102 give {11=101, 12=102}.
	 */
	public void addTaskToMapForDependency(EntityEvent event){
		if(event.request.isSubRequest() && "project_task".equals(event.request.entity.getName())){
			Long taskTemplateId = event.request.inputData.getInputJSON().getJSONObject("project_task").getJSONObject("template").getLong("id");
			
			APIRequest parent = (APIRequest.SubApiRequest) event.request;
			parent = ((APIRequest.SubApiRequest)parent).getParentRequest();
			if(parent.isSubRequest()) {
				parent = ((APIRequest.SubApiRequest)parent).getParentRequest();
			}
			
			if(parent.getTransientValue("taskMap")!=null){
				Map map = (HashMap)parent.getTransientValue("taskMap");
				map.put(taskTemplateId, event.new_beanobj.getId());
			}
			else{
				Map map = new HashMap();
				map.put(taskTemplateId, event.new_beanobj.getId());
				parent.setTransientValue("taskMap", map);
			}
		}
	}
	
	/**
	 * Does nothing when taskMap is null. Lists the project template's task template dependencies
	 * in one call with row_count 100, translates each template pair to project task ids through
	 * taskMap, and posts them all in one bulk add to the project's task_dependencies. A template
	 * dependency 11 to 12 with taskMap {11=101, 12=102} becomes parent_task id 101 and child_task
	 * id 102.
	 */
	public void replicateTaskDependencies(HashMap taskMap,Long projectTemplateId,Long projectId,Long userId) throws Exception{
		JSONArray inputData = new JSONArray();
		if(taskMap!=null){
			String reqPath = "project_templates/"+projectTemplateId+"/task_template_dependencies";
			JSONObject listInfo = new JSONObject().put("row_count", 100L);
			APIRequest req = SDPAPIUtil.invokeListAPICall("project_task_template_dependency", listInfo, reqPath, userId, true, false);
			if(SDPAPIUtil.isAPICallSuccessfull(req)){
				// The list call's data holds the dependency rows as JSONObjects, and each is cast
				// to the template dependency bean to read its ids.
				JSONObject[] resultArray = (JSONObject[])req.er.getData();
				if(resultArray!=null && resultArray.length >0){
					// The path is repointed at the target project only when there are rows, so
					// nothing is posted when the template has no dependencies.
					reqPath = "projects/"+projectId+"/task_dependencies";
					for(JSONObject depJSON : resultArray){
						TaskTemplateDependencyBean bean = (TaskTemplateDependencyBean) depJSON;
						JSONObject parentTask = new JSONObject().put("id",taskMap.get(bean.getParentTaskTemplateId()));
						JSONObject childTask = new JSONObject().put("id",taskMap.get(bean.getChildTaskTemplateId()));
						inputData.put(new JSONObject().put("parent_task", parentTask).put("child_task", childTask));
					}
					SDPAPIUtil.invokeBulkAddAPI("task_dependency", reqPath, inputData, userId, true, false, true, false,null,false,false);
				}
			}
		}
	}
	
	/**
	 * Throws SDPAPIException with code 4001 unless the pair may be linked. Both tasks are required
	 * and must differ. They must belong to the same entity record, or to the same project for
	 * project and milestone tasks, and release tasks must share a stage. checkCyclicDependency
	 * must return false. Finally, an in-progress parent cannot take a child whose status is not in
	 * progress.
	 */
	public void validateTaskDependencyMarking(TaskBean parentTask, TaskBean childTask) throws Exception {
		if (parentTask != null && childTask != null) {
			String invalidMsgKey = "sdp.invalid.dependency.msg";
			String parentEntity = parentTask.getAssociatedEntityName();
			String childEntity = childTask.getAssociatedEntityName();
			Long parentEntityId = parentTask.getAssociatedEntityId();
			Long childEntityId = childTask.getAssociatedEntityId();
			Boolean isSameProject = false;
			
			if (parentTask.getId().equals(childTask.getId())) {
				throw new SDPAPIException(invalidMsgKey,null,4001,(String)null);
			}
			//a task cannot depend on itself
			
			if ((parentEntity.equals("project") || parentEntity.equals("milestone")) && (childEntity.equals("project") || childEntity.equals("milestone"))) {
				// Project and milestone tasks are compared by their project. When they share one,
				// both sides are treated as project, so a milestone task can depend on a project
				// task, or on a task in another milestone, of that project.
				parentEntityId = parentTask.getReferEntityID("project");
				childEntityId = childTask.getReferEntityID("project");
				if (!parentEntityId.equals(childEntityId)) {
					throw new SDPAPIException(invalidMsgKey,null,4001,(String)null);
				}
				childEntity = "project";
				parentEntity = "project";
				isSameProject = true;
			}
			//for milestone and project same project dependency marking is allowed
			Boolean isReleaseStageDifferent = parentEntity.equals("release") ? (!parentTask.getJSONObject("stage").get("id").equals(childTask.getJSONObject("stage").get("id"))) : Boolean.FALSE;	
	
			// For release tasks the stage ids are also compared, and tasks in different stages are
			// rejected here. The cycle check that follows gets project and the project id when the
			// rewrite above applied.
			if (parentEntity.equals(childEntity)  && (isSameProject || parentEntityId.equals(childEntityId)) && !isReleaseStageDifferent) {
				//Both task belongs to same entity
				if (checkCyclicDependency(parentTask.getId(), childTask.getId(), parentEntity, parentEntityId)) {
					//Not allow cyclic dependency marking
					throw new SDPAPIException(invalidMsgKey,null,4001,(String)null);
				}
				
				// The status beans are fetched only to compare their in_progress flags.
				JSONObject parentTaskStatus = SDPAPIUtil.getEntityBeanObject("status",parentTask.getStatusId());
				JSONObject childTaskStatus = SDPAPIUtil.getEntityBeanObject("status",childTask.getStatusId());

				// The specific message is used only for an in-progress parent with a child that is
				// not in progress; every other status pair passes.
				if ((parentTaskStatus.get("in_progress").equals(Boolean.TRUE)) && (childTaskStatus.get("in_progress").equals(Boolean.FALSE))) {
					throw new SDPAPIException("sdp.tasks.parentchild.cannotmark.infomsg",4001);
				}
			}
			else {
				throw new SDPAPIException(invalidMsgKey,null,4001,(String)null);
			}
		}
		else {
			throw new SDPAPIException(4001);
		}
	}
	
	/**
	 * Uses the module's own dependency table, whose rows pair TASKID with CHILD_TASKID.
	 * getDepndencyHierarchy fills taskHierarchy starting from parentTaskId. Then every
	 * CHILD_TASKID of the rows whose TASKID is parentTaskId is added, unless it is already
	 * present. The result is true when childTaskId appears among the collected ids.
	 */
	public boolean checkCyclicDependency(Long parentTaskId, Long childTaskId, String module, Long moduleId) throws Exception{
		String tableName = TaskDependencyUtils.getInstance().getDependencyTableForModule(module);
		// Index 0 is the table, index 1 the column read into the hierarchy, and index 2 the column
		// matched against parentTaskId.
		String[] columnDetails = {tableName, "CHILD_TASKID", "TASKID"};

		// entity specific dependency table is used
		DataObject dob = TaskDependencyUtils.getInstance().getTaskDependencyDO(module, moduleId);
		ArrayList<Long> taskHierarchy = new ArrayList();
		// Recursively adding entities till the taskHierarchy is established
		TaskDependencyUtils
				.getInstance().getDepndencyHierarchy(parentTaskId, taskHierarchy, columnDetails, dob);
		Criteria crit = new Criteria(Column.getColumn(columnDetails[0], columnDetails[2]),
				parentTaskId, QueryConstants.EQUAL);
		Iterator<Row> iterator = dob.getRows(columnDetails[0], crit);
		while (iterator.hasNext()) {
			Row row = iterator.next();
			if (!taskHierarchy.contains(row.getLong(columnDetails[1]))) {
				taskHierarchy.add(row.getLong(columnDetails[1]));
			}
		}

		return taskHierarchy.contains(childTaskId);
	}
	
	/**
	 * Fills a task's dependencies field. On the first call for a request it lists every dependency
	 * where parent_task or child_task is in ids, one page of 100 at a time, and caches the result
	 * as the request value DependencyDetails. Later calls reuse that map without querying, so ids
	 * passed to them are not looked up. A task with no entry gets an empty array.
	 */
	public static void addDependencyDetails(APIRequest apiRequest,List<Long> ids,EntityBeanObject entityJSON) throws Exception{
		Map<Long, JSONArray> map = (Map<Long, JSONArray>) apiRequest.getTransientValue("DependencyDetails");
		if(map==null){
			map = new HashMap<>();
			JSONObject parentRule = new JSONObject().put("field","parent_task").put("condition","in").put("values",ids.toArray());
			// Nesting the child rule under the parent rule with logical_operator or gives
			// parent_task in ids or child_task in ids.
			JSONObject childRule = new JSONObject().put("field","child_task").put("condition","in").put("values",ids.toArray()).put("logical_operator","or");
			parentRule.put("children",new JSONArray().put(childRule));
			JSONArray search_criteria = new JSONArray().put(parentRule);
			JSONObject list_info = new JSONObject().put("row_count",100).put("start_index",1);
			
			boolean hasMoreRows = false;		
			do {
				Long grandParentId = null;
				// Milestone task lists also need the project id, which comes from the grandparent
				// in the navigation info.
				if(apiRequest.reqPath.contains("milestone")) {
					grandParentId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				}
				String reqPath = TaskUtil.getTaskListUrl(apiRequest.navigationInfo.getParentEntity().getName(),apiRequest.navigationInfo.getParentId(),grandParentId)+"/task_dependencies";
				JSONObject inputData = new JSONObject().put("list_info", list_info);
				inputData.put("search_criteria", search_criteria);
				APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("task_dependency", inputData, null,reqPath, null, apiRequest.userId, true,false,null,null,null,true);

				if(SDPAPIUtil.isAPICallSuccessfull(resultRequest)){
					JSONObject resultJSON = resultRequest.result.getResultJSON(EntityOperation.GET);
					JSONArray resultArray = resultJSON.optJSONArray("task_dependencies");
					for(int i=0;i<resultArray.length();i++){
						TaskDependencyBean dependencyBean = (TaskDependencyBean) EntityBeanObject.getNewBeanObject(Entity.getByName("task_dependency"),resultArray.getJSONObject(i));
						if (!map.containsKey(dependencyBean.getParentTaskId())) {
							map.put(dependencyBean.getParentTaskId(), new JSONArray());
						}
						if (!map.containsKey(dependencyBean.getChildTaskId())) {
							map.put(dependencyBean.getChildTaskId(), new JSONArray());
						}
						// Filing the bean under both ids lets each task see dependencies where it
						// is either the parent or the child.
						map.get(dependencyBean.getParentTaskId()).put(dependencyBean);
						map.get(dependencyBean.getChildTaskId()).put(dependencyBean);
					}
					JSONObject listInfo = resultJSON.getJSONObject("list_info");
					hasMoreRows = listInfo.optBoolean("has_more_rows");
					// start_index advances by the count just returned: starting at 1, a full page
					// of 100 moves it to 101 for the next call.
					list_info.put("start_index", list_info.getInt("start_index")+listInfo.optInt("row_count"));
				}
			}while(hasMoreRows);
			apiRequest.setTransientValue("DependencyDetails", map);
		}
		Long taskId = entityJSON.getId();
		entityJSON.put("dependencies",map.getOrDefault(taskId, new JSONArray()));
	}
	
	/**
	 * Turns the diagram image posted as a data URI into a document that carries a header with the
	 * date, exporting user, entity, title and style sheet, and writes it as an attachment. Because
	 * the method is synchronized on the shared instance, exports run one at a time. For entity
	 * project, entityid 42 and exportType PDF the file name is TaskDependencies_project_42_
	 * followed by the date and .pdf, and any other export type ends it in .png.
	 */
	public synchronized  void exportTaskDependency(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String date = ServiceDeskUtil.getTimeAsString(userId, System.currentTimeMillis(),"-");
		String exportedBy = ServiceDeskUtil.getInstance().getUserName(userId);
		String entity = request.getParameter("entity");
		String entityid = request.getParameter("entityid");
		String subEntity = request.getParameter("subEntity");
		Float imageWidth = Float.parseFloat(request.getParameter("imageWidth"));
		Float imageHeight = Float.parseFloat(request.getParameter("imageHeight"));
		String fileType = request.getParameter("exportType").toLowerCase().equals("pdf")? "pdf" : "png";
		String fileName = "TaskDependencies"+"_"+entity+"_"+entityid+"_"+date+"."+fileType;
		String title = XSSEncoder.getInstance().decodeHTML(request.getParameter("entityTitle"));
		JSONObject headerData = new JSONObject();	
		
		headerData.put("date", date);
		headerData.put("exportedBy", exportedBy);
		// Template entities get a translated label, and any other entity uses the display name of
		// the field named after it on its task entity.
		if("request_template".equals(entity)) {
			entity = SDPAPIUtil.getI18NString("common.request.templates");
		}
		else if("project_template".equals(entity)) {
			entity = SDPAPIUtil.getI18NString("project.template");
		}
		else if("milestone_template".equals(entity)) {
			entity = SDPAPIUtil.getI18NString("sdp.admin.milestonetemplate");
		}
		else {
			entity = TaskUtil.getTaskEntity(Entity.getByName(entity)).getFieldByName(entity).getDisplayValue();
		}
		headerData.put("entity", entity);
		headerData.put("entityid", entityid);
		headerData.put("subEntity", subEntity);
		headerData.put("title", title);
		headerData.put("styleSheet", "/svgrelationshipmap.css");
		// The MIME Base64 decoder accepts line breaks in the posted datauri. The decoded image,
		// its size and the header data then go to the PDF conversion.
		byte[] imageBytes = ExportUtil.convertToPdf(Base64.getMimeDecoder().decode(request.getParameter("datauri")),imageWidth,imageHeight,headerData);
		
		response.setHeader("Content-type", "application/pdf");
		response.setCharacterEncoding("UTF-8");
		// The content length is the byte count of the converted output and is set before any bytes
		// are written.
		response.setContentLength(imageBytes.length);
		// request values in the file name must not break out of the header
		response.setHeader("Content-disposition", "attachment; filename=\""+fileName.replaceAll("[\\r\\n\"]", "")+"\"");
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control", "max-age=0");
		// The stream is closed right after the single write.
		OutputStream outi = response.getOutputStream();
        outi.write(imageBytes);
        outi.close();
	}
}
