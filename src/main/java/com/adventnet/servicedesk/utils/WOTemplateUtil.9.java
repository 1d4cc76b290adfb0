package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for checking rule names and for copying, converting and linking form rules between
 * templates. Every public method here catches its own exceptions, logs them and returns a default
 * value instead of throwing.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType, String ruleId) {
        Boolean ruleExistsWithSameName = false;
        try {

            // Only the first 250 characters of the trimmed name are compared.
            ruleName = ruleName.trim();
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);

            // A templateId of -1 checks names across the whole module in RuleData. Any other value
            // checks only that template's rules.
            if (templateId != -1) {

                JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "templateSpecific");



                Iterator<String> eventRulesItr = rulesObject.keys();

                while (eventRulesItr.hasNext()) {

                    String event = eventRulesItr.next();

                    JSONArray eventRulesArray = rulesObject.getJSONArray(event);



                    for (int i = 0; i < eventRulesArray.length(); i++) {

                        String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();

                        String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();

                        // A match carrying the same rule ID is the rule being edited, so keeping
                        // its own name is not a conflict. A null ruleId treats every match as a
                        // conflict.
                        if ((ruleName != null && ruleName.equals(existingName)) && (ruleId == null || !ruleId.equals(ruleid))) {

                            ruleExistsWithSameName = true;

                            break;

                        }

                    }

                    if (ruleExistsWithSameName) {

                        break;

                    }

                }

            } else {
                Criteria findRuleCrit;
                // PAGESCRIPT names are compared only against rule type 3. Other modules compare
                // against types 2 and 3.
                if ("PAGESCRIPT".equals(module)) {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), 3, QueryConstants.EQUAL).
                            and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                } else {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), 2, QueryConstants.EQUAL).
                            or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), 3, QueryConstants.EQUAL)).
                            and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                }
                String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
                Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");



                if (rulename != null && (ruleId == null || !ruleId.equals(ruleid.toString()))) {

                    ruleExistsWithSameName = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checking if rule with a given name already exist for given template");
            e.printStackTrace();
        }
        // Any exception during lookup yields false.
        return ruleExistsWithSameName;
    }

    public String getSuccessiveName(Long templateId, String module, String ruleName, Long eventType, String ruleId){

        boolean isNameUnique = false;

        String newRuleName = ruleName;

        Integer appendage = 1;

        do{
            if(IsRuleExistWithSameName(templateId, module, newRuleName, eventType, ruleId))
            {
                // Suffixes are always built from the base name, so candidates run "Name (1)",
                // "Name (2)" and so on, never "Name (1) (2)".
                newRuleName = ruleName + ' ' + '(' + Integer.toString(appendage++) + ')';
            }
            else{
                isNameUnique = true;
            }
        } while(isNameUnique != true);

        return newRuleName;
    }

    public JSONArray CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module) {

        JSONArray result = new JSONArray();

        try {

            JSONArray tempRulesArray = new JSONArray();

            JSONArray globalRulesArray = new JSONArray();

            JSONObject rulesObject = new JSONObject();

            // INCIDENTTOSERVICE reads the source rules from INCIDENT. They are copied from
            // INCIDENT into SERVICE, while global rules are linked under the module name as given.
            if(module.equals("INCIDENTTOSERVICE"))
            {
                rulesObject = getRulesObject("INCIDENT", originalTemplateId.toString(), "copy_rule");
            }
            else{
                rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule","all");
            }



            Iterator<String> eventRulesItr = rulesObject.keys();



            while (eventRulesItr.hasNext()) {



                String event = eventRulesItr.next();



                JSONArray eventRulesArray = rulesObject.getJSONArray(event);



                for (int i = 0; i < eventRulesArray.length(); i++) {
                    // Only type "1" (template-specific) rules are copied. All others are shared
                    // rules and are just linked to the new template.
                    if("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE").toString()))
                        tempRulesArray.put(eventRulesArray.get(i));
                    else
                        globalRulesArray.put(eventRulesArray.get(i));
                }

            }

            if(module.equals("INCIDENTTOSERVICE")){
                result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, "INCIDENT", "SERVICE");
            }
            else{
                result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId,module,module);
            }
            // Runs after the copy. If the copy throws, no global rules are linked.
            associateGlobalRulesToTemplate(globalRulesArray, newTemplateId, module);
        }catch (Exception e) {



            logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}", new Object[]{originalTemplateId, newTemplateId, module});
            e.printStackTrace();

        }
        return result;
    }

    public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId, String[] templateIds,String module, String eventType, String[] ruleIds) {

        JSONArray result = new JSONArray();
        try {
            // eventType must be a key of the rules object, otherwise getJSONArray throws and an
            // empty array is returned.
            JSONObject rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule");
            JSONArray rules = rulesObject.getJSONArray(eventType);
            JSONArray rulesToCopy = new JSONArray();
            // Duplicate IDs collapse, and IDs not found under eventType are ignored.
            Set<String> ruleIdsSet = new HashSet<>();
            for (int i = 0; i < ruleIds.length; i++) {
                ruleIdsSet.add(ruleIds[i]);
            }
            for (int i = 0; i < rules.length(); i++) {
                JSONObject ruleObj = (JSONObject) rules.getJSONObject(i);
                String ruleId = ruleObj.get("RULEID").toString();
                if (ruleIdsSet.contains(ruleId)) {
                    rulesToCopy.put(ruleObj);
                }
            }
            // Each template gets its own entry holding its name and copy messages. An exception
            // stops the loop, and only the entries already added are returned.
            for (int i = 0; i < templateIds.length; i++) {
                JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
                String templateName = templateDetails.get("templateName").toString();
                JSONArray message = copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, new Long(templateIds[i]), module, module);
                JSONObject tempresult = new JSONObject();
                tempresult.put("templateName", templateName);
                tempresult.put("message", message);
                result.put(tempresult);
            }

        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}", new Object[]{ruleIds.toString(), originalTemplateId, templateIds.toString(), module});
            e.printStackTrace();
        }
        return result;
    }


    public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId, String templateId) {

        try{
            boolean isValidRule = true;
            JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO, Long.parseLong(ruleId), "get_rules", templateId);

            // The rule cannot become global if its own FIELDID, any criteria FIELDID or any action
            // field FIELDID contains one of these substrings.
            String[] incompatibleFields = { "RES_","templateTask","ServiceReq" };
            for (String field : incompatibleFields) {
                if (ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)) {
                    return false;
                }
                if (ruleObj.has("CRITERIAS") && (ruleObj.optJSONArray("CRITERIAS")).length() > 0) {
                    JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
                    for (int i = 0; i < critArr.length(); ++i) {
                        String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
                        if (criteriaField.contains(field)) {
                            return false;
                        }
                    }
                }
                if (ruleObj.has("ACTIONS")) {
                    JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
                    for (int i = 0; i < actionArr.length(); ++i) {
                        JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
                        for (int j = 0; j < actionFields.length(); ++j) {
                            if (actionFields.optJSONObject(j).optString("FIELDID").contains(field)) {
                                return false;
                            }
                        }
                    }
                }
            }
            return isValidRule;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}", new Object[]{ruleId, templateId});
            e.printStackTrace();
        }
        // Reached only when something above threw, so an unreadable rule is reported as valid.
        return true;
    }

    public JSONObject changeRuleType(String[] templateIds, String module, String[] ruleIds, String ruleTypeStr,  String templateId) {
        JSONObject result = new JSONObject();

        try {
            Integer ruleType = Integer.parseInt(ruleTypeStr);
            // A target type of 1 does nothing and returns an empty object.
            if (ruleType!=1) {
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleFormField");
                dependentTables.add("RuleEventTypes");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleActionTypes");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                dependentTables.add("RuleTemplatesMap");
                SelectQueryImpl sql = getRulesSelectQuery();
                // Loads the template-specific rules (type 1) of this template and module.
                // isValidGlobalRule reads each rule's data from this set.
                Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), 1, QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, QueryConstants.EQUAL));

                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);

                List<String> convertedRuleNameList= new ArrayList<>();
                for (int i=0; i<ruleIds.length; i++) {
                    if (isValidGlobalRule(ffDO, ruleIds[i], templateId)) {
                        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                        dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
                        Row ruleDataRow = dobj.getRow("RuleData");
                        String ruleName = (String)ruleDataRow.get("RULENAME");
                        ruleDataRow.set("RULETYPE", ruleType);
                        // Passing -1 checks the name against the module's global rules, excluding
                        // this rule, and renames it to the next free "Name (n)" if taken.
                        if (IsRuleExistWithSameName(-1l, module, ruleName, null, ruleIds[i])) {
                            String newRuleName = getSuccessiveName(-1l, module, ruleName, null, ruleIds[i]);
                            ruleDataRow.set("RULENAME", newRuleName);
                        }
                        dobj.updateRow(ruleDataRow);
                        if (ruleType == 2) {
                            for (int j = 0; j < templateIds.length; j++) {
                                // With several target templates, unknown IDs are skipped. With
                                // exactly one, an unknown ID throws, the outer catch takes over,
                                // and the caller gets an empty result.
                                if (!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))) {
                                    if (templateIds.length == 1) {
                                        throw new Exception("Invalid template ID or Name - " + templateIds[j]);
                                    }
                                } else {
                                    Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                                    ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                                    ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
                                    dobj.addRow(ruleTemplatesMapRow);
                                }
                            }
                        }
                        // Existing template links of the rule are deleted before the update, so
                        // the rows added above become its only mappings. Delete and update share
                        // one transaction and are rolled back together.
                        try {
                            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                            ResourcesUtil.getInstance().update(dobj);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        } catch (Exception e) {
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                        }
                        logger.log(Level.INFO, "The rule {0} has been converted to a global rule.", new Object[]{ruleName});
                        convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));

                    }
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
                // Names are HTML-encoded because the message is HTML. For names A and B the
                // message is title + "<br> - A<br> - B". With no converted rules it ends in a bare
                // "<br> - ".
                String convertedRules = String.join("<br> - ", convertedRuleNameList);
                String resultMessage = messageTitle + "<br> - " + convertedRules;
                result.put("message", resultMessage);
                result.put("ruleIds", ruleIds);
                result.put("ruleType", ruleType);
                result.put("templateIds", templateIds);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}", new Object[]{ruleIds.toString(), ruleTypeStr, module});
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Maps each key to "CATEGORY>>TITLE" and each ResourceID to its CATEGORY. For category
     * "Hardware" and title "Laptop" the title is "Hardware>>Laptop".
     */
    public JSONObject getOldResourceFields(Long templateId) throws Exception {

        JSONObject fields = new JSONObject();

        JSONObject resourceObject = getTemplateResourcesJSON(templateId);

        Iterator resourceItr = resourceObject.keys();

        while (resourceItr.hasNext()) {

            String key = (String) resourceItr.next();

            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>" + resourceObject.getJSONObject(key).get("TITLE").toString();

            String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();

            fields.put(key, title);

            fields.put(ResourceID, resourceObject.getJSONObject(key).get("CATEGORY").toString());

        }

        return fields;

    }

    /**
     * Inverse of getOldResourceFields: CATEGORY maps to ResourceID and "CATEGORY>>TITLE" maps back
     * to the key. This lets an old field be matched by its title in another template. Resources
     * sharing a category keep only the last ResourceID seen.
     */
    public JSONObject getNewResourceFields(Long templateId) throws Exception {

        JSONObject fields = new JSONObject();

        JSONObject resourceObject = getTemplateResourcesJSON(templateId);

        Iterator resourceItr = resourceObject.keys();

        while (resourceItr.hasNext()) {

            String key = (String) resourceItr.next();

            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>" + resourceObject.getJSONObject(key).get("TITLE").toString();

            String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();

            fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(), ResourceID);

            fields.put(title, key);

        }

        return fields;

    }

    /**
     * Finds the form field by name in fieldFormDO, then dobj, then newRulesDO. A new field row is
     * added to dobj only when none of them has it. Failures are printed and no action-field row is
     * added.
     */
    public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj, DataObject newRulesDO, String listener, JSONObject fieldDetails, Row newRuleActionMapRow) {
        try {
            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL);
            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);

            if (fieldFormRow == null) {
                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);

                if (fieldFormRow == null) {
                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", actionfieldName);
                        fieldFormRow.set("LISTENER", listener);

                        dobj.addRow(fieldFormRow);
                    }
                }
            }
            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));

            newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));


            // FIELDVALUE is set only when the action carries VALUES.
            if (fieldDetails.has("VALUES")) {

                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());

            }

            dobj.addRow(newRuleActionFieldsRow);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate, Long templateId, String module){

        String message = "";
        try {
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            for (int i = 0; i < rulesToAssociate.length(); i++) {
                JSONObject ruleData = rulesToAssociate.getJSONObject(i);
                Long ruleId = ruleData.getLong("RULEID");
                String ruleType = ruleData.get("RULETYPE").toString();
                // Only type "2" rules are linked. Other types in the array are skipped.
                if("2".equals(ruleType)){
                    Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
                    newRuleTemplatesMapRow.set("RULEID", ruleId);
                    newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
                    dobj.addRow(newRuleTemplatesMapRow);
                }
            }

            // Called even when no rows were added. The success message is set only if this call
            // returns, and an empty string means failure.
            ResourcesUtil.getInstance().add(dobj);

            message = bnd.getString("sdp.requests.globalfafr.ruleassociation.success");

        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in associating global rules to the template ID ::{0} of module ::{1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return message;
    }
}
