package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes field-form rule data when form fields go away, and reads rules per template into a
 * cached JSON object grouped by event type.
 */
public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Prunes the rules matched by findTemplateRulesCrit of every criteria and action field on the
	 * given field names. A rule is dropped when it references a removed field, or when nothing
	 * usable is left in it afterwards. Errors are logged, not thrown.
	 */
	public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds ){

		logger.log(Level.INFO, "Inside delete rule details for removed fields");

		// An empty list returns here, before an IN criteria with no values is built.
		if(fieldIds.size() == 0){
			return;
		}
		try 
		{
			ArrayList criteriaRowIds = new ArrayList();
			ArrayList actionFieldRowIds = new ArrayList();
			ArrayList actionRowIds = new ArrayList();
			ArrayList ruleRowIds = new ArrayList();

			Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),fieldIds.toArray(),QueryConstants.IN);
			Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField",fieldFormCrit,"FIELDID");

			Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec,"RULEDATA_ALIAS");
			Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec,"RULEACTIONFIELDSMAP_ALIAS");
			Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec,"RULECRITERIAMAP_ALIAS");

			// Nothing is deleted unless a rule-data criteria comes back for the matched field ids.
			if(ruleFieldCrit != null)
			{

				SelectQueryImpl sql = getRulesSelectQuery();
				sql.setCriteria(findTemplateRulesCrit);
				DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);

				Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
				while(criteriaFieldRows.hasNext())
				{
					Row criteriaRow = (Row)criteriaFieldRows.next();
					criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
				}

				Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
				while(actionFieldRows.hasNext())
				{
					Row actionFieldRow = (Row)actionFieldRows.next();
					actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
				}

				Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
				while(ruleFieldRows.hasNext())
				{
					Row ruleRow = (Row)ruleFieldRows.next();
					ruleRowIds.add(ruleRow.get("RULEID"));
				}

				// Writes one system log entry per rule that references a removed field, before
				// those rows leave the DataObject.
				Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
				while(onChangeEventTypeRows.hasNext())
				{
					Row ruleRow = (Row)onChangeEventTypeRows.next();
					String ruleName = (String)ruleRow.get("RULENAME");
					String module = (String)ruleRow.get("MODULE");

					//System log entry for each rule applied on a removed field
					Long noTemplateId = (long)-1;

					populateFieldFormRuleSystemLog(module,noTemplateId, "Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName,null);
				}


				//Deletion of the rows in bulk
				templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
				// These removals act on the fetched DataObject, so the scan below sees only what
				// is left; the stored rows are removed by id at the end.
				templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
				templateRulesDO.deleteRows("RULEDATA_ALIAS",ruleFieldCrit);


				Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");
				while(templateRules.hasNext())
				{
					Row templateRuleRow = (Row) templateRules.next();
					Long ruleId = (Long)templateRuleRow.get("RULEID");
					String module = (String)templateRuleRow.get("MODULE");
					String ruleName = (String)templateRuleRow.get("RULENAME");
					boolean noActions = false;
					boolean noCriterias = false;


					Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);

					if(!ruleCriterias.hasNext()){
						noCriterias = true;
					}

					Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActionsCrit);

					int totalActionCnt = 0;
					int removedActionCnt = 0;
					while(ruleActions.hasNext())
					{
						Row ruleAction = (Row)ruleActions.next();
						Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
						Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
						totalActionCnt++;
						// Actions with type id 7 never count as removed, so a rule holding one
						// always keeps its actions.
						if(!ruleTypeId.equals(new Long(7L))){

							Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
							Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findActionFieldsCrit);

							if(!actionFields.hasNext()){
								removedActionCnt++;
								actionRowIds.add(ruleActionId);
							}
						}
					}

					// A rule with no actions at all also counts here, since 0 equals 0. With 3
					// actions, 2 of them left without fields, 2 is not 3 and the rule is kept; the
					// 2 emptied actions are still queued for deletion.
					if(totalActionCnt == removedActionCnt){
						noActions = true;
					}
					// A rule goes only when both its criteria and its actions are gone.
					if(noActions && noCriterias){
						ruleRowIds.add(ruleId);
						Long noTemplateId = (long)-1;
						populateFieldFormRuleSystemLog(module,noTemplateId, "Rule deleted",2,3,"due to some fields are deleted from template",ruleName,null);
					}
				}

				// Child map rows are deleted before RuleData, the parent they refer to by id.
				deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
				deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
				deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template");
		}
	}

	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds)
	{
		try{

			String tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
			// A null or 0 category keeps the WorkOrder_Fields table name.
			if(serviceCategoryId!= null && serviceCategoryId!=0){
				tableName  = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
			}	
			deleteRuleDetailsForRemovedUDFFromAllTemplates(module, serviceCategoryId, fieldIds, tableName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds, String tableName)
	{
		try{

			ArrayList fieldNames = new ArrayList();
			// && binds before ||, so this reads (id not null and 0) or module CHANGE. Otherwise
			// each id gets the table prefix: table "T" and id "F1" give "T_F1".
			if(serviceCategoryId!= null && serviceCategoryId==0 || module.equals("CHANGE")){
				fieldNames = fieldIds;
			}
			else{
				String field;
				Iterator fieldIter = fieldIds.iterator();
				while(fieldIter.hasNext()){
					field = tableName+"_"+fieldIter.next();
					fieldNames.add(field);
				}
			}
			deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds)
	{
		Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL);
		try
		{
			// A null category matches every rule of the module.
			if(serviceCategoryId!=null)
			{
				Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceCategoryId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),(boolean)true,QueryConstants.EQUAL));
				Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List",templatesCrit,"TEMPLATEID");
				// If the category has no catalog templates, the criteria is left at module level.
				if(!templateIds.isEmpty()){
					Criteria ruleRowCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),templateIds.toArray(),QueryConstants.IN);
					if(ruleRowCrit!=null)
					{
						findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
					}
				}
			}	
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


	}


	public void deleteRuleDetailsForRemovedField(String templateId,String module,ArrayList fieldIds,Boolean isRequester)
	{
		try 
		{

		
			// Only RULETYPE 1 rules of this template and module are pruned here. A non-numeric
			// templateId throws and ends in the catch below.
			Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"),Integer.valueOf(1),QueryConstants.EQUAL));
			if(isRequester){
				findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"),"Requester",QueryConstants.EQUAL));
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[] {templateId,module});
			e.printStackTrace();
		}
	}


	public void deleteTemplateRules(String templateId,String module)
	{
		try 
		{


			SelectQueryImpl	 sql = new SelectQueryImpl(new  Table("RuleData", "RULEDATA_ALIAS"));  

			String joinCol1[] = {"RULEID"};
			String joinCol2[] = {"RULEID"};                             
			Join join =new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2,"RULEDATA_ALIAS","RULETEMPLATESMAP_ALIAS",1); 
			sql.addJoin(join);

			Criteria templateRulesCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL));
			sql.setCriteria(templateRulesCriteria);


			sql.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
			sql.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));

			DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
			ArrayList ruleDataIds = new ArrayList();

			Iterator ruleDataRows = templateRulesDO.getRows("RULEDATA_ALIAS");
			while(ruleDataRows.hasNext()){
				Row ruleDataRow = (Row) ruleDataRows.next();
				String ruleType = ruleDataRow.get("RULETYPE").toString();
				Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
				// Type 1 rules are always removed with the template.
				if("1".equals(ruleType)){
					ruleDataIds.add(ruleDataRow.get("RULEID"));

				}
				else if("2".equals(ruleType)){
					// Delete only if no other template shares this rule
					ArrayList<String> templatesAssociatedToRule = getTemplatesAssociatedToRule(null, ruleId);
					if(templatesAssociatedToRule.size() <= 1){
						ruleDataIds.add(ruleId);
					}
				}

			}

			Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL);	

			try{
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleDataIds);
				// The transaction covers only the template links; RuleData rows were deleted by
				// the call just above.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// The module is renamed only for the system log label.
				if(module.equals("INCIDENT"))
				{
					module = "Request Template";
				}
				else if(module.equals("SERVICE"))
				{
					module = "Service Template";
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: "+templateId+" are deleted", "Template is removed", 2, 3);
			}
			catch(Exception e)
			{
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}


		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[] {templateId,module});
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to template-specific rules.
	 */
	public JSONObject getRulesObject(String module, String templateId, String fromMode)
	{
		return getRulesObject(module, templateId, fromMode, "templateSpecific");
	}

	/**
	 * Returns rules keyed by event type name, each holding a JSON array of rule objects.
	 */
	public JSONObject getRulesObject(String module, String templateId, String fromMode, String rulesRequired)
	{
		JSONObject rulesObject = new JSONObject();
		try {

			// Any rulesRequired other than "global" or "templateSpecific" gets the "_all" suffix.
			// Module INCIDENT, template 5 and "global" give FIELD_FORM_RULES_INCIDENT_5_global.
			String cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_all";
			if("global".equals(rulesRequired))
			{
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_global";
			}
			else if("templateSpecific".equals(rulesRequired))
			{
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_tempSpec";
			}
			
			if (ServiceDeskUtil.isMSPLicense()) {
				cacheName = getModifiedCacheName(cacheName, templateId, module, rulesRequired);
			}
			
			// copy_rule skips the cache read but still stores its freshly built result under the
			// same key.
			if (fromMode.equals("copy_rule")) {
				rulesObject = null;
			}
			else {
				rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
			}
			
			// If a later step throws, the caller gets null or a partly filled object, as the catch
			// does not reset it.
			if(rulesObject == null){
				// These tables are handed to the cache along with the entry.
				ArrayList dependentTables  = new ArrayList();
				dependentTables.add("RuleData");
				dependentTables.add("RuleFormField");
				dependentTables.add("RuleEventTypes");
				dependentTables.add("RuleActionsMap");
				dependentTables.add("RuleActionFieldsMap");
				dependentTables.add("RuleActionTypes");
				dependentTables.add("RuleCriteriaMap");
				dependentTables.add("RuleCriteriaFieldValues");
				dependentTables.add("RuleTemplatesMap");
				
				if (ServiceDeskUtil.isMSPLicense()) {
					modifyDependentTables(dependentTables, cacheName);
				}
				
				SelectQueryImpl sql = getRulesSelectQuery();
				Criteria findTemplateEventRulesCrit = getTemplateRuleCrit(cacheName, templateId, module, rulesRequired);
				sql.setCriteria(findTemplateEventRulesCrit);
				DataObject ffDO =  DataAccessUtil.getInstance().get(sql);

				rulesObject = new JSONObject();
				// A null result is not cached, so the next call queries again.
				if(ffDO != null){
					DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes",null,"RULETYPEID",true,-1);
					Iterator eventItr = eventTypes.getRows("RuleEventTypes");
					while(eventItr.hasNext())
					{
						Row eventTypeRow = (Row)eventItr.next();
						Long eventType = (Long)eventTypeRow.get("RULETYPEID");
						String event = (String)eventTypeRow.get("RULETYPE");

						Criteria ruleEventCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPEID"),eventType,QueryConstants.EQUAL);
						// Within each event type, rules are listed with RULETYPE 3 first, then 2,
						// then 1; rules with any other RULETYPE never appear.
						Integer ruleExecutionOrder[]   =   {3,2,1};


						JSONArray rulesArray = new JSONArray();
						for(int i=0;i<ruleExecutionOrder.length;i++)
						{
							Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"),ruleExecutionOrder[i],QueryConstants.EQUAL);
							Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);
							Iterator rulesIterator = ffDO.getRows("RULEDATA_ALIAS",ruleCriteria);

							while(rulesIterator.hasNext())
							{
								Row ruleRow = (Row) rulesIterator.next();
								Long ruleId = (Long) ruleRow.get("RULEID");
								JSONObject ruleObject = getRuleDataForRuleID(ffDO,ruleId, fromMode, templateId);
								rulesArray.put(ruleObject);

							}
						}
						// Every event type gets a key, even when its array is empty.
						rulesObject.put(event, rulesArray);
					}
					CacheUtil.addToCache(cacheName, rulesObject, dependentTables);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}",new Object[] {module,templateId,rulesRequired});
			e.printStackTrace();
		}

		return rulesObject;
	}

	// Hook for subclasses; does nothing here
	protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {
	}

	// Hook for subclasses; returns the key unchanged here
	protected String getModifiedCacheName(String cacheKey, String templateId, String module, String rulesRequired) {
		// The default key is returned unchanged.
		return cacheKey;
	}
}
