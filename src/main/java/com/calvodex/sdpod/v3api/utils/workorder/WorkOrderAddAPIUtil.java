/*
 * Fills in and completes a new request (work order) created through the v3 API, in three stages.
 * The first stage sets defaults on the WorkOrder bean: template, requester, site, department,
 * service category and SLA. The second adds related rows and derived values to the DataObject:
 * recipients, costs, threading, PM link, SLA, technician and status timings. The third, run after
 * the database write, records history, suggestions, chat and telephony links and escalations, and
 * sends notifications. A per-request WorkOrderTransientObject carries flags such as from-mail, PM
 * task, import and split request, and these flags steer every stage. A quick-create entry point
 * builds a bean from servlet parameters and sends it through the internal add API.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIASuggestion;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());

	/**
	 * Cached singleton returned by getInstance; it may hold a configured subclass rather than this
	 * class.
	 */
	private static WorkOrderAddAPIUtil woAddAPIUtil = null;
	/**
	 * Static and shared by every instance; it is assigned only in the constructor, so it is null
	 * until an instance has been built.
	 */
	private static WorkOrderUtil woUtil = null;

	/**
	 * Protected so that a subclass can be supplied through the util-class lookup in getInstance;
	 * every construction reassigns the shared woUtil.
	 */
	protected WorkOrderAddAPIUtil() throws Exception
	{
		woUtil = WorkOrderUtil.getInstance();
	}

	/**
	 * Lazily builds the singleton under the class lock. It first asks ServiceDeskUtil for a class
	 * configured under "WORKORDERADDAPI_UTIL" and falls back to this class when none is returned;
	 * a configured class that is not a subclass fails the cast with ClassCastException.
	 */
	public static synchronized WorkOrderAddAPIUtil getInstance() throws Exception
	{
		if (woAddAPIUtil == null)
		{
			// Called only for its effect; the returned instance is discarded before the static
			// lookup.
			ServiceDeskUtil.getInstance();
			woAddAPIUtil =  (WorkOrderAddAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
			if(woAddAPIUtil == null)
			woAddAPIUtil = new WorkOrderAddAPIUtil();
		}
		return woAddAPIUtil;
	}

	/**
	 * Runs before the bean is turned into rows. Each step may overwrite input values, so later
	 * steps see the adjusted requester, template and site.
	 */
	public void setAddRequestPreDefaultValues(WorkOrder woBean) throws Exception
	{
		logger.log(Level.INFO, "Inside setAddRequestPreDefaultValues method");
		Boolean isRequester = false;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Moving a ticket is treated as a non-requester action even when the logged-in user is a
		// requester, so none of the requester restrictions below apply.
		if(woTransObj.getForMoveTicket()){
			isRequester = false;
		}
		else {
			isRequester = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester");
		}

		// With no template given, a requester is rejected with code 4012 on "template" when the
		// default request template is disabled, unless the transient object skips that check;
		// everyone else gets the default template ID.
		if(woBean.getTemplateID() == null){
			if(!woTransObj.getSkipValidTemplateCheck() && isRequester && HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
				logger.log(Level.SEVERE, "Value not provided for Template field.");
				throw new SDPAPIException(4012, "template");
			}
			Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			woBean.setTemplateID(defaultTemplateId);
		}

		// Read after the default template is applied, so the default template's site also counts.
		Long templateSite = getTemplateSite(woBean.getTemplateID()); // Get the template Site id
		Long siteIdFromInput = woBean.getSiteID();
		logger.log(Level.INFO, "Template siteID: {0}, Input siteID: {1}", new Object[]{templateSite, siteIdFromInput});

		ServiceDeskUtil.getInstance();
		boolean isMSP = ServiceDeskUtil.isMSPLicense();
		ServiceDeskUtil.getInstance();
		boolean isSCP = ServiceDeskUtil.isSCPLicense();
		// The base getIsAccMngr always returns false, so here the requester condition below
		// reduces to isRequester && !isSystemUserInAPI.
		boolean isAccMngr = getIsAccMngr();

		//Check if it is executed using sysuser & if it is from mail
		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
		// Requests made by the system user or created from mail record the system user as both
		// creator and submitter.
		if(isSystemUserInAPI || woTransObj.getIsFromMail()) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			woBean.setCreatedByID(systemUser);
			woBean.setSubmittedByID(systemUser);
		}

		// A requester's own ID replaces any requester in the input, except for MSP/SCP account
		// managers who supplied one. Such requests default to the "Web Form" mode only when no
		// mode was given.
		if(isRequester && !isSystemUserInAPI && (!(isMSP || isSCP) || !isAccMngr || woBean.getRequesterID() == null)) {
			woBean.setRequesterID(APIContext.getLoggedInUserId());
			if(woBean.getModeID() == null)
			{
				woBean.setModeID((Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(), "Web Form"));
			}
		}

		// Runs after the requester override above, so for internal calls with this flag the system
		// user wins over the logged-in requester.
		if(woTransObj.getIsSystemUserAsRequester() && woTransObj.getIsInternalAPICall()){	// setting requester=system
			woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
		}

		// To handle site.
		if (!woBean.has("site") || (isRequester && (!isMSP || !isAccMngr)))
		{
			if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask())
			{
				// A site-specific template fixes the site. If a requester supplied a different
				// site, the request fails with 4001 on "site"; for anyone else the input site is
				// silently replaced by the template's site.
				if(templateSite != null){ // template is site specific
					if (woBean.has("site") && !woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && isRequester && !(templateSite.equals(siteIdFromInput))){ // both sites does not match
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "template's site is not matched with input site");
						throw new SDPAPIException(4001, "site");
					}
					woBean.setSiteID(templateSite);
				}
				else {
					// Without a template site, a requester's supplied site must pass
					// isValidSiteForRequester, or the request fails with 4001 on "site".
					boolean isValidSite = WorkOrderAPIUtil.getInstance().isValidSiteForRequester(woBean);
					if (woBean.has("site") && !woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && isRequester && !isValidSite){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "requester's site is not matched with input site");
						// site restriction is enabled and requester's site does not match with input site
						throw new SDPAPIException(4001, "site");
					}
					// When no site was given, the site is derived from the requester or the
					// on-behalf-of user; split requests keep the input value as it is, even when
					// that value is null.
					if (siteIdFromInput == null && !woTransObj.getIsFromSplitRequest()) {
						assignRequesterSite(woBean, isRequester);
					} else {
						woBean.setSiteID(siteIdFromInput);
					}
				}
			}
			else
			{
				// if it is created from mail or PMTask
				woBean.setSiteID(siteIdFromInput);
			}
			logger.log(Level.INFO, "Requester ID: {0}, Site ID: {1}", new Object[]{woBean.getRequesterID(),woBean.getSiteID()});
		}
		
		// To handle the department value
		// if obo user id is not null, set department of obo user
		// else department of requester
		if(woBean.getOBOUserId() != null)
		{
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getOBOUserId()));
		}
		else
		{
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getRequesterID()));
		}

		// The service-request flag set here is read again in invokeAddRequestDOHandling and
		// invokePostDBHandlingForAdd to decide costs, editor status and approvals.
		woBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID()));

		//If the template is service template, map the request to a service category
		if(ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID()))
		{
			Long serviceId = ServiceTemplateUtil.getInstance().getParentService(woBean.getTemplateID());
			woBean.setServiceCategoryID(serviceId);
		}

		// A user-supplied created_time is replaced by the current time, so only imported requests
		// keep their own creation time; when no time was given, nothing is set here.
		if(!woTransObj.getIsFromImportRequest()){
			if (woBean.isUserGivenField("created_time")) {
				woBean.setCreatedTime(System.currentTimeMillis());
			}
		}
		// Due-by and first-response due-by times cannot come from input; both keys are dropped
		// from the bean.
		woBean.remove("due_by_time"); // Remove the resolution and response time.
		woBean.remove("first_response_due_by_time");

		// To Handle default SLA Association Id
		if(!woBean.isUserGivenField("service_sla")) {
			Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(woBean.getTemplateID(), true);
			woBean.setServiceSLAId(defaultServiceSLAAssn);
		}
	}

	/**
	 * Hook for account-manager handling; this class always answers false, and subclasses returned
	 * by getInstance may override it.
	 */
	public boolean getIsAccMngr() throws Exception{
		return false;
	}

	/**
	 * getUserSite returning -1 is mapped to a null site. The requester's site is always looked up,
	 * but for requesters with an on-behalf-of user the site of that user is used instead.
	 */
	protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception{
		Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woBean.getRequesterID());
		requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
		// for requesters, use the on-behalf-of user's site when one is given
		if(woBean.getOBOUserId() != null && isRequester)
		{
			Long oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woBean.getOBOUserId());
			oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
			woBean.setSiteID(oboSiteId);
		}
		else
		{
			woBean.setSiteID(requesterSite);
		}
	}

	/**
	 * Adds the rows and derived columns that the bean alone does not carry, before the DataObject
	 * is written. It relies on the created time, site and template set by
	 * setAddRequestPreDefaultValues.
	 */
	public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception
	{
		logger.log(Level.INFO, "Inside invokeAddRequestDOHandling handling");
		WorkOrderTransientObject woTransObj = this.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		if(woBean.has("email_ids_to_notify"))
		{
			JSONArray emailIds= woBean.getEmailIdsToNotify();
			// The notify list is passed through removeDuplicatesAndGetString with a comma
			// separator, and the single resulting string is stored in EMAIL_CC.
			String emailIdsString = removeDuplicatesAndGetString(emailIds, ",");
			woDO.set("WorkOrderStates", "EMAIL_CC", emailIdsString);
		}
		// Stores the negation of checkOperationalTime for the created time and site, so true means
		// the request was created outside operational hours.
		woDO.set("WorkOrder","OUTSIDE_OPERATIONAL_HOUR",!WorkOrderUtil.getInstance().checkOperationalTime(woBean.getCreatedTime(), woBean.getSiteID(), true));
		if(woBean.has("email_to"))
		{
			// Recipient rows are written only when email_to is present; CC rows are written inside
			// the same call, so a request with only CC gets none.
			addWorkOrderRecipientsInTable(woBean, woDO);
		}

		super.handleNullValuesInDO(apiRequest, woDO);

		// Total cost is the template's cost plus the ANSWERCOST of every ResourcesQAMapping row.
		// For example, a template cost of 50.0 and answers of 10.0 and 5.5 give a TOTAL_COST of
		// 65.5. An empty template cost list leaves SERVICE_COST unset and starts the total at 0.0.
		if(woBean.getIsServiceRequest())
		{
			ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woBean.getTemplateID());
			Double cost = 0.0;
			if(!templateCostInfo.isEmpty()) {
				cost = (Double) templateCostInfo.get(0);
				woDO.set("WorkOrder", "SERVICE_COST", cost);
			}
			if(woBean.has("resources")) {
				//DO it only for service
				logger.log(Level.INFO, "Getting resource info for add request");
				String[] resourcesInfo = getResourceInfo(woBean, true, woBean.getTemplateID());
				ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(woDO, resourcesInfo);
				//Add up the service answer costs from the resources
				Iterator iter  = woDO.getRows("ResourcesQAMapping");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					cost = cost + (Double)row.get("ANSWERCOST");
				}
			}
			woDO.set("WorkOrder", "TOTAL_COST", cost);
		}
		super.updateCloseAccepted(woDO);

		// A new request starts its own thread: the thread ID equals the work order ID.
		Row woThdRow = new Row("WorkOrder_Threaded");
		woThdRow.set("THD_WOID", woDO.getFirstValue("WorkOrder","WORKORDERID"));
		woThdRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder","WORKORDERID"));
		woDO.addRow(woThdRow);

		// A request raised by a scheduled maintenance is linked to it.
		if(woTransObj.getIsFromPMTask() && woTransObj.getPMTaskID() != null) {
			Row pmTaskRow = new Row("PMTaskToWorkOrder");
			pmTaskRow.set("SWORKORDERID", woTransObj.getPMTaskID());
			pmTaskRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder","WORKORDERID"));
			woDO.addRow(pmTaskRow);
		}

		//Adding the UDF Row
		super.addUDFRowIfNotAvail(woBean, woDO);


		// Requests whose requester is still unapproved are stored with ISPARENT false.
		if(UserAdminUtil.getInstance().checkSDUserStatus(woBean.getRequesterID(),"UNAPPROVED")){
			woDO.set("WorkOrder", "ISPARENT",Boolean.FALSE);
		}

		// SLA and OLA are applied before technician assignment and status handling, which run on
		// the same DataObject.
		woUtil.getSLAID(woDO);
		woUtil.applyOLAForRequest(woDO,null);

		super.handleTechnicianAssignment(woBean, woDO, woTransObj, EntityOperation.ADD);

		// Auto assign the technician, if it is turned on.
		super.invokeTechAutoAssign(null, woDO, woTransObj, EventType.ADD);

		// Set the completion timings, or restore the previous status if the request cannot be closed.
		handleStatusChange(woDO, woTransObj.getStatusBeforeBR(), woBean);

		// Service requests with an editor do not stay pending. They are moved to "Onhold" with an
		// active editing status, and the stopped timer is flagged so that handleHistoryForAdd
		// writes a STOPTIMER entry. Otherwise editing is marked completed.
		if(woBean.getIsServiceRequest() && woBean.getReferEntityID("editor") != null)
		{
			Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
			if(HdServiceDeskUtil.getInstance().getIsPending(newStatus)){
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
				woDO.set("WorkOrderStates", "STATUSID", statusId);
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.ACTIVE.val());
				WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, statusId.toString());
				woTransObj.setIsTimerStoppedBySystem(true);
			} else {
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.COMPLETED.val());
			}
		}

		//--Scheduling On-Hold Trigger Time in Scheduler--//
		super.handleOnHoldScheduler(woDO.getFirstValue("WorkOrder","WORKORDERID"), woDO, null, apiRequest.userId, woTransObj, EventType.ADD);
		// Mentions and attachments in the assign comments and in the note comments are validated
		// separately against the same DataObject.
		WorkOrderAPIUtil.getInstance().notesValidationsForMentionsAndAttachments(woDO,woBean.optJSONObject("assign_comments"),"assign_comments");
		WorkOrderAPIUtil.getInstance().notesValidationsForMentionsAndAttachments(woDO,woBean.optJSONObject("note_comments"),"note_comments");
	}

	/**
	 * For a non-pending status, closability is checked. A request that can be closed gets its
	 * resolved and completed times; one that cannot is reverted to oldStatus with its times
	 * cleared. Afterwards, any stop-clock status other than Resolved starts a hold.
	 */
	private void handleStatusChange(DataObject woDO, Long oldStatus, WorkOrder woBean) throws Exception{
		logger.log(Level.INFO, "Inside handleStatusChange method");

		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
		if(!HdServiceDeskUtil.getInstance().getIsPending(newStatus))
		{
			ArrayList toFillFields = new ArrayList();
			Boolean canClose = woUtil.checkClosability(null,toFillFields,woDO);
			if(canClose) {
				Long currentTime = System.currentTimeMillis();
				Long resolvedTime = currentTime;
				Long completedTime = currentTime;

				// Imported requests keep their supplied resolved and completed times; all others
				// use the current time.
				if(woTransObj.getIsFromImportRequest()){
					if(woBean.getResolvedTime()!= null){
						resolvedTime = woBean.getResolvedTime();
					}
					if(woBean.getCompletedTime() != null){
						completedTime = woBean.getCompletedTime();
					}
				}
				// A Resolved request gets only its resolved time. When AgingDays is set and not
				// "0", AUTOCLOSETIME is computed from the current time plus that many days. For
				// example, "3" becomes 3 days, 0 hours and 0 minutes at the request's site. A
				// non-numeric value makes new Long throw NumberFormatException.
				if(newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
					woDO.set("WorkOrder", "RESOLVEDTIME", resolvedTime);
					String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");
					if (agingDays != null && !agingDays.equals("0")) {
						HashMap escalateHashMap = new HashMap();
						escalateHashMap.put("escAfterDays", new Long(agingDays));
						escalateHashMap.put("escAfterHrs", new Long(0));
						escalateHashMap.put("escAfterMins", new Long(0));
						Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
						Long ctime = com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, System.currentTimeMillis(), siteId, false);
						woDO.set("WorkOrder", "AUTOCLOSETIME", ctime);
					}
				} else {
					// Any other closed-type status records both times and zero time spent.
					woDO.set("WorkOrder","COMPLETEDTIME",completedTime);
					woDO.set("WorkOrder","RESOLVEDTIME",resolvedTime);
					woDO.set("WorkOrder","TIMESPENTONREQ",new Long(0L));
				}
			}
			else {
				// The request cannot be closed, so the status from before business rules is
				// restored and all completion timings are zeroed.
				woDO.set("WorkOrderStates","STATUSID",oldStatus);
				woDO.set("WorkOrder","COMPLETEDTIME",new Long(0L));
				woDO.set("WorkOrder","RESOLVEDTIME",new Long(0L));
				woDO.set("WorkOrder","TIMESPENTONREQ",new Long(0L));
			}
		}

		// The status is read again because the branch above may have reverted it.
		Long statusId = (Long) woDO.getFirstValue("WorkOrderStates","STATUSID");
		if (HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(statusId))) {
			if (!statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")))
			{
				WorkOrderUtil.getInstance().requestHoldOperation(null, woDO, "hold", null, statusId.toString());
			}
		}
	}

	/**
	 * Runs after the request is stored, so the work order ID is available. It takes the transient
	 * object from the event rather than from the API context.
	 */
	public void invokePostDBHandlingForAdd(WorkOrder woBean, DataObject woDO, EntityEvent event) throws Exception
	{
		logger.log(Level.INFO, "Inside invokePostDBHandlingForAdd method");

		WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);

		super.handleHistory(woTransObj, woBean);

		// The category Zia predicted (and applied) is recorded against the request and its history.
		if(woBean.has("zia_properties")) {
			JSONObject ziaProperties = woBean.getJSONObject("zia_properties");
			ZIASuggestion suggestion = new ZIASuggestion(woBean.getId(), woBean.getRequesterID(), woBean.getTechnicianID(), woBean.getCategoryID(), woBean.getTemplateID(), ziaProperties.optJSONObject("prediction"));
			suggestion.getZiaAppliedList().putAll(ziaProperties.optJSONArray("ziaAppliedList", new JSONArray()));
			AIUtil.recordZiaSuggestion(suggestion);
		}

		// Mail requests have their inline description images and mail attachments handled before
		// the generic attachment handling.
		if(woTransObj.getIsFromMail()) {
			handleAttachmentDescriptionInlineImgForMail(woDO, woTransObj.getRequestMailProperties(), woTransObj.getRequestMail(), event);
		}

		super.handleAttachments(woBean.getId(), woDO, event, woTransObj);

		// A request created from chat gets a ChatRequestMap row, added right away in its own
		// DataObject. The chat type is then copied to WorkOrderStates and the request rows are
		// updated again.
		if("chat".equals(woTransObj.getFromModule())) {
			Long chatId= woTransObj.getCopiedFromId();
			DataObject chat_to_wo_DO= DataAccessUtil.getInstance().constructDataObject();
			Row chat_to_wo_Row= new Row("ChatRequestMap");
			chat_to_wo_Row.set("CHATID", chatId);
			chat_to_wo_Row.set("REQUESTID", woBean.getId());
			chat_to_wo_DO.addRow(chat_to_wo_Row);
			DataAccessUtil.getInstance().add(chat_to_wo_DO);

			int req_chat_type=ChatUtil.getInstance().getReqChatTypeForChatId(chatId);
			Row workorderStatesRow= woDO.getRow("WorkOrderStates");
			workorderStatesRow.set("REQ_CHAT_TYPE", req_chat_type);
			woDO.updateRow(workorderStatesRow);
			com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().update(woDO);
		}
		// A request created from telephony updates the source telephony history through the
		// internal update API, pointing it at this request.
		if("telephony".equals(woTransObj.getFromModule()))
		{
			Long telephonyId = woTransObj.getCopiedFromId();
			//updateTelephonyHistory
			JSONObject telephonyHistory=new JSONObject();
			telephonyHistory.put("entity","request").put("entity_id",woBean.getId());
			SDPAPIUtil.invokeUpdateAPI("telephony_history",telephonyId,null,telephonyHistory,null,false,false, true,false,null,false,false);
		}

		Long statusId = (Long) woDO.getFirstValue("WorkOrderStates","STATUSID");
		Long slaId = (Long) woDO.getFirstValue("WorkOrder","SLAID");
		// Escalation times are populated only when an SLA is set and the status is pending with
		// its clock still running.
		Boolean isPendingTimerRunningStatus = HdServiceDeskUtil.getInstance().getIsPending(statusId) && !(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId));
		//Populating Due-By & FR_Due-By Time in RequestEscalations
		if (slaId!=null &&  isPendingTimerRunningStatus) { //if sla assigned & Status is pending with the timer running, sla calculation is done
			Long dueByTime = (Long) woDO.getFirstValue("WorkOrder","DUEBYTIME");
			Long fr_dueByTime = (Long) woDO.getFirstValue("WorkOrder","FR_DUETIME");
			Long siteId=(Long) woDO.getFirstValue("WorkOrder","SITEID");
			woUtil.populateRequestEscalations(woBean.getId(), slaId, dueByTime, fr_dueByTime, siteId,woBean.getIsServiceRequest(), Boolean.FALSE, Boolean.TRUE);
		}

		logger.log(Level.FINE,"Notifications for postDB starts here");
		// Notify the technician, when a new request is created and assigned to tech.
		if (woBean.getTechnicianID() != null)
		if(!woTransObj.getIsCreatedFromBouncedMail()) {
			woUtil.notifyOnRequest(woBean.getId(),woBean.getTechnicianID(),"Technician",woDO);
			if (woBean.getRequesterID() != null) {
				woUtil.notifyOnRequest(woBean.getId(),woBean.getRequesterID(),"RequestAssignReqrNotify",woDO);
			}
		}

		// Send notification to the group technicians, If any technician is there for the group.
		if(woBean.getReferEntityID("group") != null)
		{
			try
			{
				QueueUtil.getInstance().checkAndSendQNotification(woBean.getId());
			}
			catch (Exception ex)
			{
				String msg = "Exception while trying to send notification to group members, when a new request is added to the group.";
				logSevereMessage(this, msg);
				ex.printStackTrace();
				try
				{
					HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
				}
				catch(Exception se)
				{
					logSevereMessage(this, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
					se.printStackTrace();
				}
			}
		}

		// Approvals are sent for service requests only.
		if(woBean.getIsServiceRequest()){
			WorkOrderAPIUtil.getInstance().sendApproval(woDO, woTransObj, woBean);
		}

		// Send notification to the requester
		if(!woTransObj.getIsCreatedFromBouncedMail()) {
			woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequesterAck",woDO);
			woUtil.notifySalesRep(woBean.getId(),woDO,"SalesRepAck");
		}
		// If on_behalf is there send notification to on_behalf user.
		if(woBean.getReferEntityID("on_behalf_of") != null)
		{
			woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterAck",woDO);
		}

		if(!woTransObj.getIsCreatedFromBouncedMail()) {
			//  Send notification to the CC'd users.
			woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_NewRequest", woDO);

			woUtil.notifyOnRequest(woBean.getId(), null, "TechIntimation", woDO);
		}
	}

	/**
	 * Builds a separate history DataObject with one main creation row, whose HISTORYID keys the
	 * diff rows. The operation is CHAT_CREATE for chat, COPY for requests copied from another
	 * request, and CREATE otherwise. Further rows are added for on-behalf-of, FCR and a
	 * system-stopped timer.
	 */
	public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {

		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Object woID = woDO.getFirstValue("WorkOrder","WORKORDERID");
		String operation = "CREATE";
		String fromModule = woTransObj.getFromModule();
		Integer chatRequest = (Integer)woDO.getFirstValue("WorkOrderStates","REQ_CHAT_TYPE");
		if("chat".equals(fromModule)) {
			operation = "CHAT_CREATE";
		}
		else if("request".equals(fromModule)){
			operation = "COPY";
		}
		Long createdTime = (Long)woDO.getFirstValue("WorkOrder","CREATEDTIME");
		Row historyRow = null;
		// Mail requests are attributed to the system user; all others to the API caller.
		if(woTransObj != null && woTransObj.getIsFromMail()) {
			historyRow = super.createWOHistoryRow(woID, HdServiceDeskUtil.getInstance().getSystemUser(), operation, createdTime, null);
		}else{
			historyRow = super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, createdTime, null);
		}
		historyDO.addRow(historyRow);

		String clientIP = APIContext.getClientIP();
		// The client IP is recorded as an IPADDRESS diff only when it is non-empty.
		if (clientIP != null && clientIP.length() > 0)
		{
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "IPADDRESS", null, clientIP));
		}

		// A split request carries over the history row from its source, renumbered to this request
		// and timed one millisecond after this creation row so that it sorts after it. For
		// example, a creation time of 1000 gives 1001.
		if(woTransObj.getIsFromSplitRequest()) {
			DataObject splitRequesHistoryDO = woTransObj.getHistoryDO();
			Row splitRequestHistoryRow = splitRequesHistoryDO.getFirstRow("WorkOrderHistory");
			splitRequestHistoryRow.set("WORKORDERID", woID);
			splitRequestHistoryRow.set("OPERATIONTIME",historyRow.getLong("OPERATIONTIME") + 1); // One millisecond after the created time.
			historyDO.addRow(splitRequestHistoryRow);
		}

		// Populate the on_behalf of History too
		if(woDO.getFirstValue("WorkOrder", "OBOID") != null ) {
			// The on-behalf-of entry is attributed to the on-behalf-of user, not the caller.
			Long oboID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
			operation = "ONBEHALFOF";
			historyDO.addRow(super.createWOHistoryRow(woID, oboID, operation, System.currentTimeMillis(), null));
		}
		if(woTransObj.getIsTechAssignedByTAA()) {
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "TECHAUTOASSIGN", null, "YES"));
		}
		// ISFCR is unboxed to a boolean, so a null value here would throw NullPointerException.
		if((boolean)woDO.getFirstValue("WorkOrderStates","ISFCR")) {
			operation="FCR";
			String description = "FCR MARKED";
			historyDO.addRow(super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, System.currentTimeMillis(), description));
		}

		// Collect the copied from and its destination, Populate history.
		if("request".equals(fromModule)){
			Long copiedFromId= woTransObj.getCopiedFromId();
			if(copiedFromId!= null) {
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "COPY", null, copiedFromId+""));
			}
		}

		// If it is created from PM task, then log PM_CREATE History
		if(woTransObj.getIsFromPMTask()){
			Long sWoId = (Long)woDO.getFirstValue("PMTaskToWorkOrder", "SWORKORDERID");
			if(sWoId != null) {
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "PM_CREATE", null, sWoId +""));
			}
		}

		// Set by the editor hold in invokeAddRequestDOHandling.
		if(woTransObj.getIsTimerStoppedBySystem()) {
			historyDO.addRow(super.createWOHistoryRow(woID, ServiceDeskUtil.getInstance().getSystemUser(), "STOPTIMER", System.currentTimeMillis(), "System, Onhold"));
		}

		return historyDO;
	}

	// to add email_to and email_cc entries in WorkOrder_Recipients table in woDB
	public void addWorkOrderRecipientsInTable(WorkOrder woBean, DataObject woDo) throws Exception
	{
		try
		{
			// Nothing is written for a null or empty DataObject. Any exception is caught and
			// logged, so recipient failures never stop the add, and rows added before a failure
			// remain.
			if(woDo != null && !woDo.isEmpty()) {

				// to add to_array entries in WorkOrder_Recipients table
				JSONArray toArray = woBean.getEmailTO();
				ArrayList<String> uniqueToArray = null;
				if (toArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}", new Object[]{"TO", toArray});
					// TO addresses are deduplicated case-insensitively, and each remaining one
					// becomes a TO row.
					uniqueToArray = removeDuplicateValueCaseInsensitive(toArray);
					for (int i = 0; i < uniqueToArray.size(); i++) {
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueToArray.get(i));
						row.set("TO_CC_BCC", "TO");
						woDo.addRow(row);
					}
				}

				// to add cc_array entries in WorkOrder_Recipients table if it is not present in To array
				JSONArray ccArray = woBean.getEmailCC();
				if (ccArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}", new Object[]{"CC", ccArray});
					ArrayList<String> uniqueCCArray = removeDuplicateValueCaseInsensitive(ccArray);
					for (int i = 0; i < uniqueCCArray.size(); i++) {
						// A CC address that matches a TO address, ignoring case, is skipped. For
						// example, TO ["abc","ABC"] and CC ["Abc","def"] yield one TO row "abc"
						// and one CC row "def".
						if (uniqueToArray != null && uniqueToArray.stream().anyMatch(uniqueCCArray.get(i)::equalsIgnoreCase)) {
							logger.log(Level.FINE, "Mail id : {0} already present in To array. Hence not adding in DB", new Object[]{uniqueCCArray.get(i)});
						} else {
							Row row = new Row("WorkOrder_Recipients");
							row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
							row.set("RECIPIENT_EMAIL", uniqueCCArray.get(i));
							row.set("TO_CC_BCC", "CC");
							woDo.addRow(row);
						}
					}
				}
			}
		} catch(Exception e){
			logger.log(Level.INFO, "Exception occurred while adding email entries in WorkOrder_Recipients table");
			e.printStackTrace();
		}
	}

	// method to remove duplicate case insensitive values from JSONArray and return it as ArrayList
	public ArrayList removeDuplicateValueCaseInsensitive(JSONArray array)
	{
		ArrayList<String> finalList = new ArrayList<>();
		for(int i=0; i<array.length(); i++){
			String str = array.get(i).toString();
			if(finalList.stream().anyMatch(str::equalsIgnoreCase)){
				// do nothing
			} else {
				finalList.add(str);
			}
		}
		return finalList;
	}
	// To create a Request via Quick Create
	public Long createReqViaQuickCreate(HttpServletRequest request, String requesterID) throws Exception
	{
		Long woID = null;

		String requesterName = request.getParameter("reqName");
		String siteID = request.getParameter("siteID");
		String title = request.getParameter("title");
		String description = request.getParameter("description");
		// MS HTML comments are stripped, line feeds become <br /> and carriage returns are dropped
		// before the HTML is cleaned.
		description = StringUtil.getInstance().removeMSHtmlComment(description);
		description = description.replaceAll("\n","<br />");
		description = description.replaceAll("\r","");

		// To create WorkOrder Bean Object
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

		woBean.setSubject(title);

		if(description != null && !"".equals(description))
		{
			woBean.setDescription(StringUtil.getInstance().getCleanHTML(description));
		}

		// A given requester ID is used directly, and a non-numeric value throws
		// NumberFormatException; otherwise the requester is passed by name for the add API to
		// resolve.
		if((requesterID != null) && (!requesterID.equals("")))
		{
			woBean.setRequesterID(Long.parseLong(requesterID));
		}
		else
		{
			JSONObject requesterJson = new JSONObject();
			requesterJson.put("name",requesterName);
			woBean.setValue("requester",requesterJson);
		}
		// An empty site or "0" leaves the site unset, so setAddRequestPreDefaultValues derives it.
		if((siteID != null) && (!siteID.equals("")) && !(siteID.equals("0")))
		{
			woBean.setSiteID(Long.parseLong(siteID));
		}

		WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		HashMap transientMap = new HashMap();
		// Quick create skips the template's mandatory field check and marks the transient object,
		// which is passed to the add API under WORKORDER_TRANSIENT_OBJECT.
		woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
		woTransObj.setIsFromQuickCreate(Boolean.TRUE);
		transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean).setTrackKeys(Boolean.TRUE).setTransientObj(transientMap).buildAndInvoke();
		JSONObject resultJson = internalAPICallResult.getResultJSON();

		if ( internalAPICallResult.isAPICallSuccessfull()){
			JSONObject reqResponseJSON = resultJson.optJSONObject("request");
			if(reqResponseJSON != null) {
				if (reqResponseJSON.has("id")) {
					woID = reqResponseJSON.getLong("id");
				}
			}
		}
		else
		{   JSONObject exceptionJson = new JSONObject();
			if(resultJson != null ){
				JSONObject failureJson = resultJson.getJSONObject("response_status");
				if(failureJson != null){
					exceptionJson = failureJson.getJSONArray("messages").getJSONObject(0);
				}
			}
			logger.log(Level.INFO,"Request Addition via QuickCreate is failed");
			APIRequest editAPIReq = internalAPICallResult.getApiRequest();
			JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(editAPIReq);
			if(errMsg.has("status_code") && errMsg.optString("status_code") != null ) {
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));
				throw new SDPAPIException(errorCode, exceptionJson);
			}
			else {
				throw new ServiceDeskException("Request Addition via QuickCreate is failed");
			}
		}
		return woID;
	}
}
