package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler{
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // The user sub-fields are rebuilt on each call. is_vipuser is left out under an SCP
        // license, and is_technician is left out when the parent field is itself "technician".
        ArrayList<String> userSubFieldsList = new ArrayList<>();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        if(!ServiceDeskUtil.isSCPLicense()) {
            userSubFieldsList.add("is_vipuser");
        }
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        if(!"technician".equals(f.getName())) {
            userSubFieldsList.add("is_technician");
        }
        // Only the "for" parameter widens child fields. Every other case is decided by super.
        if(inputData!= null && inputData.getInputJSON()!= null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)){
                if("status".equals(f.getName()) && ("in_progress".equals(childfield.getName()) || "name".equals(childfield.getName()))) {
                    return true;
                }
            }
            else if("incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam) || "request_custom_trigger.criteria".equals(forParam) || "request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam)){
                if(("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName())|| "created_by".equals(f.getName())) && userSubFieldsList.contains(childfield.getName())){
                    // cost_per_hour is offered for business rule and custom trigger criteria, but
                    // not for timer, pre-rule or post-rule criteria.
                    if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && ("request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam))) {
                        return false;
                    }
                    return true;
                }
                else if(("status".equals(f.getName()) && ("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())))){
                    return true;
                }
                // In rule criteria, any field that references another entity exposes that entity's
                // name.
                if(f.getRefEntity() != null && "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }
            else if("lifecycle".equals(forParam))  {
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
                else if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName())) {
                    return true;
                }
            }
            else if("request_pre_rule.field_update".equals(forParam))  {
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        HashSet allowedFieldSet= null;
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String forStr = "";
        Long templateID = null;
        WorkOrderTransientObject transObj= WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if(inputJson != null){
            forStr = inputJson.optString("for");
            if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                allowedFieldSet = new HashSet();
                if(inputJson.has("template")){
                    templateID = inputJson.getJSONObject("template").getLong("id");
                }
                // templateID is null here when the input has no "template".
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
                allowedFieldSet.addAll(templateFields);
            }
            else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr))){
                // Service catalog filters load UDFs for services instead of applying template
                // restrictions.
                transObj.setLoadUdfFor("service");
            }
            else {
                JSONArray templates = inputJson.optJSONArray("templates");
                if(templates != null && templates.length() > 0){
                    allowedFieldSet = new HashSet();
                    for(int i=0; i < templates.length(); i++){
                        Long templateId = templates.getJSONObject(i).getLong("id");
                        HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
                        allowedFieldSet.addAll(templateFields);
                    }
                }
            }
        }
        // This must be set before super.getMetaInfoFor runs, because includeFieldInMetainfo reads
        // the template fields back from the same transient object of the current request. A null
        // set means no template restriction, and it stays null unless a "requestproperties" call
        // or a non-empty "templates" array is given.
        transObj.setTemplateFields(allowedFieldSet);
        JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        // The maintenance field is never sortable in the returned metadata.
        if(meta_info.getJSONObject("fields").has("maintenance")) {
            meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable",false);
        }
        JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr, allowedFieldSet);
        // optString gives "" when "for" is missing, so resources and the extra fields are added
        // for plain calls and for request properties only.
        if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
            JSONObject arr = metaObj.getJSONObject("fields");
            Long entityID = inputData.getEntityId();
            // An explicit template in the input takes precedence over the template stored on the
            // work order.
            if (inputJson != null && inputJson.has("template")) {
                templateID = inputJson.getJSONObject("template").getLong("id");
            } else if (entityID != null) {
                templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
            }
            if(templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)){
                JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
                JSONObject templateFieldsJson = new JSONObject();
                WOTemplateUtil.getInstance().addResourceInfo(catalogResources, templateFieldsJson);
                arr.put("resources", templateFieldsJson);
            }
            if(forStr.equalsIgnoreCase("requestproperties")){
                // Requester, attachments and resolution carry only a localized display name, and
                // they overwrite any entry of the same key.
                JSONObject requesterObj = new JSONObject();
                requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
                arr.put("requester", requesterObj);

                JSONObject attachmentsObj = new JSONObject();
                attachmentsObj.put("display_name",  bnd.getString("sdp.common.attachments"));
                arr.put("attachments", attachmentsObj);
                JSONObject resolutionObj = new JSONObject();
                resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
                arr.put("resolution", resolutionObj);
            }
            metaObj.put("fields",arr);
        }
        return metaObj;
    }

    @Override
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        // A RECIPIENT_EMAIL column compared against TO_CC_BCC counts as a merged field.
        if(leftCol != null && rightCol != null && leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")){
            return true;
        }
        return super.isMergedField(leftCol, rightCol);
    }

    @Override
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        if(leftcol == null){
            return null;
        }
        if (leftcol.getColumnName().equals("RECIPIENT_EMAIL")) {

            // "to" and "cc" map to email_to and email_cc. Any other value is used lowercased, so
            // "BCC" becomes "bcc".
            if(rightVal.toString().equalsIgnoreCase("to")) {
                rightVal = "email_to";
            }
            else if(rightVal.toString().equalsIgnoreCase("cc")) {
                rightVal = "email_cc";
            }
            return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
        }
        // Columns on ServiceReq_ aliased tables are resolved as dynamic UDF fields through
        // ColumnAliases.
        if(leftcol.getTableAlias().startsWith("ServiceReq_"))
        {
            try {
                String udfTableName = leftcol.getTableAlias();
                DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
                // If the base UDF table has no ColumnAliases and the current helpdesk is not the
                // default one, the helpdesk-specific table is tried instead. For example, alias
                // "ServiceReq_X" with helpdesk 12 becomes "ServiceReq_X_12".
                if(!dob.containsTable("ColumnAliases")){
                    Long hepDeskId = MDHThreadLocal.getHelpdesk();
                    // A null helpdesk id never triggers the fallback.
                    if(hepDeskId != null ? !MDHSettings.getInstance().isDefaultHelpdesk(hepDeskId) : false) {
                        dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName + "_"+hepDeskId);
                    }
                }
                if(dob.containsTable("ColumnAliases")) {
                    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), leftcol.getColumnName(), 0);
                    Row row = dob.getRow("ColumnAliases", cri);
                    if (row != null) {
                        Long id = (Long) row.get("COLUMNALIASESID");
                        String fieldType = (String) row.get("FIELD_TYPE");
                        CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                        String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
                        JSONObject fieldJson = new JSONObject();
                        fieldJson.put("name", name);
                        fieldJson.put("type", customType.getApiType());
                        fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                        fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                        String tableName = (String) row.get("TABLENAME");
                        String relTable = tableName;
                        String columnName = (String) row.get("COLUMNNAME");
                        fieldJson.put("relational_mapping", relTable + "." + columnName);
                        // Only the holder named udf_fields builds the dynamic field. Without it,
                        // resolution falls through to super.
                        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
                        Field udfHolder = null;
                        for (int i = 0; i < udfHolders.size(); i++) {
                            udfHolder = udfHolders.get(i);
                            if (udfHolder.getName().equals("udf_fields")) {
                                return new DynamicField(udfHolder, fieldJson, id);
                            }
                        }
                    }
                }
            }
           catch(Exception e) {
                e.printStackTrace();
            }
        }
        return super.getFieldForColumn(leftcol, rightVal);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try{
            // Fields invalid for the current license or module are excluded before any
            // "for"-specific rule.
            ArrayList invalidFieldsBasedOnLicense= WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
            if(invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())){
                return false;
            }
            ArrayList<String> ruleCriteriaForParams = new ArrayList<>();
            ruleCriteriaForParams.add("incident_request_business_rule.criteria");
            ruleCriteriaForParams.add("incident_request_business_rule.field_update");
            ruleCriteriaForParams.add("service_request_business_rule.criteria");
            ruleCriteriaForParams.add("service_request_business_rule.field_update");
            ruleCriteriaForParams.add("request_custom_trigger.criteria");
            ruleCriteriaForParams.add("request_timer.criteria");
            ruleCriteriaForParams.add("request_pre_rule.criteria");
            ruleCriteriaForParams.add("request_pre_rule.field_update");
            ruleCriteriaForParams.add("request_post_rule.criteria");
            Boolean forLifeCycle = false;
            Boolean forRequestProperties = false;
            Boolean forListViewFilter = false;
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;
            Boolean forTimerInitDelay = false;
            JSONObject inputJson = inputData.getInputJSON();
            String forStr="";
            if(inputJson != null){
                forStr = inputJson.optString("for");
                // Only one of these modes can be set. advanced_search_filter is tested separately
                // but never matches the other branches.
                if("lifecycle".equals(forStr)){
                    forLifeCycle =true;
                }
                else if("requestproperties".equals(forStr)){
                    forRequestProperties =true;
                }
                else if("list_view_filter".equals(forStr)){
                    forListViewFilter =true;
                }
                else if(ruleCriteriaForParams.contains(forStr)){
                    forWFRule=true;
                }
                else if("request_timer.initial_delay_configuration".equals(forStr)){
                    forTimerInitDelay=true;
                }
                if("advanced_search_filter".equals(forStr)){
                    forAdvancedSearch =true;
                }
            }
            // The template field restriction applies to request properties and to any other or
            // absent "for". UDF holders always pass, and a null template set lets every field
            // through.
            if(!forLifeCycle && !forWFRule && !forListViewFilter && !forAdvancedSearch && !forTimerInitDelay) {
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                if(!field.isUDFFieldHolder() && (templateFields != null && !templateFields.contains(field.getName()))) {
                    return false;
                }
            }
            if(forLifeCycle) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
                // current_user is always offered for lifecycle, even before the allowed-fields
                // check.
                if(field.getName().equals("current_user")){
                    return true;
                }
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
                // In lifecycle mode, dynamic fields and fields that are defaults of the template
                // view must also be in the template set, when that set exists.
                if(!field.isUDFFieldHolder() && ((templateFields != null)&&(field.isDynamicField() || (defaultFieldsInTemplate!=null && defaultFieldsInTemplate.containsKey(field.getName())))) && !templateFields.contains(field.getName())) {
                    return false;
                }
            }
            if(forWFRule){
                // inputJson is non-null here because forWFRule is only set inside the inputJson
                // check.
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(inputJson.getString("for"));
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
                // Outside pre-rule and post-rule criteria, current_user is accepted here without
                // the super check. For those two, it falls through to super.
                if(field.getName().equals("current_user") && (!forStr.equals("request_pre_rule.criteria") && !forStr.equals("request_post_rule.criteria"))){
                    return true;
                }
            }
            if(forRequestProperties){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
            }
            if(forTimerInitDelay){
                // The UDF holder is kept so that dynamic date fields under it can be listed.
                if("udf_fields".equals(field.getName())){
                    return true;
                }
                ArrayList initialDelayDateFields = new ArrayList() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                }};
                // Only date or datetime dynamic fields and the listed system time fields can seed
                // a timer's initial delay.
                if( (field.isDynamicField() && (field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME)) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName())) ){
                    return false;
                }
                // UDFs from Service tables are hidden while the ServiceCatalog module is disabled.
                if(field.isDynamicField() && field.getTableName() != null && field.getTableName().startsWith("Service") && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                    return false;
                }
            }
            if(forListViewFilter){
                // Multi-select UDFs are never filterable. Other udf_ fields skip the
                // allowed-fields list.
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
                if(!field.getName().startsWith("udf_")){
                    if(!allowedFields.contains(field.getName())) {
                        return false;
                    }
                }
            }
            if(forAdvancedSearch){
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
                if(!field.getName().startsWith("udf_")){
                    if(!allowedFields.contains(field.getName())) {
                        return false;
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // The request identifier is added after the caller's sort as a tiebreaker, and only when
        // there is no group-by.
        super.handleSortField(input, query);

        List<String> groupby = input.getGroupByFields();
        if(groupby == null){
            Column col = getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            // The flag is true only when the client gave a sort field.
            SortColumn sortCol = new SortColumn(col, (input.getSortField() != null ? true : false));
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false;
            // The duplicate check runs only with a client sort field. Without one, the identifier
            // sort is always appended.
            if(input.getSortField() != null && sortColList != null){
                for (int i=0; i<sortColList.size(); i++){
                    SortColumn sc = sortColList.get(i);
                    if(sc.getColumn().equals(col)){
                        isWorkOrderSortPresent = true;
                    }
                }
            }

            if(!isWorkOrderSortPresent){
                query.addSortColumn(sortCol);
            }
        }
    }

    public Criteria getRuleAsCriteria(Rule rule,String requiredFor) throws Exception{
        SelectQuery sq = null;
        // Lifecycle rules query across all tables, or the list view personality. Other callers get
        // a query without select columns.
        if("life_cycle".equals(requiredFor)){
            sq=this.getSelectQueryWithAllTables();
        }
        else {
            sq=this.getSelectQueryWithoutSelectColumns();
        }
        return getCriteria(rule,sq);
    }

    public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception {
        // A null query yields null rather than a criteria.
        if(sq != null) {
            return getCriteria(rule, sq);
        }

        return null;
    }

    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        // A list view personality, when present, replaces the all-tables query.
        String personalityName = entity.getListviewPersonalityName();
        if(personalityName != null){
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity,personalityName);
        }

        List listViewTables = entity.getAllTables();
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query , ListInfo listInfo) throws Exception {
        JSONArray list = new JSONArray();
        // The MSSQL handling applies only to plain list calls, with no allowed-values info and no
        // convenience operation.
        if( ((listInfo.getAllowedValuesInfo() == null) && apiRequest.convenienceOperationName == null ) ){
            if(ConnectionUtil.getActiveDBServer().equals("mssql")){
                WorkOrderTransientObject transObj =WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                if(transObj.getWoIdsSelectedInGetAll().isEmpty()) {//No work orders were selected, so there is nothing to fetch.
                    return list;
                }
                // The page range is dropped so every selected row is fetched. The empty check
                // above guarantees this only runs when work orders were selected.
                query.setRange(null);
                list = super.converToJSONArray(apiRequest, query, listInfo);
                // The criteria are replaced only after the fetch, so the fetch runs with the
                // criteria already on the query and later users of this query see the list view
                // criteria.
                query.setCriteria(transObj.getListviewApiCriteria());
            }
            else{
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }
        else{
            list = super.converToJSONArray(apiRequest, query, listInfo);
        }
        return list;
    }
    /**
     * Returns the total count for Work Order, using the list API's prepared query when one is present.
     */
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // A query prepared by the list API takes precedence over the given one for counting.
            if(transObj != null && transObj.getListApiNewQuery() != null){
                return super.getTotalCount(transObj.getListApiNewQuery());
            }
            return super.getTotalCount(sq);
        }
        catch (SDPAPIException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    public String getTrashFilterName() {
        return "TRASH";
    }

    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){
        if(excludeTrashCriteria){
            // When trash is excluded, this filters on WorkOrder.ISPARENT being true. Otherwise the
            // trash filter criteria are used.
            return new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
        }
        else{
            return getCriteriaForTrashFilter();
        }
    }
}
