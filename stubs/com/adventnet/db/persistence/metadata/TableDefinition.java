// Stand-in for the outside persistence framework: the definition of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Its columns, primary key and foreign keys, read from H2's catalog.
 */
public class TableDefinition implements Serializable {

    private String tableName;
    private Map<String, ColumnDefinition> columns = new LinkedHashMap<String, ColumnDefinition>();
    private List<String> primaryKey = new ArrayList<String>();
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columns.put(cd.getColumnName().toUpperCase(), cd);
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition cd : columns.values()) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public List<ColumnDefinition> getColumnList() {
        return new ArrayList<ColumnDefinition>(columns.values());
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columnName == null ? null : columns.get(columnName.toUpperCase());
    }

    public void setPrimaryKey(List<String> primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<String> getPrimaryKeyColumns() {
        return primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public String toString() {
        return tableName + columns.keySet() + " PK" + primaryKey;
    }
}
