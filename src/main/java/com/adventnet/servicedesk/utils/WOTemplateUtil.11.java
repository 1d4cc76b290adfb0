package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public Long saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) {

        Long ruleid = null;
        try {
            // On update, the old action, criteria and template mappings are deleted in their own
            // transaction before the rebuild. The rows built below then replace them instead of
            // adding to them.
            if (ruleId != null) {
                Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), 0);
                Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), 0);
                Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), 0);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(ruleActionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }catch (Exception e){
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            String ruleName = ruleObject.get("RULENAME").toString();
            // Names are cut to at most 250 characters. A 300-character name keeps its first 250,
            // and a 40-character name is kept whole.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);

            boolean result = true;
            // All RuleFormField rows are read once and matched in memory by FIELDNAME for the rule
            // field, every action field and every criteria field.
            DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            if (ruleId != null) {
                Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
                dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
            }
            try {
                String fieldIdName = null;
                String listener = null;
                if (ruleObject.has("FIELDID")) {
                    fieldIdName = ruleObject.get("FIELDID").toString();
                    listener = ruleObject.get("LISTENER").toString();
                }
                String ruleEvent = ruleObject.get("RuleEvent").toString();
                JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
                JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
                Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
                String userType = ruleObject.get("USERTYPE").toString();
                String operationType = ruleObject.get("OPERATIONTYPE").toString();
                JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());
                Integer ruleType = ruleObject.getInt("RULETYPE");
                Row ruleDataRow = new Row("RuleData");
                // On update the stored RuleData row is reused, so RULEID stays the same and the
                // mappings below point to the existing rule.
                if(ruleId!=null)
                {
                     ruleDataRow = dobj.getRow("RuleData");
                }
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                ruleDataRow.set("RULETYPE", ruleType);
                // Cleared first so that an update without FIELDID drops any earlier field link.
                ruleDataRow.set("FIELDID", null);
                if (fieldIdName != null) {
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, 0);
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", fieldIdName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                Long ruleTypeId = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("MODULE", module);
                if(ruleId!=null)
                    dobj.updateRow(ruleDataRow);
                else
                    dobj.addRow(ruleDataRow);

                // Action types are loaded once, ordered by RULEACTIONTYPEID, and matched by
                // ACTIONNAME in the loop.
                DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
                //creation of actions
                if (ruleActions.length() != 0) {
                    for (int i = 0; i < ruleActions.length(); i++) {
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionType = fieldAct.get("ACTIONTYPE").toString();

                        Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);
                        Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
                        // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
                        // which ends the save in the catch below, so nothing from this call is
                        // stored.
                        Row row = (Row) itr.next();
                        String actionTypeId = row.get("RULEACTIONTYPEID").toString();
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);
                        // Actions whose type id is 7 carry no FIELDS array and get no
                        // RuleActionFieldsMap rows.
                        if (!actionTypeId.equals("7")) {
                            JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
                            for (int j = 0; j < fieldArray.length(); j++) {
                                JSONObject fieldDet = fieldArray.getJSONObject(j);
                                String fieldId = fieldDet.get("FIELDID").toString();
                                String listen = fieldDet.get("LISTENER").toString();
                                Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                                ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
                                
                                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, 0);
                                Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                                if (fieldFormRow == null) {
                                    // Also look among rows added earlier in this save, so a field
                                    // name used by several actions or criteria gets only one new
                                    // RuleFormField row.
                                    fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);   // For Duplication Actions
                                    if (fieldFormRow == null) {
                                        fieldFormRow = new Row("RuleFormField");
                                        fieldFormRow.set("FIELDNAME", fieldId);
                                        fieldFormRow.set("LISTENER", listen);
                                        dobj.addRow(fieldFormRow);
                                    }
                                }
                                ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));

                                if (fieldDet.has("VALUES")) {
                                    String values = fieldDet.get("VALUES").toString();
                                    // VALUES must parse as a JSON array, or the whole save fails.
                                    // It is stored again as the array's JSON text.
                                    JSONArray valuesArray = new JSONArray(values);
                                    ruleActionFieldsRow.set("FIELDVALUE", valuesArray.toString());
                                }
                                dobj.addRow(ruleActionFieldsRow);
                            }
                        }
                    }
                }
                //creation of criterias
                if (ruleCriterias.length() != 0) {
                    for (int i = 0; i < ruleCriterias.length(); i++) {
                        JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                        Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                        ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        String operator = ruleCriteria.get("OPERATOR").toString();
                        String condition = ruleCriteria.get("CONDITION").toString();
                        String critField = ruleCriteria.get("FIELDID").toString();
                        String critListener = ruleCriteria.get("LISTENER").toString();
                        Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, 0);
                        Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                        if (fieldFormRow == null) {
                            fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                            if (fieldFormRow == null) {
                                fieldFormRow = new Row("RuleFormField");
                                fieldFormRow.set("FIELDNAME", critField);
                                fieldFormRow.set("LISTENER", critListener);
                                dobj.addRow(fieldFormRow);
                            }
                        }
                        ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
                        ruleCriteriaMapRow.set("CONDITION_STRING", condition);
                        JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
                        //creation of criteria values
                        if (valuesArray.length() != 0) {
                            for (int j = 0; j < valuesArray.length(); j++) {
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.get(j).toString();
                                // Each value row refers to its RuleCriteriaMap row through
                                // RULECRITERIAID, and each criterion may have zero or more values.
                                criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
                                dobj.addRow(criteriaFieldValuesRow);
                            }
                        }
                        dobj.addRow(ruleCriteriaMapRow);
                    }
                }
                //creation of template ids
                if (tempIds.length() != 0 && (ruleType != 3)) {
                    for (int i = 0; i < tempIds.length(); i++) {
                        Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                        ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        ruleTemplatesMapRow.set("TEMPLATEID", tempIds.get(i));
                        dobj.addRow(ruleTemplatesMapRow);
                    }
                }
                // All rows built above are written in one transaction: update when editing, add
                // when creating.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if(ruleId!=null)
                    ResourcesUtil.getInstance().update(dobj);
                else
                ResourcesUtil.getInstance().add(dobj);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // RULEID is read only after the commit. Any failure before this point leaves the
                // returned value null.
                ruleid = (Long) ruleDataRow.get("RULEID");
                // Page script rules are also kept as generated script files, so those files are
                // rebuilt after every successful save.
                if(module.equals("PAGESCRIPT")){
                    constructPSJSfile();
                }
            } catch (Exception e) {
                // The result log below is still written on failure, marked as an error.
                result = false;
                e.printStackTrace();
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }

            String cause = null;
            String msg = null;
            int infotype;
            if (result) {
                ServiceDeskUtil.getInstance();
                // infotype is 2 for success and 1 for failure. action below is 1 for a new rule
                // and 2 for an update.
                infotype = 2;
                if (ruleId == null) {
                    msg = "Rule is successfully created";
                }else{
                    msg = "Rule is successfully updated";
                }
            } else {
                ServiceDeskUtil.getInstance();
                infotype = 1;
                msg = "Error in creation/updation  rule";
                cause = "Exception thrown";
            }
            int action;
            if (ruleId == null) {
                ServiceDeskUtil.getInstance();
                action = 1;
            } else {
                ServiceDeskUtil.getInstance();
                action = 2;
            }
            // This puts jsCode into the caller's ruleObject so the log entry carries the script.
            ruleObject.put("jsCode", jsCode);
            // A tempId that is not a number throws here and is only logged by the outer catch. By
            // then the rule may already be committed.
            populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName, ruleObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in saving or updating rule data of template Id :: {0} and module :: {1}", new Object[]{tempId, module});
        }
        return ruleid;
    }
    
    /**
     * Rebuilds one script file per page key from the enabled PAGESCRIPT rules, grouped by
     * OPERATIONTYPE. Returns false if any write fails.
     */
    public Boolean constructPSJSfile() {
        try {
            JSONObject commonRules = new JSONObject();
            JSONObject mapFileName = new JSONObject();
            mapFileName.put("rdp_page", "ps_request_details");
            mapFileName.put("rlv_page", "ps_request_listview");
            mapFileName.put("all_page", "CustomScripts");
            String fileData = "";
            try {
                // If reading the rules fails, the files are still written with whatever was
                // gathered, possibly empty arrays.
                JSONObject rulesObject = getRulesObject("PAGESCRIPT", "-1", "get_rules", "all");
                for (Iterator<String> eventTypeItr = rulesObject.keys(); eventTypeItr.hasNext();) {
                    String event = eventTypeItr.next();
                    JSONArray rulesArray = rulesObject.getJSONArray(event);
                    for (int i = 0; i < rulesArray.length(); i++) {
                        JSONObject ruleJson = rulesArray.getJSONObject(i);
                        Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                        String operation = ruleJson.get("OPERATIONTYPE").toString();
                        JSONArray tempArray = new JSONArray();
                        if(isEnabled){
                            if (commonRules.has(operation)) {
                                tempArray = (JSONArray) commonRules.get(operation);
                            }
                            tempArray.put(ruleJson);
                            commonRules.put(operation, tempArray);
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while writing rule");
                e.printStackTrace();
            }
            for (Iterator<String> eventTypeItr = mapFileName.keys(); eventTypeItr.hasNext();) {
                String operation = eventTypeItr.next();
                JSONArray rulesArray = new JSONArray();
                if (commonRules.has(operation)) {
                    rulesArray = commonRules.getJSONArray(operation);
                }
                // For example, two enabled rlv_page rules give "var rlv_page=[{...},{...}]". A
                // page key with no rules gives "var rlv_page=[]".
                fileData = "var " + operation + "=" + rulesArray.toString();
                // The path is relative to the working directory and holds one file per helpdesk.
                // For example, rdp_page maps to ps_request_details_PORTALID_<helpdesk>.js.
                String filename = "../custom/scripts/" + mapFileName.get(operation) + "_PORTALID_" + MDHThreadLocal.getHelpdesk() + ".js";
                File file = new File(filename);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter replaces any earlier content of the file.
                FileWriter fr = new FileWriter(file.getAbsoluteFile());
                new BufferedWriter(fr);
                fr.write(fileData);
                fr.close();
            }
            // The timestamp changes only after all three files are written.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", "" + System.currentTimeMillis());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns FIELDID equal to any of the given ids joined by OR, or null for an empty vector. If
     * an element is not a Long, the error is printed and the criteria built so far is returned.
     */
    public Criteria getFieldsCriteria(Vector fieldIds, String tableName) {
        Criteria resultFieldCriteria = (Criteria) null;
        try {
            for (int i = 0; i < fieldIds.size(); i++) {
                Long fieldId = (Long) fieldIds.get(i);
                if (resultFieldCriteria == null) {
                    resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0);
                } else {
                    resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFieldCriteria;
    }

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception {
        // An empty list deletes nothing. Delete errors are logged and not rethrown.
        if (!primaryKeysList.isEmpty()) {
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try {
                ResourcesUtil.getInstance().delete(removedRows);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in deleting rows from table with a given list pf primary key ids ::", e);
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception {
        ArrayList fieldList = new ArrayList();
        // With no removed questions nothing is deleted.
        if (!questionIds.isEmpty()) {
            for (int i = 0; i < questionIds.size(); i++) {
                // Field names follow the form RES_<resourceId>_QUS_<questionId>. For example,
                // resource 5 with question 12 gives RES_5_QUS_12.
                fieldList.add("RES_" + resourceId + "_QUS_" + questionIds.get(i));
            }
            deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", fieldList, false);
        }
    }

}
