package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies field and form rules from one template to another. Field references are remapped by name
 * or title, and whatever cannot be matched is reported.
 */
public class WOTemplateUtil {
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Each entry in rulesToCopy needs RULENAME, EVENTTYPE, USERTYPE, ISENABLED, OPERATIONTYPE,
	 * RULETYPE, ACTIONS and CRITERIAS. The result holds one {type, message} object per outcome.
	 * Any other exception is logged, and whatever result was built so far is returned.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId,
			String module, String toModule) {
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		ArrayList failed2 = new ArrayList();
		ArrayList failed3 = new ArrayList();
		JSONArray result = new JSONArray();
		String logMessage = "";
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A "locale" entry in the thread-local overrides the user's resource bundle. The entry
			// is cast to HttpServletRequest.
			if ((SDPThreadLocal.get() != null) && (SDPThreadLocal.get().containsKey("locale"))) {
				bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			}
			DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();

			Map<String, ArrayList> ruleMissingFields = new HashMap();
			try {
				DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
				DataObject ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
				DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);
				// Each call to getFieldJSON for the new template is separate. LOGINDETAILS,
				// REQUESTERDETAILS and FIELDOBJECT all come from the same module and template.
				JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null)
						.getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = getFieldJSON(module, oldTemplateId, null).getJSONObject("FIELDOBJECT");
				JSONObject oldResourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
				JSONObject fieldJson = getFieldJSON(toModule, newTemplateId, null).getJSONObject("FIELDOBJECT");
				JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
				JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
				JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
				// Old task keys map to a title, and the title maps to the new template's key. For
				// example, old "templateTask5" gives "Approve", and "Approve" gives new
				// "templateTask9". If two tasks in the new template share a title, the later put
				// overwrites the earlier, so only one of them can be targeted.
				Iterator keyTaskItr = newTaskJson.keys();
				while (keyTaskItr.hasNext()) {
					String relEntity = (String) keyTaskItr.next();
					String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask" + relEntity);
				}
				Iterator oldTaskItr = oldTaskJson.keys();
				while (oldTaskItr.hasNext()) {
					String relEntity = (String) oldTaskItr.next();
					String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask" + relEntity, value);
				}
				// Login and requester fields are added to both the old and new field maps. They
				// always count as present in both templates and share one title, so the category
				// title check never rejects them.
				Iterator<String> keyItr = loginDetails.keys();
				while (keyItr.hasNext()) {
					String relEntity = keyItr.next();
					JSONObject value = (JSONObject) loginDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);
				}
				Iterator<String> keysItr = requesterDetails.keys();
				while (keysItr.hasNext()) {
					String relEntity = keysItr.next();
					JSONObject value = (JSONObject) requesterDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);
				}
				// Resource maps are only loaded for the SERVICE module. Elsewhere they stay empty,
				// so remapping can only match through the regular field maps.
				JSONObject resourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					resourceJson = getNewResourceFields(newTemplateId);
				}
				// When the two catalog templates sit under different parent services, the same
				// field name may carry a different field. Such fields are copied only if their
				// titles match in both templates.
				Boolean isDifferCategory = false;
				if (module.equals("SERVICE")) {
					Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							oldTemplateId, 0)
							.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),
									Boolean.valueOf(true), 0));

					Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							newTemplateId, 0)
							.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),
									Boolean.valueOf(true), 0));

					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							newTemplateCrit, "PARENT_SERVICE");
					if (!oldServiceCategory.equals(newServiceCategory)) {
						isDifferCategory = true;
					}
				}
				for (int i = 0; i < rulesToCopy.length(); i++) {
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					ArrayList fieldsNotFoundList = new ArrayList();
					boolean error = false;
					JSONObject ruleData = rulesToCopy.getJSONObject(i);
					String ruleName = ruleData.getString("RULENAME");
					String newRuleName = "";
					Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"),
							ruleData.get("EVENTTYPE").toString(), 0);
					Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
					String fieldName = null;
					String listener = null;
					if ((ruleData.has("FIELDID")) && ("onfield_change".equals(ruleData.getString("EVENTTYPE")))) {
						fieldName = ruleData.get("FIELDID").toString();
					}
					Long fieldId = null;
					// newRuleName stays empty when no rule of this name and type exists on the
					// target. The empty value is tested later to keep the original name.
					if (IsRuleExistWithSameName(newTemplateId, toModule, ruleName, ruleTypeID, null)) {
						newRuleName = getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
					}
					Boolean isResource = false;
					// Only onfield_change rules carry a trigger field that needs remapping. Other
					// event types skip straight to building the rule.
					if ((!error) && (fieldName != null)) {
						if (oldResourceJson.has(fieldName)) {
							isResource = true;
						}
						if (isResource.booleanValue()) {
							String oldResourceTitle = oldResourceJson.get(fieldName).toString();
							if (resourceJson.has(oldResourceTitle)){
								listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
										new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, 0));
								// From here on fieldName holds the new template's resource field
								// name. Its listener was read using the old name just above.
								fieldName = resourceJson.get(oldResourceTitle).toString();
							} else {
								fieldsNotFoundList.add(oldResourceTitle);
								error = true;
							}
						} else if (!fieldJson.has(fieldName)) {
							fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							error = true;
						} else if (isDifferCategory) {
							String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
							String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
							if (!fieldTitle1.equals(fieldTitle2)) {
								error = true;
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
						}
						// A missing trigger field fails the whole rule. Nothing from it is built,
						// and it is listed in failed2 with its missing field.
						if (error) {
							failed2.add(ruleName);
						}
						else{
							fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
									new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, 0));
						}
					}
					if (!error) {
						String jsCode = null;
						if (ruleData.has("JSCODE")) {
							jsCode = ruleData.get("JSCODE").toString();
						}
						Row newRuleDataRow = new Row("RuleData");
						if ("".equals(newRuleName)){
							newRuleDataRow.set("RULENAME", ruleName);
						} else{
							newRuleDataRow.set("RULENAME", newRuleName);
						}
						newRuleDataRow.set("MODULE", toModule);
						newRuleDataRow.set("JSCODE", jsCode);
						newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
						newRuleDataRow.set("ISENABLED", Boolean.valueOf(ruleData.getBoolean("ISENABLED")));
						newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
						newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
						newRuleDataRow.set("RULETYPEID", ruleTypeID);
						if (isResource.booleanValue()) {
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),
									fieldName, 0);
							// RuleFormField rows are looked up in the existing table first, then
							// in this rule's rows, then in rows merged from earlier rules. A new
							// row is created only when none of them has the name, so one resource
							// field copied by several rules in a batch gets a single new row.
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
							if (fieldFormRow == null) {
								fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
								if (fieldFormRow == null) {
									fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldName);
										fieldFormRow.set("LISTENER", listener);
										dobj.addRow(fieldFormRow);
									}
								}
							}
							newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						} else {
							newRuleDataRow.set("FIELDID", fieldId);
						}
						dobj.addRow(newRuleDataRow);
						Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
						// The map rows take RULEID from the RuleData row that has not been added
						// yet. They must therefore go into the same DataObject as that row.
						newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
						newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
						dobj.addRow(newRuleTemplatesMapRow);
						int ruleActionAdded = 0;
						int ruleCriteriasAdded = 0;
						// This is keyed by field name, like oldResourceJson, but read from the new
						// template. A resource field in an action or criterion is remapped only
						// when the same name exists as a resource in both templates.
						JSONObject newResourceJson = getOldResourceFields(newTemplateId) ;
						JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
						for (int j = 0; j < actionsArray.length(); j++) {
							JSONObject actionObj = actionsArray.getJSONObject(j);
							String actionType = actionObj.get("ACTIONTYPE").toString();
							Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),
									actionType, 0);
							Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID",
									actionTypeCrit);
							Row newRuleActionMapRow = new Row("RuleActionsMap");
							newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
							newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
							JSONArray fields = actionObj.getJSONArray("FIELDS");
							int fieldsAddedToAction = 0;
							// A script action has no fields to remap. It counts as one added field
							// so its RuleActionsMap row is kept.
							if (!actionType.equals("execute_script_action")) {
								for (int k = 0; k < fields.length(); k++) {
									JSONObject fieldDetails = fields.getJSONObject(k);
									String actionfieldName = fieldDetails.get("FIELDID").toString();
									boolean canCopy = true;
									Boolean isResourceField = false;
									Boolean isTaskField = false;
									// A field named with the RES_ prefix is treated as a resource
									// even if the old template lacks it. It then fails the check
									// below and is reported under its raw name.
									if (oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_")) {
										isResourceField = true;
									}
									else if (taskJson.has(actionfieldName)){
										isTaskField = true;
									}
									if (isTaskField) {
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if (newTask.has(oldTaskTitle)){
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0));
											actionfieldName = newTask.get(oldTaskTitle).toString();
										} else {
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if (canCopy){
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
											fieldsAddedToAction++;
										}
									} else if (isResourceField) {
										if (oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName)){
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0));
											// resourceJson is keyed by resource title. The old
											// field's title leads to the field name in the new
											// template.
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										} else {
											fieldsNotFoundList.add(actionfieldName);
											canCopy = false;
										}
										if (canCopy){
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
											fieldsAddedToAction++;
										}
									}
									else if (fieldJson.has(actionfieldName)) {
										if (isDifferCategory) {
											String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE")
													.toString();
											String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName)
													.get("TITLE").toString();
											if (!fieldTitle1.equals(fieldTitle2)) {
												fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName)
														.get("TITLE").toString());
												canCopy = false;
											}
										}
										if (canCopy) {
											Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),
															actionfieldName, 0));
											Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
											newRuleActionFieldsRow.set("RULEACTIONID",
													newRuleActionMapRow.get("RULEACTIONID"));
											newRuleActionFieldsRow.set("FIELDID", actionFieldId);
											if (fieldDetails.has("VALUES")) {
												newRuleActionFieldsRow.set("FIELDVALUE",
														fieldDetails.get("VALUES").toString());
											}
											dobj.addRow(newRuleActionFieldsRow);
											fieldsAddedToAction++;
										}
									}
									else if (oldfieldJson.has(actionfieldName)) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE")
												.toString());
									} else {
										fieldsNotFoundList.add(actionfieldName);
									}
								}
							} else {
								fieldsAddedToAction++;
							}
							// An action none of whose fields could be copied is dropped entirely,
							// not saved empty.
							if (fieldsAddedToAction != 0) {
								dobj.addRow(newRuleActionMapRow);
								ruleActionAdded++;
							}
						}
						JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							String criteriaField = criteriaObj.get("FIELDID").toString();
							boolean canCopy = true;
							Boolean isResourceField = false;
							if (oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_")) {
								isResourceField = true;
							}
							if (isResourceField) {
								if (oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField)){
									String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
											new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, 0));
									criteriaField = resourceJson.get(oldResourceTitle).toString();
								}
								else{
									fieldsNotFoundList.add(criteriaField);
									canCopy = false;
								}
								if (canCopy){
									Criteria fieldTypeCriteria = new Criteria(
											Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, 0);
									Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
										if (fieldFormRow == null) {
											fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
											if (fieldFormRow == null) {
												fieldFormRow = new Row("RuleFormField");
												fieldFormRow.set("FIELDNAME", criteriaField);
												fieldFormRow.set("LISTENER", listener);
												dobj.addRow(fieldFormRow);
											}
										}
									}
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow.set("CONDITION_STRING",
											criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = fieldValues.get(k).toString();
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",
											newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
								
							} 
							else if (fieldJson.has(criteriaField)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE")
											.toString();
									if (!fieldTitle1.equals(fieldTitle2)) {
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE")
												.toString());
									}
								}
								if (canCopy) {
									Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
											new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,
													0));
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow.set("CONDITION_STRING",
											criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = fieldValues.get(k).toString();
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",
												newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
							} else {
								// Criteria fields not in the new template are only noted. The rule
								// still goes on and may save with its other criteria.
								fieldsNotFoundList
										.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
							}
						}
						// A rule with no copied criteria and no copied actions is reported in
						// failed3. Its rows, including RuleData, are never merged, so it is not
						// saved.
						if ((ruleCriteriasAdded == 0) && (ruleActionAdded == 0)) {
							failed3.add(ruleName);
						} else {
							// Only rules that pass reach newRulesDO. A skipped rule's rows stay in
							// its own dobj and are discarded with it.
							newRulesDO.merge(dobj);
							successfull.add(ruleName);
						}
					}
					// Missing fields are kept for every rule, including saved ones, so a partly
					// copied rule can report what it left out.
					ruleMissingFields.put(ruleName, fieldsNotFoundList);
				}
				// All merged rules are added in one transaction. A DataAccessException rolls back
				// the whole batch, not just one rule.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().add(newRulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (DataAccessException dae) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				dae.printStackTrace();
			}
			// Rule names and field lists are HTML-encoded for the displayed message but left raw
			// in the system log text.
			if (!successfull.isEmpty()) {
				for (int i = 0; i < successfull.size(); i++) {

					String rule_name = (String) successfull.get(i);
					ArrayList fieldList = (ArrayList) ruleMissingFields.get(rule_name);
					if (fieldList.isEmpty()) {
						result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name)} )+"\"}"));
						logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log",new Object[] {rule_name});	
					} else {
						result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML(fieldList.toString())} )+"\"}"));
						logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log",new Object[] {rule_name, fieldList.toString()});
					}
				}
			}
			if (!failed1.isEmpty()) {
				result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log",new Object[] {failed1.toString()});
			}
			if (!failed2.isEmpty()) {
				for (int i = 0; i < failed2.size(); i++) {
					String rule_name = (String) failed2.get(i);
					// For failed2 rules only the first missing field is shown. The trigger check
					// adds at most one entry before the rule stops.
					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(0)) }) +"\"}"));
					logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log",new Object[] {rule_name,ruleMissingFields.get(rule_name).get(0)});
				}
			}
			if (!failed3.isEmpty()) {
				for (int i = 0; i < failed3.size(); i++) {
					String rule_name = (String) failed3.get(i);
					ArrayList encodedValList = new ArrayList();
					for(int ecount = 0; ecount < ruleMissingFields.get(rule_name).size(); ecount++ ){
						String encodeVal = XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(ecount));
						encodedValList.add(encodeVal);
					}

					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), encodedValList} )+"\"}"));
					logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log",new Object[] {rule_name,ruleMissingFields.get(rule_name)});
				}
			}
			// The audit entry records the source template's name as the cause. It holds the log
			// text gathered for every outcome above.
			JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
			String oldTemplateName = oldTemplateDetails.get("templateName").toString();
			String cause = "Rule copied from template: " + oldTemplateName;
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",
					new Object[] { oldTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}
}
