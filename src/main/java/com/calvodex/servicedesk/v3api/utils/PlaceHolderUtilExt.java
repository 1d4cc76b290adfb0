/*
 * Resolves placeholder values for a given Field, mostly status references, for the API layer. Each
 * method inspects the field's entity name or referenced entity, then builds a JSONArray of {id}
 * objects, a single JSONObject, an entity bean or a timestamp. Lookups go through the referenced
 * entity's DefaultEntityHandler, the status and approval utilities, global configuration, or a
 * list API call made as the current request's user. Most methods catch their own exceptions, log a
 * severe message and return null; getMyChanges instead returns the array built so far, getOLATimer
 * falls back to a zero-month offset, and getOpenStatus and getClosedStatus return null only when
 * no match is found.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtilExt extends PlaceHolderUtil{

	private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtilExt.class.getName());
	
	/**
	 * Chooses the pending set by module. Projects and milestones are pending while not completed,
	 * and task modules defer to TaskUtil when the task closing rules report "closed". Every other
	 * module uses the statuses flagged in_progress. A referenced entity whose handler is not a
	 * DefaultEntityHandler fails the cast and yields null.
	 */
	public Object getPendingStatuses(Field field) {
		String module = field.getEntity().getName();
		DefaultEntityHandler handler = null;
		JSONArray returnArr = null;
		try {
			handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if ("project".equals(module) || "milestone".equals(module)) {
				returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "completed");
			}
			else {
				if (module.endsWith("task") && "closed".equals(TaskUtils.getInstance().getTaskClosingRulesStatus())) {
					returnArr = TaskUtil.getInstance().getPendingStatuses(field);
				}
				else {
					returnArr = handler.getPartialData(new Boolean[] {Boolean.TRUE}, "in_progress");
				}
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Pending statuses");
			e.printStackTrace();
		}
		return returnArr;
	}
	
	/**
	 * Answers only for the request module when the referenced entity is status and an API request
	 * is bound to the current context; in every other case it returns null without querying.
	 */
	public Object getAllTimerRunningStatuses(Field field) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try {
			if ("request".equals(module) && field.getRefEntity().getName().equals("status")) {
				if (apiRequest != null) {
					JSONObject listInfo = new JSONObject();
					JSONObject inprogressCriteria = new JSONObject();
					JSONObject stopTimerCriteria = new JSONObject();
					JSONArray searchCriteriaArr = new JSONArray();
					
					//Checking for the InProgress Status Criteria 
					inprogressCriteria.put("field", "in_progress");
					inprogressCriteria.put("condition", "is");
					inprogressCriteria.put("value", true);
					inprogressCriteria.put("logical_operator", "and");
					searchCriteriaArr.put(inprogressCriteria);
					
					//Checking for the Timer stopped status 
					stopTimerCriteria.put("field", "stop_timer");
					stopTimerCriteria.put("condition", "is");
					stopTimerCriteria.put("value", false);
					stopTimerCriteria.put("logical_operator", "and");
					searchCriteriaArr.put(stopTimerCriteria);
					
					// Both criteria are joined with and, so only statuses that are in progress and
					// do not stop the timer are listed.
					listInfo.put("search_criteria",searchCriteriaArr);
					
					//Creating the request to fetch status as per the search criteria
					APIRequest apiStatusRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), null, null, null, apiRequest.userId, false, false,null , null, null,true);
					// A failed call leaves the result null, and the method then returns null.
					JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(apiStatusRequest) ? (JSONObject) apiStatusRequest.result.getResultJSON(EntityOperation.GET) : null;
					
					if (apiResultJson != null ) {
						returnArr = apiResultJson.getJSONArray("statuses");
					}
				}
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Pending statuses");
			e.printStackTrace();
		}
		return returnArr;
	}

	@Override
	public Object getCompletedStatuses(Field field) {
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if ("project".equals(module) || "milestone".equals(module)) {
				returnArr = handler.getPartialData(new Boolean[] {Boolean.TRUE}, "completed");
			}
			else if ("request".equals(module)) {
				returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "in_progress");
			}
			else if ("change".equals(module)) {
				// For changes the single completed status is the one named Completed within the
				// Close stage, wrapped as a one-element array of {id}.
				Long compID=
                        ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
				JSONObject tempObj=new JSONObject();
				tempObj.put("id",compID);
				returnArr = new JSONArray().put(tempObj);
			}
			else if (module.endsWith("task") && "closed".equals(TaskUtils.getInstance().getTaskClosingRulesStatus())) {
				// Task modules reuse the $(closed_status) placeholder through the API interface
				// implementation and keep only its id; a result that is not a JSONObject fails the
				// cast and ends in the catch.
				Object id = ((JSONObject) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).get("id");
				returnArr = new JSONArray().put(new JSONObject().put("id",id));
			}
			else {
				returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "in_progress");
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Completed statuses");
			e.printStackTrace();
		}
		
		return returnArr;
	}
	
	/**
	 * Returns one JSONObject, not an array. For changes it builds an {id} from the Canceled status
	 * of the Close stage; otherwise it uses the handler's single-value lookup on internal_name
	 * Canceled.
	 */
	public Object getCancelledStatus(Field field) {
		String module = field.getEntity().getName();
		JSONObject returnObj = null;
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if ("change".equals(module)) {
					// For Change module, the cancelled status is looked up in the Close stage
					Long temp=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
					returnObj = new JSONObject();
					returnObj.put("id", temp);
			}
			else {
				returnObj = (JSONObject)handler.getPartialData("Canceled", "internal_name");
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching cancelled statuses");
			e.printStackTrace();
		}
		
		return returnObj;
	}
	
	/**
	 * The field argument is not read; the id comes from the approval status named Approved, and a
	 * failure before the object is created returns null.
	 */
	public Object getApprovedStatus(Field field) {
		JSONObject tempObj = null;
		try {
			Long val = ApprovalUtil.getApprStatusId("Approved");
			tempObj = new JSONObject();
			tempObj.put("id", val);
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Approved status");
			e.printStackTrace();
		}
		
		return tempObj;
	}

	/**
	 * Same pattern as getApprovedStatus, keyed on the Pending Approval status name.
	 */
	public Object getUnApprovedStatus(Field field) {
		JSONObject tempObj = null;
		try {
			Long val = ApprovalUtil.getApprStatusId("Pending Approval");
			tempObj = new JSONObject();
			tempObj.put("id", val);
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Unapproved status");
			e.printStackTrace();
		}
		
		return tempObj;
	}

	/**
	 * Rejection maps to the approval status named Denied.
	 */
	public Object getRejectedStatus(Field field) {
		JSONObject tempObj = null;
		try {
			Long val = ApprovalUtil.getApprStatusId("Denied");
			tempObj = new JSONObject();
			tempObj.put("id", val);
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Denied/Rejected status");
			e.printStackTrace();
		}
		
		return tempObj;
	}

	/**
	 * Builds one bean of the referenced entity for each group of the logged-in technician, in list
	 * order. A null group list gives null, while an empty list gives an empty array.
	 */
	public Object getGroupsForUser(Field field) {
		JSONArray returnObj = null;
		try {
			Long userId = SDPAPIUtil.getLoggedInUser();
			ArrayList<Long> groupsList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
			if (groupsList != null) {
				returnObj = new JSONArray();
				Iterator<Long> groupsIterator = groupsList.iterator();
				while (groupsIterator.hasNext()) {
					Long id = groupsIterator.next();
					EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
					returnObj.put(bean);
				}
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching groups for the user");
			e.printStackTrace();
		}
		return returnObj;
	}
	
	@Override
	public Object getOpenStatus(Field field) {
		EntityBeanObject beanObject = null;
		String module = field.getEntity().getName();
		String fieldName="";
		if(module.equals("project") || module.equals("milestone") ||module.equals("project_template") || module.equals("milestone_template"))
        {
			fieldName="internal_name";
        }
        else{
			fieldName="internalname";
        }
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			JSONArray entityJSONArr = handler.getPartialData(new String[]{"Open"}, "internal_name");
			if (entityJSONArr.length() > 0) {
				beanObject = (EntityBeanObject) entityJSONArr.get(0);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Open status");
			e.printStackTrace();
		}
		
		return beanObject;
	}

	/**
	 * Same lookup as getOpenStatus for the record named Closed; the entity name is not consulted.
	 */
	public Object getClosedStatus(Field field) {
		EntityBeanObject beanObject = null;
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			JSONArray entityJSONArr = handler.getPartialData(new String[]{"Closed"}, "internal_name");
			if (entityJSONArr.length() > 0) {
				beanObject = (EntityBeanObject) entityJSONArr.get(0);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Closed status");
			e.printStackTrace();
		}
		
		return beanObject;
	}
	
	/**
	 * Returns a millisecond timestamp that many months before now. The count comes from
	 * TIME_PERIOD in OLA_VIOLATED_REQUESTS, with "12" as the default, so a value of 12 gives the
	 * current instant minus twelve months.
	 */
	public Object getOLATimer(Field field) {
		Integer time_period = 0;
		try {
			time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
		}
		catch (Exception ex) {
			LOGGER.severe("Error while fetching OLA Timer");
			ex.printStackTrace();
        }
		
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -time_period);
        
	    return calendar.getTimeInMillis();
	}
	
	/**
	 * Id of the OLA status named Violated, or null when the lookup throws.
	 */
	public Object getOLAStatusID(Field field) {
		Long OLAStatusId = null;
		try {
			OLAStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
			return OLAStatusId;
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching OLA statusId");
			e.printStackTrace();
			return null;
		}
	}

	public Object getOnholdStatus(Field field) {
		EntityBeanObject beanObject = null;
		String module = field.getEntity().getName();
		// Request statuses are matched on internal_name, and every other module on internalname.
		String fieldName = module.equals("request")?"internal_name":"internalname";

		try {
			// Unlike the other lookups, the handler is resolved through EntityLocator instead of
			// the referenced entity's own getHandlerInstance.
			DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
			JSONArray entityJSONArr = handler.getPartialData(new String[]{"Onhold"},fieldName);
			if (entityJSONArr.length() > 0) {
				beanObject = (EntityBeanObject) entityJSONArr.get(0);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching Onhold status");
			e.printStackTrace();
		}
		return beanObject;
	}
	
	/**
	 * Serves only the request module, wrapping the logged-in user's department as a one-element
	 * array of {id}; other modules get null.
	 */
	public Object getRequesterDepartment(Field field) {
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try {
			if ("request".equals(module)) {
				Long userId = SDPAPIUtil.getLoggedInUser();
				Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
				JSONObject tempObj = new JSONObject();
				tempObj.put("id", deptID);
				returnArr = new JSONArray().put(tempObj);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching requester departmentid");
			e.printStackTrace();
		}
		return returnArr;
	}

	public Object getRequesterSite(Field field) {
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try {
			if ("request".equals(module)) {
				Long userId = SDPAPIUtil.getLoggedInUser();
				Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
				// The site is derived in two steps, from user to department and from department to
				// site.
				Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
				JSONObject tempObj = new JSONObject();
				tempObj.put("id", siteID);
				returnArr = new JSONArray().put(tempObj);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching requester siteid");
			e.printStackTrace();
		}
		return returnArr;
	}

	/**
	 * Request-only variant of getUnApprovedStatus that wraps the Pending Approval id in a
	 * one-element array instead of returning the bare object.
	 */
	public Object getPendingApprovalStatus(Field field) {
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try {
			if ("request".equals(module)) {
				ApprovalUtil.getInstance();
				Long apprStatusId = ApprovalUtil.getApprStatusId("Pending Approval");
				JSONObject tempObj = new JSONObject();
				tempObj.put("id", apprStatusId);
				returnArr = new JSONArray().put(tempObj);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching pending approval statusid");
			e.printStackTrace();
		}
		return returnArr;
	}

	public Object getMyChanges(Field field) {
		JSONArray returnObj = new JSONArray();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			// The change ids tied to the current user come from CMQueryUtil's association
			// criteria, called with null and false arguments.
			Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null,null,null,false);
			sql.setCriteria(roleCrit);
			sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// Each CHANGEID becomes an {id} object; if the query or the iteration fails, the ids
			// collected so far are still returned.
			Iterator<Row> itr = dObj.getRows("ChangeDetails");
			while(itr.hasNext()) {
				JSONObject obj = new JSONObject();
				obj.put("id", itr.next().get("CHANGEID"));
				returnObj.put(obj);
			}
		}
		catch (Exception e) {
			LOGGER.severe("Error while fetching My Changes");
			e.printStackTrace();
		}

		return returnObj;
	}
}
