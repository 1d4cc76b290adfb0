// Stand-in for the outside persistence framework: a column of a query.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.Serializable;
import java.sql.Types;

/**
 * A column (table alias and name), or a function of columns (COUNT, MAX, MIN, SUM or any SQL
 * function), under an alias.
 */
public class Column implements Serializable {

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private Object[] functionArgs;
    private String dataType;
    private int type = Types.OTHER;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias != null ? columnAlias : columnName;
    }

    protected Column() {
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A SQL function over the given arguments (columns, case expressions or values). */
    public static Column createFunction(String functionName, Object[] args) {
        Column col = new Column();
        col.function = functionName;
        col.functionArgs = args;
        col.columnName = functionName;
        col.columnAlias = functionName;
        return col;
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    /** The column's values without repeats (SELECT DISTINCT). */
    public Column distinct() {
        return aggregate("DISTINCT");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    private Column aggregate(String functionName) {
        Column col = createFunction(functionName, new Object[]{this});
        col.tableAlias = tableAlias;
        col.columnName = columnName;
        col.columnAlias = columnAlias;
        col.dataType = dataType;
        return col;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getFunctionArgs() {
        return functionArgs;
    }

    /** The SQL type name the value is cast to when selected (e.g. "CHAR", "BIGINT"), or null. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The java.sql.Types number of the column, from the table definition unless set. */
    public int getType() {
        if (type == Types.OTHER && function == null) {
            ColumnDefinition def = getDefinition();
            if (def != null) {
                return def.getSQLType();
            }
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The definition of the column in the table named by the alias, or null. */
    public ColumnDefinition getDefinition() {
        if (tableAlias == null || columnName == null) {
            return null;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
        return td == null ? null : td.getColumnDefinitionByName(columnName);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        return toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode() {
        return toString().toUpperCase().hashCode();
    }

    public String toString() {
        String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
        if (function != null) {
            StringBuilder sb = new StringBuilder(function).append('(');
            for (int i = 0; functionArgs != null && i < functionArgs.length; i++) {
                sb.append(i > 0 ? "," : "").append(functionArgs[i]);
            }
            name = sb.append(')').toString();
        }
        return columnAlias == null || columnAlias.equals(columnName) ? name : name + " AS " + columnAlias;
    }
}
