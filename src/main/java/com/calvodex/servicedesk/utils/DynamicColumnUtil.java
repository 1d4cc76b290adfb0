/*
 * Finds a free physical column to hold a new additional field of a table. checkForAddNewColumn
 * turns the data type into one of three column prefixes and collects the column names that
 * ColumnAliases already gives to the table. It then walks prefix1, prefix2, and so on through the
 * table definition and returns the first existing column that no alias uses. The lazily created
 * singleton holds no other state, and the module and fieldType arguments play no part in the
 * choice.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Additional fields live in the UDF_CHARn / UDF_LONGn / UDF_DATEn columns of their table; a new
 * field takes the first free column of its kind (not yet named in ColumnAliases).
 */
public class DynamicColumnUtil {

    private static Logger logger = Logger.getLogger(DynamicColumnUtil.class.getName());

    private static DynamicColumnUtil instance = null;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized DynamicColumnUtil getInstance() {
        if (instance == null) {
            instance = new DynamicColumnUtil();
        }
        return instance;
    }

    /** {"tableName", "columnName"} of the free column for the data type; no columnName when the table has none left. */
    public HashMap checkForAddNewColumn(String module, String tableName, String dataType, String fieldType) throws Exception {
        HashMap result = new HashMap();
        result.put("tableName", tableName);
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
        // An unknown table gives a map holding only tableName, the same shape the caller gets when
        // no column is free.
        if (table == null) {
            return result;
        }
        // DATE is tested first, so "DATETIME" gives UDF_DATE. "BIGINT" contains INT and gives
        // UDF_LONG. A null or unmatched type such as "TEXT" falls back to UDF_CHAR.
        String type = dataType == null ? "" : dataType.toUpperCase();
        String prefix = type.contains("DATE") ? "UDF_DATE" : (type.contains("LONG") || type.contains("INT") || type.contains("DOUBLE") || type.contains("NUMERIC")) ? "UDF_LONG" : "UDF_CHAR";
        Set<String> used = new HashSet<String>();
        Iterator it = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL, false)).getRows("ColumnAliases");
        while (it.hasNext()) {
            // The names are upper-cased so the lookup against the upper-case candidate names below
            // does not depend on how ColumnAliases stores them.
            used.add(String.valueOf(((Row) it.next()).get("COLUMNNAME")).toUpperCase());
        }
        // Assumes the columns of a prefix are numbered without gaps: the walk stops at the first
        // number the table lacks. For example, if UDF_CHAR1 to UDF_CHAR3 exist and 1 and 2 are
        // used, the result is UDF_CHAR3. If all three are used, the loop breaks at UDF_CHAR4.
        for (int i = 1; i < 1000; i++) {
            String column = prefix + i;
            if (!table.getColumnNames().contains(column)) {
                break;
            }
            if (!used.contains(column)) {
                result.put("columnName", column);
                return result;
            }
        }
        logger.log(Level.INFO, "No free {0} column left in {1}", new Object[]{prefix, tableName});
        return result;
    }
}
