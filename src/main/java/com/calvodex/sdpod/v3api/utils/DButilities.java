package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Runs queries whose rows are wanted as plain values rather than as DataObjects.
 */
public class DButilities {

    private static Logger logger = Logger.getLogger(DButilities.class.getName());

    private static DButilities instance = null;

    public static synchronized DButilities getInstance() {
        if (instance == null) {
            instance = new DButilities();
        }
        return instance;
    }

    /** The rows of the query keyed by the value of the key column (the values of each row in select order). */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, Column pkColumn) throws Exception {
        Map<Long, Object[]> result = new LinkedHashMap<Long, Object[]>();
        List<Column> columns = query.getSelectColumns();
        int keyIndex = 0;
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            if (c.getColumnName() != null && c.getColumnName().equalsIgnoreCase(pkColumn.getColumnName()) && (c.getTableAlias() == null || pkColumn.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(pkColumn.getTableAlias()))) {
                keyIndex = i;
                break;
            }
        }
        for (Object[] row : executeAndGetValueFromDB(query, true)) {
            Object key = row[keyIndex];
            if (key instanceof Number && !result.containsKey(((Number) key).longValue())) {
                result.put(((Number) key).longValue(), row);
            }
        }
        return result;
    }

    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn) throws Exception {
        return executeAndGetValueFromDB(query, Column.getColumn(null, pkColumn));
    }

    /** Every row of the query as the values of its columns, after a first row of the column names when asked. */
    public List<Object[]> executeAndGetValueFromDB(Query query, boolean withColumnNames) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
            int count = ds.getColumnCount();
            if (withColumnNames) {
                Object[] names = new Object[count];
                for (int i = 0; i < count; i++) {
                    names[i] = ds.getColumnName(i + 1);
                }
                rows.add(names);
            }
            while (ds.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The number in the given column of the query's first row (0 when none). */
    public long executeAndGetCountFromDB(Query query, int columnIndex) throws Exception {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
            if (ds.next()) {
                Object value = ds.getValue(columnIndex);
                return value instanceof Number ? ((Number) value).longValue() : 0L;
            }
        }
        return 0L;
    }
}
