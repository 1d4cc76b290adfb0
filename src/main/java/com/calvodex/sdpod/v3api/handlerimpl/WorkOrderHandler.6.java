package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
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
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    public void getFieldsFromSearchCriteria(JSONObject searchCriteria,WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception {
        // A node is handled only when it names a non-empty field. Its children are walked only
        // inside this check, so a node with children but no field contributes nothing.
        if(searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field")  && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty() ) {
            JSONArray children = searchCriteria.optJSONArray("children");
            if(children != null && children.length() > 0 ) {
                getFieldsFromSearchCriteria(children,woTransientObj,searchCriteriaFieldsArray);
            }
            String field = searchCriteria.optString("field");
            searchCriteriaFieldsArray.put(field);
            // User and technician udf fields are excluded here. Under an SCP license, account and
            // product udf fields are excluded too. Excluded fields fall to the plain-field branch.
            if( field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields") && woTransientObj != null && !( ( ServiceDeskUtil.isSCPLicense() ) && ( field.contains("accountudf_fields") || field.contains("product.udf_fields") ) ) ) {
                woTransientObj.setLoadUdfFor("service");
                Field holder= EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                // Everything after the first dot is the dynamic field name. For example,
                // "udf_fields.x" gives "x". A field with no dot is used whole, since indexOf
                // returns -1.
                String fieldName = field.substring(field.indexOf(".")+1,field.length());
                Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            }
            else if(woTransientObj != null) {
                String fieldName = field;
                if(fieldName.contains(".")) {
                    // Only the first segment is looked up. For example, "requester.name" gives
                    // "requester".
                    fieldName = fieldName.substring(0,fieldName.indexOf("."));
                }
                Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                // For a group holder, the part after the first dot names the real field.
                if(inputfield != null && inputfield.isGroupHolder()){
                    fieldName = field.substring(field.indexOf(".")+1);
                    inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                }
                // The assets field never adds a join table.
                if (inputfield !=null && !inputfield.getName().equals("assets")) {
                    woTransientObj.addJoinTables(inputfield.getTableName());
                }
            }

        }
    }

    //Overloaded with JSONArray as param
    public void getFieldsFromSearchCriteria(JSONArray searchCriteria,WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception {
        // A null or empty array does nothing. Entries that are not objects come through as null
        // and are skipped by the object overload.
        if (searchCriteria != null && searchCriteria.length()>0) {
            for(int i=0 ; i< searchCriteria.length(); i++) {
                JSONObject search = searchCriteria.optJSONObject(i);
                getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
            }
        }
    }

    /**
     * The map is keyed by dynamic field name and keeps the ColumnAliases row order. A udf
     * DataObject with no ColumnAliases rows gives an empty map.
     */
    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if(dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
                JSONObject fieldJson = new JSONObject();
                fieldJson.put("name", name);
                fieldJson.put("type", customType.getApiType());
                fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                fieldJson.put("display_type", fieldType);
                fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                String tableName = (String) row.get("TABLENAME");
                String relTable = tableName;
                String columnName = (String) row.get("COLUMNNAME");
                // For request_maintenance the relational mapping gets an "S" prefix on the table
                // name. getCustomAttibutesForField strips it again, so the two must change
                // together.
                if (udfHolder.getEntity().getName().equals("request_maintenance")){
                    fieldJson.put("relational_mapping", "S" + relTable + "." + columnName);
                }else {
                    fieldJson.put("relational_mapping", relTable + "." + columnName);
                }
                DynamicField field = new DynamicField(udfHolder, fieldJson, id);
                dynamicFields.put(name, field);
            }
        }
        return dynamicFields;
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy,String module) throws SDPAPIException {
        Object filterCriteria = super.getCriteriaForFilter(filterBy,module);
        if(filterCriteria != null) {
            WorkOrderTransientObject woTransientObj = null;
            try {
                // If the transient object cannot be built, it stays null. Field names are still
                // walked, but no join tables are recorded.
                woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (filterCriteria instanceof JSONObject) {
                    getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj, new JSONArray());
                } else if (filterCriteria instanceof JSONArray) {
                    getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj, new JSONArray());
                }
                filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SDPAPIException("sdp.customfilter.invalid.criteria" ,4001);
            }
        }
        return filterCriteria;
    }

    /**
     * This walks the criteria tree depth-first. A node with neither a left nor a right child is a
     * leaf and is rewritten by getModifiedCriteria. A null criteria returns null.
     */
    public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria,SelectQuery customViewSQL, JSONArray filterFields) throws Exception {
        Criteria finalCriteria = null;
        if (customViewCriteria != null) {
            Criteria left_criteria = customViewCriteria.getLeftCriteria();
            Criteria right_criteria = customViewCriteria.getRightCriteria();
            if (left_criteria == null && right_criteria == null) {
                return getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL, filterFields);
            } else {
                String oper = customViewCriteria.getOperator();
                Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL, filterFields);
                Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL, filterFields);
                // Only the exact operator " AND ", with its spaces, combines with and. Every other
                // operator combines with or.
                if (oper.equals(" AND ")) {
                    finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
                } else {
                    finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
                }
            }
        }
        return finalCriteria;
    }

    /**
     * Each custom view column is mapped onto the list view query. Names added to filterFields are
     * later turned into joins by addJoinsToSelectQuery.
     */
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ,JSONArray filterFields) throws Exception {
        Criteria crit = null;
        Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
        ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
        // WorkOrder and WorkOrderStates columns are used as they are, and no join is recorded for
        // them.
        if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, tableName, columnName);
            filterFields.put(field.getName());
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(tableName)) {
            // A column that is not defined on the udf table is rejected with 4001.
            List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
            if (!columnNames.contains(columnName)) {
                throw new SDPAPIException("api.customview.invalid.column", 4001);
            }
            // The table name itself is recorded. addJoinsToSelectQuery recognises it and joins it
            // on WORKORDERID.
            filterFields.put(tableName);
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("RegionDefinition")) {
            // A region is matched through its sites: WorkOrder.SITEID is compared with the SITEIDs
            // of sites whose region name meets the original condition.
            SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            Join regionJoin = new Join("SiteDefinition" ,"RegionDefinition",new String[]{"REGIONID"} , new String[]{"REGIONID"} ,1 );
            siteSubQuery.addJoin(regionJoin);
            Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition","REGIONNAME"), value, comparator , false);
            siteSubQuery.setCriteria(regionCriteria);
            DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
            crit =  new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
        } else if (tableName.equals("UserAdditionalFields")) {
            // Columns from UserAdditionalFields are always rejected.
            throw new SDPAPIException("api.customview.invalid.column", 4001);
        } else {
            Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
            if( tableName.equals("AaaUser") || tableName.equals("SDOrganization")){
                // AaaUser and SDOrganization are reached through an intermediate table, so the
                // lookup goes one more join back toward the base table.
                customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,customViewJoin.getBaseTableAlias(),false);
            }
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
            if (field.getRefEntity() != null) {
                filterFields.put(field.getName());
                // The alias joins the field name to the table name. For example, "requester" and
                // "AaaUser" give "requester_AaaUser". If the field has no referenced entity, no
                // criteria is produced.
                String referencedTableName = field.getName() + "_" + tableName;
                crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
            }
        }
        return crit;
    }

    /**
     * filterFields mixes udf table names, which are joined on WORKORDERID, with request field
     * names.
     */
    private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired, JSONArray filterFields) throws Exception {
        if (filterFields != null && filterFields.length() > 0) {
            List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
            ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
            for (int i = 0; i < filterFields.length(); i++) {
                String fieldName = (String) filterFields.get(i);
                if (fieldName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || fieldName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(fieldName)) {
                    List<Table> tableList = listViewQuery.getTableList();
                    if (!tableList.contains(Table.getTable(fieldName))) {
                        String[] woIDColumn = {"WORKORDERID"};
                        Join udfJoin = new Join("WorkOrder", fieldName, woIDColumn, woIDColumn, 1);
                        listViewQuery.addJoin(udfJoin);
                    }
                } else {
                    Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
                    Entity refEntity = fieldObj.getRefEntity();
                    if (refEntity != null) {
                        // Partial columns are added for cached entities, and for fields that are
                        // neither default list view fields nor required fields.
                        if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
                            try {
                                addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
                            } catch (IllegalArgumentException ile) {
                                // columns of this referenced entity cannot be added; skip it
                            }
                        }
                    } else if (fieldObj.getTableName() != null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))) {
                        // RequestResolution links WorkOrder.WORKORDERID to its REQUESTID column.
                        if(fieldObj.getTableName().equals("RequestResolution")) {
                            Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                        else if(fieldObj.getTableName().equals("WorkOrderToDescription")) {
                            Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                    }
                }
            }
            listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
        }
    }

    // it will return SelectQuery, adds select columns and Criteria from orig SQ
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(origQuery!=null){
            Criteria origCrit = origQuery.getCriteria();
            // Every collected join table is left-joined, so work orders with no row in those
            // tables still appear.
            boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
            Arrays.fill(isLeftJoins,true);
            SelectQuery sql = QueryConstructor.get(transObj.getJoinTables() ,isLeftJoins,null);
            handleSortField(input,sql);
            if(transObj.getFilterFields().length() > 0) {
                addJoinsToSelectQuery(sql , input.getRequiredFields() ,transObj.getFilterFields());
            }
            // All select columns are cleared, so only the columns added below are fetched.
            List<Column> cols = sql.getSelectColumns();
            Iterator iterator = cols.iterator();
            while(iterator.hasNext()){
                Column column = (Column) iterator.next();
                sql.removeSelectColumn(column);
            }
            // Exports get no range, so every matching row is returned.
            if(!transObj.getIsExport()) {
                Range range = getRange(input, true);
                sql.setRange(range);
            }

            // The TRASH filter in MSP or SCP mode needs SDUser joined on the requester. The join
            // is added only when the table is not already in the query.
            if(ServiceDeskUtil.isMSPOrSCP() && input != null && input.getFilterBy() != null && input.getFilterName() != null && input.getFilterName().equalsIgnoreCase("TRASH") && sql != null && !sql.getTableList().contains(new Table("SDUser"))) {
                sql.addJoin(new Join("WorkOrder" ,"SDUser" ,new String[]{"REQUESTERID"} , new String[]{"USERID"} ,1));
            }
            // On MSSQL the list is fetched in two passes. The first pass selects only WORKORDERID
            // under the original criteria and range. The second pass replaces the criteria with an
            // id list, so the page is fixed before the full select columns are added.
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.setCriteria(origCrit);
                transObj.setListApiNewQuery(sql);
                ArrayList<Long> workorderIds;
                try {
                    String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
                    Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql ,pkColumn);
                    // A key of 0 is dropped so it never becomes one of the selected work order
                    // ids.
                    resultObj.remove(0L);
                    workorderIds = new ArrayList<>(resultObj.keySet());
                } catch (QueryConstructionException qex) {
                    LOGGER.log(Level.SEVERE, qex.getMessage(),qex);
                    // A query construction error whose message contains "Improper value" is
                    // reported as 4001. Every other construction error is reported as 4004.
                    if(qex.getMessage().contains("Improper value")){
                        throw new SDPAPIException(4001);
                    }
                    throw new SDPAPIException(4004);
                }
                transObj.setWoIdsSelectedInGetAll(workorderIds);
                // With no ids, the query keeps just the WORKORDERID column and the original
                // criteria.
                if(workorderIds.size() > 0 ) {
                    sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    addSelectColumnsToSelectQuery(sql, input);
                    Field idField = EntityFields.getIdentifierField(entity);
                    Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
                    // The ids from the first pass become the whole filter. For example, ids [5, 9]
                    // give a match on the identifier column for 5 or 9 only.
                    Criteria idsCrit = new Criteria(pkCol,workorderIds.toArray(), 8);
                    // The criteria is read back after addSelectColumnsToSelectQuery, and that is
                    // the value stored on the transient object. The query itself only keeps the id
                    // filter.
                    origCrit = sql.getCriteria();
                    sql.setCriteria(idsCrit);
                }
                transObj.setListviewApiCriteria(origCrit);
            }
            else {
                addSelectColumnsToSelectQuery(sql, input);
                sql.setCriteria(origCrit);
            }
            return sql;
        }
        return origQuery;
    }

    protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject finfo = new JSONObject();
        String field_name = f.getName();
        try {
            if (f.isDynamicField()) {
                String tableName = f.getTableName();
                // This undoes the "S" prefix from getDynamicFieldsForTable. For example, "S" + T
                // becomes T before the fafr key and PII lookups.
                if(f.getEntity().getName().equals("request_maintenance")) {
                    tableName = tableName.substring(1);
                }
                // ServiceCatalog_Fields columns use the bare column name as the key. Every other
                // table uses "table_column".
                if(tableName.contains("ServiceCatalog_Fields")){
                    finfo.put("fafr_key", f.getColumnName());
                }
                else{
                    finfo.put("fafr_key", tableName + "_" + f.getColumnName());
                    if(tableName.startsWith("ServiceReq_")) {
                        Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
                        String categoryName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
                        finfo.put("service_category_name",categoryName);
                    }
                }
                // Multi-select udf fields are never sortable.
                if(field_name.startsWith("udf_multiselect_")){
                    finfo.put("sortable" , false);
                }
                else{
                    finfo.put("sortable" , true);
                }
                boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name,tableName);
                finfo.put("is_pii", is_pii);
                // A failure while reading constraints is logged and the other attributes are still
                // returned.
                try{
                    JSONObject constraintObj = WorkOrderAPIUtil.getInstance().getUDFConstraints(field_name,tableName, f.getColumnName());
                    // An empty constraints object is left out.
                    if (constraintObj != null && !constraintObj.toString().equals("{}")) {
                        finfo.put("constraints", constraintObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if(WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)){
                    finfo.put("fafr_key",WorkOrderAPIUtil.getFAFRKeys().get(field_name));
                }
            }
            if(apiRequest != null){
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if(inputJson != null){
                    String forStr = inputJson.optString("for");
                    // In field-update contexts, item depends on subcategory and subcategory
                    // depends on category.
                    if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_pre_rule.field_update".equals(forStr)){
                        if("subcategory".equals(f.getName())){
                            finfo.put("depends_on", "category");
                        } else if("item".equals(f.getName())){
                            finfo.put("depends_on", "subcategory");
                        }
                    } else if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "request_custom_trigger.criteria".equals(forStr)){
                        WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finfo;
    }

}
