/*
 * Handles worklog entities in the v3 API by overriding steps of the default entity handler:
 * navigation, authorization, allowed values for the owner, metainfo, history and turning input
 * beans into data objects. modifyNavigationInfo rebuilds the path of a worklog reached by its ID
 * or under a project task, so later steps see the full task path. isAuthorized decides access from
 * the parent entity (request, problem, change or a task) and the operation, and handleOperation
 * reuses it for the get_time_spent and summary convenience operations. On add and edit,
 * convertToDO and updateDOForEdit first reconcile start, end and time spent, and then derive the
 * total charge from them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogHandler extends DefaultEntityHandler{

	public WorklogHandler(Entity entity){
		super(entity);
	}

	/**
	 * Returns the navigation, rebuilt only when one of the two cases below matches; in every other
	 * case the navigation passed in is returned as it is.
	 */
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		Entity currentParent = info.getParentEntity();
		if(entityId != null && !currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo() == null){ // worklog/{id} and REST -> /requests/{id}/worklogs.

			// A worklog fetched by ID whose parent is not a task and which has no grandparent is
			// moved under its task, if it has one. The path becomes parent path, parent ID, task
			// path, task ID and worklogs, so the task becomes the immediate parent and the
			// original parent becomes the grandparent.
			Long taskID = WorklogUtil.getInstance().getParentTaskID(entityId);
			if(taskID != null){
				info = SDPAPIUtil.getNavigationInfo(currentParent.getPath() + "/" + info.getParentId() + Entity.getByName("task").getPath() + "/" + taskID + "/worklogs");
			}

		}
		else if(currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo() != null && info.getGrandParentInfo().getParentEntity().getName().equals("project")){ // worklog/{id} and REST -> /projects/{id}/milestones/{milestone_id}/tasks/{task_id}/worklogs.

			// For a task under a project, the milestone is looked up from the task ID. With no
			// milestone, the navigation stays unchanged.
			Long milestoneID = WorklogUtil.getInstance().getParentMilestoneID(info.getParentId());
			if(milestoneID != null){
				NavigationInfo grandParentInfo = info.getGrandParentInfo();
				info = SDPAPIUtil.getNavigationInfo(grandParentInfo.getParentEntity().getPath() + "/"+grandParentInfo.getParentId()+
						 "/milestones/" + milestoneID + "/tasks/" + info.getParentId() + "/worklogs");
				
				// Only a list GET (no worklog ID) also stores the rebuilt navigation on the
				// current request, so the listing that follows uses the milestone path. Single
				// fetches and writes get it only as the return value.
				if (APIContext.getAPIRequest().operation == EntityOperation.GET && entityId == null) {
					APIContext.getAPIRequest().navigationInfo = info;
				}
			}

		}
		return info;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles , EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		boolean isAuthorized = true;
		// Imports and requests flagged to skip authorization are allowed before any parent lookup.
		if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization){
			return isAuthorized;
		}
		Entity parentEntity = info.parentInfo.getParentEntity();
		String parent = parentEntity.getName();
		Long parentID = info.parentInfo.getParentId();
		// The operation to check starts as the original one and is replaced below for the listed
		// convenience operations, which are not adds or updates in themselves.
		EntityOperation operationToCheck = info.originalEntityOperation;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		List<String> authConvenienceOperations = Arrays.asList("allowed_values", "images", "get_time_spent", "metainfo", "allowed_values_for_fields");
		if(convenienceOperationName != null && authConvenienceOperations.contains(convenienceOperationName)){
			List<String> invalidAllowedValueParams = Arrays.asList("created_by", "request", "problem", "change", "task");
			// allowed_values fails with 4007 when a parameter is given, or when the referring
			// field is one of the parent or creator fields.
			if(convenienceOperationName.equals("allowed_values") && (apiRequest.convenienceOperationParam != null || invalidAllowedValueParams.contains(apiRequest.navigationInfo.getRefField().getName()))){
				throw new SDPAPIException(4007); 
			}
			// allowed_values takes the navigation parent's ID and the others take the request's
			// entity ID; an ID means UPDATE, none means ADD. For example, get_time_spent with no
			// worklog ID is checked as ADD, and metainfo outside the form context is checked as
			// GET whatever the ID.
			Long entityID = convenienceOperationName.equals("allowed_values") ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId;
			operationToCheck = entityID != null ? EntityOperation.UPDATE : EntityOperation.ADD;
			if(convenienceOperationName.equals("metainfo") && (apiRequest.inputData.getContextParam() == null || !apiRequest.inputData.getContextParam().equals("form"))){
				operationToCheck = EntityOperation.GET;
			}
			// The MSP or SCP hook may map the operation to another one; in this class it returns
			// the operation unchanged.
			if(ServiceDeskUtil.isMSPOrSCP()){
				operationToCheck = checkAndGetOperationForMSPActions(apiRequest, operationToCheck);
			}
		}
		// Worklogs of requests and problems are denied to any user who is not a technician, for
		// every operation.
		if("request".equals(parent) || "problem".equals(parent)){
			if(!ServiceDeskUtil.getInstance().isTechnician())
			{
				return false;
			}
		}
		// For non-task parents the user must be able to view the parent record; task parents are
		// checked through the superclass's parent-permission path below.
		if(!parentEntity.isDescendantOf(Entity.getByName("base_task"))){ //task has its own logic to check
			if(!TaskScopeUtils.getInstance().userAllowedToViewEntity(parent, parentID)){
				return false;
			}
		}

		// Setting checkParent with GET makes the superclass check view permission on the parent
		// task rather than on the worklog.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task")) && operationToCheck == EntityOperation.GET){ //to check view permission on the parent task.
			info.checkParent = true;
			info.parentOpertionToCheck = EntityOperation.GET;
			isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
			if(!isAuthorized){
				return false;
			}

		}

		// Every write, including convenience operations mapped to ADD or UPDATE, needs edit rights
		// on the parent.
		if(operationToCheck != EntityOperation.GET){
			if (parent.equals("request")) {
				// An inactive request takes no worklog changes, as read from its stored
				// is_active_request value.
				if (!(boolean) SDPAPIUtil.getFieldValueFromDB(parent, parentID, "is_active_request")) {
					return false;
				}
				if (!apiRequest.isUserInRole("ModifyRequests")) {
					return false;
				}

				// For update and delete, the result comes from the creator or owner check and is
				// not returned yet, so the delete check below can still turn it false.
				if (operationToCheck != EntityOperation.ADD) { //NO I18N
					isAuthorized = isRequestModuleWorklogEditDeletable(info.oldBean, apiRequest);
				}
			} else if (parent.equals("problem")) {
				if (!apiRequest.isUserInRole("ModifyProblems")) {
					return false;
				}
			} else if (parent.equals("change")) {
				// For a change, the edit flag in the MAIN permission set for the Implementation
				// stage decides.
				HashMap<String, Hashtable> authVals = AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, parentID.toString(), AccessTheChange.getInstance().getStageId("Implementation"), apiRequest.userId);
				Hashtable<String, Boolean> mainVals = authVals.get("MAIN");
				if (!mainVals.get("edit")) {
					return false;
				}
			} else if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) { //to check global perm to update worklog in task.
				// A task parent needs update permission on the task itself.
				info.checkParent = true;
				info.parentOpertionToCheck = EntityOperation.UPDATE;
				isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
				if(!isAuthorized){
					return false;
				}
				// Worklogs of a task that sits under a request get the same creator or owner check
				// as request worklogs on update and delete.
				if(operationToCheck != EntityOperation.ADD && info.parentInfo.getGrandParentInfo() != null &&
						info.parentInfo.getGrandParentInfo().getParentEntity().getName().equals("request")) { //here associated entity should never be null. so no null chk
					isAuthorized = isRequestModuleWorklogEditDeletable(info.oldBean, apiRequest);
				}
			}
		}

		// A delete is refused when the worklog's timesheet no longer allows deletion, even if
		// every earlier check passed.
		if (operationToCheck == EntityOperation.DELETE) {
			WorklogBean bean = (WorklogBean)eob;

			if( !WorkLogUtil.getInstance().isAllowedToDeleteWorklog(eob.getId()) ){
				LOGGER.log(Level.SEVERE,"Cannot delete worklog as its associated timesheet has been submitted or approved.");
				isAuthorized = false;
			}
		}

		return isAuthorized;
	}

	/**
	 * Allows an edit or delete when the user holds DeletingOthersTimeEntry or is the worklog's
	 * creator or owner.
	 */
	private boolean isRequestModuleWorklogEditDeletable(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean allowForMSP =false;

		if(ServiceDeskUtil.getInstance().isMSPOrSCP() && apiRequest.entity.getName().equals("worklog_additional_cost_items")){
			allowForMSP =true;
		}
		// For worklog_additional_cost_items under MSP or SCP, or for any convenience operation,
		// the passed bean is replaced by the worklog fetched with an internal GET. The MSP case
		// and allowed_values take the ID from the navigation parent; other convenience operations
		// take the request's entity ID.
		if(allowForMSP || apiRequest.convenienceOperationName != null){
			Long entityid = allowForMSP ? apiRequest.navigationInfo.getParentId() :(apiRequest.convenienceOperationName.equals("allowed_values") ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId);
			APIRequest apiReq = SDPAPIUtil.invokeAPICall(entity.getName(), entityid, EntityOperation.GET, null, apiRequest.navigationInfo, true, null);
			eob = (EntityBeanObject)apiReq.result.er.getData();
		}
		// The IDs are read from the id inside the bean's created_by and owner objects and compared
		// with the request's user ID below.
		Long createdbyID = eob.optJSONObject("created_by").getLong("id"); //No I18N
		Long ownerID = eob.getJSONObject("owner").getLong("id");

		if (apiRequest.isUserInRole("DeletingOthersTimeEntry") || apiRequest.userId.equals(createdbyID) || apiRequest.userId.equals(ownerID)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		// Only the owner field gets extra criteria for its allowed values; every other referring
		// field keeps the criteria it came with.
		if("owner".equals(referringField.getName())){
			criteria = getCriteriaForOwner(criteria, apiRequest, (EntityBeanObject)referEntData);
		}
		return criteria;
	}

	private Criteria getCriteriaForOwner(Criteria baseCriteria, APIRequest apiRequest, EntityBeanObject referEntJSON) throws Exception{
		// Requests whose path starts with tasks offer the technicians of the user's sites, or all
		// technicians when the user has no site map. The result is ANDed with the base criteria
		// when there is one.
		if("tasks".equals(apiRequest.firstTokenInPath)){
			Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			Map<Long,String> techs = null;

			if(sites != null){
				techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(),false);
			}
			else {
				techs = HdServiceDeskUtil.getInstance().getAllTechnician();
			}
			ArrayList<Long> usersList = new ArrayList<Long>(techs.keySet());
			Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), usersList.toArray(), 8);
			criteria = baseCriteria == null ? criteria : baseCriteria.and(criteria);
			return criteria;
		}

		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// allowed_values sits one level deeper in the navigation, so it first steps up to the
		// grandparent; a task parent steps up once more, so parentEntity below names the record
		// above the task.
		if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")){
			navigationInfo = navigationInfo.getGrandParentInfo();
		}
		if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))){
			navigationInfo = navigationInfo.getGrandParentInfo();
		}
		Long parentEntityId =  navigationInfo.getParentId();
		String parentEntity = navigationInfo.getParentEntity().getName();
		if("project".equals(parentEntity) || "milestone".equals(parentEntity)){
			Long projectId;
			// A milestone's project is the ID of its grandparent; for a project, the parent ID is
			// used directly.
			if("milestone".equals(parentEntity)){ 
				projectId = navigationInfo.getGrandParentInfo().getParentId();
			}else{
				projectId= navigationInfo.getParentId();
			}

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			subQuery.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
			Criteria projectCrit = null;
			// A user with ViewAssociatedTasks on the project gets a subquery limited to their own
			// user ID; other users get the active members of this one project.
			if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)){
				projectCrit = new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0); //SDUser.USERID eq "apiRequest.userId"
			}else{
				projectCrit = new Criteria(new Column("ProjectMembers", "PROJECTID"), projectId, 0); //ProjectMembers.PROJECTID eq "projectId" so that it doest select members of all projects
				projectCrit = projectCrit.and(new Criteria(new Column("ProjectMembers", "ISACTIVE"), true, 0)); //only active project members
			}

			subQuery.setCriteria(projectCrit);
			DerivedColumn dc = new DerivedColumn("USERID", subQuery);
			// The owner must be an ACTIVE portal user whose SDUser ID is among the subquery's user
			// IDs. This branch returns without ANDing the base criteria.
			Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			crit = crit.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8));

			// When referring data is given, the choices narrow to that single user, found by ID or
			// else by a lookup of the name.
			if (referEntJSON != null) {
				Long userID = (referEntJSON.getId() != null ? referEntJSON.getId() :
						ServiceDeskUtil.getInstance().getUserIdForName(referEntJSON.getString("name")));
				crit = crit.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
			}
			return crit;
		}
		//SDUser.USERID in (inner query)
		Long siteId = (Long)SDPAPIUtil.getFieldValueFromDB(parentEntity, parentEntityId, "site");
		// For other parents, the owner must be mapped to the site stored on the parent record; for
		// example, a request on site 3 offers only users mapped to site 3. MDHSettings adds its
		// helpdesk criteria to the subquery.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		subQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		subQuery.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		subQuery.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
		subQuery.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
		subQuery.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("UserSiteMapping","SITEID"),siteId, 0);
		subQuery.setCriteria(crit);

		MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
		DerivedColumn dc = new DerivedColumn("USERID", subQuery);
		Criteria criteria = new Criteria(Column.getColumn("SDUser","USERID"), dc, 8);
		criteria = baseCriteria == null ? criteria : baseCriteria.and(criteria);
		return criteria;

	}

	/**
	 * Returns without doing anything, so this step removes no HTML content for a worklog.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest) throws Exception {
		return;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// When associated_entity is asked for, the four parent entity names are moved to the end
		// of the required fields. After this, all four are in the list whether or not they were
		// requested, and the list passed in is changed in place.
		List<String> fieldsReq = input.getRequiredFields();
		if(fieldsReq != null){
			//field name validation has not been performed here, so check what is passed in required fields.
			if(fieldsReq.contains("associated_entity")){
				List<String> parentEntities = Arrays.asList("task", "request", "problem", "change");
				fieldsReq.removeAll(parentEntities);
				fieldsReq.addAll(parentEntities); //moving the parent entity fields to the end of the list
			}
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}

	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		// Grandparent mapping is needed only when a grandparent exists and is neither a milestone
		// nor a project, for example a task under a request.
		if (navigationInfo.getGrandParentInfo() != null) {
			String gpName = navigationInfo.getGrandParentInfo().getParentEntity().toString();
			if (!gpName.equals("milestone") && !gpName.equals("project")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		// History goes to the parent only when the parent entity keeps both history and sub-entity
		// history.
		if(info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()){
			if(!entityIDMap.containsKey(entity)){
				// The map is copied before the worklog's ID is added under its entity name, so the
				// caller's map is not changed.
				Map tmp = new LinkedHashMap();
				tmp.putAll(entityIDMap);
				entityIDMap = tmp;
				entityIDMap.put(entity.getName(),(Long)id);
			}
			APIHandler handler = info.getParentEntity().getHandlerInstance();
			
			// Worklogs of tasks under a project or milestone write their history through the
			// project handler.
			if(info.getGrandParentInfo() != null &&  ("project".equals(info.getGrandParentInfo().getParentEntity().getName()) || "milestone".equals(info.getGrandParentInfo().getParentEntity().getName()))) {
				handler = Entity.getByName("project").getHandlerInstance();
			}
			
			// Adds and deletes are recorded as child operations named entity_operation, such as
			// worklog_add. Other operations go in as child updates carrying the field diffs, and
			// only a handler of the matching type records anything.
			if(operation.equals("add") || operation.equals("delete")){
				if(handler instanceof DefaultEntityHandler){
					((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName()+"_"+operation, desc, partialObj, childDO,entityIDMap);
				}
			}
			else if(handler instanceof PreDefaultEntityHandler){
				((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName()+"_"+operation, desc,historyDiffValues, childDO,entityIDMap, null);
			}
		}
	}

	public String getColumnNameForHistoryDiff(Field field) {
		// Dynamic fields use their display value; other fields use the column name with only its
		// first letter upper-case, so a column TIMESPENT becomes Timespent, the name getDiff looks
		// for.
		if(field.isDynamicField()){
			return field.getDisplayValue();
		}
		String columnName = field.getColumnName();
		columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();

		return columnName;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		// Replaces the first Timespent diff with one holding the display strings of the old and
		// new values. Breaking right after the list is changed means the iterator is not advanced
		// again.
		Iterator<FieldDiff> itr = historyDiffValues.iterator();
		while(itr.hasNext()){
			FieldDiff fieldDiff = itr.next();
			if(!"Timespent".equals(fieldDiff.getFieldOrColName())){
				continue;
			}
			Long oldValue = (Long)fieldDiff.getOldValue();
			String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, entity.getFieldByName("time_spent"));

			Long newValue = (Long)fieldDiff.getNewValue();
			String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, entity.getFieldByName("time_spent"));
			historyDiffValues.remove(fieldDiff);
			historyDiffValues.add(new FieldDiff("Timespent", oldDispValue, newDispValue));
			break;
		}
		return historyDiffValues;
	}

	@Override
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception{
		// Nothing is added without both beans or when the entity has no HTML fields.
		if(oldBean == null || newBean == null || !EntityFields.hasHtmlFields(entity)){
			return;
		}
		List<Field> fields = EntityFields.getHtmlFields(entity);
		for(Field field : fields){
			String oldVal = oldBean.optString(field);
			String newVal = newBean.optString(field);
			if(!oldVal.equals(newVal)){
				// Only fields whose string values differ are recorded, and empty strings become
				// null, so history shows a missing value rather than an empty one.
				oldVal = oldVal.equals("") ? null : oldVal;
				newVal = newVal.equals("") ? null : newVal;
				diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
			}
		}
	}

	@Override
	public APIResult handleOperation (APIRequest apiRequest) throws Exception{
		// get_time_spent works out time spent from the input's start and end times and saves
		// nothing.
		if("get_time_spent".equals(apiRequest.convenienceOperationName)){
			WorklogBean eob = (WorklogBean)apiRequest.inputData.getBeanObjectInInput();
			// A missing or null start or end fails with 4012 naming the field, and a start after
			// the end fails with 4001; equal times pass.
			if(!eob.has("start_time") || eob.get("start_time").equals(JSONObject.NULL) || eob.getStartTimeValue() == null){
				throw new SDPAPIException(4012, "start_time");
			}
			if(!eob.has("end_time") || eob.get("end_time").equals(JSONObject.NULL) ||  ((JSONObject)eob.get("end_time")).get("value").equals(null)){
				throw new SDPAPIException(4012, "end_time");
			}
			Long starttime = eob.getStartTimeValue();
			Long endtime = eob.getEndTimeValue();
			if(starttime > endtime){
				throw new SDPAPIException(4001, "start_time");
			}
			// The check runs as an ADD under the current navigation with no bean, and a refusal
			// raises 4002.
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
			if(!isAuthorized(info, null, null, apiRequest)){
				throw new SDPAPIException(4002);
			}

			Long parentSiteID = WorklogUtil.getInstance().getParentSiteID();
			// Time spent is the operational hours between start and end on the parent's site,
			// returned as the worklog's time_spent JSON.
			Long timeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(starttime, endtime, parentSiteID, false, false, false);
			JSONObject timeSpentJSON = eob.getTimeSpentJSON(timeSpent);
			JSONObject resultData = new JSONObject();
			resultData.put("time_spent", timeSpentJSON);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
			er.setData(resultData);
			return new APIResult(er);
		}
		else if("summary".equals(apiRequest.convenienceOperationName)){
			// summary needs view rights under the same navigation and returns WorklogUtil's
			// summary; every other operation goes to the default handler.
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.GET, apiRequest.navigationInfo, null, false);
			if(!isAuthorized(info, null, null, apiRequest)){
				throw new SDPAPIException(4002);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
			er.setData(WorklogUtil.getInstance().getSummary(apiRequest));
			return new APIResult(er);
		}
		else{
			return super.handleOperation(apiRequest);
		}

	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		WorklogBean eob = (WorklogBean)apiRequest.inputData.getCurrentBeanObject();
		// Order matters here: times are reconciled first, the owner is defaulted next, and the
		// total charge comes last, because it reads both the time spent and the owner.
		setTimeSpentOrTimes(eob);
		// A worklog added without an owner is the signed-in user's, as the form's default owner is.
		if(eob.isNull("owner")){
			eob.put("owner", EntityBeanUtil.getTempObject("user", apiRequest.userId));
		}
		setTotalCharge(eob);
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Edits also reconcile the times before the charge, but keep the owner as given.
		setTimeSpentOrTimes((WorklogBean)apiRequest.inputData.getCurrentBeanObject());
		setTotalCharge((WorklogBean)apiRequest.inputData.getCurrentBeanObject());
		super.updateDOForEdit(apiRequest, dobj);
	}

	/**
	 * The total charge is the owner's technician charge (the time spent in hours at the owner's
	 * cost per hour) plus the other charge.
	 */
	private void setTotalCharge(WorklogBean eob) throws Exception {
		// For example, 5,400,000 ms spent (1.5 h) at 20 per hour with other_charge 10 gives 1.5 ×
		// 20 + 10 = 40. No owner, no cost entry or a cost of the string null counts as 0 per hour,
		// and a missing time spent gives a technician charge of 0.
		Long timeSpent = eob.getTimeSpentValue();
		Object cost = eob.isNull("owner") ? null : HdServiceDeskUtil.getInstance().getAllTechniciansCost().get(String.valueOf(eob.getJSONObject("owner").getLong("id")));
		double costPerHour = (cost == null || "null".equals(cost)) ? 0 : Double.parseDouble(cost.toString());
		double techCharge = timeSpent == null ? 0 : (timeSpent / 3600000.0) * costPerHour;
		eob.put("total_charge", eob.optDouble("other_charge", 0) + techCharge);
	}

	/**
	 * As RequestOperationUtil.setWorkLogProperty does: a time spent given sets the end from the start
	 * (or the start from the end), else the time spent is worked out from the start and end.
	 */
	private void setTimeSpentOrTimes(WorklogBean eob) throws Exception {
		// A non-zero time spent given by the user wins: with a start it sets the end, otherwise
		// with an end it sets the start, and with both present the start is kept. Otherwise time
		// spent is recomputed only when both times exist and the user gave a start, an end or the
		// non-operational-hours flag, so an edit touching none of these keeps its stored value.
		Long startTime = eob.getStartTimeValue();
		Long endTime = eob.getEndTimeValue();
		Long timeSpent = eob.getTimeSpentValue();
		boolean includeNonOpHrs = eob.optBoolean("include_nonoperational_hours");
		WorklogUtil worklogUtil = WorklogUtil.getInstance();
		if(eob.isUserGivenField("time_spent") && timeSpent != null && timeSpent != 0){
			if(startTime != null){
				eob.setDateTimeValue("end_time", worklogUtil.calculateEndTime(startTime, timeSpent, includeNonOpHrs, worklogUtil.getParentSiteID()));
			}
			else if(endTime != null){
				eob.setDateTimeValue("start_time", worklogUtil.calculateStartTime(endTime, timeSpent, includeNonOpHrs, worklogUtil.getParentSiteID()));
			}
		}
		else if(startTime != null && endTime != null && (eob.isUserGivenField("start_time") || eob.isUserGivenField("end_time") || eob.isUserGivenField("include_nonoperational_hours"))){
			eob.setDateTimeValue("time_spent", worklogUtil.calculateTimeSpent(startTime, endTime, includeNonOpHrs, worklogUtil.getParentSiteID()));
		}
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		JSONObject description = fields.getJSONObject("description");
		// Descriptions are made non-searchable in every metainfo response.
		description.put("searchable",false);
		Boolean isAllowedToViewCostPerHour = CommonUtil.getInstance().isAllowedToViewCostPerHour();
		// These flags start true, so both fields are dropped unless the form checks below clear
		// the flags; outside the form context both fields are always removed.
		Boolean removeAddWorkogForLinkedReq = true;
		Boolean removeMarkFirstRespForRequest = true;
		if(apiRequest.inputData.getContextParam() != null && apiRequest.inputData.getContextParam().equals("form")){
			// Users who may view cost per hour get a read-only double field, cost_per_hour, in the
			// form.
			if(isAllowedToViewCostPerHour){
				JSONObject cost_per_hour = new JSONObject();
				cost_per_hour.put("read_only", true);
				cost_per_hour.put("type", "double");
				cost_per_hour.put("display_name",ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.requests.requestcost.addnewperhourcost"));
				cost_per_hour.put("partial_field", false);
				cost_per_hour.put("searchable",false);
				fields.put("cost_per_hour", cost_per_hour);
			}

			NavigationInfo parentInfo = apiRequest.navigationInfo;
			if(parentInfo.getParentEntity().getName().equals("request")){
				// Only a new worklog (no entity ID) on a request checks for linked requests;
				// add_time_for_linked_requests stays when at least one is linked. A failure is
				// logged, and the field is then removed.
				if(APIContext.getAPIRequest().entityId == null) {
					try {
						APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation(
								"request", parentInfo.getParentId(), parentInfo.toString(), EntityOperation.GET,
								null, APIContext.getAPIRequest().userId,
								"link_requests", null,
								true, true, false, false, null, false);
						JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
						if (linkedReqArr.length != 0) {
							removeAddWorkogForLinkedReq = false;
						}
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE,e.getMessage(), e);
					}
				}
				try{
					// mark_first_response stays only when the Request global config
					// Respondedtime_Through_WorkLog is true and the request has no responded_time
					// yet. Errors are logged and leave the field removed.
					if(GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog","Request").equalsIgnoreCase("true")) {
						APIRequest apiReq = SDPAPIUtil.invokeGetAPI("request", parentInfo.getParentId(), null, null, true, true, false, null);
						JSONObject reqObj = (JSONObject)apiReq.result.er.getData();
						if(!reqObj.has("responded_time")) {
							removeMarkFirstRespForRequest = false;
						}
					}
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,e.getMessage(), e);
				}
			}
			// The form's owner field gets its default value from WorklogUtil.
			WorklogUtil.getInstance().addDefaultValueForOwner(apiRequest,fields.getJSONObject("owner"));
		}
		// Cost fields are hidden in every context from users not allowed to view cost per hour.
		if(!isAllowedToViewCostPerHour) {
			fields.remove("owner_cost");
			fields.remove("total_cost");
		}
		if(removeAddWorkogForLinkedReq) {
			fields.remove("add_time_for_linked_requests");
		}
		if(removeMarkFirstRespForRequest) {
			fields.remove("mark_first_response");
		}
		return metaInfo;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo){
		// Parent reference fields and associated_entity are never listed. The form also hides
		// creation data, task and id, while other contexts hide include_nonoperational_hours, and
		// a field must also pass the superclass check.
		List excludeFields = new ArrayList<>(Arrays.asList("request", "associated_entity", "change", "release", "problem"));
		if(inputData.getContextParam() != null && inputData.getContextParam().equals("form")){
			excludeFields.add("created_time");
			excludeFields.add("created_by");
			excludeFields.add("task");
			excludeFields.add("id");
		}else{
			excludeFields.add("include_nonoperational_hours");
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && 
				!excludeFields.contains(field.getName());
	}
	
    /**
     * Returns the operation unchanged; a subclass can override it to pick another operation for
     * MSP or SCP convenience actions.
     */
    protected EntityOperation checkAndGetOperationForMSPActions(APIRequest apiRequest, EntityOperation operation) {
        return operation;
    }
}
