package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

 /**
  * Adds the fixed request fields to fieldsJSON and numbers them from position upward, in the order
  * they are put. position is a local Integer, so the increments never reach the caller. Any
  * exception is printed and swallowed, which leaves fieldsJSON holding only the fields added
  * before it.
  */
 protected void addRequestExtraFields(String userType,JSONObject fieldsJSON,Integer position,Boolean isCatalogTemplate,String mode){
    try{

        // The assets field takes a position only when the module is on, so every later field moves
        // down by one when it is off.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                fieldsJSON.put("assets", new JSONObject().put("field_name", "assets").put("label", "sdp.helpdesk.common.cis").put("display_type", "multi_select").put("position",position++).put("is_mandatory",false).put("requester_can_set",true).put("requester_can_view",true));
        }       
         fieldsJSON.put("created_by",new JSONObject().put("field_name","created_by").put("label", "sdp.requests.viewrequest.createdby").put("display_type", "Label").put("position",position++).put("is_mandatory",false).put("requester_can_set",false).put("requester_can_view",true));
         fieldsJSON.put("department",new JSONObject().put("field_name","department").put("label", "sdp.requests.common.dept").put("display_type", "Label").put("position",position++).put("is_mandatory",false).put("requester_can_set",false).put("requester_can_view",true));
        // A null userType throws here and ends the method after only the fields above have been
        // added. The later checks put the literal first and accept null.
        if(userType.equalsIgnoreCase("Technician")){
            fieldsJSON.put("sla",new JSONObject().put("field_name","sla").put("label","sdp.admin.sla.title").put("display_type", "Label").put("fafr_key", "SLA").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
        }
        // A null isCatalogTemplate throws on unboxing.
        if(isCatalogTemplate){
            fieldsJSON.put("service_category",new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type", "service").put("fafr_key", "SERVICECATEGORY").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
           fieldsJSON.put("service_sla",new JSONObject().put("field_name","service_sla").put("display_type", "service_sla").put("position",position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));                              
        }
        fieldsJSON.put("template",new JSONObject().put("field_name","template").put("label","sdp.admin.requesttemplate.template").put("display_type", "Label").put("fafr_key", "TEMPLATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));
        fieldsJSON.put("created_time",new JSONObject().put("field_name","created_time").put("label","sdp.requests.common.createddate").put("display_type", "datetime").put("fafr_key", "CREATEDDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("responded_time",new JSONObject().put("field_name","responded_time").put("label","sdp.requests.newrequest.respondeddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("due_by_time",new JSONObject().put("field_name","due_by_time").put("label","sdp.requests.newrequest.duebydate").put("display_type", "datetime").put("fafr_key", "DUEBYDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("resolved_time",new JSONObject().put("field_name","resolved_time").put("label","sdp.requests.viewrequest.resolveddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("completed_time",new JSONObject().put("field_name","completed_time").put("label","sdp.requests.viewrequest.completeddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("time_elapsed",new JSONObject().put("field_name","time_elapsed").put("label","sdp.reportcols.mod1.timespent").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("total_unassigned_time",new JSONObject().put("field_name","total_unassigned_time").put("label","sdp.request.reports.unassigned.time").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("age_after_violation",new JSONObject().put("field_name","age_after_violation").put("label","request.violation.age").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("onhold_time",new JSONObject().put("field_name","onhold_time").put("label","request.onhold.time").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        if("Technician".equalsIgnoreCase(userType)){
            fieldsJSON.put("first_response_due_by_time",new JSONObject().put("field_name","first_response_due_by_time").put("label","sdp.request.details.responsetime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("sla_violated_group",new JSONObject().put("field_name","sla_violated_group").put("label","sla.violated.group").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("sla_violated_technician",new JSONObject().put("field_name","sla_violated_technician").put("label","sla.violated.technician").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("closure_code",new JSONObject().put("field_name","closure_code").put("label","sdp.request.closurecode").put("display_type", "pick_list").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("closure_comments",new JSONObject().put("field_name","closure_comments").put("label","sdp.request.closurecomments").put("display_type", "multi_line").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
        }
        if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
            fieldsJSON.put("last_updated_time",new JSONObject().put("field_name","last_updated_time").put("label","sdp.requests.common.lastUpdateTime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));           
        }
        if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
            // This entry has no position and does not advance the counter, so the scheduled fields
            // below take the next numbers.
            fieldsJSON.put("resolution",new JSONObject().put("field_name","resolution").put("label","sdp.requests.viewrequest.resolution").put("display_type", "text_area").put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        }

        if("Technician".equalsIgnoreCase(userType)){

            fieldsJSON.put("scheduled_start_time",new JSONObject().put("field_name","scheduled_start_time").put("label","sdp.common.scheduledstarttime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("scheduled_end_time",new JSONObject().put("field_name","scheduled_end_time").put("label","sdp.change.scheduledendtime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));


        }
    
    }catch(Exception ex){
        ex.printStackTrace();
    }
}

/**
 * Adds one entry per catalog resource, keyed "res_<id>", with one nested entry per question. A
 * missing required key or a non-numeric referenceBy stops the whole loop. Resources added before
 * that stay in fieldsJSON.
 */
public void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON) {
            try {
            
                if(catalogResources.has("resources"))
                {
                JSONArray resourcesArray = catalogResources.getJSONArray("resources");
                HashMap componentHash = AssetUtil.getInstance().getAllComponentTypeAsMap();
                Long softwareId = AssetUtil.getInstance().getSoftwareComponentTypeId();
                for (int i = 0; i < resourcesArray.length(); i++) {
                    JSONObject resourcesJSON = resourcesArray.getJSONObject(i);

                    Long resourceID = resourcesJSON.getLong("id");
                    Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");

                    JSONObject resJson = new JSONObject();
                    resJson.put("field_name", "res_" + resourceID);
                    resJson.put("label", resourcesJSON.get("title").toString());
                    resJson.put("description", resourcesJSON.optString("description"));

                    JSONArray questionsArray = resourcesJSON.getJSONArray("questions");

                    for (int j = 0; j < questionsArray.length(); j++) {
                        JSONObject questionJson = questionsArray.getJSONObject(j);

                        JSONObject quesJSON = new JSONObject();
                        String name = questionJson.get("question").toString();
                        String fieldType = questionJson.get("answerType").toString();
                        Long quesId = questionJson.getLong("qid");
                        Long row = questionJson.getLong("quesorder");
                        Long col = questionJson.getLong("quescolumn");
                        String referenceBy = questionJson.get("referenceBy").toString();
                        Long referenceValue = Long.valueOf(referenceBy);
                       
                        // A reference of 0 means the question has no product type. It is written
                        // as an explicit JSON null, so the key is still present.
                        if (referenceValue.equals(0L)) {
                            quesJSON.put("product_type", JSONObject.NULL);
                        } else {
                            JSONObject prodType = new JSONObject();
                            prodType.put("id", referenceBy);
                            // If the id is not in componentHash, the value is null and org.json
                            // drops the name key instead of storing it.
                            prodType.put("name", componentHash.get(referenceValue));
                            prodType.put("is_software", referenceValue.equals(softwareId));
                            quesJSON.put("product_type", prodType);
                        }

                        quesJSON.put("label", name);
                        quesJSON.put("display_type", getFieldType(fieldType));
                        quesJSON.put("row_id", row);
                        quesJSON.put("column_id", col);
                        quesJSON.put("fafr_key", "RES_" + resourceID + "_QUS_" + quesId);
                        quesJSON.put("is_pii", questionJson.optBoolean("isPII"));// no i18n
                        quesJSON.put("has_images", questionJson.optBoolean("hasImages"));// no i18n
                        quesJSON.put("has_cost", questionJson.optBoolean("isCostEnabled"));// no i18n
                        // The key comes from the raw answerType, not from the mapped display type.
                        // Types outside the five that getResourceQuestionKey knows all get the
                        // same key, so only the last such question in a resource is kept.
                        resJson.put(getResourceQuestionKey(fieldType, quesId), quesJSON);
                    }
                  
                    resJson.put("position", resourcesJSON.getLong("resorder"));
                    // Expendable resources span two columns; all others span one.
                    if(isexpendable) {
                       resJson.put("colspan", new Long(2));
                    } else {
                       resJson.put("colspan", new Long(1));
                    }
                    
                    fieldsJSON.put(resJson.get("field_name").toString(), resJson);
                   
                }
                }
                

            } catch (Exception ex) {
                ex.printStackTrace();
            }        
    
}
    
  
/**
 * Maps a stored answer type to an API display type, ignoring case. For example, "Date/Time" gives
 * "datetime". Unmatched types come back lowercased, not as given. A null type throws.
 */
public String getFieldType(String fieldType){
       
        fieldType = fieldType.toLowerCase();
        if(fieldType.startsWith("single") || fieldType.equals("text")){ //No I18N        
            return "single_line";
        }
        else if(fieldType.startsWith("multi line") ){ //No i18N
            return "multi_line";
        }
        else if(fieldType.startsWith("pick") || fieldType.equals("select")){ //No i18N
            return "pick_list";
        }        
        else if(fieldType.startsWith("multiselect") ){ //No i18N
            return "multi_select";
        }
        else if(fieldType.startsWith("numeric")){ //No i18N
            return "numeric";
        }
        else if(fieldType.startsWith("date")){ //No i18N
            return "datetime";
        }
        else if(fieldType.startsWith("decimal")){ //No i18N
            return "decimal";
        }
        else if(fieldType.startsWith("checkbox")){ //No i18N
            return "check_box";
        }
        else if(fieldType.startsWith("simple")){ //No i18N
            return "simple_question";
        }
      
        return fieldType;
    }

/**
 * Returns null when the table has no UDF data, has no ColumnAliases table, has no row for the
 * column, or when any exception occurs.
 */
public Long getColumnAliasId(String tableName,String columnName){
    Long columnAliasId = null;
    try{ 
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            if(udfDO !=null && udfDO.containsTable("ColumnAliases"))
            {
                Criteria columnCriteria =new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);                                                           
                Row udfRow  = udfDO.getRow("ColumnAliases",columnCriteria);
                if(udfRow != null){
                   columnAliasId = (Long)udfRow.get("COLUMNALIASESID");
                }
            }
    }catch(Exception ex){
        ex.printStackTrace();
    }
    return columnAliasId;
}

/**
 * Reads the Form_Customizer rows for the form "WorkOrder_<templateName>". Technicians filter and
 * sort on INDEX_TECH. Requester view also requires VIEWABLE. Every other case uses INDEX_REQ. The
 * technician test takes precedence over mode.
 */
public DataObject getFormCustomizerDO(String templateName, String userType, String mode) throws Exception {
        SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_" + templateName), 0);  //No I18N
        // A null userType throws here.
        if (userType.equalsIgnoreCase("Technician")) {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else if (mode.equals("view")) {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE, 0));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));   //No I18N    
        } else {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
        }
      
      
        formCustSQL.setCriteria(templateCrit);
        DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);

        return fcDO;
    }

/**
 * Technician takes precedence over mode, as in getFormCustomizerDO. Here, though, mode is compared
 * ignoring case.
 */
private String getTemplateFieldsCacheName(String userType,String mode){
    
    if("Technician".equalsIgnoreCase(userType)){
           return "REQUEST_TEMPLATE_FIELDS_TECH";
        }
        else if("view".equalsIgnoreCase(mode)){
            return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
        }
        return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
    
}

/**
     * to get dynamic user defined field name based on Form Customizer Field Type
     */
    public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception {
        // Prefixes are case-sensitive, and an unmatched type keeps the plain "udf_<id>" form. For
        // example, "Pick List" with 301 gives "udf_pick_301". "Radio" gets the same prefix, and
        // "CheckBox" gets the multiselect one.
        String fieldName = "udf_" + columnAliasesId;
        if (fieldType.startsWith("Single Line")) //No I18N
        {
            fieldName = "udf_sline_" + columnAliasesId;
        } else if (fieldType.startsWith("Multi Line")) //No I18N
        {
            fieldName = "udf_mline_" + columnAliasesId;
        } else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")) //No I18N
        {
            fieldName = "udf_pick_" + columnAliasesId;
        } else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox")) //No I18N
        {
            fieldName = "udf_multiselect_" + columnAliasesId;
        } else if (fieldType.startsWith("Numeric")) //No I18N
        {
            fieldName = "udf_long_" + columnAliasesId;
        } else if (fieldType.startsWith("Date/Time")) //No I18N
        {
            fieldName = "udf_date_" + columnAliasesId;
        } else if (fieldType.startsWith("Decimal")) //No I18N
        {
            fieldName = "udf_decimal_" + columnAliasesId;
        }

        return fieldName;

    }

/**
 * Matches five types exactly, ignoring case. For example, "Select" with 12 gives "qstn_select_12".
 * Any other type falls through to the starting value.
 */
public String getResourceQuestionKey(String fieldType, Long questionID) throws Exception {
        String apiKey = "";
        if (fieldType.equalsIgnoreCase("text")) {
            apiKey = "qstn_text_" + questionID;
        } else if (fieldType.equalsIgnoreCase("select")) {
            apiKey = "qstn_select_" + questionID;
        } else if (fieldType.equalsIgnoreCase("checkbox")) {
            apiKey = "qstn_check_" + questionID;
        } else if (fieldType.equalsIgnoreCase("simple")) {
            apiKey = "qstn_simple_" + questionID;
        } else if (fieldType.equalsIgnoreCase("radio")) {
            apiKey = "qstn_radio_" + questionID;
        }
        return apiKey;
    }


/**
 * udfIds and udfTypes are parallel lists: entry i of each describes one field, so udfTypes must be
 * at least as long as udfIds. Modules other than INCIDENT and SERVICE are left untouched. Errors,
 * including a wrong element type, are printed and swallowed.
 */
public void deleteTemplateInfoForRemovedUDFFromAllTemplates(String module,ArrayList udfIds,ArrayList udfTypes){
    try{
    if("INCIDENT".equals(module) || "SERVICE".equals(module)){//No I18N
        ArrayList udf_udfIds = new ArrayList(udfIds.size());
        for(int i=0;i<udfIds.size();i++){
            Long udf_id = (Long)udfIds.get(i);
            String udf_type = (String)udfTypes.get(i);
            // The criterion below compares FIELD_NAME against these generated names, so any change
            // to getDynamicFieldName changes which rows are removed.
            udf_udfIds.add(getDynamicFieldName(udf_type, udf_id));            
        }
       // No template filter is applied, so matching rows are removed from every template at once.
       Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), udf_udfIds.toArray(), 8);      
       ResourcesUtil.getInstance().delete(crit); 
    }
    }catch(Exception ex){
        ex.printStackTrace();
    }
}

protected String getUDFTableName(String colName) throws Exception{
       return WorkOrderUtil.getInstance().getCommonUDFTableName(colName,false);
    }

}
