package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
    
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public JSONObject getTemplateRulesAction(HttpServletRequest request) {
        JSONObject rule = new JSONObject();
        String module = request.getParameter("module");
        // A missing or non-numeric templateId throws NumberFormatException out of this method,
        // since nothing here catches it.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String userType = request.getParameter("sdUserType");
        String operationType = request.getParameter("mode");
        // When ruleRequired is absent this defaults to "all", while the four-argument overload
        // below defaults to "templateSpecific".
        String rulesRequired = "all";
        if (request.getParameter("ruleRequired") != null) {
            rulesRequired = request.getParameter("ruleRequired");
        }
        rule = getTemplateRules(templateId, module, userType, operationType, rulesRequired);
        return rule;
    }

    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
    }

    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired) {
        JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});
        try {
            // The grouping is (automation bundle off and module INCIDENT or SERVICE) or (module
            // PAGESCRIPT and page scripts off); either case returns an empty object, and CHANGE is
            // never gated here.
            if ((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module)) || ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isPageScriptEnabled()))) {
                return templateRules;
            }
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String event = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(event);
                JSONArray eventRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); ++i) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    // getBoolean throws when ISENABLED is missing or not a boolean, and the catch
                    // below then returns only the events collected before the failing rule.
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.get("USERTYPE").toString();
                    String operation = ruleJson.get("OPERATIONTYPE").toString();
                    // A rule is kept only when it is enabled, its USERTYPE equals userType or is
                    // "all_users", and its OPERATIONTYPE equals operationType or is "all". A null
                    // userType therefore matches only "all_users" rules.
                    if (!isEnabled || !(user.equals(userType) || user.equals("all_users")) || !(operation.equals(operationType) || operation.equals("all"))) continue;
                    eventRulesArray.put(ruleJson);
                }
                // Events with no matching rule get no key at all, so callers see a missing key
                // rather than an empty array.
                if (eventRulesArray.length() == 0) continue;
                templateRules.put(event, eventRulesArray);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    public JSONObject getNoOfTemplateRules(Long templateId, String module) {
        JSONObject tempRules = new JSONObject();
        try {
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", "all");
            int totalRulesCount = 0;
            // getJSONArray throws if any of the three event keys is absent; the counts are put
            // only after all three are read, so that failure returns an empty object.
            JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
            JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
            JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");
            int onform_load_rules_count = this.getEnabledRulesCount(onform_load_rules);
            int onfield_change_rules_count = this.getEnabledRulesCount(onfield_changes_rules);
            int onform_submit_count = this.getEnabledRulesCount(onform_submit_rules);
            // Example: 2 enabled load rules, 1 enabled change rule and 0 enabled submit rules give
            // total_count 3.
            totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
            tempRules.put("total_count", totalRulesCount);
            // The output keys differ from the event keys read above; onfield_change is reported as
            // on_form_change.
            tempRules.put("on_form_load", onform_load_rules_count);
            tempRules.put("on_form_change", onfield_change_rules_count);
            tempRules.put("on_form_submit", onform_submit_count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tempRules;
    }

    /**
     * Counts only rules whose ISENABLED is true; a rule without that flag throws to the caller.
     */
    public int getEnabledRulesCount(JSONArray setOfRules) throws Exception {
        int count = 0;
        for (int k = 0; k < setOfRules.length(); ++k) {
            JSONObject ruleObj = setOfRules.getJSONObject(k);
            Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
            if (!is_enabled.booleanValue()) continue;
            ++count;
        }
        return count;
    }

    // Returns the first event type that has rules, or the first event type when none has any.
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            // Events are visited in the order keys() yields them, which decides which event counts
            // as first.
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
                // The first event seen is kept as the fallback, so the result is null only when
                // there are no events or the read fails.
                if (event == null) {
                    event = eventType;
                }
                if (rulesArray.length() == 0) continue;
                event = eventType;
                break;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Every RuleData row in rulesDO is set to the given status. The names are collected before the
     * save, so the returned list, for example "[RuleA, RuleB]", is returned whether or not the
     * commit succeeds.
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row)templatesRules.next();
                rules.add((String)templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
                rulesDO.updateRow(templateRuleRow);
            }
            try {
                // A failed save is rolled back here and not rethrown, so the outer catch and its
                // log are not reached.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(rulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
        }
        return rules.toString();
    }

    /**
     * Module, rule type and template are read from the first id alone, so every id passed is
     * treated as belonging to that module and template. An empty array does nothing, and a null
     * array ends in the logged catch.
     */
    public void changeStatusRulesArray(String[] ruleIds, boolean status) {
        try {
            if (ruleIds.length > 0) {
                Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
                String module = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds, 8);
                DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                String rules = this.updateRuleStatus(rulesDO, status);
                String msg = "";
                Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "RULETYPE");
                // -1 stays the template id unless the first rule has RULETYPE 1.
                Long templateId = -1L;
                if (ruleType.intValue() == 1) {
                    Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
                    templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
                }
                if (!status) {
                    msg = "Following rule(s) successfully disabled \n";
                } else {
                    msg = "Following rule(s) successfully enabled \n";
                }
                msg = msg + "Rules : " + rules;
                if (module.equals("PAGESCRIPT")) {
                    this.constructPSJSfile();
                }
                // Example message: "Following rule(s) successfully disabled \nRules : [RuleA,
                // RuleB]".
                this.populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, null, null, null);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{Arrays.toString(ruleIds), status});
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when an exception escapes the outer block; a failed commit is rolled back
     * inside and still returns true. A missing rule makes getRow return null and ends as false.
     */
    public boolean updateRuleScript(Long ruleId, String jsCode) {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId.longValue()), 0);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String)ruleRow.get("RULENAME");
            String module = (String)ruleRow.get("MODULE");
            Integer ruleType = (Integer)ruleRow.get("RULETYPE");
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);
            Long templateId = -1L;
            // Only rules whose RULETYPE is 1 have their template read from RuleTemplatesMap;
            // others are logged with templateId -1.
            if (ruleType.equals(1)) {
                Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
                templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
            }
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(ruleDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            JSONObject ruleObject = new JSONObject();
            ruleObject.put("jsCode", jsCode);
            ruleObject.put("type", "SCRIPT_UPDATE");
            if (module.equals("PAGESCRIPT")) {
                this.constructPSJSfile();
            }
            this.populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, null, ruleName, ruleObject);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::{0}", ruleId);
            result = false;
        }
        return result;
    }

    public JSONObject getRuleDetailsJSON(String module, Long templateId) {
        JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // A request stored under "locale" in the thread local replaces the user-based bundle,
            // so labels follow the current request's locale.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
            }
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);
            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);
            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);
            ruleDetailsJSON.put("conditionData", conditionData);
            JSONArray actionColumnData = new JSONArray();
            // Action types are read in ascending RULEACTIONTYPEID order, which fixes the order of
            // the action list.
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            HashMap<String, String> actionTypeMap = new HashMap<String, String>();
            actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();
            ArrayList<String> changeModuleActions = new ArrayList<String>();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");
            ArrayList<String> incidentModuleActions = new ArrayList<String>(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");
            // Task actions are offered only when a real template is given; -1 means no template. A
            // null templateId fails on unboxing and ends in the catch.
            if (templateId != -1L) {
                incidentModuleActions.add("set_task_action");
                incidentModuleActions.add("unset_task_action");
                incidentModuleActions.add("show_task_action");
                incidentModuleActions.add("hide_task_action");
            }
            // SERVICE gets every INCIDENT action plus, with a template, the resource actions;
            // INCIDENT gets every CHANGE action plus the option and field actions.
            ArrayList<String> serviceModuleActions = new ArrayList<String>(incidentModuleActions);
            if (templateId != -1L) {
                serviceModuleActions.add("show_resource_action");
                serviceModuleActions.add("hide_resource_action");
            }
            while (actionTypesRow.hasNext()) {
                Row actionTypeRow = (Row)actionTypesRow.next();
                Long actionId = (Long)actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String)actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                // Action names missing from actionTypeMap give a null title, and org.json drops a
                // key put with a null value, so such actions have no TITLE.
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                // The script action is held back and appended after all other actions, for every
                // module including CHANGE, because it sits in none of the module lists below.
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if (!actionType.equals("add_options_action") && !actionType.equals("remove_options_action") && !actionType.equals("set_field_action")) {
                    actionObj.put("TYPE", "multiselect");
                } else {
                    actionObj.put("TYPE", "custom_fafr_two_column");
                }
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                    continue;
                }
                if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                    continue;
                }
                if (!serviceModuleActions.contains(actionType) || !module.equals("SERVICE")) continue;
                actionColumnData.put(actionObj);
            }
            if (addScriptAction.booleanValue()) {
                actionColumnData.put(scriptActionObj);
            }
            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);
            JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);
            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);
            ruleDetailsJSON.put("actionData", actionData);
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            // showToRequester is added only for INCIDENT and SERVICE; other modules never carry
            // the key.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return ruleDetailsJSON;
    }

    /**
     * Modules other than INCIDENT, SERVICE, PAGESCRIPT and CHANGE get an empty map; a null module
     * throws. The same key can map differently per module, for example TITLE maps to SUBJECT for
     * requests and to TITLE for CHANGE.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        if (module.equals("INCIDENT") || module.equals("SERVICE") || module.equals("PAGESCRIPT")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("SPACEID", "SPACE");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
        }
        return fieldMap;
    }
}
