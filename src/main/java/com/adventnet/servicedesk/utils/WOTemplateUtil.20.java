package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOTemplateUtil {
   private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * When tableName is null, the table is derived from the column name. A name starting with
     * "GUDF_" resolves against ServiceCatalog_Fields, and any other name resolves against
     * WorkOrder_Fields. An explicit tableName is used exactly as given.
     */
    public String getDynamicFieldNameFromColumnAliasName(String columnName,String tableName) throws Exception {
        if(tableName == null) {
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        	if(columnName.indexOf("GUDF_")==0)
        	{
        		tableName = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");
        	}
        }
        DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(
                Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName,
                0));
        // The alias id and field type from this one row together decide the dynamic name, so the
        // column name must exist in the chosen table.
        Long columnAliasID = (Long) columnAliasRow.get("COLUMNALIASESID");
        String columnFieldType = (String) columnAliasRow.get("FIELD_TYPE");

        return getDynamicFieldName(columnFieldType, columnAliasID);
    }
    
    public String getDynamicFieldNameFromColumnAliasName(String columnName) throws Exception {
    	return getDynamicFieldNameFromColumnAliasName(columnName,null);
    }
 
    /**
     * Errors are logged and swallowed, so callers get whatever was collected before the failure,
     * or an empty map.
     */
    public HashMap getDynamicFieldNameMap() {
    	HashMap map = new HashMap();
        try {
            String[] tableNames = new String[]{
                    MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),
                    MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"),
                    MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")
            };
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            // Only aliases from these three tables are included, so a column name shared between
            // them keeps whichever row the iterator returns last.
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            if(udfDO != null){
                Iterator it = udfDO.getRows("ColumnAliases",nameCrit);
                while (it.hasNext()) {
                    Row udfRow = (Row) it.next();
                    String dynamicName = getDynamicFieldName((String) udfRow.get("FIELD_TYPE"), (Long) udfRow.get("COLUMNALIASESID"));
                    map.put((String) udfRow.get("COLUMNNAME"), dynamicName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting getDynamicFieldNameMap : {0}", ex);
        }
        return map;
    }
    
    /**
     * Returns "" when the cached aliases have no ColumnAliases table or when any lookup fails.
     * Otherwise it returns "TABLENAME.COLUMNNAME", for example table "T" with column "C" gives
     * "T.C".
     */
    public String getColumnNameForColumnAliasId(Long columnAliasId) throws Exception{
    	String column ="";
    	try {
    		DataObject colAliasDO =  RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
    		if(colAliasDO.containsTable("ColumnAliases")){
    			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
    			Row colAlisRow = colAliasDO.getRow("ColumnAliases", crit);
    			String tableName = (String)colAlisRow.get("TABLENAME");
    			String columnName = (String)colAlisRow.get("COLUMNNAME");
    			column = tableName+"."+columnName;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return column;
    }

    /**
     * A value counts as unset when it is null, or is blank once "&nbsp;" is removed and it is
     * trimmed. A UDF of type Date/Time or Pick List holding "0" also counts as unset.
     */
    private boolean isValidTemplateFieldValue(FieldDetail fd, Object value) throws Exception {
        if (value == null) {
            return false;
        }
        String valueStr = value.toString();
        // "&nbsp;" is stripped before trim, so "&nbsp; &nbsp;" counts as blank. trim alone would
        // not strip it.
        if ("".equals(valueStr.replaceAll("&nbsp;", "").trim())) {
            return false;
        }
        if (fd.getIsUDF()) {
            // This applies only to UDFs, so "0" in a standard field is still valid.
            if ("0".equals(valueStr) && ("Date/Time".equals(fd.getType()) || "Pick List".equals(fd.getType()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when fieldApiName is null or the result has no Lifecycle table. ruleIds must be
     * non-null, and an empty list means only the field-name match applies.
     */
    public HashMap<Long, String> getLifeCyclesHavingField(String fieldApiName, ArrayList<Long> ruleIds) throws Exception{
        if(fieldApiName != null){
            SelectQueryImpl lifeCycleSql = new SelectQueryImpl(Table.getTable("Lifecycle"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle","LIFECYCLEID"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle","NAME"));
            Join lifeCycleTransJoin = new Join("Lifecycle","Lifecycle_Transition_Map",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},1);
            lifeCycleSql.addJoin(lifeCycleTransJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Transition_Map","TRANSITIONID"));
            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
            transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
            Join mandateFieldsJoin = new Join("Transition","Transition_Mandatefields",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
            transitionSQL.addJoin(mandateFieldsJoin);
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields","MANDATORY_FIELDS"), "*"+fieldApiName+"*", 2);
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields","OPTIONAL_FIELDS"), "*"+fieldApiName+"*", 2));

            if(ruleIds.size() > 0){
                Join beforeRuleJoin = new Join("Transition","Transition_BeforeRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(beforeRuleJoin);
                Join duringRuleJoin = new Join("Transition","Transition_PreRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition","Transition_PostRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(afterRuleJoin);
                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_BeforeRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PreRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                // Rule ids widen the transition match: a transition qualifies if it names the
                // field or uses any of the given rules before, during or after it.
                mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(ruleCrit);
            }

            transitionSQL.setCriteria(mandatoryFieldsCriteria);
            DerivedColumn column = new DerivedColumn("Transition",transitionSQL);
            Criteria transitionCriteria = new Criteria(Column.getColumn("Lifecycle_Transition_Map","TRANSITIONID"), column, 8);
            Join lifeCycleDraftJoin = new Join("Lifecycle","Lifecycle_Drafts",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},1);
            lifeCycleSql.addJoin(lifeCycleDraftJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Drafts","LIFECYCLEID"));
            Criteria draftCriteria = new Criteria(Column.getColumn("Lifecycle_Drafts","LIFECYCLEJSON"), "*"+fieldApiName+"*", 2);
            Criteria activeCriteria = new Criteria(Column.getColumn("Lifecycle","ISENABLED"),true,0);
            // Only enabled lifecycles are returned, and they match either through their draft JSON
            // or through a qualifying transition.
            activeCriteria = activeCriteria.and(draftCriteria.or(transitionCriteria));
            lifeCycleSql.setCriteria(activeCriteria);
            DataObject lcDO = DataAccessUtil.getInstance().get(lifeCycleSql);
            if(lcDO != null && lcDO.containsTable("Lifecycle")){
                // Keying by LIFECYCLEID collapses the repeated rows produced by the transition and
                // draft joins.
                HashMap<Long,String> lcNames = new HashMap<>();
                Iterator lcRows = lcDO.getRows("Lifecycle");
                while (lcRows.hasNext()){
                    Row lc = (Row) lcRows.next();
                    lcNames.put(lc.getLong("LIFECYCLEID"),lc.get("NAME").toString());
                }
                return lcNames;
            }
        }
        return  null;
    }

    /**
     * Never returns null. The result is empty when fieldApiName is null or nothing matches.
     * Otherwise it maps RULE_TYPE to rule id and name.
     */
    public HashMap<String,HashMap<Long,String>> getRulesUsingThisField(String fieldApiName) throws Exception{
        HashMap<String,HashMap<Long,String>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null){
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "NAME"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));

            Join join1 =  new Join("WFRule","WFRule_Action_Map", new String[]{"RULEID"},new String[]{"RULEID"},1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule_Action_Map","WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFAction","WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);

            Long moduleId = WorkFlowRuleUtil.getModuleId("request");

            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, 0);
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "*", 2));
            Criteria ruleActionCrit = new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), "*" + fieldApiName + "*", 2);
            Criteria criteria = ruleModCrit.or(ruleActionCrit);

            // Also match rules whose sub-rules reference the field
            join1 = new Join("WFRule_Action_Map","WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);
            // The same rule tables are joined a second time under aliases, so sub-rule rows can be
            // filtered separately from the parent rule's own rows.
            join1 = new Join("WFActionSubRule","WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"},"WFActionSubRule","WFRULE_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule","WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"},"WFRULE_ALIAS","WFRULE_ACTION_MAP_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule_Action_Map","WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},"WFRULE_ACTION_MAP_ALIAS","WFACTION_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFAction","WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},"WFACTION_ALIAS","WFFIELDUPDATEACTION_ALIAS", 1);
            ruleSql.addJoin(join1);

            ruleModCrit = new Criteria(Column.getColumn("WFRULE_ALIAS", "MODULEID"), moduleId, 0);
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRULE_ALIAS", "CRITERIAJSON"), "*" + fieldApiName + "*", 2));
            ruleActionCrit = new Criteria(Column.getColumn("WFFIELDUPDATEACTION_ALIAS", "FIELD_NAME"), "*" + fieldApiName + "*", 2);
            ruleModCrit = ruleModCrit.or(ruleActionCrit);
            // A rule matches when its own criteria or field update mentions the field, or when one
            // of its sub-rules does.
            criteria = criteria.or(ruleModCrit);
            // This condition is ANDed onto the whole OR, so only top-level rules are returned,
            // including those matched through a sub-rule.
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));

            ruleSql.setCriteria(criteria);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);
            if(ruleDO != null && ruleDO.containsTable("WFRule")){
                Iterator ruleRows = ruleDO.getRows("WFRule");
                while (ruleRows.hasNext()){
                    Row rule = (Row) ruleRows.next();
                    String rule_type = rule.getString("RULE_TYPE");
                    Long ruleId = rule.getLong("RULEID");
                    String ruleName = rule.getString("NAME");
                    // Rules are grouped by RULE_TYPE, and a rule id seen twice keeps its last
                    // name.
                    if(fieldUsageMap.containsKey(rule_type)){
                        HashMap<Long,String> ruleMap = fieldUsageMap.get(rule_type);
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }else{
                        HashMap<Long,String> ruleMap = new HashMap<>();
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }
                }
            }
        }
        return fieldUsageMap;
    }
    
    /**
     * The request is ignored here, and every site is returned.
     */
    protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
        return HdServiceDeskUtil.getInstance().getAllSite(true);
    }

    protected void modifyFieldDetails(FieldDetail fdCloned) throws Exception {
        
    }
    
    /**
     * Each key becomes an object with "id" set to the key. A JSONObject value has its entries
     * copied alongside "id", and any other value goes under "name". For example, {"5":"Low"} gives
     * [{"id":"5","name":"Low"}], and {"7":{"name":"High"}} gives [{"id":"7","name":"High"}]. A
     * child key "id" overwrites the parent key. A null jObj gives an empty list.
     */
    public ArrayList<JSONObject> getArrayFromObject(JSONObject jObj) {
    	ArrayList<JSONObject> arrObj = new ArrayList<>();
    	if(jObj != null) {
	    	Iterator<String> keys = jObj.keys();
	    	while(keys.hasNext()) {
				String key = keys.next();
				Object value = jObj.get(key);
				JSONObject toAdd = new JSONObject();
				toAdd.put("id", key);
				if(value instanceof JSONObject) {
					JSONObject childObj = (JSONObject) value;
					Iterator<String> childKeys = childObj.keys();
					while(childKeys.hasNext()) {
						String childObjectKey = childKeys.next();
						Object chileObjvalue = childObj.get(childObjectKey);
						// Child entries are written after "id", so they take precedence on a key
						// clash.
						toAdd.put(childObjectKey, chileObjvalue);
					}
				} else {
					toAdd.put("name", value);
				}
				arrObj.add(toAdd);
			}
    	}
    	return arrObj;
    }
    
    public String getDisplayNameForUdfName(String apiFieldName) throws Exception {
    	try {
    		// The id is the third "_"-separated token, so "udf_long_301" gives 301. Names with
    		// fewer tokens, or a non-numeric third token, throw and fall back below.
    		Long columnAliasesId = Long.parseLong(apiFieldName.split("_")[2]);
	    	DataObject colAliasDO =  RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
    		if(!colAliasDO.containsTable("ColumnAliases")){
    			return apiFieldName;
    		}
    		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
    		// A missing row throws, and the catch returns the API name unchanged.
    		return colAliasDO.getRow("ColumnAliases", crit).getString("ALIASNAME");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		// Any failure returns the input, so callers always get a non-null label when apiFieldName
		// is non-null.
		return apiFieldName;
    }

    /**
     * Returns null when fieldApiName is null or the result has no TimerAction table. ruleIds must
     * be non-null.
     */
    public HashMap<Long, String> getTimerActionsHavingField(String fieldApiName, ArrayList<Long> ruleIds) throws Exception{
        if(fieldApiName != null){
            SelectQueryImpl timerActionSql = new SelectQueryImpl(Table.getTable("TimerAction"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction","TIMERID"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction","NAME"));

            Join timerStageJoin = new Join("TimerAction","TimerStages",new String[]{"TIMERID"},new String[]{"TIMERID"},1);
            timerActionSql.addJoin(timerStageJoin);
            timerActionSql.addSelectColumn(Column.getColumn("TimerStages","ID"));

            // A timer matches when the field appears in its initial criteria or in any stage's
            // initial delay config.
            Criteria timerInitCriteria = new Criteria(Column.getColumn("TimerAction","INIT_CRITERIA"), "*"+fieldApiName+"*", 2);
            timerInitCriteria = timerInitCriteria.or(new Criteria(Column.getColumn("TimerStages","INITIAL_DELAY_CONFIG"), "*"+fieldApiName+"*", 2));
            if(ruleIds.size() > 0){
                SelectQuery duringRuleQry = new SelectQueryImpl(Table.getTable("TimerStageDuringRuleMap"));
                duringRuleQry.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap","STAGEID"));
                duringRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageDuringRuleMap","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column = new DerivedColumn("TimerStages",duringRuleQry);
                Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages","ID"),column, 9);

                SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
                afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap","STAGEID"));
                afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column1 = new DerivedColumn("TimerStages",afterRuleQry);
                ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("TimerStages","ID"),column1, 9));

                // Unlike getLifeCyclesHavingField, the rule criteria here are ANDed onto the field
                // match, so they narrow the result rather than widen it.
                timerInitCriteria = timerInitCriteria.and(ruleCrit);
            }

            timerActionSql.setCriteria(timerInitCriteria);
            DataObject timerDO = DataAccessUtil.getInstance().get(timerActionSql);
            if(timerDO != null && timerDO.containsTable("TimerAction")){
                // Keying by TIMERID collapses the one row per stage that the TimerStages join
                // produces.
                HashMap<Long,String> timerNames = new HashMap<>();
                Iterator timerRows = timerDO.getRows("TimerAction");
                while (timerRows.hasNext()){
                    Row timerRow = (Row) timerRows.next();
                    timerNames.put(timerRow.getLong("TIMERID"),timerRow.get("NAME").toString());
                }
                return timerNames;
            }
        }
        return  null;
    }
}
