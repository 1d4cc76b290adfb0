// Stand-in for the outside persistence framework: the rows of a query run on JDBC.
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Values are read by column name (case-insensitive) or 1-based index.
 */
public class DataSet implements AutoCloseable {

    private PreparedStatement statement;
    private ResultSet resultSet;
    private Connection connection;
    private boolean closeConnection;

    /** Runs the statement; closeConnection: whether close() also closes the connection. */
    public DataSet(PreparedStatement statement, Connection connection, boolean closeConnection) throws SQLException {
        this.statement = statement;
        this.connection = connection;
        this.closeConnection = closeConnection;
        this.resultSet = statement.executeQuery();
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        return plain(resultSet.getObject(columnName));
    }

    public Object getValue(int columnIndex) throws SQLException {
        return plain(resultSet.getObject(columnIndex));
    }

    public String getString(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    public Long getAsLong(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int columnIndex) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(columnIndex);
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
            statement.close();
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** A CLOB as its text; other values as JDBC gives them. */
    static Object plain(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }
}
