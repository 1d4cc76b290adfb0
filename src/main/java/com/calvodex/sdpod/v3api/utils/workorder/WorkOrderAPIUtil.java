package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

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
	/**
	 * System date fields of a request, treated like dynamic date fields in the condition meta.
	 * Rule criteria show them as date when their field type is datetime. Arrays.asList gives a
	 * fixed-size list.
	 */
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

	/**
	 * Keeps the first JSONObject for each "id" and drops later ones in place. Non-object elements
	 * and objects without "id" are always kept, and a null array is left alone.
	 */
	public void removeDuplicatesFromArray(JSONArray array) throws Exception {
		ArrayList<Long> idList = new ArrayList<>();
		if (array == null) {
			return;
		}
		ArrayList<Integer> removeIndices = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			Object obj = array.get(i);
			if (obj instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) obj;
				if (jsonObj.has("id")) {
					// getLong throws if an id cannot be read as a number, which aborts the whole
					// pass before anything is removed.
					if (idList.contains(jsonObj.getLong("id"))) {
						removeIndices.add(i);
					} else {
						idList.add(jsonObj.getLong("id"));
					}
				}
			}
		}
		// Removes from the highest index down, so earlier removals don't shift the positions still
		// waiting. With duplicates at 2 and 4, removing 2 first would move the second duplicate to
		// 3.
		for (int i = removeIndices.size() - 1; i >= 0; i--) {
			array.remove(removeIndices.get(i).intValue());
		}
	}

	/**
	 * Builds a flat list in which each question contributes a "resourceId:questionId" marker
	 * followed by zero or more answer values. Resource keys give their id after the last
	 * underscore. Question keys need at least two underscores: "q_text_12" yields questionId "12"
	 * and answerType "text". With a single underscore the answerType substring throws.
	 */
	public String[] getResourceInfo(JSONObject requestJSON, boolean isADD, Long templateId) throws Exception {
		// Add all resources info in a same list.
		// Based on the key, we will make use of end field_name and question_id
		// [json Structure] resourcesMap {resource_1: questionAndAnsweMap{ question_2 : answer, question_3 };
		// resource_4: questionAndAnsweMap{ question_3 : answer, question_5 };

		ArrayList<String> resourceInfo = new ArrayList<String>();

		try {
			
			if(requestJSON.has("resources") && !requestJSON.isNull("resources")){
				JSONObject inputResourceDetObj = requestJSON.getJSONObject("resources");
				JSONObject reqResourceObj;
				Iterator resItr = inputResourceDetObj.keys();
				String key, questionId, quesKey, answerType, resourceId;
				Object answer = null;
				while (resItr.hasNext()) {
					key = resItr.next().toString();
					resourceId = key.substring(key.lastIndexOf("_") + 1);
					reqResourceObj = inputResourceDetObj.getJSONObject(key);
					Iterator quesItr = reqResourceObj.keys();
					while (quesItr.hasNext()) {
						quesKey = quesItr.next().toString();
						questionId = quesKey.substring(quesKey.lastIndexOf("_") + 1);
	
						// Long.valueOf throws NumberFormatException when the text after the last
						// underscore is not numeric.
						ServiceCatalogUtil.OPTIONTYPE q = ServiceCatalogUtil.getInstance().getQuestionReferenceType(Long.valueOf(questionId));
						String optionKey = "id";
						// Manual options are matched by "name", all others by "id".
						if (q == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
							optionKey = "name";
						}

						// The marker is added before the answer is inspected, so it can appear
						// with no value after it. A null non-text answer on add is one such case.
						resourceInfo.add(resourceId.concat(":").concat(questionId));

						answer = reqResourceObj.get(quesKey);
						answerType = quesKey.substring(quesKey.indexOf("_") + 1, quesKey.lastIndexOf("_"));
						// On add, a null answer records "null" only for text questions. On edit it
						// records "null" for every type.
						if (JSONObject.NULL.equals(answer)) {
							if ("text".equals(answerType)) {
								resourceInfo.add("null");
							} else if (!isADD) {
								resourceInfo.add("null");
							}
						} else if (answer instanceof JSONObject) {
							JSONObject answerObj = (JSONObject) answer;
							if (answerObj.has(optionKey)) {
								resourceInfo.add(answerObj.get(optionKey).toString());
							} else if (answerObj.has("value")) {
								// An empty or null "value" counts as no value: "null" is recorded
								// on edit and nothing on add.
								if (!"".equals(answerObj.optString("value")) && !answerObj.isNull("value")) {
									resourceInfo.add(answerObj.get("value").toString());
								} else if (!isADD) {
									resourceInfo.add("null");
								}
							}
						}else if (answer instanceof JSONArray) {
							JSONArray ansArr = (JSONArray) answer;
							JSONObject answerObj = null;
							// An empty array records "null" only on edit. Entries lacking the
							// option key are skipped, and a non-object entry makes getJSONObject
							// throw.
							if (!isADD && ansArr.length() == 0) {
								resourceInfo.add("null");
							}
							for (int i = 0; i < ansArr.length(); i++) {
								answerObj = ansArr.getJSONObject(i);
								if (answerObj.has(optionKey)) {
									resourceInfo.add(answerObj.get(optionKey).toString());
								}
							}
						}
	
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occurred while converting resourceInfo json");
			ex.printStackTrace();
			throw ex;
		}
		logger.log(Level.INFO,"resource Info : {0}",resourceInfo);
		return resourceInfo.toArray(new String[resourceInfo.size()]);
	}

	/**
	 * Does nothing when notesObj is null or JSONObject.NULL. Attachments are validated first. The
	 * mention-stripped, validated description is then written back into notesObj, and only
	 * non-empty descriptions reach mention handling.
	 */
	public void notesValidationsForMentionsAndAttachments(DataObject woDO, JSONObject notesObj, String notesKeyForRequestOperation) throws Exception {
		if (!JSONObject.NULL.equals(notesObj)) {
			NotesBean notesBean = (NotesBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_note"), notesObj);
			String notesDesc = notesBean.getDescription();
			NotesTransientObject transObj = new NotesTransientObject();
			transObj.setNotesKeyForParentOperation(notesKeyForRequestOperation);
			if (notesBean.has("attachments") && notesBean.getAttachments() != null) {
				NotesAPIUtil.getInstance("request").notesAttachmentValidations(notesBean, transObj);
			}
			if (notesDesc != null && !"".equals(notesDesc)) {
				Map<String, List<String>> mentionsMap = new HashMap();
				transObj.setWorkOrderDO(woDO);
				notesDesc = NotesAPIUtil.getInstance("request").parseMentionsAndRemoveValue(notesDesc, mentionsMap);
				notesDesc = NotesAPIUtil.getInstance("request").validateMentions(notesBean, mentionsMap, transObj, notesDesc);
				notesObj.put("description", notesDesc);
			}
		}
	}

	/**
	 * Notifications go out only on add or when an update actually changes the status. For other
	 * operations oldStatusID stays null, so nothing is sent.
	 */
	public void processStatusRelatedNotifications(DataObject woDO, WorkOrder woBean, EntityEvent event) throws Exception {
		logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");

		Long newStatusID = woBean.getStatusID();
		Long oldStatusID = null;
		Boolean closeWithoutNotif = this.isCloseWithoutNotifEnabled(woBean);
		WorkOrderTransientObject woTransObj = this.getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE) {
			oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}

		// The old status is read before this check, so on update the old bean must be present even
		// when the new status is null.
		if (newStatusID == null) {
			return;
		}
		if (currentOperationType == EntityOperation.ADD || oldStatusID != null && !oldStatusID.equals(newStatusID)) {
			// Resolved notifies the requester, any on-behalf-of user and the CC list.
			// Close-without-notification does not apply here.
			if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {
				woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequestResolved", woDO);
				if (woBean.getReferEntityID("on_behalf_of") != null) {
					woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequestResolved", woDO);
				}
				woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woDO);
			} else if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {
				if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif.booleanValue()) {
					woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequesterInfo", woDO);
					if (woBean.getReferEntityID("on_behalf_of") != null) {
						woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woDO);
					}
					woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woDO);
					woUtil.notifyOnRequest(woBean.getId(), null, "RequestCloseTechNotify", woDO);
				}
				woUtil.notifySalesRep(woBean.getId(), woDO, "SalesRepInfo");

				if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {
					if (ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
						if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif.booleanValue()) {
							SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID());
							if (woBean.getReferEntityID("on_behalf_of") != null) {
								SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"));
							}
						}
					}
					if (woBean.getCallBackURL() != null) {
						woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
					}
					// The CMDB close update runs only when an update moves a request from a
					// pending status to Closed.
					if ((EntityOperation.UPDATE == currentOperationType) && hdSdUtil.getIsPending(woTransObj.getOldWOBean().getStatusID())) {
						woUtil.updateCMDB("CloseRequest", woDO);
					}
				}
			}
		}
	}

	/**
	 * ADD maps to "add", UPDATE maps to "edit" and any other operation maps to "view".
	 */
	public String getOperationType() {
		String operationType = "view";
		if (EntityOperation.ADD == APIContext.getAPIRequest().operation) {
			operationType = "add";
		} else if (EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
			operationType = "edit";
		}
		return operationType;
	}

	/**
	 * The first asset becomes primary when it is a JSONObject; otherwise the primary is left
	 * unchanged. No assets clears an existing primary.
	 */
	public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception {
		JSONArray assets = woNewBean.getAssets();
		if (assets != null && assets.length() > 0) {
			// link first CI of list as primary CI
			JSONObject firstAssetJSON = assets.optJSONObject(0);
			if (firstAssetJSON != null) {
				woNewBean.setPrimaryAsset(firstAssetJSON);
			}
		} else if (woNewBean.getPrimaryAsset() != null) {
			woNewBean.setPrimaryAsset(null);
		}
	}

	/**
	 * Order: queued deletions, the move-ticket copy, then history for request attachments and, on
	 * update, for resolution attachments. The HASATTACHMENT flag is reset next, and all history
	 * rows are saved in one add at the end.
	 */
	protected void handleAttachments(Long woID, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		ArrayList<Long> attachmentsToDelete = woTransObj.getAttachmentToDeleteList();
		Long attCreator = APIContext.getLoggedInUserId();
		if (attachmentsToDelete != null && !attachmentsToDelete.isEmpty()) {
			logger.log(Level.INFO, "Deleting attachments");
			for (Long attachmentID : attachmentsToDelete) {
				AttachmentUtil.getInstance().deleteAttachments(attachmentID);
			}
		}
		boolean fromMoveTicket = woTransObj.getForMoveTicket();
		if (fromMoveTicket) {
			Map<File, Long> attachDetailsMap = woTransObj.getAttachmentDetailsMap();
			Entity MSW_ENTITY = Entity.getByName("request");
			APIResult copyAttachments = AttachmentUtil.getInstance().handleAttachments(attachDetailsMap, null, MSW_ENTITY, woID, attCreator, "attachments", null);
			logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket started");
			// HASATTACHMENT is set only when at least one file was copied and the copy reported
			// success.
			if (attachDetailsMap.size() > 0 && copyAttachments.er.getFinalStatus() == MessageType.SUCCESS) {
				Row wosRow = woDO.getRow("WorkOrderStates");
				wosRow.set("HASATTACHMENT", true);
				woDO.updateRow(wosRow);
				ResourcesUtil.getInstance().update(woDO);
			}
			logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket completed");
		}
		EventType eventType = event.getType();
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
		JSONArray oldAttachments = null;
		JSONArray newAttachments = null;
		if (oldBean != null) {
			if (oldBean.has("attachments")) {
				oldAttachments = oldBean.getAttachments();
			}
		}
		if (newBean != null) {
			if (newBean.has("attachments")) {
				newAttachments = newBean.getAttachments();
			}
		}

		DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
		JSONArray addedAttachments = null;
		JSONArray deletedAttachments = null;
		HashMap diffAttachments = null;
		// Only old means all deleted and only new means all added. Otherwise the two arrays are
		// diffed by "id".
		if (oldAttachments != null && newAttachments == null) {
			deletedAttachments = oldAttachments;
		} else if (oldAttachments == null && newAttachments != null) {
			addedAttachments = newAttachments;
		} else {
			// handle diff here
			diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments, "id");
			deletedAttachments = (JSONArray) diffAttachments.get("deleted");
			addedAttachments = (JSONArray) diffAttachments.get("added");
		}

		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		if (addedAttachments != null && addedAttachments.length() > 0) {
			addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT");
		}
		if (deletedAttachments != null && deletedAttachments.length() > 0) {
			addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT");
		}

		if (EventType.UPDATE.equals(eventType)) {
			// resetting the variables
			addedAttachments = null;
			deletedAttachments = null;
			JSONArray oldResolutionAttachment = null;
			JSONArray newResolutionAttachment = null;

			// On update both beans are dereferenced, so UPDATE events must carry old and new bean
			// objects.
			JSONObject resolObjOld = oldBean.optJSONObject("resolution");

			if (resolObjOld != null && resolObjOld.has("resolution_attachments")) {
				oldResolutionAttachment = oldBean.getResolutionAttachments();
			}
			newBean.optJSONObject("resolution");
			newResolutionAttachment = newBean.getResolutionAttachments();

			if (oldResolutionAttachment != null && newResolutionAttachment == null) {
				deletedAttachments = oldResolutionAttachment;
			} else if (oldResolutionAttachment == null && newResolutionAttachment != null) {
				addedAttachments = newResolutionAttachment;
			} else {
				// handle diff here
				diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment, "id");
				deletedAttachments = (JSONArray) diffAttachments.get("deleted");
				addedAttachments = (JSONArray) diffAttachments.get("added");
			}
			if (addedAttachments != null && addedAttachments.length() > 0) {
				addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT");
			}
			if (deletedAttachments != null && deletedAttachments.length() > 0) {
				addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT");
			}
			// Clears HASATTACHMENT when the new bean has null or empty attachments while either
			// the bean or the stored row still says it has some.
			Row wosRow = woDO.getRow("WorkOrderStates");
			if (((newBean.getAttachments() != null && newBean.getAttachments().length() == 0) || newBean.getAttachments() == null)
					&& (newBean.getHasAttachments() || ((Boolean) wosRow.get("HASATTACHMENT")).booleanValue())) {
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", Boolean.valueOf(false));
				ResourcesUtil.getInstance().update(updtQueryImpl);
			}
		}
		// Skipped when no history rows were built.
		if (!historyObj.isEmpty()) {
			ResourcesUtil.getInstance().add(historyObj);
		}
	}

	/**
	 * Returns a map whose "added" and "deleted" entries are JSONArrays, matched by comparisonKey.
	 */
	public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments, String comparisonKey) throws Exception {
		HashMap<String, JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments, newAttachments, comparisonKey, true);
		return diffObjects;
	}

	/**
	 * Writes two rows per attachment, a history row and a diff row linked by HISTORYID. Entries
	 * that are not objects or lack "name" or "size" are skipped. The diff value is the name
	 * followed by size and units in parentheses, with no space.
	 */
	public void addAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String operation, String module) {
		Hashtable fileSizeMap = null;
		try {
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject attchObj = attachments.optJSONObject(i);
				if (attchObj == null) {
					continue;
				}
				if (attchObj.has("name")) {
					String attachmentName = attchObj.optString("name");
					if (attchObj.has("size")) {
						fileSizeMap = AttachmentUtil.getInstance().getFormattedAttachmentSize(attchObj.optJSONObject("size").optLong("value"));
						attachmentName = attachmentName + "(" + fileSizeMap.get("size") + fileSizeMap.get("units") + ")";
						new Long(System.currentTimeMillis());
						Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
						historyObj.addRow(historyRow);
						historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so rows added before the failure stay in
			// historyObj.
			logger.log(Level.INFO, "Exception while adding request attachment history" + e);
		}
	}

	/**
	 * True only when the editor is the given user and the status equals ACTIVE. A null editorID
	 * gives false.
	 */
	public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
		if (editorID != null
				&& ((editorID.equals(loggedInUserID)) && ((EDITOR_EDITING_STATUS.ACTIVE.val()) == editingStatus))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when woDO has no WorkOrderStates table.
	 */
	public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception {
		Boolean isActiveEditor = false;

		if (woDO.containsTable("WorkOrderStates")) {
			Row woStatesRow = woDO.getRow("WorkOrderStates");
			Long editorID = (Long) woStatesRow.get("EDITORID");
			// Unboxing throws NullPointerException if EDITING_STATUS is null.
			int editingStatus = (Integer) woStatesRow.get("EDITING_STATUS");
			isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
		}

		return isActiveEditor;
	}

	/**
	 * Builds the row only; the caller adds it to a DataObject to persist it.
	 */
	protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception{
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", operationTime);
		historyRow.set("OPERATION", operation);
		historyRow.set("DESCRIPTION", description);
		
		return historyRow;
	}

	protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
			throws Exception {
		Row historyDiffRow = new Row("WorkOrderHistoryDiff");
		historyDiffRow.set("HISTORYID", historyId);
		historyDiffRow.set("COLUMNNAME", columnName);
		historyDiffRow.set("PREV_VALUE", prevValue);
		historyDiffRow.set("CURRENT_VALUE", currentValue);

		return historyDiffRow;
	}

	/**
	 * Returns SITEID from the template's RequestTemplate_Fields row.
	 */
	public Long getTemplateSite(Long templateId) throws Exception {
		SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateId);
		DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
		Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
		
		return (Long)rtfRow.get("SITEID");
	}

    public Map getTemplateSiteGroupTech(Long templateId) throws Exception{
        // Keys are present only when a template row exists; otherwise the map is empty. Values may
        // still be null when the row's columns are unset.
        Map<String, Long> templateSGMap = new HashMap<String, Long>();
        SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","TECHNICIANID"));
        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if(rtDO.containsTable("RequestTemplate_Fields")){
            Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
            templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
            templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
            templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
        return templateSGMap;
    }

    private JSONObject getResourceQuestions(Long resid, DataObject personalityDO, Hashtable selectedResources, boolean isScheduleRequest) throws Exception{
        DataObject qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
        Iterator qiter = qDO.getRows("Resource_Question");
        JSONObject resourceQuestionJSON = new JSONObject();
        // With no questions, the loop below never runs and an empty object is returned.
        if(!qiter.hasNext()){
            logger.log(Level.INFO,"Questions is Empty for Resource");
        }
        boolean requestCostEnabled;
        // Cost shows only when the request has a service cost and the user may view cost. Schedule
        // requests check the template's cost details, and check the permission without a request
        // id.
        if(!isScheduleRequest){
            requestCostEnabled= ( personalityDO.getFirstValue("WorkOrder", "SERVICE_COST") !=null && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost((Long) personalityDO.getFirstValue("WorkOrder","WORKORDERID")));
        }else{
            requestCostEnabled= (!(ServiceTemplateUtil.getInstance().getTemplateCostDetails((Long) personalityDO.getFirstValue("SWorkOrder","TEMPLATEID")).isEmpty()) && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null));
        }
        while(qiter.hasNext()){
            Row quesRow = (Row)qiter.next();
            Long qid = (Long)quesRow.get("QUESTIONID");
            JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qid);
            String answerType = questionDetails.get("answerType").toString();
            String referenceBy = questionDetails.get("referenceBy").toString();
            boolean isCostEnabled = requestCostEnabled && questionDetails.getBoolean("isCostEnabled");
            String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qid);
            // The value held for this resource in selectedResources is what filters the MAPPINGID
            // column of the answer rows.
            JSONArray selectedOptions = getSelectedOptionsForResourceQuestion(personalityDO, selectedResources.get(resid), qid, isScheduleRequest);
            if("text".equals(answerType)){
                String selValue = null;
                if(selectedOptions.length() != 0){
                    selValue = selectedOptions.getJSONObject(0).get("name").toString();
                }
                // An empty text answer is reported as JSON null, the same as a missing one.
                JSONObject answer = new JSONObject().put("value", selValue != null && !"".equals(selValue) ? selValue : JSONObject.NULL);
                resourceQuestionJSON.put(questionKey, answer);
            } else { //drop_down, radio_button, checkbox
                JSONArray answers = new JSONArray();
                JSONArray options = (JSONArray)questionDetails.get("options");
                boolean multiValued = "checkbox".equals(answerType);
                for(int i=0;i<selectedOptions.length();i++) {
                    JSONObject selOption = selectedOptions.getJSONObject(i);
                    String selValue = selOption.get("name").toString();
                    // A stored single-valued answer of "null", empty or "0" counts as no choice
                    // when answers are stored by name. A JSON null is queued, so the question's
                    // value ends up null.
                    if("0".equals(referenceBy) && !multiValued && ("null".equals(selValue) || "".equals(selValue) || "0".equals(selValue))){
                        answers.put(JSONObject.NULL);
                    } else {
                        // Cost handling: with cost hidden, the cost is dropped. For regular
                        // requests, the stored ANSWERCOST is formatted here. Schedule requests
                        // carry no stored cost, so theirs is taken from the matched option below.
                        if(!isCostEnabled) {
                            selOption.remove("cost");
                        } else if(!isScheduleRequest){
                            Double cost = selOption.getDouble("cost");
                            selOption.put("cost" , CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
                        }
                        // A referenceBy of "0" means the stored answer is an option name;
                        // otherwise it is an option id.
                        String compareKey = "0".equals(referenceBy) ? "name": "id";
                        JSONObject matchedOption = findJSONObject(options, compareKey, selValue);
                        if(matchedOption != null) {
                            selOption.put("id", matchedOption.get("id"));
                            selOption.put("name", matchedOption.get("name"));
                            if(isCostEnabled && isScheduleRequest)
                            selOption.put("cost" , CommonUtil.getDoubleAsStringBasedOnGlobalConfig(matchedOption.getDouble("cost")));
                        }
                        // Answers stored by name are kept even when no option matches. Answers
                        // stored by id are kept only when their option still exists.
                        if("0".equals(referenceBy) || (!"0".equals(referenceBy) && matchedOption !=null)) { // matchedOption will be null for deleted choice in the form
                            answers.put(selOption);
                        }
                    }
                }
                if(multiValued) { //checkbox
                    resourceQuestionJSON.put(questionKey, answers);
                } else {
                    // Single-valued questions take the first collected answer, or null when none
                    // was collected. Any further answers are ignored.
                    resourceQuestionJSON.put(questionKey, answers.length() == 0? JSONObject.NULL : answers.get(0));
                }
            }
        }
        return resourceQuestionJSON;
    }

    private JSONObject findJSONObject(JSONArray data, String key, Object value) throws  Exception{
        for(int i=0; i<data.length(); i++){
            JSONObject obj = data.getJSONObject(i);
            Object compareValue = obj.get(key);
            if(value.equals(compareValue)){
                return obj;
            }
        }
        // Null means no element's key value equals the given value under equals().
        return null;
    }

    /**
     * Regular requests read ResourcesQAMapping and carry ANSWERCOST. Schedule requests read
     * SResourcesQAMapping and carry only the answer name. A missing table yields an empty array.
     */
    private JSONArray getSelectedOptionsForResourceQuestion( DataObject personalityDO, Object resourceID, Long questionID, boolean isScheduleRequest) throws Exception{
        JSONArray selectedOptions = new JSONArray();
        if(!isScheduleRequest){
            if(personalityDO.containsTable("ResourcesQAMapping")){
                Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),resourceID,0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),questionID,0));
                Iterator qIt = personalityDO.getRows("ResourcesQAMapping", mappingCr);
                while(qIt.hasNext()){
                    Row qR = (Row)qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name" , qR.get("ANSWER"));
                    selectedOption.put("cost", (Double)qR.get("ANSWERCOST"));
                    selectedOptions.put(selectedOption);
                }
            }
        }else{
            if(personalityDO.containsTable("SResourcesQAMapping")){
                Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"),resourceID,0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"),questionID,0));
                Iterator qIt = personalityDO.getRows("SResourcesQAMapping",mappingCr);
                while(qIt.hasNext()){
                    Row qR = (Row)qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name" , qR.get("ANSWER"));
                    selectedOptions.put(selectedOption);
                }
            }
        }
        return selectedOptions;
    }

    public HashMap<String,JSONArray> getRecipientDetails(Long woID) throws Exception{
        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }



    /**
     * Only TO and CC recipients are collected; BCC and rows with a null type are skipped. Both
     * keys are always present, even when their arrays are empty.
     */
    public HashMap<String,JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception{
        HashMap<String,JSONArray> recipientMap = new HashMap<String,JSONArray>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias-qualified column references in the criteria string to real table names and
     * keeps the original case sensitivity. Returns null when the query has no criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        }
        return null;
    }

    /**
     * Tables without an alias are left out. If two tables share an alias, the later one wins.
     */
    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            if (tableAlias != null && tableName != null) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * Returns null when there is no deletion history row or when any exception occurs. Callers
     * cannot tell these cases apart.
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId){
        try {
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),  String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            } else {
                Row row = delObject.getRow("WORKORDERDELETEHISTORY");
                if (row == null) {
                    return null;
                }
                HashMap<String, Long> deletionDetails = new HashMap<>();
                Long deletedDate = (Long) row.get("DELETEDDATE");
                // DELETEDBY goes through a string before Long.valueOf. A null value becomes
                // "null", makes the parse throw, and the method returns null.
                String deletedBy = String.valueOf(row.get("DELETEDBY"));
                deletionDetails.put("deleted_on", deletedDate);
                deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
                return deletionDetails;

            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching trashed requests details");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite the name, this persists the history. The row is added first, and the description
     * diff is then keyed by that row's HISTORYID.
     */
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson,Long userId) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message","REQ_WORKTIMER_STOPPED");
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER",hdSdUtil.getUserName(userId));
        // FROM is the worklog's start time and TO is the current time, so the entry spans the
        // timer run.
        dataJSON.put("FROM",worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO",System.currentTimeMillis());
        historyJSON.put("data",dataJSON);
        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID,userId,"TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long)historyRow.get("HISTORYID"),"DESCRIPTION", historyJSON.toString());
    }

    /**
     * Unlike the delete variant, this only builds the history DataObject; nothing is persisted
     * here.
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO,Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message","REQ_WORKTIMER_STARTED");
        String comment = (String)worklogDO.getFirstValue("TECHNICIANMARKING","COMMENT");
        historyJSON.put("content",comment);
        Long woID = (Long)worklogDO.getFirstValue("TECHNICIANMARKING","WORKORDERID");
        Row historyRow = createWOHistoryRow(woID,userId,"TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /**
     * Values are compared as strings, so null and "null" count as equal, as do 5L and "5". A table
     * present in only one DO counts as changed; a table absent from both counts as unchanged.
     */
    protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception{
        Boolean isValueChanged = false;
        if(oldDO.containsTable(tableName) && newDO.containsTable(tableName)){
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue));
        }else if(oldDO.containsTable(tableName) || newDO.containsTable(tableName)){
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Only for Closed requests, CLOSEACCEPTED is normalized to YES or NO. Null, "null", blank,
     * "false" and "no" (any case) become NO; anything else, such as "true", becomes YES.
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception{
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if(hdSdUtil.getStatusID("Closed").equals(statusId)){
            String isRequesterAckResolution = String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED"));
            if(this.isNullOrEmpty(isRequesterAckResolution) || isRequesterAckResolution.equalsIgnoreCase("false") || isRequesterAckResolution.equalsIgnoreCase("NO")){
                woDO.set("WorkOrderStates", "CLOSEACCEPTED","NO");
            }else{
                woDO.set("WorkOrderStates", "CLOSEACCEPTED","YES");
            }
        }
    }

    private boolean isNullOrEmpty(String value){
        // "null" is matched because callers pass String.valueOf of a possibly null value.
        if(value == null || "null".equals(value) || "".equals(value.trim())){
            return true;
        }
        return false;
    }

    /**
     * Ensures each dynamic field table has a row keyed by WORKORDERID before values are set on it.
     * The service catalog and per-service tables are handled only for service requests.
     */
    protected void addUDFRowIfNotAvail(WorkOrder woBean, DataObject woDO) throws Exception {
        Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        }
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        }
        if (woBean.getIsServiceRequest()) {
            if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            }
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(woBean.getServiceCategoryID());
            if(!woDO.containsTable(serviceTableName)) {
                addRowInDO(woDO, woID, serviceTableName);
            }
        }

    }

    private void addRowInDO(DataObject woDO, Object woID, String tableName) throws Exception {
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        // A row is added only when the table's field definition contains ColumnAliases.
        if (udfDO.containsTable("ColumnAliases")) {
            Row newRow = new Row(tableName);
            newRow.set("WORKORDERID", woID);
            woDO.addRow(newRow);
        }
    }

    protected void setDescriptionValue(WorkOrder woBean) throws Exception{
        // A null description becomes empty, and so does the short description.
        if (woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);
            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);
            // The short description is the cleaned description with HTML stripped, trimmed to 500
            // characters.
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
            woBean.setValue("short_description", short_description);
        }
    }

    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception{
        logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");
        WorkOrder woNewBean = (WorkOrder)event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder)event.old_ro_beanobj;

        // Runs for both ADD and UPDATE, before the event-specific handling.
        setDescriptionValue(woNewBean);

        if(EventType.UPDATE.equals(event.getType())){
            WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
            // This first pass detects a template change. The second pass below runs after the
            // resets and null handling, so the transient object reflects the final bean.
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);

            if(woTransObj.getIsTemplateChanged()){
                WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean,woNewBean);
            }
            WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
            WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);

            woTransObj.populateChangesFromBean(woOldBean, woNewBean);

            if(woNewBean.getAddToLinkedRequest() != null && woNewBean.getAddToLinkedRequest()){
                woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
            }
        }else if(EventType.ADD.equals(event.getType())){
            // New requests store 0 rather than null for unset completed, resolved and responded
            // times.
            if(woNewBean.getCompletedTime() == null){
                woNewBean.setCompletedTime(new Long(0));
            }
            if(woNewBean.getResolvedTime() == null){
                woNewBean.setResolvedTime(new Long(0));
            }
            if(woNewBean.getRespondedTime() == null){
                woNewBean.setRespondedTime(new Long(0));
            }
            logger.log(Level.INFO, "ZIA category prediction process");
            // Category prediction runs only on ADD, after the time defaults are set.
            AIUtil.handleZiaCategoryPrediction(woNewBean);
        }

        // Note comments are forwarded for both event types whenever the bean carries them.
        if(woNewBean.has("note_comments")) {
            getInstance().getWOTransientObjFromEntityEvent(event).setNoteComments(woNewBean.getNoteComments());
        }
        getInstance().getWOTransientObjFromEntityEvent(event).setAssignComments(woNewBean.optJSONObject("assign_comments"));
    }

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

    // Builds Criteria for work order list views that need more than a plain column filter.

    // Builds the query criteria for the pending-style work order views, selected by view name.
    // Criteria comparators: 0 = equal, 8 = in. Join type 2 = inner join.
    public Criteria getCriteriaForPendingViews(String viewName, Long userId) throws Exception {
        // Returns null when viewName matches none of the views below. A null viewName throws a
        // NullPointerException at the first comparison.
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) { // No I18N
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true);// No I18N
            if (viewName.equals("Share_Pending")) { // No I18N
                // Share_All_Requests uses the share criteria alone. Share_Pending adds the pending
                // status filter on top of it.
                theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates")); // No I18N
            }
        } else if (viewName.equals("missed_chat_requests")) { // No I18N
            theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"), new Long(1), 0); // No I18N
            // Requester users see only chats they raised or that carry their id in OBOID. Other
            // user types see every chat of this type.
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { // No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0); // No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("closed_chat_requests")) { // No I18N
            theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"), new Long(2), 0); // No I18N
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { // No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0); // No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("All_Pending_Requests_Tasks_User")) { // No I18N
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0); // No I18N
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"); // No I18N
            // This is the first half of the view: requests the user owns that are in a pending
            // status.
            Criteria crit_All_pe_user = crit_open.and(crit_owner);

            Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending"); // No I18N

            // This is the second half: ids of work orders that have a pending task owned by the
            // user, whatever the request's own owner or status.
            SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));// No I18N
            sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
            String[] str1 = { "TASKID" };
            String[] str2 = { "TASKID" };
            Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
            sq2.addJoin(wotd);

            Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"), pendingStatus.toArray(),8);

            Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), userId,0);

            Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);

            sq2.setCriteria(pendingTaskOwnerCriteria);

            DerivedColumn column = new DerivedColumn("WORKORDERID",sq2);

            Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);

            // Both branches select requests that match either half. Postgres ORs the subquery in
            // directly. Other servers build a UNION of the two id selects and wrap it as a derived
            // table for an IN check.
            if (ConnectionUtil.getActiveDBServer().equals("postgres")) { // No I18N
                crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                theCrit = crit_All_pe_user;
            } else {
                UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));   // No I18N
                ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID")); // No I18N

                // The MDH criteria update is applied only to the owner and status select, not to
                // the task select.
                MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));   // No I18N
                workorderTasksSQL.setCriteria(taskCriteria);
                workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); // No I18N

                ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL,workorderTasksSQL,false);

                DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);   // No I18N

                SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));  // No I18N

                DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);

                theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8); // No I18N
            }
        } else if (viewName.equals("My_Pending_Approval")) { // No I18N
            // For All Pending Approvals GUI View
            String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo")); // No I18N
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID")); // No I18N
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "WorkOrderStates", 2)); // No I18N
            pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] { "WORKORDERID" }, new String[] { "EntityID" }, "wo", "Request_ApprovalLevel", 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));

            Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"); // No I18N
            // The request and its approval level may be pending or pending clarification. The
            // user's own approval entry must be strictly pending.
            selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Object[] { MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification }, 8)); // No I18N
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), new Object[] { MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification }, 8));

            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0); // No I18N
            // This also matches approval entries recorded by email address rather than by approver
            // id.
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0, false));

            selCrit = selCrit.and(userIdCrit); // No I18N

            pendingSql.setCriteria(selCrit); // No I18N

            // Unlike the other views, this one runs its query while the criteria is being built.
            // The result is a fixed list of ids, and later approval changes are not reflected in
            // it.
            DataObject associatedWO = (DataObject) DataAccessUtil.getInstance().get(pendingSql);
            ArrayList woList = new ArrayList();
            // Only rows of the "wo" alias are read. The joined approval tables serve only to
            // filter.
            Iterator iter = associatedWO.getRows("wo"); // No I18N
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                woList.add(row.get("WORKORDERID")); // No I18N
            }
            // If no approvals match, this becomes an IN over an empty array.
            theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(), 8); // No I18N
        } else if (viewName.equals("My_Pending_Clarification")) { // No I18N
            // Matches only REQUESTERID, not OBOID as the chat views do.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates")); // No I18N
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0)); // No I18N
        }
        return theCrit;
    }

    // Turns a default list-view name into query criteria for the request API.

    // Builds the selection criteria for the given default request list view.
    public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix) throws Exception {
        // The name must not be null, because the first comparison calls equals on it. Exact names
        // are tested before the suffix checks below. A new view ending in _User, _Requester,
        // _Department, _Site, _All, _Account or _QUEUE must be placed before those checks or
        // inside them, or the suffix branch will catch it.
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        ArrayList wo_list = new ArrayList();
        ArrayList new_sd_info_list = new ArrayList();
        boolean isEditorView = false;

        // This is resolved for every view, although only the non-metrics Group_OLA_Overdue path
        // reads it. An exception here therefore fails every view, not just that one.
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (viewName.equals("All_Completed"))//No I18N
        {		//Completed Requests

            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");

        } else if (viewName.equals("All_Pending"))//No I18N
        {		//All Pending Requests

            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

        } else if (viewName.equals("OLA_Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // The OLA due time must fall between the start and the end of today, and the request
            // must be in the pending_timer_running status set rather than the plain pending set.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);

            theCrit = crit_due_today_system;

        } else if (viewName.equals("OLA_Overdue_System")) {
            // Only requests created within the last TIME_PERIOD months are included. With the
            // default "12", the cutoff is the same instant one year earlier. A non-numeric config
            // value throws NumberFormatException out of this method.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // The OLA violation comes from the status looked up as "Violated", and it is combined
            // with the pending status set and the age cutoff.
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open).and(timeCriteria);

            theCrit = crit_overdue_open;
        } else if ("Group_OLA_Overdue".equals(viewName)) {
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            // The criteria below reference WO_Group_OLA_Info, so that table has to reach the query
            // one way or the other. For metrics it is joined straight into sq; otherwise it is
            // recorded on the transient object instead of sq.
            if (forMetrix) {
                Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sq.addJoin(groupOLAJoin);
            } else {
                woTransientObj.addJoinTables("WO_Group_OLA_Info");
            }
            // Only group OLA rows whose QUEUEID passes the user's queue criteria are kept, and
            // only when IS_VIOLATED is true.
            Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
            queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), true, 0));
            Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
        } else if (viewName.equals("Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // This is the same today window as the OLA variant above, applied to DUEBYTIME instead
            // of OLA_DUETIME.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);

            theCrit = crit_due_today_system;

        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {


            // Overdue_System and OverdueOpen_System share one definition: ISOVERDUE true within
            // the pending status set.
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            theCrit = crit_overdue_open;


        } else if (viewName.equals("Open_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = open_c;
        } else if (viewName.equals("Onhold_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = onhold_c;

        } else if (viewName.equals("Closed_System")) {
            Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
            Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            theCrit = cl_c;
        } else if (viewName.equals("Unassigned_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // An unassigned request is one with a null OWNERID, restricted here to pending
            // statuses.
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
            logger.log(Level.FINE, "The final crit is:{0}", theCrit);
        } else if (viewName.equals("Assigned_System")) {

            // This uses the same column and null value as the unassigned views, with a different
            // comparison, and no status filter.
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            theCrit = crit_assigned;
        } else if (viewName.equals("Assigned_Overdue_System")) {

            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
            // This compares STATUSID against the Resolved status id. The view also does not use
            // the pending status set the other overdue views use.
            Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
            Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
            theCrit = crit_assigned_overdue_system;
        } else if (viewName.equals("MyOpen_Or_Unassigned")) {	//My Open and Unassigned

            // The user's own requests must be exactly in Open status, while unassigned requests
            // may be in any pending status. The two halves are ORed together.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            crit_owner = crit_owner.and(crit_open);

            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
        } else if (viewName.endsWith("_User")) {

            // Built once for every _User view. All_User returns it alone. An inner name not listed
            // below leaves theCrit null.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            if (viewName.equals("All_Completed_User")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;
            } else if (viewName.equals("Due_Today_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
                Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
                Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);

                theCrit = crit_due_today_user;

            } else if (viewName.equals("All_Pending_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                theCrit = crit_All_pe_user;

            } else if (viewName.equals("All_Pending_Requests_Tasks_User")) {//All Pending Requests and Tasks

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                // This matches requests where the user owns a pending task, checked against the
                // pending status ids of TaskDetails.
                Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
                SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

                String[] str1 = {"TASKID"};
                String[] str2 = {"TASKID"};

                Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
                sq2.addJoin(wotd);
                Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), pendingStatus.toArray(), 8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);

                sq2.setCriteria(pendingTaskOwnerCriteria);
                // Wrapping sq2 as a derived column makes the IN compare against the subquery
                // inside the same statement. My_Pending_Approval, by contrast, runs its query
                // first and inlines the ids.
                DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);

                Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
                // Both arms select the same set of requests: pending requests owned by the user,
                // plus requests with a pending task owned by the user. Any change to one arm's
                // conditions must be made in the other as well.
                if (ConnectionUtil.getActiveDBServer().equals("postgres")) {
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                } else {
                    UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                    SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                    ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    // The helpdesk criteria update is applied only to the owner/status arm, not to
                    // the task arm.
                    MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                    SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    workorderTasksSQL.setCriteria(taskCriteria);
                    workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
                    DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);

                    SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                    // Selecting * works only because both union arms select exactly one
                    // WORKORDERID column. Adding a column to either arm breaks the IN comparison.
                    taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE", "*"));
                    DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN", taskRestrictionSQL);
                    theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8);
                }


            } else if (viewName.equals("Overdue_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;
            } else if (viewName.equals("Onhold_User")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;
            } else if (viewName.equals("Closed_User")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_cl_user = cl_c.and(crit_owner);
                theCrit = crit_cl_user;
            } else if (viewName.equals("Open_User")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_user = open_c.and(crit_owner);
                theCrit = crit_open_user;
            } else if (viewName.equals("All_User")) {
                theCrit = crit_owner;
            }
        } else if (viewName.endsWith("_Requester")) {

            // A requester sees requests raised by them or on their behalf, so REQUESTERID and
            // OBOID are ORed.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
            crit_requester = crit_requester.or(crit_oboUser);

            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_closed_req = close_c.and(crit_requester);
                theCrit = crit_closed_req;
            } else if (viewName.equalsIgnoreCase("All_Requester")) {
                theCrit = crit_requester;
            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(crit_requester);
            }
        } else if (viewName.equals("Waiting_Update")) {
            // Waiting_Update and Updated_By_Me differ only in the EDITING_STATUS value. Both limit
            // rows to those where the user is the editor.
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(1), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.equals("Updated_By_Me")) {
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(2), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.endsWith("_Department")) {

            // The department is taken from the user as a requester, and all _Department views
            // filter WorkOrder.DEPTID by it.
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_Department")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;

            } else if (viewName.equals("Onhold_Department")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

                theCrit = statusCr.and(deptCr);

            } else if (viewName.equals("Closed_Department")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Completed_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
            }
        } else if (viewName.endsWith("_Site")) {

            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            // The site is the site of the user's department, not a site stored on the user
            // directly.
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
            Criteria statusCr = null;

            if (viewName.equals("Open_Site")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
            } else if (viewName.equals("Onhold_Site")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Closed_Site")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Pending_Site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Completed_Site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
            } else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
            }
        } else if (viewName.endsWith("_All")) {

            if (viewName.equals("Open_All")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr;

            } else if (viewName.equals("Onhold_All")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

            } else if (viewName.equals("Closed_All")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);

            } else if (viewName.equals("Pending_All")) {		//Pending
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

            } else if (viewName.equals("Completed_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
            } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                theCrit = crit_overdue.and(crit_open);
            }
        } else if (viewName.endsWith("_Account")) {
            // Each key of the account's site map becomes one IN value. For example, an account
            // with 3 sites gives a 3-element list. The keys must be Long, or System.arraycopy
            // throws ArrayStoreException.
            Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long siteIDs[] = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
            Criteria statusCr = null;

            if (viewName.equals("Open_Account")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Onhold_Account")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Closed_Account")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Pending_Account")) {		//Pending
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Completed_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
        } else if (viewName.endsWith("_QUEUE")) {
            Criteria crit_q = null;
            if (!viewName.equals("ALL_QUEUE")) {
                // Everything before the last "_QUEUE" is the queue name. For example,
                // "Network_QUEUE" gives "Network", and "A_QUEUE_QUEUE" gives "A_QUEUE".
                String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
            } else {
                // ALL_QUEUE means every queue the user's queue criteria allow, rather than one
                // named queue.
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
            }
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // Every queue view also requires a pending status.
            crit_q = crit_open.and(crit_q);

            theCrit = crit_q;

        } else if (viewName.equals("Pending_Approval")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Long(1), 0));

        } else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // Only the requester column is matched here, so requests raised on the user's behalf
            // are not included.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            Column column = Column.getColumn("WorkOrderStates", "APPR_STATUSID");
            ApprovalUtil.getInstance();
            theCrit = theCrit.and(new Criteria(column, ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        } else if (viewName.equals("My_Pending_Approval")) {
            // An approval entry matches the user either by APPROVERID or by an EMAIL equal to the
            // user's email.
            String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
            // WorkOrder carries the alias "wo" in the table and in the joins. Rows are read back
            // under that alias, so renaming it means changing every place it is used.
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "WorkOrderStates", 2));
            pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[]{"WORKORDERID"}, new String[]{"EntityID"}, "wo", "Request_ApprovalLevel", 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));

            Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // The request-level approval status, the approval detail and the approval level must
            // all equal MultiLevelApprovalUtil.pending.
            selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.pending, 0));
            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0, false));
            selCrit = selCrit.and(userIdCrit);
            pendingSql.setCriteria(selCrit);

            // This query runs now, and its ids are inlined into the returned IN criteria. The list
            // grows with every matching request. When nothing matches, the array is empty.
            DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
            ArrayList woList = new ArrayList();
            Iterator iter = associatedWO.getRows("wo");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                woList.add(row.get("WORKORDERID"));
            }

            theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(), 8);
        } else if (viewName.equals("Service_Requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
        } else if (viewName.equals("Incident_Requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
        } else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            // Share_Pending is the share criteria with the pending status set added on top.
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true);
            if (viewName.equals("Share_Pending")) {
                theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            }
        } else if(viewName.equals("missed_chat_requests")) {
			// The two chat views differ only in the REQ_CHAT_TYPE value. Users whose API-context
			// type is "Requester" are narrowed to requests raised by them or on their behalf, and
			// other user types see all requests of that chat type.
			theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), 1l, 0);
			String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
            if("Requester".equals(userType)){
            	Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if(viewName.equals("closed_chat_requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), 2l, 0);
			String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
            if("Requester".equals(userType)){
            	Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("TRASH")) {
            // Only non-parent requests joined to their requester's SDUser row are selected here.
            SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            trashSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0);
            // The TRASH and UNAPPROVED subqueries differ only in this comparison on SDUser.STATUS.
            // Keep the rest of the two subqueries in step.
            activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
            trashSubQuery.setCriteria(activeCriteria);
            trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
            Criteria trashCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
            theCrit = theCrit == null ? trashCrit : theCrit.and(trashCrit);
        } else if (viewName.equals("UNAPPROVED")) {
            SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            unapprovedSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0);
            activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
            unapprovedSubQuery.setCriteria(activeCriteria);
            unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
            Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
            theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
        }

        // The result is null when the name matches no branch, or when it matches a suffix but none
        // of that suffix's inner names, for example "Foo_User". Callers must handle null.
        return theCrit;
    }

    /**
     * Returns the first join whose base and referenced tables match and whose first column pair
     * matches. Later columns of multi-column joins are not compared. Returns null when none
     * matches.
     */
    public Join getJoinFromQuery(SelectQuery sq, String baseTable, String baseColumnName, String referencedTable, String referencedColumnName) throws Exception {
        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) // iterate all the join elements in select query
        {
            Join sq_join = (Join) iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {
                return sq_join;
            }
        }
        return join;
    }

    /**
     * Scans every field for the given table and column. If several fields share one mapping, which
     * one is returned depends on HashMap iteration order.
     */
    public Field getFieldFromRelationalMapping(Map<String, Field> fieldMap, String tableName, String columnName) throws Exception {
        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);
            if (tableName.equals(fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * Matches on the referenced alias, or on the base alias when checkBaseTable is true.
     * checkBaseTable is unboxed, so it must not be null.
     */
    public Join getCustomViewJoin(SelectQuery sql, String tableAlias, Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) // iterate all the join elements in select query
        {
            Join sq_join = (Join) iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if (checkBaseTable) {
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }
        }
        return null;
    }

    /**
     * A new map is built on every call, so callers may change it freely. Values are column names
     * of the WorkOrderStates table.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {
        HashMap<String, String> wosMap = new HashMap<>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");
        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {
        HashMap<String, String> woMap = new HashMap<>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");
        return woMap;
    }

    /**
     * Copy Resolution to respective linked requests
     *
     * @return ids of the linked requests whose resolution was not copied
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {
        ArrayList notProcessedIds = new ArrayList();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            // Linked requests the user may not access are dropped here. They never reach the loop
            // and are not reported in the returned list.
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);

            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");

                // Only linked requests whose status is still pending receive the resolution. A
                // missing or non-pending status puts the id in the returned list.
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);

                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId, linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);

                    APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woBean.getId(), EntityOperation.UPDATE, woBean, null, null, Boolean.TRUE, userId, Boolean.TRUE, null);

                    boolean isSuccess = false;

                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            // The update counts as successful if any returned message has a final
                            // status of SUCCESS, even when others do not.
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // Associated solutions are read once, before any change. Association
                            // and dissociation then use this same snapshot, and afterwards the
                            // linked request holds exactly the given solutions.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId,associatedSolutionsDO , Boolean.TRUE);
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds,associatedSolutionsDO);
                            AttachmentUtil.getInstance().getAttachmentNames("WOResolution", linkedRequestId);
                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: "+ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: "+ notProcessedIds);
        return notProcessedIds;
    }
    
    
    /**
     * Removes every "applied" solution from the request, not only those in a given list.
     */
    public void dissociateAllSolutions(Long woID) throws Exception {

        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);
        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }
    
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds,Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
	                JSONObject solutionJson = solutionIds.optJSONObject(i);
	                Long solnId = solutionJson.optLong("id");
	                // For linked requests, solutions that fail the approval check are skipped one
	                // by one instead of aborting the loop.
	                if (isLinkedRequest) {
	                    try {
	                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
	                    } catch (SDPAPIException sdpApiEx) {
	                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ",solnId);
	                        continue;
	                    }
	                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: "+ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        // This guard only skips the problem-to-incident solution copy when the current API user
        // lacks the ModifyResolution role. Every other operation goes on to associate the solution
        // whatever roles the user holds.
        if (!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) {
            //copying solutions from problem to incidents requires the ModifyResolution role
            return;
        }
        // Reads the current associations only when the caller did not pass them in.
        if (solutionToRequestDO == null) {
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }

        // If a SolutionToRequest row for this solution already exists, nothing is written.
        // Applying the same solution twice leaves one association and one history entry.
        if (solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);

            if (solutionToRequestRow != null) {
                return;
            }
        }

        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();

        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");

        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

        solnToReqDO.addRow(woHistoryRow);

        // The association row and its history row go into one DataObject and are written by a
        // single add call.
        ResourcesUtil.getInstance().add(solnToReqDO);
    }
    
    
    /**
     * A null DataObject makes the method read the current associations itself.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
       if(associatedSolutionsDO==null) {
    	   associatedSolutionsDO = getAssociatedSolutionsDO(woId);
       }
	
	Long solnIds[] = new Long[solutionIds.length()];
	for(int i=0; i<solutionIds.length();i++) {
	    JSONObject solutionJson = solutionIds.getJSONObject(i);
	    solnIds[i] = solutionJson.getLong("id");
	}
	
	// solutions associated with the request but not in the given list
	Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
	Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
	
	while(solutionToRequestRows.hasNext()) {
	    Row associatedSolutionRow = solutionToRequestRows.next();
	    
	    SolutionAssociationForm assocForm = new SolutionAssociationForm();
	    assocForm.setRequestID(woId);
	    assocForm.setAssociationType("applied");
	    assocForm.setMappingID((Long) associatedSolutionRow.get("MAPPINGID"));
	    
	    
	    SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
	}
    }
    
    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }
    
    
    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        // Status is compared with the id looked up for "Closed". A request with no status is
        // reported as not closed.
        if ((hdSdUtil.getStatusID("Closed")).equals(statusID)) {
            return true;
        }
        return false;
    }
    
    public boolean isCompletedRequest(Long woID) throws Exception {
        // Any status that is not pending counts as completed, not just the closed one.
        Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }    
    
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // For a dissociation the entity name is prefixed. For example "problem" is recorded as
        // "Dissociated_problem".
        if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }
        // The history row is created first because the diff entry needs its HISTORYID. assoID must
        // be non-null.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());
    }
    
    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");
        return userFields;
    }
    
    public void removeVIPInfo(WorkOrder woBean) throws Exception {
        ArrayList<String> userFields = getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            // submitted_by is read from inside the resolution object, not from the top level, so
            // it is handled apart from the other user fields.
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                woBean.getJSONObject(fieldName).remove("is_vipuser");
            }
        }
    }
    
    /**
     * Maps a custom field name to its numeric id by removing a known prefix. For example
     * "udf_pick_301" gives 301. Null or an unknown prefix gives null, and a non-numeric suffix
     * throws NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName) {
        if (fieldName != null) {
            if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring("udf_sline_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring("udf_mline_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring("udf_pick_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring("udf_multiselect_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring("udf_long_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring("udf_date_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring("udf_decimal_".length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
        return null;
    }
    
    /**
     * For example [5, 7] becomes [{"id":5},{"id":7}]. Null or empty input gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0) {
            return array;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", list.get(i));
            array.put(jsonObj);
        }
        return array;
    }
    
    public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests, JSONArray permissibleRequestsToBeClosed) throws Exception {
        Boolean isDependencyRequestsClosed = Boolean.TRUE;
        if (dependsOnRequests == null || dependsOnRequests.size() == 0) {
            return isDependencyRequestsClosed;
        }
        for (int i = 0; i < dependsOnRequests.size(); i++) {
            Long reqId = dependsOnRequests.get(i);
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(reqId);
            Boolean hasPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, woDO);
            if (woDO.containsTable("WorkOrderStates")) {
                Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                // A dependency blocks closing only when it is still pending and checkTrash returns
                // true for it. Requests whose DataObject lacks WorkOrderStates are ignored.
                if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && WorkOrderUtil.getInstance().checkTrash(reqId)) {
                    isDependencyRequestsClosed = Boolean.FALSE;
                    // The result turns FALSE for any blocking dependency. Only the ones this user
                    // may access are added to the caller's array, which must therefore be
                    // non-null.
                    if (hasPermission) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("id", reqId);
                        permissibleRequestsToBeClosed.put(jsonObj);
                    }
                }
            }
        }
        logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
        return isDependencyRequestsClosed;
    }
    
    public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
        Set solutionSet = new HashSet();
        if (solutionIds != null && solutionIds.length() > 0) {
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.getJSONObject(i);
                solutionSet.add(solutionJson.getLong("id"));
            }
        }
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
            // The set keeps ids already in the list from being appended again. The caller's array
            // is extended in place.
            if (!solutionSet.contains(solutionId)) {
                JSONObject idJson = new JSONObject();
                idJson.put("id", solutionId);
                solutionIds.put(idJson);
            }
        }
    }
    
    /**
     * Keys a requester may send when closing. The dotted entry names a key nested inside
     * closure_info.
     */
    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }
    
    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");        
        return permissibleKeys;
    }   
    
    public JSONArray getJSONArrayFromString(String emailIds) {
        JSONArray emailJSONArray = new JSONArray();
        if (emailIds != null && !emailIds.isEmpty()) {
            // split drops trailing empty strings. "a,b," gives two entries and "," gives none,
            // hence the length check. Entries are not trimmed, so "a, b" keeps the leading space.
            String[] emailArray = emailIds.split(",");
            if (emailArray.length > 0) {
                emailJSONArray = new JSONArray(emailArray);
            }
        }
        return emailJSONArray;
    }

	/**
	 * Only adds a warning to the response; the technician assignment itself is never rejected
	 * here.
	 */
	public void handleTechOnLeave(EntityEvent event, WorkOrder woNewBean, WorkOrder woOldBean, DataObject woDO) throws Exception {
		Boolean isAdd = event.getType().equals(EventType.ADD) ? true : false;
		// String.valueOf compares null technician IDs and due-by times without throwing, so two
		// nulls count as unchanged.
		if((isAdd && woNewBean.getTechnicianID() != null) || (!isAdd && (!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID())) || !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime()))))){ // Technician set on add, or technician / due-by time changed on update
			// The due-by time is read from the DataObject rather than from either bean.
			Long crittime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
			String backupTechBehav = woUtil.backupTechValue();
			if(backupTechBehav.equals("CurrentTime")) { // Leave is checked at the current time instead of the due-by time
				crittime = System.currentTimeMillis();
			}
			if(woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)) {
				SDResourceBundle resourceBundle = new SDResourceBundle(event.request.userId);
				String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
				if(backupTechBehav.equals("CurrentTime")) {
					msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
				}
				addWarningMessageToResponse(msg);
			}
		}
	}

	/**
	 * Any differing resource key outside checkbox questions counts as a modification and returns
	 * at once; checkbox answers go through the checks below.
	 */
	public Boolean isResourceModified(JSONObject woOldObj, JSONObject woNewObj) throws Exception {

		JSONObject oldResources = woOldObj.optJSONObject("resources");
		JSONObject newResources = woNewObj.optJSONObject("resources");
		JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldResources, newResources);
		if(diffJSON != null && diffJSON.has("new") && diffJSON.getJSONObject("new") != JSONObject.NULL && diffJSON.getJSONObject("new").length() > 0) {
			JSONObject newJSON = diffJSON.getJSONObject("new");
			Iterator resItr = newJSON.keys();
			while(resItr.hasNext()) {
				String newKey = resItr.next().toString();
				Iterator qstnItr = newJSON.getJSONObject(newKey).keys();
				while(qstnItr.hasNext()) {
					String newQKey = qstnItr.next().toString();
					if(!newQKey.startsWith("qstn_check_")) {
						return true;
					} else { // If the question type is checkbox
						// Checkbox values come from the new resources, not the diff. An emptied
						// array, or entries carrying "id", count as modified.
						JSONArray chkBoxArr = newResources.getJSONObject(newKey).getJSONArray(newQKey);
						if(chkBoxArr.length() == 0) {
							return true;
						}
						if(chkBoxArr.getJSONObject(0).has("id")) {
							return true;
						}
					}
				}
			}
			// Checkbox entries without "id" count as modified only when the diff keyed on "name"
			// is non-empty.
			JSONObject diffJSONwithName = JSONUtil.getInstance().findDiffJSONObject(diffJSON.getJSONObject("old"), newJSON, "name");
			if(diffJSONwithName != null && diffJSONwithName.has("new") && diffJSONwithName.getJSONObject("new") != JSONObject.NULL && diffJSONwithName.getJSONObject("new").length() > 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Converts null description, resolution and short description values in the DataObject into empty strings.
	 */
	protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
		// Only the first row of each table is checked, and a missing table is skipped.
		if(woDO.containsTable("WorkOrderToDescription")) {
			String description = (String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
			if(description == null) {
				woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
			}
		}
		if(woDO.containsTable("RequestResolution")) {
			String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
			if(resolution == null) {
				woDO.set("RequestResolution", "RESOLUTION", "");
			}
		}
		if(woDO.containsTable("WorkOrder")) {
			String short_description = (String) woDO.getFirstValue("WorkOrder", "DESCRIPTION");
			if(short_description == null) {
				woDO.set("WorkOrder", "DESCRIPTION", "");
			}
		}
	}

    // Builds the JSON detail view of one request and attaches the extra sections a caller asks for
    // through "includes", with each section gated by the kind of caller.

    // Builds the detail response of a request and adds the optional sections named in the includes.
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form) {
        // Starts empty, so if anything throws before the main GET completes, the caller gets an
        // empty object.
        JSONObject responseObj = new JSONObject();
        JSONObject input = form.getAPIInputData();
        String entityName = "request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input " + input);
        boolean isTech = false;
        boolean isSystemUser = false;

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation = false;
            // A null API user means the call runs as the system user with validation skipped.
            // isTech then stays false, so of the user-gated includes only "conversations" can be
            // served.
            if (userId == null) {
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser = true;
                skipValidation = true;
            }
            else {
                isTech = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }

            Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            // request may be null for internal calls. When both parameters are present,
            // APPROVAL_KEY wins and the preview flag is left unset.
            if (request != null) {
                if (request.getParameter("APPROVAL_KEY") != null) {
                    woTransientObj.setFromApproval(true);
                } else if (request.getParameter("nmi_preview") != null) {
                    woTransientObj.setNMIPreview(true);
                }
            }

            // This one map is passed to the main GET and to every include call, so later calls see
            // what is put into it afterwards.
            HashMap transientMap = new HashMap();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);

            // performing get request operation
            EntityLocator.getEntityHandler(Entity.getByName(entityName));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, null, null, (Boolean)Boolean.TRUE, (Boolean) skipValidation, (Boolean)Boolean.FALSE, userId, (Boolean)Boolean.FALSE, transientMap, (Boolean)Boolean.FALSE);
            responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            // On a failed GET the response is returned as is, with no includes and no
            // current_time.
            if (responseObj.has("response_status")) {  // if response contains failed status
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.FINE, "RequestAPI::getRequestDetails :Error Occured " + responseObj);
                    return responseObj;
                }
            }

            // The old data object and bean are set only after a successful GET, so only the
            // include calls below can see them.
            woTransientObj.setOldDataObject(woDO);
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());

            // The bundle goes into both the transient map and the thread local, so include calls
            // reach it either way.
            SDResourceBundle bnd = new SDResourceBundle(request);
            transientMap.put("SDResourceBundle", bnd);
            MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);

            // extracting status details of a request
            JSONObject requestGet = responseObj.getJSONObject("request");
            // Replaces the status from the GET with a bean that adds stop_timer, in_progress,
            // internal_name and deleted from the status definitions. This is skipped when those
            // definitions are unavailable.
            if (requestGet.has("status")) {
                JSONObject statusObjRes = requestGet.getJSONObject("status");
                EntityBeanObject statusObj = EntityBeanObject.getNewBeanObject(Entity.getByName("status"), statusObjRes);
                Long statusId = statusObj.getLong("id");
                DataObject statDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                if (statDO != null && statDO.containsTable("StatusDefinition")) {
                    Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0));
                    statusObj.put("stop_timer", (Boolean) row.get("STATUSSTOPCLOCK"));
                    statusObj.put("in_progress", (Boolean) row.get("ISPENDING"));
                    statusObj.put("internal_name", (String) row.get("INTERNALNAME"));
                    statusObj.put("deleted", (Boolean) row.get("ISDELETED"));
                    requestGet.put("status", statusObj);
                }
            }

            // Includes in the input JSON take precedence over the "includes" request parameter.
            // The parameter must be a JSON array string such as ["metainfo","summary"]. A
            // malformed one throws into the outer catch, which returns the bare GET response
            // without includes or current_time.
            JSONArray inputArr = new JSONArray();
            if (input.has("includes")) {
                inputArr = input.getJSONArray("includes"); // if includes are specified in input
            }
            else {
                // If request is not null, the includes are taken from the request parameter.
                if(request != null) {
                    String include = request.getParameter("includes");
                    if (include != null) {
                        inputArr = new JSONArray(include);
                    }
                }
            }
            logger.log(Level.FINE, "RequestAPI::getRequestDetails :InputArr " + inputArr);

            // Runs after the includes are read and before any include is added, so it sees only
            // the base GET response.
            if(ServiceDeskUtil.isMSPLicense()){
                handleTemplateResponseForMSP(responseObj);
            }

            // if includes params contains any value, then perform it respectively
            if (inputArr != null) {
                // Each key is matched against every branch below. Unknown keys add nothing, and a
                // repeated key is fetched again and overwrites the earlier value.
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // Errors are caught per key, so one failing include is logged and skipped
                    // without losing the others.
                    try {
                        if ("metainfo".equals(key)) {
                            // Reassigns apiRequest, and the transitions branch later reads
                            // entityId and userId from it. Those values come from whichever call
                            // last assigned apiRequest: the main GET, or a metainfo or
                            // requester_detail include earlier in the list.
                            apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, "metainfo", null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.FALSE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                            JSONObject data = (JSONObject) apiRequest.er.getData();
                            if (data.has("fields")) {
                                responseObj.put("metainfo", data.get("fields"));
                            }
                        }
                        else if ("request_template".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "request_template_request");
                            parent.put("id", woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
                            if (templateDetails.has("request_templates")) {
                                JSONArray tempArray = templateDetails.getJSONArray("request_templates");
                                // Only the first template in the returned array is kept.
                                responseObj.put("request_template", tempArray.get(0));
                            }
                        }
                        else if ("priority_matrices".equals(key)) {
                            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            // Asks for a single listing of up to 100 priority matrices.
                            listInfo.put("list_info",new JSONObject().put("row_count", 100));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo,null,(Boolean)Boolean.TRUE,userId, (Boolean) Boolean.FALSE, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(priorityJSON.has("priority_matrices")){
                                responseObj.put("priority_matrices", priorityJSON.getJSONArray("priority_matrices"));
                            }
                        }
                        else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model",(Boolean)Boolean.TRUE,userId, (Boolean) Boolean.FALSE, null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(csiJSON.has("csi_model")){
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        }
                        else if ("requester_detail".equals(key)) {
                            // The requester comes from the data object passed in, not from the GET
                            // response. Two calls follow: the user record, then its metainfo.
                            Long requesterId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
                            apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, null, null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.TRUE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                            JSONObject userData =  apiRequest.er.getResultJSON(EntityOperation.GET);
                            // requester_detail is added only when the user GET returned a "user"
                            // section.
                            if (userData.has("user")) {
                                JSONObject reqstrData = new JSONObject();
                                apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, "metainfo", null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.TRUE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                                JSONObject metainfoData = (JSONObject) apiRequest.result.er.getData();
                                reqstrData.put("metainfo", metainfoData);
                                reqstrData.put("requester",userData.get("user"));
                                responseObj.put("requester_detail", reqstrData);
                            }
                        }

                        // System users get only the conversations section here. All other callers
                        // go to the branch below instead.
                        if (isSystemUser) {

                            if ("conversations".equals(key)) { // perfoming getall conversation operation
                                transientMap.put("approvalKey", input.optString("approvalKey"));
                                JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, skipValidation, userId, transientMap, false);
                                responseObj.put("conversations", publicAllConvArray);
                            }
                        }
                        else {
                            // _links, associations, nav details, summary, portal settings and
                            // status are served to any non-system caller, technician or not.
                            if ("_links".equals(key)) {
                                JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO, (WorkOrder) requestGet);
                                responseObj.put("_links", requestLinks);
                            }
                            else if ("request_associations".equals(key)) {
                                JSONObject reqAssoJson = new JSONObject();
                                JSONArray reqAssociation = new JSONArray();
                                Row woRow = woDO.getRow("WorkOrder");
                                // Each association flag is read from the WorkOrder row. Entries
                                // are appended in the fixed order: initiated change, caused-by
                                // change, problem, project. If no flag is set, an empty array is
                                // returned.
                                if ((Boolean) woRow.get("HASCHANGE")) {
                                    reqAssoJson = getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                    reqAssoJson = getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASPROBLEM")) {
                                    reqAssoJson = getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASPROJECT")) {
                                    reqAssoJson = getReqAssoDetails("project", "request_project_association", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                responseObj.put("request_associations", reqAssociation);
                            }
                            else if ("nav_details".equals(key)) {
                                HashMap navDetailsMap = new HashMap();
                                // Reads the caller's HTTP session, so this include relies on
                                // request being non-null. The list is stored per helpdesk under
                                // "WOID_LIST_" plus the helpdesk value.
                                ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                                String navURL = "/WorkOrder.do?woMode=viewWO";
                                navDetailsMap.put("LIST", list);
                                navDetailsMap.put("URL", navURL);
                                navDetailsMap.put("PARAM", "woID");
                                navDetailsMap.put("ID", woId);
                                responseObj.put("nav_details", navDetailsMap);
                            }
                            else if ("summary".equals(key)) {
                                JSONObject responseJSON = getDetailJSON("summary", "requests", woId, userId);
                                responseObj.put("summary", responseJSON.get("request_summary"));
                            }
                            else if ("self_service_portal".equals(key)) {
                                HashMap parent = new HashMap();
                                parent.put("entity", "self_service_portal_settings");
                                LinkedList inputLinkedList = new LinkedList();
                                inputLinkedList.add(parent);
                                JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                                if (output.has("self_service_portal_settings")) {
                                    JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                    // Only the first portal settings entry is kept.
                                    responseObj.put("self_service_portal", portalArray.get(0));
                                }
                            } else if ("status".equals(key)) {
                                NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woId+"/status");
                                responseObj.put("status",getStatusAllowedValues(navInfo,transientMap,null));
                            }
                        }

                        // This block is independent of the one above, so a technician also gets
                        // those sections. Its keys do not overlap with theirs.
                        if (isTech) {
                            if ("custom_menus".equals(key)) {
                                JSONArray menus = LinksAPIUtil.getInstance().getRequestMenuDetails(woId, isTech, userId, woDO);
                                responseObj.put("custom_menus", menus);
                            }
                            else if ("asset_list".equals(key)) {
                                JSONObject assetDetails = RequestSummaryUtil.getInstance().getAssetDetails(request, woId);
                                if (assetDetails.has("asset_list")) {
                                    responseObj.put("asset_list", assetDetails.get("asset_list"));
                                }
                                if (assetDetails.has("toolsAllowed")) {
                                    responseObj.put("toolsAllowed", assetDetails.get("toolsAllowed"));
                                }
                            }
                            else if ("dependency".equals(key)) {
                                JSONObject baseReq = responseObj.getJSONObject("request");
                                // getBoolean throws when has_dependency is absent, and the per-key
                                // catch then skips this include.
                                Boolean hasDependency= baseReq.getBoolean("has_dependency");
                                // Reports true only when all of these hold: the caller has the
                                // ModifyRequests role, the request has dependencies, and at least
                                // one dependency request is still pending. Otherwise it reports
                                // false.
                                if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)){
                                    responseObj.put("has_pending_dependency",true);
                                }else{
                                    responseObj.put("has_pending_dependency",false);
                                }
                            }
                            else if ("timer_getall".equals(key)) {
                                // Timers are returned only while the request's current status
                                // counts as pending. Otherwise the key is left out entirely.
                                if (woDO.containsTable("WorkOrderStates")) {
                                    Row wosRow = woDO.getRow("WorkOrderStates");
                                    Long statusID = (Long) wosRow.get("STATUSID");
                                    Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                    if (isPending) {
                                        JSONObject responseJSON = getDetailJSON("worklog_timers", "requests", woId, userId);
                                        if (responseJSON.has("worklog_timers")) {
                                            JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                            responseObj.put("timer_getall", timerArr);
                                        }
                                    }
                                }
                            }
                            else if (WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) {

                                // Transitions are added only when the AutomationBundle module is enabled
                                if (ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                                    // Transitions need all three: the AutomationBundle module, a
                                    // lifecycle row for this request, and a non-null lifecycle id.
                                    // If any is missing, the key is left out.
                                    if (woDO.containsTable("WorkOrderToLifecycle")) { //For getting transitions if WorkOrderToLifecycle table present
                                        Row woToLCRow = woDO.getRow("WorkOrderToLifecycle");  //getting WorkOrderToLifecycle table row of the request
                                        Long lifeCycleID = (Long) woToLCRow.get("LIFECYCLEID");  //Getting lifeCycleID using woTolifecycle row
                                        if (lifeCycleID != null) { //Fetching transitions only when a lifecycle is set
                                            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", apiRequest.entityId,
                                                    EntityOperation.GET, null, null,
                                                    WOConvenienceOperations.GET_TRANSITIONS.getURLString(),
                                                    true, apiRequest.userId, true, transientMap);
                                            JSONObject[] getTransitionsOutput = (JSONObject[]) newRequest.er.getData();
                                            responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(),
                                                    getTransitionsOutput);
                                        }
                                    }
                                }
                            }

                            else if ("refresh_frequency".equals(key)) {
                                Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                String refreshTime = HdServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "REFRESH-TIME");
                                // A user without a stored REFRESH-TIME preference gets "0".
                                if (refreshTime == null) {
                                    refreshTime = "0";
                                }
                                responseObj.put("refresh_frequency", refreshTime);
                            }
                            else if ("sort_info".equals(key)) {
                                Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                // The cache key is the portal view name, then "_PERSVIEW_", then
                                // the account id. For view name "V" and account 42, the key is
                                // "V_PERSVIEW_42".
                                String persViewName = MDHSettings.getInstance().getPortalViewName("RequestsView")+"_PERSVIEW_"+accountId;
                                JSONObject sortInfoJson = (JSONObject)CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO",persViewName);
                                if(sortInfoJson == null) {
                                    // Second check under the lock, so concurrent callers sharing
                                    // this instance query the view tables only once per key. The
                                    // lock is on this instance, so separate instances do not
                                    // exclude each other.
                                    synchronized (this) {
                                        sortInfoJson = (JSONObject)CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO",persViewName);
                                        if (sortInfoJson == null) {
                                            SelectQuery viewConfigQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
                                            viewConfigQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                                            Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), persViewName, 0);
                                            viewConfigQuery.setCriteria(cr);
                                            DataObject dObj = (DataObject) ResourcesUtil.getInstance().get(viewConfigQuery);
                                            ArrayList tableNames = new ArrayList();
                                            // Registers the cached entry against the
                                            // ACTableViewConfig table.
                                            tableNames.add("ACTableViewConfig");
                                            if(dObj.containsTable("ViewConfiguration")){
                                                Long viewname_no = (Long)dObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
                                                SelectQuery query = new SelectQueryImpl(new Table("ACTableViewConfig"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "NAME"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "SORTCOLUMN"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "SORTORDER"));
                                                cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewname_no, 0);
                                                query.setCriteria(cr);
                                                dObj = (DataObject) ResourcesUtil.getInstance().get(query);
                                                String sortField = (String)dObj.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
                                                String sortOrder = (String)dObj.getFirstValue("ACTableViewConfig", "SORTORDER");
                                                logger.log(Level.FINE,"RequestAPI::getRequestDetails sortColumn "+sortField+"sortOrder : "+sortOrder);
                                                if(sortField != null){
                                                    // The stored sort column is a client-side view name
                                                    // and is mapped to the matching API key. The order
                                                    // is lower-cased before it is put in the result.
                                                    sortField = getRequestViewClientToApiKey(sortField);
                                                    sortInfoJson = getSortInfoJson(sortField, sortOrder.toLowerCase());
                                                }
                                            }
                                            // With no saved view or no sort column, the default is
                                            // id descending, and this default is cached too.
                                            if(sortInfoJson == null){
                                                sortInfoJson = getSortInfoJson("id", "desc");
                                            }
                                            CacheUtil.addToLRUCache("PERSVIEW_SORT_INFO", persViewName, sortInfoJson,tableNames);
                                        }
                                    }
                                }
                                responseObj.put("sort_info", sortInfoJson);
                            }
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, "Error while fetching details for request " + key);
                        ex.printStackTrace();
                    }
                }
            }
            // Added only on the success path, after all includes.
            responseObj.put("current_time", System.currentTimeMillis());
            logger.log(Level.FINE, "RequestAPI::getRequestDetails : " + responseObj);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }
        return responseObj;
    }

    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type){
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("priority"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        // "site" is left out entirely on MSP or SCP.
        if(!ServiceDeskUtil.isMSPOrSCP()) {
            allowedFields.add("site"); //No i18n
        }
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        if("incident_request_business_rule.field_update".equals(type)) {
            allowedFields.add("service_category"); //No i18n
        }
        if("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)) {
            allowedFields.add("resources"); //No i18n
            allowedFields.add("editor"); //No i18n
        }
        // type is dereferenced here, so it must be non-null once the MSP-or-SCP check passes;
        // getAllowedFieldsForWFRule only calls this method with one of three field_update types.
        if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update"))) {
            // Within the MSP-or-SCP branch, an MSP licence gets "accountcontract" and any other
            // licence gets "product"; "is_billable" is added in both cases.
            if(ServiceDeskUtil.isMSPLicense()) {
                allowedFields.add("accountcontract"); //No i18n
            }
            else {
                allowedFields.add("product"); //No i18n
            }
            allowedFields.add("is_billable"); //No i18n
        }
        return allowedFields;
    }

    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type) {
        ArrayList fields = new ArrayList();
        // A null or unrecognised type matches no branch and gives an empty list. The same field
        // can appear in more than one branch, but no single type adds it twice.
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "rlc".equals(type)) {
            fields.add("status"); //No i18n
            fields.add("requester"); //No i18n
            fields.add("on_behalf_of"); //No i18n
            fields.add("editor"); //No i18n
            fields.add("site"); //No i18n
            fields.add("assets"); //No i18n
            fields.add("group"); //No i18n
            fields.add("template"); //No i18n
        }
        // "sla" is added only for custom triggers and "rlc", on top of the shared set above.
        if("request_custom_trigger".equals(type) || "rlc".equals(type)) {
            fields.add("sla"); //No i18n
        }
        if("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
            fields.add("on_behalf_of"); //No i18n
            fields.add("status"); //No i18n
            fields.add("requester"); //No i18n
        }
        // "department" is added only for the two business-rule types, not for their global_site
        // variants.
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type)) {
            fields.add("department"); //No i18n
        }
        return fields;
    }

    /**
     * Every entry here has a role in getRolesBasedOnTypeForAllowedValues. The two global_site
     * entries get no fields from getFieldsForSeparateAllowedValuesHandling.
     */
    public ArrayList getSupportedForParamForAllowedValues() {
        ArrayList<String> forParam = new ArrayList<String>();
        forParam.add("incident_request_business_rule"); //No i18n
        forParam.add("service_request_business_rule"); //No i18n
        forParam.add("request_custom_trigger"); //No i18n
        forParam.add("rlc"); //No i18n
        forParam.add("incident_request_business_rule_global_site"); //No i18n
        forParam.add("service_request_business_rule_global_site"); //No i18n
        forParam.add("list_view_filter"); //No i18n
        forParam.add("advanced_search_filter"); //No i18n
        return forParam;
    }

    /**
     * Each global_site type maps to the same role as its base type. A type not listed gives an
     * empty list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type) {
        ArrayList roles = new ArrayList();
        if ("incident_request_business_rule".equals(type) || "incident_request_business_rule_global_site".equals(type)) {
            roles.add("IncidentBusinessRuleConfig"); //No i18n
        } else if ("service_request_business_rule".equals(type) || "service_request_business_rule_global_site".equals(type)) {
            roles.add("ServiceRequestConfig"); //No i18n
        } else if ("request_custom_trigger".equals(type)) {
            roles.add("CommonRequestConfig"); //No i18n
        } else if ("rlc".equals(type)) {
            roles.add("RLCConfig"); //No i18n
        } else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
            roles.add("ViewRequests"); //No i18n
        }
        return roles;
    }

    public Boolean isSDSiteAdminTech() {
        try{
            // True only for users who hold SDSiteAdmin without HelpdeskConfig. Any exception
            // during the role check yields false.
            if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))) { //No I18N
                return true;
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Error while checking sdsiteadmin role for user");
            e.printStackTrace();
        }
        return false;
    }

    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"),false,0);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",1));
        ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
        Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),null,0);
        // The id-list condition is added only when there are active service ids; with none, only
        // the PARENT_SERVICE condition against null applies.
        if(!serviceIds.isEmpty()){
            categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceIds.toArray(),8);
        }
        cri = cri.and(categoryActiveCri);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),"Default Service Item",1));
        // The IS_CATALOG_TEMPLATE restriction is added only when the service catalog module is
        // disabled; when it is enabled, catalog templates stay in the result.
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),false,0));
        }
        return cri;
    }

    public Criteria getCriteriaForBRGlobalSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQueryImpl siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 5, 0);//No I18N
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));//No i18N
        DerivedColumn column = new DerivedColumn("SITEID",siteSq1);//No i18N
        Criteria siteCrit1 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),column,8);//No i18N
        // A null returnCrit is replaced by the site criterion; otherwise the two are ANDed, so
        // repeated calls keep narrowing.
        if(returnCrit == null) {
            returnCrit = siteCrit1;
        } else {
            returnCrit = returnCrit.and(siteCrit1);
        }
        return returnCrit;
    }

    public Criteria getCriteriaForOperHrsSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQuery siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 1, 0); //No I18N
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID")); //No I18N
        MDHSettings.getInstance().updateHelpdeskCriteria(siteSq1);
        DerivedColumn column = new DerivedColumn("SITEID",siteSq1); //No i18N
        Criteria finalCrit = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),column,8); //No i18N
        if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")) {
            SelectQuery notDefaultSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            notDefaultSQL.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));
            Criteria notDefaultRefer = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"), null, 1);
            notDefaultRefer = notDefaultRefer.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", 0));

            Criteria notReferCrit = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", 1);
            // The SDSiteAdmin subquery reuses cri, so it filters on the same CONFIGID as the outer
            // subquery. The OR keeps two kinds of rows, split on how SETTINGDETAIL compares with
            // "refer", and only the first kind also carries a REFER_TO_SITE_ID condition.
            notDefaultSQL.setCriteria(cri.and(notDefaultRefer.or(notReferCrit)));
            // Each subquery is a separate query, so the helpdesk criteria update has to be applied
            // to this one as well as to siteSq1.
            MDHSettings.getInstance().updateHelpdeskCriteria(notDefaultSQL);

            DerivedColumn dc = new DerivedColumn("SITEID",notDefaultSQL);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition","SITEID"),dc,8);
            // Narrows the result further to the sites mapped to the calling user, so a site admin
            // without the mapping sees fewer sites than the config subquery alone would give.
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(apiRequest.userId);
            c = c.and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),sites.toArray(),8));

            finalCrit = finalCrit.and(c);
        }
        // Same merging rule as the global-site criterion: AND into an existing criterion, or use
        // finalCrit alone when none is given.
        if(returnCrit!= null) {
            returnCrit = returnCrit.and(finalCrit);
        } else {
            returnCrit = finalCrit;
        }
        return returnCrit;
    }

    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("subject"); //No i18n
        allowedFields.add("description"); //No i18n
        allowedFields.add("on_behalf_of"); //No i18n
        allowedFields.add("assets"); //No i18n
        allowedFields.add("service_category"); //No i18n
        allowedFields.add("priority"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        allowedFields.add("site"); //No i18n
        allowedFields.add("is_first_response_overdue"); //No i18n
        allowedFields.add("has_dependency"); //No i18n
        allowedFields.add("content"); //No i18n
        allowedFields.add("has_linked_requests"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_reopened"); //No i18n
        allowedFields.add("is_shared"); //No i18n
        allowedFields.add("is_overdue"); //No i18n
        allowedFields.add("has_notes"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("requester_ack_resolution"); //No i18n

        // type must be non-null here. The cost and editor fields apply only to service-request
        // business rules and custom triggers.
        if(type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("service_cost"); //No i18n
            allowedFields.add("editor"); //No i18n
            allowedFields.add("total_cost"); //No i18n
        }
        // "is_service_request" applies only to custom triggers.
        if(type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("is_service_request"); //No i18n
        }
        return allowedFields;
    }

    private static ArrayList allowedFieldsForWFRuleCriteria(String type){
        // If the module check throws, the flag stays false and every service-catalog-only field
        // below is left out.
        boolean isServiceModuleEnabld = false;
        try{
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred while checking service catalog module is enabled or not");
            e.printStackTrace();
        }

        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("email_cc"); //No i18n
        allowedFields.add("email_to"); //No i18n
        allowedFields.add("subject"); //No i18n
        allowedFields.add("description"); //No i18n
        try{
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures"); //No i18n
            // "on_behalf_of" is offered only when the config value is "true", ignoring case; a
            // null value or a failed lookup leaves it out.
            if(isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of"); //No i18n
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
        allowedFields.add("created_by"); //No i18n
        allowedFields.add("department"); //No i18n
        allowedFields.add("assets"); //No i18n
        allowedFields.add("service_category"); //No i18n
        allowedFields.add("priority"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        allowedFields.add("site"); //No i18n
        allowedFields.add("approval_status"); //No i18n
        allowedFields.add("is_first_response_overdue"); //No i18n
        allowedFields.add("content"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_reopened"); //No i18n
        allowedFields.add("is_overdue"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("requester_ack_resolution"); //No i18n
        allowedFields.add("space"); //No i18n
        allowedFields.add("maintenance"); //No i18n
        // Timer criteria never get these five fields; every other criteria type does.
        if(!type.equals("request_timer.criteria")){
            allowedFields.add("has_dependency"); //No i18n
            allowedFields.add("has_notes"); //No i18n
            allowedFields.add("has_linked_requests"); //No i18n
            allowedFields.add("current_user"); //No i18n
            allowedFields.add("is_shared"); //No i18n
        }
        // Timer fields are offered only to pre and post rules.
        if(type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria")) {
            allowedFields.add("timer_name"); //No i18n
            allowedFields.add("timer_stage_name"); //No i18n
            allowedFields.add("repeat_count"); //No i18n
        }

        // Custom triggers, timers and pre/post rules can compare against the time fields; business
        // rules cannot.
        if(type.equals("request_custom_trigger.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria") || "request_timer.criteria".equals(type)) {
            allowedFields.add("created_time"); //No i18n
            allowedFields.add("due_by_time"); //No i18n
            allowedFields.add("responded_time"); //No i18n
            allowedFields.add("resolved_time"); //No i18n
            allowedFields.add("completed_time"); //No i18n
            allowedFields.add("first_response_due_by_time"); //No i18n
        }

        if(isServiceModuleEnabld && (type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("service_cost"); //No i18n
            allowedFields.add("editor"); //No i18n
            // Only timer criteria get "is_editing_completed", and only when the service catalog
            // module is enabled.
            if(type.equals("request_timer.criteria")) {
                allowedFields.add("is_editing_completed"); //No i18n
            }
            allowedFields.add("total_cost"); //No i18n
            allowedFields.add("sla"); //No i18n
        }
        if(isServiceModuleEnabld && (type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("is_service_request"); //No i18n
        }
        if(isServiceModuleEnabld && (type.equals("service_request_business_rule.criteria") || type.equals("service_request_business_rule.field_update") || type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("resources"); //No i18n
        }
        if(ServiceDeskUtil.isMSPOrSCP() && (type.equals("request_custom_trigger.criteria") || type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("account"); //No i18n
            // Business-rule criteria get "account" but not "accountcontract"; triggers, timers and
            // pre/post rules get both.
            if(!(type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria"))) {
                allowedFields.add("accountcontract"); //No i18n
            }
            // An SCP licence adds "subaccount" and "product" on top of the account fields.
            if(ServiceDeskUtil.isSCPLicense()) {
                allowedFields.add("subaccount"); //No i18n
                allowedFields.add("product"); //No i18n
            }
        }

        return allowedFields;
    }

    /**
     * Returns a new list on every call, so callers may change it. A null, empty or unrecognised
     * type gives an empty list, and the private builders are only reached with a known non-null
     * type.
     */
    public static ArrayList getAllowedFieldsForWFRule(String type){
        ArrayList allowedFields = new ArrayList();
        if(type == null || type.equals("")){
            return allowedFields;
        }
        if(type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update") || type.equals("request_pre_rule.field_update")) {
            return allowedFieldsForWFRuleFieldUpdateAction(type);
        }
        else if(type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria") || "request_timer.criteria".equals(type) || type.equals("request_pre_rule.criteria") || "request_post_rule.criteria".equals(type)) {
            return allowedFieldsForWFRuleCriteria(type);
        }

        return allowedFields;
    }

    private JSONObject getReqAssoDetails(String urlName,String entity,Long woId,Long userId, HashMap transientMap) {
        JSONObject reqAssoJson = new JSONObject();
        try{
            // Builds the association path from the request id, for example woId 42 and urlName
            // "notes" give "/requests/42/notes".
            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woId+"/"+urlName);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, true, true, false, userId,false,transientMap,false);
            JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
            // Only the first element of the array stored under urlName is kept. A missing or empty
            // array still puts an empty object under entity.
            JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
            JSONObject result = new JSONObject();
            if(resultArray!= null && resultArray.length()>0) {
                result = resultArray.getJSONObject(0);
            }
            reqAssoJson.put(entity,result);
        }catch(Exception e){
            logger.log(Level.INFO,"Error occurred while fetching associated request details: "+urlName);
            Thread.dumpStack();
            e.printStackTrace();
        }
        return reqAssoJson;
    }

	/**
	 * Each call builds a fresh list, so callers may modify it. A null or unrecognised type yields
	 * an empty list. The filter lists are not identical: advanced_search_filter also offers
	 * description and content, and list_view_filter does not.
	 */
	public static ArrayList getAllowedFields(String type){
		ArrayList allowedFields = new ArrayList();
		//To maintain list of fields allowed to view in the req details - GET
		if (type != null && type.equals("requestproperties")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("requester");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("description");
			allowedFields.add("status");
			allowedFields.add("attachments");
			allowedFields.add("due_by_time");
		}
		//To maintain list of fields allowed to display the columns in List_Filters - GET
		else if (type != null && type.equals("advanced_search_filter")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("description");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("content");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("maintenance");
		}
		//To maintain list of fields allowed to display the columns in List_Filters - GET
		else if (type != null && type.equals("list_view_filter")) {
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("maintenance");
		}
		//To maintain list of fields allowed to as criteria in LC - GET
		else if (type != null && (type.equals("lc_criteria") || type.equals("lc_field_update_action"))) {
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("resources");
			
			// Only criteria get these extra fields; field-update actions are limited to the shared
			// block above.
			if(type.equals("lc_criteria")){
			allowedFields.add("service_category");
			allowedFields.add("subject");
			allowedFields.add("requester");
			allowedFields.add("approval_status");
			allowedFields.add("template");
			allowedFields.add("on_behalf_of");
			allowedFields.add("editor");
			allowedFields.add("created_by");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("has_dependency");
			allowedFields.add("has_linked_requests");
			allowedFields.add("is_reopened");
			allowedFields.add("is_shared");
			allowedFields.add("is_overdue");
			allowedFields.add("sla");
			allowedFields.add("has_notes");
			allowedFields.add("is_fcr");
			allowedFields.add("current_user");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("space");
			allowedFields.add("maintenance");
			allowedFields.add("created_time");
			allowedFields.add("completed_time");
			allowedFields.add("resolved_time");
			allowedFields.add("due_by_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("responded_time");

			}
		} //end of lifecycle type
		else if("lifecycle".equals(type)){
			
			// The lifecycle list is the union of the criteria and field-update lists. Every
			// field-update name is also a criteria name, so the result holds the same names as
			// lc_criteria, but in HashSet order rather than insertion order.
			ArrayList<String> criteriaList = getAllowedFields("lc_criteria");
			ArrayList<String> fieldUpdateActionList = getAllowedFields("lc_field_update_action");
			HashSet<String> completeSet = new HashSet<>(criteriaList);
			completeSet.addAll(fieldUpdateActionList);
			
			allowedFields = new ArrayList<> (completeSet);
			
		} //end of lifecycle allowed fields retrieval

		// The account, tags, billing and SCP extras apply only to the two filter views. Lifecycle,
		// request properties and unknown types never get them.
		if (ServiceDeskUtil.isMSPOrSCP() && type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter"))) { //No I18N
			allowedFields.add("account");//No I18N
			allowedFields.add("tags");//No I18N
			// A failing permission check is only printed. Just billing_status is left out, and the
			// rest of the list is still returned.
			try{
				if(MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()){
					allowedFields.add("billing_status");//No I18N
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if (ServiceDeskUtil.isSCPLicense()) {
				allowedFields.add("subaccount");//No I18N
				try {
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
						allowedFields.add("product");//No I18N
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Under an SCP license total_cost is dropped from the filter lists, even though
				// both filter branches above add it.
				allowedFields.remove("total_cost");
			}
		}
		return allowedFields;
	}
	/**
	 * method to return a list of fields corresponding to a template
	 * @param templateId
	 * @return
	 */
	public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception{
		// get allowed fields for Template
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
		// Null means the template gave no field JSON, and callers must treat that null return
		// apart from an empty set.
		if (templateFields != null) {
			HashSet fieldSet = new HashSet(templateFields.keySet());
			if (templateFields.has("udf_fields") && !templateFields.isNull("udf_fields")) {
				// Custom field keys are merged flat with the top-level keys, and "udf_fields"
				// itself stays in the set. A custom key equal to a top-level key collapses into
				// one entry.
				fieldSet.addAll(templateFields.getJSONObject("udf_fields").keySet());
			}
			return fieldSet;
		}
		return null;
	}
	/**
	 * method to add additional information corresponding to the meta info
	 * @param metaInfo
	 * @param forStr
	 * @throws Exception
	 */
	public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception{
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		if("lc_criteria".equals(forStr)){
			// Only lifecycle criteria get cancel_requested, added as a boolean to metaInfo in
			// place. An existing key with that name is replaced.
			metaInfo.put("cancel_requested", new JSONObject().put("display_name",bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
		}

	}

    public boolean isUDFAllowedBasedOnType(String typeTableName, Long columnAliasesId, Boolean isCommonFieldCriteriaNeeded) throws Exception {
        DataObject inciUdfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(typeTableName));
        if (inciUdfDO != null && inciUdfDO.containsTable("ColumnAliases")) {
            // Matching is by alias id alone unless common-only is requested; in that case the row
            // must also be flagged IS_COMMON.
            Criteria idCriteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),columnAliasesId, 0);
            // isCommonFieldCriteriaNeeded is unboxed here, so a null argument throws
            // NullPointerException.
            if(isCommonFieldCriteriaNeeded) {
                idCriteria = idCriteria.and(new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"), Boolean.valueOf(true), 0));
            }
            Row udfRow = inciUdfDO.getRow("ColumnAliases", idCriteria);
            if (udfRow != null) {
                return true;
            }
        }
        // The result is also false when the dynamic table has no custom-field data object or no
        // ColumnAliases table.
        return false;
    }
    
    /**
     * Method to get optional fields; returns the same field list as
     * getMandatoryFields without the mandatory operations.
     * @param metaInfo
     * @return
     * @throws Exception
     */
    public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {//No I18N
    	// The result is identical to getMandatoryFields except that the five close-rule entries
    	// (tasks, checklists, worklog, note_comments, depends_on_requests) are not added.
    	// Resolution is still included.
    	JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
		return mandatoryFields;
    }

    
    /**
     * <pre>
     * Method to get mandatory fields from the meta info;
     * fields that are only usable as criteria are left out and
     * everything else is considered as mandatory fields
     * </pre>
     *
     * @param metaInfo
     * @param includeMandatoryOperations
     * @return
     * @throws Exception
     */
    public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {//No I18N
		// Fields in this list are never returned as mandatory; they can only be used as criteria.
		// Custom fields and resolution bypass this check.
		ArrayList onlyCriteriaFields = new ArrayList();
		onlyCriteriaFields.add("requester");
		onlyCriteriaFields.add("subject");
		onlyCriteriaFields.add("email_cc");
		onlyCriteriaFields.add("email_to");
		onlyCriteriaFields.add("department");
		onlyCriteriaFields.add("site");
		onlyCriteriaFields.add("approval_status");
		onlyCriteriaFields.add("impact_details");
		onlyCriteriaFields.add("template");
		onlyCriteriaFields.add("closure_info");
		onlyCriteriaFields.add("has_dependency");
		onlyCriteriaFields.add("is_shared");
		onlyCriteriaFields.add("is_reopened");
		onlyCriteriaFields.add("on_behalf_of");
		onlyCriteriaFields.add("sla");
		onlyCriteriaFields.add("is_overdue");
		onlyCriteriaFields.add("created_by");
		onlyCriteriaFields.add("is_fcr");
		onlyCriteriaFields.add("is_first_response_overdue");
		onlyCriteriaFields.add("has_notes");
		onlyCriteriaFields.add("has_linked_requests");
		onlyCriteriaFields.add("current_user");
		onlyCriteriaFields.add("resources");
		onlyCriteriaFields.add("assets");
		onlyCriteriaFields.add("space");
		onlyCriteriaFields.add("maintenance");
		onlyCriteriaFields.add("created_time");
		onlyCriteriaFields.add("due_by_time");
		onlyCriteriaFields.add("resolved_time");
		onlyCriteriaFields.add("completed_time");
		onlyCriteriaFields.add("responded_time");
		onlyCriteriaFields.add("first_response_due_by_time");
		
		JSONObject mandatoryFields = new JSONObject();
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		// metaInfo must carry a "fields" object, and a udf_fields entry, when present, must carry
		// its own "fields" object, or JSONException is thrown.
		JSONObject metaInfoObj = metaInfo.getJSONObject("fields");//No i18N
	    	Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
	    	while(metaInfoIterator.hasNext()) {
		    	String fieldKey = (String)metaInfoIterator.next();
	    		if("udf_fields".equals(fieldKey)){//No I18N
			    		JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");//No i18n
			    	// Each custom field is reduced to its display name; type, options and
			    	// constraints are dropped. A missing display_name becomes an empty string
			    	// through optString.
			    	Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
	    				JSONObject udfJson = new JSONObject();
	    				while(udfItr.hasNext()){
	    					String udf_key = udfItr.next().toString();
	    					JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
	    					udfJson.put(udf_key, new JSONObject().put("display_name", udfObj.optString("display_name")));
	    				}
	    				JSONObject updatedUdfFields = new JSONObject();
	    				updatedUdfFields.put("fields", udfJson);
	    				updatedUdfFields.put("type", "udf");
	    				updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
	    				mandatoryFields.put("udf_fields", updatedUdfFields);
	    		}
	    		else if("resolution".equals(fieldKey)){//No I18N
	    			mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
	    		}
	    		else{
	    			if(!onlyCriteriaFields.contains(fieldKey)){
	    				JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
	    				mandatoryFields.put(fieldKey, new JSONObject().put("display_name", fieldObj.optString("display_name")));
	    			}
	    		}
	    	}
	    	// resolution is always listed, even when the meta info does not hold it
	    	mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
	    	
	    	// A null includeMandatoryOperations throws NullPointerException on unboxing.
	    	if(includeMandatoryOperations.booleanValue()) {
	    		mandatoryFields.put("tasks",	new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.completetasks")));
	    		mandatoryFields.put("checklists",	new JSONObject().put("display_name", bnd.getString("closingrules.checklists.verified")));
	    		mandatoryFields.put("worklog",	new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")));
	    		mandatoryFields.put("note_comments",	new JSONObject().put("display_name", bnd.getString("sdp.common.note")));
	    		mandatoryFields.put("depends_on_requests",	new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")));
	    	}
    		return mandatoryFields;
    }
    /**
	 * method to reconstruct the metainfo object based on the template/forstr value
	 * @param metaInfo
	 * @param forStr
	 * @param allowedTemplateFields
	 * @return
	 * @throws Exception
	 */
	public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception{
		//null check 1st
		if(allowedTemplateFields == null && (forStr == null || forStr.equals("")) ){
			// The template set matters only on the lifecycle path. Any forStr not matched below
			// returns metaInfo unchanged, whatever the template set holds.
			return metaInfo;
		}
			
		// Matching here is case-sensitive, while getLWFMetaInfo compares module names ignoring
		// case.
		if(forStr != null && forStr.equals("lifecycle") ){
			return getLCMetaInfo(metaInfo,allowedTemplateFields);
		}
		else if(forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter")) ) {
			return getLWFMetaInfo(metaInfo, forStr);
		}

		else if(forStr != null && (forStr.equals("incident_request_business_rule.criteria") || forStr.equals("service_request_business_rule.criteria") || forStr.equals("request_custom_trigger.criteria") || forStr.equals("request_timer.criteria") || forStr.equals("request_pre_rule.criteria") || forStr.equals("request_post_rule.criteria"))) {
			
			return getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		}
		
		else if(forStr != null && (forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update") ||  forStr.equals("request_pre_rule.field_update")) ) {
			
			return getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		}
		
		return metaInfo; //In case execution reached here...
	}

	/**
	 * This method changes metaInfo in place and returns the same object. The input must contain
	 * closure_info with closure_code and closure_comments, udf_fields with its fields, and the
	 * durations time_elapsed, total_unassigned_time, age_after_violation and onhold_time. Each
	 * missing one throws JSONException. For the filter modules the date fields read below must
	 * also exist.
	 */
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONObject fieldsObj = (JSONObject)metaInfo.get("fields");
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		// closure_code and closure_comments are lifted to the top level and their closure_info
		// parent is removed, so filters address them directly.
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		fieldsObj.remove("closure_info");

		if(module.equalsIgnoreCase("advanced_search_filter")){
			// The same constraint object is shared by description and resolution content, so a
			// later change to one changes both. The length is stored as the string "250".
			JSONObject constraintObj = new JSONObject();
			constraintObj.put("max_length","250");
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null){
				description.put("constraints",constraintObj);
				fieldsObj.put("description",description);
			}
			// Resolution is optional here. When present, its content is exposed under the dotted
			// key "resolution.content" and typed as a plain string, and the resolution group is
			// removed.
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null){
				JSONObject resolution_fields = resolution.getJSONObject("fields");
				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type","string");
				content.put("constraints",constraintObj);
				fieldsObj.put("resolution.content",content);
				fieldsObj.remove("resolution");
			}
		}

		// These duration fields are retyped as timediff for every module.
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type","timediff");
		fieldsObj.put("time_elapsed",time_elapsed);

		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type","timediff");
		fieldsObj.put("total_unassigned_time",total_unassigned_time);

		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type","timediff");
		fieldsObj.put("age_after_violation",age_after_violation);

		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type","timediff");
		fieldsObj.put("onhold_time",onhold_time);


		// Through reconstructMetaInfoObj the module is always one of these two, so this block
		// always runs on that path.
		if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name",bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);

			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);

			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);

			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name",bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);

			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name",bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);

			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);

			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);

			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}

		//Adjust the types of the udf fields for the filter views
		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		JSONObject modifiedUdfObj = new JSONObject();
		Iterator iterator = additional_fields.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String) iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);
			// Datetime custom fields are shown as dates in the filter views. This runs before the
			// pick-list check, and since display_type becomes "date", such a field is never turned
			// into a lookup.
			if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				// Every custom field must carry type, and also the display_type read below, or
				// getString throws.
				String type = udf_object.getString("type");
				if (type != null && "datetime".equalsIgnoreCase(type)) {
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			String display_type = udf_object.getString("display_type");
			// Pick-list custom fields are typed as lookup in every module.
			if (display_type != null && "Pick List".equalsIgnoreCase(display_type)) {//No I18N
				udf_object.put("type", "lookup");//No I18N
			}
			modifiedUdfObj.put(key, udf_object);
		}
		udf_fields.put("fields",modifiedUdfObj);
		fieldsObj.put("udf_fields",udf_fields);

		metaInfo.put("fields", fieldsObj);
		return metaInfo;
	}

	// Workflow rule meta information: adjusts display names, mandatory flags,
	// href values with search criteria, and removes constraints from the meta info objects.

	/**
	 * Handles changes for meta info for creating Workflow rule
	 */
	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		// Changes are made in place on the nested "fields" object, and the same metaInfo instance
		// is returned. If "fields" is missing or not an object, or forStr is null or empty,
		// nothing is changed.
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if(metaInfoObj == null || forStr == null || forStr.equals("")){
			return metaInfo;
		}
		Long userId=APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// optJSONObject returns null for a missing or non-object value, and
		// JSONObject.NULL.equals(null) is true, so these checks skip such entries.
		if(metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
			JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
			resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
		}

		if(metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
			JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
			closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
		}

		if(metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
			JSONObject statusObj = metaInfoObj.optJSONObject("status");
			statusObj.put("mandatory",true);
		}
		if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
			JSONObject templateObj = metaInfoObj.optJSONObject("template");
			templateObj.put("mandatory",true);
			// Only incident field updates exclude the default template from the template lookup.
			// The search criteria JSON is appended to the href unencoded.
			if("incident_request_business_rule.field_update".equals(forStr)) {
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field","id");
				searchCriteria.put("condition","is not");
				searchCriteria.put("logical_operator","and");
				searchCriteria.put("value",WOTemplateUtil.getInstance().getDefaultTemplateID());
				// excludes the default template from the allowed values
				String href = templateObj.optString("href");
				if(href != null && !"".equals(href.trim())){
					templateObj.put("href",href + "?input_data="+
							new JSONObject().put("list_info",
									new JSONObject().put("search_criteria",searchCriteria)));
				}
			}
		}
		// If "group" is present it must be a JSON object, because getJSONObject throws otherwise.
		if("request_pre_rule.field_update".equals(forStr) && metaInfoObj.has("group")
				&& !JSONObject.NULL.equals(metaInfoObj.getJSONObject("group"))) {
			JSONObject groupMeta=metaInfoObj.getJSONObject("group");
			groupMeta.remove("href");
		}
		if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)
				|| "request_pre_rule.field_update".equals(forStr)){
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr,metaInfoObj);
		}
		// For every rule type except incident field updates, "resources" gets its fields replaced
		// wholesale by the catalog question metadata. This happens only while the service catalog
		// module is enabled.
		if(!"incident_request_business_rule.field_update".equals(forStr) && metaInfoObj.has("resources") &&
				ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
			JSONObject resources=metaInfoObj.getJSONObject("resources");
			JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
			resources.put("fields",resourceFields);
			resources.put("display_name",bnd.getString("sdp.admin.service.resourcequestions"));
		}
		// This must run after the template href is extended above. It parses that input_data back
		// and adds "for" to the same object, so the search criteria survive.
		modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj,forStr);
		return metaInfo;
	}

	/**
	 * Adds input_data in the HREF for allowed values
	 */
	public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception{
		// Field update and criteria variants map onto one list type. request_pre_rule.field_update
		// maps to service_request_business_rule, and any unlisted forStr is passed through
		// unchanged.
		if(forStr == null || "".equals(forStr)){
			return;
		}
		String valueForList = null;
		if(forStr.startsWith("incident_request_business_rule.criteria") || forStr.startsWith("incident_request_business_rule.field_update")){
			valueForList = "incident_request_business_rule";
		}else if(forStr.startsWith("service_request_business_rule.criteria") || forStr.startsWith("service_request_business_rule.field_update")
				|| forStr.startsWith("request_pre_rule.field_update")){
			valueForList = "service_request_business_rule";
		} else if(forStr.startsWith("request_custom_trigger.criteria") || "request_timer.criteria".equals(forStr)
				|| "request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)){
			valueForList = "request_custom_trigger";
		} else {
			valueForList = forStr;
		}
		ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
		if(fieldsList != null && fieldsList.size() > 0){
			Iterator itr = fieldsList.iterator();
			while(itr.hasNext()){
				String key = (String) itr.next();
				JSONObject fieldObject = metaInfo.optJSONObject(key);
				if(!JSONObject.NULL.equals(fieldObject)){
					String href = fieldObject.optString("href");
					if(href != null && !"".equals(href)){
						// Only input_data is carried over into the rebuilt href; any other query
						// parameter, such as ids, is dropped.
						HashMap<String, Object> paramsMap = getParamsMap(href);
						JSONObject inputData = null;
						if(paramsMap != null && paramsMap.containsKey("input_data")){
							inputData = (JSONObject) paramsMap.get("input_data");
						}
						if(inputData == null || JSONObject.NULL.equals(inputData)){
							inputData = new JSONObject();
						}
						// An existing "for" value is overwritten.
						inputData.put("for", valueForList);

						String urlWithoutInputData = getPathInfo(href);
						href = urlWithoutInputData + "?input_data=" + inputData;
						fieldObject.put("href", href);
					}
				}
			}
		}
	}

	/**
	 * To get the pathinfo without any parameters
	 */
	public String getPathInfo(String url) throws Exception{
		// Cuts at the first "?". For example, "templates?input_data={}" gives "templates". A null
		// url is returned as null.
		if(url != null && url.contains("?")){
			return url.substring(0,url.indexOf("?"));
		}
		return url;
	}

	/**
	 * Parses the ids and input_data query parameters of the url; stops at the first parameter without a name
	 */
	public HashMap<String, Object> getParamsMap(String url) throws Exception{
		// Parsing stops at the first parameter with no "=" or an empty name, so later parameters
		// are ignored. Unknown names are skipped, and a repeated name keeps its last value. Values
		// are split at the first "=" only and are not URL-decoded.
		HashMap<String,Object> paramsMap = new HashMap<>();
		if(url != null && url.contains("?")){
			String inputPartOfUrl = url.substring(url.indexOf("?")+1);
			String[] params = inputPartOfUrl.split("&");
			for (String param : params){
				if(param.indexOf("=") <= 0){
					break;
				}
				String paramName = param.substring(0, param.indexOf("="));
				String paramValue = param.substring(param.indexOf("=")+1);

				switch (paramName){
					case "ids" :
						// "ids=4,7" gives Long[]{4, 7}. A non-numeric or empty entry makes
						// Long.valueOf throw NumberFormatException.
						String[] entityIdArr = paramValue.split(",");
						Long[] entityIds = new Long[entityIdArr.length];
						for(int i=0;i<entityIdArr.length;i++){
							entityIds[i] = Long.valueOf(entityIdArr[i]);
						}
						paramsMap.put(paramName,entityIds);
						break;
					case "input_data" :
						// Throws if the value is not valid JSON. list_info is also exposed under
						// its own key.
						JSONObject inputData = new JSONObject(paramValue);
						if(inputData.has("list_info")){
							JSONObject listInfo = inputData.getJSONObject("list_info");
							paramsMap.put("list_info",listInfo);
						}
						paramsMap.put("input_data",inputData);
						break;
				}
 			}
		}
		return paramsMap;
	}


	/**
	 * Handles changes for meta info for creating Criteria of Workflow rule
	 */
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if(metaInfoObj == null || forStr == null || forStr.equals("")){
			return metaInfo;
		}
		// Only these six criteria types are modified; any other forStr returns metaInfo untouched.
		if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)
				|| "request_custom_trigger.criteria".equals(forStr) || "request_timer.criteria".equals(forStr)
				|| "request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)){
			Long userId=APIContext.getLoggedInUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			if(metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
				JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
				resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
				JSONObject resolutionFields = resolutionObj.optJSONObject("fields");
				if(!JSONObject.NULL.equals(resolutionFields) && resolutionFields.has("content") &&
						!JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))){
					JSONObject resolutionContent = resolutionFields.optJSONObject("content");
					resolutionContent.put("type", "string");
					resolutionContent.put("display_type", "Multi Line");
				}
			}

			if(metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
				JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
				closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
				JSONObject closureInfoFields = closureInfo.optJSONObject("fields");
				if(!JSONObject.NULL.equals(closureInfoFields) && closureInfoFields.has("requester_ack_resolution")
						&& !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
					JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
					reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
				}
			}

			if(metaInfoObj.has("email_cc") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc"))){
				JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
				emailCC.put("display_type","Single Line");
			}

			if(metaInfoObj.has("email_to") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to"))){
				JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
				emailTo.put("display_type","Single Line");
			}

			if(metaInfoObj.has("is_service_request") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request"))){
				JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
				servReqObj.put("display_name",bnd.getString("is.service.request"));
			}

			if(metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
				JSONObject statusObj = metaInfoObj.optJSONObject("status");
				statusObj.put("mandatory",true);
			}

			if(metaInfoObj.has("subject") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject"))) {
				JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
				subjectObj.put("mandatory",true);
			}
			if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
				JSONObject templateObj = metaInfoObj.optJSONObject("template");
				templateObj.put("mandatory",true);
			}
			if(metaInfoObj.has("description") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("description"))) {
				JSONObject description = metaInfoObj.optJSONObject("description");
				description.put("type","string");
				description.put("display_type", "Multi Line");
			}

			if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
				if(metaInfoObj.has("sla") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla"))) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field","is_service_sla");
					searchCriteria.put("condition","is");
					searchCriteria.put("logical_operator","and");
					// Incident rules list general request SLAs (false), and service request rules
					// list service SLAs (true).
					searchCriteria.put("value",false); // General req SLAs
					if("service_request_business_rule.criteria".equals(forStr)){
						searchCriteria.put("value",true); // Service req SLAs
					}
					JSONObject sla = metaInfoObj.optJSONObject("sla");
					String href = sla.optString("href");
					if(href != null) {
						sla.put("href",href + "?input_data="+
								new JSONObject().put("list_info",
										new JSONObject().put("search_criteria",searchCriteria)));
					}
				}

				if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field","is_service_template");
					searchCriteria.put("condition","is");
					searchCriteria.put("logical_operator","and");
					searchCriteria.put("value",false); // General req Templates
					if("service_request_business_rule.criteria".equals(forStr)){
						searchCriteria.put("value",true); // Service Templates
					}
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					String href = templateObj.optString("href");
					if(href != null) {
						templateObj.put("href",href + "?input_data="+
								new JSONObject().put("list_info",
										new JSONObject().put("search_criteria",searchCriteria)));
					}
				}
			}
			// Criteria meta always gets the UDF adjustment, whereas action meta gets it only for
			// the three field_update types.
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr,metaInfoObj);
			if(!"incident_request_business_rule.criteria".equals(forStr) && metaInfoObj.has("resources") &&
					ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				JSONObject resources=metaInfoObj.getJSONObject("resources");
				JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
				resources.put("fields",resourceFields);
				resources.put("display_name",bnd.getString("sdp.admin.service.resourcequestions"));
				// Timer, pre-rule and post-rule criteria do not get change-based conditions, and
				// neither do CheckBox or untyped fields.
				if(!JSONObject.NULL.equals(resourceFields) && !"request_timer.criteria".equals(forStr)
						&& !"request_pre_rule.criteria".equals(forStr) && !"request_post_rule.criteria".equals(forStr)) {
					Iterator resItr = resourceFields.keySet().iterator();
					// This one array instance is shared by every resource field it is put on, so
					// mutating it on one field changes all of them.
					JSONArray splCriteriaConditions = new JSONArray();
					splCriteriaConditions.put("previous_value");
					splCriteriaConditions.put("is_changed");
					splCriteriaConditions.put("is_not_changed");
					while (resItr.hasNext()) {
						String fieldKey = (String) resItr.next();
						JSONObject resObj = resourceFields.optJSONObject(fieldKey);
						String displayType = resObj.optString("display_type");
						if(displayType != null && !"".equals(displayType) && !"CheckBox".equals(displayType) && !JSONObject.NULL.equals(resObj)) {
							resObj.put("spl_criteria_conditions",splCriteriaConditions);
						}
					}
				}
			}

			// Every nested object except udf_fields gets the localized "name" label on its "name"
			// sub-field.
			Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
			while (metaInfoIterator.hasNext()) {
				String fieldKey = (String) metaInfoIterator.next();
				JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
				if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject) && metaObject.has("fields") &&
						!JSONObject.NULL.equals(metaObject.optJSONObject("fields"))) {
					JSONObject fieldsObject = metaObject.optJSONObject("fields");
					if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))){
						JSONObject nameObject = fieldsObject.optJSONObject("name");
						nameObject.put("display_name", bnd.getString("sdp.common.name"));
					}
				}
				// Keys listed in DATE_FIELDS are typed as dates in criteria meta info, whatever
				// type they had before.
				if(DATE_FIELDS.contains(fieldKey)) {
					metaObject.putOpt("type", FieldType.DATE.getTypeAsStr());
				}
			}
			// Strips lookup, form, sort and search attributes from current_user. Other keys, such
			// as display_name and type, are kept.
			if(metaInfoObj.has("current_user") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
				JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
				currentUserObj.remove("href");
				currentUserObj.remove("default_value");
				currentUserObj.remove("form_field");
				currentUserObj.remove("lookup_field");
				currentUserObj.remove("lookup_entity");
				currentUserObj.remove("sortable");
				currentUserObj.remove("partial_field");
				currentUserObj.remove("searchable");
			}
			// The href rewrite runs before the constraints are removed, and both run after all the
			// per-field changes above.
			modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj,forStr);
			removeConstraintsInMetaInfo(metaInfoObj);
		}

		return metaInfo;
	}
	/**
	 * Removes constraints from the metainfo
	 */
	public void removeConstraintsInMetaInfo(JSONObject metainfo) throws Exception{
		// A null argument is a no-op, since NULL.equals(null) is true.
		if(JSONObject.NULL.equals(metainfo)){
			return;
		}
		Iterator metaInfoIterator = metainfo.keySet().iterator();
		while (metaInfoIterator.hasNext()) {
			String fieldKey=(String)metaInfoIterator.next();
			// Non-object values yield null here and are skipped.
			JSONObject fieldObject=metainfo.optJSONObject(fieldKey);	
			if(JSONObject.NULL.equals(fieldObject)) {
				continue;
			}
			fieldObject.remove("constraints");
			// Recurses into nested "fields" at any depth, so constraints are removed from
			// sub-fields as well.
			if(fieldObject.has("fields")) {
				JSONObject childFields=fieldObject.optJSONObject("fields");
				if(JSONObject.NULL.equals(childFields)) {
					continue;
				}
				removeConstraintsInMetaInfo(childFields);
			}
		}
	}

    public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr, JSONObject metaInfoObj) throws Exception {
        Boolean isIncident = false;
        if(forStr.equals("incident_request_business_rule.criteria") || forStr.equals("incident_request_business_rule.field_update")) {
            isIncident = true;
        }
        Boolean forFieldUpdate = false;
        if(forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update") ||  forStr.equals("request_pre_rule.field_update")) {
            forFieldUpdate = true;
        }
        Boolean forCustomTriggerOrTimer = false;
        if(forStr.equals("request_custom_trigger.criteria") || forStr.equals("request_timer.criteria") || forStr.equals("request_pre_rule.criteria")|| forStr.equals("request_post_rule.criteria")  ||  forStr.equals("request_pre_rule.field_update")) {
            forCustomTriggerOrTimer = true;
            // In trigger, timer and pre/post rule contexts, isIncident no longer comes from
            // forStr. It is true exactly when the service catalog module is disabled.
            isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }
        if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields"))) {
            JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
            Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // The display name is set even when udf_fields has no fields object.
            udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
            if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) {
                JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
                JSONObject newUdfJson = new JSONObject();
                // Iterates over a copy of the key set, so key order is unspecified. The result is
                // keyed by name, so order does not affect it.
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                while(udfItr.hasNext()) {
                    String udf_key = (udfItr.next()).toString();
                    Long columnALiasesId = getColumnAliasIdFromFieldName(udf_key);
                    // request_pre_rule.field_update sets both forFieldUpdate and
                    // forCustomTriggerOrTimer. This branch runs first, so date and multi-select
                    // UDFs are still dropped there.
                    if (forFieldUpdate && (udf_key.startsWith("udf_date_") || udf_key.startsWith("udf_multiselect_"))) {
                        continue;
                    } else if (!forCustomTriggerOrTimer && udf_key.startsWith("udf_date_")) {
                        continue;
                    } else if (udf_key.startsWith("udf_long_")) {
                        JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
                        if(!JSONObject.NULL.equals(numericObj)) {
                            JSONObject constraintsObj = new JSONObject();
                            if(numericObj.has("constraints") && !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
                                constraintsObj = numericObj.optJSONObject("constraints");
                                if (!constraintsObj.has("exact_length")) {
                                    // Any existing max_length is overwritten unless exact_length
                                    // is set. 19 is the digit count of Long.MAX_VALUE,
                                    // 9223372036854775807.
                                    constraintsObj.put("max_length", 19);
                                }
                            } else {
                                constraintsObj.put("max_length", 19);
                            }
                            numericObj.put("constraints", constraintsObj);
                        }
                    }
                    // With the service catalog enabled, these contexts keep every UDF that passed
                    // the filters above, without the type checks below.
                    if (forCustomTriggerOrTimer && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    } else if (!isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, false) && !isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, false)) {
                        if (!isIncident) {
                            newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                        }
                    } else if(isIncident){
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    } else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, true) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, true)) {
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    }
                    // dateObj is the same object put into newUdfJson above, so retyping it here
                    // changes the output. Keys skipped by continue never reach this point.
                    if (forCustomTriggerOrTimer && !forFieldUpdate && udf_key.startsWith("udf_date_")) { // Date UDFs are shown as plain dates in trigger/timer criteria
                        JSONObject dateObj = udfFieldsObj.optJSONObject(udf_key);
                        dateObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                        dateObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                    }
                }
                // Replaces the fields object, so every UDF not put into newUdfJson is removed from
                // metaInfoObj.
                udfObj.put("fields", newUdfJson);
            }
        }
    }

    public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields) throws Exception {
        JSONObject lcMetaInfo = new JSONObject();
        ArrayList criteriaFields = getAllowedFields("lc_criteria");
        JSONObject ruleJson = getModifiedJsonForLC(metaInfo, criteriaFields, true);

        // Field Update Actions(during)
        ArrayList fieldUpdateFields = getAllowedFields("lc_field_update_action");
        JSONObject fieldUpdateActioJson=getModifiedJsonForLC(metaInfo, fieldUpdateFields, false);

        // Only display_name, type and fields are kept in the criteria group entry. Other keys are
        // removed before appendExtraFields runs.
        if(ruleJson.has("group") && !JSONObject.NULL.equals(ruleJson.getJSONObject("group"))) {
            JSONObject groupMeta = ruleJson.getJSONObject("group");
            JSONArray keys = groupMeta.names();
            for(int i=0; i<keys.length(); i++) {
                if(!"display_name".equals(keys.get(i))  &&  !"type".equals(keys.get(i)) &&  !"fields".equals(keys.get(i)))
                    groupMeta.remove(String.valueOf(keys.get(i)));
            }
        }
        appendExtraFields(ruleJson, "lc_criteria");

        if(fieldUpdateActioJson.has("group") && !JSONObject.NULL.equals(fieldUpdateActioJson.getJSONObject("group"))) {
            JSONObject groupMeta = fieldUpdateActioJson.getJSONObject("group");
            // Only href is dropped from the field update group, so its other attributes stay.
            groupMeta.remove("href");
        }

        // Before
        JSONArray allowedValues = new JSONArray();
        allowedValues.put("ticket_owner");
        allowedValues.put("group_members");
        JSONArray fieldsRequired = new JSONArray();
        fieldsRequired.put("id");
        fieldsRequired.put("display_name");
        JSONObject beforeJson = new JSONObject();
        // The before criteria are built from ruleJson before the copies below are made.
        beforeJson.put("rule_criteria", modifyRLCCriteriaAllowedFields(ruleJson, "before"));
        beforeJson.put("placeholders", getPlaceHolders(allowedValues, fieldsRequired));
        lcMetaInfo.put("before", beforeJson);

        // During
        JSONObject duringJson = new JSONObject();
        duringJson.put("mandatory_fields", getMandatoryFields(metaInfo, true));
        duringJson.put("optional_fields", getOptionalFields(metaInfo));
        // The string round trip makes a deep copy, so removing sla and adding special criteria
        // here leave ruleJson unchanged for the after section.
        JSONObject duringRuleJson=new JSONObject(String.valueOf(ruleJson));
        if(!JSONObject.NULL.equals(duringRuleJson) && duringRuleJson.has("sla")){
            duringRuleJson.remove("sla");
        }
        appendSpecialCriteriaInRLC(duringRuleJson, null, Entity.getByName("request"), "service_request_business_rule.criteria");
        duringJson.put("rule_criteria",modifyRLCCriteriaAllowedFields(duringRuleJson, "during"));

        //actions
        JSONObject actionJson = getActionJson("during");
        actionJson.put("field_update", fieldUpdateActioJson);
        duringJson.put("rule_action", actionJson);
        lcMetaInfo.put("during", duringJson);

        // After
        JSONObject afterJson = new JSONObject();
        // This is a separate copy, so the after criteria keep sla and get only the custom trigger
        // criteria, not those added to the during copy.
        JSONObject afterRuleJson = new JSONObject(String.valueOf(ruleJson));
        appendSpecialCriteriaInRLC(afterRuleJson, null, Entity.getByName("request"), "request_custom_trigger.criteria");
        afterJson.put("rule_criteria",  afterRuleJson);
        actionJson = getActionJson("after");
        afterJson.put("rule_action", actionJson);
        lcMetaInfo.put("after", afterJson);
        return lcMetaInfo;
    }

    public JSONObject getActionJson(String forStr) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject actionJson = new JSONObject();
        // Script is always offered. Custom function is added only when the Deluge feature flag is
        // on.
        actionJson.put("script", new JSONObject().put("display_name", bnd.getString("sdp.request.externalaction.executor.script")));
        if(FeatureConfigurator.IS_DELUGE_SCRIPT_ENABLED){
            JSONObject cfMetaInfo=new JSONObject();
            cfMetaInfo.put("display_name",bnd.getString("dre.execute.function"));
            cfMetaInfo.put("href","/custom_functions");
            cfMetaInfo.put("type","lookup");
            actionJson.put("custom_function",cfMetaInfo);
        }
        // A null or unrecognised forStr yields only the common actions.
        if(forStr != null) {
            if(forStr.equals("during")){
                actionJson.put("negate", new JSONObject().put("display_name", bnd.getString("sdp.admin.rule.ruleaction.negate")));
            } else if(forStr.equals("after")) {
                actionJson.put("notification", new JSONObject().put("display_name", bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));
                actionJson.put("webhook", new JSONObject().put("display_name", bnd.getString("common.webhook")));
            }
        }
        return actionJson;
    }

    public JSONObject getModifiedJsonForLC(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria) throws Exception {
        // With no allowed-field list, the input object itself is returned unfiltered, not a copy.
        if(allowedFields == null){
            return metaInfo;
        }
        JSONObject modifiedJson = new JSONObject();
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
        Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator();
        while(metaItr.hasNext()) {
            String fieldKey = (metaItr.next()).toString();
            Field field = EntityFields.getFieldByName(Entity.getByName("request"), fieldKey);
            if("udf_fields".equals(fieldKey)) {
                JSONObject udfFieldsObj = ((metaInfoObj.getJSONObject("udf_fields")).getJSONObject("fields"));
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                JSONObject udfJson = new JSONObject();
                getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                while(udfItr.hasNext()) {
                    String udf_key = (udfItr.next()).toString();
                    // A copy is made so the date retyping for criteria does not change the source
                    // metadata. The field update branch below puts the original object.
                    JSONObject udfObj = new JSONObject(String.valueOf(udfFieldsObj.getJSONObject(udf_key)));
                    if(forCriteria) {
                        if(udf_key.startsWith("udf_date_")) {
                            udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                            udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                        }
                        udfJson.put(udf_key, udfObj);
                    }else {
                        // Field update output leaves out multi-select and date UDFs. Criteria
                        // output keeps them all.
                        if((!udf_key.startsWith("udf_multiselect_") && !udf_key.startsWith("udf_date_"))) { // Multi-select and date UDFs are not offered for field update
                            udfJson.put(udf_key, (udfFieldsObj.getJSONObject(udf_key)));
                        }
                    }
                }
                JSONObject updatedUdfFields = new JSONObject();
                updatedUdfFields.put("fields", udfJson);
                updatedUdfFields.put("type", "udf");
                updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                modifiedJson.put("udf_fields", updatedUdfFields);
            } else if("resources".equals(fieldKey)) {
                JSONObject resources = metaInfoObj.getJSONObject("resources");
                JSONObject resourceFields = new JSONObject();
                WorkOrderTransientObject transientObject = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                HashSet templateFields = transientObject.getTemplateFields();
                ArrayList<Long> resourceIds = null;
                if(templateFields != null) {
                    resourceIds = new ArrayList<>();
                    for (Iterator tempalteFieldsIter = templateFields.iterator(); tempalteFieldsIter.hasNext();) {
                        String templateField = (String) tempalteFieldsIter.next();
                        if(templateField.startsWith("res_")) {
                            // Template keys are expected as res_<id>..., with the part after the
                            // first underscore parsed as a Long. A non-numeric part throws
                            // NumberFormatException.
                            String[] resQuesKeyStr = templateField.split("_");
                            resourceIds.add(Long.valueOf(resQuesKeyStr[1]));
                        }
                    }
                }
                // With null template fields, resourceIds stays null and is passed on unchanged. A
                // template with no res_ keys leaves the resource fields empty.
                if(resourceIds == null || !resourceIds.isEmpty()) {
                    resourceFields = ServiceCatalogUtil.getInstance().getResourceQuestionsMetaData(resourceIds);
                }
                // The resources object of the input metadata is modified in place, not copied.
                resources.put("fields", resourceFields);
                resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
                modifiedJson.put("resources", resources);
            } else if(field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey) != null)  {
                JSONObject subJSON = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));//If it is resolution or closure info, change the display name
                if("resolution".equals(fieldKey)){
                    subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                } else if("closure_info".equals(fieldKey)){
                    subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                }
                if(subJSON.optJSONObject("fields") != null) {
                    // Group holders are filtered by the same rules one level down. The group is
                    // kept only if at least one sub-field remains.
                    JSONObject subFieldsJSON = getModifiedJsonForLC(subJSON, allowedFields, forCriteria);
                    if (subFieldsJSON != null && !subFieldsJSON.toString().equals("{}")) {
                        subJSON.put("fields", subFieldsJSON);
                        modifiedJson.put(fieldKey, subJSON);
                    }
                }
            } else if("current_user".equals(fieldKey)) {  //Remove the lookup related attributes
                // current_user is kept whatever allowedFields holds. Its lookup attributes are
                // removed from the input object in place.
                JSONObject currentUserObj = (metaInfoObj.optJSONObject("current_user"));
                currentUserObj.remove("href");
                currentUserObj.remove("default_value");
                currentUserObj.remove("form_field");
                currentUserObj.remove("lookup_field");
                currentUserObj.remove("lookup_entity");
                currentUserObj.remove("sortable");
                currentUserObj.remove("partial_field");
                currentUserObj.remove("searchable");
                modifiedJson.put(fieldKey, currentUserObj);
            } else if( (allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                if("impact_details".equals(fieldKey)){
                    metaInfoField.put("display_type", "Multi Line");
                }
                if(!forCriteria) {
                    // For field updates, the category, subcategory and item dependency chain is
                    // declared explicitly.
                    if ("subcategory".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "category");
                    } else if ("item".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "subcategory");
                    }
                    if (field != null && ("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()))) {
                        // For field updates, user and technician references lose their nested
                        // fields list.
                        metaInfoField.remove("fields");
                    }
                }
                modifiedJson.put(fieldKey, metaInfoField);
            }
            // Runs for every key, including those handled above and keys not in allowedFields. It
            // replaces any entry built earlier with a fresh copy of the source whose type is date.
            if (forCriteria) {//As we need to display it as date for rule criteria alone and client has DateTime, we need to special handle it.
                if(DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()){
                    JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                    metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
                    modifiedJson.put(fieldKey, metaInfoField);
                }
            }
        }
        modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, "rlc");
        if (forCriteria) {
            // Constraints are stripped only for criteria. Field update metadata keeps them.
            removeConstraintsInMetaInfo(modifiedJson);
        }
        return modifiedJson;
    }

    public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception {
        JSONArray placeHolders = new JSONArray();
        // Build Criteria
        JSONArray searchRule = new JSONArray();
        // With null allowedValues, the search criteria stay empty, so the list call is not
        // filtered by name or module.
        if(allowedValues != null) {
            JSONObject searchCrit = new JSONObject();
            searchCrit.put("field", "name");
            searchCrit.put("values", allowedValues);
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);

            searchCrit = new JSONObject();
            searchCrit.put("field", "module");
            searchCrit.put("value", "request");
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsRequired);

        APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true, true);
        // A null data result is treated as no placeholders.
        JSONObject[] result = (placeHolderReq.er.getData() != null ? (JSONObject[])placeHolderReq.er.getData(): new JSONObject[0]);
        Long[] entityIDs = new Long[result.length];
        for (int i = 0; i < result.length; i++) {
            // Each result is expected to be an EntityBeanObject, and the cast throws otherwise.
            EntityBeanObject bean = (EntityBeanObject)result[i];
            placeHolders.put(bean);
        }
        return placeHolders;
    }

    public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception {
        // A null or empty list is returned as it is.
        ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
        if(closingRulesMandFields != null && closingRulesMandFields.size()>0) {
            JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "view");
            Iterator closingRulesIter = closingRulesMandFields.iterator();
            ArrayList fieldsToRemove = new ArrayList();
            while(closingRulesIter.hasNext()){
                String closingRuleField = (String)closingRulesIter.next();
                // Mandatory fields missing from the template are removed, except tasks and
                // worklog, which are always kept.
                if(!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")){
                    fieldsToRemove.add(closingRuleField);
                }
            }
            // Removes from the list ConfigurationsUtil returned and returns that same list.
            closingRulesMandFields.removeAll(fieldsToRemove);
        }
        return closingRulesMandFields;
    }

	public JSONObject getAllAllowedValues(ArrayList<Long> tempIDList,Boolean isResourcesRequired,String from) throws Exception {
		
		JSONObject allAllowedValues = new JSONObject();
		JSONObject allowedValues = new JSONObject();
		ArrayList fieldDetails = null;
		
		// Catalog (service) templates read their field details from the service template store.
		// All other templates use the request template store.
		for(Long temp_ID :tempIDList){
			
			boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(temp_ID);
			
			if(!isService) {
			fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			} else {
				fieldDetails=ServiceTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			}
			
			Iterator fdIter = fieldDetails.iterator();
			while(fdIter.hasNext())
			{
				FieldDetail fd = (FieldDetail)fdIter.next();
				// Fields at position -1 are not part of the layout and get no allowed values.
				if (fd.getPosition() == -1) {      
	               
	                continue;
	            }
				
				// Requesters only get values for fields they can edit.
				if(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester") && !fd.getEditable()) {		//skip non-editable fields for requesters
					continue;
				}
				
				if(fd.getName().equals("SUBCATEGORYID"))
				{
					// Subcategory and item get the full definition lists here, not whatever the
					// template field held.
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition()));
				}
				else if(fd.getName().equals("ITEMID"))
				{
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition()));
				}
				
				JSONArray valueArr = new JSONArray();
				String fieldType = fd.getMajorType();
				
				String apiKey = null;
				
				Boolean isUDF = fd.getIsUDF();
				if( isUDF )
				{
					// UDFs use the concrete type, not the major type, because it is part of the
					// dynamic field name that forms the API key.
					fieldType = fd.getType();
					apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
				}
				else
				{
					// Reversing the api-key-to-column map gives column-to-api-key, so
					// "SUBCATEGORYID" becomes "subcategory". Columns outside the map get no key
					// and are skipped.
					Map systemFieldsMap = ServiceDeskUtil.getInstance().reverseMap(getApiKeyForFieldDetail());
					apiKey=(String)systemFieldsMap.get(fd.getName());
				}
				
				// The first template that yields values for an API key wins; later templates in
				// tempIDList never replace them. With no template IDs the result is
				// {"allowed_values":{}}.
				if(fd.getAllowedValues()!= null && fd.getAllowedValues().size()>0 && apiKey != null && !allowedValues.has(apiKey))
				{
					Iterator iter = fd.getAllowedValues().iterator();
					while(iter.hasNext())
					{
						String val,key;

						if(isUDF)
						{ 
							// UDF allowed values are plain values, so id and name are the same
							// string.
							val = iter.next().toString();
							key = val;
						}
						else
						{
							CommonListForm f = (CommonListForm) iter.next();
							key = f.getId();
							val = f.getName();
						}
						JSONObject valueJSON = new JSONObject();
                        valueJSON.put("id", key);
                        valueJSON.put("name", val);
                        valueArr.put(valueJSON);
					 }
				}
				
				if(valueArr.length() > 0) { 
					allowedValues.put(apiKey,valueArr);
				}
			}
			
			if(isService) {
				HashMap serviceAllowedVal = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
				JSONArray valueArray = new JSONArray();
				Iterator itr =serviceAllowedVal.keySet().iterator();
				while(itr.hasNext()) {
					Long id = (Long) itr.next();
					JSONObject val = new JSONObject();
					val.put("id", id);
					val.put("name", serviceAllowedVal.get(id));
					valueArray.put(val);
				}
				 // Put for every catalog template, so the last one processed sets this list.
				 allowedValues.put("service_category",valueArray);
			}
			
			// Resource question options are added only for catalog templates, and only when the
			// caller asks for them.
			if(isService && isResourcesRequired){
				JSONObject resourceJSON = ServiceCatalogUtil.getInstance().getServiceResources(temp_ID);
				JSONArray resourcesList = resourceJSON.getJSONArray("resources");
				
				for(int len = resourcesList.length(), i = 0; i < len; i++) {
					JSONObject resourceObj = resourcesList.getJSONObject(i);
					JSONArray questionsList = resourceObj.getJSONArray("questions");
					
					for(int length = questionsList.length(), index = 0; index < length; index++) {
						JSONObject questionObj = questionsList.getJSONObject(index);

						
						String answerType = questionObj.get("answerType").toString();
						
						Long qId= questionObj.getLong("qid");
						
						String questionDynamicKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,  qId);
						
						JSONArray options = questionObj.getJSONArray("options");
						if(options.length() > 0) {
							// Resource question keys are also overwritten by later templates.
							// Questions with no options are left out.
							allowedValues.put(questionDynamicKey,options);
						}
					}
				}
			}
			
			
			
		}
		allAllowedValues.put("allowed_values", allowedValues);
		return allAllowedValues;
	}

	
	protected static HashMap<String, String> systemFieldsTableMap = new HashMap();
	/**
	 * Maps API key to column name. It is filled on first use and then the same shared map is
	 * returned, so any change a caller makes is seen by later callers.
	 */
	public static Map<String, String> getApiKeyForFieldDetail() {
	        if(systemFieldsTableMap.isEmpty()) {
	        	systemFieldsTableMap.put("category","CATEGORYID");
	        	systemFieldsTableMap.put("subcategory","SUBCATEGORYID");
	        	systemFieldsTableMap.put("item","ITEMID");
	        	systemFieldsTableMap.put("status","STATUSID");
	        	systemFieldsTableMap.put("mode","MODEID");
	        	systemFieldsTableMap.put("priority","PRIORITYID");
	        	systemFieldsTableMap.put("site","SITEID");
	        	systemFieldsTableMap.put("group","GROUPID");
	        	systemFieldsTableMap.put("level","LEVELID");
	        	systemFieldsTableMap.put("technician","TECHNICIANID");
	        	systemFieldsTableMap.put("request_type","REQUESTTYPEID");
	        	systemFieldsTableMap.put("impact","IMPACTID");
	        	systemFieldsTableMap.put("impact_details","IMPACTDETAILS");
	        	systemFieldsTableMap.put("urgency","URGENCYID");
	        	systemFieldsTableMap.put("resolution","RESOLUTION");
	        	systemFieldsTableMap.put("subject","TITLE");
	        	systemFieldsTableMap.put("description","DESCRIPTION");
	        	systemFieldsTableMap.put("asset","ASSET");
	        	systemFieldsTableMap.put("service_category","SERVICE");
	        }
	        return systemFieldsTableMap;
	}
	
	
	public JSONObject getStatusMandatoryFieldsJSON(Long woID,Long templateID) {
		JSONObject retJSON = new JSONObject();
		JSONObject allStatusMandatoryJSON = new JSONObject();
		// The status key is always present, even when the template is unavailable, has no fields,
		// or an exception cuts processing short.
		retJSON.put(WOConvenienceOperations.STATUS_MANDATORY_FIELDS.getJSONKeyString(),allStatusMandatoryJSON);
		
		try {
			if(templateID != null) {
				// Returns the result with an empty status map when the current user cannot use
				// this template.
				if(!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID))
				{
					return retJSON;   // Adding these status mandatory fields only when Template is available.
				}
				
				JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, "edit", hdSdUtil.getUserTypeFromAPIContext());
				if(templateFields != null) {
					LifeCycleInstanceData rlcData = null;
					Long currentStatusID = null;
					// Keyed by status ID. The current status maps to the transition the request is
					// currently in, and each reachable status maps to the transition that leads to
					// it.
					HashMap<Long, TransitionBean> transitionMap = new HashMap();
					WorkOrder woBean = null;
				
					// Without a request ID, this is a new request, so requirements come from the
					// template's life cycle starting at its start node.
					if(woID != null) {
						woBean = getWorkOrderBean(woID);
						
						if(woBean != null) {
							Long woTempalteID = woBean.getTemplateID();
							rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
							
							if(woTempalteID.equals(templateID))   //Template is not changed
							{
								if(rlcData != null)
								{
								currentStatusID = woBean.getStatusID();
								Long currentTransitionID = woBean.getCurrentTransitionID();
								if(currentTransitionID != null) {
									transitionMap.put(currentStatusID, rlcData.getTransitionBeanFromMap(currentTransitionID));
								}
								}
							}
							
							else								//Template is changed , check if new template and existing template has equal life cycle
							{
								LifeCycleInstanceData newRlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
								
								if(newRlcData != null)
								{
								// The request keeps its current status and transition only if the
								// new template uses the same life cycle. Otherwise status
								// requirements are computed from the life cycle's start node.
								if( (rlcData !=null ) && (rlcData.getLifeCycleBean().getLifeCycleID().equals(newRlcData.getLifeCycleBean().getLifeCycleID())) )
								{
									currentStatusID = woBean.getStatusID();
									Long currentTransitionID = woBean.getCurrentTransitionID();
									
									if(currentTransitionID != null) {
										transitionMap.put(currentStatusID, rlcData.getTransitionBeanFromMap(currentTransitionID));
									}
								}
								else
								{
									currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id");
								}
								}
								// From here on only the new template's life cycle is used. If it
								// has none, rlcData becomes null and no status entries are
								// produced.
								rlcData=newRlcData;
							}
						}
					}
					
					else
					{
						rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
						currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id");
					}
					
						if(rlcData !=null) {
							ArrayList<TransitionBean> trans = rlcData.getOutgoingTransitions(currentStatusID);
							for( TransitionBean transitionBean : trans) {
								// Runs after the current-transition entry, so if an outgoing
								// transition targets the current status, it replaces that entry.
								transitionMap.put(transitionBean.getTargetNodeEntityID(), transitionBean);
							}
							
							if(transitionMap.size() > 0)
							{
								// These are filled lazily and reused for every transition in the
								// loop. Each check (tasks, checklists, dependencies, work log)
								// hits storage at most once per call, however many transitions
								// list it.
								Boolean isWorkLogAdded = null ;
								Boolean isTaskCompleted = null ;
								Boolean isDependencyReqClosed = null ;
								Boolean isChecklistsCompleted = null ;
								JSONArray depends_on_requests = new JSONArray();
								ArrayList openTasksList = new ArrayList();
								ArrayList openChecklistsList = new ArrayList();
								
								
								for(Iterator<Long> transitionsKeyIter = transitionMap.keySet().iterator(); transitionsKeyIter.hasNext();) {
									
									Long statusIDforJsonKey = transitionsKeyIter.next();
									TransitionBean transitionBean = transitionMap.get(statusIDforJsonKey);
									
									JSONArray duringMandatoryFields = transitionBean.getDuringMandatoryFields();
									JSONObject statusMandatoryJSON = new JSONObject();
									
									if(duringMandatoryFields != null && duringMandatoryFields.length() > 0) {
										Map<String, Field> fieldMap = EntityFields.getFieldMap(Entity.getByName("request"));
							    		for(int i = 0 ; i < (duringMandatoryFields.length()); i++){
							    			
							    			String mandatoryField = duringMandatoryFields.get(i).toString();
							    			
							    			if( ("service_category".equals(mandatoryField)) && (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID)) ) //Service category is not added for catalog templates
						    				{
							    				continue;
						    				}
							    			else if("tasks".equals(mandatoryField)) {
							    				
							    				// Tasks, checklists, dependencies and work logs
							    				// exist only for a saved request, so they are
							    				// skipped when no request was found.
							    				if(woBean != null){
							    				if(isTaskCompleted == null) {
							    					isTaskCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(), openTasksList);
							    				}
							    				
							    				if(!isTaskCompleted) {								//Check if Tasks are completed
							    					statusMandatoryJSON.put(mandatoryField, new JSONArray(openTasksList));
							    				}
							    				}
					    					}
					    			    	else if("checklists".equals(mandatoryField)) {
									    				if(woBean != null){
									    				if(isChecklistsCompleted == null) {
									    					isChecklistsCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(), openChecklistsList);
									    				}
									    				if(!isChecklistsCompleted) {								//Check if Checklists are completed
									    					statusMandatoryJSON.put(mandatoryField, new JSONArray(openChecklistsList));
									    				}
									    				}
							    					}
									    	else if("depends_on_requests".equals(mandatoryField)) {
							    				if(woBean != null){
							    				if(isDependencyReqClosed == null) {
							    					
							    					if(woBean.getHasDependency())										//Check if Has Dependency is true
										    		{
										    			ArrayList<Long> dependsOnRequests= RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);

										    			// Fills depends_on_requests with the dependencies
										    			// that block the transition, and returns whether
										    			// they are all closed.
										    			isDependencyReqClosed = getInstance().checkDependencyRequestStatus(dependsOnRequests,depends_on_requests);	
										    		}
									    			else {
									    				// A request without dependencies satisfies this
									    				// requirement.
									    				isDependencyReqClosed = true;
									    			}
							    				}
							    				if(!isDependencyReqClosed) {								//Check if dependency requests status is closed
							    					statusMandatoryJSON.put(mandatoryField, depends_on_requests);
							    				}
							    				}
					    					}
							    			else if("worklog".equals(mandatoryField)) {	//Check if work log is added
							    				if(woBean != null){
							    				if(isWorkLogAdded == null) {
								    				DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, 0));
								    				// Any charge row for this request counts as a logged
								    				// work entry.
								    				if((reqChargeDO != null) && (!reqChargeDO.isEmpty()) && (reqChargeDO.containsTable("WorkOrderToCharge"))){
								    					isWorkLogAdded = true;
								    				}
								    				else{
								    					isWorkLogAdded = false;
								    				}
							    				}
									    		
							    				if(!isWorkLogAdded) {
						    						
						    						// FALSE marks a required work log as missing. When a
						    						// work log exists, nothing is added.
						    						statusMandatoryJSON.put(mandatoryField, Boolean.FALSE);
						    					}
							    				}
							    			}
							    			else if("resolution".equals(mandatoryField)) {
							    				// Resolution always gets a fixed descriptor, whether
							    				// or not the template has the field.
							    				JSONObject fieldDetail = new JSONObject();
						    					fieldDetail.put("fafr_key","resolution");
						    					fieldDetail.put("form_name","resolution");
						    					fieldDetail.put("label","sdp.requests.resolution.emptyResolution");
						    					fieldDetail.put("display_type","multi_line");
						    					statusMandatoryJSON.put(mandatoryField, fieldDetail);
							    			}
							    			else if(templateFields.has(mandatoryField)) {				//Check if field is in the template
						    					
							    				JSONObject fieldInTemplate = templateFields.getJSONObject(mandatoryField);
							    				
							    				JSONObject fieldDetail = new JSONObject();
							    				fieldDetail.put("fafr_key",fieldInTemplate.get("fafr_key").toString());
							    				fieldDetail.put("form_name",fieldInTemplate.get("form_name").toString());
							    				fieldDetail.put("label",fieldInTemplate.get("label").toString());
							    				fieldDetail.put("display_type",fieldInTemplate.get("display_type").toString());
						    					
						    					statusMandatoryJSON.put(mandatoryField, fieldDetail);
						    				}
											else {
												
												Field field = null;
												// A dotted name has a holder field first and the
												// real field second. For example, "a.b" looks up "a"
												// and, if it is a group or UDF holder, resolves "b"
												// through it. Names with more than two parts keep
												// the holder field.
												String[] fNames = mandatoryField.split("\\.");
												String colName = fNames[0];
												field = fieldMap.get(colName);
												
													if(field != null) {
														
															if((field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2)						// If the field is dynamic holder, determine the actual field.
									    					 {
									    						if(field.isGroupHolder()) {
									    						    field = fieldMap.get(fNames[1]);
									    						}
									    						else if(field.isUDFFieldHolder()) {
									    							field = UDFValueHandler.getDynamicField(field,fNames[1]);
									    						}
									    					 }
									    					
														
									    					if(templateFields.has(field.getName())) {				//Check if resolved field is in the template
								    							
											    				JSONObject fieldInTemplate = templateFields.getJSONObject(field.getName());
											    				
											    				JSONObject fieldDetail = new JSONObject();
											    				fieldDetail.put("fafr_key",fieldInTemplate.get("fafr_key").toString());
											    				fieldDetail.put("form_name",fieldInTemplate.get("form_name").toString());
											    				fieldDetail.put("label",fieldInTemplate.get("label").toString());
											    				fieldDetail.put("display_type",fieldInTemplate.get("display_type").toString());
											    				
									    						// Keyed by the name as written in the transition
									    						// (for example "a.b"), not the resolved field name.
									    						// Fields not in the template are left out.
									    						statusMandatoryJSON.put(mandatoryField, fieldDetail);
											    			}
														
														
													}
											}
							    		}
									}
									
									// Added even when empty, so every reachable status appears
									// under its ID string.
									allStatusMandatoryJSON.put(statusIDforJsonKey.toString(), statusMandatoryJSON);
									
								}
								
								
							
								//Check if the field is mandatory in Template
								JSONArray templateMandFields = new JSONArray();
								for(Iterator<String> templateFieldsIter = templateFields.keySet().iterator(); templateFieldsIter.hasNext();) {
									String templateFieldName = templateFieldsIter.next();
									JSONObject fieldJSON = templateFields.getJSONObject(templateFieldName);
									
									if(fieldJSON.has("is_mandatory") && fieldJSON.getBoolean("is_mandatory"))
									{
										templateMandFields.put(templateFieldName);
										
									}
								}
								
								// Listed only when at least one transition was found. It covers
								// every template field flagged is_mandatory.
								retJSON.put("template_mandatory_fields", templateMandFields);
							}
						}
				}
			}
			
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching status mandatory fields");
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Status Mandatory Fields: {0}", retJSON);
		return retJSON;
	}
	
	private JSONObject getDetailJSON(String urlName ,String entity ,Long entityId ,Long userId) throws Exception {
			JSONObject reqAssoJson = new JSONObject();
			try {
			// The path uses the URL segment as given, before the renaming below, so only the
			// entity lookup sees the internal name.
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/"+entity+"/"+entityId+"/"+urlName);
			
			// These URL segments differ from the entity names their handlers are registered under.
			if("summary".equals(urlName)) {
				urlName = "request_summary";
			}
			else if("worklog_timers".equals(urlName)) {
				urlName = "worklog_timer";
			}
			Entity eref = Entity.getByName(urlName);
			APIHandler handler = EntityLocator.getEntityHandler(eref);
			InputData data = new InputData(eref,(JSONObject)null);
			APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
			// This is an internal read on behalf of the request view, so the handler's own
			// authorization check is bypassed.
			apiRequest.requestPolicy.skipAuthorization=Boolean.TRUE;
			handler.handleAPICall(apiRequest);
			reqAssoJson = apiRequest.result.getResultJSON(EntityOperation.GET);
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Error occurred while fetching "+urlName+" details");
				e.printStackTrace();
			}
			return reqAssoJson;
	}
	
	/**
	 * Maps API key to the FAFR key. It is filled on first use if empty and shared by all callers.
	 */
	public static ConcurrentHashMap getFAFRKeys() {
		
		if(fafrKeys.isEmpty()) {
        	fafrKeys.put("sla","SLA");
        	fafrKeys.put("service_category","SERVICECATEGORY");
        	fafrKeys.put("template","TEMPLATE");
        	fafrKeys.put("created_time","CREATEDDATE");
        	fafrKeys.put("due_by_time","DUEBYDATE");
        	fafrKeys.put("status","STATUS");
        	fafrKeys.put("mode","MODE");
        	fafrKeys.put("level","LEVEL");
        	fafrKeys.put("priority","PRIORITY");
        	fafrKeys.put("technician","TECHNICIAN");
        	fafrKeys.put("group","GROUP");
        	fafrKeys.put("category","CATEGORY");
        	fafrKeys.put("subcategory","SUBCATEGORY");
        	fafrKeys.put("item","ITEM");
        	fafrKeys.put("site","SITE");
        	fafrKeys.put("description","DESCRIPTION");
        	fafrKeys.put("subject","SUBJECT");
        	fafrKeys.put("email_ids_to_notify","EMAILCC");
        	fafrKeys.put("request_type","REQUESTTYPE");
        	fafrKeys.put("impact","IMPACT");
        	fafrKeys.put("impact_details","IMPACTDETAILS");
        	fafrKeys.put("urgency","URGENCY");
        	fafrKeys.put("editor","EDITOR");
        	fafrKeys.put("service_approvers","APPROVERS");
        	fafrKeys.put("approval_status","APPROVALSTATUS");
        	fafrKeys.put("assets","ASSET");
        	fafrKeys.put("requester","REQUESTER");
        	fafrKeys.put("scheduled_start_time","SCHEDULEDSTARTTIME");
        	fafrKeys.put("scheduled_end_time","SCHEDULEDENDTIME");
        	fafrKeys.put("space","SPACE");
        }
        return fafrKeys;
	}

	/**
	 * The map is filled only while empty. Callers receive the shared instance, so changes they
	 * make are seen by every later caller. WOID and PROJECTID both map to "id".
	 */
	public static ConcurrentHashMap getRequestViewClientToApiKeyMap(){
		if(requestViewClientToAPIKeyMap.isEmpty()){
			requestViewClientToAPIKeyMap.put("WOID", "id");				
			requestViewClientToAPIKeyMap.put("Title", "subject");
			requestViewClientToAPIKeyMap.put("PROJECTID", "id");		
			requestViewClientToAPIKeyMap.put("TOTAL_COST","total_cost");
			requestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
			requestViewClientToAPIKeyMap.put("DueBy", "due_by_time");
			requestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
			requestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
			requestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
			requestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
			requestViewClientToAPIKeyMap.put("Status", "status.name");
			requestViewClientToAPIKeyMap.put("Requester", "requester.name");
			requestViewClientToAPIKeyMap.put("Created By", "created_by.name");
			requestViewClientToAPIKeyMap.put("Group", "group.name");
			requestViewClientToAPIKeyMap.put("Priority", "priority.name");
			requestViewClientToAPIKeyMap.put("RequestType", "request_type.name");
			requestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
			requestViewClientToAPIKeyMap.put("Impact", "impact.name");
			requestViewClientToAPIKeyMap.put("Level", "level.name");
			requestViewClientToAPIKeyMap.put("Category", "category.name");
			requestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");
			requestViewClientToAPIKeyMap.put("Item", "item.name");
			requestViewClientToAPIKeyMap.put("Mode", "mode.name");
			requestViewClientToAPIKeyMap.put("Department", "department.name");
			requestViewClientToAPIKeyMap.put("Service", "service_category.name");
			requestViewClientToAPIKeyMap.put("Site", "site.id");
			requestViewClientToAPIKeyMap.put("Owner", "technician.id");
			requestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");			
		}
		return(requestViewClientToAPIKeyMap);	
	}
	
	/**
	 * Keys containing "UDF_" anywhere map to "udf_fields.<field name>". Keys not in the map fall
	 * back to "id", for example "Status" gives "status.name" and "Foo" gives "id". clientKey must
	 * not be null.
	 */
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception{
		String apiKey = "id";
		if(clientKey.indexOf("UDF_") > -1){
			apiKey = "udf_fields."+WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);  
		}else{
			String apiKeyFromMap =  (String)getRequestViewClientToApiKeyMap().get(clientKey);
			if(apiKeyFromMap != null){
				apiKey = apiKeyFromMap;
			}
		}		
		return(apiKey);
	}
	
	private JSONObject getSortInfoJson(String sortField,String sortOrder){
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field",sortField);
		sortInfoJSON.put("sort_order",sortOrder);		
		return sortInfoJSON;
	}
	
	/**
	 * Constraints come only from a ColumnAliases row for udf_sline_ and udf_long_ fields. The row
	 * needs non-null FIXED_LENGTH, and for sline fields non-null ONLY_NUMERIC, because both are
	 * unboxed.
	 */
	public JSONObject getUDFConstraints( String fieldName , String tableName , String columnName ) throws Exception {
		JSONObject constraintObj = new JSONObject();
		if( fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_") ) {
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if( udfDO.containsTable("ColumnAliases") ) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if( udfRow != null ) {
					int fixed_length = (Integer) udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean) udfRow.get("ONLY_NUMERIC");
					// A FIXED_LENGTH of -1 means no exact length. Only sline fields then get the
					// 3500 cap; long fields get no length rule.
					if( fixed_length != -1 ) {
						// Lengths are sent as strings, for example 10 becomes "10".
						constraintObj.put( "exact_length" , String.valueOf(fixed_length) );
					} else if( fieldName.startsWith("udf_sline_") ) {
							constraintObj.put("max_length", "3500");
					}
					if( fieldName.startsWith("udf_sline_") && (onlyNumeric) ) {
						constraintObj.put("number_only", onlyNumeric );
					}
				}
			}
		}
		// Multi-line fields always get the cap, with no database lookup.
		if( fieldName.startsWith("udf_mline_") ) {
			constraintObj.put("max_length", "3500");
		}

		return ( constraintObj );

	}
	
	/**
	 * Returns null when the criteria have no usable field: null, JSON null, missing, null or
	 * empty. Only a single flat condition is accepted; any children raise 4001.
	 */
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria) throws Exception {
		HashSet<String> fieldSet = new HashSet<String>();
		if ( searchCriteria != null && !(searchCriteria==JSONObject.NULL) && searchCriteria.has("field") && !searchCriteria.isNull("field") && !"".equals(searchCriteria.optString("field")) ) {
			fieldSet.add(searchCriteria.optString("field"));
			JSONArray  children = searchCriteria.optJSONArray("children");
			if(children != null && children.length() > 0) {
				throw new SDPAPIException(4001,"search_criteria");	
			}
		}else {
			return(null);
		}
		
		return fieldSet;
	}
	
	/**
	 * Copies the nine life-cycle flags from the transient object. If either argument is null,
	 * nothing is copied and the executor keeps its current settings.
	 */
	public void setConfigToRLCExecutor(RequestLifeCycleExecutor rlcExecutor, WorkOrderTransientObject woTransObj) {
		if( rlcExecutor != null && woTransObj != null ) {
			rlcExecutor.canResetToDefaultForInvalidTransition 	= 	woTransObj.getCanResetRLCForInvalidTransition();
			rlcExecutor.resetLifeCycle							=	woTransObj.getResetLifeCycle();
			rlcExecutor.skipBeforeRoleValidation 				=	woTransObj.getSkipRLCBeforeRoleValidation();
			rlcExecutor.skipDuringRulesValidation				=	woTransObj.getSkipRLCDuringRulesValidation();
			rlcExecutor.skipMandatoryValidation					=	woTransObj.getSkipRLCMandatoryValidation();
			rlcExecutor.skipBeforeRuleValidation				=	woTransObj.getSkipRLCBeforeRulesValidation();
			rlcExecutor.ignoreNewValueForInvalidTransition		=	woTransObj.getIgnoreNewValueForInvalidTransition();
			rlcExecutor.skipLifeCycle							=   woTransObj.getSkipRequestLifeCycle();
			rlcExecutor.returnI18NValuesForException			=	woTransObj.getReturnI18NValuesForRLCMandatoryException();
		}
	}
	
	/**
	 * Null or empty input gives null, not an empty array. Elements are converted with toString, so
	 * the number 5 becomes "5".
	 */
	public String[] getStringArrayFromJson(JSONArray array) throws Exception {
		String[] strArray = null;
		if ( array != null && array.length() != 0) {
			strArray = new String[array.length()];
			for(int i=0;i<array.length();i++) {
				strArray[i] = array.get(i).toString();
			}
		}
		return (strArray);
	}
	
	/**
	 * Nothing happens for requests that came from mail. Only images that are new in this save are
	 * recorded: URLs already present in the old description or resolution are removed. For
	 * example, a new text with a.png and b.png over an old text with a.png yields ["b.png"].
	 */
	public void processInlineImages (EntityBeanObject entityJSON, DataObject newDO, APIRequest apiRequest, boolean isScheduleRequest) throws Exception {
		WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		WorkOrder newbean = (WorkOrder) entityJSON;
		if(!workOrderTransientObject.getIsFromMail()) {
			logger.log(Level.INFO,"Inline image processing started");
			ArrayList<String> descInlineImgUrlList = new ArrayList<String>();
			ArrayList<String> resolInlineImgUrlList = new ArrayList<String>();
			
			WorkOrder oldBean = null;
			String description="";
			if(!isScheduleRequest) {
				oldBean = workOrderTransientObject.getOldWOBean();
				description = (String) newDO.getFirstValue("WorkOrderToDescription","FULLDESCRIPTION"); 
			}else {
				oldBean = (WorkOrder)  apiRequest.getTransientValue("oldWorkOrderBean");
				description = (String) newDO.getFirstValue("SWorkOrder","DESCRIPTION"); 
			}
			newbean.setDescription(description);
			
			if(description!=null && !"".equals(description)){
				descInlineImgUrlList = HtmlParser.getInstance().getInlineImageUrls(description);
				if(oldBean != null && oldBean.getDescription() != null) {
					ArrayList<String> oldDescInlineImgList = HtmlParser.getInstance().getInlineImageUrls(oldBean.getDescription());
					for(String s: oldDescInlineImgList) {
						// remove drops only the first match, so a URL that appears twice in the
						// new text and once in the old text stays in the list once.
						descInlineImgUrlList.remove(s);
					}
				}
			}
			String resolution = "";
			
			if(!isScheduleRequest) {
				// Without a RequestResolution table, the resolution is null, and null is still
				// written to the bean.
				resolution = newDO.containsTable("RequestResolution") ? (String) newDO.getFirstValue("RequestResolution","RESOLUTION") : null;
			}else {
				resolution = (String) newDO.getFirstValue("SWorkOrder","RESOLUTION"); 
			}
			
			newbean.setResolutionContent(resolution);
			
			if(resolution != null && !"".equals(resolution)){
				resolInlineImgUrlList = HtmlParser.getInstance().getInlineImageUrls(resolution);
				if(oldBean != null && oldBean.getResolution() != null) {
					ArrayList<String> oldResolInlineImgList = HtmlParser.getInstance().getInlineImageUrls(oldBean.getResolution());
					for(String s: oldResolInlineImgList) {
						resolInlineImgUrlList.remove(s);
					}
				}
			}
			// The image lists are set only when non-empty, so an edit that adds no images leaves
			// whatever the bean already holds.
			if(descInlineImgUrlList.size() > 0) {
				newbean.setDescriptionImages(getImageNamesFromImgUrl(descInlineImgUrlList));
			}
			if(resolInlineImgUrlList.size() > 0) {
				newbean.setResolutionImages(getImageNamesFromImgUrl(resolInlineImgUrlList));
			}
			logger.log(Level.INFO,"Inline image processing completed");
		}
	}
	
	public JSONArray getImageNamesFromImgUrl(ArrayList<String> imagesStr){
		JSONArray toRet = new JSONArray();
		if(imagesStr!=null){
			for(int i=0;i<imagesStr.size();i++){
				String image = imagesStr.get(i);
				image = image.trim();
				// Keeps the text after the last slash, or the whole trimmed string when there is
				// none. For example, " /x/files/abc.png " gives "abc.png".
				String imageName = image.substring(image.lastIndexOf("/") + 1);
				toRet.put(imageName);
			}
		}
		return(toRet);
	}
	
	/**
	 * Returns null when any argument is null. Entries are added at the same index as their source
	 * field, so the result lines up one-to-one with the input list.
	 */
	public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields,  Long loggedInUserID) throws Exception
	{
		if (fields != null && templateFields != null && loggedInUserID != null) {
			ArrayList<String> returnFieldList = new ArrayList<String>();
			for(int i = 0;i < fields.size(); i++) {
				String fieldName = fields.get(i);
				if(fieldName.startsWith("udf_fields")) {
					// The dot in this regex pattern matches any character, so exactly one
					// character after "udf_fields" is dropped, whatever it is.
					fieldName = fieldName.replaceFirst("udf_fields.", "");
				}
				JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
				String i18NedFieldName = null;
				if(fieldName.equalsIgnoreCase("tasks")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
				} else if( fieldName.equalsIgnoreCase("checklists") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
				} else if( fieldName.equalsIgnoreCase("worklog") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
				} else if ( fieldName.equalsIgnoreCase("depends_on_requests") ) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
				} else {
					i18NedFieldName  = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
					// Labels of udf_ and res_ fields are shown as they stand. Any other label or
					// field name is treated as a message key and resolved for the user.
					if( !fieldName.startsWith("udf_") && !fieldName.startsWith("res_") ) {
						i18NedFieldName = LifeCycleUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
					}
				}
				returnFieldList.add(i,i18NedFieldName );
			}
			return returnFieldList;
		} else {
			return null;
		}
	}
	/**
	 * True when at least one approval with this key joins through its level to a request row.
	 */
	public boolean canViewApproval(Long woId, String approvalKey) throws Exception
	{		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, 2));		
		sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[] {"EntityID"}, new String[] {"WORKORDERID"}, 2));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria approvalKeyCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
		sql.setCriteria(approvalKeyCri);
		DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
		boolean validApproval = apprDetDO.containsTable("WorkOrder");
		logger.log(Level.FINE,"Valid Approval " + validApproval);
		return validApproval;
	}
	
	/**
	 * A zero id leaves that field unchanged; null ids fail on unboxing. Returns true only when the
	 * API response status is "success". Exceptions are logged and not rethrown, so a failed call
	 * just returns false.
	 */
	public boolean updateSGTViaAPI(Long ownerId,Long siteId,Long groupId,Long woId) throws Exception {
		Boolean isAssignSuccess =false;
		APIRequest assignRequest = null;
		WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		try
		{
			woBean.setWorkOrderID(woId);
			if(ownerId != 0L) {
				woBean.setTechnicianID(ownerId);
			}
			if(groupId != 0L) {
				woBean.setGroupID(groupId);
			}
			if(siteId != 0L) {
				woBean.setSiteID(siteId);
			}

			HashMap transientMap	= new HashMap();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			// The update goes out without the template's mandatory-field check, so a partial
			// update of owner, group or site is accepted.
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
			assignRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null, null, false,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, transientMap);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,"Exception while updating SGT");
			e.printStackTrace();
		}
		finally
		{
			// the request is missing when the API call itself failed
			if (assignRequest != null) {
				JSONObject responseObj = assignRequest.er.getResultJSON(EntityOperation.GET);
				if (responseObj.has("response_status")) {
					JSONObject output = responseObj.getJSONObject("response_status");
					String status = output.getString("status");
					
					if ("success".equals(status)) {
						isAssignSuccess = true;
					}
				}
			}
		}
		
		return isAssignSuccess;
	}
	
	/**
	 * Returns an empty array when there are no escalations. Link rows whose SLAEscalation row is
	 * absent from the same DataObject are skipped.
	 */
	public JSONArray getRequestSLAEscalations(Long woId) throws Exception
	{
		JSONArray slaEscalations = new JSONArray();
		DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
		if (reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations")) {
			// for each request sla escalations
			Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
			while (slaIter.hasNext()) {
				Row reqSLAEscRow					= slaIter.next();
				Long escalationId					= (Long) reqSLAEscRow.get("ESCALATIONID");
				// get sla escalations data from escalation id
				Criteria escCri						= new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0);
				Row slaEscRow						= reqSLAEscDO.getRow("SLAEscalation", escCri);
				if (slaEscRow != null) {
					// get escalation details
					JSONObject escJson				= new JSONObject();
					String type						= (String) slaEscRow.get("ESCALATION_TYPE");
					Long level						= (Long) slaEscRow.get("LEVEL");
					Long escTime					= (Long) reqSLAEscRow.get("ESCALATIONTIME");
					
					// put escalations data
					escJson.put("id",escalationId);
					escJson.put("escalation_time",SDPAPIUtil.getDateTimeObject(escTime));
					escJson.put("sla_type",type);
					escJson.put("sla_level",level);
					slaEscalations.put(escJson);
				}
			}
		}
		return slaEscalations;
	}
	
	/**
	 * Errors are logged and swallowed. Entries built before the failure stay in the returned
	 * array, so the result can be partial.
	 */
	public JSONArray getRequestOLADetails(Long woId) throws Exception
	{
		JSONArray olaDetails	= new JSONArray();
		try
		{
			DataObject olaDO		= woUtil.getRequestOLADetailsDO(woId);
			if (olaDO!=null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info")) {
				// for OLA_info table
				Iterator itr			= olaDO.getRows("WO_Group_OLA_Info");
				while (itr.hasNext()) {
					Row row						= (Row)itr.next();
					JSONObject ola				= new JSONObject();
					// get group data from QueueDefinition table
					Criteria q1Cri				= new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0);
					Row groupRow				= olaDO.getRow("QueueDefinition", q1Cri);
					if (groupRow != null) {		// verify whether group still exist
						ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					ola.put("Violated", row.get("IS_VIOLATED"));
					ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));
					// get all the OLA details
					Long violationTime		= (Long) row.get("VIOLATION_TIME");
					// Zero and null times are left out of the output rather than shown.
					if (violationTime != null && !violationTime.equals(0L)) {
						ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					}
					Long assignedTime		= (Long) row.get("ASSIGNED_TIME");
					if (assignedTime != null && !assignedTime.equals(0L)) {
						ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					}
					Long completionTime		= (Long) row.get("COMPLETED_TIME");
					if (completionTime != null && !completionTime.equals(0L)) {
						ola.put("completed_time",SDPAPIUtil.getDateTimeObject(completionTime)); 
					}
					Long timeSpent			= (Long) row.get("TIMESPENT");
					if (timeSpent != null && !timeSpent.equals(0L)) {
						ola.put("time_spent", WorkOrderUtil.getDisplayTime(timeSpent.longValue()));
					}
					Long allowedTime		= (Long) row.get("ALLOWED_TIME");
					if (allowedTime != null && !allowedTime.equals(0L)) {
						ola.put("allowed_time", WorkOrderUtil.getDisplayTime(allowedTime.longValue()));
					}
					olaDetails.put(ola);
				}
			}	
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred while fetching OLA details for workorderId : {0}",new Object[]{woId});
			e.printStackTrace();
		}
		
		return olaDetails;
	}

	/**
	 * skipTransformForInternalGET is unboxed, so it must not be null. The three
	 * WorkOrderValidationUtil removals at the end run on both paths.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception {
		logger.log(Level.INFO, "Inside removeInvalidFieldsAndTransformBean method");
		// is_fcr is dropped for statuses that getIsPending reports as pending.
		if (HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())) {
			woBean.remove("is_fcr");
		}
		if(woBean.getStatusColor() == null) {
			woBean.setStatusColor(null);
		}
		if(woBean.getPriorityColor() == null) {
			woBean.setPriorityColor(null);
		}
		if("".equals(woBean.getDescription()))
		{
			woBean.setDescription(null);
		}
		// A single "-" for impact details is turned into null, the same as an empty description.
		if("-".equals(woBean.getImpactDetails()))
		{
			woBean.setImpactDetails((String)null);
		}
		if (!skipTransformForInternalGET) {
			handleDateTimeValues(woBean);
			// Requesters lose every field from getFieldsNotAllowedForRequesterGET. userType is
			// compared ignoring case.
			if ("requester".equalsIgnoreCase(userType)) {
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
				for (String fieldName : fieldStrings) {
					Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					woBean.remove(f);
				}
			}
		} else {
			// On internal GETs, a linked_to_request key that is present but not a JSON object is
			// dropped.
			if (woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null) {
				woBean.remove("linked_to_request");
			}
		}
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}
	
	/**
	 * Starts from the technician-only extra fields and adds fields a requester may not see. Some
	 * are added only under settings.
	 */
	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception{
		ArrayList<String> fieldStrings = WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
		fieldStrings.add("closure_comments");	
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if (!hdSdUtil.showProjAssociationtoRequester()) 
		{
			fieldStrings.add("has_project");
		}
		if ("false".equals(hdSdUtil.getShowApprovalTab())){
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			// approval_status is hidden unless the request is an NMI preview or comes from an
			// approval.
			if(woTransObj == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval())){
				fieldStrings.add("approval_status");
			}
		}
		String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
		// Cost fields are shown to requesters only when the config value is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView)){
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		
		
		fieldStrings.add("tags");
		return fieldStrings;
	}

	
	public void handleDateTimeValues(WorkOrder woBean) throws Exception {
		Long statusID = woBean.getStatusID();
		// A due-by time of -1 is treated as unset and cleared.
		if (woBean.getDueByTime()!= null && "-1".equals(woBean.getDueByTime().toString())) {
			woBean.setDueByTime(null);
		}
		if (woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())) {
			woBean.setFRDueByTime(null);
		}
		// Elapsed time gets a display value only for statuses that are not pending; for pending
		// ones the key is removed.
		if (!HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
			if(woBean.getTimeSpentOnReq() != null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
				JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("time_elapsed");
		}
		// A null status counts like a pending one here, so all three violation and unassigned
		// times are removed.
		if (statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
			if(woBean.getTotalUnassignedTime() != null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTotalUnassignedTime());
				JSONObject total_unassigned_time = woBean.optJSONObject("total_unassigned_time");
				total_unassigned_time.put("display_value",display_val);
			}
			if(woBean.getAgeAfterViolation()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterViolation());
				JSONObject age_after_violation = woBean.optJSONObject("age_after_violation");
				age_after_violation.put("display_value", display_val);
			}
			if(woBean.getAgeAfterSLAResponseViolation()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterSLAResponseViolation());
				JSONObject time_elapsed = woBean.optJSONObject("age_after_sla_response_violation");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("total_unassigned_time");
			woBean.remove("age_after_violation");
			woBean.remove("age_after_sla_response_violation");
		}
		// Response time elapsed is kept only after the request has been responded to.
		if(woBean.getRespondedTime() != null){
			if(woBean.getResponseTimeElapsed()!= null){
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
				JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		} else {
			woBean.remove("response_time_elapsed");
		}	
		if(woBean.getResolvedTime() == null) {
			woBean.remove("resolved_time");
		}
		if(woBean.getCompletedTime() == null) {
			woBean.remove("completed_time");
		}
		if(woBean.getRespondedTime() == null) {
			woBean.remove("responded_time");
		}
		if (woBean.getOnHoldTime() != null) {
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getOnHoldTime());
			JSONObject time_elapsed = woBean.optJSONObject("onhold_time");
			time_elapsed.put("display_value", display_val);
		} else {
			woBean.setOnHoldTime(null); 
		}
	}
	
	/**
	 * Maps a field to the list of fields kept with it under that key. Technicians get extra
	 * entries, and ServiceCatalog adds editing fields. The linked_to_request and
	 * notification_status keys exist only for technicians.
	 */
	public static HashMap getDependentFieldsList(String userType) throws Exception {
		HashMap<String, ArrayList<String>> dependentFields = new HashMap<String , ArrayList<String>>();
		
		ArrayList<String> statusDependency = new ArrayList<String>();
		statusDependency.add("created_time");
		statusDependency.add("responded_time");
		statusDependency.add("completed_time");
		statusDependency.add("due_by_time");
		statusDependency.add("is_overdue");
		
		statusDependency.add("is_first_response_overdue");
		
		statusDependency.add("resolved_time");
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			statusDependency.add("is_editing_completed");
		}
		if("Technician".equalsIgnoreCase(userType)){
			
			statusDependency.add("first_response_due_by_time");
			statusDependency.add("is_fcr");
			statusDependency.add("onhold_scheduler.change_to_status");
			statusDependency.add("onhold_scheduler.held_by");
			statusDependency.add("onhold_scheduler.scheduled_time");
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				statusDependency.add("editor");
				statusDependency.add("editing_status");
			}
		}
		
		dependentFields.put("status", statusDependency);
		
		ArrayList<String> titleDependency = new ArrayList<String>();
		titleDependency.add("category");
		titleDependency.add("short_description");
		dependentFields.put("subject", titleDependency);
		if("Technician".equalsIgnoreCase(userType)){
			ArrayList<String> linkedRequestDependency = new ArrayList<String>();
			linkedRequestDependency.add("linked_to_request.link_comments");
			linkedRequestDependency.add("linked_to_request.request");
			linkedRequestDependency.add("has_linked_requests");
			dependentFields.put("linked_to_request", linkedRequestDependency);


			ArrayList<String> notifStatusDependency = new ArrayList<String>();
			notifStatusDependency.add("unreplied_count");
			dependentFields.put("notification_status", notifStatusDependency);
			
		}
		
		return dependentFields;
		
	}
	
	public void getAllowedTemplateUDF(Long templateId, Map<String, Field> dynamicFields, String mode,Long userId) throws Exception {
		if(templateId != null && dynamicFields != null){
			HashSet<String> fieldKeys = new HashSet<String>(dynamicFields.keySet());
			
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode, ServiceDeskUtil.getInstance().getUserType(userId));
			
			if(templateFields != null){
				// Iterates over a copy of the keys so that removing entries from dynamicFields
				// does not disturb the loop. Only fields that the template's field JSON has
				// survive; when templateFields is null, nothing is removed.
				for (Iterator<String> keysIter = fieldKeys.iterator(); keysIter.hasNext();) {
					String field = keysIter.next();
					if(!templateFields.has(field))
					{
						dynamicFields.remove(field);
					}
					
				}
			}
		}
	}
	public Row getColumnAliasesRow(Long columnaliasesId){
		try{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			Criteria idCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnaliasesId, 0);
			if (udfDO == null) {
				return null;   
			}
			return udfDO.getRow("ColumnAliases", idCrit);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception in getting getColumnAliasesRow for Id : {0}", columnaliasesId);
			ex.printStackTrace();
			return null;
		}
	}
	public Boolean isCloseWithoutNotifEnabled(WorkOrder woBean) {
		return false;
	}
	public Boolean getIsOLAViolated(Long woId,Long groupId) throws Exception{
		Criteria groupCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        groupCrit = groupCrit.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        // No matching row for the work order and group gives FALSE.
        DataObject woGrpDO = DataAccessUtil.getInstance().get("WO_Group_OLA_Info", groupCrit);
        return woGrpDO.containsTable("WO_Group_OLA_Info")?(Boolean)woGrpDO.getFirstValue("WO_Group_OLA_Info", "IS_VIOLATED"):Boolean.FALSE;
		
	}
	
	public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception{
		JSONObject resultObject = new JSONObject();
		try {
			// Only the first message of the first entity result is reported. An empty list makes
			// get(0) throw; the catch below then returns an empty object.
			if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
				List<EntityMessages> messages = apiRequest.er.getMessages();
				if (messages != null && messages.get(0) != null) {
					EntityMessages em = messages.get(0);
					List<com.calvodex.sdpod.v3api.message.Message> msgList = em.getMessages();
					if (msgList != null && msgList.get(0) != null) {
						com.calvodex.sdpod.v3api.message.Message message = msgList.get(0);
						resultObject.put("status_code", String.valueOf(message.getErrorCode()));
						resultObject.put("message", message.getMessageJSON().optString("message"));
						resultObject.put("fields", message.getMessageJSON().optString("fields"));
						resultObject.put("field", message.getMessageJSON().optString("field"));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing api failure message");
		}
		return resultObject;
	}
	public Long getMaxSelectableFieldsInClient(){
		Long maxSelectableFields = null;
		try {
			Long maxAllowedFieldsRequired = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_fields_required", "50"));
			maxSelectableFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_Client_fields_required", "25"));
			// The client-side field count is capped at 25 below the overall GETALL limit, and the
			// capped value is saved back to the config. With the defaults (50 and 25) nothing
			// changes; with limits of 40 and 30 the client value becomes 15. On any exception the
			// method returns null.
			if(maxSelectableFields > (maxAllowedFieldsRequired-25)){
				maxSelectableFields = maxAllowedFieldsRequired-25;
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("request_max_limit", "Request_GETALL_Client_fields_required", maxSelectableFields.toString());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting getMaxSelectableFieldsInClient : {0}", ex);
			ex.printStackTrace();
		}
		return maxSelectableFields; 
	}

	/**
	 * Builds one array from a request's conversation list, fetching each entry in full and keeping
	 * the listing order; notes and notifications are fetched by different routes.
	 */
	public JSONArray getAllRequestPublicConversations(Long woId,boolean skipValidation,Long userId,HashMap transientMap,boolean forMove)
			throws Exception {
		logger.log(Level.INFO,"Inside getAllRequestPublicConversations method");
		HashMap parent = new HashMap();
		parent.put("entity", "requests");
		parent.put("id", woId);
		LinkedList inputLinkedList = new LinkedList();
		inputLinkedList.add(parent);
		
		parent = new HashMap();
		parent.put("entity", "conversations");
		inputLinkedList.add(parent);
		JSONObject input = new JSONObject();
		// For a move, the listing also includes system notifications and notes.
		if(forMove)
		{
			input.put("system_notifications", true);
			input.put("notes", true);
			input.put("forMove", forMove);
		}
		JSONObject conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList,input);
		
		JSONArray publicAllConvArray = new JSONArray();
		
		JSONArray convArray = conv.getJSONArray("conversations");
		
		for (int j = 0; j < convArray.length(); j++) {
			JSONObject detail = new JSONObject();
			detail = convArray.getJSONObject(j);
			Long id = detail.getLong("id");
			String type = detail.get("type").toString();
			JSONObject getJSON = new JSONObject();
			if ("notes".equals(type)) {
				NavigationInfo reqInfo = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
				APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id,
						EntityOperation.GET, null, reqInfo, null,null, skipValidation, Boolean.TRUE, Boolean.FALSE, userId,
						Boolean.FALSE, transientMap, Boolean.FALSE);
				getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
				JSONObject noteDetail = getJSON.getJSONObject("note");
				// The entry's type is copied onto the note so that entries in the merged array
				// keep their type.
				noteDetail.put("type", type);
				publicAllConvArray.put(noteDetail);
			} else {
				parent = new HashMap();
				parent.put("entity", "requests");
				parent.put("id", woId);
				inputLinkedList = new LinkedList();
				inputLinkedList.add(parent);
				
				parent = new HashMap();
				parent.put("entity", "notifications");
				parent.put("id", id);
				inputLinkedList.add(parent);
				JSONObject inputJSON = new JSONObject();
				inputJSON.put("type", type);
				inputJSON.put("forMove", forMove);
				// The approval key from transientMap is forwarded to each notification fetch.
				if(transientMap != null && transientMap.containsKey("approvalKey"))
				{
					inputJSON.put("approvalKey",transientMap.get("approvalKey"));
				}
				SDPAPIV2Util sdApi = SDPAPIV2Util.getInstance();
				JSONObject notificationJSON = sdApi.makeInternalAPIV3Call("GET", inputLinkedList,inputJSON);
				publicAllConvArray.put(notificationJSON.getJSONObject("notification"));
			}
		}

		return publicAllConvArray;
	}
	
	
	/**
	 * Checks category, subcategory and item against the CSI model. Each level is resolved only if
	 * the level above resolved, so an invalid parent makes every level below it count as invalid
	 * too.
	 */
	public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) throws Exception {
		Boolean isCatCompatible = Boolean.FALSE;
		Boolean isSubCatCompatible = Boolean.FALSE;
		Boolean isItemCompatible = Boolean.FALSE;
		String category =null;
		String subCategory =null;
		String item =null;

		if(woBean.has("category")) {
			JSONObject jsonObject = woBean.getJSONObject("category");
			Long categoryId = CSIUtil.getInstance().getCategoryId(jsonObject.getString("name"));
			if(categoryId != null) {
				category = String.valueOf(categoryId);
			}

			if(woBean.has("subcategory") && category!=null) {
				jsonObject = woBean.getJSONObject("subcategory");
				Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(jsonObject, categoryId, null);
				if(subCategoryId != null) {
					subCategory = String.valueOf(subCategoryId);
				}

				if(woBean.has("item") && subCategory != null) {
					jsonObject = woBean.getJSONObject("item");
					Long itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(jsonObject, categoryId, subCategoryId, null);
					if(itemId != null) {
						item = String.valueOf(itemId);
					}
				}
			}
		}

		// In the CSI model each category id maps to an array whose element 1 is an object keyed by
		// subcategory id. Each subcategory follows the same layout for its items.
		JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
		Iterator catKeys = csiJSON.keys();
		if(csiJSON!= null && category!=null ) {
			while(catKeys.hasNext()) {
				String catId =(String) catKeys.next();
				if(catId.equals(category)) {
					isCatCompatible=true;
					// With no subcategory there is nothing further to match; isSubCatCompatible
					// stays false, so the branch below drops an item sent without a subcategory.
					if(subCategory == null) {
						break;
					}
					
					JSONArray catArr = csiJSON.getJSONArray(catId);
					JSONObject subCatJsonObject = catArr.getJSONObject(1);
					Iterator subCatKeys= subCatJsonObject.keys();
					while(subCatKeys.hasNext()){
						String subCatId =(String)subCatKeys.next();
						if(subCatId.equals(subCategory)) {
							isSubCatCompatible=true;
							if(item == null) {
								break;
							}

							JSONArray subCatArr=subCatJsonObject.getJSONArray(subCatId);
							JSONObject itemJsonObject = subCatArr.getJSONObject(1);
							Iterator itemKeys = itemJsonObject.keys();
							while(itemKeys.hasNext()) {
								String itemId =(String)itemKeys.next();
								if(itemId.equals(item)) {
									isItemCompatible=true;
									break;
								}
							}	
						}
					}
				}
			}
		}
		//CAT is removed if not valid, along with sub cat and item
		if(!isCatCompatible) {
			// When no category was sent, subcategory and item are still removed here if present.
			// Each removed field is passed to includeMandatoryFieldsInList along with toFill.
			if(woBean.has("category")) {
				woBean.remove("category");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("category", toFill, templateFields);
			}

			if(woBean.has("subcategory")) {
				woBean.remove("subcategory");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
			}

			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
		else if(!isSubCatCompatible) { //SubCat is removed if not valid, along with item
			if(woBean.has("subcategory")) {
				woBean.remove("subcategory");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
			}

			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
		else if(!isItemCompatible) { // Item is removed if not valid
			if(woBean.has("item")) {
				woBean.remove("item");
				RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
			}
		}
	}

    /**
     * Drops site, group or technician from the bean when they do not belong together, so later
     * processing sees a consistent set. A mismatch throws nothing; the field is simply removed.
     */
    public void validateSGT(WorkOrder woBean) throws Exception
    {
        Long siteId = null;
        String groupId = null;
        Long techId = null;
        
        // If a getter fails, its id stays null and the name lookup below can still fill it.
        try
        {
            siteId = woBean.getSiteID();
            groupId = woBean.getGroupID() != null ? woBean.getGroupID().toString() : null;
            techId = woBean.getTechnicianID();
        }
        catch(Exception ex)
        {
            //Site, Group or Technician doesn't exist in input.
        }
        String siteName = "";
        String groupName = "";
        String techName = "";
        if(woBean.has("site"))
        {
            JSONObject jsonObject = woBean.getJSONObject("site");
            siteName = jsonObject.optString("name");
        }
        if(woBean.has("group"))
        {
            JSONObject jsonObject = woBean.getJSONObject("group");
            groupName = jsonObject.optString("name");
        }
        if(woBean.has("technician"))
        {
            JSONObject jsonObject = woBean.getJSONObject("technician");
            techName = jsonObject.optString("name");
        }

        if(siteId == null && !siteName.equals(""))
        {
            siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        }

        // This runs after the site lookup, so a site given only by name still scopes the group
        // lookup. siteId may still be null here.
        if(groupId == null && !groupName.equals(""))
        {
            groupId = QueueUtil.getInstance().getQueueID(groupName, siteId);
        }

        if(techId == null && !techName.equals(""))
        {
            techId = ServiceDeskUtil.getInstance().getUserID(techName);
        }

        logger.log(Level.INFO, "SGT before validation. Site: {0}, Group: {1}, Technician: {2}", new Object[] {siteId, groupId, techId});

        // Each resolved id sets one bit: site 4, group 2, technician 1. For example, site and
        // technician without a group give 0x05. Site alone (0x04) matches no case, so the bean is
        // left as it is.
        int siteFlag = (siteId == null ? 0x00 : 0x04);
        int groupFlag = (groupId == null ? 0x00 : 0x02);
        int techFlag = (techId == null ? 0x00 : 0x01);
        
        int flags = siteFlag | groupFlag | techFlag;
        
        switch(flags)
        {
            // The group is kept only if it fits both the site and the technician. When the group
            // is removed, the technician is still kept if it belongs to the site.
            case 0x07: //Site, Group and Technician exist
                {
                    if(!(checkSiteGroupMap(String.valueOf(siteId), groupId) && checkGroupTechMap(groupId, String.valueOf(techId))))
                    {
                        woBean.remove("group");
                        if(!checkSiteTechMap(siteId, techId))
                            woBean.remove("technician");
                    }
                    break;
                }
            case 0x06: //Site and Group exist
                {
                    if(!checkSiteGroupMap(String.valueOf(siteId), groupId))
                        woBean.remove("group");
                    break;
                }
            case 0x05: //Site and Technician exist
                {
                    if(!checkSiteTechMap(siteId, techId))
                    {
                        woBean.remove("technician");
                    }
                    break;
                }
            case 0x03: //Group and Technician exist
                {
                    // With no site, the group is checked against site id "0" and the technician is
                    // checked with no site.
                    if(!(checkSiteGroupMap("0", groupId) && checkGroupTechMap(groupId, String.valueOf(techId))))
                    {
                        woBean.remove("group");
                        if(!checkSiteTechMap(null, techId))
                            woBean.remove("technician");
                    }
                    break;
                }
            case 0x02: //Only Group exists
                {
                    if(!checkSiteGroupMap("0", groupId))
                        woBean.remove("group");
                    break;
                }
            case 0x01: //Only Technician exists
                {
					if(!checkSiteTechMap(null, techId))
					{
						woBean.remove("technician");
					}
                    break;
                }
            // Nothing resolved to an id, so any site, group or technician objects present are
            // removed.
            case 0x00: //SGT are null
                {
                    if(woBean.has("site"))
						woBean.remove("site");
                    if(woBean.has("group"))
						woBean.remove("group");
                    if(woBean.has("technician"))
						woBean.remove("technician");
                    break;
                }
        }
    }
    
    /**
     * True only when techId is among the technicians returned for the site that getReferedSiteID
     * gives back. Any exception gives false.
     */
    private boolean checkSiteTechMap(Long siteId, Long techId) throws Exception
    {
        boolean isCompatible = false;
        try
        {
            Long siteToCheck = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
            // A referred site of 0 counts as no site, so the technician list is fetched without a
            // site filter.
            if(siteToCheck != null && siteToCheck.equals(0L))
            {
                siteToCheck = null;
            }
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteToCheck);
            if(technicians != null && technicians.containsKey(techId))
            {
                isCompatible = true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while checking compatability between site and Tech in input bean.");
            e.printStackTrace();
        }

        return isCompatible;
    }
    
    /**
     * Null or empty ids give false. A non-numeric id fails in parseLong and, like any other
     * exception, also gives false.
     */
    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception
    {
        boolean isGroupCompatible = false;
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try
        {
            if (siteId == null || groupId == null || "".equals(siteId) || "".equals(groupId))
			return false;
            return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception ocurred inside checkSiteGroupMap method");
            e.printStackTrace();
        }
        
        return isGroupCompatible;
    }
    
    /**
     * Finds groupId among the keys of the group-to-technician model and checks whether techId is
     * in that key's array. Array values must be Long; anything else throws, which is caught and
     * gives false.
     */
    private boolean checkGroupTechMap(String groupId, String techId) throws Exception
    {
        boolean isGroupCompatible = false;
        try
        {
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            if(allGroupJSON != null)
            {
                for(Iterator keyIter = allGroupJSON.keys(); keyIter.hasNext();)
                {
                    String groupName = (String) keyIter.next();
                    if(groupName.equals(groupId))
                    {
                        JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                        for(int i = 0; i < arrGroups.length(); i++)
                        {
                            Long tech = (Long) arrGroups.get(i);
                            if(tech.equals(new Long(techId)))
                            {
                                isGroupCompatible = true;
                                // This leaves only the inner loop. The outer loop keeps scanning
                                // keys, but isGroupCompatible stays true.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception occurred inside checkGroupTechMap method");
            e.printStackTrace();
        }

        return isGroupCompatible;
    }
       
    /**
     * Maps each given request id to its project id, or to null when the request has no project. If
     * none of the requests has a project, the map comes back empty rather than holding null
     * entries.
     */
    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
		HashMap<Long,Long> woProjectAssoMap = new HashMap();
		// One query fetches rows for all ids. The loop below then searches the fetched DataObject
		// instead of querying once per request.
		Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
		DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
		if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
			Long projectid;
			Long requestid;
			Iterator<Long> it = requestids.iterator();
			while(it.hasNext()){
				projectid = null;
				requestid = it.next();
				Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
				Row row = wotoprojectsDO.getRow("WOToProjects", crit);
				if(row!=null)
				projectid = (Long) row.get("PROJECTID");
				woProjectAssoMap.put(requestid, projectid);
			}
		}
		return woProjectAssoMap;
    }
    
	/**
	 * Writes one history row plus one diff row for an attachment change on the parent request.
	 * Other child entities, or a null parentId, write nothing. Failures are logged and not
	 * rethrown, so the caller never sees them.
	 */
	public void addHistoryForChild(
                        Long parentId, Entity childEntity,
			DataObject childDO, String operation,String module) {
		try {
			if ("attachment".equals(childEntity.getName())) {
				if (childDO.containsTable("WorkOrderAttachment")
						|| childDO.containsTable("WoResolutionAttachment")
						|| ("attachments".equals(module) || "resolution_attachments".equals(module)) ) {
                                    if(parentId != null) {
					// Add or edit of a resolution attachment records ATT_ADD, and delete records
					// ATT_DELETE. Anything else, including a plain request attachment, stays
					// CREATE.
					String attachOperation = "CREATE";
					if ("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
						if (childDO.containsTable("WorkOrderAttachment")) {
							attachOperation = "CREATE";
                                                }
                                                else if (childDO.containsTable("WoResolutionAttachment")) {
							attachOperation = "ATT_ADD";
						}
					}
                                        else if ("attachment_delete".equals(operation)) {
						attachOperation = "ATT_DELETE";
					}
					String columnName = "ATTACHMENT";
                                        // The module name alone also selects the resolution column
                                        // when the DataObject lacks the WoResolutionAttachment
                                        // table.
                                        if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
						columnName = "WORESOLUTIONATTACHMENT";
					}
					Row attachRow = childDO.getFirstRow("SDeskAttachment");
					Long userID = (Long) attachRow.get("ATTACHEDBY");
					String attachmentName = (String) attachRow.get("ATTACHMENTNAME");
					Hashtable fileSizeMap = AttachmentUtil.getInstance().getFormattedAttachmentSize((Long)attachRow.get("ATTACHMENTSIZE"));
					// Name and formatted size are joined with no space. For example, size "12" and
					// units "KB" turn "a.pdf" into "a.pdf(12KB)".
					attachmentName = attachmentName + "(" + fileSizeMap.get("size") + fileSizeMap.get("units") + ")";
                                        Long attachedTime = new Long(System.currentTimeMillis());
                                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
					Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, attachOperation);
                                        historyDO.addRow(historyRow);
                                        // The diff row reuses the history row's HISTORYID, so both
                                        // go into the same DataObject. The old value is empty.
                                        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
					ResourcesUtil.getInstance().add(historyDO);
				}
                              }
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
			e.printStackTrace();
		}
	}
        
        /**
         * Incoming attachments whose name already appears among the linked request's resolution
         * attachments are dropped. The rest are copied and get new ids. The result holds the
         * copied ids first, then every linked resolution attachment id, each as a bean holding
         * only its id.
         */
        public JSONArray getAllAttaArr(JSONArray attachmentJSONArray, Long woId, Long linkedRequestId) throws Exception {
		JSONArray newArrayForCopy = new JSONArray();

            // get all resolution attachments from the linked request
            	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+linkedRequestId+"/resolution_attachments");  

                APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("attachment", null, EntityOperation.GET, null, navInfo, null, null, false, false, false, ServiceDeskUtil.getInstance().getUserId(),false, null, false);


                JSONArray linkedResolnArr =newAPIRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("resolution_attachments");
                HashMap idNameMap= new HashMap();
                ArrayList existingList= new ArrayList();
                for (int j =0;j<linkedResolnArr.length();j++){

                    JSONObject linkedArrObj =(JSONObject)linkedResolnArr.get(j);
                    Long linkedAttId = linkedArrObj.optLong("id");
                    String linkAttName =linkedArrObj.optString("name");
                    idNameMap.put(linkedAttId,linkAttName);
                    existingList.add(linkedAttId);
                }

                for (int i=0;i<attachmentJSONArray.length();i++){

                    JSONObject arrObj =(JSONObject)attachmentJSONArray.get(i);
                    Long attId = arrObj.optLong("id");
                    String attachName =arrObj.optString("name");
                    // Duplicates are matched by name, not id, so a different file with the same
                    // name is skipped too.
                    if(!idNameMap.containsValue(attachName)){
                        newArrayForCopy.put(arrObj);
                    }
                }

                String urlPath = "/requests/attachments";
                navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                ArrayList newAttrList=AttachmentUtil.getInstance().copyAttachmentsUsingAPIReturnsAttachmentIds(newArrayForCopy, navInfo);  
                newArrayForCopy = new JSONArray();

                for (int i =0;i<newAttrList.size();i++){
                    Long attachmentId = (Long)newAttrList.get(i);
                    EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                    attachBean.setId(attachmentId);
                    newArrayForCopy.put(attachBean);

                }
                for(int i=0;i<existingList.size();i++){
                    Long notFromParentAttachmentId = (Long)existingList.get(i);
                    EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                    notFromParentAttachBean.setId(notFromParentAttachmentId);
                    newArrayForCopy.put(notFromParentAttachBean);
                }

                return newArrayForCopy;	
        }
        
        /**
         * Overwrites any list_info already present and returns the same inputJSON object: start at
         * row 1, 25 rows per page.
         */
        public JSONObject defaultListInfo(JSONObject inputJSON){
            
            JSONObject listInfo = new JSONObject();
            
                listInfo.put("start_index", 1);
                listInfo.put("row_count", 25);
                inputJSON.put("list_info", listInfo);
                
            return inputJSON;
        }
    /**
     * Fills fields from the template into woNewBean. Defaults are collected in entityBeanToUpdate
     * and merged once at the end. Category, subcategory, item, site, group and technician are set
     * by their own methods and skipped in the loop.
     */
    public void applyTemplateDefaultValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean, Long templateId, Entity entity, EntityOperation operation, Boolean overrideEmptyValues) throws Exception {
        logger.log(Level.INFO, "Inside applyTemplateDefaultValuesInBean method");
        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        RequestTemplateForm reqTempForm;
        if(!isCatalog)
        {
           reqTempForm = new RequestTemplateForm();
        }
        else
        {
            reqTempForm = new ServiceTemplateForm();
        }

        RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance(); 
        JSONObject requestTemplate = reqTempHandler.getTemplateAPI(reqTempForm, templateId, APIContext.getLoggedInUserId(), "getTemplate");
        WorkOrder entityBeanToUpdate = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if(requestTemplate != null && requestTemplate.has("request_templates")){
        JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
        if(templateDetails != null && templateDetails.has("request")){
        JSONObject reqDefValues = templateDetails.optJSONObject("request");
        if (EntityOperation.UPDATE.equals(operation)) {
            logger.log(Level.INFO, "Fetching modified template default values");
            // On update, only defaults for fields the requester could not edit in the old or new
            // template are applied.
            reqDefValues = getModifiedTemplateDefaultValue(templateDetails,woOldBean.getTemplateID());
            // The service SLA default is set only for catalog templates on update, and only when
            // the caller did not send service_sla.
            if(isCatalog && !woNewBean.isUserGivenField("service_sla"))
            {
                Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId,true);
                entityBeanToUpdate.setServiceSLAId(defaultServiceSLAAssn);
            }
        }
        setCSIDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
        setSGTDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
        for(Iterator<String> reqKeys = reqDefValues.keys(); reqKeys.hasNext();)
        {
            String keyName = reqKeys.next();
            if(!"category".equals(keyName) && !"subcategory".equals(keyName) && !"item".equals(keyName) && !"site".equals(keyName) && !"group".equals(keyName) && !"technician".equals(keyName)){
            Field field = EntityFields.getFieldByName(entity, keyName);
            if ((field.isGroupHolder()) || (field.isUDFFieldHolder())) {
                    JSONObject reqDefGroupValues = reqDefValues.optJSONObject(keyName);
                    // On add, an explicitly sent null or empty group or UDF object keeps template
                    // values out of that whole group.
                    if((EntityOperation.ADD.equals(operation)) && (woNewBean.isUserGivenField(keyName)) && ((woNewBean.optJSONObject(keyName) == null) || ((woNewBean.optJSONObject(keyName)).equals(JSONObject.NULL)) || ((woNewBean.optJSONObject(keyName)).equals(new JSONObject()))))
                    {
                        continue;
                    }
                    else
                    {
                        JSONObject requestGroupValues = ((woNewBean.optJSONObject(keyName) != null) && !((woNewBean.optJSONObject(keyName)).equals(JSONObject.NULL)) ? woNewBean.optJSONObject(keyName) : new JSONObject());
                        JSONObject groupValueToUpdate = new JSONObject();
                        for(Iterator<String> groupKeys = reqDefGroupValues.keys(); groupKeys.hasNext();)
                        {
                            String groupKeyName = groupKeys.next();
                            Object groupValueInRequest = requestGroupValues.opt(groupKeyName);
                            Boolean isEmptyVal = groupValueInRequest == null || groupValueInRequest.equals(JSONObject.NULL) || groupValueInRequest.equals("");
                            // A user-given value wins. It is replaced only when
                            // overrideEmptyValues is true and the value is null, JSON null or "".
                            // Sub-fields the user did not send always take the default.
                            if ((woNewBean.isUserGivenField(keyName+"."+groupKeyName)) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName+"."+groupKeyName) || !isEmptyVal))
                            {
                               continue;
                            }
                            setTemplateDefaultValue(entity, keyName, groupKeyName,reqDefValues, groupValueInRequest, groupValueToUpdate);
                        }
                        // The group is written only if at least one sub-field got a default, so an
                        // empty object never replaces the request's group.
                        if(groupValueToUpdate.keySet().size() > 0)
                        {
                            entityBeanToUpdate.put(keyName, groupValueToUpdate);
                        }
                    }
                }
                else
                {
                    Object value = woNewBean.opt(keyName);
                    Boolean isEmptyVal = value == null || value.equals(JSONObject.NULL) || value.equals("");
                    if ((woNewBean.isUserGivenField(keyName)) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName) || !isEmptyVal))
                    {
                       continue;
                    }
                    setTemplateDefaultValue(entity, keyName, null, reqDefValues, value, entityBeanToUpdate);
                }
            }
        }
        woNewBean.merge(entityBeanToUpdate);
        // This runs after the merge so the priority matrix sees the template-filled values.
        applyPriorityMatrix(woNewBean);
     }        
  }
}
    
/**
 * On a template change, a default is kept only where the field was not requester-editable in the
 * old template or in the new template's technician layout. A field editable in both keeps the
 * request's current value.
 */
private JSONObject getModifiedTemplateDefaultValue( JSONObject newTemplateDetailsObj,Long oldTemplateId) throws Exception{
    JSONObject modifiedDefaultValues = new JSONObject();
    ArrayList<String> reqCanSetFieldsForOldTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(oldTemplateId);
    JSONArray layouts = newTemplateDetailsObj.getJSONArray("layouts");
    JSONArray techLayout = RequestTemplateAPIHandler.getInstance().getLayoutConf(layouts, "technician_layout");
    ArrayList<String> reqCanSetFieldsForNewTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(techLayout);
    JSONObject reqDefValues = newTemplateDetailsObj.optJSONObject("request"); 
    String key;
    for(Iterator<String> keys = reqDefValues.keys(); keys.hasNext();)        
       {
           key = keys.next();
           // UDF fields follow the same rule per sub-key, and an empty result is left out.
           if(key.equals("udf_fields")){
               JSONObject udfFields = reqDefValues.getJSONObject(key);
               JSONObject modifiedUDFFields = new JSONObject();
               for(Iterator<String> udfIter = udfFields.keys(); udfIter.hasNext();){
                   String udfFieldKey = udfIter.next();
                   if(!reqCanSetFieldsForOldTem.contains(udfFieldKey)|| !reqCanSetFieldsForNewTem.contains(udfFieldKey)){
                        modifiedUDFFields.put(udfFieldKey,udfFields.get(udfFieldKey));
               }
              }
               if(modifiedUDFFields.length()!=0){
                   modifiedDefaultValues.put(key, modifiedUDFFields);
           }
          }
           else if(key.equals("requester_name")||key.equals("asset")||key.equals("subject")){
           // requester name, asset and subject are never taken from the template defaults
           continue;
       }
           else if(key.equals("site")){
               // The site default is always applied, whatever the editable-field lists say.
               modifiedDefaultValues.put(key, reqDefValues.get(key));
           }
           else if(reqCanSetFieldsForOldTem.contains(key) && reqCanSetFieldsForNewTem.contains(key)){
               continue;
           }
           else{
               modifiedDefaultValues.put(key, reqDefValues.get(key));
           }

       }
    return modifiedDefaultValues;
  }

    private void setTemplateDefaultValue(Entity entity, String keyName, String subKeyName, JSONObject templateDefValues, Object currentValInRequest, JSONObject entityBeanToUpdate) throws Exception {
        if (keyName != null && templateDefValues != null) {
            Field field = EntityFields.getFieldByName(entity, keyName);
            // Group and UDF holder fields are read from the nested template object under
            // subKeyName.
            if (!field.isGroupHolder() && !field.isUDFFieldHolder()) {
                if ("description".equals(keyName)) {
                    // Only the content of the template description is copied.
                    if (templateDefValues.optJSONObject(keyName) != null && templateDefValues.optJSONObject(keyName).has("content")) {
                        Object valueToUpdate = templateDefValues.getJSONObject(keyName).get("content");
                        entityBeanToUpdate.put(keyName, valueToUpdate);
                    }

                } else if ("subject".equals(keyName)) {
                    // The template subject is copied only when it is a JSON object. Otherwise a
                    // null or empty request subject becomes "(no subject)".
                    if (templateDefValues.optJSONObject(keyName) != null) {
                        entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                    } else {
                        if (currentValInRequest == null || "".equals(currentValInRequest)) {
                            entityBeanToUpdate.put(keyName, "(no subject)");
                        }
                    }
                } else {
                    entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                }
            } else {
                JSONObject reqDefGroupValues = templateDefValues.optJSONObject(keyName);
                if (null != subKeyName) {
                    if ("resolution".equals(keyName) && "content".equals(subKeyName)) {
                        Object valueToUpdate = reqDefGroupValues.get(subKeyName);
                        // Resolution content is copied only when its HTML is not empty, and the
                        // system user is recorded as submitter.
                        if (valueToUpdate != null && !StringUtil.getInstance().isHtmlAreaEmpty(String.valueOf(valueToUpdate))) {
                            entityBeanToUpdate.put(subKeyName, valueToUpdate);
                            entityBeanToUpdate.put("submitted_by", EntityBeanUtil.getTempObject("user", ServiceDeskUtil.getInstance().getSystemUser()));
                        }
                    } else {
                        entityBeanToUpdate.put(subKeyName, reqDefGroupValues.get(subKeyName));
                    }
                }
            }
        }
    }

    public void applyPriorityMatrix(WorkOrder woNewBean) {
        logger.log(Level.FINE, "Inside applyPriorityMatrix method");
        Long priorityID = woNewBean.getPriorityID();
        if (woNewBean.getUrgencyID() != null && woNewBean.getImpactID() != null) {
            Long temp = woUtil.getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
            // -1 means the matrix has no priority for this impact and urgency pair.
            if (temp.intValue() != -1) {
                // The matrix priority is used when none is given, or when the given one differs
                // and overriding the matrix is not allowed.
                if (priorityID == null || (!priorityID.equals(temp) && !woUtil.canOverRidePriorityMatrix())) {
                    woNewBean.setPriorityID(temp);
                }
            } else if (!woUtil.canOverRidePriorityMatrix()) {
                woNewBean.setPriorityID(null);
            }
        }
    }

    private void setCSIDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
        if (templateDefValues != null) {
            logger.log(Level.INFO, "Inside setCSIDefaultValues method");
            JSONObject defaultCategory = templateDefValues.optJSONObject("category");
            Long defaultCategoryId = (defaultCategory != null && defaultCategory.has("id")) ? defaultCategory.getLong("id") : null;
            // A field is settable when the user did not give it, or when overrideEmptyValues is
            // set and the user gave it empty. overrideEmptyValues is unboxed, so it must be
            // non-null.
            boolean canSetCategory = (!currentWOBean.isUserGivenField("category") || (overrideEmptyValues && (currentWOBean.isUserGivenField("category") && currentWOBean.getCategoryID() == null)));
            JSONObject defaultSubCategory = templateDefValues.optJSONObject("subcategory");
            Long defaultSubCategoryId = (defaultSubCategory != null && defaultSubCategory.has("id")) ? defaultSubCategory.getLong("id") : null;
            boolean canSetSubCategory = (!currentWOBean.isUserGivenField("subcategory") || (overrideEmptyValues && (currentWOBean.isUserGivenField("subcategory") && currentWOBean.getSubCategoryID() == null)));
            JSONObject defaultItem = templateDefValues.optJSONObject("item");
            Long defaultItemId = (defaultItem != null && defaultItem.has("id")) ? defaultItem.getLong("id") : null;
            boolean canSetItem = (!currentWOBean.isUserGivenField("item") || (overrideEmptyValues && (currentWOBean.isUserGivenField("item") && currentWOBean.getItemID() == null)));
            // Setting the category cascades: subcategory and item take the template values, which
            // may be null and so clear them.
            if (defaultCategoryId != null && canSetCategory && !defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                entityBeanToUpdate.setCategoryID(defaultCategoryId);
                if (canSetSubCategory) {
                    entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
                    if (canSetItem) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            } else if (defaultSubCategoryId != null && canSetSubCategory && !defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
                if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                    entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
                    if (canSetItem) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            } else if (defaultItemId != null && canSetItem && !defaultItemId.equals(currentWOBean.getItemID())) {
                if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                    if (defaultSubCategoryId != null && defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            }
            logger.log(Level.INFO, "Template default values set - Category: {0}, SubCategory: {1}, Item: {2}",
                    new Object[]{entityBeanToUpdate.getCategoryID(), entityBeanToUpdate.getSubCategoryID(), entityBeanToUpdate.getItemID()});
        }

    }

    public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception {
        // A missing key gives null. Any other value is returned via toString.
        if (inputUdfJson != null && inputUdfJson.opt(udfMappingKey) != null) {
            return inputUdfJson.opt(udfMappingKey).toString();
        }
        return null;
    }

    private void setSGTDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
        logger.log(Level.INFO, "Inside setSGTDefaultValues method");

        JSONObject defaultSiteVal = templateDefValues.optJSONObject("site");
        boolean canSetSite = false;
        // A site default is considered only for UPDATE when the template defines a site.
        if (EntityOperation.UPDATE.equals(operation) && defaultSiteVal != null) {
            if (overrideEmptyValues && (!currentWOBean.isUserGivenField("site") || (currentWOBean.isUserGivenField("site") && currentWOBean.getSiteID() == null))) {
                canSetSite = true;
            } else {
                // Without the override, the site is settable when the user did not give it, or
                // when a requester (not the system user) is calling.
                canSetSite = !currentWOBean.isUserGivenField("site") || ("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI());
            }
        }
        JSONObject defaultGroupVal = templateDefValues.optJSONObject("group");

        boolean canSetGroup = !currentWOBean.isUserGivenField("group") || (overrideEmptyValues && (currentWOBean.isUserGivenField("group") && currentWOBean.getGroupID() == null));
        JSONObject defaultTechVal = templateDefValues.optJSONObject("technician");
        boolean canSetTech = (!currentWOBean.isUserGivenField("technician") || (overrideEmptyValues && (currentWOBean.isUserGivenField("technician") && currentWOBean.getTechnicianID() == null)));
        boolean isSiteChanged = false;
        Long siteId = currentWOBean.getSiteID();
        // The site changes only when it may be set and the template's site id differs from the
        // current one; isSiteChanged then forces the group and technician to be re-checked against
        // the new site.
        if (canSetSite && ((defaultSiteVal != null) || (currentWOBean.getSiteID() != null)) && (defaultSiteVal == null || (!Long.valueOf(defaultSiteVal.getLong("id")).equals(currentWOBean.getSiteID())))) {
            siteId = defaultSiteVal == null ? null : defaultSiteVal.getLong("id");
            entityBeanToUpdate.setSiteID(siteId);
            isSiteChanged = true;
        }
        // From here on, 0 stands for "no site" in the group lookups. It is turned back into null
        // before the technician site checks.
        siteId = siteId == null ? 0L : siteId;
        Long groupIdToSet = currentWOBean.getGroupID();
        boolean isGroupInSite = false;
        // A site change re-evaluates the template group even when the user supplied the group, so
        // that the group maps to its counterpart in the new site.
        if ((canSetGroup || isSiteChanged) && defaultGroupVal != null) {
            Long templateGroupId = defaultGroupVal.getLong("id");
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(templateGroupId, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            }
        }
        // When no template group resolved in this site, groupIdToSet still holds the current
        // group. It is mapped to the similar group in the site, or cleared when that site has
        // none.
        if (!isGroupInSite && currentWOBean.getGroupID() != null) {
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(groupIdToSet, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            } else {
                groupIdToSet = null;
                isGroupInSite = false;
            }
        }
        Long techIdToSet = currentWOBean.getTechnicianID();
        if (canSetTech || isSiteChanged) {
            if (defaultTechVal != null) {
                techIdToSet = defaultTechVal.getLong("id");
            } else if (currentWOBean.getTechnicianID() == null && defaultTechVal == null && EntityOperation.UPDATE.equals(operation)) {
                Long categoryId = null;
                Long categoryTech = null;
                try {
                    categoryId = entityBeanToUpdate.getCategoryID() != null ? entityBeanToUpdate.getCategoryID() : currentWOBean.getCategoryID();
                    if (categoryId != null) {
                        categoryTech = DBUtilities.getInstance().getOwnerForCategory(categoryId);
                    }
                } catch (Exception ex) {
                    // A failed owner lookup is treated as "no owner" and leaves categoryTech null.
                    logger.log(Level.FINE, "No owner for category : " + String.valueOf(categoryId));
                }

                techIdToSet = categoryTech != null ? categoryTech : null;
            } else {
                techIdToSet = null;
            }
            if (techIdToSet != null) {
                Long siteIdTemp = siteId == 0 ? null : siteId;
                boolean isDefaultTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
                // A default technician outside the site gives way to the current technician.
                if (!isDefaultTechInSite) {
                    techIdToSet = currentWOBean.getTechnicianID();
                }
            }
        }
        // The final assignment requires the technician to belong to the site, and also to the
        // group when there is one. Whenever a technician is written, the assigned time is stamped.
        if (techIdToSet != null) {
            Long siteIdTemp = siteId == 0 ? null : siteId;
            boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
            if (isTechInSite) {
                if (groupIdToSet == null) {
                    entityBeanToUpdate.setTechnicianID(techIdToSet);
                    entityBeanToUpdate.setGroupID(null);
                    entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                } else {
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupIdToSet, techIdToSet);
                    if (isTechInGroup) {
                        entityBeanToUpdate.setTechnicianID(techIdToSet);
                        entityBeanToUpdate.setGroupID(groupIdToSet);
                        entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                    } else {
                        // Both fields may be overwritten, and the technician is not in the group:
                        // the technician is kept and the group is dropped.
                        if (canSetGroup && canSetTech) {
                            entityBeanToUpdate.setTechnicianID(techIdToSet);
                            entityBeanToUpdate.setGroupID(null);
                            entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());

                        } else if (!canSetGroup && canSetTech) {
                            entityBeanToUpdate.setTechnicianID(null);
                            entityBeanToUpdate.setGroupID(groupIdToSet);
                        } else if (canSetGroup && !canSetTech) {
                            entityBeanToUpdate.setTechnicianID(techIdToSet);
                            entityBeanToUpdate.setGroupID(null);
                            entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                        }
                    }
                }
            } else {
                // A technician outside the site is cleared, and the resolved group is kept.
                entityBeanToUpdate.setTechnicianID(null);
                entityBeanToUpdate.setGroupID(groupIdToSet);
            }
        } else {
            entityBeanToUpdate.setGroupID(groupIdToSet);
        }
        logger.log(Level.INFO, "Template Default Values set - Site: {0}, Group: {1}, Technician: {2}",
                new Object[]{entityBeanToUpdate.getSiteID(), entityBeanToUpdate.getGroupID(), entityBeanToUpdate.getTechnicianID()});
    }

    public DataObject getWorkorderTagsDO(Long workorderId) throws Exception {

        SelectQuery sql = new SelectQueryImpl(new Table("WorkOrder_Tags"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), workorderId, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        return dataObject;
    }

    public boolean isValidSiteForRequester(WorkOrder woNewBean) {
        boolean isValidSite = false;
        try {
            Long siteIdFromInput = woNewBean.getSiteID();
            Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getRequesterID());
            // A site of -1 means the user has no site, and it is mapped to null.
            requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
            // Without an OBO user this stays -1, so the null test below fails for it and the
            // requester's site alone decides.
            Long oboSiteId = -1L;
            if (woNewBean.getOBOUserId() != null) {
                oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getOBOUserId());
                oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
            }
            // A given site is valid when it matches the requester's or the OBO user's site.
            if (siteIdFromInput != null && (siteIdFromInput.equals(requesterSite) || siteIdFromInput.equals(oboSiteId))) {
                isValidSite = true;
            } else if (siteIdFromInput == null && (requesterSite == null || oboSiteId == null)) {
                isValidSite = true;
            }
            logger.log(Level.INFO, "SITEID in the input :  {0}  , Requester Site ID  : {1}  and OBO User site ID : {2}", new Object[] {siteIdFromInput, requesterSite, oboSiteId});
        } catch (Exception ex) {
            ex.printStackTrace();
            isValidSite = false;
        }
        return isValidSite;
    }

	/**
	 * Pulls each optional entry from requestMailProperties, keeping the empty default when a key
	 * is absent. Attachments and inline images are handled in two separate try blocks, so a
	 * failure in the first is logged and the second still runs. Neither block rethrows.
	 */
	public void handleAttachmentDescriptionInlineImgForMail (DataObject woDO, HashMap requestMailProperties, RequestMail requestMail, EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside handleAttachmentDescriptionInlineImgForMail method");

		Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
		ArrayList<String> attachmentList = new ArrayList<String>();
		if (requestMailProperties.containsKey("attachmentList")) {
			attachmentList = (ArrayList) requestMailProperties.get("attachmentList");
		}
		HashMap<String,BufferedInputStream> attachmentMap = new HashMap<String, BufferedInputStream>();
		if (requestMailProperties.containsKey("attachmentMap")) {
			attachmentMap = (HashMap) requestMailProperties.get("attachmentMap");
		}
		Long userId = null;
		if (requestMailProperties.containsKey("userId")) {
			userId = (Long) requestMailProperties.get("userId");
		}
		String htmlContent = "";
		if (requestMailProperties.containsKey("htmlContent")) {
			htmlContent = (String) requestMailProperties.get("htmlContent");
		}
		boolean hasInline = false;
		if (requestMailProperties.containsKey("hasInline")) {
			hasInline = (Boolean) requestMailProperties.get("hasInline");
		}
		LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<String, BufferedInputStream>();
		if (requestMailProperties.containsKey("inlineFileNameVsStreamMap")) {
			inlineFileNameVsStreamMap = (LinkedHashMap) requestMailProperties.get("inlineFileNameVsStreamMap");
		}
		LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<String, String>();
		if (requestMailProperties.containsKey("inlineCidVsFileNameMap")) {
			inlineCidVsFileNameMap = (LinkedHashMap)requestMailProperties.get("inlineCidVsFileNameMap");
		}

		try {
			if (attachmentList != null && attachmentList.size() > 0 && requestMail.getCanIncludeAttachmentsForProcessing()) {
				logger.log(Level.INFO, "Attachments found for workorderid : {0}", new Object[]{woId});
				Hashtable    attachInfoHash    = requestMail.getAttachmentHash();
				// The first work order handled for this RequestMail stores the attachments and
				// caches the resulting hash on the mail. Later calls with the same mail copy the
				// stored files from SRC_PATH instead of storing the streams again.
				if (attachInfoHash == null) {
					logger.log(Level.INFO, "attachInfoHash is null... so storing");
					attachInfoHash    = WorkOrderUtil.getInstance().storeAttachments(attachmentList,attachmentMap,new Long(System.currentTimeMillis()),new Long(woId),userId,null);
					requestMail.setAttachmentHash(attachInfoHash);
				} else {
					logger.log(Level.INFO, "attachInfoHash is not null... so copying");
					String       srcPath            = (String)attachInfoHash.get("SRC_PATH");
					String       attachments        = (String)attachInfoHash.get("ATTACHMENT_NAMES");
					String       attSize            = (String)attachInfoHash.get("ATTACHMENT_SIZES");
					long crTime = System.currentTimeMillis();
					// crTime is used for the target path here and again for addAttachments below,
					// so both must get the same value.
					String       targetPath         = MailAPI.getInstance().getTargetPath(crTime,new Long(woId),"Request");            
					logger.log(Level.INFO, "source path : {0} attachments : {1} attachment size : {2} target path : {3} ", new Object[]{srcPath, attachments, attSize, targetPath});
					File         f1                 = new File(targetPath);
					f1.mkdirs();          
					logger.log(Level.INFO, "Copying file from {0} to {1}", new Object[]{srcPath, targetPath});                  
					// ATTACHMENT_NAMES is comma-separated, and each name keeps its file name in
					// the target folder. For example, "a.png,b.pdf" gives two copies.
					// StringTokenizer yields no empty tokens for repeated commas.
					StringTokenizer stok            = new StringTokenizer(attachments,",");
					String fName                    = null;
					String s1                       = null;
					String t1                       = null;
					while (stok.hasMoreTokens()) {
						fName                       = stok.nextToken();                             
						s1                          = srcPath + File.separator + fName;
						t1                          = targetPath + File.separator + fName;
						logger.log(Level.INFO, "File name : {0} src : {1} des : {2} ", new Object[]{fName, s1, t1});                                    
						MailAPI.getInstance().copyFile(s1, t1);
					}
					DataObject        dObject       = AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Request",userId,new Long(woId), crTime);
					if(dObject.containsTable("SDeskAttachment")){
						Row rowObj = null;
						Long attachId = null;
						String path = null;
						for (Iterator it =dObject.getRows("SDeskAttachment");it.hasNext();) {
							rowObj = (Row) it.next();
							attachId = rowObj.getLong("ATTACHMENTID");
							path = AttachmentUtil.getInstance().getAbsolutePath(rowObj.getString("ATTACHMENTPATH"));
							// Password protection is applied only to attachment rows whose file
							// exists on disk.
							if(new File(path).exists()){
								AttachmentUtil.getInstance().makePasswordProtectedAttachment(path, attachId);
							}
						}
					}
					HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woId));
				}
				logger.log(Level.INFO, "Attachments added for woID : {0}", new Object[]{woId});
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while handling attachments. WorkOrderId : {0}", new Object[]{woId});	
		}
		try {
			// Inline images are processed only when the mail has inline content, processing is
			// permitted, and the DO already holds a description row to rewrite.
			if (hasInline && requestMail.getCanIncludeInlineImgsForProcessing() && !woDO.isEmpty() && woDO.containsTable("WorkOrderToDescription")) {
				// Check if description added in DO
				Row row = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.INFO, "Already added description from DO : {0}",new Object[]{row.getString("FULLDESCRIPTION")});
				if (row != null) {
					// The description is rebuilt from the mail's htmlContent, not from the
					// FULLDESCRIPTION already in the row.
					String          woDescription         = htmlContent;
					Hashtable inlineHash = requestMail.getInlineHash();
					if (woDescription != null && woDescription != "") {
						// Same caching as for attachments: store once per RequestMail, then copy
						// for each later work order.
						if (inlineHash == null) {
							inlineHash    = WorkOrderUtil.getInstance().storeInlineImages(inlineFileNameVsStreamMap, new Long(woId));
							requestMail.setInlineHash(inlineHash);
						} else {
							logger.log(Level.INFO, "inlineHash is not null... so copying");
							String       isrcPath            = (String)inlineHash.get("SRC_PATH");
							String       iattachments        = (String)inlineHash.get("ATTACHMENT_NAMES");
							String       iattSize            = (String)inlineHash.get("ATTACHMENT_SIZES");
							System.currentTimeMillis();
							// This folder must match the URL prefix substituted into the
							// description below.
							String       itargetPath         = ".." + File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + woId;            
							logger.log(Level.INFO, "Src path : {0} attachments : {1} attachment size : {2} target path : {3} ", new Object[]{isrcPath, iattachments, iattSize, itargetPath});
							File         fil1                 = new File(itargetPath);
							fil1.mkdirs();          
							logger.log(Level.INFO, "Copying file from {0} to {1}", new Object[]{isrcPath, itargetPath});                  
							StringTokenizer istok            = new StringTokenizer(iattachments,",");
							String ifName                    = null;
							String is1                       = null;
							String it1                       = null;
							while (istok.hasMoreTokens()) {
								ifName                       = istok.nextToken();                             
								is1                          = isrcPath + File.separator + ifName;
								it1                          = itargetPath + File.separator + ifName;
								logger.log(Level.INFO, "File name : {0} src path : {1} dest path : {2} ", new Object[]{ifName, is1, it1});                                    
								MailAPI.getInstance().copyFile(is1, it1);
							}                         
						}
						// Every key in inlineCidVsFileNameMap is replaced with a work-order path.
						// For example, key K mapped to "logo.png" for woId 5 becomes
						// "/inlineimages/WorkOrder/5/logo.png".
						if (inlineHash != null && inlineHash.size() > 0) {
							Iterator   itr  = inlineCidVsFileNameMap.keySet().iterator();
							while (itr.hasNext()) {
								String key = (String) itr.next();
								String actualName  = (String) inlineCidVsFileNameMap.get( key);
								woDescription = woDescription.replace( key,"/inlineimages/WorkOrder/"+woId+"/" + actualName);
							}
							logger.log(Level.INFO, "Mail Flow - Description before applying antisamy filter : {0}", new Object[]{woDescription});
							// The HTML is cleaned after substitution so the rewritten image paths
							// pass through the filter as well.
							woDescription = StringUtil.getInstance().getCleanHTML(woDescription);
							logger.log(Level.INFO, "Mail Flow - Description after applying antisamy filter : {0}", new Object[]{woDescription});
							row.set("FULLDESCRIPTION",woDescription);
							int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
							Long alreadyAddedDescAttachmentId = (Long) row.get("ATTACHMENTID");
							// A description longer than the configured size is moved into an
							// attachment. In both branches, any description attachment already
							// linked to the row is deleted, so at most one remains.
							if(woDescription.length() > descsize) {
								WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(woDescription, woDO);
								if(alreadyAddedDescAttachmentId != null){
									AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
								}
							} else {
								row.set("ATTACHMENTID",null);
								if(alreadyAddedDescAttachmentId != null){
									AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
								}
							}
							// The row is updated in the DO before the DO is persisted. The event
							// bean then gets the same description so later listeners see it.
							woDO.updateRow(row); 
							ResourcesUtil.getInstance().update(woDO);
							if(event.new_beanobj != null){
								((WorkOrder)event.new_beanobj).setDescription(woDescription);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while replacing inline img key with inline path");
		}
	}

	/**
	 * Approvers and org roles are passed only when service_approvers was given by the user;
	 * otherwise both are null. A non-numeric approver id throws NumberFormatException.
	 */
	protected void sendApproval(DataObject woDO, WorkOrderTransientObject woTransientObject, WorkOrder woBean) throws Exception{
		ArrayList<Long> orgRolesList = null;
		ArrayList<Long> approversList = null;
		if(woBean.isUserGivenField("service_approvers")){
			orgRolesList = woTransientObject.getOrgRoleList();
			approversList = new ArrayList<Long>();
			ArrayList<String> approversListStr = woTransientObject.getApproveUserList();
			for(String approver : approversListStr){
				approversList.add(Long.parseLong(approver));
			}
		}
		RequestMLAUtil.getInstance().addServiceApproval(woDO, approversList, orgRolesList);
	}
	/**
	 * Adds "spl_criteria_conditions" to a field's meta. The branches are exclusive and the first
	 * match wins. Fields without an entity get nothing, and the key is left out when no condition
	 * applies.
	 */
	public void appendSpecialCriteriaConditionsInMeta(Field f, JSONObject finfo, String forStr) throws Exception {
		String field_name      = f.getName();
		ArrayList allowedFieldsList=	getInstance().getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = f.getEntity() != null ? f.getEntity().getName() : null;
		if(entityName == null){
			return;
		}
		JSONArray splCriteriaConditions = new JSONArray();
		// For request fields the field name is checked; for other entities the whole entity name
		// is checked.
		if((entityName.equals("request") && allowedFieldsList.contains(field_name)) || (!entityName.equals("request") && allowedFieldsList.contains(entityName))){//previous_value condition is limited to the allowed request fields and allowed entities
			splCriteriaConditions.put("previous_value");
			if(!"assets".equals(field_name) && !"has_notes".equals(field_name)  && !"has_linked_requests".equals(field_name) && !"has_dependency".equals(field_name) && !"is_shared".equals(field_name)){//is_changed and is_not_changed are not offered for these fields
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		}else if(("request_custom_trigger.criteria".equals(forStr) && "sla".equals(field_name)) || (f.isDynamicField() && FieldType.DATETIME != f.getFieldType())){//previous_value is allowed for sla in custom triggers and for non datetime udf fields
			splCriteriaConditions.put("previous_value");
			if(!field_name.startsWith("udf_multiselect_")){//is_changed and is_not_changed is restricted for multiselect fields
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if(DATE_FIELDS.contains(field_name) || (f.isDynamicField() && FieldType.isDate(f.getFieldType()))) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}

		if(splCriteriaConditions.length()>0) {
			finfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}

	/**
	 * Walks the rule meta recursively and edits it in place. Keys that are not fields of the
	 * entity are skipped. Nested "fields" are resolved against the field's reference entity, or
	 * against the current entity when there is none.
	 */
	private JSONObject appendSpecialCriteriaInRLC(JSONObject ruleMeta, Field parentField, Entity fieldEntity, String forStr) throws Exception {
		if(ruleMeta!= null) {
			for (String key : ruleMeta.keySet()) {
				Field f = EntityFields.getFieldByName(fieldEntity, key);
				JSONObject finfo = ruleMeta.getJSONObject(key);
				if(f == null){
					continue;
				}
				appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
				if (finfo.has("fields") && finfo.optJSONObject("fields") != null) {
					Entity refEntity = f.getRefEntity();
					JSONObject childFields = finfo.getJSONObject("fields");
					appendSpecialCriteriaInRLC(childFields, f, refEntity != null ? refEntity : fieldEntity, forStr);
				}
			}
		}
		return ruleMeta;
	}

	

	/**
	 * Returns the ids whose per-item status is "failed". The list is empty when the bulk call
	 * reports overall success.
	 */
	public ArrayList deleteWorkOrders(Long[] woIDList, Boolean isFromCleanupSchedule) throws Exception {
		logger.log(Level.INFO, "IsFromCleanUpSchedule: " + isFromCleanupSchedule + ",Deleting requests: " + Arrays.toString(woIDList) );
		ArrayList failedToDeleteList = new ArrayList<>();
		new JSONArray();
		InternalAPICallDetail.BulkAPICallBuilder builderForBulkAPI = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("request"),EntityOperation.DELETE, woIDList, null);
		if (isFromCleanupSchedule) {
			//Skip the negate system log for each request deleted by the cleanup schedule
			WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
			workFlowTransientObject.skipNegateSysLog = Optional.of(Boolean.TRUE);
			HashMap<Long, WorkFlowTransientObject> map = new HashMap<Long, WorkFlowTransientObject>();
			// One transient object is shared by every id in the batch.
			for(int i = 0; i< woIDList.length; i++) {
				map.put(woIDList[i], workFlowTransientObject);
			}
			builderForBulkAPI.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", map);
		}
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builderForBulkAPI .buildAndInvoke();
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject deletedJson = internalAPICallResult.getResultJSON();
			JSONArray responseArray = deletedJson.getJSONArray("response_status");
			if (responseArray.length() > 0) {
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject responseJson = responseArray.getJSONObject(i);
					if (responseJson != null){
						String status = responseJson.optString("status");
						if(status != null && status.equalsIgnoreCase("failed")){
							failedToDeleteList.add(responseJson.getLong("id"));
						}
					}
				}
			}
		}
		if(isFromCleanupSchedule && failedToDeleteList.size() > 0){
			logger.log(Level.INFO, "CleanUpSchedule: The following requests with IDs failed to delete from Trash. Details: " + failedToDeleteList.toString());
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "", "User: The following requests with IDs failed to delete from trash. Details: " + failedToDeleteList.toString() ,"",3,3);
		return failedToDeleteList;
	}
	

	/**
	 * The cleaned text only decides whether to save and what gets logged. The original
	 * resolutionJSON is what gets sent. Content that is empty after removing MS HTML comments and
	 * "<p />" is only logged.
	 */
	public void saveResolution(JSONObject resolutionJSON, Long woID) throws Exception {
        String resolution = resolutionJSON.optString("content");
        if(resolution != null){
            resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
            resolution = resolution.replaceAll("<p />","");
        }
        logger.log(Level.FINE , "enterResolution >>> requestID : {0}     resolution : {1}" , new Object[]{woID, resolution});
        if ((resolution != null) && (!resolution.equals(""))) {
			// Marks the call as an internal event in the transient map handed to the API
			// operation.
			HashMap transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION);
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.ADD, new JSONObject().put("resolution", resolutionJSON), null, WOConvenienceOperations.RESOLUTIONS.getURLString(), null, true, false, true, false, transMap, false);
            // A non-success status is logged and not thrown.
            if(apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS){
                logger.log(Level.INFO ,"Exception while adding resolution to request. RequestID : " +woID);
            }
        } else {
            logger.log(Level.WARNING ,"Empty Resolution Cannot be added");
        }
    }
	

	/**
	 * Returns one {"id": ATTACHMENTID} entry per attachment row of each solution. Solutions
	 * without attachments add nothing.
	 */
	public JSONArray getAssocSolutionAttachements (JSONArray solnIds) throws Exception{
		JSONArray attachmentData = new JSONArray();
		for (int i = 0; i < solnIds.length(); i++) {
			DataObject solDO = AttachmentUtil.getInstance().getAttachmentDO("Solutions",solnIds.optJSONObject(i).optLong("id"), null);
			if(!solDO.isEmpty()) {
				if(solDO.containsTable("SDeskAttachment")) {
					for (Iterator itr = solDO.getRows("SDeskAttachment"); itr.hasNext(); ) {
						Row attachObject = (Row) itr.next();
						attachmentData.put(new JSONObject().put("id", attachObject.getLong("ATTACHMENTID")));
					}
				}
			}
		}
		return attachmentData;
	}

	/*
		Checks whether the given user holds any of the given roles and may use them for the given forParam.
		 */
	public Boolean authorizeRoleForType(ArrayList<String> typeSpecificRoles, String forParam, Long userId) throws Exception {
		String[] roles = typeSpecificRoles.toArray(new String[0]);
		if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, false)) {
			//user doesn't have role. Send error response
			return false;
		}else if(("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && !HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			//If in list_view_filter / advanced_search_filter and user is not a technician send error response
			return false;
		}
		ArrayList<String> paramsToSkipSDSiteAdmin = new ArrayList<>();
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule");
		paramsToSkipSDSiteAdmin.add("request_custom_trigger");
		paramsToSkipSDSiteAdmin.add("rlc");
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule_global_site");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule_global_site");
		//If in rule related list views SDSiteAdmin tech is not allowed. (ie. hiding the rules from SD_SiteAdmin)
		if(paramsToSkipSDSiteAdmin.contains(forParam) && getInstance().isSDSiteAdminTech()){
			return false;
		}
		return true;
	}

	/**
	 * Same as the two-argument form with null as the second argument.
	 */
	public boolean getUDFPIIinfo(String field_name) {
		return getUDFPIIinfo(field_name, null);
	}

    /**
     * Returns false when no ColumnAliases row matches or when any lookup fails, since exceptions
     * are only printed.
     */
    public boolean getUDFPIIinfo(String field_name,String tableName)
    {
        boolean is_pii = false;
        try
        {
            Long columnAliasId = getInstance().getColumnAliasIdFromFieldName(field_name);

            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);

            Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
            Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
            if (udfRow != null)
            {
                // A null IS_PII fails the unboxing and lands in the catch, so the result stays
                // false.
                is_pii =  (Boolean) udfRow.get("IS_PII");

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is_pii;
    }

    /**
     * A new list is built on every call, so a caller can change it without affecting others.
     */
    public static ArrayList<String> getAllowedRulesToLoadServiceUDF() {
        ArrayList<String> list = new ArrayList<>();
        list.add("lifecycle");
        list.add("service_request_business_rule.criteria");
        list.add("service_request_business_rule.field_update");
        list.add("request_custom_trigger.criteria");
        list.add("request_timer.criteria");
        list.add("request_pre_rule.criteria");
        list.add("request_pre_rule.field_update");
        list.add("request_post_rule.criteria");
        list.add("request_timer.initial_delay_configuration");
        return list;
    }

    /**
     * Works on a copy made through toString, so the caller's fields object is never changed.
     */
    public static JSONObject modifyRLCCriteriaAllowedFields(JSONObject fields, String ruleType) {
        JSONObject allowedFields = new JSONObject(fields.toString());

        // A null ruleType matches neither constant and gets every field back.
        if (("during".equals(ruleType)) || "before".equals(ruleType)) {
            allowedFields.remove("completed_time");
            allowedFields.remove("due_by_time");
            allowedFields.remove("resolved_time");
            allowedFields.remove("responded_time");
            allowedFields.remove("first_response_due_by_time");
        }
        return allowedFields;
    }

    /**
     * Builds the new request form: template details first, then each item named in "includes", and
     * current_time last.
     */
    public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
        JSONObject responseObj = new JSONObject();
        APIRequest apiRequest = null;
        JSONObject inputData = apiRequestInput.inputData.getInputJSON();
        NavigationInfo navInfo = null;
        JSONArray inputArr = new JSONArray();
        inputArr = inputData.optJSONArray("includes");
        JSONObject templateJSON = inputData.optJSONObject("template");
        String forParam = inputData.optString("for");
        Long templateId = null;
        JSONObject templateInput = new JSONObject();
        Long userId = apiRequestInput.userId;
        Long lifeCycleId = null;
        Long templateStatusId = null;

        if (templateJSON != null) {
            // optLong yields 0 when "id" is missing, so templateId is non-null whenever a
            // "template" object is sent, and the template fetch below then runs with id 0.
            templateId = templateJSON.optLong("id");
            if (templateId != null) {
                templateInput.put("template", (Object) templateJSON);
            }
        }
            if (templateId != null) {
                JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
                Long maintenanceId = null;
                if (maintenanceJson != null) {
                    // A "request_maintenance" object without "id" likewise gives 0, which still
                    // selects the maintenance path.
                    maintenanceId = maintenanceJson.optLong("id");
                }
                JSONObject input = new JSONObject();
                input.put("for",forParam);
                if (maintenanceId != null) {
                    navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/"+maintenanceId+"/template/" + templateId);
                    // The maintenance call passes no input, so "for" reaches only the plain
                    // request template call below.
                    apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo, null, Boolean.FALSE, userId, false, null);
                }
                else {
                    navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
                    apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo, null, Boolean.FALSE, userId, false, null);
                }
                JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                if (templateResponseObj.has("response_status")) {
                    JSONObject output = templateResponseObj.getJSONObject("response_status");
                    String status = output.getString("status");
                    // A failed template fetch returns the template response as it is, so no
                    // includes are processed and no current_time is added.
                    if ("failed".equals(status)) {
                        logger.log(Level.INFO, "RequestAPI::getRequestNewFormJSON :Error Occured " + templateResponseObj);
                        return templateResponseObj;
                    }
                    JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
                    responseObj.put("template", (Object) templateDetailsJSON);
                    if (templateDetailsJSON.has("lifecycle")) {
                        JSONObject rlcDetailJSON = templateDetailsJSON.optJSONObject("lifecycle");
                        if (rlcDetailJSON.has("id")) {
                            lifeCycleId = rlcDetailJSON.getLong("id");
                        }
                    }
                    if (templateDetailsJSON.has("request")) {
                        JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
                        if (requestDetailJSON.has("status")) {
                            templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
                        }

                        // For maintenance, users without the SDAdmin role and with restricted
                        // request access keep the template's site only if it is one of their own
                        // sites.
                        if ("maintenance".equals(forParam) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && ServiceDeskUtil.getInstance()
                                .isRestrictedAccess("SDP_REQUEST", userId)){
                            if(requestDetailJSON.has("site")){
                                Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
                                Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userId, null, false);
                                if(!sites.contains(templateSiteId)){
                                    // templateDetailsJSON is already held by responseObj, so
                                    // removing the site here also removes it from the response.
                                    requestDetailJSON.remove("site");
                                }
                            }

                        }
                    }
                }
        }

            if (ServiceDeskUtil.isMSPLicense()) {
                // Runs after the template details are in responseObj, so the MSP hook can adjust
                // them.
                this.handleTemplateResponseForMSP(responseObj);
            }

            logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr " + inputArr);
            // "includes" is optional; without it only template details and current_time are
            // returned.
            if(inputArr!=null) {
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // A failure in one include is printed and skipped, so the other includes and
                    // current_time still go into the response.
                    try {
                        // metainfo needs a template; without a "template" object templateJSON is
                        // null and the resulting exception only skips this include.
                        if ("metainfo".equals(key) && templateJSON.has("id")) {
                            apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null, "metainfo", Boolean.TRUE, userId, false, null);
                            JSONObject data = (JSONObject)apiRequest.er.getData();
                            if(data.has("fields")){
                                responseObj.put("metainfo",data.get("fields"));
                            }
                        } else if ("_links".equals(key)) {
                            JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
                            responseObj.put("_links", requestLinks);
                        } else if ("priority_matrices".equals(key)) {
                            navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            // Only the first page of up to 100 priority matrices is returned,
                            // unlike statuses, which are paged.
                            listInfo.put("list_info", (Object) new JSONObject().put("row_count", 100));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId, false, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (priorityJSON.has("priority_matrices")) {
                                responseObj.put("priority_matrices", priorityJSON.getJSONArray("priority_matrices"));
                            }
                        } else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model", Boolean.TRUE, userId, false, null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (csiJSON.has("csi_model")) {
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        } else if ("get_connected_nodes".equals(key) && lifeCycleId != null) {
                            JSONObject rlcInput = new JSONObject();
                            rlcInput.put("node_entity_id", "0");
                            JSONObject moduleJson = new JSONObject();
                            moduleJson.put("name", "request");
                            rlcInput.put("module", (Object) moduleJson);
                            String reqPath = "request_lifecycles/" + lifeCycleId + "/get_connected_nodes";
                            APIRequest rlcJSONReq = SDPAPIUtil.invokeConvenienceOperation("request_lifecycle", lifeCycleId, reqPath, EntityOperation.GET, rlcInput, userId, "get_connected_nodes", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false));
                            JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (rlcJSON.has("statuses")) {
                                responseObj.put("get_connected_nodes", (Object) rlcJSON.get("statuses"));
                            }
                        } else if ("status_mandatory_fields".equals(key) && lifeCycleId != null) {
                            JSONObject rlcInput = new JSONObject();
                            // templateStatusId is null when the template request has no status,
                            // and org.json's put then leaves the key out.
                            rlcInput.put("status_id", (Object) templateStatusId);
                            rlcInput.put("template_id", (Object) templateId);
                            APIRequest rlcJSONReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, rlcInput, null, "status_mandatory_fields", Boolean.TRUE, userId, false, null);
                            JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (rlcJSON.has("status_mandatory_fields")) {
                                responseObj.put("status_mandatory_fields", (Object) rlcJSON.getJSONObject("status_mandatory_fields"));
                            }
                        } else if ("self_service_portal".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "self_service_portal_settings");
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                            if (output.has("self_service_portal_settings")) {
                                JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                // Only the first portal settings entry is used; an empty array
                                // throws and this include is skipped.
                                responseObj.put("self_service_portal", portalArray.get(0));
                            }
                        }
                        else if("status".equals(key)){
                            if("maintenance".equals(forParam)){
                                navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
                            }
                            else {
                                navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                            }
                            responseObj.put("status", getStatusAllowedValues(navInfo, null, forParam));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            responseObj.put("current_time", System.currentTimeMillis());
            return responseObj;
        }

    /**
     * Pages through status allowed values 100 at a time and joins every page into one array, in
     * the order they arrive.
     */
    public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
        JSONObject input = new JSONObject();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count",100);
        input.put("list_info", listInfo);
        if ("request_bulk_edit".equals(forParam)){
            input.put("for", "request_bulk_edit");
        }
        JSONArray allowedValues = new JSONArray();
        int startIndex = 1;
        boolean hasMoreRows = false;
        do {
            // listInfo is the same object stored in input, so setting start_index here changes the
            // next call's input: 1, 101, 201 and so on.
            listInfo.put("start_index", startIndex);
            APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input,navInfo,null,null,null,Boolean.TRUE,Boolean.TRUE,"allowed_values",null,transientMap,Boolean.TRUE);
            JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
            // The loop ends as soon as has_more_rows is false or absent.
            hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
            // Must stay in step with row_count above; a larger step would skip rows, a smaller one
            // would repeat them.
            startIndex +=100;
            JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
            if (statusAllowedValuesJSON.has("status")){
                statusAllowedValuesJSON.getJSONArray("status").forEach(status->{
                    allowedValues.put(status);
                });
            }
        }while (hasMoreRows);
        return allowedValues;
    }

    // Hook for MSP-specific additions to the new-form response; does nothing here
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception{ }
    public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception {
            return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId,null);
    }

    /**
     * Compares SDUser.USERID with the PortalTechnicians user ids, narrowed through MDHSettings
     * helpdesk criteria.
     */
    public Criteria getCritfrReqstrOnly() throws Exception {
        SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        DerivedColumn column = new DerivedColumn("USERID", techQuery);
        MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
        Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"), column, 9);
        return reqstrCrit;
    }

    /**
     * Returns null for a config other than Site, Department or Approver; the match ignores case.
     */
    public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
        Criteria requesterCrit = null;
        if ("Site".equalsIgnoreCase(config)) {
            Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
            // Site ids 0 and -1 are treated as no site, so the criteria are built with a null site
            // value.
            if (reqSiteId != null && (reqSiteId.equals(0L) || reqSiteId.equals(-1L))) {
                reqSiteId = null;
            }
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), reqSiteId, 0);
        } else if ("Department".equalsIgnoreCase(config)) {
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId, 0);
        } else if ("Approver".equalsIgnoreCase(config)) {
            requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), true, 0);
        }
        return requesterCrit;
    }

    // site value received should be mapped to corresponding refered site to form the criteria
    public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referEnt) throws Exception {
        // Rewrites the criteria in place and then rebuilds the search rule from them; nothing
        // changes when there is no search_criteria.
        JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
        JSONArray searchCriteria = new JSONArray();
        if(listInfo.has("search_criteria")){
            if(listInfo.get("search_criteria") instanceof JSONArray){
                searchCriteria  = (JSONArray) listInfo.get("search_criteria");
            }else if(listInfo.get("search_criteria") instanceof JSONObject){
                // A single criteria object is wrapped in an array so both forms are handled the
                // same way.
                searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
            }
            for(int i=0;i<searchCriteria.length();i++){
                JSONObject searchCriteriaObj = searchCriteria.getJSONObject(i);
                getModifiedRefferedSiteCriteriaObject(apiRequest,searchCriteriaObj);
                // Only top-level criteria and their direct children are rewritten; deeper children
                // are left unchanged.
                if(searchCriteriaObj.has("children")){
                    JSONArray childrenCriteria = new JSONArray();
                    if(searchCriteriaObj.get("children") instanceof JSONArray){
                        childrenCriteria  = (JSONArray) searchCriteriaObj.get("children");
                    }else if(searchCriteriaObj.get("children") instanceof JSONObject){
                        childrenCriteria.put((JSONObject) searchCriteriaObj.get("children"));
                    }
                    for(int m=0;m<childrenCriteria.length();m++){
                        JSONObject childrenCriteriaObj = childrenCriteria.getJSONObject(m);
                        getModifiedRefferedSiteCriteriaObject(apiRequest,childrenCriteriaObj);
                    }
                }
            }
            Rule searchRule = RuleParser.getRule(searchCriteria,new EntityRuleValidator(referEnt,null));
            apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
        }
    }

    /**
     * Returns the referred site id for one criteria value, or null for null, "null", an unknown
     * site name, or a maintenance site object without "id".
     */
    private Long getRefferedSiteIDValue(String field,String siteValue,APIRequest request) throws Exception {
        Long refferedSiteId = null;
        // Names are turned into site ids first; a name with no match becomes null and skips the
        // lookup.
        if ("site.name".equals(field)) {
            Long siteID = AssetUtil.getInstance().getSiteId(siteValue);
            siteValue = siteID != null ? siteID.toString() : null;
        }
        if (!"null".equals(siteValue) && siteValue != null) {
            // A JSON object value is unwrapped to its "id" only when the parent entity is
            // request_maintenance.
            if (JSONUtil.isJSONObjectString(siteValue) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance")) {
                JSONObject siteObj = new JSONObject(siteValue);
                if (!siteObj.has("id")) {
                    return null;
                }
                siteValue = siteObj.getString("id");
            }
            // siteValue must be numeric by now, otherwise Long.parseLong throws.
            refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteValue),4);
        }
        return refferedSiteId;
    }

    private void getModifiedRefferedSiteCriteriaObject(APIRequest request,JSONObject criteriaObj) throws Exception {
        // Every criteria object needs a "field"; opt returns null without one and toString then
        // throws.
        String field = criteriaObj.opt("field").toString();
        // Any field containing "site" is rewritten, for example "site", "site.name" or "site.id".
        if(field.indexOf("site")>-1) {
            if (criteriaObj.has("value")) {
                String siteValue = criteriaObj.opt("value").toString();
                if (siteValue != null && !"null".equals(siteValue)) {
                    Long refferedSiteID = getRefferedSiteIDValue(field, siteValue,request);
                    if (refferedSiteID != null) {
                        criteriaObj.put("value", refferedSiteID);
                    }else{
                        criteriaObj.put("value", JSONObject.NULL);
                    }
                }else{
                    criteriaObj.put("value", JSONObject.NULL);
                }
            } else if (criteriaObj.has("values")) {
                if (JSONObject.NULL.equals(criteriaObj.opt("values"))) {
                    criteriaObj.put("value", JSONObject.NULL);
                } else {
                    JSONArray siteValuesArray = (JSONArray) criteriaObj.opt("values");
                    JSONArray newSiteValuesArray = new JSONArray();
                    // Each entry becomes its referred site id or JSON null, so the new array keeps
                    // the same length and positions.
                    for (int l = 0; l < siteValuesArray.length(); l++) {
                        String siteValueFromArray = siteValuesArray.optString(l);
                        if (siteValueFromArray != null && !"null".equals(siteValueFromArray)) {
                            Long refferedSiteID = getRefferedSiteIDValue(field, siteValueFromArray,request);
                            if (refferedSiteID != null) {
                                newSiteValuesArray.put(refferedSiteID);
                            }else{
                                newSiteValuesArray.put(JSONObject.NULL);
                            }
                        }else{
                            newSiteValuesArray.put(JSONObject.NULL);
                        }
                    }
                    criteriaObj.put("values", newSiteValuesArray);
                }
            }
            // The field is renamed to plain "site" only after its value has been turned into
            // referred site ids, so "site.name" criteria end up comparing ids.
            criteriaObj.put("field","site");
        }
    }
}
