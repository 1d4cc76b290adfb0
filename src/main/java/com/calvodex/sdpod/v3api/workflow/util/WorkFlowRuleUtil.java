/*
 * Gives each module that has workflows one cached helper, built by reflection from the util class
 * named by the first of its workflow configurations that names one. Instance methods run a
 * module's workflow for a record outside that record's own API call. They build a
 * WorkFlowExecutionIO with bindings, user, history and operation info, push an internal APIRequest
 * onto APIContext when the thread has none, and remove it afterwards. Static helpers read, and
 * often create, the transient objects that rule and workflow code keep on an APIRequest under
 * fixed keys. Other methods build the data, diff and script input of external actions, run queued
 * notification jobs, list dollar variables, shape rule criteria and query timer schedules, with
 * protected hooks that subclasses override.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow helpers of one module: running its workflows for a record, the data external
 * actions get, the dollar variables its notifications offer, and the transient state rule APIs
 * keep on a request. Each module with workflows has one instance, made from the class its
 * configuration names.
 */
public class WorkFlowRuleUtil {

    /**
     * Shared logger of this class; logSevereMessage instead logs under the class of whatever
     * source it is given.
     */
    private static Logger logger = Logger.getLogger(WorkFlowRuleUtil.class.getName());

    /**
     * Key under which the current operation's WorkFlowTransientObject sits in the request's
     * transient values; setInternalEventInTransientObject fills the same key, so its map, once
     * copied onto a request, is what getWorkFlowTransientObjFromAPIRequest finds.
     */
    public static final String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT";

    /**
     * Key of a map from entity id to WorkFlowTransientObject, checked first so each record of a
     * bulk call can have its own object; this class only reads it.
     */
    public static final String WORKFLOW_TRANSIENT_OBJECT_HOLDER = "WORKFLOW_TRANSIENT_OBJECT_HOLDER";

    /**
     * Key of the WFRuleTransientObject that rule add, copy and list calls share within one
     * request.
     */
    public static final String WF_RULE_TRANSIENT_OBJECT = "WF_RULE_TRANSIENT_OBJECT";

    /**
     * Key of the WFActionTransientObject that action validation shares within one request.
     */
    public static final String WF_ACTION_TRANSIENT_OBJECT = "WF_ACTION_TRANSIENT_OBJECT";

    /**
     * Key of the WorkFlowMetaDetails a rule call carries; only setWorkFlowMetaDetailsObject writes
     * it here.
     */
    public static final String WORKFLOW_META_DETAILS = "WORKFLOW_META_DETAILS";

    /**
     * One instance per module name; a concurrent map because getInstance may run on several
     * threads at once.
     */
    private static final Map<String, WorkFlowRuleUtil> INSTANCES = new ConcurrentHashMap<>();

    /** Module ids as stored in WFRule.MODULEID and TimerSchedule.MODULEID. */
    private static final Map<String, Long> MODULE_IDS = new LinkedHashMap<>();

    static {
        // getModuleName scans these entries in insertion order, and the ids are distinct, so each
        // id maps back to one name: getModuleName(3L) gives "change", and getModuleId("task")
        // gives 6.
        MODULE_IDS.put("request", 1L);
        MODULE_IDS.put("problem", 2L);
        MODULE_IDS.put("change", 3L);
        MODULE_IDS.put("release", 4L);
        MODULE_IDS.put("project", 5L);
        MODULE_IDS.put("task", 6L);
    }

    /** The module (entity name) this instance serves. */
    protected String module;

    /**
     * getInstance makes this constructor accessible, calls it on the configured subclass and only
     * then sets module, so an instance made any other way has a null module.
     */
    protected WorkFlowRuleUtil() {
    }

    /**
     * The module's instance; empty when the module has no workflows.
     */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        // A null name is answered before the lookup, because ConcurrentHashMap.get throws on a
        // null key.
        if (module == null) {
            return Optional.empty();
        }
        WorkFlowRuleUtil util = INSTANCES.get(module);
        if (util == null) {
            Class utilClass = null;
            // Workflow types are tried in enum order, and the first existing configuration that
            // names a util class wins. If only the second type's configuration names one, that
            // class serves the module for every type.
            for (WorkFlowConfig.WorkFlowType type : WorkFlowConfig.WorkFlowType.values()) {
                Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, type);
                if (config.isPresent() && config.get().getWorkFlowRuleUtilClass() != null) {
                    utilClass = config.get().getWorkFlowRuleUtilClass();
                    break;
                }
            }
            // When no configuration names a class nothing is cached, so every later call for this
            // module searches the configurations again.
            if (utilClass == null) {
                return Optional.empty();
            }
            try {
                // getDeclaredConstructor with setAccessible reaches a protected or private no-arg
                // constructor of the subclass; a class without one throws, and the catch below
                // turns that into an empty result.
                java.lang.reflect.Constructor constructor = utilClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                util = (WorkFlowRuleUtil) constructor.newInstance();
                util.module = module;
                // Two threads may each build an instance; putIfAbsent keeps whichever was stored
                // first and the re-read returns it, so every caller gets that one stored instance.
                INSTANCES.putIfAbsent(module, util);
                util = INSTANCES.get(module);
            } catch (Exception e) {
                // Any failure here, including a class that is not a WorkFlowRuleUtil failing the
                // cast, is logged and gives empty, with nothing cached.
                logger.log(Level.SEVERE, "Cannot create the workflow util of " + module, e);
                return Optional.empty();
            }
        }
        return Optional.of(util);
    }

    public String getModule() {
        return module;
    }

    /**
     * Null for any name that is not a key of MODULE_IDS.
     */
    public static Long getModuleId(String moduleName) {
        return MODULE_IDS.get(moduleName);
    }

    /**
     * Linear reverse lookup. A null or unknown id matches no entry and gives null, since equals of
     * a Long with null is false.
     */
    public static String getModuleName(Long moduleId) {
        for (Map.Entry<String, Long> entry : MODULE_IDS.entrySet()) {
            if (entry.getValue().equals(moduleId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Logs under the caller's class name so the entry shows its origin; a null source falls back
     * to this class.
     */
    public static void logSevereMessage(Object source, String message) {
        Logger.getLogger(source == null ? WorkFlowRuleUtil.class.getName() : source.getClass().getName()).log(Level.SEVERE, message);
    }

    /**
     * "$(status)" or "(status)" gives "status".
     */
    public static String removeParenthesis(String value) {
        // Only one outer pair is stripped, and only when both ends match, so "$(status" comes back
        // trimmed but otherwise unchanged.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // substring(2, length - 1) drops "$(" and ")": "$(status)" has length 9, so characters 2
        // to 7 remain, giving "status".
        if (trimmed.startsWith("$(") && trimmed.endsWith(")")) {
            return trimmed.substring(2, trimmed.length() - 1);
        }
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    // ---- transient state kept on API requests ----

    /**
     * The workflow state of the request's operation, made when first asked for. In a bulk call
     * each record's own object is taken from WORKFLOW_TRANSIENT_OBJECT_HOLDER.
     */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        // With no request a new object is returned that nothing else holds, so state set on it is
        // lost after the call.
        if (apiRequest == null) {
            return new WorkFlowTransientObject();
        }
        Object holder = apiRequest.getTransientValue(WORKFLOW_TRANSIENT_OBJECT_HOLDER);
        // The bulk holder is used only when it is a map, the request has an entity id, and that id
        // maps to a WorkFlowTransientObject; otherwise the per-request object below is used.
        if (holder instanceof Map && apiRequest.entityId != null && ((Map) holder).get(apiRequest.entityId) instanceof WorkFlowTransientObject) {
            return (WorkFlowTransientObject) ((Map) holder).get(apiRequest.entityId);
        }
        Object obj = apiRequest.getTransientValue(WORKFLOW_TRANSIENT_OBJECT);
        // A missing value, or one of another type, is replaced by a new object stored on the
        // request, so later calls in the same request share it.
        if (!(obj instanceof WorkFlowTransientObject)) {
            obj = new WorkFlowTransientObject();
            apiRequest.setTransientValue(WORKFLOW_TRANSIENT_OBJECT, obj);
        }
        return (WorkFlowTransientObject) obj;
    }

    /**
     * Transient values for an internal call made for an internal event.
     */
    public static HashMap setInternalEventInTransientObject(EntityInternalEvent internalEvent) {
        // Starts from an empty map, so the result holds just the WORKFLOW_TRANSIENT_OBJECT entry.
        return setInternalEventInTransientObject(internalEvent, new HashMap());
    }

    public static HashMap setInternalEventInTransientObject(EntityInternalEvent internalEvent, HashMap transientMap) {
        // A null map is replaced, and a WorkFlowTransientObject already in the map is reused, so
        // any state it holds survives and only its entityInternalEvent is overwritten.
        if (transientMap == null) {
            transientMap = new HashMap();
        }
        WorkFlowTransientObject transientObject = transientMap.get(WORKFLOW_TRANSIENT_OBJECT) instanceof WorkFlowTransientObject
                ? (WorkFlowTransientObject) transientMap.get(WORKFLOW_TRANSIENT_OBJECT) : new WorkFlowTransientObject();
        // ofNullable turns a null event into an empty Optional;
        // getTransientMapForTimerDuringRulesUpdate relies on this by passing null.
        transientObject.entityInternalEvent = Optional.ofNullable(internalEvent);
        transientMap.put(WORKFLOW_TRANSIENT_OBJECT, transientObject);
        return transientMap;
    }

    /**
     * The rule state of the request, made when first asked for; null without a request.
     */
    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        // Unlike getWorkFlowTransientObjFromAPIRequest, this returns null rather than a throwaway
        // object when there is no request, so callers must check.
        if (apiRequest == null) {
            return null;
        }
        Object obj = apiRequest.getTransientValue(WF_RULE_TRANSIENT_OBJECT);
        if (!(obj instanceof WFRuleTransientObject)) {
            obj = new WFRuleTransientObject();
            apiRequest.setTransientValue(WF_RULE_TRANSIENT_OBJECT, obj);
        }
        return (WFRuleTransientObject) obj;
    }

    /**
     * Same create-and-store as the rule object, so a site that one field-update action sets stays
     * visible to later validation in the same request; null without a request.
     */
    public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            return null;
        }
        Object obj = apiRequest.getTransientValue(WF_ACTION_TRANSIENT_OBJECT);
        if (!(obj instanceof WFActionTransientObject)) {
            obj = new WFActionTransientObject();
            apiRequest.setTransientValue(WF_ACTION_TRANSIENT_OBJECT, obj);
        }
        return (WFActionTransientObject) obj;
    }

    /**
     * The rule metainfo the request carries; null when none was set.
     */
    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
        if (apiRequest == null) {
            return null;
        }
        // Never creates details: only setWorkFlowMetaDetailsObject puts them, and a value of any
        // other type under the key reads as null.
        Object obj = apiRequest.getTransientValue(WORKFLOW_META_DETAILS);
        return obj instanceof WorkFlowMetaDetails ? (WorkFlowMetaDetails) obj : null;
    }

    public static void setWorkFlowMetaDetailsObject(APIRequest apiRequest, WorkFlowMetaDetails details) {
        // Replaces whatever details the request already had; the request must not be null.
        apiRequest.setTransientValue(WORKFLOW_META_DETAILS, details);
    }

    // ---- running workflows ----

    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean,
                               EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception {
        // Short form: no convenience operation name, the current or system user, and no extra
        // transient values.
        invokeWorkFlow(workFlowType, invocationType, newBean, oldBean, entityOperation, entityInternalEvent, null, null, null);
    }

    /**
     * Runs the module's workflow of the given type for a record outside an API call of that
     * record (mail replies, approvals, escalations, sub-entity changes). The transient values are
     * put on the API request the workflow runs under.
     */
    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean,
                               EntityOperation entityOperation, EntityInternalEvent entityInternalEvent, String convenienceOperationName, Long userId, HashMap transientValues) throws Exception {
        // Nothing runs when the module has no configuration of this type or neither bean is given,
        // because the record id below must come from one of the beans.
        Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, workFlowType);
        if (!config.isPresent() || (newBean == null && oldBean == null)) {
            return;
        }
        Entity entity = Entity.getByName(module);
        // getBindings takes the old bean before the new one, matching the order of the holder
        // constructor's arguments.
        EntityDOHolder bindings = getBindings(config.get(), entity, oldBean, newBean);
        WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, invocationType, bindings, workFlowType, config.get());
        // The new bean's id is preferred; when only the old bean is given, its id is used.
        io.entityID = newBean != null ? newBean.getId() : oldBean.getId();
        io.entityOperation = entityOperation;
        // An explicit user id comes first, then the current user, then the system user, so a run
        // from a thread with no logged-in user still has an actor; the invoker is set to the same
        // user.
        io.loginUserID = userId != null ? userId : SDPAPIUtil.getCurrentUser();
        if (io.loginUserID == null) {
            io.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
        }
        io.workFlowInvokerUserID = io.loginUserID;
        // History is written as actions run, by a fresh instance of the configured history class
        // built through its no-arg constructor.
        io.persistHistory = true;
        if (config.get().getWorkFlowHistoryClass() != null) {
            io.setWorkFlowHistory((WorkFlowHistory) config.get().getWorkFlowHistoryClass().getDeclaredConstructor().newInstance());
        }
        WorkFlowOperationInfo operationInfo = new WorkFlowOperationInfo(io.entityID, module, entityOperation);
        operationInfo.setEntityInternalEvent(entityInternalEvent);
        operationInfo.setAPIConvenienceOperationName(convenienceOperationName);
        io.setWorkFlowOperationInfo(operationInfo);

        // Pushed before the try so that finally removes only a request this call created; a
        // request the caller already had is reused and left in place.
        boolean isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(entity, newBean != null ? newBean : oldBean);
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Each key is turned into a string; on a reused request these values remain after the
            // run.
            if (transientValues != null) {
                for (Object key : transientValues.keySet()) {
                    apiRequest.setTransientValue(String.valueOf(key), transientValues.get(key));
                }
            }
            // Set after the transient values are copied, so this event overrides one on the object
            // found there, including one put by setInternalEventInTransientObject.
            if (entityInternalEvent != null) {
                getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent = Optional.of(entityInternalEvent);
            }
            executeWorkFlow(io);
        } finally {
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
    }

    /**
     * The bindings of a record for a workflow, of the holder class its configuration names.
     */
    public EntityDOHolder getBindings(WorkFlowConfig config, Entity entity, JSONObject oldBean, JSONObject newBean) throws Exception {
        // Falls back to the base EntityDOHolder. Either class needs a public (Entity, JSONObject,
        // JSONObject) constructor, because getConstructor finds only public ones.
        Class holderClass = config.getEntityHolderClass() != null ? config.getEntityHolderClass() : EntityDOHolder.class;
        return (EntityDOHolder) holderClass.getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
    }

    /**
     * Runs a prepared workflow: its executor, as the module may adjust it, with its history.
     */
    public void executeWorkFlow(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The executor comes from the IO; the hook may replace it, and only the executor the hook
        // returns is run.
        WorkFlowExecutor executor = WorkFlowExecutor.getExecutor(workFlowExecutionIO);
        executor = modifyWorkFlowExecutor(executor, workFlowExecutionIO);
        executor.execute();
    }

    /**
     * Lets a module swap or configure the executor of a run.
     */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Default leaves the executor unchanged.
        return workFlowExecutor;
    }

    /**
     * Pushes an internal API request for the record when the thread has none (jobs, mail);
     * returns whether it did, so the caller removes it afterwards.
     */
    public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
        // A request already on the thread is left alone, and false tells the caller not to remove
        // it.
        if (APIContext.getAPIRequest() != null) {
            return false;
        }
        Long entityId = bean != null ? bean.getId() : null;
        // The internal request is an UPDATE with an empty JSON input and the record's id, which is
        // null without a bean, made by the current or system user.
        InputData inputData = new InputData(entity, new JSONObject(), entityId, null);
        Long userId = SDPAPIUtil.getCurrentUser();
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.UPDATE, false, userId);
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        // Entity and id are set on the request directly as well as through the input data, and the
        // request is flagged as internal.
        apiRequest.isInternalReq = true;
        APIContext.setAPIrequest(apiRequest);
        return true;
    }

    /**
     * The event an internal event name stands for; the workflow engine's own events are the
     * timer stage events. Null for an unknown name.
     */
    public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
        // Only names that start with the timer stage prefix are parsed; any other name, or null,
        // gives null.
        if (entityInternalEventStr != null && entityInternalEventStr.startsWith(TimerActionDispatcher.TimerStageEvent.EVENT_PREFIX)) {
            return TimerActionDispatcher.TimerStageEvent.fromString(entityInternalEventStr);
        }
        return null;
    }

    /**
     * The names of the events a rule runs on (WFRuleEvent).
     */
    public ArrayList<String> getRuleEvents(Long ruleId) throws Exception {
        ArrayList<String> events = new ArrayList<>();
        // Reads every WFRuleEvent row of the rule; when the result has no such table the list is
        // empty rather than null.
        DataObject eventDO = DataAccessUtil.getInstance().get("WFRuleEvent", new Criteria(Column.getColumn("WFRuleEvent", "RULEID"), ruleId, 0));
        if (eventDO != null && eventDO.containsTable("WFRuleEvent")) {
            Iterator rows = eventDO.getRows("WFRuleEvent");
            while (rows.hasNext()) {
                events.add((String) ((Row) rows.next()).get("EVENT"));
            }
        }
        return events;
    }

    // ---- external actions ----

    /**
     * What an external action is run with: the record (cleaned of internal fields), its data
     * before the operation, and the fields that changed as {"new": {...}, "old": {...}}.
     */
    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, HashMap additionalProps) throws Exception {
        // A given map is filled in place, so the caller sees the keys added below; a null one is
        // replaced.
        if (additionalProps == null) {
            additionalProps = new HashMap();
        }
        Entity entity = bindings.getEntity();
        // The returned clones, not the bindings' own bean objects, have keys removed by the
        // cleanup below.
        EntityBeanObject newBean = bindings.getNewEntityObject() != null ? (EntityBeanObject) bindings.getNewEntityObject().clone() : null;
        EntityBeanObject oldBean = bindings.getOldEntityObject() != null ? (EntityBeanObject) bindings.getOldEntityObject().clone() : null;
        if (newBean != null) {
            removeInternalFieldsAndModifyJSON(newBean);
        }
        if (oldBean != null) {
            removeInternalFieldsAndModifyJSON(oldBean);
        }
        JSONObject diffJSON = new JSONObject();
        JSONObject newDiff = new JSONObject();
        JSONObject oldDiff = new JSONObject();
        // A diff is built only when both beans exist; if either is missing, "new" and "old" stay
        // empty objects.
        if (newBean != null && oldBean != null) {
            for (String key : newBean.keySet()) {
                // Values are compared by their string form, so 5 and "5" count as equal, and a
                // missing key and JSON null both read "null". Only keys of the new bean are
                // checked, so a key found only in the old bean is not listed.
                if (!String.valueOf(newBean.opt(key)).equals(String.valueOf(oldBean.opt(key)))) {
                    newDiff.put(key, newBean.opt(key));
                    // A key the old bean lacks is recorded as JSON null: a new {status: "Open"}
                    // against an old bean without status gives new {status: "Open"}, old {status:
                    // null}.
                    oldDiff.put(key, oldBean.has(key) ? oldBean.opt(key) : JSONObject.NULL);
                }
            }
        }
        diffJSON.put("new", newDiff);
        diffJSON.put("old", oldDiff);
        // The hook edits the finished diff in place; the default drops placeholder values from
        // both parts.
        modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);

        // Keys the executor reads. executorClass and custom_function_id are added only when set,
        // and ENTITY_ID only when the new bean has an id, so a run with only an old bean gets no
        // ENTITY_ID.
        additionalProps.put("ACTION_DETAIL", externalAction);
        additionalProps.put("EXECUTOR_MODULE", module);
        additionalProps.put("actionName", externalAction.getActionName());
        if (externalAction.getExecutor() != null) {
            additionalProps.put("executorClass", externalAction.getExecutor());
        }
        // The action type's enum name in lower case; a constant FOO_BAR would give "foo_bar".
        additionalProps.put("EXECUTORTYPE", externalAction.getActionType().name().toLowerCase());
        if (externalAction.getCustomFunctionID() != null) {
            additionalProps.put("custom_function_id", externalAction.getCustomFunctionID());
        }
        if (newBean != null && newBean.getId() != null) {
            additionalProps.put("ENTITY_ID", newBean.getId());
        }
        ExternalActionExecutorData executorData = new ExternalActionExecutorData(additionalProps, newBean, diffJSON, oldBean);
        // The hook may change the data before it is returned; the default stamps EXECUTION_TIME.
        modifyExecutorData(executorData);
        return executorData;
    }

    /**
     * The JSON a script or webhook gets: the record under the module's name, the diff, the old
     * data and the user it runs for.
     */
    public JSONObject getScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData, String moduleName) throws Exception {
        // The record goes under the given name or, when that is null, under this instance's
        // module, giving for example {"request": {...}, "diff": {...}, "old_data": {...}}.
        JSONObject input = new JSONObject();
        input.put(moduleName != null ? moduleName : module, executorData.getDataJSON());
        input.put("diff", executorData.getDiffJSON());
        input.put("old_data", executorData.getOldDataJSON());
        // Without an IO the user and operation are left out, and operation also needs an entity
        // operation.
        if (workFlowExecutionIO != null) {
            input.put("LOGIN_USER_ID", workFlowExecutionIO.loginUserID);
            if (workFlowExecutionIO.entityOperation != null) {
                input.put("operation", workFlowExecutionIO.entityOperation.getName());
            }
        }
        // The hook edits the finished input in place; the default adds executed_at.
        modifyScriptInputJSON(workFlowExecutionIO, executorData, input);
        return input;
    }

    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject scriptInputJSON) throws Exception {
        // Adds the current time in epoch milliseconds; an override drops this key unless it calls
        // super.
        scriptInputJSON.put("executed_at", System.currentTimeMillis());
    }

    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception {
        // Stamps the current time in epoch milliseconds into the executor data's additional props.
        externalExecutorData.getAdditionalProps().put("EXECUTION_TIME", System.currentTimeMillis());
    }

    /**
     * Drops keys that are not the record's own data (e.g. values captured for placeholders).
     */
    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
        // Each part that is a JSON object loses the placeholder key; a missing part is skipped.
        for (String part : new String[]{"new", "old"}) {
            JSONObject partJSON = diffJSON.optJSONObject(part);
            if (partJSON != null) {
                partJSON.remove("ASSOCIATED_PLACEHOLDER_VALUES");
            }
        }
    }

    /**
     * Removes internal fields and keys from a copy of a record handed to outside code, and fills
     * the user references it holds.
     */
    protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
        // Removed even when no entity is found, because this step comes before the early return.
        eob.remove("ASSOCIATED_PLACEHOLDER_VALUES");
        // The bean's own entity is preferred, with this module's entity as the fallback; with
        // neither, the field-based cleanup is skipped.
        Entity entity = eob.getEntity() != null ? eob.getEntity() : Entity.getByName(module);
        if (entity == null) {
            return;
        }
        List<String> refFields = new ArrayList<>();
        for (Field field : entity.getFields()) {
            // Internal fields are dropped. Of the other fields, only references that hold an
            // object are gathered for filling, so a reference given as a bare id or null is left
            // as it is.
            if (field.isInternal()) {
                eob.remove(field.getName());
            } else if (field.getRefEntity() != null && eob.optJSONObject(field.getName()) != null) {
                refFields.add(field.getName());
            }
        }
        if (!refFields.isEmpty()) {
            // Called only when at least one reference field holds an object.
            transformPartialDataInJSON(entity, eob, refFields);
        }
    }

    /**
     * Fills the given reference fields with the referred record's partial data (name, email
     * ...), keeping what the reference already holds.
     */
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
        // Each name is resolved as an xpath on the entity. A name is skipped when it has no field
        // or no reference entity, its value is not an object, or its id is missing or null; isNull
        // is true in both of those last cases.
        for (String fieldName : userGivenFields) {
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            JSONObject reference = entityBeanObject.optJSONObject(fieldName);
            if (field == null || field.getRefEntity() == null || reference == null || reference.isNull("id")) {
                continue;
            }
            // The id is parsed from its string form, so a numeric string works too; a non-numeric
            // id throws NumberFormatException out of the method.
            JSONObject partial = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(reference.get("id").toString()));
            if (partial != null) {
                for (String key : partial.keySet()) {
                    // Keys already on the reference win: {id: 5, name: "A"} with partial data
                    // {name: "B", email: "e"} becomes {id: 5, name: "A", email: "e"}.
                    if (!reference.has(key)) {
                        reference.put(key, partial.get(key));
                    }
                }
            }
        }
    }

    /**
     * Runs a notification queued as a job (EXTERNAL_ACTION_JOB with
     * EXECUTE_USING_ACTION_DISPATCHER): the record is read again and the action fired as the
     * system user.
     */
    public void executeExternalActionJob(JSONObject jobInputJSONObject) {
        // Declared outside the try so that finally knows whether a request was pushed, even when
        // an earlier step throws.
        boolean isAPIRequestCreated = false;
        try {
            Long entityId = jobInputJSONObject.getLong("ENTITY_ID");
            Entity entity = Entity.getByName(module);
            // The record is read again through an internal GET; a failed read or empty data means
            // it is gone, and the job ends with an info log.
            APIRequest read = SDPAPIUtil.invokeAPICall(module, entityId, EntityOperation.GET, null, null, true, null);
            EntityBeanObject bean = SDPAPIUtil.isAPICallSuccessfull(read) ? (EntityBeanObject) read.er.getData() : null;
            if (bean == null) {
                logger.log(Level.INFO, "Record {0} of {1} no longer exists; queued workflow action skipped", new Object[]{entityId, module});
                return;
            }
            // A job whose WORKFLOW_TYPE is absent or JSON null counts as a custom trigger, since
            // isNull is true in both cases.
            WorkFlowConfig.WorkFlowType workFlowType = jobInputJSONObject.isNull("WORKFLOW_TYPE") ? WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER
                    : WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.getString("WORKFLOW_TYPE"));
            // If the module has no configuration of the given type, the custom-trigger
            // configuration is used instead.
            WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, workFlowType).orElse(WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER).get());
            // A clone of the freshly read bean serves as the old data and the bean itself as the
            // new, so both start from the same data.
            EntityDOHolder bindings = getBindings(config, entity, (JSONObject) bean.clone(), bean);
            WorkFlowExecutionIO io = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, workFlowType, config);
            io.entityID = entityId;
            io.entityOperation = EntityOperation.UPDATE;
            io.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
            io.workFlowInvokerUserID = io.loginUserID;
            io.persistHistory = true;
            // The run is marked post-DB, as an UPDATE by the system user, with history on and all
            // jobs kept on this thread.
            io.executeAllJobsInSameThread = true;
            if (config.getWorkFlowHistoryClass() != null) {
                io.setWorkFlowHistory((WorkFlowHistory) config.getWorkFlowHistoryClass().getDeclaredConstructor().newInstance());
            }
            // The request is pushed only once the IO is ready, so a failure before this line
            // leaves nothing on the thread to remove.
            isAPIRequestCreated = createAndPushNewAPIRequestToAPIContext(entity, bean);
            JSONObject actionJSON = jobInputJSONObject.getJSONObject("ACTION_DETAIL");
            ActionDetail detail = WorkFlowNotificationActionDispatcher.NotificationActionDetail.fromJSON(module, actionJSON);
            // Scheduling is turned off on the detail before it fires, as this job is itself the
            // queued run.
            detail.setExecuteInSchedule(false);
            detail.fire(io);
            // Entries merged while the action fired are written only when the IO has a history; a
            // history that merges nothing does nothing here.
            io.getWorkFlowHistory().ifPresent(history -> history.persistAccumulatedHistoryEntries(io));
        } catch (Exception e) {
            // Every failure, including malformed job JSON, is logged with the whole job input and
            // not rethrown, so the job's caller sees a normal return.
            logger.log(Level.SEVERE, "Queued workflow action failed : " + jobInputJSONObject, e);
        } finally {
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
    }

    // ---- notifications and rule admin ----

    /**
     * The notification dispatcher the module's rules use.
     */
    protected Class getDefaultNotificationActionDispatcherClass() {
        // Read from the custom-trigger configuration only; null when that configuration or its
        // notification dispatcher is absent.
        Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER);
        return config.isPresent() ? config.get().getActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION).orElse(null) : null;
    }

    /**
     * The dollar variables a notification template of the module may use, one per field that
     * notifications show (user fields inside udf_fields as "udf_fields.x").
     */
    public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson) throws Exception {
        // Walks every non-internal field. A UDF holder with a reference entity adds one variable
        // per field of that entity, prefixed with the holder's name, and every other field adds
        // one variable of its own.
        Entity entity = Entity.getByName(module);
        DollarVariableResponse response = new DollarVariableResponse("dollar_variables");
        for (Field field : entity.getFields()) {
            if (field.isInternal()) {
                continue;
            }
            if (field.isUDFFieldHolder() && field.getRefEntity() != null) {
                for (Field udfField : field.getRefEntity().getFields()) {
                    setDollarVarJSONForField(udfField, field, response);
                }
            } else {
                setDollarVarJSONForField(field, null, response);
            }
        }
        // The result is also set on the request as both its response and its result.
        APIResult result = new APIResult(response);
        request.er = response;
        request.result = result;
        return result;
    }

    protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, EntityOrRelationshipResponse response) throws Exception {
        // A field "priority" gives "${priority}", and a field "x" under holder "udf_fields" gives
        // "${udf_fields.x}"; the display name is the i18n text of the field's display value.
        String name = (udfFieldHolder != null ? udfFieldHolder.getName() + "." : "") + field.getName();
        JSONObject dollarVarJSON = new JSONObject();
        dollarVarJSON.put("name", "${" + name + "}");
        dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString(field.getDisplayValue()));
        response.setData(dollarVarJSON);
    }

    /**
     * A response that gathers each object set on it into a list.
     */
    public static class DollarVariableResponse extends EntityOrRelationshipResponse {
        /**
         * Grows with each setData call; the constructor first sets an empty array, so a module
         * with no variables still returns an array.
         */
        private List<JSONObject> variables = new ArrayList<>();

        public DollarVariableResponse(String name) {
            super(name, false);
            super.setData(new JSONObject[0]);
        }

        @Override
        public void setData(JSONObject data) {
            // Each call appends and then sets the whole list again, so after three fields the data
            // is an array of all three in the order they were set.
            variables.add(data);
            super.setData(variables.toArray(new JSONObject[0]));
        }
    }

    /**
     * The value of a rule criterion as the rule list shows it: a reference's record (with its
     * name) for an id, JSON null when nothing is known.
     */
    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        // Java null and JSON null both give JSON null.
        if (fieldValue == null || JSONObject.NULL.equals(fieldValue)) {
            return JSONObject.NULL;
        }
        if (field != null && field.getRefEntity() != null) {
            // The id comes from an object's "id" or from the value itself, and only an all-digit
            // id is looked up: "12" is looked up, while "abc" or an object without an id is
            // returned unchanged below.
            Object id = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt("id") : fieldValue;
            if (id != null && id.toString().matches("\\d+")) {
                JSONObject partial = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(id.toString()));
                // When no partial data is found, the i18n removed-field text in parentheses stands
                // in as the name.
                return partial != null ? partial : new JSONObject().put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
            }
        }
        // Values of non-reference fields, and reference values without an all-digit id, come back
        // as given.
        return fieldValue;
    }

    /**
     * Brings a criterion (and its children) into the stored form: a reference value given as an
     * object keeps only its id.
     */
    public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
        // Null or JSON null ends the recursion.
        if (criteria == null || JSONObject.NULL.equals(criteria)) {
            return;
        }
        if (criteria.has("field")) {
            // Parentheses are stripped before the lookup, so "$(priority)" is looked up as
            // "priority".
            Field field = getField(removeParenthesis(criteria.getString("field")), module, ruleModule);
            if (field != null && field.getRefEntity() != null) {
                // Both "value" and "values" are handled. An object with an id becomes that id's
                // string, and each array element that is such an object is replaced in place, so
                // [{id: 3}, "4"] becomes ["3", "4"].
                for (String key : new String[]{"value", "values"}) {
                    Object value = criteria.opt(key);
                    if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
                        criteria.put(key, ((JSONObject) value).get("id").toString());
                    } else if (value instanceof JSONArray) {
                        JSONArray values = (JSONArray) value;
                        for (int i = 0; i < values.length(); i++) {
                            if (values.opt(i) instanceof JSONObject && values.getJSONObject(i).has("id")) {
                                values.put(i, values.getJSONObject(i).get("id").toString());
                            }
                        }
                    }
                }
            }
        }
        // Children are transformed whether or not this node names a field; getJSONObject throws if
        // a child is not an object.
        JSONArray children = criteria.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                transformCriteria(children.getJSONObject(i), module, ruleModule);
            }
        }
    }

    /**
     * The field a criterion names; "old." / "new." and the entity's own name are skipped.
     */
    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModule) {
        String name = fieldName;
        // A leading "old." or "new." (four characters) is cut, then the entity's name and a dot:
        // for entity "request", "old.request.status" becomes "status". fieldName must not be null.
        if (name.startsWith("old.") || name.startsWith("new.")) {
            name = name.substring(4);
        }
        if (fieldEntity != null && name.startsWith(fieldEntity.getName() + ".")) {
            name = name.substring(fieldEntity.getName().length() + 1);
        }
        return APIFrameworkUtil.getFieldForXPath(fieldEntity, name);
    }

    /**
     * Rule criteria as they are evaluated; a module may rewrite some (e.g. whole-day dates).
     */
    public JSONArray modifyRuleCriteria(JSONArray ruleCriteria) {
        // Default returns the same array unchanged.
        return ruleCriteria;
    }

    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        // GET is always allowed; any other operation needs the current user to hold the SDAdmin
        // role according to ServiceDeskUtil.
        return apiRequest.operation == EntityOperation.GET || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    // ---- timers ----

    /**
     * TimerSchedule rows joined with the module's mapping of schedules to records.
     */
    public SelectQuery getTimerScheduleBaseQuery() throws Exception {
        // Requires a TIMER action configuration for the module, whose mapping table links
        // schedules to records.
        TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        String mappingTable = timerConfig.getTimerScheduleMappingTable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerSchedule"));
        query.addSelectColumn(Column.getColumn("TimerSchedule", "*"));
        // Joined on SCHEDULE_ID with all columns of both tables selected, and limited to rows
        // whose MODULE_ID is this module's id from MODULE_IDS.
        query.addJoin(new Join("TimerSchedule", mappingTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        query.addSelectColumn(Column.getColumn(mappingTable, "*"));
        query.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "MODULE_ID"), getModuleId(module), 0));
        return query;
    }

    /**
     * SLA details a timer may start from; modules without SLAs have none.
     */
    public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Default gives no SLA details, so a timer has none to start from.
        return Optional.empty();
    }

    /**
     * Whether timers of the record keep running; records of modules without a paused state
     * always do.
     */
    public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
        return true;
    }

    /**
     * Whether the record is in the trash; modules without a trash never are.
     */
    public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception {
        return false;
    }

    /**
     * Transient values for the update a timer stage's rules make.
     */
    public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
        // Passes a null event, so the map's workflow object carries an empty entityInternalEvent.
        return setInternalEventInTransientObject(null);
    }
}
