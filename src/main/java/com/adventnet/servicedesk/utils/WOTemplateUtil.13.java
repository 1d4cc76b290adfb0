package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Builds the filter for the rule query from getRulesSelectQuery, whose aliases it uses. A
	 * non-numeric templateId other than "-1" makes new Long throw NumberFormatException, which
	 * reaches the caller because nothing here catches it.
	 */
	public Criteria getTemplateRuleCrit(String cacheName, String templateId, String module, String rulesRequired) {
		Criteria findTemplateEventRulesCrit;
		// A template id of "-1" selects rules that are not bound to a specific template
		if ("-1".equals(templateId)) {
			// For PAGESCRIPT only rule type 3 is matched. Every other module also takes type 2.
			if (module.equals("PAGESCRIPT")) {
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0)
						.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
			} else {
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(2), 0)
						.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
						.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
			}
		} else if ("templateSpecific".equals(rulesRequired)) {
			// Matches type 1 rules mapped to this template within the module.
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(1), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		} else if ("global".equals(rulesRequired)) {
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(2), 0))
					.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		} else {
			// Any rulesRequired value other than the two names above falls through to this branch,
			// including null.
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		}
		return findTemplateEventRulesCrit;
	}

	/**
	 * The getters below read rows from the result by these aliases, so a DataObject passed to them
	 * must come from this query. Renaming an alias here means renaming it there.
	 */
	public SelectQueryImpl getRulesSelectQuery() {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
		try {
			String joinCol11[] = {"FIELDID"};
			String joinCol12[] = {"FIELDID"};
			Join join1 = new Join("RuleData", "RuleFormField", joinCol11, joinCol12, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", 1);
			sqi.addJoin(join1);
			
			String joinCol21[] = {"RULETYPEID"};
			String joinCol22[] = {"RULETYPEID"};
			Join join2 = new Join("RuleData", "RuleEventTypes", joinCol21, joinCol22, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", 1);
			sqi.addJoin(join2);

			String joinCol31[] = {"RULEID"};
			String joinCol32[] = {"RULEID"};
			Join join3 = new Join("RuleData", "RuleActionsMap", joinCol31, joinCol32, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", 1);
			sqi.addJoin(join3);

			String joinCol33[] = {"RULEACTIONID"};
			String joinCol34[] = {"RULEACTIONID"};
			Join join31 = new Join("RuleActionsMap", "RuleActionFieldsMap", joinCol33, joinCol34, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", 1);
			sqi.addJoin(join31);

			String joinCol35[] = {"FIELDID"};
			String joinCol36[] = {"FIELDID"};
			// RuleFormField is joined three times under separate aliases, so rule-level, action
			// and criteria field names resolve independently of each other.
			Join join32 = new Join("RuleActionFieldsMap", "RuleFormField", joinCol35, joinCol36, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", 1);
			sqi.addJoin(join32);

			String joinCol41[] = {"RULEID"};
			String joinCol42[] = {"RULEID"};
			Join join4 = new Join("RuleData", "RuleCriteriaMap", joinCol41, joinCol42, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", 1);
			sqi.addJoin(join4);

			String joinCol43[] = {"RULECRITERIAID"};
			String joinCol44[] = {"RULECRITERIAID"};
			Join join41 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", joinCol43, joinCol44, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", 1);
			sqi.addJoin(join41);

			String joinCol45[] = {"FIELDID"};
			String joinCol46[] = {"FIELDID"};
			Join join42 = new Join("RuleCriteriaMap", "RuleFormField", joinCol45, joinCol46, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", 1);
			sqi.addJoin(join42);

			String joinCol51[] = {"RULEACTIONTYPEID"};
			String joinCol52[] = {"RULEACTIONTYPEID"};
			Join join5 = new Join("RuleActionsMap", "RuleActionTypes", joinCol51, joinCol52, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", 1);
			sqi.addJoin(join5);
			
			String joinCol61[] = {"RULEID"};
            String joinCol62[] = {"RULEID"};
            Join join6 = new Join("RuleData", "RuleTemplatesMap", joinCol61, joinCol62, "RULEDATA_ALIAS", "RULETEMPLATESMAP_ALIAS", 1);
            sqi.addJoin(join6);
			
			// Sorting is by rule name, then criteria id, action id, action field name and criteria
			// value id, which keeps each rule's rows together.
			Column ruleId = Column.getColumn("RULEDATA_ALIAS", "RULENAME");
			SortColumn sc = new SortColumn(ruleId, true);
			sqi.addSortColumn(sc);

			Column criteriaColumnId = Column.getColumn("RULECRITERIAMAP_ALIAS", "RULECRITERIAID");
			sc = new SortColumn(criteriaColumnId, true);
			sqi.addSortColumn(sc);

			Column actionColumnId = Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEACTIONID");
			sc = new SortColumn(actionColumnId, true);
			sqi.addSortColumn(sc);

			Column actionFieldColumnId = Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDNAME");
			sc = new SortColumn(actionFieldColumnId, true);
			sqi.addSortColumn(sc);

			Column criteriaFieldValueColumnId = Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAFIELDVALUESID");
			sc = new SortColumn(criteriaFieldValueColumnId, true);
			sqi.addSortColumn(sc);

			sqi.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEEVENTTYPES_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONSMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONTYPE_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULECRITERIAMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));

		} catch (Exception e) {
			// On failure the query built up to that point is still returned.
			logger.log(Level.INFO, "Exception in getting select query for rules");
			e.printStackTrace();
		}
		return sqi;
	}

	/**
	 * Returns one object per action of the rule, holding its type name, its fields and its id. An
	 * exception stops the loop and returns the actions gathered so far.
	 */
	public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {

		JSONArray ruleActionArray = new JSONArray();

		try {
			Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, 0);

			Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);

			while (ruleActions.hasNext()) {

				JSONObject actionData = new JSONObject();

				Row ruleActionRow = (Row) ruleActions.next();

				Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
				Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");

				Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, 0);

				Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);

				JSONArray fieldsArray = new JSONArray();
				while (ruleActionFields.hasNext()) {

					JSONObject fieldDetails = new JSONObject();
					Row actionDataRow = (Row) ruleActionFields.next();
					Long fieldFormId = (Long) actionDataRow.get("FIELDID");

					Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, 0);

					// Each action field needs a matching RULEFORMFIELD_ACTION_ALIAS row. A missing
					// one throws here and ends the loop.
					Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);

					String fieldName = (String) actionFieldFormRow.get("FIELDNAME");

					// The FIELDID key carries the field name, not the numeric id.
					fieldDetails.put("FIELDID", fieldName);

					Object value = actionDataRow.get("FIELDVALUE");

					if (value != null) {
	  					String vals = (String) actionDataRow.get("FIELDVALUE");
						// FIELDVALUE must hold JSON array text. Text that does not parse throws
						// and ends the loop. A null value leaves VALUES out.
						JSONArray values = new JSONArray(vals);

						fieldDetails.put("VALUES", values);
					}
					fieldsArray.put(fieldDetails);

				}

				Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, 0);

				Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);

				String actionType = (String) actionTypeRow.get("ACTIONNAME");

				actionData.put("ACTIONTYPE", actionType);
				actionData.put("FIELDS", fieldsArray);
				actionData.put("ID", (Long) ruleActionRow.get("RULEACTIONID"));
				ruleActionArray.put(actionData);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
		}
		return ruleActionArray;

	}

	/**
	 * Returns one object per criterion of the rule. An exception stops the loop and returns the
	 * criteria gathered so far.
	 */
	public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId) {

		JSONArray ruleCriteriasArray = new JSONArray();

		try {
			Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"), ruleId, 0);

			Iterator ruleCriterias = ruleListDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);

			while (ruleCriterias.hasNext()) {

				JSONObject criteriaObj = new JSONObject();
				Row ruleCriteriaRow = (Row) ruleCriterias.next();

				String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");

				String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");

				Long fieldFormId = (Long) ruleCriteriaRow.get("FIELDID");

				Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "FIELDID"), fieldFormId, 0);

				Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);

				String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");
				
				// Names starting with RES_ must have at least four underscore-separated parts, and
				// the fourth must be numeric. For example, "RES_a_b_42" gives question id 42.
				// Fewer parts or a non-number throws and ends the loop.
				if (fieldName.startsWith("RES_")){
					Long questionId = Long.parseLong(fieldName.split("_")[3]);
					JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
					// True when the question's referenceBy is 0.
					criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy") == 0 ? true : false);
				}

				Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
				Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, 0);
				Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
				JSONArray fieldValuesArray = new JSONArray();
				while (criteriaFieldValues.hasNext()) {
					Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
					// Values keep the order of the RULECRITERIAFIELDVALUESID sort in the rule
					// query.
					String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");
					fieldValuesArray.put(fieldVal);
				}

				criteriaObj.put("OPERATOR", operator);
				criteriaObj.put("CONDITION", condition);
				criteriaObj.put("FIELDID", fieldName);
				criteriaObj.put("VALUES", fieldValuesArray);
				criteriaObj.put("ID", (Long) ruleCriteriaRow.get("RULECRITERIAID"));
				ruleCriteriasArray.put(criteriaObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting criterias array of rule Id :: {0}", ruleId);
		}
		return ruleCriteriasArray;
	}

	/**
	 * Template ids come back as strings. With a null ruleListDO the mapping rows are read by a
	 * separate query for this rule. An exception returns the ids collected so far.
	 */
	public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId) {

		ArrayList<String> templateArray = new ArrayList<>();
		DataObject ruleTemplatesDO = null;
		Iterator ruleTemplates = null;
		try {
			Criteria findRuleTemplates = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "RULEID"), ruleId, 0);
			if (ruleListDO != null) {
				ruleTemplates = ruleListDO.getRows("RULETEMPLATESMAP_ALIAS", findRuleTemplates);
			} else {
				SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
				String joinCol1[] = {"RULEID"};
	            String joinCol2[] = {"RULEID"};
	            Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RULEDATA_ALIAS", "RULETEMPLATESMAP_ALIAS", 1);
	            sql.addJoin(join);
	            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), new Long(ruleId), 0);
	            sql.setCriteria(templateRulesCriteria);
	            sql.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
	            sql.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));
	            ruleTemplatesDO = ResourcesUtil.getInstance().get(sql);
				ruleTemplates = ruleTemplatesDO.getRows("RULETEMPLATESMAP_ALIAS", findRuleTemplates);
			}
			while (ruleTemplates.hasNext()) {
				Row ruleTemplatesRow = (Row) ruleTemplates.next();
				String template = String.valueOf((Long) ruleTemplatesRow.get("TEMPLATEID"));
				templateArray.add(template);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting templates associated to rule Id :: {0}", ruleId);
		}
		return templateArray;
	}

	/**
	 * Assembles the rule's JSON from ruleListDO. If anything throws, the keys already put are
	 * returned.
	 */
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId) {

		JSONObject ruleJson = new JSONObject();
		try {

			Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, 0);

			// A rule id absent from ruleListDO yields a null row, and the lookup below then
			// throws.
			Row ruleDataRow = ruleListDO.getRow("RULEDATA_ALIAS", findRule);

			String ruleName = (String) ruleDataRow.get("RULENAME");
			String userType = (String) ruleDataRow.get("USERTYPE");
			Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
			String operationType = (String) ruleDataRow.get("FORMTYPE");
			Long eventType = (Long) ruleDataRow.get("RULETYPEID");
			Integer ruleType = (Integer) ruleDataRow.get("RULETYPE");

			Criteria findeventTypeCrit = new Criteria(Column.getColumn("RULEEVENTTYPES_ALIAS", "RULETYPEID"), eventType, 0);

			Row eventTypeRow = ruleListDO.getRow("RULEEVENTTYPES_ALIAS", findeventTypeCrit);

			String ruleEventType = (String) eventTypeRow.get("RULETYPE");

			JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId);
			JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);

			String scriptCode = (String) ruleDataRow.get("JSCODE");
			ruleJson.put("RULENAME", ruleName);
			ruleJson.put("USERTYPE", userType);
			ruleJson.put("OPERATIONTYPE", operationType);
			ruleJson.put("CRITERIAS", criteriasArray);
			ruleJson.put("ACTIONS", actionsArray);
			ruleJson.put("RULEID", ruleId);
			ruleJson.put("ISENABLED", isEnabled);
			ruleJson.put("EVENTTYPE", ruleEventType);
			ruleJson.put("RULETYPE", ruleType);
			// A null RULETYPE throws on unboxing, leaving TEMPLATEIDS, JSCODE, FIELDID and
			// LISTENER unset.
			if (ruleType == 2) {
				ArrayList templateIds = null;
				// With templateId "-1" the template ids come from ruleListDO. Otherwise they are
				// fetched with a fresh query.
				if ("-1".equals(templateId)) {
					templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
				} else {
					templateIds = getTemplatesAssociatedToRule(null, ruleId);
				}
				ruleJson.put("TEMPLATEIDS", templateIds);
			}

			// fromMode must be non-null when the script is non-empty. Outside copy_rule each
			// double quote is backslash-escaped, so say "hi" becomes say \"hi\". A null or empty
			// script adds no JSCODE key.
			if (scriptCode != null && !scriptCode.equals("") && !(fromMode.equals("copy_rule"))) {
				ruleJson.put("JSCODE", (String)scriptCode.replaceAll("\"", "\\\\\""));
			} else if (scriptCode != null && !(scriptCode.equals(""))) {
				ruleJson.put("JSCODE", scriptCode);
			}
			Long fieldId = (Long) ruleDataRow.get("FIELDID");
			String fieldName = null;
			String listener = null;
			// FIELDID and LISTENER are added only when the rule is bound to a field.
			if (fieldId != null) {
				Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, 0);
				Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);

				fieldName = (String) fieldFormRow.get("FIELDNAME");

				listener = (String) fieldFormRow.get("LISTENER");

				ruleJson.put("FIELDID", fieldName);
				ruleJson.put("LISTENER", listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in getting rule data of rule Id :: {0}", ruleId);
		}
		return ruleJson;
	}
}
