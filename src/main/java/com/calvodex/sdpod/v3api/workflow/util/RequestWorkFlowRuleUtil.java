/*
 * Extends the generic workflow rule utility with request-module behaviour. It chooses which
 * request fields become notification dollar variables, checks roles for notification templates and
 * actions, and writes system-log lines for rule groups and rules. For rules copied to another
 * site, it validates actions and display values against that site. It replays jobs queued by an
 * older scheduler: it rebuilds a request bean, pushes a temporary API request onto the thread's
 * APIContext, and fires an external or notification action through a WorkFlowExecutionIO. Many
 * methods share state through transient objects on the current APIContext request, so a UDF load
 * target set in one call changes what setDollarVarJSONForField emits later. Date criteria are
 * rewritten into whole-day millisecond bounds before the parent evaluates them.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.WFActionValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-module subclass of the workflow rule utility, reached through getInstance rather than
 * constructed directly.
 */
public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil {

    private static Logger logger = Logger.getLogger(RequestWorkFlowRuleUtil.class.getName());
	
	/**
	 * Protected, so getInstance takes the object from the parent's getInstance("request") lookup
	 * instead of creating one here.
	 */
	protected RequestWorkFlowRuleUtil(){
	   
    }
	
	/**
	 * Cached after the first lookup that returns a value. While the lookup is empty the field
	 * stays null, so every getInstance call repeats the lookup and returns null.
	 */
	private static RequestWorkFlowRuleUtil requestWorkFlowRuleUtil = null;
	
	/**
	 * Operation names an external action may return for a request in addition to the generic ones;
	 * isRequestSpecificReturnActions tests membership. Matching is exact and case-sensitive, so
	 * "add_note" is not a member.
	 */
	public static final HashSet<String> REQUEST_RETURN_ACTIONS = new HashSet<String>() {{
		add("ADD_NOTE");
		add("ADD_APPROVAL_STAGE");
		add("SET_APPROVAL_STAGE");
		add("ADD_APPROVAL_LEVEL");
		add("SET_APPROVAL_LEVEL");
		add("ADD_APPROVAL");
		add("SET_APPROVAL");
	}};

	/**
	 * Builds a new two-element list on every call, so a caller can change its copy without
	 * affecting other callers.
	 */
	public static ArrayList<String> supportedModuleTypes(){
		ArrayList<String> moduleTypeList = new ArrayList<String>();
		moduleTypeList.add("incident_request");
		moduleTypeList.add("service_request");
		return moduleTypeList;
	}

    /**
     * Fills the cache lazily from the parent lookup keyed by "request" and casts the result to
     * this class. A registered object of another class makes the cast throw ClassCastException. An
     * empty lookup returns null.
     */
    public static RequestWorkFlowRuleUtil getInstance() throws Exception{
        if (requestWorkFlowRuleUtil == null) {
        	Optional<WorkFlowRuleUtil> util = getInstance("request");
        	if (util.isPresent()) {
        		requestWorkFlowRuleUtil = (RequestWorkFlowRuleUtil) util.get() ;
        	}
        }
        return requestWorkFlowRuleUtil;
    }
    
    /**
     * Tries the request-specific INTERNAL_OPERATIONS enum first. Enum.valueOf throws
     * IllegalArgumentException for an unknown name, and in that case the parent's lookup decides.
     * A null name makes valueOf throw NullPointerException, which this catch does not handle.
     */
    @Override
    public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
	    try {
		    return WorkOrderAPIUtil.INTERNAL_OPERATIONS.valueOf(entityInternalEventStr);
	    } catch (IllegalArgumentException e) {
		    return super.getEntityInternalEventForString(entityInternalEventStr);
	    }
    }
    
    /**
     * Returns a boxed Boolean taken from the set's contains, so the result is never null.
     */
    public Boolean isRequestSpecificReturnActions(String operationName) {
	    return REQUEST_RETURN_ACTIONS.contains(operationName);
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void setDollarVarJSONForField(Field field , Field udfFieldHolder, EntityOrRelationshipResponse response) throws Exception
	{
		// Skip fields that are not offered as notification variables
		try {
			// Dynamic fields pass whatever their name. Other fields must be in the notification
			// list, which is rebuilt per call, so license and feature flags apply each time. Any
			// field failing this returns before the parent adds anything to the response.
			if (field.isDynamicField() || getFieldsSupportedForNotification().contains(field.getName())) {
				if (field.getRefEntity() != null) {
					String refEntityName = field.getRefEntityName();
					// A field that references the asset entity is dropped entirely while the
					// Assets module is disabled.
					if ((refEntityName.equals("asset"))) {
						if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
							return;
						}
					}
				}
				// These four fields are emitted only when the request's transient object has its
				// UDF load target set to "service". handleDollarVariableOperation or
				// modifyWorkFlowExecutor set it. With no API request in the context the check is
				// skipped and the fields are kept.
				if(("service_cost".equals(field.getName())) || ("total_cost".equals(field.getName())) || ("service_sla".equals(field.getName())) || ("editor".equals(field.getName())))
				{
					if(APIContext.getAPIRequest() != null) {
						WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
						if(!"service".equals(woTransObj.getLoadUdfFor()))
						{
							return;
						}
					}
				}	
			} else {
				return;
			}
		} catch(Exception e) {
			// An exception during filtering is printed and execution falls through to the parent
			// call, so a failed check results in the field being added rather than skipped.
			e.printStackTrace();
		}

		// The parent appends this field's entry to the response data; the step below relies on
		// that entry being the last element of the array.
		super.setDollarVarJSONForField(field, udfFieldHolder, response);

		// send category for udf fields
		if (field.isDynamicField() && field.getTableName() != null && field.getTableName().startsWith("ServiceReq")) {
			// A table name beginning with ServiceReq resolves to a service id and then a service
			// name, which is stored as service_category on the entry just appended. For example,
			// with three entries in the data array, index 2 receives the category.
			Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(field.getTableName());
			String serviceName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
			// Only a JSONObject array is updated; any other data shape is left as the parent
			// produced it.
			if (response.getData() instanceof JSONObject[]) {
				int size = ((JSONObject[]) (JSONObject[]) response.getData()).length;
				JSONObject data = ((JSONObject[]) (JSONObject[]) response.getData())[size - 1];
				data.put("service_category", serviceName);
			}
		}
	}
	
	/**
	 * Records which UDF set to load on the request's transient object before delegating.
	 * "incident" is always recorded. "service" is recorded only while the service catalog module
	 * is enabled. Any other value, or a missing "for" key, leaves the transient object unchanged.
	 */
	@Override
	public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson) throws Exception {
		if (inputJson != null && inputJson.has("for")) {
			String forParam = inputJson.getString("for");
			if (("incident").equals(forParam) || (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("service").equals(forParam))) {
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
				woTransObj.setLoadUdfFor(forParam);
			}
		}

		return super.handleDollarVariableOperation(request, convenienceOpName, inputJson);
	}

	/**
	 * Performs auth checks for Request module notification templates
	 * @param info
	 * @param definedRoles
	 * @param eob
	 * @param apiRequest
	 * @return
	 */
	public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {
		// Only templates whose module name equals "request", ignoring case, need the
		// HelpdeskConfig role. Templates of any other module are authorized here.
		if(("request").equalsIgnoreCase(eob.getModuleName()) && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
				return false;
		}
		return true;
	}

	/**
	 * Dollar-variable operations need the HelpdeskConfig role for the current user, whatever the
	 * module.
	 */
	public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
	}
	
    /**
     * Supplies the parent with the request module's default notification action dispatcher class.
     */
    protected Class getDefaultNotificationActionDispatcherClass(){
	    return RequestNotificationActionDispatcher.class;
    }

	/**
	 * Runs an internal list API call on the named entity with three ANDed criteria. module_type
	 * must equal the input's module_type, name must equal the input's name, and site is matched
	 * against the given sites. Missing input keys become empty strings through optString. A failed
	 * call returns null, so callers must handle null as well as an empty array.
	 */
	public JSONObject[] getListBasedOnModuleTypeNameAndEntityBySites(JSONObject inputObject, ArrayList sites, String entity) throws Exception {
		JSONArray searchCriteriaArr = new JSONArray();
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "module_type");
		searchCriteria.put("value", inputObject.optString("module_type"));
		searchCriteria.put("condition", "is");
		searchCriteria.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria);

		JSONObject searchCriteria1 = new JSONObject();
		searchCriteria1.put("field", "name");
		searchCriteria1.put("value", inputObject.optString("name"));
		searchCriteria1.put("condition", "is");
		searchCriteria1.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria1);

		JSONObject searchCriteria2 = new JSONObject();
		searchCriteria2.put("field", "site");
		// The site criterion uses the plural "values" key and carries the whole site list, unlike
		// the single "value" of the two criteria above.
		searchCriteria2.put("values", sites);
		searchCriteria2.put("condition", "is");
		searchCriteria2.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria2);

		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName(entity), searchCriteriaArr).buildAndInvoke();
		if (result.isAPICallSuccessfull()) {
			return (JSONObject[]) result.getOutputData();
		}

		return null;

	}
	
	/*
		NOTE: Handled only Request Module
		Use this method as the base for other modules
	 */
	public void validateRuleInputForCopySites(JSONObject inputData,String siteId) throws Exception{
		// Prepares a rule, in place, for copying to siteId. It removes ids from each action and
		// its nested sub-actions. It also drops field-update entries whose value fails validation
		// against field metadata narrowed to the target site. The input must be a WFRuleBean, or
		// the cast throws.
		WFRuleBean ruleBean = (WFRuleBean) inputData;
		JSONArray actions = ruleBean.getActions();
		if (actions != null && actions.length() > 0) {

			String refEntityName = null;
			// The validator is chosen from the entity referenced by the actions field of
			// request_business_rule.
			Field actionField = EntityFields.getFieldByName(Entity.getByName("request_business_rule"),"actions");
			refEntityName = actionField.getRefEntityName();

			WFActionValidator validator = (WFActionValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName(refEntityName));
			// With no validator, or no workflow meta details on the current API request, nothing
			// is changed, ids included.
			if (validator != null) {

					APIRequest apiRequest = APIContext.getAPIRequest();
					WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);

					if (details != null) {

						//getFieldsMeta JSONObject
						JSONObject searchField = new JSONObject();
						// One searchField object is embedded in listInfo, so later changes to
						// searchField also change what listInfo prints.
						searchField.put("field","site");
						searchField.put("value",siteId);
						searchField.put("condition", "is");
						searchField.put("logical_operator","and");

						JSONObject listInfo = new JSONObject();
						listInfo.put("list_info",new JSONObject().put("search_criteria",searchField));

						// The FIELD_UPDATE meta output maps top-level field names to metadata
						// objects. It is edited in place here and then passed, entry by entry, to
						// the validator below.
						WorkFlowMetaHolder meta = details.getActionMetaDetails().get(WorkFlowConfig.ActionType.FIELD_UPDATE);
						JSONObject fieldObject = (JSONObject) meta.getMetaOutput();

						if (fieldObject != null) {

							if (fieldObject.has("group")) {
								JSONObject o1 = fieldObject.optJSONObject("group");
								// Appends the site filter to the group lookup href as an
								// input_data query parameter, e.g.
								// "<href>?input_data={"list_info":{"search_criteria":{...}}}".
								String href = o1.getString("href") + "?input_data=" + listInfo;
								o1.put("href",href);
							}

							if (fieldObject.has("department")) {
								JSONObject o1 = fieldObject.optJSONObject("department");
								String href = o1.getString("href") + "?input_data=" + listInfo;
								o1.put("href",href);
							}

							if (fieldObject.has("technician")) {
								// The filter field changes to associated_sites only now, after the
								// group and department hrefs were built as strings. Only the
								// technician href carries associated_sites; the other two keep
								// "site".
								searchField.put("field", "associated_sites");
								JSONObject o1 = fieldObject.optJSONObject("technician");
								String href = o1.getString("href") + "?input_data=" + listInfo;
								o1.put("href",href);
							}
						}

						// Each action loses id and module. Its script, negate and custom-function
						// sub-objects lose id, and its notification sub-object loses both id and
						// action_id.
						for (int i =0; i < actions.length(); i++) {
							WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
							actionBean.remove("id");
							actionBean.remove("module");

							if (actionBean.getScriptAction() != null) {
								JSONObject scriptAction = actionBean.getScriptAction();
								scriptAction.remove("id");
							}

							if (actionBean.getNegateAction() != null) {
								JSONObject negateAction = actionBean.getNegateAction();
								negateAction.remove("id");
							}

							if (actionBean.getCustomFunctionAction() != null) {
								JSONObject cfAction = actionBean.getCustomFunctionAction();
								cfAction.remove("id");
							}

							if (actionBean.getNotificationAction() != null) {
								WFNotificationBean notifyActionBean = actionBean.getNotificationAction();
								notifyActionBean.remove("id");
								notifyActionBean.remove("action_id");
							}

							if (actionBean.getFieldUpdateActions() != null) {
								JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
								Entity requestEntity = Entity.getByName("request");
								ArrayList<Integer> toBeDeletedActionIndexes = new ArrayList<Integer>();
								// Each field update loses action and id. Its value is then
								// validated against the request entity and the meta entry for the
								// first dotted part of its name, so "udf_fields.x" uses the
								// "udf_fields" entry. Any exception marks the index for removal
								// instead of failing the copy, including a missing meta entry or a
								// null meta object.
								for (int j = 0; j < fieldActionsArr.length(); j++) {
									EntityBeanObject fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
									fieldActionBean.remove("action");
									fieldActionBean.remove("id");
									String fieldName = fieldActionBean.getString("name");

									// The resolved field may be null for an unknown name; it is
									// passed to the validator as-is.
									Field f = APIFrameworkUtil.getFieldForXPath(requestEntity,fieldName);

									try {
										validator.validateFieldValue(fieldName, requestEntity,fieldActionBean.get("value"),f,fieldObject.getJSONObject(fieldName.split("\\.")[0]),null);
									} catch (Exception e) {
										toBeDeletedActionIndexes.add(j);
									}
								}

								if (toBeDeletedActionIndexes.size() > 0) {
									// Remove from the end so that the remaining indexes stay valid
									for (int j = fieldActionsArr.length() - 1; j >= 0; j--) {
										// For example, indexes [0, 2] on a three-element array:
										// j=2 is removed, j=1 is kept, j=0 is removed, which
										// leaves only the element first at index 1.
										if (toBeDeletedActionIndexes.contains(j)) {
											fieldActionsArr.remove(j);
										}
									}
								}
							}
						}
					}
				}
		}
	}
	
	/**
	 *
	 * @param resultJSON
	 * @param operation
	 * @return void
	 * @throws Exception
	 */
	public void populateSystemLogForWFGroup(EntityBeanObject resultJSON,EntityOperation operation, Map<String, FieldDiff> fieldDiff, String groupType)
			throws Exception {

		// Builds one readable line for a group add, update or delete and logs it under the Admin
		// category as "<groupType> Group". For any other operation the message stays empty.
		StringBuffer resultStr = new StringBuffer();

		if(operation.equals(EntityOperation.ADD))
		{
			resultStr.append("New "+groupType+" Group Created. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			resultStr.append(", Description - "+resultJSON.optString("description"));
			// The site part is added only when site holds a JSON object. For a JSON null or
			// non-object value optJSONObject returns null, and JSONObject.NULL.equals(null) is
			// true, so the part is skipped.
			if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
			{
				JSONObject siteJson = resultJSON.optJSONObject("site");
				resultStr.append(", Site - "+siteJson.optString("name") + " (id - "+ siteJson.optString("id")+ ")");
			}
			// module_type "incident_request" prints Incident; any other non-empty value prints
			// Service.
			if(resultJSON.has("module_type")&&!resultJSON.optString("module_type").equals("")&&resultJSON.optString("module_type")!=null)
			{
				resultStr.append(", Type - ");
				resultStr.append("incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service");
			}
		}
		else if(operation.equals(EntityOperation.UPDATE))
		{
			resultStr.append(groupType+" Group Updated. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			// An update logs the id, then name and description only for keys present in fieldDiff.
			// A null fieldDiff logs the id alone.
			if(fieldDiff!=null)
			{
				if(fieldDiff.containsKey("name"))
				{
					resultStr.append(", Name - "+resultJSON.optString("name")+" ");

				}
				if(fieldDiff.containsKey("description"))
				{					resultStr.append(", Description - "+resultJSON.optString("description"));
				}
			}
		}

		else if(operation.equals(EntityOperation.DELETE))
		{
			resultStr.append(groupType+" Group Deleted. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site")))
			{
				JSONObject siteJson = resultJSON.optJSONObject("site");
				resultStr.append("Site - "+siteJson.optString("name")+ " (id - "+siteJson.optString("id")+") ");
			}
			if(resultJSON.has("module_type")&&!resultJSON.optString("module_type").equals("")&&resultJSON.optString("module_type")!=null)
			{
				resultStr.append("Module type - ");
				resultStr.append("incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service");
			}
		}
		// When the current API request carries a true isFromCopySite transient value, the entry is
		// attributed to the system user. Otherwise populateSystemLog is called without a user
		// argument.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			Boolean isFromCopySite = (Boolean)apiRequest.getTransientValue("isFromCopySite");
			if(isFromCopySite != null){
				if(isFromCopySite){
					ServiceDeskUtil.getInstance().populateSystemLog("Admin",groupType+" Group",resultStr.toString(),"",2,(int)EntitySysLogger.OPERATION_MAP.get(operation),HdServiceDeskUtil.getInstance().getSystemUser());
					return;
				}
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",groupType+" Group",resultStr.toString(),"",2,(int)EntitySysLogger.OPERATION_MAP.get(operation));
	}
	
	/**
	 *
	 * @param resultJSON
	 * @param operation
	 * @param fieldDiff
	 * @param ruleType
	 * @throws Exception
	 */
	public void populateSystemLogForWFRule(EntityBeanObject resultJSON,EntityOperation operation, Map<String, FieldDiff> fieldDiff, String ruleType)
			throws Exception {

		// Builds the log line for a rule add, delete or update and writes it under the Admin
		// category with ruleType as its subject. Other operations give an empty message.
		StringBuffer resultStr = new StringBuffer();

		if(operation.equals(EntityOperation.ADD))
		{
			resultStr.append("New "+ruleType+" Created");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			resultStr.append(", Description - "+resultJSON.optString("description"));
			resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));

			if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
			{
				resultStr.append(", Group "+" - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
			}
			if(resultJSON.has("module_type")&&!resultJSON.optString("module_type").equals("")&&resultJSON.optString("module_type")!=null)
			{
				resultStr.append("Module type - ");
				resultStr.append("incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service");
			}

			// An added rule must carry an events array, since length() is called on it directly.
			// Each event's display_name is appended followed by a space, so events A and B give "A
			// B ".
			JSONArray events = resultJSON.optJSONArray("events");
			resultStr.append(", Execute During" + " - ");
			for(int i=0;i<events.length();i++)
				resultStr.append(events.optJSONObject(i).opt("display_name")+" ");

			// These three flags are printed with optString, so a missing key prints as empty text.
			resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
			resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
			resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));
		}
		else if(operation.equals(EntityOperation.DELETE))
		{
			resultStr.append(ruleType+" Deleted. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
			{
				resultStr.append(", Group "+" - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
			}
		}
		else if(operation.equals(EntityOperation.UPDATE))
		{
			resultStr.append(ruleType+" Updated. ");
			resultStr.append("Id - "+resultJSON.optString("id"));

			if(fieldDiff!=null)
			{
				if(fieldDiff.containsKey("name"))
				{
					resultStr.append(", Name - "+resultJSON.optString("name"));

				}
				if(fieldDiff.containsKey("description"))
				{
					resultStr.append(", Description - "+resultJSON.optString("description"));
				}
				if(fieldDiff.containsKey("is_enabled"))
				{
					resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));
				}
				// On update, group is logged only when it is in fieldDiff and the result still
				// holds it as a JSON object.
				if(fieldDiff.containsKey("group") && resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group")))
				{
					resultStr.append(", Group "+" - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
				}
				if(fieldDiff.containsKey("events"))
				{
					JSONArray events = resultJSON.optJSONArray("events");
					resultStr.append(", Execute During" + " - ");
					for(int i=0;i<events.length();i++)
						resultStr.append(events.optJSONObject(i).opt("display_name")+" ");
				}
				if(fieldDiff.containsKey("cascade_to_next_group"))
				{
					resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
				}
				if(fieldDiff.containsKey("execute_on_first_match"))
				{
					resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
				}
				if(fieldDiff.containsKey("is_cascade"))
				{
					resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));
				}
			}
		}

		// Copy-site detection here reads the rule transient object, not the isFromCopySite
		// transient value that the group logger checks.
		WFRuleTransientObject ruleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(ruleTransientObject != null && ruleTransientObject.getIsFromCopySite()){
			//System logs
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",ruleType,resultStr.toString(),"",2,(int)EntitySysLogger.OPERATION_MAP.get(operation),HdServiceDeskUtil.getInstance().getSystemUser());
		}else{
			//System logs
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",ruleType,resultStr.toString(),"",2,(int)EntitySysLogger.OPERATION_MAP.get(operation));
		}

	}

	/**
	 * Returns a new list on every call. ola_due_by_time joins only while the OLA flag is set. For
	 * an MSP or SCP setup account is added. An SCP license also adds subaccount and product and
	 * removes six fields: department, site, primary_asset, service_cost, total_cost and
	 * on_behalf_of.
	 */
	public static ArrayList<String> getFieldsSupportedForNotification() throws Exception {

		ArrayList<String> fields = new ArrayList<String>();

		fields.add("id");
		fields.add("subject");
		fields.add("description");
		fields.add("impact_details");
		fields.add("content");
		fields.add("time_elapsed");
		fields.add("email_ids_to_notify");
		fields.add("closure_code");
		fields.add("closure_comments");
		fields.add("impact");
		fields.add("status");
		fields.add("requester");
		fields.add("created_by");
		fields.add("created_time");
		fields.add("responded_time");
		fields.add("due_by_time");
		fields.add("completed_time");
		fields.add("mode");
		fields.add("sla");
		fields.add("department");
		fields.add("site");
		fields.add("template");
		fields.add("first_response_due_by_time");
		fields.add("service_category");
		fields.add("resolved_time");
		fields.add("last_updated_time");
		fields.add("is_overdue");
		fields.add("is_first_response_overdue");
		fields.add("is_fcr");
		fields.add("approval_status");
		fields.add("group");
		fields.add("technician");
		fields.add("priority");
		fields.add("level");
		fields.add("category");
		fields.add("subcategory");
		fields.add("item");
		fields.add("urgency");
		fields.add("request_type");
		fields.add("primary_asset");
		fields.add("has_notes");
		fields.add("has_linked_requests");
		fields.add("has_dependency");
		fields.add("is_reopened");
		fields.add("editor");
		fields.add("on_behalf_of");
		fields.add("is_shared");

		fields.add("service_cost");
		fields.add("total_cost");

		//if OLA enabled
		if(FeatureConfigurator.IS_OLA_ENABLED)
		{
			fields.add("ola_due_by_time");
		}

		fields.add("scheduled_start_time");
		fields.add("scheduled_end_time");

		if(ServiceDeskUtil.isMSPOrSCP()) {
			fields.add("account");
			if(ServiceDeskUtil.isSCPLicense()) {

				//SCP based addition
				fields.add("subaccount");
				fields.add("product");
				fields.remove("department");
				fields.remove("site");
				fields.remove("primary_asset");
				fields.remove("service_cost");
				fields.remove("total_cost");
				fields.remove("on_behalf_of");
			}
		}

		return fields;
	}

    /**
     * Gets the display value of field value to be shown in the Business Rules list page
     * If the field's display value is not defined by the user or data not available , set JSONObject.NULL as the value
     * This can be overridden for specific cases
	 *
	 * @param field
	 * @param inputFieldName
	 * @param fieldValue
	 * @return
	 * @throws Exception
	 */
	@Override
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception
    {
        // A resources field names its question in a dotted path. The question part is the second
        // token when the path starts with resources, otherwise the third, as in an old. or new.
        // prefix. That part splits on underscores: index 1 is the answer kind and index 2 the
        // question id. For example, "new.resources.q_select_42" gives kind "select" and question
        // 42.
        if("resources".equals(field.getName())) {
            try {
                String tokens[] = inputFieldName.split("\\.");
                String[] questionKeys = null;
                if("resources".equals(tokens[0])) {
                    questionKeys = tokens[1].split("_");
                }
                else {
                    questionKeys = tokens[2].split("_");
                }
                
                // Text answers have no option to resolve and are returned unchanged.
                if("text".equals(questionKeys[1])) {
                    return fieldValue;
                }

                JSONObject criteriaObject = null;
                // Other answers arrive as a JSONObject or as its JSON string. An object without an
                // id is returned as parsed.
                if (fieldValue instanceof JSONObject) {
                    criteriaObject = (JSONObject) fieldValue;
                }
                else {
                    criteriaObject = new JSONObject((String) fieldValue);
                }
                if (!(criteriaObject.has("id"))) {
                    return criteriaObject;
                }
                
                String questionIdStr = questionKeys[2];
                Long questionId = Long.valueOf(questionIdStr);
                Long optionId = criteriaObject.getLong("id");
                
                JSONObject optionData = null;
                try {
                    // Resolves the option by question and option id. If that lookup throws, the
                    // result is a placeholder whose name is the localized removed-field label in
                    // parentheses.
                    optionData = ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    optionData = new JSONObject().put("name","("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                }
                return optionData;
            } catch(Exception e) {
                e.printStackTrace();
                return fieldValue;
            }
        }
		// Date and date-time values are returned as their string form without asking the parent.
		// Null or JSON null becomes JSONObject.NULL, so 1500 returns "1500".
		if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
			return (fieldValue == null || JSONObject.NULL.equals(fieldValue)) ? JSONObject.NULL : String.valueOf(fieldValue);
		}

        //checked siteBasedFields
        Object returnValue = super.getDisplayValueForRule(field,inputFieldName,fieldValue);
        WFRuleTransientObject wfruleTransObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(wfruleTransObj == null)
		{
			return returnValue; //This is because if the action alone copied to site other than set of other apis comes, so transiet object set of BR will null
		}
        // The module type and site stored on the rule transient object decide whether the parent's
        // display value is kept or replaced by the removed placeholder.
        String moduleType = wfruleTransObj.getRuleModuleType();
		if(moduleType!=null) {
			// The site check covers only incident and service request business rules, and only the
			// fields group, site, department and technician. sla is checked for incident rules
			// alone.
			if (("incident_request_business_rules".equals(moduleType) || "service_request_business_rules".equals(moduleType))
					&& ("group".equals(field.getName()) || "site".equals(field.getName()) || (("incident_request_business_rules".equals(moduleType)) && "sla".equals(field.getName())) || "department".equals(field.getName()) || "technician".equals(field.getName()))) {

				Long siteId = wfruleTransObj.getBRSiteId();

				Object removedStringObject = new JSONObject().put("name","("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");

				// The check is skipped when the parent gave nothing or already returned the
				// removed placeholder; the placeholder is recognised by comparing string forms.
				if (returnValue != null && !JSONObject.NULL.equals(returnValue) && !removedStringObject.toString().equals(returnValue.toString())) {
     				Boolean notAvailableInThisSite = false;
					// A value written as a $(...) placeholder is not resolved, so
					// notAvailableInThisSite stays false and the display value is kept.
					if (!fieldValue.toString().startsWith("$(") || !fieldValue.toString().endsWith(")")) {
						// The parent's value is assumed to be a JSONObject with a name; the name
						// is the key for the group and sla lookups.
						String displayName = ((JSONObject) returnValue).getString("name");
						switch (field.getName()) {
							case "group":
								// A group counts as missing when its queue id for this name in the
								// rule's site is null, "-1" or "null".
								String groupId = QueueUtil.getInstance().getQueueID(displayName, siteId);
								if (groupId == null || "-1".equals(groupId) || "null".equals(groupId)) {
									notAvailableInThisSite = true;
								}
								break;
							case "department":
								Long deptSiteId = null;
								JSONObject returnObject = ((JSONObject) returnValue);
								// The department's site comes from the returned object's site.id,
								// else from the department id. The department is available when
								// its site equals the rule site (both null counts), or when the
								// site that getReferedSiteID reports equals the rule site (both
								// null counts). Example: department site 3, rule site 7, referred
								// site 7 is available.
								if (returnObject.has("site") && !JSONObject.NULL.equals(returnObject.optJSONObject("site")) && returnObject.optJSONObject("site").has("id") && returnObject.optJSONObject("site").optString("id") != null) {
									deptSiteId = Long.parseLong(returnObject.optJSONObject("site").optString("id"));
								}
								if (deptSiteId == null && returnObject.has("id") && returnObject.optString("id") != null) {
									deptSiteId = AssetUtil.getInstance().getSiteDepartment(Long.parseLong(returnObject.optString("id")));
								}
								Long referDeptSite = ServiceDeskUtil.getInstance().getReferedSiteID(deptSiteId, 5);
								if (!((deptSiteId == null && siteId == null) || (deptSiteId != null && siteId != null && deptSiteId.equals(siteId)) || (siteId == null && referDeptSite == null) || (siteId != null && referDeptSite != null && siteId.equals(referDeptSite)))) {
									notAvailableInThisSite = true;
								}
								break;
							case "sla":
								// An sla is missing when no SLA with that display name exists for
								// the rule's site.
								Long slaId = AdminOperationalUtil.getInstance().getSLAId(displayName, siteId);
								if (slaId == null) {
									notAvailableInThisSite = true;
								}
								break;
							case "technician":
								// The raw value, parsed as a long, must be a key of the site's
								// technician map; a non-numeric value throws out of the method.
								Map siteToTechMap = ServiceDeskUtil.getInstance().getTechniciansForSite(siteId);
								if (!siteToTechMap.containsKey(Long.parseLong(fieldValue.toString()))) {
									notAvailableInThisSite = true;
								}
								break;
							case "site":
								// The raw value must appear in the site list returned for the
								// rule's site; list.contains compares with equals, so value and
								// list elements must be of the same type.
								ArrayList list = SiteUtil.getInstance().getSitesForConfig(5, "refer", siteId);
								if (list == null || !list.contains(fieldValue)) {
									notAvailableInThisSite = true;
								}
								break;
							default:
								notAvailableInThisSite = true;
								break;
						}
					}
					// Replaces the display value with the removed placeholder so the list shows
					// the entry as unavailable in this site.
					if (notAvailableInThisSite) {
						return removedStringObject;

					}
				}
			}
		}
        return returnValue;
    }

	/**
	 * Deletes the corresponding Notification Template
	 * @param entityJSON
	 * @throws Exception
	 */
	public void deleteBRNotificationTemplates(EntityBeanObject entityJSON) throws Exception {

		// For a notification action, deletes its template through the internal delete API once no
		// WFNotificationAction row references it any more. Non-notification actions, actions with
		// no template id, and every failure end quietly, at most with a log line.
		try {
			WFActionBean actionBean = (WFActionBean) entityJSON;
			WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());

			if (actionBean == null || !WorkFlowConfig.ActionType.NOTIFICATION.equals(actType)) {
				return;
			}

			WFNotificationBean notification = actionBean.getNotificationAction();
			if (notification.getNotificationTemplateID() == null) {
				return;
			}
			Long templateId = notification.getNotificationTemplateID();
			Criteria templateCrit = new Criteria(Column.getColumn("WFNotificationAction", "NOTIFICATIONCONTENTID"), templateId, 0);
			DataObject notifTemplateDO = DataAccessUtil.getInstance().get("WFNotificationAction", templateCrit);
			// The query also matches the row of the action being deleted. The template is removed
			// only when the caller deletes that action row before this call; otherwise the
			// template is kept.
			if (notifTemplateDO == null || !notifTemplateDO.containsTable("WFNotificationAction")) {
				//no more BR review actions using this template
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("notification_template"),templateId).buildAndInvoke();
				// A failed delete logs the API error messages and returns without throwing.
				if (!result.isAPICallSuccessfull()) {
					logger.log(Level.INFO, "Error ocurred while deleting notification template : {0}", result.getApiResult().er.getMessages());
					return;
				}
				logger.log(Level.INFO, "Notification template :{0} deleted successfully", new Object[]{templateId});
			}
			return;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while deleting notification template");
			e.printStackTrace();
			return;
		}
	}
	

	/**
	 * Removes current_user and current_scheduled_timer from diff.new before external actions see
	 * it. Needs an API request in APIContext, since its DIFF_DATA_FOR_OLD_IMPL transient value is
	 * read directly.
	 */
	@Override
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
		if(diffJSON!=null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_user")){
			diffJSON.getJSONObject("new").remove("current_user");
		}
		if(diffJSON!=null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_scheduled_timer")){
			diffJSON.getJSONObject("new").remove("current_scheduled_timer");
		}
		// This is used when we have to forcefully set the diff data, used in existing impl customer created BR to support backward compatility with Old JSON support
		JSONObject diff = (JSONObject) APIContext.getAPIRequest().getTransientValue("DIFF_DATA_FOR_OLD_IMPL");
		if(diff!=null)
		{
			// An override holding both new and old replaces just those two keys. Any other
			// override copies each of its top-level keys over diffJSON, replacing values with the
			// same key.
			if(diff.has("new")&&diff.has("old"))
			{
				diffJSON.put("new", diff.get("new"));
				diffJSON.put("old", diff.get("old"));
			}
			else
			{
				diff.keys().forEachRemaining(key -> diffJSON.put(key, diff.get(key)));
			}

		}
		super.modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
	}

	/**
	 * Reads the trashed flag from the new entity object, which must be a WorkOrder; with no new
	 * object the answer is false.
	 */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception {
		if (bindings.getNewEntityObject() != null) {
			return ((WorkOrder) bindings.getNewEntityObject()).getIsTrashed();
		}

		return false;
	}

	/**
	 * Throws SDPAPIException 4001 naming notification_action.notification_template when no
	 * NotificationContent row has the given id; otherwise returns normally.
	 */
	public void validateRequestBRNotificationTemplate(Long templateId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, 0);
		sql.setCriteria(Dynacrit);

		DataObject notificationDO = DataAccessUtil.getInstance().get(sql);

		if (notificationDO == null || notificationDO.isEmpty()) {

			throw new SDPAPIException(4001, "notification_action.notification_template"); //No I18N

		}
	}
	
	/**
	 * Only the given fields that refer to the user or technician entity are transformed
	 * @param entity
	 * @param entityBeanObject
	 * @param userGivenFields
	 * @throws Exception
	 */
	@Override
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception
	{
		// Keeps only the given fields whose resolved field references the user or technician
		// entity, and calls the parent only when at least one remains. Names that resolve to no
		// field are dropped, and all other fields stay untransformed.
		List<String> userGivenFieldsForUserEntity = new ArrayList<>();
		for(String fieldName : userGivenFields)
		{
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
			if(field!=null &&field.getRefEntity()!=null && (field.getRefEntity().getName().equals("user") || field.getRefEntity().getName().equals("technician")))
			{
				userGivenFieldsForUserEntity.add(fieldName);
			}
		}
		if(!userGivenFieldsForUserEntity.isEmpty())
		{
			super.transformPartialDataInJSON(entity, entityBeanObject, userGivenFieldsForUserEntity);
		}
	}
	
	// Runs external action jobs that were scheduled by the old scheduler
	public void executeOldExternalActionFromJob(Long woID, JSONObject jobInputJSONObject)
	{
		// Set from createAndPushNewAPIRequestToAPIContext. The finally block removes the context
		// request only when this call pushed it, and leaves a request pushed by someone else in
		// place.
		boolean isAPIRequestCreated = false;
		try {
			logger.log(Level.INFO,"Processing old external action Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
			String executorClass = jobInputJSONObject.optString("executorClass");
			String executorType = jobInputJSONObject.optString("EXECUTORTYPE");

			Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			JSONObject entityJSONObject;
			JSONObject diffJSONObject;
			JSONObject oldJSONObject;
			// Job input either names a JSON file holding request, diff, old_data and an optional
			// LOGIN_USER_ID, or carries data, diff and old_data inline. Inline jobs always run as
			// the system user.
			if (jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
				JSONObject completeJSONObject = new FileReaderUtil().getFileAsJsonObject(jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH")); //No I18N
				entityJSONObject = completeJSONObject.optJSONObject("request");
				diffJSONObject = completeJSONObject.optJSONObject("diff");
				oldJSONObject = completeJSONObject.optJSONObject("old_data");
				if (completeJSONObject.has("LOGIN_USER_ID")) {
					loginUserID = new Long(completeJSONObject.get("LOGIN_USER_ID").toString());
				}
			} else {
				entityJSONObject = jobInputJSONObject.optJSONObject("data");
				diffJSONObject = jobInputJSONObject.optJSONObject("diff");
				oldJSONObject = jobInputJSONObject.optJSONObject("old_data");
			}

			// Executor type "script" or "custom_function", ignoring case, selects that action
			// type; anything else, including an empty value, runs a Java class.
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.EXECUTE_CLASS;

			if ("script".equalsIgnoreCase(executorType)) {
				actionType = WorkFlowConfig.ActionType.SCRIPT;
			} else if ("custom_function".equalsIgnoreCase(executorType)) {
				actionType = WorkFlowConfig.ActionType.CUSTOM_FUNCTION;
			}

			String actionName = "External action";
			if (jobInputJSONObject.has("actionName")) {
				actionName = jobInputJSONObject.optString("actionName");
			}
			ExternalActionDispatcher.ExternalActionDetail externalActionDetail = new ExternalActionDispatcher.ExternalActionDetail("request", actionType, RequestExternalActionDispatcher.class);

			switch (actionType) {
				case CUSTOM_FUNCTION:
					// The custom function id comes from the job and is 0 when the key is missing,
					// because optLong is used.
					externalActionDetail.setCustomFunctionActionDetail(-1L, actionName, "wfexternalaction", jobInputJSONObject.optLong("custom_function_id"));
					break;
				case SCRIPT:
					externalActionDetail.setScriptActionDetail(-1L, actionName, "wfexternalaction", executorClass);
					break;
				case EXECUTE_CLASS:
					externalActionDetail.setJavaClassActionDetail(-1L, actionName, "wfexternalaction", executorClass);
					break;
			}

			Entity entity = Entity.getByName("request");
			EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity);
			newBean.merge(entityJSONObject);
			EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(entity);
			// Without old data the old bean is a clone of the new one, so old and new hold the
			// same values.
			if (oldJSONObject != null) {
				oldBean.merge(oldJSONObject);
			} else {
				oldBean = (EntityBeanObject) newBean.clone();
			}
			EntityDOHolder entityHolder = new RequestDOHolder(entity, oldBean, newBean);

			// Must run before the diff override is stored, because setTransientValue writes to the
			// context request that this call may have just created.
			isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(entity, newBean);

			// This is used when we have to forcefully set the diff data, used in existing imp customer created BR to support backward compatility with Old JSON support
			if(diffJSONObject!=null)
			{
				APIContext.getAPIRequest().setTransientValue("DIFF_DATA_FOR_OLD_IMPL", diffJSONObject);
			}

			// If life cycle job happens, additional info is set in this json
			WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
			JSONObject actionInfo = new JSONObject();
			// Only an ACTION_INFO_JSON with OPERATION_INVOKE "life_cycle" switches the type to
			// LIFE_CYCLE and copies rule, transition and life-cycle id and name. If any of
			// subActionName, EXECUTED_TRANSITION_NAME, ACTION_ID or actionName is missing, get()
			// throws and the outer catch abandons the job.
			if (jobInputJSONObject.has("ACTION_INFO_JSON")){
				JSONObject actionInfoJSON = jobInputJSONObject.getJSONObject("ACTION_INFO_JSON");
				String operationInvoked = actionInfoJSON.optString("OPERATION_INVOKE");
				if (operationInvoked != null && operationInvoked.equals("life_cycle")) {
					actionInfo.put("OPERATION_INVOKE", operationInvoked);
					actionInfo.put("EXECUTED_RULE_NAME", actionInfoJSON.get("subActionName"));
					actionInfo.put("EXECUTED_TRANSITION_NAME", actionInfoJSON.get("EXECUTED_TRANSITION_NAME"));
					actionInfo.put("life_cycle", new JSONObject().put("id", actionInfoJSON.get("ACTION_ID")).put("name", actionInfoJSON.get("actionName")));
					workFlowType = WorkFlowConfig.WorkFlowType.LIFE_CYCLE;
				}
			}

			// Optional.get throws NoSuchElementException when no config exists for this workflow
			// type; the outer catch logs it.
			WorkFlowConfig entityRuleConfig = WorkFlowConfig.getWorkflowConf("request", workFlowType).get();


			// Registers every POST_DB return operation with its dispatcher class name, once under
			// its name and again under its alias when it has one.
			for (WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : entityRuleConfig.getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {
				externalActionDetail.addReturnOperationDetail(returnOperationType.name(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB).getName());
				if (returnOperationType.hasAlias()) {
					externalActionDetail.addReturnOperationDetail(returnOperationType.getAlias(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB).getName());
				}
			}
			// old jobs pass the operation in the older format, add or update
			EntityOperation operation = EntityOperation.ADD.toString().equalsIgnoreCase(jobInputJSONObject.optString("OPERATION_TYPE"))? EntityOperation.ADD : EntityOperation.UPDATE;
			// OPERATION_TYPE gives ADD only when it equals ADD ignoring case; any other value,
			// including a missing one, is treated as UPDATE. Scheduling is turned off on the
			// detail before it fires.
			externalActionDetail.setExecuteInSchedule(false);
			// The replay runs as a POST_DB invocation with a null first argument and persists
			// history through a request history object.
			WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityHolder, workFlowType, entityRuleConfig);
			workFlowExecutionIO.baseEntityName = "request";
			workFlowExecutionIO.entityID = woID;
			workFlowExecutionIO.entityOperation = operation;
			workFlowExecutionIO.loginUserID = loginUserID;
			workFlowExecutionIO.persistHistory = true;
			workFlowExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());

			// Operation info is attached only for life-cycle jobs, with actionInfo wrapped under
			// ACTION_INFO_JSON.
			if(!actionInfo.isEmpty()) {
				WorkFlowOperationInfo woInfo = new WorkFlowOperationInfo(woID, "request", operation);
				woInfo.setWorkFlowAdditionalInfo(new JSONObject().put("ACTION_INFO_JSON", actionInfo));
				workFlowExecutionIO.setWorkFlowOperationInfo(woInfo);
			}
			externalActionDetail.fire(workFlowExecutionIO);
			logger.log(Level.INFO,"Completed old external action Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to process external action from job scheduler which was created before migration");
			e.printStackTrace();
		}
		finally {
			if(isAPIRequestCreated) {
				APIContext.removeAPIRequest();
			}
		}
	}

	public void executeOldBRNotificationFromJob(Long woID, JSONObject jobInputJSONObject)
	{
		boolean isAPIRequestCreated = false;
		// Read before the try so the catch block can name the notification in its log message.
		String notifType = jobInputJSONObject.optString("NOTIFY_TYPE");
		try {

			// optLong makes a missing BR_ID 0 and optString makes missing mode and content type
			// empty strings.
			Long ruleID = jobInputJSONObject.optLong("BR_ID");
			String mode = jobInputJSONObject.optString("NOTIFY_MODE");
			String contentType = jobInputJSONObject.optString("NOTIFY_CONTENT_TYPE");

			logger.log(Level.INFO,"Processing old BR notification Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
			// For getting notification values
			DataObject notifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);

			if(notifContentDO != null){
				// Recipients come from the content's ESCALATETOID, resolved for the given mode.
				// Their addresses are joined with commas in the hashtable's enumeration order, so
				// two users give "x,y". With no users the address stays null.
				Long escToID = (Long)notifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
				if(escToID!=null){
					String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
					String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");
					Hashtable userInfoHash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
					Enumeration en = userInfoHash.keys();
					String toAddress = null;
					while (en.hasMoreElements()) {
						Long temp = (Long) en.nextElement();
						if (toAddress != null) {
							toAddress = toAddress + "," + (String) userInfoHash.get(temp);
						} else {
							toAddress = (String) userInfoHash.get(temp);
						}
					}

					// "SMS", ignoring case, selects SMS; every other mode, including an empty one,
					// sends e-mail.
					WorkFlowConfig.NotificationModeType notifyMode = mode.equalsIgnoreCase("SMS") ? WorkFlowConfig.NotificationModeType.SMS : WorkFlowConfig.NotificationModeType.E_MAIL;

					WorkFlowConfig entityRuleConfig = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.BUSINESS_RULES).get();
					// Loads the current work order and uses a clone as the old state, so old and
					// new match. The run is BUSINESS_RULES at PRE_DB with UPDATE as the operation.
					WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
					EntityDOHolder entityHolder = new RequestDOHolder(Entity.getByName("request"), (JSONObject) bean.clone(), bean);
					WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, entityHolder, WorkFlowConfig.WorkFlowType.BUSINESS_RULES, entityRuleConfig);
					workFlowExecutionIO.baseEntityName = "request";
					workFlowExecutionIO.entityID = woID;
					workFlowExecutionIO.entityOperation = EntityOperation.UPDATE;
					workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
					workFlowExecutionIO.persistHistory = true;
					workFlowExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());
					// The API request is pushed only after the execution IO is built; the finally
					// block removes it only when this call created it.
					isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(Entity.getByName("request"), bean);
					WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail("request", RequestNotificationActionDispatcher.class);
					// The stored subject and content are passed as-is, with the rule id and
					// notification type identifying the action.
					notificationDetail.setNotificationDetails(ruleID, notifType, "WFNotificationAction", notifyMode, null)
							.setNotificationDisplayType(contentType)
							.setToAddress(toAddress)
							.setSubject(title)
							.setContent(desc)
							.setExecuteInSchedule(false)
							.fire(workFlowExecutionIO);
				}
				else
				{
					logger.log(Level.SEVERE, "Unable to get Escalation IDs for " + notifType + ". Unable to send notification for old BR notification");
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Unable to get NotificationDO for "+ notifType + ". Unable to send notification for old BR notification");
			}
			logger.log(Level.INFO,"Completed old BR notification Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception when trying to send old BR notification for notification - " + notifType,e);
			e.printStackTrace();
		}
		finally {
			if(isAPIRequestCreated) {
				APIContext.removeAPIRequest();
			}
		}

	}

	public void executeOldNotificationFromJob(Long woID, JSONObject jobInputJSONObject)
	{
		boolean isAPIRequestCreated = false;
		try {
			logger.log(Level.INFO,"Processing old Notification Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
			Long templateId = jobInputJSONObject.optLong("NOTIFICATION_TEMPLATE_ID");
			String notificationMode = jobInputJSONObject.optString("NOTIFY_MODE");
			JSONArray toUsers = jobInputJSONObject.optJSONArray("TO_USER_LIST");
			// Each of the six recipient arrays becomes a List only when present; a missing one
			// stays null and is passed to the dispatcher as null.
			List toUsersList = null;
			if(toUsers != null) {
				toUsersList = toUsers.toList();
			}
			JSONArray ccUsers = jobInputJSONObject.optJSONArray("CC_USER_LIST");
			List ccUsersList = null;
			if(ccUsers != null) {
				ccUsersList = ccUsers.toList();
			}
			JSONArray toPlaceHolders = jobInputJSONObject.optJSONArray("TO_PLACEHOLDER_LIST");
			List toPlaceHoldersList = null;
			if(toPlaceHolders != null) {
				toPlaceHoldersList = toPlaceHolders.toList();
			}
			JSONArray ccPlaceHolders = jobInputJSONObject.optJSONArray("CC_PLACEHOLDER_LIST");
			List ccPlaceHoldersList = null;
			if(ccPlaceHolders != null) {
				ccPlaceHoldersList = ccPlaceHolders.toList();
			}
			JSONArray toOrgRoles = jobInputJSONObject.optJSONArray("TO_ORGROLES_LIST");
			List toOrgRolesList = null;
			if(toOrgRoles != null) {
				toOrgRolesList = toOrgRoles.toList();
			}
			JSONArray ccOrgRoles = jobInputJSONObject.optJSONArray("CC_ORGROLES_LIST");
			List ccOrgRolesList = null;
			if(ccOrgRoles != null) {
				ccOrgRolesList = ccOrgRoles.toList();
			}

			String actionName = jobInputJSONObject.optString("ACTION_NAME");
			// If life cycle job happens, additional info is set in this json
			WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
			JSONObject actionInfo = new JSONObject();
			if (jobInputJSONObject.has("ACTION_INFO_JSON")){
				// ACTION_INFO_JSON is re-parsed from its string form, so it works whether the job
				// stored it as an object or as a JSON string.
				JSONObject action_json = new JSONObject(jobInputJSONObject.opt("ACTION_INFO_JSON").toString());
				if("life_cycle".equals(action_json.optString("OPERATION_INVOKE"))){
					actionInfo.put("OPERATION_INVOKE", action_json.optString("OPERATION_INVOKE"));
					actionInfo.put("EXECUTED_RULE_NAME", action_json.get("subActionName"));
					actionInfo.put("EXECUTED_TRANSITION_NAME", action_json.get("EXECUTED_TRANSITION_NAME"));
					actionInfo.put("life_cycle", new JSONObject().put("id", action_json.get("ACTION_ID")).put("name", action_json.get("actionName")));
					workFlowType = WorkFlowConfig.WorkFlowType.LIFE_CYCLE;
				}
			}

			WorkFlowConfig.NotificationModeType notifyMode = notificationMode.equalsIgnoreCase("SMS") ? WorkFlowConfig.NotificationModeType.SMS : WorkFlowConfig.NotificationModeType.E_MAIL;

			WorkFlowConfig entityRuleConfig = WorkFlowConfig.getWorkflowConf("request", workFlowType).get();
			WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
			EntityDOHolder entityHolder = new RequestDOHolder(Entity.getByName("request"), (JSONObject) bean.clone(), bean);
			// Unlike the business-rule notification replay, this one runs at POST_DB and may run
			// as a LIFE_CYCLE workflow.
			WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityHolder, workFlowType, entityRuleConfig);
			workFlowExecutionIO.baseEntityName = "request";
			workFlowExecutionIO.entityID = woID;
			workFlowExecutionIO.entityOperation = EntityOperation.UPDATE;
			workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			workFlowExecutionIO.persistHistory = true;
			workFlowExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());
			isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(Entity.getByName("request"), bean);
			if(!actionInfo.isEmpty()) {
				WorkFlowOperationInfo woInfo = new WorkFlowOperationInfo(woID, "request", EntityOperation.UPDATE);
				woInfo.setWorkFlowAdditionalInfo(new JSONObject().put("ACTION_INFO_JSON", actionInfo));
				workFlowExecutionIO.setWorkFlowOperationInfo(woInfo);
			}
			// Content type is text/html only when HTML notifications are enabled; otherwise null
			// is passed.
			String contentType = null;
			if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				contentType = "text/html";
			}
			WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail("request", RequestNotificationActionDispatcher.class);
			// The template id comes from the job and is 0 when missing; ACTION_NAME names the
			// action, empty when absent.
			notificationDetail.setNotificationDetails(-1L, actionName, "WFNotificationAction", notifyMode, templateId)
					.setNotificationDisplayType(contentType)
					.setUserList(toUsersList, ccUsersList)
					.setPlaceHolderList(toPlaceHoldersList, ccPlaceHoldersList)
					.setOrgRolesList(toOrgRolesList, ccOrgRolesList)
					.setExecuteInSchedule(false)
					.fire(workFlowExecutionIO);
			logger.log(Level.INFO,"Completed old Notification Job from DB. WOID : " + woID + ". JobInput : " + jobInputJSONObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Unable to process notification action from job scheduler which was created before migration");
			e.printStackTrace();
		}
		finally {
			if(isAPIRequestCreated) {
				APIContext.removeAPIRequest();
			}
		}
	}

	@Override
	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception
	{
		// The parent's cleanup runs first. The bean is then cast to WorkOrder for date-time
		// handling, so any other bean type throws ClassCastException.
		super.removeInternalFieldsAndModifyJSON(eob);
		// One more transformation to handle time
		WorkOrderAPIUtil.getInstance().handleDateTimeValues((WorkOrder) eob);
	}
	
	/**
	 * Only "service" depends on the service catalog module being enabled; any other value,
	 * including null, is allowed. If the module check throws, the answer is false.
	 */
	public boolean isNotificationForParamIsAllowedForModule(String forParam) {
		try {
			return !("service".equals(forParam)) || ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each stage is written under both a level key and a stage key, so an approved stage of 2
	 * yields approved_level 2 and approved_stage 2. A null stage adds neither key.
	 */
	protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception {
		// set the approved_stage and current_stage to script input json
		if(externalActionExecutorData.approvedStage!=null) {
			sciptInputJSON.put("approved_level", externalActionExecutorData.approvedStage);
			sciptInputJSON.put("approved_stage", externalActionExecutorData.approvedStage);
		}
		if(externalActionExecutorData.currentStage!=null) {
			sciptInputJSON.put("current_level", externalActionExecutorData.currentStage);
			sciptInputJSON.put("current_stage", externalActionExecutorData.currentStage);
		}
	}

	/**
	 * Before the parent prepares the executor, sets the request's UDF load target to "service" so
	 * setDollarVarJSONForField keeps the four service-only fields. With no API request in context
	 * nothing is set.
	 */
	@Override 
	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			woTransObj.setLoadUdfFor("service");
		}
		return super.modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
	}
	
	/**
	 * Needs an API request in APIContext. Approved and current level come from its transient
	 * values, which must be Integer. If the current level is absent and the request has an entity
	 * id, the level column of the current approval level row is used; with no such row it stays
	 * null.
	 */
	protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception{
		externalExecutorData.approvedStage = (Integer)APIContext.getAPIRequest().getTransientValue("approved_level");
		externalExecutorData.currentStage =  (Integer)APIContext.getAPIRequest().getTransientValue("current_level");
		if(externalExecutorData.currentStage==null && APIContext.getAPIRequest().entityId!=null ) {
			Row currentLevelRow =  RequestMLAUtil.getInstance().getCurrentApprovalLevelRow(APIContext.getAPIRequest().entityId);
			if(currentLevelRow != null) {
				externalExecutorData.currentStage =  currentLevelRow.getInt("level");
			}
		}
	}

	/**
	 * Service requests take the SLA id from their service SLA object and other requests from their
	 * own SLA id. With no id, or a null lookup result, the Optional is empty.
	 */
	public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		WorkOrder woBean = (WorkOrder) bean;
		Long slaID = null;
		if (woBean.getIsServiceRequest()) {
			if (woBean.getServiceSLA() != null && woBean.getServiceSLA().getSLA() != null) {
				slaID = woBean.getServiceSLA().getSLA().getId();
			}
		} else {
			slaID = woBean.getSLAId();
		}
		if (slaID != null) {
			return Optional.ofNullable(WorkOrderTimerUtil.getInstance().getSLADetails(slaID, woBean.getSiteID(), "SLA", null, woBean.getIsServiceRequest()));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * A ticket is running when its status is pending and does not stop the clock. Any exception,
	 * including a new object that is not a WorkOrder, answers true.
	 */
	public boolean isTicketInRunningStatus(EntityDOHolder bindings){
		try {
			WorkOrder woBean = (WorkOrder) bindings.getNewEntityObject();
			Long statusID = woBean.getStatusID();
			return (HdServiceDeskUtil.getInstance().getIsPending(statusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusID));
		}catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns a new array. Each top-level criterion is rewritten by modifyDateFieldCriteria
	 * against the entity named by the inherited module field.
	 */
	public JSONArray modifyRuleCriteria(JSONArray ruleCriteria) {
		JSONArray critToRet = new JSONArray();
		for(int i=0; i<ruleCriteria.length(); i++) {
			JSONObject fieldCrit = ruleCriteria.getJSONObject(i);
			critToRet.put(modifyDateFieldCriteria(fieldCrit, Entity.getByName(module)));
		}
		return critToRet;
	}

	/**
	 * Rewrites criteria on date fields in DATE_FIELDS, or on dynamic date fields, into day bounds
	 * in milliseconds using the JVM default time zone. Other criteria are deep-copied. Children
	 * are handled recursively, and any exception returns the input object, children and all.
	 */
	public JSONObject modifyDateFieldCriteria(JSONObject fieldCrit, Entity entity){
		JSONObject toRet;
		try {
			String fieldname = removeParenthesis(fieldCrit.getString("field"));
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldname);
			String condition = fieldCrit.getString("condition");

			if (field != null && FieldType.isDate(field.getFieldType()) && (WorkOrderAPIUtil.DATE_FIELDS.contains(field.getName()) || field.isDynamicField())) {
				Long dateInMillis = null;
				Long dateInMillis2 = null;
				if (fieldCrit.opt("values") != null && fieldCrit.opt("values") instanceof JSONArray) {
					JSONArray values = fieldCrit.optJSONArray("values");
					if (values.opt(0) instanceof JSONObject) {
						JSONObject dateValueObject = values.optJSONObject(0);
						// A first value given as an object whose id is a $(...) placeholder is
						// replaced by that string. Long.valueOf then throws, so the criterion is
						// returned as it now stands, with the placeholder in place of the object.
						if (!(JSONObject.NULL).equals(dateValueObject) && dateValueObject.has("id") && dateValueObject.opt("id") != null && dateValueObject.optString("id").startsWith("$(") && dateValueObject.optString("id").endsWith(")")) {
							values.put(0, dateValueObject.opt("id"));
						}
					}
					// optString returns "" for a missing index, so a one-element array sets only
					// the first bound and leaves the second null.
					if (!values.optString(0).equals("")) {
						dateInMillis = Long.valueOf(values.optString(0));
					}

					if (!values.optString(1).equals("")) {
						dateInMillis2 = Long.valueOf(values.optString(1));
					}
				} else if (fieldCrit.opt("value") != null && !fieldCrit.optString("value").equals("")) {
					dateInMillis = Long.valueOf(fieldCrit.optString("value"));
				}
				// on and not on become between and not between the day's start and end. after and
				// on or before compare against the day's end, before and on or after against its
				// start. A value at noon gives 00:00:00.000 and 23:59:59.999 of that day.
				if (dateInMillis != null && Arrays.asList("on", "not on", "after", "before", "on or after", "on or before").contains(condition)) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					Long startTime = getDayStartTime(dateInMillis, userId);
					Long endTime = getDayEndTime(dateInMillis, userId);
					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));  //No I18N
					modifiedCrit.put("condition", condition);  //No I18N
					if (Arrays.asList("on", "not on").contains(condition)) {
						modifiedCrit.put("condition", "on".equals(condition) ? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());  //No I18N
						modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
					} else if (Arrays.asList("after", "on or before").contains(condition)) {
						modifiedCrit.put("value", endTime);
					} else if (Arrays.asList("before", "on or after").contains(condition)) {
						modifiedCrit.put("value", startTime);
					}
					toRet = modifiedCrit;
				} else if (dateInMillis != null && dateInMillis2 != null && Arrays.asList(Operation.Conditions.BETWEEN.getKey(), Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));  //No I18N
					modifiedCrit.put("condition", condition);  //No I18N
					Long startTime = getDayStartTime(dateInMillis, userId);
					Long endTime = getDayEndTime(dateInMillis2, userId);
					modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
					toRet = modifiedCrit;
				} else {
					// Any other condition, or a missing value, yields a deep copy made by
					// round-tripping through the string form.
					toRet = new JSONObject(fieldCrit.toString());
				}
			} else {
				toRet = new JSONObject(fieldCrit.toString());
			}

			// Children are rebuilt into a new array, so the returned criterion never shares its
			// children with the input.
			if (fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null) {
				JSONArray childCrit = fieldCrit.getJSONArray("children");
				JSONArray childrenToRet = new JSONArray();
				for (int i = 0; i < childCrit.length(); i++) {
					childrenToRet.put(modifyDateFieldCriteria(childCrit.getJSONObject(i), entity));
				}
				toRet.put("children", childrenToRet);
			}
			return toRet;
		} catch(Exception ex){
			return fieldCrit;
		}
	}

	/**
	 * Truncates to midnight of the same calendar day in the JVM default time zone.
	 */
	private static Long getDayStartTime(Long dateInMillis, Long userId) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Moves to the last millisecond of the same calendar day in the JVM default time zone.
	 */
	private static Long getDayEndTime(Long dateInMillis, Long userId) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

	/**
	 * Selectable dynamic fields with LIKE, NOTLIKE, SW or EW conditions are left as written; every
	 * other criterion goes to the parent. Null and JSON null criteria are ignored.
	 */
	@Override
	public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
		if(criteria != null && !JSONObject.NULL.equals(criteria)) {
			String fieldString = criteria.getString("field");
			Field field = getField(WorkFlowRuleUtil.removeParenthesis(fieldString), module, ruleModule);
			String condition = criteria.getString("condition");
			if (field.isDynamicField() && field.isSelectable() && (Operation.Conditions.LIKE.getKey().equals(condition) || Operation.Conditions.NOTLIKE.getKey().equals(condition) || Operation.Conditions.SW.getKey().equals(condition) || Operation.Conditions.EW.getKey().equals(condition))) {
				// Do Nothing
			}
			else{
				super.transformCriteria(criteria, module, ruleModule);
			}
		}
	}
	/**
	 * Any name under resources, bare or with an old. or new. prefix, resolves to the single
	 * resources field, so "old.resources.q_1" gives resources.
	 */
	@Override
	public Field getField(String fieldName, Entity fieldEntity, Entity ruleModule){
		if(fieldName.startsWith("resources.") || fieldName.startsWith("old.resources.") || fieldName.startsWith("new.resources.")){
			return EntityFields.getFieldByName(fieldEntity, "resources");
		}
		return super.getField(fieldName, fieldEntity, ruleModule);
	}

	/**
	 * Without the CommonRequestConfig role for the request's user the answer is false. With it,
	 * only GET requests or actions whose type is sub_rules are allowed.
	 */
	public Boolean checkActionAuthorization(AuthInfo authInfo , EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
		ArrayList<String> actionConfigRoles = new ArrayList<>();
		actionConfigRoles.add("CommonRequestConfig");
		String[] actionConfigRoleArray = actionConfigRoles.toArray(new String[0]);
		if(!HdServiceDeskUtil.getInstance().isUserContainsRole(actionConfigRoleArray, apiRequest.userId, false)) {
			return false;
		} else {
			return  apiRequest.operation == EntityOperation.GET || "sub_rules".equals(actionBean.get("type"));
		}
	}

	public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings){
		// Skip the template mandatory field and closing rule checks for timer updates made by rules
		WorkOrderTransientObject obj = new WorkOrderTransientObject();
		obj.setSkipTemplateMandatoryFieldsCheck(true);
		obj.setSkipCheckForClosingRules(true);
		// A new transient object and map are built on every call; callers find the object under
		// the WORKORDER_TRANSIENT_OBJECT key.
		HashMap transientObj = new HashMap();
		transientObj.put("WORKORDER_TRANSIENT_OBJECT", obj);
		return transientObj;
	}

}
