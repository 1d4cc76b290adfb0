// Stand-in for the outside persistence framework: a column of a table, read from H2's catalog.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;

public class ColumnDefinition implements Serializable {

    private String tableName;
    private String columnName;
    private int sqlType;
    private String dataType;
    private Object defaultValue;
    private boolean generated;

    public ColumnDefinition(String tableName, String columnName, int sqlType, String dataType, String defaultText, boolean generated) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.dataType = dataType;
        this.generated = generated || (defaultText != null && defaultText.toUpperCase().contains("NEXT VALUE FOR"));
        this.defaultValue = this.generated ? null : convert(parseDefault(defaultText));
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The java.sql.Types number. */
    public int getSQLType() {
        return sqlType;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Whether the database generates the value (identity or a sequence default). */
    public boolean isGenerated() {
        return generated;
    }

    private static Object parseDefault(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.startsWith("'") && t.endsWith("'") && t.length() >= 2) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(t);
        }
        if (t.matches("-?[0-9]+(\\.[0-9]+)?")) {
            return t;
        }
        // an expression (CURRENT_TIMESTAMP etc.): left to the database
        return null;
    }

    /** The value in the Java type of this column (Long for BIGINT, a date as milliseconds, Boolean for BOOLEAN ...), or the value unchanged. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    if (value instanceof java.util.Date) {
                        return ((java.util.Date) value).getTime();
                    }
                    return value instanceof Long ? value : value instanceof Number ? (Object) ((Number) value).longValue()
                            : value instanceof String || value instanceof Boolean ? (Object) Long.valueOf(value.toString().trim()) : value;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Integer ? value : value instanceof Number ? (Object) ((Number) value).intValue()
                            : value instanceof String ? (Object) Integer.valueOf(value.toString().trim()) : value;
                case Types.BOOLEAN:
                case Types.BIT:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    return value instanceof String ? (Object) (Boolean.valueOf(value.toString().trim()) || "1".equals(value.toString().trim())) : value;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return value instanceof Double ? value : value instanceof Number ? (Object) ((Number) value).doubleValue()
                            : value instanceof String ? (Object) Double.valueOf(value.toString().trim()) : value;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : value instanceof Number || value instanceof String ? (Object) new BigDecimal(value.toString().trim()) : value;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.NVARCHAR:
                case Types.NCHAR:
                case Types.NCLOB:
                    return value instanceof Number || value instanceof Boolean || value instanceof Character ? value.toString() : value;
                case Types.TIMESTAMP:
                    return value instanceof Number ? new java.sql.Timestamp(((Number) value).longValue()) : value;
                case Types.DATE:
                    return value instanceof Number ? new java.sql.Date(((Number) value).longValue()) : value;
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            // left for the database to refuse
            return value;
        }
    }

    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
