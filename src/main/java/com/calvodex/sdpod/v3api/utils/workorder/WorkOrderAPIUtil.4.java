package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	private HdServiceDeskUtil hdSdUtil = null;
	private static WorkOrderUtil woUtil = null;

	/**
	 * Returns the field names marked mandatory on the CloseRequest form, cached under
	 * "CLOSE_REQUEST_FIELDS" against Form_Customizer. If no field is mandatory, an empty list is
	 * cached and returned.
	 */
	public ArrayList getCloseMandatoryFields() throws Exception
	{
		logger.log(Level.FINE, "Inside getCloseMandatoryFields method");
		ArrayList mandFields = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("Form_Customizer");

		mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
		if(mandFields == null)
		{
			// Re-reads the cache inside the lock, so a list built by a thread that held the lock
			// first is reused instead of being queried and cached again.
			synchronized(this)
			{
				mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
				if(mandFields==null)
				{
					mandFields = new ArrayList();

					Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);

					Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, QueryConstants.EQUAL);

					closeReqCrit = closeReqCrit.and(mandCrit);

					DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
					ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);

					Iterator fcIter = crDO.getRows("Form_Customizer");
					while(fcIter.hasNext())
					{
						Row frow = (Row)fcIter.next();
						String fName = (String)frow.get("FIELD_NAME");

						// Template field keys are kept as they are. "requestType" becomes
						// "request_type" and "service" becomes "service_category", matched
						// case-insensitively. Every other name is added unchanged. A name found
						// among the template keys takes precedence over the renames.
						if(templateDefaultFields.contains(fName))
						{
							mandFields.add(fName);
						}
						else if ("requestType".equalsIgnoreCase(fName))
						{
							mandFields.add("request_type");
						}
						else if ("service".equalsIgnoreCase(fName))
						{
							mandFields.add("service_category");
						}
						else if ("timespent".equalsIgnoreCase(fName) || "tasks".equalsIgnoreCase(fName) || "checklists".equalsIgnoreCase(fName))
						{
							mandFields.add(fName);
						}
						else
						{
							mandFields.add(fName);
						}
					}

					CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);
				}
			}
		}

		return mandFields;
	}

	/**
	 * Looks up the alias among the two dynamic work order field tables. Returns null when the
	 * field data is unavailable or when the lookup throws.
	 */
	public Row getIncidentUDFRow(String aliasName)
	{
		try{
			String tableNames[] = {MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")};
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);

			Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, QueryConstants.IN);
			nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL));

			if(udfDO == null)
			{
				return null;
			}

			Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
			return udfRow;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception in getting incident udf Id : {0}",ex);
		}
		return null;
	}
	/**
	 * Marks the request as read only when it is unread and the user is its assigned technician.
	 * The read history entry is added only for GET requests.
	 */
	public void markIsRead(WorkOrder woBean, Long userID, APIRequest apiRequest) throws Exception
	{
		if(!woBean.getIsRead())
		{
			Long technicianID = woBean.getTechnicianID();
			
			if(technicianID != null && technicianID.equals(userID))
			{
				UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
				Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), QueryConstants.EQUAL);
				woUpdQuery.setCriteria(wosCriteria);
				woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
				
				DataAccessUtil.getInstance().update(woUpdQuery);
				
				if(apiRequest.operation == EntityOperation.GET)
				{
					WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, woBean.getWorkOrderID(), "READ", "ISREAD", "false", "true", null);
				}
			}
		}
	}
	/**
	 * On update with the remove flag set, the schedule is removed and no history is written.
	 * Otherwise history is built only for a new request, a newly added schedule, or a changed
	 * status, time or comment.
	 */
	protected void handleOnHoldScheduler(Object woID, DataObject woDO, DataObject oldWODO, Long userId, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception
	{
		logger.log(Level.INFO, "Inside handleOnHoldScheduler method");
		if(eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler())
		{
			woUtil.removeOnHoldSchedule((Long)woID);
		}
		else if(woDO.containsTable("ONHOLDSCHEDULER"))
		{
			boolean addOnHoldSchedulerHistory = false;

			Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
			Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
			Long date = (Long)onHoldSchedulerRow.get("SCHEDULEDTIME");
			String onHoldComments = (String)onHoldSchedulerRow.get("ONHOLDCOMMENTS");

			if(oldWODO == null)
			{
				addOnHoldSchedulerHistory = true;
			}
			else if(oldWODO.containsTable("ONHOLDSCHEDULER"))
			{
				Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
				Long oldStatusId = (Long)oldOnHoldSchedulerRow.get("CHANGESTATUSID") ;
				Long oldDate = (Long)oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
				String oldOnHoldComments = (String)oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");

				// Compares through String.valueOf, so two nulls count as equal ("null" against
				// "null"), while a null against a value counts as a change.
				if(!String.valueOf(oldStatusId).equals(String.valueOf(statusId)) || !String.valueOf(oldDate).equals(String.valueOf(date)) || !String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments)))
				{
					addOnHoldSchedulerHistory = true;
				}

			}
			else
			{
				addOnHoldSchedulerHistory = true;
			}
			if(addOnHoldSchedulerHistory)
			{
				String description = null;
				JSONObject descriptionJson = new JSONObject();
				Locale locale  = ResourcesUtil.getInstance().getLocale(userId);
				SDResourceBundle bnd = new SDResourceBundle(locale);
				// A schedule needs both a status and a time. If either is missing, the description
				// carries only the no-schedule message and any reason.
				if(statusId != null && date != null)
				{
					String statusName = SDUtil.getStatusInternalName(statusId, null);
					String userName = HdServiceDeskUtil.getInstance().getUserName(userId);

					descriptionJson.put("SCHEDULEDTIME", date);
					descriptionJson.put("USER", userName);
					descriptionJson.put("STATUS", statusName);
				}
				else
				{
					descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
				}

				if(onHoldComments != null)
				{
					descriptionJson.put("REASON", onHoldComments);
				}

				if(descriptionJson != null)
				{
					description = descriptionJson.toString();
				}

				Long operationTime = System.currentTimeMillis();

				if(eventType == EventType.ADD)
				{
					Long createdTime = (Long)woDO.getFirstValue("WorkOrder", "CREATEDTIME");
					// On add, the history time is one millisecond after the request's creation
					// time instead of the current time. For example, a creation time of 1000 gives
					// 1001.
					operationTime = createdTime + 1;
				}

				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = createWOHistoryRow(woID, userId, "ONHOLDSCHEDULE", operationTime, description);
				Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"), "DESCRIPTION", null, description);
				historyDO.addRow(historyRow);
				historyDO.addRow(historyDiffRow);

				// Nothing is persisted here. The history rows are merged into the transient
				// object's operation-specific history.
				woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
			}
		}
	}	
		protected void invokeTechAutoAssign(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, EventType eventType ) throws Exception
	{
		logger.log(Level.INFO, "Inside invokeTechAutoAssign method");

		boolean isTechAssignedByTAA = false;
		Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");

			Long templateId=(Long)woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			boolean assignTechIfApproved = getInstance().getAssignTechIfApprovedValue(templateId, woID, woDO);
			
			// The owner is read before auto-assignment runs. On update, a missing owner triggers
			// auto-assignment, and an existing owner only updates the last-assigned time.
			Long techIDBefTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
			
			
		// On add, non-catalog requests always go through auto-assignment. Catalog requests go
		// through it only when assignment is not held for approval and auto-assignment is enabled
		// for service requests. Otherwise a preset technician gets its last-assigned time updated.
		if(EventType.ADD.equals(eventType))
		{
			if(!isCatalogTemplate)
			{
					isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
			}
			else
			{
				if(!assignTechIfApproved)
				{
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests())
					{
						isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
					}else if(techIDBefTAA != null && (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()) ){
			          TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);			
		              }

				}
			}
		}
		else if(EventType.UPDATE.equals(eventType) && !woTransObj.getSkipTechAutoAssign())
		{
			// On update, auto-assignment runs only when there is no owner and the transient object
			// does not skip it. For catalog templates that assign after approval, it also waits
			// until the final approval status is approved.
			if(techIDBefTAA==null){
				if(!isCatalogTemplate)
				{
						isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
				}
				else{
				   
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
						Long finalStatus=null;
						finalStatus=RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
						logger.log(Level.FINE, "The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{templateId,assignTechIfApproved,finalStatus});
						if(assignTechIfApproved){
							if(MultiLevelApprovalUtil.approved.equals(finalStatus)){
								isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
							}
						}else{
							isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
						}
					}
				}
			
		 
	        }

			else if (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){

			//Use the old value of the owner field and update the lastassigned time
			Long oldOwnerID = (Long) woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
			// The original owner value from the row is compared with the current owner to decide
			// whether the last-assigned table is updated.
			if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)){
				//  Updating LAT Table 
				TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
			}
			logger.log(Level.INFO,"Updating LAT Table in Edit");
		
		}
		
		}
		logger.log(Level.INFO, "Technician assigned by TAA: "+isTechAssignedByTAA);

		// Setting the technician assignment value to WOTransObj

		woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
	}		
		/**
		 * When no owner is set, the category's owner is assigned only if that technician belongs
		 * to the request's site and differs from the previous technician. When a queue is present,
		 * the technician must also be a member of that queue.
		 */
		protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception
	{
		logger.log(Level.FINE, "Inside handleTechnicianAssignment method");
		WorkOrder woOldBean = woTransObj.getOldWOBean();
		Long oldTechID = EntityOperation.ADD.equals(operation) ? null : woOldBean.getTechnicianID();
		Long reqIDL = (Long)woDO.getFirstRow("WorkOrder").get("REQUESTERID");
		Row woRow = woDO.getFirstRow("WorkOrder");
		Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
		Long ownerID = (Long) wosRowNew.get("OWNERID");
		if(ownerID==null)
		{
			if(wosRowNew.get("CATEGORYID")!=null)
			{
				Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
				HashMap siteTechMap = (HashMap) hdSdUtil.getSiteTechnicianAsTree((Long) woRow.get("SITEID"),false);
				
				if(siteTechMap.containsKey(cat_ownerID) && !cat_ownerID.equals(oldTechID)){
					logger.log(Level.INFO,"Technician assigned to ticket based on category. Technician id: "+cat_ownerID);
					if(woDO.containsTable("WorkOrder_Queue"))
					{
						Long groupID=(Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
						boolean isTechInGroup=WorkOrderUtil.getInstance().checkQueueTech(groupID,cat_ownerID);
						if(isTechInGroup)
						{
							wosRowNew.set("OWNERID", cat_ownerID);
							wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
							ownerID=cat_ownerID;
						}
					}
					else
					{
						wosRowNew.set("OWNERID", cat_ownerID);
						wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
						ownerID=cat_ownerID;
					}
				}
			}
		}

		Long templateId=(Long)woDO.getRow("WorkOrder").get("TEMPLATEID");
		// A missing approval status counts as approved.
		Boolean isReqApproved= (woDO.getFirstValue("WorkOrderStates","APPR_STATUSID")==null ? true : (woDO.getFirstValue("WorkOrderStates","APPR_STATUSID").equals(MultiLevelApprovalUtil.approved)));
		// With assign-if-approved enabled, a chosen owner is recorded through markTechnician and
		// then cleared on both the row and the bean. This happens on add, on a template change, or
		// when the request is unapproved and had no technician before business rules.
		if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId,reqIDL) && ownerID!=null && (EntityOperation.ADD.equals(operation) || woTransObj.getIsTemplateChanged() || (!isReqApproved && woTransObj.getTechBeforeApplyingBR()==null))){
			String mode=EntityOperation.ADD.equals(operation)?"Add":"Update";
			WorkOrderOperationUtil.getInstance().markTechnician(ownerID,woDO,mode);
			wosRowNew.set("OWNERID", null);
			wosRowNew.set("ASSIGNEDTIME",0L);
			// Update the workorder bean
			woBean.setTechnicianID(null);
			woBean.setAssignedTime(0L);
			ownerID=null;
		}

		// The backup technician is applied only when the owner actually changed.
		if(ownerID != null && !ownerID.equals(oldTechID))
		{
			woUtil.assignBackUpTech(woDO, ownerID);
		}
		// Writes the row back so the category assignment and any cleared owner reach the data
		// object.
		woDO.updateRow(wosRowNew);
	}		
		public void handleTaskOperations(Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		if(woTransObj.getIsTemplateChangedInBR() || woTransObj.getTemplateTaskList()!=null)
		{
			logger.log(Level.FINE, "Inside handleTaskOperations method");
			Long templateID = woNewBean.getTemplateID();
			Boolean createTaskOnApproval= TemplateTaskReqUtils.getInstance().createTaskAfterApproval(templateID);
			ArrayList templateTaskList=new ArrayList();
			// Tasks come from the template only when business rules changed it and the request
			// carried no task list. Otherwise a non-empty list from the request is used.
			if(woTransObj.getIsTemplateChangedInBR() && !woTransObj.isRequestTemplateTaskListPresent())//only if template is changed in BR and if no tasklist is sent through request param
			{
				String[] templTasks= TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
				templateTaskList.addAll(Arrays.asList(templTasks));
			}
			else if(woTransObj.getTemplateTaskList()!=null && woTransObj.getTemplateTaskList().size()!=0)
			{
				templateTaskList=woTransObj.getTemplateTaskList();
			}
			if(templateTaskList!=null)//if tasks are present, create it immediately or based on option selected
			{
				boolean isRequestApproved= ApprovalUtil.getInstance().isRequestApproved(new Long(woID));
				// When the template creates tasks after approval and the request is not yet
				// approved, the selection is stored instead of creating tasks now.
				if(createTaskOnApproval && !isRequestApproved)
				{
					TemplateTaskReqUtils.getInstance().updateSelectedReqTempTask(new Long(woID), templateTaskList, templateID);
				}
				else
				{
					try
					{
						String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(),templateTaskList,templateID);
						Long loggedInUserId = event.request.userId;
						if("dependencyCreationFailed".equals(tasksCreationResult))
						{
							ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Cannot create some of the dependency between tasks for workorderid "+woID+", because the completed child is mapped for pending parent task.", 1, 2);
							if(loggedInUserId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){
								logger.log(Level.SEVERE,"Cannot create some of the dependency between tasks, because the completed child is mapped for pending parent task.");//NO I18N
								addWarningMessageToResponse("sdp.request.create.fromtemplate.taskdependency.cannotcreate");
							}
						}else if("success".equals(tasksCreationResult)){
							Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(woNewBean.getTemplateID());
							boolean triggerTasksIfApproved = (boolean)templateRow.getBoolean("TRIGGERTASKONAPPROVE");
							// Tasks are triggered at once only when the template says so and the
							// request is already approved.
							if(triggerTasksIfApproved && isRequestApproved) {
								TaskUtils.getInstance().triggerModuleTasks(woID, "request", new SDRequestWrapper(new HashMap<>()), false); //Triggering the tasks if it is approved.
							}
						}
					}catch(Exception taskException){ //To ignore the exception occured while creating tasks
						ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Exception occured while creating task for woID"+woID, 1, 2);
						logger.log(Level.SEVERE,"Exception occured while creating task for woID "+woID);//NO I18N
						addWarningMessageToResponse("sdp.task.request.exception");
						taskException.printStackTrace();
					}
				}

			}
		}
	}		protected void handleHistory(WorkOrderTransientObject woTransObj, WorkOrder woNewBean)
	{
		try{
			DataObject historyDO = woTransObj.getHistoryDO();
			if(historyDO != null)
			{
				// History is saved before the diff files are created from it.
				ResourcesUtil.getInstance().update(historyDO);

				if(woTransObj.getOldWOBean() != null)
				{
					String oldDescription = woTransObj.getOldWOBean().getDescription();
					// A null old description or resolution is diffed as an empty string.
					oldDescription = oldDescription == null ? "" : oldDescription;
					HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldDescription, woNewBean.getDescription(), woTransObj.getOldWOBean().getWorkOrderID());
					String oldResolution = woTransObj.getOldWOBean().getResolution();
					oldResolution = oldResolution == null ? "" : oldResolution;
					HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldResolution, woNewBean.getResolution(), woTransObj.getOldWOBean().getWorkOrderID(), "RESOLUTION");
				}
			}
		}
		catch(Exception historyException)
		{
			logSevereMessage(this, "Exception occured while adding history.");
			historyException.printStackTrace();
			addWarningMessageToResponse("sdp.common.error.historyaddition");
		}
	}	
}
