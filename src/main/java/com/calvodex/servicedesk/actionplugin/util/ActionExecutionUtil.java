/*
 * Routes service-desk actions to per-module executor plugins and runs automation rules when a
 * record is added, edited, approved, rejected, replied to, deleted or acted on by a change
 * advisory board. Each module name maps to an executor class listed in a properties file, which is
 * read once and then cached; the executor is created by reflection with the module name as its
 * constructor argument. Manual menu actions go straight to that executor, while
 * invokeAutoActionExecutor first picks the rules whose trigger, operating-hours setting and
 * criteria fit the event, then passes each matching rule's class, script, custom-function or
 * webhook details to the executor in a property map. The remaining helpers build old/new diff JSON
 * for roles, fields and user-defined fields, read webhook definitions attached to a rule, and load
 * per-module trigger configuration by reflection.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.webhook.WebHookUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from the cached executor properties; callers get the shared
 * instance through getInstance.
 */
public class ActionExecutionUtil {

    private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());

    /**
     * Created on first use inside the synchronized getInstance, then kept for the life of the JVM.
     */
    private static ActionExecutionUtil actionExecUtil = null;

    /**
     * Maps a module key such as Request or Change to an executor class name. It stays null when
     * the file cannot be opened, so each later lookup tries to read the file again.
     */
    private Properties moduleExecutorProps = null;

    /**
     * Codes held in RuleDefinition.TIMETOEXECUTE: run at any time, only inside operational hours,
     * or only outside them.
     */
    private static final String BRANYTIME         = "1";
    private static final String BRWITHINOH        = "2";
    private static final String BROUTSIDEOH       = "3";

    /**
     * Change advisory board trigger codes; callers pass them as the trigger argument, and they are
     * also matched against RuleDefinition.WHENTOEXEC.
     */
    public static final String CABACTION     = "4";
    public static final String CABRECOMMEND  = "5";
    public static final String CABREJECT     = "6";

    private ActionExecutionUtil(){

    }
    /**
     * Synchronized so that two threads calling this for the first time cannot each build their own
     * instance.
     */
    public static synchronized ActionExecutionUtil getInstance(){
        if(actionExecUtil == null){
            actionExecUtil = new ActionExecutionUtil();
        }
        return actionExecUtil;
    }

    /**
     * Loads the named class and calls its public no-argument constructor; a missing class, a
     * missing constructor or a class that does not implement ActionInterface each make this throw.
     */
    public ActionInterface getActionInterface(String className) throws Exception {
        Class execClass = Class.forName(className);
        Constructor classConstructor = execClass.getConstructor();
        return (ActionInterface)classConstructor.newInstance();
    }

    /**
     * The executor class must have a public constructor that takes one String, and it receives the
     * module name. A module with no entry, or an unreadable properties file, makes Class.forName
     * throw, so callers get an exception and never a null executor.
     */
    public ActionExecutor getModuleActionExecutor(String moduleName) throws Exception {
        String moduleActionExecutorClass = getModuleActionExecutorClassName(moduleName);
        Class execClass = Class.forName(moduleActionExecutorClass);
        Class[] constructorArgsType = {String.class};
        Constructor classConstructor = execClass.getConstructor(constructorArgsType);
        Object[] constructorArgs = {moduleName};
        return (ActionExecutor) classConstructor.newInstance(moduleName);
    }

    /**
     * Returns an empty string when the properties file cannot be read and null when the module has
     * no entry. Keys are case-sensitive, which is why invokeAutoActionExecutor turns module names
     * into fixed keys such as Request before calling this.
     */
    private String getModuleActionExecutorClassName(String module){
        if(moduleExecutorProps == null) {
            FileInputStream fipStream = null;
            try{
                // The root directory string is joined directly to conf, so it must already end
                // with a file separator for the path to resolve.
                fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir()+"conf" + File.separator+"ModuleActionExecutors.properties");
                moduleExecutorProps = new Properties();
                moduleExecutorProps.load(fipStream);
            }catch(Exception e){
                // Returning from inside try still runs the finally block, so a stream that was
                // opened is closed.
                return "";
            }finally {
                if(fipStream != null){
                    try{
                        fipStream.close();
                    }catch(Exception e){
                        ;// No need to catch Stream close error
                    }
                }
            }
        }
        return moduleExecutorProps.getProperty(module);
    }

    /**
     * Passes the extra properties through unchanged; the module's executor decides which menus are
     * allowed.
     */
    public JSONObject getAllowedMenus(String module,HashMap additionaProps) throws Exception {
        logger.log(Level.INFO,"Inside Get External Action Menus for the module :: {0}",module); //No I18N
        ActionExecutor acExec = getModuleActionExecutor(module);
        return acExec.getAllowedMenus(additionaProps);
    }

    /**
     * inputJSON must hold module, MENUID, NAME, EXECUTOR, EXECUTORTYPE and itemid; get, getString
     * and getLong throw JSONException when any of them is missing.
     */
    public JSONObject invokeAction(JSONObject inputJSON) throws Exception{
        logger.log(Level.INFO,"Inside Invoke Action for the External Action Menu"); //No I18N
        String module = inputJSON.getString("module"); //No I18N
        ActionExecutor moduleActionExectuor = getModuleActionExecutor(module);
        HashMap additionalProps = new HashMap();
        additionalProps.put("MENUID", inputJSON.get("MENUID")); //No I18N
        additionalProps.put("MENUNAME", inputJSON.get("NAME")); //No I18N
        additionalProps.put("executorClass", inputJSON.get("EXECUTOR")); //No I18N
        additionalProps.put("EXECUTORTYPE", inputJSON.get("EXECUTORTYPE")); //No I18N
        // Optional keys are copied only when present, so the executor can use their absence to
        // tell the cases apart.
        if(inputJSON.has("THIRDPARTY_APP_ID")) {
            additionalProps.put("THIRDPARTY_APP_ID", inputJSON.get("THIRDPARTY_APP_ID")); //No I18N
        }
        if(inputJSON.has("SERVICEID")) {
            additionalProps.put("SERVICEID", inputJSON.get("SERVICEID")); //No I18N
        }
        // The logged-in user details are added on a best-effort basis; if the lookup fails, the
        // stack trace is printed and the action still runs without them.
        try{
            String login_Name = ServiceDeskUtil.getInstance().getLoginName();
            additionalProps.put("LOGIN_NAME",login_Name);
            Long technicianID = ServiceDeskUtil.getInstance().getUserId();  // No I18N
            if(technicianID != null){
                String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                additionalProps.put("LOGGEDIN_USER_NAME",logged_in_sup_name);
                additionalProps.put("LOGGEDIN_USER_ID",technicianID);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // itemid is the id of the record the menu action is applied to.
        return moduleActionExectuor.performMenuAction(inputJSON.getLong("itemid"), additionalProps); //No I18N
    }



    /**
     * Runs with no new JSON and no field diff; request and change rules are matched against
     * DataObjects and do not need either.
     */
    public String invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityID, String trigger,String module,JSONObject oldJSON) throws Exception {
        return invokeAutoActionExecutor(newDO,oldDO, entityID, trigger, module, oldJSON, null, null);
    }


    /**
     * Returns the result of the last action that ran: "success" after a class action, or the
     * executor's "result" value for script, custom-function and webhook actions. It returns an
     * empty string when no action produced a result, and null when the task or project feature is
     * switched off. Rules are checked in the order the DataObject returns them.
     */
    public String invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityID, String trigger,String module,JSONObject oldJSON,JSONObject newJSON, Map<String, FieldDiff> differingValues) throws Exception {
        logger.log(Level.INFO, "Inside invokeAutoActionExecutor"); //No I18N
        // && binds tighter than ||, so this is two separate checks: task rules need the
        // AutomationBundle module, and project rules need the project custom-trigger flag.
        if("task".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") || "project".equalsIgnoreCase(module) && !FeatureConfigurator.IS_PROJECT_CUSTOM_TRIGGER_ENABLED) {
            return null;
        }
        Row woRow = null;
        Long siteId = null;
        try {
            // Task and project records have no base-table row here, so siteId stays null for them
            // and rules are fetched without a site.
            if(!"task".equalsIgnoreCase(module) && !"project".equalsIgnoreCase(module)) {
                String tableForOperCheck = HdServiceDeskUtil.getInstance().getSDPModuleBaseTable(module);
                // Add, Approve, Reject and Reply read the site from the new DataObject, and Edit
                // reads it from the old one. For any other trigger woRow stays null, the SITEID
                // read throws, and the catch below leaves siteId null.
                if("Add".equals(trigger) || "Approve".equals(trigger) || "Reject".equals(trigger) || "Reply".equals(trigger)){
                    woRow = newDO.getRow(tableForOperCheck);
                }else if("Edit".equals(trigger)){
                    woRow = oldDO.getRow(tableForOperCheck);
                }
                siteId = (Long)woRow.get("SITEID"); //No I18N
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Rule definitions, selection queries, action maps and webhook rows for this module and
        // site all come in this one DataObject; every later lookup filters it in memory.
        DataObject autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO(module,siteId);
        String moduleForProps = "Request";
        // Starts empty and is returned unchanged if no rule's action sets a result.
        String scriptResult = new String();
        if(!autoInvokeObject.isEmpty()){
            if(autoInvokeObject.containsTable("RuleDefinition")){
                boolean cascade = false;
                // Holds the WHENTOEXEC codes to match. Each trigger adds its own code plus any
                // combined code, so for example Edit collects EDIT_OPERATION and
                // ADD_EDIT_OPERATION, and rules set to fire on add or edit run as well.
                ArrayList triggerIDS = new ArrayList();
                if("Add".equals(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.ADD_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
                }else if("Edit".equalsIgnoreCase(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
                }else if("Approve".equals(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
                }else if("Reject".equals(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.REJECT_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
                }else if("Reply".equals(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.REPLY_OPERATION);
                }else if("Delete".equals(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.DELETE_OPERATION);
                }else if(CABRECOMMEND.equals(trigger)){
                    triggerIDS.add(CABACTION);
                    triggerIDS.add(CABRECOMMEND);
                }else if(CABREJECT.equals(trigger)){
                    triggerIDS.add(CABACTION);
                    triggerIDS.add(CABREJECT);
                }else if(CABACTION.equals(trigger)){
                    triggerIDS.add(CABACTION);
                    triggerIDS.add(CABREJECT);
                    triggerIDS.add(CABRECOMMEND);
                }
                // Task and project triggers get more codes from CustomTriggerUtil, chosen from the
                // changed fields in differingValues.
                if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
                    CustomTriggerUtil.getInstance().addTriggerIds(module, trigger, triggerIDS, differingValues);
                }
                Criteria triggerCrit = new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), triggerIDS.toArray(), QueryConstants.IN); //No I18N
                Criteria finalCrit = triggerCrit;
                try {
                    Criteria timeToExecCriteria = null;
                    // The operating-hours filter applies only to requests. Inside operational
                    // hours at the current time for the site, rules with TIMETOEXECUTE 1 or 2
                    // qualify; outside them, 1 or 3. A rule set to 3 therefore never fires during
                    // working hours.
                    Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BRANYTIME, QueryConstants.EQUAL);  //No I18N
                    if ("request".equalsIgnoreCase(module)) {
                        if (WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, true)) {
                            Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BRWITHINOH, QueryConstants.EQUAL); //No I18N
                            timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
                        } else {
                            Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BROUTSIDEOH, QueryConstants.EQUAL); //No I18N
                            timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
                        }
                    }

                    if (timeToExecCriteria != null) {
                        finalCrit = timeToExecCriteria.and(triggerCrit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Iterator action_It = autoInvokeObject.getRows("RuleDefinition", finalCrit);
                ActionExecutor moduleActionExectuor = null ;
                // Maps the incoming module name, in any letter case, to the exact properties key.
                // moduleForProps stays Request unless another module matches, and it tells the
                // executor which module the action belongs to.
                if(module.equalsIgnoreCase("Request")) {
                    moduleActionExectuor = getModuleActionExecutor("Request");
                }else if (module.equalsIgnoreCase("Change")) {
                    moduleActionExectuor = getModuleActionExecutor("Change");
                    moduleForProps = "Change";
                }else if(module.equalsIgnoreCase("Task")) {
                    moduleActionExectuor = getModuleActionExecutor("Task");
                    moduleForProps = "Task";
                }else if(module.equalsIgnoreCase("Project")) {
                    moduleActionExectuor = getModuleActionExecutor("Project");
                    moduleForProps = "Project";
                }
                while (action_It.hasNext()) {
                    Row action_Row = (Row) action_It.next();
                    // A request or change rule's conditions live in a stored select query linked
                    // through Rule_SelectQuery; with no link, queryCriteria stays null and the
                    // rule counts as unconditional.
                    Long queryID = null;
                    if (autoInvokeObject.containsTable("Rule_SelectQuery")) {
                        queryID = (Long) autoInvokeObject.getValue("Rule_SelectQuery", "QUERYID", new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), action_Row.get("RULEID"), QueryConstants.EQUAL)); //No I18N
                    }
                    String action_Name = (String) action_Row.get("RULENAME");
                    Criteria queryCriteria = null;
                    boolean is_empty_crit = false;
                    if (queryID != null) {
                        SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                        queryCriteria = sq.getCriteria();
                    }
                    JSONArray criteriaJSON = null;
                    // Task and project rules keep their conditions as a JSON array in CRITERIAJSON
                    // rather than in a select query.
                    if(("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && action_Row.get("CRITERIAJSON")!=null) {
                        criteriaJSON = new JSONArray(action_Row.get("CRITERIAJSON").toString());
                    }
                    // Deactivated rules are skipped here, before any criteria are evaluated or
                    // actions run.
                    cascade = (boolean) action_Row.get("ISCASCADE");
                    Boolean isDeactivated = (Boolean) action_Row.get("ISDEACTIVATED");
                    if(isDeactivated){
                        continue;
                    }
                    logger.log(Level.FINE, "Action queryCriteria::::::::" + queryCriteria);
                    try {
                        // isAlreadyIntegrated records that the old record already met the rule, so
                        // an edit that leaves it matching does not fire the rule a second time.
                        boolean isAlreadyIntegrated = false;
                        boolean isCritMatched = false;
                        if (oldDO != null && queryCriteria != null){
                            isAlreadyIntegrated = WorkOrderUtil.getInstance().matchesRule(oldDO, queryCriteria);
                        }
                        // For changes, a rule the old record already met fires again only on CAB
                        // triggers; otherwise the new record is tested. Requests fire only when
                        // the old record did not match. Example: editing a request whose old
                        // status already met the rule leaves isCritMatched false, and the rule is
                        // skipped.
                        if ("Change".equalsIgnoreCase(module)) {
                            if (isAlreadyIntegrated && (trigger.equalsIgnoreCase(CABACTION) || trigger.equalsIgnoreCase(CABRECOMMEND) || trigger.equalsIgnoreCase(CABREJECT))) {
                                isCritMatched = true;
                            } else if (!isAlreadyIntegrated) {
                                if (queryCriteria != null) {
                                    isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO, queryCriteria);
                                } else {
                                    isCritMatched = true;
                                    is_empty_crit = true;

                                }

                            }
                        }else if ("request".equalsIgnoreCase(module) && !isAlreadyIntegrated) {
                            if (queryCriteria != null) {
                                isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO, queryCriteria);
                            } else {
                                isCritMatched = true;
                                is_empty_crit = true;

                            }
                        }else if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
                            if (criteriaJSON != null) {
                                // A Delete leaves no new state, so task and project criteria are
                                // checked against the old JSON.
                                isCritMatched = CustomTriggerUtil.getInstance().checkrule(criteriaJSON, ("Delete".equals(trigger)) ? oldJSON : newJSON , module);
                            } else {
                                isCritMatched = true;
                                is_empty_crit = true;

                            }
                        }
                        logger.log(Level.INFO, "isAlreadyIntegrated: "+isAlreadyIntegrated);
                        logger.log(Level.FINE, "Action Criteria matched::::::::" + isCritMatched);
                        if (isCritMatched) {
                            // Every key put here is what the executor reads to decide what to run
                            // and how to report it.
                            HashMap additionalProps = new HashMap();
                            additionalProps.put("isFromAutoIntegration", "true");
                            additionalProps.put("actionName", action_Name);
                            additionalProps.put("is_empty_crit",is_empty_crit);

                            String executionType = null ;
                            String executor = null;
                            // Takes one action row for this rule other than email, SMS or webhook;
                            // those types are not run through the executor here, and webhooks are
                            // gathered separately below.
                            if(autoInvokeObject.containsTable("Rule_ActionsMap")){
                                Criteria scriptCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), action_Row.get("RULEID"), QueryConstants.EQUAL); //No I18N
                                scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "EMAIL",  QueryConstants.NOT_EQUAL, false)); //No I18N
                                scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "SMS",  QueryConstants.NOT_EQUAL, false)); //No I18N
                                scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "WEBHOOK",  QueryConstants.NOT_EQUAL, false)); //No I18N
                                Row actionRow = autoInvokeObject.getRow("Rule_ActionsMap",scriptCriteria);
                                if(actionRow!=null){
                                    executionType = (String)actionRow.get("ACTIONTYPE");
                                    additionalProps.put("EXECUTORTYPE", executionType); //No I18N
                                    // A custom function is identified by its CFDETAILID in
                                    // RuleCFMapping; every other action type reads its class name
                                    // or script command from Rule_ExternalAction.COMMAND.
                                    if ("custom_function".equalsIgnoreCase(executionType)){ //NO I18N
                                        Row wfcfmappingRow = autoInvokeObject.getRow("RuleCFMapping",new Criteria(Column.getColumn("RuleCFMapping","WFACTIONID"),actionRow.get("ACTIONID"),QueryConstants.EQUAL)); //NO I18N
                                        additionalProps.put("custom_function_id",wfcfmappingRow.get("CFDETAILID")); //NO I18N
                                    }else{
                                        Row extActionRow = autoInvokeObject.getRow("Rule_ExternalAction",new Criteria(Column.getColumn("Rule_ExternalAction","ACTIONID"),actionRow.get("ACTIONID"),QueryConstants.EQUAL));
                                        executor = (String)extActionRow.get("COMMAND");
                                        additionalProps.put("executorClass", executor);
                                    }
                                }
                            }

                            // Webhooks are collected even when the rule also has a class or script
                            // action, so the executor receives both in one call.
                            JSONArray webHookDetails = getWebHookDetails(autoInvokeObject, (Long)action_Row.get("RULEID"));
                            if(webHookDetails.length() > 0) {
                                additionalProps.put("webhook_details", webHookDetails);
                            }
                            additionalProps.put("EXECUTOR_MODULE", moduleForProps);
                            try{
                                String login_Name = ServiceDeskUtil.getInstance().getLoginName();
                                additionalProps.put("LOGIN_NAME",login_Name);
                                Long technicianID = ServiceDeskUtil.getInstance().getUserId();  // No I18N
                                if(technicianID != null){
                                    String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                                    additionalProps.put("LOGGEDIN_USER_NAME",logged_in_sup_name);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // By default the executor gets the old DataObject. Changes replace it
                            // with the change_info section of oldJSON, and tasks and projects
                            // replace it with the whole oldJSON when that JSON is not empty.
                            additionalProps.put("Old_Data_Object",oldDO);
                            if (module.equalsIgnoreCase("change") && oldDO != null){
                                additionalProps.remove("Old_Data_Object");
                                // When oldDO is given for a change, oldJSON must contain
                                // change_info; otherwise get throws and the per-rule catch skips
                                // this rule. user_info is optional because opt returns null when
                                // it is absent.
                                additionalProps.put("old_JSON",oldJSON.get("change_info"));
                                additionalProps.put("userInfo",oldJSON.opt("user_info"));
                            }
                            if (module.equalsIgnoreCase("task") || module.equalsIgnoreCase("project")) {
                                if(oldJSON!=null && oldJSON.length()>0) {
                                    additionalProps.remove("Old_Data_Object");
                                    additionalProps.put("old_JSON",oldJSON);
                                }
                                if(newJSON!=null && newJSON.length()>0) {
                                    additionalProps.put("new_JSON",newJSON);
                                }
                                additionalProps.put("operation",trigger);
                            }
                            // Branches are tried in order: class, then script (both need a
                            // command), then custom function, then webhook-only. A rule with both
                            // a class action and webhooks takes the class branch, and its webhooks
                            // travel in additionalProps.
                            if ("class".equalsIgnoreCase(executionType) && executor != null){
                                try{
                                    moduleActionExectuor.performMenuAction(entityID, additionalProps);
                                    scriptResult = "success";
                                }catch(Exception e){
                                    logger.log(Level.INFO," Exception while Invoking Custom class",e);
                                    // The full stack trace goes into the system error notice, so
                                    // the failure is reported without stopping the remaining
                                    // rules.
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While Executing class (For Auto Invocation) For the requestId: " +
                                            entityID.toString() + "\n And Exception is "+sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",str);
                                }
                            }else if("script".equalsIgnoreCase(executionType) && executor != null){
                                try{
                                    // A script reports its outcome through "result"; only a
                                    // "failure" that comes with a "message" raises a system error
                                    // notice.
                                    JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
                                    if(returnJSON.has("result")){
                                        scriptResult = (String)returnJSON.get("result");
                                        if("failure".equals(scriptResult) && returnJSON.has("message")){
                                            String errorOutput = (String)returnJSON.get("message");
                                            String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+errorOutput;
                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",str);
                                        }
                                    }
                                }catch(Exception e){
                                    logger.log(Level.INFO," Exception while Invoking Custom Script",e);
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",str);
                                }
                            }else if("custom_function".equalsIgnoreCase(executionType)){
                                try{
                                    JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
                                    logger.log(Level.INFO,"Inside invokeAutoActionExecutor returnJSON>>>",returnJSON);
                                    if(returnJSON.has("result")){
                                        scriptResult = (String)returnJSON.get("result");
                                        if("failure".equals(scriptResult) && returnJSON.has("message")){
                                            String errorOutput = (String)returnJSON.get("message");
                                            String str = "Exception while executing custom function (For Auto Invocation) for the requestId: "+entityID.toString()+"\n and exception is "+errorOutput;
                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function",str);
                                        }
                                    }
                                }catch(Exception e){
                                    logger.log(Level.INFO," Exception while invoking custom function",e);
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While executing custom function (For Auto Invocation) for the requestId: "+entityID.toString()+"\n and exception is "+sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function",str);
                                }
                            }else if(webHookDetails.length() > 0){
                                try {
                                    JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID, additionalProps);
                                    if (returnJSON.has("result")) {
                                        scriptResult = (String) returnJSON.get("result");
                                        if ("failure".equals(scriptResult) && returnJSON.has("message")) {
                                            String errorOutput = (String) returnJSON.get("message");
                                            String str = "Exception While Executing webhook action (For Auto Invocation) For the requestId: " + entityID.toString() + "\n And Exception is " + errorOutput;
                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
                                        }
                                    }
                                }catch (Exception e){
                                    logger.log(Level.INFO, "Exception while Invoking webhook action", e);
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While Executing webhook action (For Auto Invocation) For the requestId: " + entityID.toString() + "\n And Exception is " + sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
                                }

                            }
                            // A matched cascade rule ends processing and returns its result, even
                            // when its action failed. Non-cascade rules let later matching rules
                            // run, and each later result overwrites scriptResult.
                            if(cascade){
                                return scriptResult;
                            }
                        }
                    }catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get the action rule, against the give workorder. ");
                        e.printStackTrace();
                    }
                }
                return scriptResult;
            }
        }
        return scriptResult;
    }

    /**
     * Collects the subKeys values in the given order into a list stored under the value of
     * mainKey. The diff builders below read index 0 as the value and index 1 as the name or label,
     * so subKeys must be ordered to match. A missing key makes get throw.
     */
    public void populateMapFromGivenJSON(JSONObject jsonObject, String mainKey, String[] subKeys, HashMap valueMap) throws JSONException {
        ArrayList values = new ArrayList();
        if(jsonObject !=null) {
            for (int i=0;i<subKeys.length;i++){
                values.add(jsonObject.get(subKeys[i]));
            }
        }
        valueMap.put(jsonObject.get(mainKey),values);
    }

    /**
     * Appends one entry to diffArray and returns that same array. The name comes from newList when
     * present, otherwise from oldList, and a missing side becomes JSONObject.NULL. Example: an old
     * list [a,"Approver"] with a null new list gives
     * {"id":id,"name":"Approver","users":{"old":a,"new":null}}.
     */
    public JSONArray constructDiffJSONForRoles(Long id, ArrayList newList, ArrayList oldList, JSONArray diffArray) throws JSONException {
        JSONObject roleDiff = new JSONObject();
        roleDiff.put("id", id);
        JSONObject user1List = new JSONObject();
        if (oldList != null) {
            roleDiff.put("name", oldList.get(1));
            user1List.put("old", oldList.get(0));
        } else {
            user1List.put("old", JSONObject.NULL);
        }
        if (newList != null) {
            roleDiff.put("name", newList.get(1));
            user1List.put("new", newList.get(0));
        } else {
            user1List.put("new", JSONObject.NULL);
        }
        roleDiff.put("users", user1List);
        diffArray.put(roleDiff);
        logger.log(Level.FINE, "DiffJSON for roleid" + id + "is " + diffArray);
        return diffArray;
    }

    /**
     * The key "state" is split into separate stage and status diffs, and an empty old or new
     * object leaves that side out rather than setting it to null. Any other key gets old and new
     * values, with JSONObject.NULL where the key is absent. Example: key "priority" present only
     * in newval gives {"old":null,"new":value}.
     */
    public JSONObject constructDiffJSONForFields(Object key, JSONObject oldval, JSONObject newval, JSONObject diffJSON) throws JSONException {
        JSONObject diff = new JSONObject();
        JSONObject stagediff = new JSONObject();
        JSONObject statusdiff = new JSONObject();
        if (key.equals("state")) {
            if (oldval.length() > 0) {
                JSONObject oldObj = (JSONObject) oldval.get("state");
                stagediff.put("old", oldObj.get("stage")); //No I18N
                statusdiff.put("old", oldObj.get("status")); //No I18N
            }
            if (newval.length() > 0) {
                JSONObject newObj = (JSONObject) newval.get("state");
                stagediff.put("new", newObj.get("stage")); //No I18N
                statusdiff.put("new", newObj.get("status")); //No I18N
            }
            diff.put("stage", stagediff); //No I18N
            diff.put("status", statusdiff); //No I18N
        } else {
            if (oldval.has(key.toString())) {
                diff.put("old", oldval.get(key.toString())); //No I18N
            } else {
                diff.put("old", JSONObject.NULL); //No I18N
            }
            if (newval.has(key.toString())) {
                diff.put("new", newval.get(key.toString())); //No I18N
            } else {
                diff.put("new", JSONObject.NULL); //No I18N
            }
        }
        diffJSON.put(key.toString(), diff);
        logger.log(Level.FINE, "DiffJSON for key" + key + " is " + diffJSON);
        return diffJSON;
    }

    /**
     * Each element must be a JSONObject with an "id" member; repeated ids collapse into one set
     * entry.
     */
    public Set getIDAsSet(JSONArray array,String id) throws JSONException {
        Set valueSet = new HashSet() ;
        for (int k = 0; k < array.length(); k++) {
            JSONObject temp = (JSONObject) array.get(k);
            valueSet.add(temp.get("id"));
        }
        return valueSet;
    }

    /**
     * The label comes from the old list, or from the new list when the old list is null. Unlike
     * the role diff, a missing side is left out of "value" instead of being set to null.
     */
    public void constructDiffJSONForUDF(String udfKey, ArrayList oldList, ArrayList newList, JSONArray udfArray) throws JSONException {
        JSONObject oldudf = new JSONObject();
        oldudf.put("name", udfKey);
        ArrayList labelUDF = oldList;
        if (oldList == null) {
            labelUDF = newList;
        }
        oldudf.put("label", labelUDF.get(1));
        JSONObject values = new JSONObject();
        if (oldList != null) {
            values.put("old", oldList.get(0));
        }
        if (newList != null) {
            values.put("new", newList.get(0));
        }
        oldudf.put("value", values);
        // Keys containing DATE also get display_values, formatted for the current user from the
        // Long values; JSONObject.NULL values are skipped.
        if (udfKey.contains("DATE")) {
            JSONObject dispvalues = new JSONObject();
            try {
                if (oldList != null && oldList.get(0) != JSONObject.NULL) {
                    dispvalues.put("old", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) oldList.get(0), "-"));
                }
                if (newList != null && newList.get(0) != JSONObject.NULL) {
                    dispvalues.put("new", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) newList.get(0), "-"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            oldudf.put("display_values", dispvalues);
        }
        udfArray.put(oldudf);
        logger.log(Level.FINE, "Computed udf array " + udfArray);
    }


    /**
     * Calls the implementation class's static getInstance by reflection, passing the class as the
     * ignored receiver. Change needs the ChangeModule licence and otherwise throws; task always
     * loads; project loads only when Projects is enabled. Any other case returns null.
     */
    public CustomTriggerConfig getModuleImpl (String module) throws Exception {
        CustomTriggerConfig configObj = null;
        logger.log(Level.FINE,"Creating CustomTriggerConfig instance for module"+module);
        if("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ChangeCustomTriggerImpl");
            Method methodObj = configClass.getDeclaredMethod("getInstance",null);
            configObj = (CustomTriggerConfig)methodObj.invoke(configClass,null);
        }else  if("change".equalsIgnoreCase(module)){
            throw new Exception("License Error : Change module is not enabled");
        }else if("task".equalsIgnoreCase(module)){
            Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.TaskCustomTriggerImpl");
            Method methodObj = configClass.getDeclaredMethod("getInstance",null);
            configObj = (CustomTriggerConfig)methodObj.invoke(configClass,null);
        }else if("project".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
            Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ProjectCustomTriggerImpl");
            Method methodObj = configClass.getDeclaredMethod("getInstance",null);
            configObj = (CustomTriggerConfig)methodObj.invoke(configClass,null);
        }
        return configObj;
    }

    /**
     * For each WEBHOOK action row of the rule, the matching Rule_WebHook row gives the webhook id,
     * and its full JSON from WebHookUtil is appended in row order. Each such action must have a
     * Rule_WebHook row in ruleDO. The array is empty when the rule has no webhooks.
     */
    public JSONArray getWebHookDetails(DataObject ruleDO, Long ruleId) throws Exception{
        JSONArray webHookDetails = new JSONArray();
        Criteria actionCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "WEBHOOK", QueryConstants.EQUAL, false);
        actionCriteria = actionCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleId, QueryConstants.EQUAL));
        Iterator actionRows = ruleDO.getRows("Rule_ActionsMap",actionCriteria);
        while(actionRows.hasNext()){
            Row actionRow = (Row) actionRows.next();
            Long actionId = (Long)actionRow.get("ACTIONID");
            Criteria webHookCrit = new Criteria(Column.getColumn("Rule_WebHook", "ACTIONID"), actionId, QueryConstants.EQUAL);
            Row webHookRow = ruleDO.getRow("Rule_WebHook", webHookCrit);
            Long webHookId = (Long) webHookRow.get("WEBHOOKID");
            JSONObject webHookJson = WebHookUtil.getInstance().getWebHookJSON(webHookId, null);
            webHookDetails.put(webHookJson);
        }
        return webHookDetails;

    }

}
