// Stand-in for the outside persistence framework: a table (with an alias) of a query.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {

    private String tableName;
    private String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return tableAlias.equalsIgnoreCase(t.tableAlias) && String.valueOf(tableName).equalsIgnoreCase(String.valueOf(t.tableName));
    }

    public int hashCode() {
        return tableAlias.toUpperCase().hashCode();
    }

    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
