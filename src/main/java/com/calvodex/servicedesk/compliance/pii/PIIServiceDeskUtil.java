/*
 * Reads the catalogue of personal data fields and records which records are to have that data
 * erased. getPIIFieldsInfo groups every field row by table. getPIIFieldsDataObject fetches one
 * table's rows, getPIIFieldsJSONArray turns them into JSON, and getJSONObjectForModule wraps that
 * array with a module name. getDependantTablesForPIIFields widens a table list with the tables
 * holding copies, and updateAndPersistPIIToDeleteStatus writes one TO_BE_DELETED row per record
 * id. These last two log their failures instead of throwing, while the others pass exceptions to
 * the caller.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal data fields (PII_FieldDetails: table, column, module, display name), the tables that
 * hold copies of them (PII_DependantTables) and the records marked for erasing (PII_DeleteStatus).
 */
public class PIIServiceDeskUtil
{
    private static Logger logger = Logger.getLogger(PIIServiceDeskUtil.class.getName());
    private static PIIServiceDeskUtil instance = null;

    private PIIServiceDeskUtil()
    {
    }

    public static synchronized PIIServiceDeskUtil getInstance()
    {
        if (instance == null) {
            instance = new PIIServiceDeskUtil();
        }
        return instance;
    }

    // Table to the names of its personal data columns.
    public HashMap getPIIFieldsInfo() throws Exception
    {
        HashMap info = new HashMap();
        // A null criteria reads every row of PII_FieldDetails.
        Iterator rows = DataAccessUtil.getInstance().get("PII_FieldDetails", (Criteria) null).getRows("PII_FieldDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String table = (String) row.get("TABLENAME");
            // The first row seen for a table creates its list, and columns keep row order; rows
            // (A,x), (B,y), (A,z) give {A:[x,z], B:[y]}.
            if (!info.containsKey(table)) {
                info.put(table, new ArrayList());
            }
            ((ArrayList) info.get(table)).add(row.get("COLUMNNAME"));
        }
        return info;
    }

    // The table's personal data fields, only those given when ids are given.
    public DataObject getPIIFieldsDataObject(String baseTable, ArrayList fieldIds) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("PII_FieldDetails", "TABLENAME"), baseTable, QueryConstants.EQUAL);
        if (fieldIds != null && !fieldIds.isEmpty()) {
            // A null or empty id list adds no narrowing, so every field of the table comes back
            // rather than none.
            criteria = criteria.and(new Criteria(Column.getColumn("PII_FieldDetails", "FIELDID"), fieldIds.toArray(), QueryConstants.IN));
        }
        return DataAccessUtil.getInstance().get("PII_FieldDetails", criteria);
    }

    // The fields as [{"id","name","display_name","table"}], names in the user's language.
    public JSONArray getPIIFieldsJSONArray(String baseTable, DataObject fieldsDO, SDResourceBundle bundle, String consumer) throws Exception
    {
        JSONArray fields = new JSONArray();
        // The rows are filtered by table again in memory, so a DataObject holding several tables
        // yields only baseTable's fields.
        Iterator rows = fieldsDO.getRows("PII_FieldDetails", new Criteria(Column.getColumn("PII_FieldDetails", "TABLENAME"), baseTable, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String displayName = (String) row.get("DISPLAYNAME");
            JSONObject field = new JSONObject();
            field.put("id", row.get("FIELDID"));
            field.put("name", row.get("COLUMNNAME"));
            // The stored display name is used as a resource key when a bundle is given; without a
            // bundle, or without a name, it is returned as stored.
            field.put("display_name", bundle == null || displayName == null ? displayName : bundle.getString(displayName));
            field.put("table", baseTable);
            fields.put(field);
        }
        return fields;
    }

    public JSONObject getJSONObjectForModule(JSONArray piiFields, String moduleName) throws Exception
    {
        // The given array is stored as the fields value under the module name.
        return new JSONObject().put("module", moduleName).put("fields", piiFields);
    }

    // The given tables with the tables holding copies of their personal data.
    public ArrayList getDependantTablesForPIIFields(ArrayList tables)
    {
        // The copy starts with the given tables, so they come first and are still returned if the
        // lookup below fails.
        ArrayList dependants = new ArrayList(tables);
        try {
            Iterator rows = DataAccessUtil.getInstance().get("PII_DependantTables", new Criteria(Column.getColumn("PII_DependantTables", "TABLENAME"), tables.toArray(), QueryConstants.IN)).getRows("PII_DependantTables");
            while (rows.hasNext()) {
                Object dependant = ((Row) rows.next()).get("DEPENDANTTABLE");
                // Each dependant table is added once, and a table already in the input is not
                // added again.
                if (!dependants.contains(dependant)) {
                    dependants.add(dependant);
                }
            }
        } catch (Exception ex) {
            // On failure the caller gets back just the given tables, and the error is logged at
            // INFO level.
            logger.log(Level.INFO, "Unable to read the dependant tables", ex);
        }
        return dependants;
    }

    // Marks the records (ids in idMap) of the table for erasing their personal data.
    public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap)
    {
        try {
            DataObject statusDO = DataAccessUtil.getInstance().constructDataObject();
            // Only the map's keys are used, and its values are ignored.
            for (Object id : idMap.keySet()) {
                Row row = new Row("PII_DeleteStatus");
                row.set("TABLENAME", tableName);
                // Keys are parsed from their text, so 17 and "17" both work. A non-numeric key
                // throws, and that is caught below before anything is written, because the add
                // runs only after the loop.
                row.set("ENTITYID", Long.valueOf(id.toString()));
                row.set("STATUS", "TO_BE_DELETED");
                row.set("MARKEDTIME", System.currentTimeMillis());
                statusDO.addRow(row);
            }
            // An empty map writes nothing and still returns true.
            if (!statusDO.isEmpty()) {
                DataAccessUtil.getInstance().add(statusDO);
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to mark personal data for erasing in " + tableName, ex);
        }
        // False means the rows were not stored; the cause is logged at SEVERE level.
        return false;
    }
}
