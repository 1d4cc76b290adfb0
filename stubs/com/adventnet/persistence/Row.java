// Stand-in for the outside persistence framework: one row of a table, its values by column name.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Column names are case-insensitive. A new row of a table whose key the database generates holds a
 * UniqueValueHolder for the key until it is added.
 */
public class Row implements Serializable, Cloneable {

    private String tableName;
    private String originalTableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    private Map<String, String> names = new HashMap<String, String>();
    private Map<String, Object> originalValues;
    private Set<String> changedColumns = new LinkedHashSet<String>();
    private int operationIndex;

    public Row(String tableName) {
        this(tableName, tableName);
    }

    /** A row of the table, held in a DataObject under the table alias. */
    public Row(String originalTableName, String tableAlias) {
        this.originalTableName = originalTableName;
        this.tableName = tableAlias == null ? originalTableName : tableAlias;
        TableDefinition td = getTableDefinition();
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                Object value = cd.getDefaultValue();
                if (cd.isGenerated() && td.getPrimaryKeyColumns().contains(cd.getColumnName())) {
                    value = new UniqueValueHolder(originalTableName, cd.getColumnName());
                }
                put(cd.getColumnName(), value);
            }
        }
    }

    /** A row read from the database, holding the values read. */
    Row(String originalTableName, String tableAlias, Map<String, Object> columnValues) {
        this.originalTableName = originalTableName;
        this.tableName = tableAlias == null ? originalTableName : tableAlias;
        for (Map.Entry<String, Object> e : columnValues.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    TableDefinition getTableDefinition() {
        return MetaDataUtil.getTableDefinitionByName(originalTableName);
    }

    private void put(String columnName, Object value) {
        String key = columnName.toUpperCase();
        if (!names.containsKey(key)) {
            names.put(key, columnName);
        }
        values.put(key, value);
    }

    /** The alias the row is held under (the table name unless a query aliased it). */
    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    /** The value of the column at the 1-based index. */
    public Object get(int columnIndex) {
        return new ArrayList<Object>(values.values()).get(columnIndex - 1);
    }

    public boolean hasColumn(String columnName) {
        return values.containsKey(columnName.toUpperCase());
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof UniqueValueHolder) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    /** Sets the value, in the Java type of the column (a Long for a BIGINT column given an int, ...). */
    public void set(String columnName, Object value) {
        TableDefinition td = getTableDefinition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (cd != null && !(value instanceof UniqueValueHolder)) {
            value = cd.convert(value);
        }
        String key = columnName.toUpperCase();
        Object old = values.get(key);
        if (originalValues != null && !originalValues.containsKey(key)) {
            originalValues.put(key, old);
        }
        put(cd != null ? cd.getColumnName() : columnName, value);
        if (originalValues == null || (old == null ? value != null : !old.equals(value))) {
            changedColumns.add(key);
        }
    }

    /** Sets the value of the column at the 1-based index. */
    public void set(int columnIndex, Object value) {
        set(getColumns().get(columnIndex - 1), value);
    }

    public void setAll(Map<String, Object> columnValues) {
        for (Map.Entry<String, Object> e : columnValues.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** The value the column held when the row was read from the database (its value now if it was not read or not changed). */
    public Object getOriginalValue(String columnName) {
        String key = columnName.toUpperCase();
        if (originalValues != null && originalValues.containsKey(key)) {
            return originalValues.get(key);
        }
        return values.get(key);
    }

    public List<String> getColumns() {
        List<String> list = new ArrayList<String>();
        for (String key : values.keySet()) {
            list.add(names.get(key));
        }
        return list;
    }

    /** The columns set since the row was made, or set to another value since it was read. */
    List<String> getChangedColumns() {
        List<String> list = new ArrayList<String>();
        for (String key : changedColumns) {
            list.add(names.get(key));
        }
        return list;
    }

    List<String> getPKColumns() {
        TableDefinition td = getTableDefinition();
        return td == null ? new ArrayList<String>() : td.getPrimaryKeyColumns();
    }

    /** Whether the column at the 1-based index is part of the primary key. */
    public boolean isPKColumn(int columnIndex) {
        String col = getColumns().get(columnIndex - 1);
        for (String pk : getPKColumns()) {
            if (pk.equalsIgnoreCase(col)) {
                return true;
            }
        }
        return false;
    }

    /** The primary key values, or null when the table has no primary key. */
    List<Object> getPKValues() {
        List<String> pk = getPKColumns();
        if (pk.isEmpty()) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for (String col : pk) {
            list.add(get(col));
        }
        return list;
    }

    /** 1 added, 2 updated, 3 deleted: the last operation a DataObject recorded for the row (0: none). */
    public int getOperationIndex() {
        return operationIndex;
    }

    void setOperationIndex(int operationIndex) {
        this.operationIndex = operationIndex;
    }

    /** Marks the row as read from the database: its values now are the original ones. */
    void markSaved() {
        originalValues = new HashMap<String, Object>();
        changedColumns.clear();
    }

    boolean isChanged() {
        return !changedColumns.isEmpty();
    }

    /** Puts the value without counting it as a change (a value read or a generated key). */
    void setSaved(String columnName, Object value) {
        put(columnName, value);
        if (originalValues != null) {
            originalValues.remove(columnName.toUpperCase());
        }
    }

    /** Replaces placeholders the map resolves. */
    void resolve(Map<UniqueValueHolder, Object> resolved) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && resolved.containsKey(e.getValue())) {
                e.setValue(resolved.get(e.getValue()));
            }
        }
    }

    Map<String, Object> getValueMap() {
        return values;
    }

    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<String, Object>(values);
            r.names = new HashMap<String, String>(names);
            r.originalValues = originalValues == null ? null : new HashMap<String, Object>(originalValues);
            r.changedColumns = new LinkedHashSet<String>(changedColumns);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Row)) {
            return false;
        }
        Row r = (Row) o;
        return originalTableName.equalsIgnoreCase(r.originalTableName) && values.equals(r.values);
    }

    public int hashCode() {
        return originalTableName.toUpperCase().hashCode() ^ values.hashCode();
    }

    public String toString() {
        return "<" + tableName + (tableName.equals(originalTableName) ? "" : "(" + originalTableName + ")") + " " + values + ">";
    }
}
