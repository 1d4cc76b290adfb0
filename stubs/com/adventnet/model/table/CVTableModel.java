// Stand-in for the outside persistence framework: the table of a view's query result (0-based rows and columns).
package com.adventnet.model.table;

public interface CVTableModel {

    int getRowCount();

    int getColumnCount();

    /** The alias the query gave the column. */
    String getColumnName(int columnIndex);

    Object getValueAt(int rowIndex, int columnIndex);

    /** The row as a HashMap of column name to value. */
    Object getRow(long rowIndex);

    /** The number of rows the query selects without its range. */
    long getTotalRecordsCount();
}
