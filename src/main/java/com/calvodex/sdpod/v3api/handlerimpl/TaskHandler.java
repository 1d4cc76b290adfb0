/*
 * Adapts the generic entity handler to tasks that hang off a parent (request, change, problem,
 * release, project, milestone, or none for general tasks). It checks access per parent module and
 * operation, then records history, sending project and milestone tasks to the project history
 * tables and into the parent's history. It also trims list-view and form metadata, runs the
 * convenience operations (trigger, organize, close, mark, assign, upload), and scopes, sorts and
 * filters task lists. Per-request state travels through the current APIRequest in APIContext:
 * getEntityDO stores the owner and group as transient values, and getDiff reads the
 * "removeFieldForAssignMark" transient value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHandler extends DefaultEntityHandler {
	public TaskHandler(Entity entity)
	{
		super(entity);
		loadUnimportableImportFields();
	}

	private static void loadUnimportableImportFields() {
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Checks run only for client calls that are neither imports nor flagged to skip
		// authorization; any other request is allowed outright.
		if(apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			final HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, this.entity, eob);
			Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
			Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
			String parentName = (String) map.get("parentName");
			NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
			Long parentId = (Long) map.get("parentId");
			EntityOperation operation = (EntityOperation) map.get("operation");
			// Problem tasks are closed to non-technicians for every operation, before any scope
			// check.
			if ("problem".equals(parentName) && !ServiceDeskUtil.getInstance().isTechnician()) {
				return false;
			}
			if (parentName.equals("request")) {
				// A requester may only list request tasks, and only when the task scope lets
				// requesters view tasks of that request. A technician may change tasks only while
				// the request is active; GET skips that check.
				if (!ServiceDeskUtil.getInstance().isTechnician()) {
					return authInfo != null && authInfo.isGetList && TaskScopeUtils.getInstance().canRequesterViewTasks(navigationInfo.getEntityIdInPath(parentName));
				} else if (!operation.equals(EntityOperation.GET) && !(Boolean) SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "is_active_request")) {
					return false;
				}
			}
			boolean permission = false;
			// ADD and DELETE return their verdict at once. GET and UPDATE only set permission, so
			// a refusal can still be overturned by the fallbacks below.
			switch (operation) {
				case GET:
					permission = TaskScopeUtils.userAllowedToViewEntity(parentName, parentId);
					break;
				case ADD:
					return TaskScopeUtils.getInstance().isAllowedToAddTask(parentName, parentId);
				case UPDATE:
					permission = TaskScopeUtils.userAllowedToViewEntity(parentName, parentId) && TaskScopeUtils.getInstance().isAllowedToEditTask(parentName, parentId, null, taskGroup, taskOwner, null);
					break;
				case DELETE:
					return TaskScopeUtils.getInstance().isAllowedToDeleteTask(parentName, parentId, null, taskGroup, taskOwner, null);
			}
			// A general task has no parent to view: it is seen as the task pages see it, and a list of
			// them is scoped in applyScopingRulesForSelectQuery.
			if (!permission && parentName.equals("general")) {
				// A null bean means a list call, which is allowed here. For a single task, access
				// is granted when the scope criteria leave its loaded data object non-empty.
				return eob == null || !TaskScopeUtils.getInstance().applyTaskDetailsScopeCriteria(getEntityDO(eob.getId())).isEmpty();
			}
			if (!permission && (parentName.equals("request") || parentName.equals("change") || parentName.equals("problem") || parentName.equals("release"))) {
				// Fallback for module tasks: a task held by a group with no owner is open to any
				// technician of that group's queue; otherwise only the owner passes. An ownerless,
				// groupless task therefore fails, because userId never equals null.
				if (taskGroup != null && taskOwner == null) {
					return HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) != null;
				} else {
					return apiRequest.userId.equals(taskOwner);
				}
			}
			return permission;
		}
		return true;
	}

	/**
	 * True only when the navigation path has a level above the immediate parent.
	 */
	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo){
		return navigationInfo.getGrandParentInfo()!=null;
	}

	/**
	 * Wraps the task's partial data under the entity name, for example {"task": {...}} when the
	 * entity is named "task".
	 */
	protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
		JSONObject additionalInfo = new JSONObject();
		return additionalInfo.put(entity.getName(),getPartialData(entityId));
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo ninfo, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Tasks under a project or milestone skip the generic history write and only compute the
		// field diff. Their history is written into the project's history by
		// propagateHistoryToParent.
		boolean handleHistory = true;
		List<FieldDiff> historyDiffValues;
		if (ninfo != null) {
			String parent = ninfo.getParentEntity().getName();
			handleHistory = !"project".equals(parent) && !"milestone".equals(parent);
		}

		if((TaskUtil.getInstance().isHistoryTobeSkipped(entity, operation, olddo, newdo))) {
			handleHistory=false;
		}
		// The operation may be renamed to an assign or pickup form before it is recorded, so the
		// stored history reflects who took the task.
		operation = TaskUtil.getInstance().checkAssignOrPickup(operation, newBean, oldBean, newdo);
		if (handleHistory) {
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, ninfo, oldBean, newBean);
		} else {
			// Even without a history entry, the diff is built, including changes to HTML fields,
			// and returned to the caller.
			historyDiffValues=getDiff(olddo,newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
			return historyDiffValues;
		}
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo ninfo, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Runs only when the parent entity keeps history and also wants history of its
		// sub-entities.
		if(ninfo!= null && ninfo.getParentEntity() != null &&  ninfo.getParentEntity().isHistoryNeeded() && ninfo.getParentEntity().isSubEntityHistoryNeeded()){
			if(!entityIDMap.containsKey(entity)){
				// The map is copied into a new LinkedHashMap before this task's id is added, so
				// the caller's map is left unchanged and insertion order is kept.
				Map tmp = new LinkedHashMap();
				tmp.putAll(entityIDMap);
				entityIDMap = tmp;
				entityIDMap.put(entity.getName(), (Long)id);
			}
			// The old bean comes from the request's authInfo when present. The assign/pickup check
			// then compares it with the bean being written.
			EntityBeanObject oldBean=null;
			if(APIContext.getAPIRequest().authInfo!=null)
			{
				 oldBean=APIContext.getAPIRequest().authInfo.oldBean;
			}
			operation=TaskUtil.getInstance().checkAssignOrPickup(operation,APIContext.getAPIRequest().inputData.getCurrentBeanObject(), oldBean, childDO);
			String transfomedOperationName=getOperationNameForHistory(entity, operation,entityIDMap);
			APIHandler handler = (APIHandler)ninfo.getParentEntity().getHandlerInstance();
			// Milestones have no handler of their own for this purpose, so their history goes to
			// the project handler.
			if("milestone".equals(ninfo.getParentEntity().toString())){
				handler = (APIHandler)Entity.getByName("project").getHandlerInstance();
			}
			// Adds and deletes become child-operation entries on the parent. Updates go to the
			// parent only when it is a project or milestone, and carry the field diffs; updates
			// under other parents add nothing here.
			if(operation.equals("add") || operation.equals("delete")){
				if(handler instanceof DefaultEntityHandler){
					((DefaultEntityHandler)handler).addHistoryForChildOperation(ninfo.getParentId(), entity, transfomedOperationName, desc, partialObj, childDO,entityIDMap);
				}
				
			}else{
				if(handler instanceof PreDefaultEntityHandler && ("project".equals(ninfo.getParentEntity().getName()) || "milestone".equals(ninfo.getParentEntity().getName()))){
					((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(ninfo.getParentId(), entity, transfomedOperationName, desc, historyDiffValues, childDO, entityIDMap, null);
				}
			}
		}
	}

	/**
	 * This method calls "transformOperationNameForHistory" method from TaskUtil.
	 * This will get the transformed operation name by checking whether it is associated with task entity.
	 */
	protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap){
		// Builds the verb used as the history key from the child entity and the ids in
		// entityIDMap. Entities that match none of the branches keep the operation unchanged.
		String entityName = entityObj.getName();
		String operationName = operation;
		if (entityObj.isDescendantOf(Entity.getByName("base_task"))) {
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			// Task entities get "task" appended to the transformed verb.
			operationName = operationName + "task";
		}
		else if("attachment".equals(entityName)){
			// Any operation containing "add" becomes "ADD", and anything else "DELETE". The result
			// is used only when a task id is in the map: "add" becomes "ADD_TaskAttachment".
			// Attachments outside tasks keep the operation as passed in, because operationName was
			// copied before this reassignment.
			operation = operation.contains("add") ? "ADD" : "DELETE";
			if(entityIDMap.containsKey("request_task") || entityIDMap.containsKey("change_task") || entityIDMap.containsKey("problem_task") || entityIDMap.containsKey("task") || entityIDMap.containsKey("release_task")){
				operationName = operation + "_TaskAttachment";
			}
		}
		else if(entityObj.isDescendantOf(Entity.getByName("worklog")) || "worklog".equals(entityName)){
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			Set<String> entities = entityIDMap.keySet();
			// "task" is appended once if any key in the map contains "task", such as
			// "request_task"; "worklog" always follows.
			for (Iterator<String> iterator = entities.iterator(); iterator.hasNext(); ) {
				String name = iterator.next();
				if(name.contains("task")){
					operationName = operationName + "task";
					break;
				}
			}
			operationName = operationName + "worklog";
		}
		else if("comment".equals(entityName)){
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			// Only this handler's own entity name triggers the "task" suffix for comments, not the
			// other task entity names.
			if(entityIDMap.containsKey(entity.getName())){
				operationName = operationName + "task";
			}
			operationName = operationName + "Comment";
		}
		return operationName;
	}

	/**
	 * All the columns which comes under task and comes under history diff need to be transformed.
	 */
	public String getColumnNameForHistoryDiff(Field field){
		// Converts a field to the column label stored in history diffs. Entities that match no
		// branch keep the raw column name.
		String entityName = field.getEntity().getName();
		String columnName= field.getColumnName();
		// Any entity whose name contains "task" maps its column through TaskUtil's
		// attribute-to-key table.
		if(entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		}
		else if("attachment".equals(entityName)){
			if ("ATTACHMENTNAME".equals(columnName)) {
				columnName = "FileName";
			}
		}
		else if(field.getEntity().isDescendantOf(Entity.getByName("worklog")) || "worklog".equals(entityName)){
			// Worklog columns are turned into capitalised words, for example "TIMESPENT" becomes
			// "Timespent". An empty column name would make substring throw.
			columnName = columnName.substring(0,1).toUpperCase() + columnName.substring(1).toLowerCase();
		}
		else if("comment".equals(entityName) && field.getName().equals("content")){
			columnName = "Comments";
		}
		return columnName;
	}

	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		// A null partial object gives an empty diff list rather than null.
		if (partialObj != null) {
			if(entityObj.isDescendantOf(Entity.getByName("worklog")) || "worklog".equals(entityObj.getName())){
				// The id is dropped from the partial object, and the raw time_spent number is
				// replaced by its display string before the generic diff is built.
				partialObj.remove("id");
				Long timeSpentValue = (Long) partialObj.opt("time_spent");
				partialObj.put("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
			}
			else if ("attachment".equals(partialObj.getEntityOrRelationName())){
				partialObj.remove("id");
			}
			else if ("task_dependency".equals(entityObj.getName())) {
				// A dependency is recorded as two diffs with no old value: its id and its title.
				// The generic diff is skipped, which is why addHistoryForChildOperation keeps the
				// id on task_dependency objects.
				List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
				fieldDiffs.add(new FieldDiff("DependencyId", null, partialObj.getId()));
				fieldDiffs.add(new FieldDiff("DependencyTitle", null, partialObj.getString("title")));
				return fieldDiffs;

			}
			return super.getHistoryDiffValuesForChildOperation(entityObj,partialObj,childDO);
		}else{
			return new ArrayList<FieldDiff>();
		}
	}

	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		List<String> neededFields = input.getRequiredFields();
		// Requesting estimated_effort also selects the hours, minutes and days fields alongside
		// it.
		if(neededFields != null && neededFields.contains("estimated_effort")){
			addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "hours"));
			addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "minutes"));
			addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "days"));
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		String fieldName = referringField.getName();
		String operationName = apiRequest.convenienceOperationName;
		// Only the allowed_values convenience call is narrowed. It scopes owner and group choices
		// against the grandparent level of the path; every other field and call gets the criteria
		// back unchanged.
		if(operationName != null && operationName.equals("allowed_values")){
			navigationInfo = navigationInfo.getGrandParentInfo();
			if("owner".equals(fieldName) || "marked_owner".equals(fieldName)){
				return TaskUtil.getInstance().getCriteriaForOwner(cri, referringEntityId, referringField, apiRequest, navigationInfo, true, null);
			}
			else if ("group".equals(fieldName) || "marked_group".equals(fieldName)) {
				return TaskUtil.getInstance().getCriteriaForGroup(cri, apiRequest, navigationInfo, null);
			}
		}
		return cri;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo) {
		JSONObject inputJson = inputData.getInputJSON();
		if (inputJson != null) {
			// The "for" value "list_view_filter" selects a separate filter-field list, with its
			// own exceptions.
			String forStr = inputJson.optString("for");
			if ("list_view_filter".equals(forStr)) {
				try {
					//To exclude Site in meta info if site is disabled
					if (field.getName().equals("site") && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
						return false;
					}
				} catch (Exception ignored) {
				}
				List exceptions = Arrays.asList("request", "problem","project","milestone", "change", "release","id", "email_before","index","estimated_effort_days","estimated_effort_hours","estimated_effort_minutes","comments","worklogs","escalated","overdue","due_by_time","link","description");
				// Site is always kept in filter metadata unless the check above removed it. If the
				// site-enabled check throws, site is kept as well, since the exception is ignored.
				// Other fields need the base approval and must not be in the exceptions list.
				return field.getName().equals("site") || (super.includeFieldInMetainfo(field, inputData, parentInfo) && !exceptions.contains(field.getName()));
			}
		}
		ArrayList<String> removeFromMetaInfo = new ArrayList(Arrays.asList("request", "problem","project","milestone","change", "release","site","marked_group","marked_owner","overdue","email_before","associated_entity","link","template","comments","comment","estimated_effort_hours","due_by_time","estimated_effort_minutes","estimated_effort_days","created_date","task_type","estimated_effort_ms"));
		// The removal list depends on the parent. Under a project, index and group are hidden and
		// milestone is shown. Under a milestone, group is hidden. With no parent (general tasks),
		// index is hidden while associated_entity and link are shown.
		if(parentInfo != null){
			String viewName = parentInfo.getParentEntity().getName();
			if(viewName != null){
				if("project".equals(viewName)){
					removeFromMetaInfo.add("index");
					removeFromMetaInfo.add("group");
					removeFromMetaInfo.remove("milestone");
				}
				else if("milestone".equals(viewName)){
					removeFromMetaInfo.add("group");
				}
			}
		}
		else{
			removeFromMetaInfo.add("index");
			removeFromMetaInfo.remove("associated_entity");
			removeFromMetaInfo.remove("link");
		}
		return super.includeFieldInMetainfo(field,inputData,parentInfo) && !removeFromMetaInfo.contains(field.getName());
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		String parentEntityName = (navigationInfo != null) ? navigationInfo.getParentEntity().getName() : null;
		TaskUtil taskUtil = TaskUtil.getInstance();
		// Convenience names are handled only on UPDATE; every other request goes to the generic
		// handler at the end.
		if ((convenienceOperationName != null) && (apiRequest.operation.equals(EntityOperation.UPDATE))) {
            switch (convenienceOperationName) {
            case "trigger":
            	taskUtil.triggerTask(apiRequest, getInputIds(apiRequest));
                break;
            case "organize":
            	// Organize is refused for project tasks and for tasks with no parent, and needs
            	// the same authorization as a normal call; otherwise it fails with error 4002.
            	if(parentEntityName != null && !parentEntityName.equalsIgnoreCase("project") && isAuthorized(apiRequest.authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest)) {
            		return taskUtil.organizeTask(apiRequest);
            	}
            	throw new SDPAPIException(4002);
			case "close":
				// Close rewrites the request input to a single status field set to the
				// closed-status placeholder. It then falls through to the shared edit below,
				// applied to the same input ids.
				StatusBean statusBean = (StatusBean) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", apiRequest.entity.getFieldByName("status"),EntityOperation.UPDATE);
				JSONObject taskInputData = new JSONObject().put("status", statusBean);
				apiRequest.inputData = new InputData(taskInputData, apiRequest.entity, getInputIds(apiRequest), false);
				break;
			case "upload":
				// Upload is not treated as an edit, so the generic handler processes it.
				return super.handleOperation(apiRequest);
			case "mark":
			case "assign":
            }
            		// Trigger, close, mark, assign and any other UPDATE convenience name end here:
            		// the task is edited, and internal fields are removed from the result.
            		super.edit(apiRequest);
            		APIResult apiResult = new APIResult(apiRequest.er);
            		apiResult.removeInternalFields(apiRequest.entity);
                return apiResult;
            }
		return super.handleOperation(apiRequest);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo=super.getMetaInfoFor(apiRequest);
		// The fields object and its percentage_completion and estimated_effort entries must exist,
		// because JSONObject.get throws when a key is missing. The link field is optional.
		JSONObject fields = (JSONObject) metaInfo.get("fields");
		JSONObject percentage_completion = (JSONObject) fields.get("percentage_completion");
		JSONObject link= fields.optJSONObject("link");
		JSONObject estimated_effort = (JSONObject) fields.get("estimated_effort");
		percentage_completion = percentage_completion.put("searchable", false);
		estimated_effort = estimated_effort.put("searchable", false);
		if(link!=null)
		{
			link=link.put("searchable",false);
			link=link.put("sortable",false);
			fields.put("link",link);
		}
		fields.put("percentage_completion", percentage_completion);
		fields.put("estimated_effort", estimated_effort);
		return metaInfo;
	}

	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {

		// Project and milestone tasks read history from the ProjectHistory and ProjectHistoryDiff
		// tables. A null return for other parents, or with no navigation, leaves the caller on its
		// usual tables.
		if(navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project")
				|| navigationInfo.getParentEntity().getName().equals("milestone"))) {

			Map<String, String> historyTablesMap =  new HashMap<String, String>();

			historyTablesMap.put("historyDiffTable", "ProjectHistoryDiff");
			historyTablesMap.put("historyTable", "ProjectHistory");

			return historyTablesMap;
		}

		return null;
	}

	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {

		if(navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project")
				|| navigationInfo.getParentEntity().getName().equals("milestone"))){

			SelectQuery selectQuery = new SelectQueryImpl(new Table("ProjectHistory"));

			// ProjectHistory is joined to its diff rows on HISTORYID, and to the task table from
			// the entity's history foreign-key column to its identifier column.
			Join join1 = new Join("ProjectHistory", "ProjectHistoryDiff", new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, 1);
			Field field = EntityFields.getIdentifierField(entity);
			Join join2 = new Join("ProjectHistory", field.getTableName(), new String[] {entity.getHistoryFKCol()}, new String[] {field.getColumnName()}, 1);

			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);

			return selectQuery;
		}

		return super.buildHistorySelectQuery(tableList, navigationInfo);
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		if (histDiff != null) {
			// Diff field names are converted through the project history utility for this entity's
			// name; a null diff passes through as null.
			return ProjectHistoryUtils.getInstance().convertHistoryDiffFieldNames(histDiff, entity.getName());
		}

		return histDiff;
	}

	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObject, DataObject childDO,Map<String, Long> entityIDMap) throws Exception {

		// A null parent id records nothing.
		if (id != null) {
			if("attachment".equals(childEntity.getName())){
				APIRequest apiRequest = APIContext.getAPIRequest();
				// Attachments saved as a sub-request of an ADD get no separate history entry.
				if (apiRequest.isSubRequest()) {
					EntityOperation parentOperation = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation;
					if(parentOperation.equals(EntityOperation.ADD)) {
						return;
					}
				}
				NavigationInfo navigationInfo = apiRequest.navigationInfo;
				String parentName = null;
				// The module that owns the attachment is taken from the grandparent level when
				// there is one, otherwise from the parent. Project and milestone attachments are
				// then written through the project handler.
				if(navigationInfo != null && navigationInfo.getGrandParentInfo()!= null){
					parentName = navigationInfo.getGrandParentInfo().getParentEntity().getName();
				}
				else {
					parentName = navigationInfo.getParentEntity().getName();
				}
				if("project".equals(parentName) || "milestone".equals(parentName)){
					ProjectHandler handler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();
					handler.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO,entityIDMap);
				}else {
					super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
				}
			}
			else
			{
				// The id is stripped from every other child object, but task_dependency keeps it
				// because its history diff records the dependency id.
				if (!childEntity.getName().equals("task_dependency")) {
					childObject.remove("id");
				}
				super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO,entityIDMap);
			}
		}
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffList = super.getDiff(olddo, newdo);
		// Diffs with no name, and those on RemindBefore or DueByTime, are dropped, as is the field
		// named by the "removeFieldForAssignMark" transient value. When that value is unset,
		// String.valueOf gives "null", which matches only a field literally named "null".
		diffList.removeIf(diff -> {
			String fieldOrColName = diff.getFieldOrColName();
			String fieldName = String.valueOf(APIContext.getAPIRequest().getTransientValue("removeFieldForAssignMark"));
			return fieldOrColName == null || fieldOrColName.equals("RemindBefore") || fieldOrColName.equals("DueByTime") || fieldOrColName.equals(fieldName);
		});
		// Changes in the effort parts are reported as one estimated-effort diff when TaskUtil
		// finds any.
		FieldDiff estimatedEffortDiff = TaskUtil.getInstance().getEstimatedEffortDiff(olddo,newdo);
		if(estimatedEffortDiff != null) {
			diffList.add(estimatedEffortDiff);
		}
		return diffList;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		// When the request came through a reference field, the task's history entry is renamed
		// from the entity name to that field's singular name.
		if(navigationInfo!= null && navigationInfo.getRefField()!= null && historyJson.optJSONObject(entity.getName()) != null){
			historyJson.put(navigationInfo.getRefField().getSingularFieldName(), historyJson.remove(entity.getName()));
		}
		return historyJson;
	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		if (input.getSortField() != null || input.getSortFields() != null) {
			// Sorting by estimated_effort uses the stored TaskDetails.ESTIMATEDEFFORT column. This
			// applies only through the single sort field; multi-field sorts go to the base
			// handler.
			if (input.getSortField() != null && input.getSortField().equals("estimated_effort")) {
				query.addSortColumn(new SortColumn("TaskDetails", "ESTIMATEDEFFORT", input.isAscending()));
			}
			else {
				super.handleSortField(input, query);
			}
			// A second-level sort is added after either branch, but not when the request names no
			// sort at all.
			ProjectUtil.getInstance().addSecondLevelSort(entity, query);
		}
	}

	@Override
		public DataObject getEntityDO(Long id) throws Exception {
		DataObject dataObject = super.getEntityDO(id);
		// A non-empty data object is taken to hold a TaskDetails row. Its owner and group are
		// stored on the current request, and each load overwrites the values from the previous
		// one.
		if (!dataObject.isEmpty()) {
			Row taskRow = dataObject.getRow("TaskDetails");
			APIContext.getAPIRequest().setTransientValue("OwnerId", taskRow.get("OWNERID"));
			APIContext.getAPIRequest().setTransientValue("GroupId", taskRow.get("GROUPID"));
		}
		return dataObject;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// The top-level list is of the general tasks, as the home page's task list scopes them.
		if (navigationInfo == null) {
			// The existing criteria are kept and ANDed with MODULE = "general" and the
			// "HomeAllTasks" list criteria.
			query.setCriteria(andCriteria(query.getCriteria(), new Criteria(Column.getColumn("TaskDetails","MODULE"), "general", 0).and(TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null))));
			return;
		}
		String parentEntity = navigationInfo.getParentEntity().getName();
		// The parent's field on the task has the same name as the parent entity, for example
		// "change".
		Field parentField = entity.getFieldByName(parentEntity);
		// comparator 0 is an equality match
		Criteria criteria = new Criteria(Column.getColumn("TaskDetails","MODULE"), parentEntity, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(parentField.getTableName(),parentField.getColumnName()), navigationInfo.getParentId(), 0));
		// Unlike the top-level branch, this replaces any criteria already on the query. A change
		// with id 5 yields MODULE = "change" AND the change column = 5.
		query.setCriteria(criteria);
	}

	public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception
	{
		// Without a query there is nothing to build against, so null is returned.
		Criteria criteria = null;
		if(sq!=null)
		{
			criteria = getCriteria(rule, sq);
		}
		return criteria;
	}

	@Override
	public long getTotalCount(SelectQuery qry) throws SDPAPIException {
		return super.getTotalCount(qry);
	}
	
	@Override
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
		// Runs only with both beans present and when the entity has HTML fields. Each differing
		// field becomes one diff under its history column name.
		if(oldBean!=null && newBean!=null && EntityFields.hasHtmlFields(entity)) {
			List<Field> fields=EntityFields.getHtmlFields(entity);
			for(Field field:fields) {
				String oldVal=oldBean.optString(field);
				String newVal=newBean.optString(field);
				if(!oldVal.equals(newVal)) {
					// An empty string is recorded as null: an old value "" and a new value
					// "<p>x</p>" give a diff of (null, "<p>x</p>").
					oldVal=oldVal.equals("")?null:oldVal;
					newVal=newVal.equals("")?null:newVal;
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}
	}

	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		// The module passed in is ignored, and every filter is resolved as "task".
		return super.getCriteriaForFilter(filterBy, "task");
	}

}
