/*
 * Adds, changes and removes one additional field, kept as a ColumnAliases row, a UDF_Fields row
 * under the same id and its UDF_PickListValues rows. The caller builds the handler with the field
 * object, then sets the table object, limits and allowed types before calling addUDF, updateUDF or
 * deleteUDF. Each operation first runs its init step, which may clear initSuccessful and leave an
 * error message on the field object. It writes nothing unless init passes. The result goes back
 * two ways: the boolean return and the response object set on udfFieldObj, which also receives the
 * chosen column, the admin label and the new id.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds, changes and removes the additional fields of requests. A field is a column alias of its
 * table (ColumnAliases: the column, name and type the forms and the API read) with a UDF_Fields row
 * of the same id and its pick list values (UDF_PickListValues); limits and the allowed field types
 * come from the global settings.
 */
public class RequestAdditionalFieldHandler
{
    private static Logger logger = Logger.getLogger(RequestAdditionalFieldHandler.class.getName());

    /**
     * Holds both input and output: the handler reads the name, type and pick list from it and
     * writes back the column, admin label, id and response message.
     */
    protected AdditionalFieldDetails udfFieldObj = null;
    /**
     * Must be set before addUDF, getUDFCount or the limit and name checks, because tableCriteria
     * and constructColumnName read its table name; initUpdateUdf builds one from the stored row
     * when it is still null.
     */
    protected AdditionalFieldTableDetails udfTableObj = null;
    protected String entityName = null;

    /**
     * Read from the global settings, and 0 when a setting is missing or blank; for maxUDFCount, 0
     * or less means no limit.
     */
    protected int maxUDFCount = 0;
    protected int maxMultiSelectUDFCount = 0;
    protected int maxMultiSelectOptions = 0;
    protected int maxCheckBoxOptions = 0;
    protected int maxRadioUDFCount = 0;
    protected int maxRadioOptions = 0;

    /**
     * An empty list lets every field type through.
     */
    private List allowedFieldTypes = new ArrayList();
    /**
     * Starts true and is only cleared by the init steps, so a handler whose init failed keeps
     * refusing operations unless setInitSuccessful(true) is called.
     */
    private boolean initSuccessful = true;
    private boolean addListViewEntries = true;
    /**
     * Stays null until initUpdateUdf finds the stored field; it then holds the name and common
     * flag as they were before the change.
     */
    private JSONObject oldUdfDetails = null;

    /**
     * Reads no settings itself; limits, allowed types and the table come from the setters
     * afterwards.
     */
    public RequestAdditionalFieldHandler(AdditionalFieldDetails udfFieldObj, String entityName)
    {
        this.udfFieldObj = udfFieldObj;
        this.entityName = entityName;
    }

    public String getEntity_Name()
    {
        return entityName;
    }

    public void setInitSuccessful(boolean initSuccessful)
    {
        this.initSuccessful = initSuccessful;
    }

    public boolean getIsInitSuccessful()
    {
        return initSuccessful;
    }

    public void setUDFTableObj(AdditionalFieldTableDetails udfTableObj)
    {
        this.udfTableObj = udfTableObj;
    }

    public void setAllowedFieldTypes(List allowedFieldTypes)
    {
        this.allowedFieldTypes = allowedFieldTypes;
    }

    public void setAddListViewEntries(boolean addListViewEntries)
    {
        this.addListViewEntries = addListViewEntries;
    }

    public List populateListFromJsonArray(JSONArray array)
    {
        List list = new ArrayList();
        // A null array gives an empty list rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    private String config(String parameter, String category)
    {
        // An exception here is logged and turned into null, so an unreadable setting counts as
        // unset.
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Setting " + category + "/" + parameter + " not read", ex);
        }
        return null;
    }

    private int configAsInt(String parameter, String category)
    {
        String value = config(parameter, category);
        // Missing or blank gives 0, while a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the caller.
        return value == null || "".equals(value.trim()) ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * The entity's additional field settings: "allowed_fields" (field types) and "list_views"
     * (views that show new fields), from the UDF_ENTITY_<entity> settings.
     */
    public JSONObject getUdfEntityJson(String entity)
    {
        JSONObject entityJson = new JSONObject();
        // The category is built from the entity, so the entity "Request" reads the settings of
        // category UDF_ENTITY_Request.
        String allowed = config("ALLOWED_FIELDS", "UDF_ENTITY_" + entity);
        String views = config("LIST_VIEWS", "UDF_ENTITY_" + entity);
        // The split drops spaces around commas, so "Text, Pick List ,Date" gives ["Text","Pick
        // List","Date"]; a null or empty setting gives an empty array.
        entityJson.put("allowed_fields", new JSONArray(allowed == null || allowed.isEmpty() ? new ArrayList() : Arrays.asList(allowed.split("\\s*,\\s*"))));
        entityJson.put("list_views", new JSONArray(views == null || views.isEmpty() ? new ArrayList() : Arrays.asList(views.split("\\s*,\\s*"))));
        return entityJson;
    }

    public ArrayList getListViewNamesFromEntityJson()
    {
        return new ArrayList(populateListFromJsonArray(getUdfEntityJson(entityName).optJSONArray("list_views")));
    }

    public void setMaxCountFromGlobalConfig(String parameter, String category)
    {
        // Whoever calls this picks which setting limits the count; checkIfMaxCountReached compares
        // against it.
        maxUDFCount = configAsInt(parameter, category);
    }

    public void setMaxCountForMultiSelect()
    {
        maxMultiSelectUDFCount = configAsInt("MAX_MULTISELECT_FIELDS", "Additional_Fields_Count");
        maxMultiSelectOptions = configAsInt("MAX_MULTISELECT_OPTIONS", "Additional_Fields_Count");
    }

    public void setMaxCountForCheckBox()
    {
        maxCheckBoxOptions = configAsInt("MAX_CHECKBOX_OPTIONS", "Additional_Fields_Count");
    }

    public void setMaxCountForRadio()
    {
        maxRadioUDFCount = configAsInt("MAX_RADIO_FIELDS", "Additional_Fields_Count");
        maxRadioOptions = configAsInt("MAX_RADIO_OPTIONS", "Additional_Fields_Count");
    }

    private Criteria tableCriteria() throws Exception
    {
        // Matches the rows of this handler's table that are not flagged deleted; the count, the
        // limit and the name check all use it.
        Criteria criteria = new Criteria(Column.getColumn("UDF_Fields", "TABLENAME"), udfTableObj.getTableNameForUDF(), QueryConstants.EQUAL);
        return criteria.and(new Criteria(Column.getColumn("UDF_Fields", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
    }

    // The entity's fields counted by field type.
    public JSONObject getUDFCount() throws Exception
    {
        // This hook runs before the count; here it does nothing, and a subclass may override it to
        // prepare state.
        initGetUDFCount();
        JSONObject counts = new JSONObject();
        // These four types are present even with no fields, as 0; any other type appears only once
        // a row has it.
        for (String type : new String[]{"CheckBox", "MultiSelect", "Radio", "Pick List"}) {
            counts.put(type, 0);
        }
        Iterator rows = DataAccessUtil.getInstance().get("UDF_Fields", tableCriteria()).getRows("UDF_Fields");
        while (rows.hasNext()) {
            String type = (String) ((Row) rows.next()).get("FIELDTYPE");
            // optInt gives 0 for a type not yet seen, so the first row of a type stores 1.
            counts.put(type, counts.optInt(type) + 1);
        }
        return counts;
    }

    protected void initGetUDFCount()
    {
    }

    public boolean checkIfFieldTypeIsAllowed()
    {
        // With a non-empty list, a null field type is refused like any type not listed.
        if (allowedFieldTypes.isEmpty() || allowedFieldTypes.contains(udfFieldObj.getFieldtype())) {
            return true;
        }
        udfFieldObj.setResponseObj("sdp.admin.udf.fieldtype.notallowed", "Error", Arrays.asList(udfFieldObj.getFieldtype()), null);
        return false;
    }

    // True while another field may be added under the limit.
    public boolean checkIfMaxCountReached() throws Exception
    {
        // No limit is configured, so another field may always be added.
        if (maxUDFCount <= 0) {
            return true;
        }
        DataObject fieldsDO = DataAccessUtil.getInstance().get("UDF_Fields", tableCriteria());
        // With a limit of 10 and 10 fields stored and not flagged deleted, the count is 10, so
        // this returns false with 10 as the message argument.
        int count = fieldsDO.isEmpty() ? 0 : fieldsDO.size("UDF_Fields");
        if (count >= maxUDFCount) {
            udfFieldObj.setResponseObj("sdp.admin.udf.max.limit", "Error", Arrays.asList(maxUDFCount), null);
            return false;
        }
        return true;
    }

    // No other field of the table has the name.
    public boolean isUdfNameAvailable()
    {
        try {
            Criteria criteria = tableCriteria().and(new Criteria(Column.getColumn("UDF_Fields", "ALIASNAME"), udfFieldObj.getAliasname(), QueryConstants.EQUAL, false));
            // On an update the field's own row is left out, so keeping its current name is not
            // reported as a duplicate; on an add the id is still null.
            if (udfFieldObj.getColumnAliasesId() != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("UDF_Fields", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.NOT_EQUAL));
            }
            if (!DataAccessUtil.getInstance().get("UDF_Fields", criteria).isEmpty()) {
                udfFieldObj.setResponseObj("sdp.admin.udf.name.duplicate", "Error", Arrays.asList(udfFieldObj.getAliasname()), null);
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to check the field name", ex);
        }
        return true;
    }

    // The next free column of the field's kind in the table (UDF_CHAR1, UDF_LONG2 ...).
    public boolean constructColumnName()
    {
        try {
            // The prefix comes from the data type: "BIGINT" contains "INT" and gives UDF_LONG, and
            // a null data type gives UDF_CHAR.
            String prefix = "UDF_" + udfFieldObj.getUDFType();
            // Unlike tableCriteria, rows flagged deleted are included here, so their columns stay
            // taken; rows removed by deleteUDF free their column again.
            Criteria criteria = new Criteria(Column.getColumn("UDF_Fields", "TABLENAME"), udfTableObj.getTableNameForUDF(), QueryConstants.EQUAL);
            List used = new ArrayList();
            Iterator rows = DataAccessUtil.getInstance().get("UDF_Fields", criteria).getRows("UDF_Fields");
            while (rows.hasNext()) {
                used.add(((Row) rows.next()).get("COLUMNNAME"));
            }
            // Takes the lowest unused number. With UDF_LONG1 and UDF_LONG3 taken, index stops at
            // 2, giving UDF_LONG2 and the admin label "Long 2".
            int index = 1;
            while (used.contains(prefix + index)) {
                index++;
            }
            udfFieldObj.setColumnname(prefix + index);
            udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(prefix + index));
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to pick a column for the field", ex);
        }
        return false;
    }

    protected void initAddUdf()
    {
        // The checks short-circuit in order (form, name, type), so the message of the first
        // failure is the one left on the field object.
        if (!udfFieldObj.isValidFormForAdd() || !isUdfNameAvailable() || !checkIfFieldTypeIsAllowed()) {
            setInitSuccessful(false);
        }
    }

    // Loads the stored field the update or delete is about; its old name and common flag are kept.
    protected void initUpdateUdf()
    {
        try {
            // The field is looked up by id alone, whatever table udfTableObj names.
            DataObject fieldDO = DataAccessUtil.getInstance().get("UDF_Fields", new Criteria(Column.getColumn("UDF_Fields", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            if (fieldDO.isEmpty()) {
                udfFieldObj.setResponseObj("sdp.admin.udf.notexist", "Error", null, null);
                setInitSuccessful(false);
                return;
            }
            Row row = fieldDO.getFirstRow("UDF_Fields");
            oldUdfDetails = new JSONObject();
            oldUdfDetails.put("aliasName", row.get("ALIASNAME"));
            // A null stored flag is recorded as false.
            oldUdfDetails.put("isCommon", Boolean.TRUE.equals(row.get("ISCOMMON")));
            // The stored column replaces whatever the caller gave, so an update or delete always
            // works on the field's real column.
            udfFieldObj.setColumnname((String) row.get("COLUMNNAME"));
            // A field type the caller supplied is kept; the stored one fills it only when it is
            // missing.
            if (udfFieldObj.getFieldtype() == null) {
                udfFieldObj.setFieldtype((String) row.get("FIELDTYPE"));
            }
            if (udfTableObj == null) {
                AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
                tableObj.setTableNameForUDF((String) row.get("TABLENAME"));
                udfTableObj = tableObj;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to load the additional field", ex);
            setInitSuccessful(false);
        }
    }

    /**
     * A delete needs the same existence check and loaded row as an update.
     */
    protected void initDeleteUdf()
    {
        initUpdateUdf();
    }

    public JSONObject getOldUdfDetails()
    {
        return oldUdfDetails;
    }

    private void addPickListValues(DataObject fieldDO, Object columnAliasesId)
    {
        List values = udfFieldObj.getPickListValues();
        // VALUEINDEX keeps the list order, from 0, and each value is stored through
        // String.valueOf.
        for (int i = 0; values != null && i < values.size(); i++) {
            Row valueRow = new Row("UDF_PickListValues");
            valueRow.set("COLUMNALIASESID", columnAliasesId);
            valueRow.set("VALUE", String.valueOf(values.get(i)));
            valueRow.set("VALUEINDEX", i);
            fieldDO.addRow(valueRow);
        }
    }

    public boolean addUDF()
    {
        initAddUdf();
        // A column is picked only after init passes; constructColumnName also sets the admin label
        // from that column.
        if (!getIsInitSuccessful() || !constructColumnName()) {
            return false;
        }
        try {
            // The column alias makes the field one of the table's fields (request forms, API,
            // taken columns); the UDF_Fields row of the same id keeps its settings.
            DataObject aliasDO = DataAccessUtil.getInstance().constructDataObject();
            Row alias = new Row("ColumnAliases");
            alias.set("TABLENAME", udfTableObj.getTableNameForUDF());
            alias.set("COLUMNNAME", udfFieldObj.getColumnname());
            alias.set("ALIASNAME", udfFieldObj.getAliasname());
            alias.set("FIELD_TYPE", udfFieldObj.getFieldtype());
            alias.set("IS_COMMON", udfFieldObj.isIscommon());
            alias.set("IS_UDF", Boolean.TRUE);
            aliasDO.addRow(alias);
            // The alias is added first because the UDF_Fields row takes the id generated for it,
            // which the returned DataObject carries.
            aliasDO = DataAccessUtil.getInstance().add(aliasDO);
            DataObject fieldDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("UDF_Fields");
            row.set("COLUMNALIASESID", aliasDO.getFirstValue("ColumnAliases", "COLUMNALIASESID"));
            row.set("TABLENAME", udfTableObj.getTableNameForUDF());
            row.set("COLUMNNAME", udfFieldObj.getColumnname());
            row.set("ALIASNAME", udfFieldObj.getAliasname());
            row.set("FIELDTYPE", udfFieldObj.getFieldtype());
            row.set("DATATYPE", udfFieldObj.getDatatype());
            row.set("ISCOMMON", udfFieldObj.isIscommon());
            row.set("ISENCRYPTED", udfFieldObj.getIsEncrypted());
            row.set("ISDELETED", Boolean.FALSE);
            fieldDO.addRow(row);
            // The pick list rows take the same id and go into the same DataObject as the field
            // row, so a single add writes them together.
            addPickListValues(fieldDO, row.get("COLUMNALIASESID"));
            fieldDO = DataAccessUtil.getInstance().add(fieldDO);
            // The id is handed back on the field object for the caller to use.
            udfFieldObj.setColumnAliasesId((Long) fieldDO.getFirstValue("UDF_Fields", "COLUMNALIASESID"));
            udfFieldObj.setResponseObj("sdp.admin.udf.add.success", "Success", null, null);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add the additional field", ex);
            udfFieldObj.setResponseObj("sdp.admin.udf.add.failure", "Error", null, null);
        }
        return false;
    }

    public boolean updateUDF()
    {
        initUpdateUdf();
        if (!getIsInitSuccessful()) {
            return false;
        }
        try {
            // The row is read again by id; initUpdateUdf has already confirmed that it exists.
            DataObject fieldDO = DataAccessUtil.getInstance().get("UDF_Fields", new Criteria(Column.getColumn("UDF_Fields", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            Row row = fieldDO.getFirstRow("UDF_Fields");
            // Only the name and common flag change; the type, column and data type keep their
            // stored values.
            row.set("ALIASNAME", udfFieldObj.getAliasname());
            row.set("ISCOMMON", udfFieldObj.isIscommon());
            fieldDO.updateRow(row);
            DataAccessUtil.getInstance().update(fieldDO);
            DataObject aliasDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            // When no alias row has this id, only the UDF_Fields row is updated.
            if (!aliasDO.isEmpty()) {
                Row alias = aliasDO.getFirstRow("ColumnAliases");
                alias.set("ALIASNAME", udfFieldObj.getAliasname());
                alias.set("IS_COMMON", udfFieldObj.isIscommon());
                aliasDO.updateRow(alias);
                DataAccessUtil.getInstance().update(aliasDO);
            }
            // A null list leaves the stored values untouched. Any other list, empty included,
            // replaces them all, so an empty list removes every value.
            if (udfFieldObj.getPickListValues() != null) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
                DataObject valuesDO = DataAccessUtil.getInstance().constructDataObject();
                addPickListValues(valuesDO, udfFieldObj.getColumnAliasesId());
                // Nothing is added when the new list is empty.
                if (!valuesDO.isEmpty()) {
                    DataAccessUtil.getInstance().add(valuesDO);
                }
            }
            udfFieldObj.setResponseObj("sdp.admin.udf.update.success", "Success", null, null);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to update the additional field", ex);
            udfFieldObj.setResponseObj("sdp.admin.udf.update.failure", "Error", null, null);
        }
        return false;
    }

    public boolean deleteUDF()
    {
        initDeleteUdf();
        if (!getIsInitSuccessful()) {
            return false;
        }
        try {
            // The rows are removed outright rather than flagged in ISDELETED: the pick list values
            // first, then the field row, and the column alias last.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UDF_Fields", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
            udfFieldObj.setResponseObj("sdp.admin.udf.delete.success", "Success", null, null);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to delete the additional field", ex);
            udfFieldObj.setResponseObj("sdp.admin.udf.delete.failure", "Error", null, null);
        }
        return false;
    }
}
