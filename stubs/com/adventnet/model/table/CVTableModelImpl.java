// Stand-in for the outside persistence framework: a select query's result as a table.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * It runs the query (with its range) and holds its rows; the total count is that of the query
 * without the range.
 */
public class CVTableModelImpl implements CVTableModel {

    private Column[] columns;
    private List<Object[]> rows = new ArrayList<Object[]>();
    private long totalRecordsCount;

    public CVTableModelImpl(SelectQuery query) throws SQLException {
        List<Column> list = SQLGenerator.getSelectColumns(query);
        columns = list.toArray(new Column[list.size()]);
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
            while (ds.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = ds.getValue(i + 1);
                    // counts come as Integer, as the callers read them (TaskSummaryUtils, HdDashBoardUtil)
                    if (row[i] instanceof Long && "COUNT".equalsIgnoreCase(columns[i].getFunction())) {
                        row[i] = Integer.valueOf(((Long) row[i]).intValue());
                    }
                    // sums of whole-number columns come as Long, the column's own type (WorklogUtil.getSummary)
                    if (row[i] instanceof java.math.BigDecimal && "SUM".equalsIgnoreCase(columns[i].getFunction()) && ((java.math.BigDecimal) row[i]).scale() == 0) {
                        row[i] = Long.valueOf(((java.math.BigDecimal) row[i]).longValue());
                    }
                }
                rows.add(row);
            }
        }
        totalRecordsCount = rows.size();
        if (query.getRange() != null) {
            SelectQuery all = (SelectQuery) query.clone();
            all.setRange(null);
            totalRecordsCount = 0;
            try (DataSet ds = RelationalAPI.getInstance().executeQuery(all)) {
                while (ds.next()) {
                    totalRecordsCount++;
                }
            }
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnName(int columnIndex) {
        Column c = columns[columnIndex];
        return c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
    }

    public Column[] getColumns() {
        return columns;
    }

    public static String[] getColumnNames(Column[] columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getColumnAlias() != null ? columns[i].getColumnAlias() : columns[i].getColumnName();
        }
        return names;
    }

    public Object getRow(long rowIndex) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < columns.length; i++) {
            // a column name selected from several tables keeps its first value that is not null
            // (Arc_WorkOrder's WORKORDERID, not that of an Arc_WorkOrder_Fields row not there)
            row.putIfAbsent(getColumnName(i), rows.get((int) rowIndex)[i]);
        }
        return row;
    }

    /** The value, null past the last row. */
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rowIndex < rows.size() ? rows.get(rowIndex)[columnIndex] : null;
    }

    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
