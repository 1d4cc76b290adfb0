package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * For tests that need rows of their own: adds one row to a table through the persistence layer,
 * which gives it its generated key, from pairs of column name and value.
 */
public final class TestRows {

    private TestRows() {
    }

    /** Adds the row; returns its id, the value of idColumn. */
    public static long add(String table, String idColumn, Object... columnsAndValues) throws Exception {
        return ((Number) addRow(table, columnsAndValues).get(idColumn)).longValue();
    }

    /** Adds the row; returns it as added, with its generated values. */
    public static Row addRow(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow(table);
    }

    /** The single number a query with one id parameter gives, as of a SELECT COUNT(*). */
    public static long count(String sql, long id) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
