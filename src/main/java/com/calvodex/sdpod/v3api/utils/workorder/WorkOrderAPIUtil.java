package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static WorkOrderAPIUtil workOrderAPIUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	private static WorkOrderUtil woUtil = null;
	private HdServiceDeskUtil hdSdUtil = null;

	protected static ConcurrentHashMap fafrKeys = new ConcurrentHashMap<>();
	private static ConcurrentHashMap requestViewClientToAPIKeyMap = new ConcurrentHashMap<>();

	public static String[] defaultFields = {"id", "subject", "requester", "on_behalf_of", "editor",
			"is_editing_completed", "email_ids_to_notify", "created_by", "created_time", "assets", "description",
			"udf_fields", "attachments", "resources", "template", "service_category", "is_service_request", "category",
			"subcategory", "item", "sla", "service_sla", "first_response_due_by_time", "due_by_time", "responded_time",
			"resolved_time", "site", "group", "assigned_time", "status", "priority", "mode", "level", "impact",
			"urgency", "impact_details", "request_type", "last_updated_time", "completed_time", "approval_status",
			"time_elapsed", "technician", "is_trashed", "is_overdue", "is_reopened", "is_first_response_overdue",
			"is_fcr", "is_shared", "email_to", "email_cc", "department", "closure_info", "resolution",
			"has_attachments", "has_project", "has_problem", "has_request_initiated_change",
			"has_request_caused_by_change", "has_draft", "has_linked_requests", "has_dependency", "linked_to_request",
			"lifecycle", "has_notes", "has_conversation", "callback_url", "has_resolution_attachments",
			"has_purchase_orders", "has_purchase_requests", "service_cost", "total_cost"};

	/**
	 * These are the comparison operators accepted per field type. The lists come from
	 * Arrays.asList, so they are fixed size and cannot be added to or removed from.
	 */
	public static final List<String> NUMERIC_SYMBOLS = Arrays.asList(new String[]{"is", "is not", "greater than",
			"lesser than", "greater or equal", "lesser or equal"});
	public static final List<String> DATE_SYMBOLS = Arrays.asList(new String[]{"is", "is not", "greater than",
			"lesser than", "greater or equal", "lesser or equal"});
	public static final List<String> COLLECTION_SYMBOLS = Arrays.asList(new String[]{"is", "is not"});
	public static final List<String> TEXT_SYMBOLS = Arrays.asList(new String[]{"is", "is not", "contains",
			"not contains", "starts with", "ends with"});
	public static final List<String> BOOLEAN_SYMBOLS = Arrays.asList(new String[]{"is"});
	public static final List<String> REFERENCE_SYMBOLS = Arrays.asList(new String[]{"is", "is not", "is empty",
			"is not empty"});
	/**
	 * This is the subset of REFERENCE_SYMBOLS that takes no value.
	 */
	public static final List<String> IS_EMPTY_SYMBOLS = Arrays.asList(new String[]{"is empty", "is not empty"});
	public static final List<String> DATE_FIELDS = Arrays.asList(new String[]{"created_time", "completed_time",
			"resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time"});


	/**
	 * val() gives the stored numeric status: 0, 1 or 2.
	 */
	public enum EDITOR_EDITING_STATUS {
		NOT_CONFIGURED	(0),
		ACTIVE			(1),
		COMPLETED		(2);

		private int edtiting_status_id;

		private EDITOR_EDITING_STATUS(int edtiting_status_id) {
			this.edtiting_status_id = edtiting_status_id;
		}

		public int val() {
			return edtiting_status_id;
		}
	}

	/**
	 * Each constant carries the i18n key used to describe the operation.
	 * getParamsForOperationDescription always returns null, so those keys are shown without
	 * arguments.
	 */
	public enum INTERNAL_OPERATIONS implements EntityInternalEvent {

		DELETE_APPROVAL					("request.history.delete.approval.starttimer"),
		SEND_APPROVAL					("request.history.send.approval.stoptimer"),
		APPROVAL_ACTION					("request.history.approval.action.starttimer"),
		APPROVAL_DENIAL					("request.history.approval.denied"),
		AUTO_CLOSE						("request.history.auto.close"),
		EXTERNAL_ACTION					("request.history.external.update"),
		ADD_EDITOR						("request.history.add.editor"),
		EDITING_COMPLETE				("request.history.editor.complete"),
		MAIL_FETCHING_ADD_REQUEST		("request.history.mail.fetching.add"),
		MAIL_FETCHING_UPDATE_REQUEST	("request.history.mail.fetching.update"),
		REPLY_TO_REQUEST				("request.history.requester.reply"),
		ONHOLD_SCHEDULER				("request.history.onholdscheduler"),
		MERGE_REQUEST					("request.history.merge.request"),
		SLA_ESCALATION					("request.history.sla.escalation"),
		PROBLEM_INCIDENT_CLOSE			("request.history.problem.close"),
		PROBLEM_INCIDENT_COPY_SOLUTION	("sdp.problem.closurerule.optfields.CopyResolution"),
		TASK_REQUEST_CLOSE				("request.history.task.close"),
		ROBO_PASSWORD_RESET				("request.history.robo.pwd.reset"),
		DC_INTEGRATION                  ("request.history.dc.integration.close");

		private String i18NKeyForOperationDescription = null;

		private INTERNAL_OPERATIONS(String i18NKeyForOperationDescription) {
			this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
		}

		@Override
		public String getParamsForOperationDescription() {
			return null;
		}

		/**
		 * This returns the constant's name, for example "AUTO_CLOSE".
		 */
		public String getEntityInternalEventAsString() {
			return INTERNAL_OPERATIONS.this.toString();
		}

		@Override
		public String getI18NKeyForOperationDescription() {
			return i18NKeyForOperationDescription;
		}
	}


	/**
	 * This is synchronized so concurrent first calls cannot build two instances. A class
	 * registered under "WORKORDERAPI_UTIL" is used when present; otherwise this class is used.
	 */
	public static synchronized WorkOrderAPIUtil getInstance() throws Exception {

		if (workOrderAPIUtil == null) {
			ServiceDeskUtil.getInstance();
			workOrderAPIUtil = (WorkOrderAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
			if (workOrderAPIUtil == null) {
				workOrderAPIUtil = new WorkOrderAPIUtil();
			}
		}

		return workOrderAPIUtil;
	}

	/**
	 * woUtil is static and filled at most once. hdSdUtil is per instance, so each new instance
	 * fetches it. The constructor is protected so a registered subclass can be instantiated.
	 */
	protected WorkOrderAPIUtil() throws Exception {

		if (woUtil == null)
			woUtil = WorkOrderUtil.getInstance();

		if (hdSdUtil == null) {
			hdSdUtil = HdServiceDeskUtil.getInstance();
		}
	}

	/**
	 * A null event yields null rather than a transient object.
	 */
	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
		return event != null ? getWOTransientObjFromAPIRequest(event.request) : null;
	}

	/**
	 * This runs an internal GET on "request" and casts the response data, so it expects a
	 * WorkOrder there.
	 */
	public WorkOrder getWorkOrderBean(Long workOrderID) throws Exception {

		APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.GET, null, null, Boolean.valueOf(false), null);
		return (WorkOrder)newAPIRequest.er.getData();// From this response object the workorder bean object can be obtained  
	}
	
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
		
		WorkOrderTransientObject woTransientObj = null;
		if (apiRequest != null) {

			// Bulk updates and deletes on the "request" entity get one transient object per work
			// order, kept in a map stored on the API request. Bulk adds take the single-object
			// branch below, because they have no existing IDs to key by.
			if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD && Entity.getByName("request").equals(apiRequest.entity)) {

				@SuppressWarnings("unchecked")
				HashMap<Long, WorkOrderTransientObject> woId_woTransient_Map = (HashMap<Long, WorkOrderTransientObject>) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP");
				if (woId_woTransient_Map == null) {
					woId_woTransient_Map = new HashMap<>();
					apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP", woId_woTransient_Map);
				}

				// A transient object is created only the first time an ID is seen. The lookup that
				// follows then returns that same instance on every later call for the ID.
				if (!woId_woTransient_Map.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					woTransientObj = new WorkOrderTransientObject();
					woId_woTransient_Map.put(apiRequest.inputData.getCurrentEntityID(), woTransientObj);
				}

				woTransientObj = woId_woTransient_Map.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {
				// Every other request shares one transient object per API request, created lazily
				// on the first call.
				woTransientObj = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT");
				if (woTransientObj == null) {
					woTransientObj = new WorkOrderTransientObject();
					apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
				}
			}
		}

		return woTransientObj;
	}

	public void addSuccessMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.SUCCESS, i18nKey, null);
	}

	public void addSuccessMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.SUCCESS, i18nKey, params);
	}

	public void addFailureMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.FAILED, i18nKey, null);
	}

	public void addFailureMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.FAILED, i18nKey, params);
	}

	public void addWarningMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.WARNING, i18nKey, null);
	}

	public void addWarningMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.WARNING, i18nKey, params);
	}

	public void addInfoMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.INFO, i18nKey, null);
	}

	public void addInfoMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.INFO, i18nKey, params);
	}

	/**
	 * Nothing is added when the key is null. Null params select the overload without arguments.
	 * The message goes to the transient object of the request currently held by APIContext.
	 */
	public void addMessageToResponse(MessageType messageType, String i18nKey, Object[] params) {

		if (i18nKey != null) {
			EntityMessages em = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getResponseMessage();
			if (em != null) {
				if (params != null) {
					em.addLocalizedMesasge(messageType, i18nKey, params);
				}
				else {
					em.addLocalizedMesasge(messageType, i18nKey);
				}
			}
		}
	}

	public void logWarningMessage(Object callingObject, String logMessage) {

		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null, Level.WARNING, logMessage);
	}

	public void logSevereMessage(Object callingObject, String logMessage) {

		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null, Level.SEVERE, logMessage);
	}

	public void logInfoMessage(Object callingObject, String logMessage) {

		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null, Level.INFO, logMessage);
	}

	public void logFineMessage(Object callingObject, String logMessage) {

		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null, Level.FINE, logMessage);
	}

	/**
	 * A null message logs nothing, and a null level falls back to FINE. A null woID falls back to
	 * the current request's entityId. With entity "request", GET, id 5, user 7 and message "x",
	 * the result is "Module :  request .Operation : GET. WorkOrder Id : 5. User Id : 7. Message :
	 * x".
	 */
	public void logMessage(String callingClassName, Long woID, Level loggerLevel, String logMessage) {
		if (logMessage != null) {
			loggerLevel = loggerLevel == null ? Level.FINE : loggerLevel;
			APIRequest apiRequest = APIContext.getAPIRequest();
			String entityName = apiRequest.entity.getName();

			String name = "WorkOrder";

			// Only the "attachment" entity changes the ID label; every other entity is logged as
			// "WorkOrder".
			if("attachment".equals(apiRequest.entity.getName())){
				name = "Attachment";
			}
			woID = woID != null ? woID : apiRequest.entityId;

			StringBuilder messageBuilder = new StringBuilder();

			messageBuilder.append("Module :  ");
			messageBuilder.append(entityName+" .");

			EntityOperation operation = apiRequest.operation;
			messageBuilder.append("Operation : ").append(operation.name()).append(". ");

			if (woID != null) {
				messageBuilder.append(name).append(" Id : ").append(woID).append(". ");
			}

			Long loggedInUserID = apiRequest.userId;
			messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");

			messageBuilder.append("Message : ").append(logMessage);

			// The class suffix is appended only when a caller object was supplied to the wrapper
			// methods above.
			if (callingClassName != null) {
				messageBuilder.append(" | Invocation Class : ").append(callingClassName);
			}

			logger.log(loggerLevel, messageBuilder.toString());
		}
	}



	/**
	 * This returns a new list on each call. The common fields apply to every operation type.
	 * "product" is added only under an SCP license. "view" adds the timing, SLA and closure
	 * fields, while "add" and "update" add service_approvers. Any other type gets only the common
	 * fields.
	 */
	public static ArrayList getAllKeysForTemplateFields(String operationType) {

		ArrayList<String> otherFields = new ArrayList<>();

		otherFields.add("status");
		otherFields.add("priority");
		otherFields.add("level");
		otherFields.add("mode");
		otherFields.add("technician");
		otherFields.add("group");
		otherFields.add("category");
		otherFields.add("subcategory");
		otherFields.add("item");
		otherFields.add("description");
		otherFields.add("subject");
		otherFields.add("email_ids_to_notify");
		otherFields.add("request_type");
		otherFields.add("site");
		otherFields.add("impact");
		otherFields.add("impact_details");
		otherFields.add("urgency");
		otherFields.add("service_category");
		otherFields.add("service_sla");
		otherFields.add("editor");
		otherFields.add("resolution");
		otherFields.add("assets");
		if (ServiceDeskUtil.isSCPLicense()) {
			otherFields.add("product");
		}
		otherFields.add("space");

		if ("view".equals(operationType)) {
			otherFields.add("created_by");
			otherFields.add("department");
			otherFields.add("sla");
			otherFields.add("template");
			otherFields.add("created_time");
			otherFields.add("responded_time");
			otherFields.add("due_by_time");
			otherFields.add("resolved_time");
			otherFields.add("completed_time");
			otherFields.add("time_elapsed");
			otherFields.add("total_unassigned_time");
			otherFields.add("age_after_violation");
			otherFields.add("onhold_time");
			otherFields.add("sla_violated_group");
			otherFields.add("sla_violated_technician");
			otherFields.add("first_response_due_by_time");
			otherFields.add("closure_code");
			otherFields.add("closure_comments");
			otherFields.add("last_updated_time");
		}else if("add".equals(operationType) || "update".equals(operationType)){
			otherFields.add("service_approvers");
		}
		
		return otherFields;
	}

	/**
	 * This returns a new list on each call, so callers may modify it.
	 */
	public static ArrayList<String> getExtraFieldsSupportedForGetAll() {

		ArrayList<String> otherFields = new ArrayList<String>();

		otherFields.add("notification_status");
		otherFields.add("unreplied_count");
		otherFields.add("last_updated_time");
		otherFields.add("assigned_time");
		otherFields.add("is_fcr");
		otherFields.add("is_shared");
		otherFields.add("is_first_response_overdue");
		otherFields.add("has_attachments");
		otherFields.add("is_reopened");
		otherFields.add("is_read");
		otherFields.add("request_type");
		otherFields.add("urgency");
		otherFields.add("impact");
		otherFields.add("approval_status");
		otherFields.add("level");
		otherFields.add("status");
		otherFields.add("technician");
		otherFields.add("category");
		otherFields.add("subcategory");
		otherFields.add("item");
		otherFields.add("responded_time");
		otherFields.add("completed_time");
		otherFields.add("time_elapsed");
		otherFields.add("total_unassigned_time");
		otherFields.add("age_after_violation");
		otherFields.add("onhold_time");
		otherFields.add("sla_violated_group");
		otherFields.add("sla_violated_technician");
		otherFields.add("first_response_due_by_time");
		otherFields.add("resolved_time");
		otherFields.add("mode");
		otherFields.add("sla");
		otherFields.add("department");
		otherFields.add("service_category");
		otherFields.add("on_behalf_of");
		otherFields.add("has_project");
		otherFields.add("has_problem");
		otherFields.add("has_request_initiated_change");
		otherFields.add("has_request_caused_by_change");
		otherFields.add("has_purchase_orders");
		otherFields.add("has_draft");
		otherFields.add("has_linked_requests");
		otherFields.add("has_dependency");
		otherFields.add("has_notes");
		otherFields.add("linked_to_request");
		otherFields.add("total_cost");
		otherFields.add("onhold_scheduler");
		otherFields.add("editor");
		otherFields.add("editing_status");
		otherFields.add("is_editing_completed");
		otherFields.add("scheduled_start_time");
		otherFields.add("scheduled_end_time");
		otherFields.add("lifecycle");
		otherFields.add("association_project");
		otherFields.add("response_time_elapsed");
		otherFields.add("dependency_status");
		otherFields.add("closure_info");
		otherFields.add("technician_timer");
		otherFields.add("ola_status");
		otherFields.add("is_current_ola_violated");
		otherFields.add("ola_due_by_time");
		otherFields.add("impact_details");
		otherFields.add("udf_fields");
		otherFields.add("description");
		otherFields.add("is_pending_status");
		otherFields.add("is_reopened");
		otherFields.add("resolution");
		otherFields.add("closure_code");
		otherFields.add("is_vipuser");
		otherFields.add("is_shared");
		otherFields.add("update_reason");
		otherFields.add("reason_for_cancel");
		otherFields.add("closure_comments");
		otherFields.add("user_udf_fields");
		otherFields.add("is_active_request");
		otherFields.add("ola_group");
		otherFields.add("ola_group_violation");
		otherFields.add("maintenance");

				try {
					// Billing fields are offered only on MSP or SCP setups where the user may view
					// billing contracts. Any failure here is printed, and the list is returned
					// without them.
					if (ServiceDeskUtil.isMSPOrSCP()) {
						if (MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
							otherFields.add("billing_status");
							otherFields.add("is_active_contract");
							otherFields.add("is_contract_consumed");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		return otherFields;
	}

	/**
	 * Names follow the order of the default list view fields for the current request's entity.
	 */
	public ArrayList<String> getDefaultListViewFieldNames() {
		ArrayList<String> defaultFields = new ArrayList<String>();
		List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
		for(Field f : defaultListViewFields) {
			defaultFields.add(f.getName());
		}
		return defaultFields;
	}
	
	/**
	 * The template ID is read from the scheduled table or the live table, depending on the flag.
	 * The result holds one entry per catalog resource of that template.
	 */
	public JSONObject getResources(DataObject personalityDO, boolean isScheduleRequest) throws Exception {
		
		Long templateId;

		if (!isScheduleRequest) {
			templateId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
		} else {
			templateId = (Long) personalityDO.getFirstValue("SWorkOrder", "TEMPLATEID");
		}
		// This maps resource ID to UID. Hashtable throws NullPointerException if a RESOURCEID or
		// UID is null.
		Hashtable selectedResources = new Hashtable();
		JSONObject resourcesJSONObj = new JSONObject();
		Row r;
		if (!isScheduleRequest) {
			if (personalityDO.containsTable("WO_Resources")) { // No I18N
				Iterator it = personalityDO.getRows("WO_Resources"); // No I18N
				while (it.hasNext()) {
					r = (Row) it.next();
					// For live requests only rows flagged REQUESTED count as selected. For
					// scheduled requests every row counts.
					if (r.get("REQUESTED").equals(true)) { // No I18N
						Long resourceId = (Long) r.get("RESOURCEID"); // No I18N
						selectedResources.put(resourceId, r.get("UID")); // No I18N
					}
				}
			}
		} else {
			if (personalityDO.containsTable("SWO_Resources")) { // No I18N
				Iterator it = personalityDO.getRows("SWO_Resources"); // No I18N
				while (it.hasNext()) {
					r = (Row) it.next();
					Long resourceId = (Long) r.get("RESOURCEID"); // No I18N
					selectedResources.put(resourceId, r.get("UID")); // No I18N
				}
			}
		}
		DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
		if (crDO.containsTable("CatalogResource")) { // No I18N
			Iterator iter = crDO.getRows("CatalogResource"); // No I18N
			while (iter.hasNext()) {
				Row resRow = (Row) iter.next();
				Long resid = (Long) resRow.get("UID"); // No I18N
				// Keys are "res_" plus the catalog resource UID, so UID 42 gives "res_42".
				String resourceName = "res_" + resid; // No I18N
				Boolean fixed = (Boolean) resRow.get("FIXED"); // No I18N
				JSONObject resourceQuestionJSON = getResourceQuestions(resid, personalityDO, selectedResources,
						isScheduleRequest);
				resourcesJSONObj.put(resourceName, resourceQuestionJSON);
			}
		}
		return resourcesJSONObj;
	}

	/**
	 * Blank or whitespace-only values and exact repeats are dropped, and first-seen order is kept.
	 * Repeats are checked on the untrimmed text, so "a" and " a" both survive. A null or empty
	 * array gives "". For example, ["a", "", "b", "a"] with "," gives "a,b".
	 */
	public String removeDuplicatesAndGetString(JSONArray array, String delimiter) throws Exception {
		String returnString = "";
		HashSet<String> set = new HashSet<String>();
		if (array !=null) {
			for (int i = 0; i < array.length(); i++) {
				String value = array.get(i).toString();
				if (!value.trim().equals("") && !set.contains(value)) {
					// no delimiter before the first value actually kept
					if (returnString.isEmpty()) {
						returnString = value;
					} else {
						returnString += delimiter + value;
					}
					set.add(value);
				}
			}
		}
		return returnString;
	}
}
