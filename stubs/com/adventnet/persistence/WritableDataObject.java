// Stand-in for the outside persistence framework: the DataObject held in memory.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private List<ActionInfo> operations = new ArrayList<ActionInfo>();
    private List<Row> deletedRows = new ArrayList<Row>();

    private List<Row> rows(String tableName) {
        List<Row> list = tableName == null ? null : tables.get(tableName.toUpperCase());
        return list == null ? new ArrayList<Row>() : list;
    }

    /** Adds a row read from the database (no operation is recorded). */
    void addSavedRow(Row row) {
        row.markSaved();
        tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<Row>()).add(row);
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<Row>()).add(row);
        row.setOperationIndex(ActionInfo.INSERT);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    public void updateRow(Row row) {
        List<Row> list = rows(row.getTableName());
        int index = indexOf(list, row);
        if (index < 0) {
            tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<Row>()).add(row);
        } else if (list.get(index) != row) {
            // another row of the same key: the values set on it go to the row held
            Row held = list.get(index);
            for (String col : row.getChangedColumns()) {
                Object v = row.get(col);
                Object old = held.get(col);
                if (v == null ? old != null : !v.equals(old)) {
                    held.set(col, v);
                }
            }
            row = held;
        }
        if (row.getOperationIndex() != ActionInfo.INSERT) {
            row.setOperationIndex(ActionInfo.UPDATE);
        }
        operations.add(new ActionInfo(ActionInfo.UPDATE, row));
    }

    /** The index of the row in the list: the same object, or the row of the same primary key. */
    private static int indexOf(List<Row> list, Row row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == row) {
                return i;
            }
        }
        List<Object> pk = row.getPKValues();
        if (pk != null) {
            for (int i = 0; i < list.size(); i++) {
                if (pk.equals(list.get(i).getPKValues())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Deletes the row; a null row (a getRow that matched none) deletes nothing. */
    public void deleteRow(Row row) {
        if (row == null) {
            return;
        }
        List<Row> list = rows(row.getTableName());
        int index = indexOf(list, row);
        if (index >= 0) {
            row = list.remove(index);
        }
        if (row.getOperationIndex() != ActionInfo.INSERT) {
            deletedRows.add(row);
        }
        row.setOperationIndex(ActionInfo.DELETE);
        operations.add(new ActionInfo(ActionInfo.DELETE, row));
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<String>();
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                names.add(list.get(0).getTableName());
            }
        }
        return names;
    }

    public int size(String tableName) {
        int size = rows(tableName).size();
        return size == 0 ? -1 : size;
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> list = new ArrayList<Row>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                list.add(row);
            }
        }
        String other = criteria == null || criteria.getColumn() == null ? null : criteria.getColumn().getTableAlias();
        if (list.isEmpty() && other != null && !other.equalsIgnoreCase(tableName)) {
            // a criteria on another table of the object: the rows linked by a foreign key to its rows that meet it
            for (Row o : matching(other, criteria)) {
                for (Row row : rows(tableName)) {
                    if (!list.contains(row) && (refers(row, o) || refers(o, row))) {
                        list.add(row);
                    }
                }
            }
        }
        return list;
    }

    private List<Row> matching(String tableName, Row conditionRow) {
        List<Row> list = new ArrayList<Row>();
        for (Row row : rows(tableName)) {
            if (conditionRow == null || matches(row, conditionRow)) {
                list.add(row);
            }
        }
        return list;
    }

    /** Whether the row has the values the condition row was given (its key values for a row read or saved). */
    private static boolean matches(Row row, Row conditionRow) {
        if (row == conditionRow) {
            return true;
        }
        List<String> columns = conditionRow.getChangedColumns();
        if (columns.isEmpty() && !row.getPKColumns().isEmpty() && !row.getOriginalTableName().equalsIgnoreCase(conditionRow.getOriginalTableName())
                && hasValues(conditionRow, row.getPKColumns())) {
            // a row of another table that refers to this table's key (Drafts_Notification.WORKORDERID to WorkOrder)
            columns = row.getPKColumns();
        } else if (columns.isEmpty() && !row.getOriginalTableName().equalsIgnoreCase(conditionRow.getOriginalTableName()) && !conditionRow.getPKColumns().isEmpty()
                && !row.hasColumn(conditionRow.getPKColumns().get(0))) {
            // a row of another table read with this one, joined by the columns both have (EscalateToN to ServiceApproverMapping by ESCALATETOID)
            columns = new ArrayList<String>();
            for (String col : conditionRow.getColumns()) {
                if (row.hasColumn(col)) {
                    columns.add(col);
                }
            }
            if (columns.isEmpty()) {
                return false;
            }
        } else if (columns.isEmpty()) {
            columns = conditionRow.getPKColumns().isEmpty() ? conditionRow.getColumns() : conditionRow.getPKColumns();
        }
        for (String col : columns) {
            Object v = conditionRow.get(col);
            if (v != null && !new Criteria(Column.getColumn(null, col), v, 0).matches(row)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasValues(Row row, List<String> columns) {
        for (String col : columns) {
            if (row.get(col) == null) {
                return false;
            }
        }
        return true;
    }

    /** Rows of the table matching the criteria, or joined (by the join's columns) to a row of the other table that matches it. */
    private List<Row> matching(String tableName, Criteria criteria, Join join) {
        boolean isBase = join.getBaseTableAlias().equalsIgnoreCase(tableName);
        String other = isBase ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        List<Row> list = new ArrayList<Row>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                list.add(row);
                continue;
            }
            for (Row o : rows(other)) {
                boolean joined = true;
                for (int i = 0; i < join.getNumberOfColumns() && joined; i++) {
                    Object a = row.get(isBase ? join.getBaseTableColumn(i) : join.getReferencedTableColumn(i));
                    Object b = o.get(isBase ? join.getReferencedTableColumn(i) : join.getBaseTableColumn(i));
                    joined = a != null && b != null && (a.equals(b) || a.toString().equals(b.toString()));
                }
                if (joined && criteria.matches(o)) {
                    list.add(row);
                    break;
                }
            }
        }
        return list;
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<Row>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Iterator getRows(String tableName, Row conditionRow) {
        return matching(tableName, conditionRow).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria, Join join) {
        return matching(tableName, criteria, join).iterator();
    }

    public Row getRow(String tableName) {
        List<Row> list = rows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> list = matching(tableName, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName, Row conditionRow) {
        List<Row> list = matching(tableName, conditionRow);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName, Criteria criteria, Join join) {
        List<Row> list = matching(tableName, criteria, join);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Row conditionRow) {
        Row row = getRow(tableName, conditionRow);
        return row == null ? null : row.get(columnName);
    }

    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<Object>();
        for (Row row : rows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    public void set(String tableName, String columnName, Object value) {
        set(tableName, columnName, value, null);
    }

    public void set(String tableName, String columnName, Object value, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            row.set(columnName, value);
            updateRow(row);
        }
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject dobj = new WritableDataObject();
        for (Row row : matching(tableName, criteria)) {
            dobj.put(row);
        }
        return dobj;
    }

    public DataObject getDataObject(String tableName, Row row) {
        List<String> names = new ArrayList<String>(getTableNames());
        if (!names.contains(tableName)) {
            names.add(0, tableName);
        }
        return getDataObject(names, row);
    }

    /**
     * The rows of the row's table that have its values (the row itself when held here), the rows
     * of the other tables named that refer to them by a foreign key (and to those, and so on),
     * and the rows of the tables named that the rows taken refer to.
     */
    public DataObject getDataObject(List tableNames, Row row) {
        WritableDataObject dobj = new WritableDataObject();
        Map<Row, Boolean> taken = new IdentityHashMap<Row, Boolean>();
        List<Row> frontier = new ArrayList<Row>();
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                frontier.add(r);
            }
        }
        if (frontier.isEmpty()) {
            frontier.addAll(matching(row.getTableName(), row));
        }
        for (Row r : frontier) {
            taken.put(r, Boolean.TRUE);
        }
        while (!frontier.isEmpty()) {
            List<Row> next = new ArrayList<Row>();
            for (Object t : tableNames) {
                for (Row candidate : rows((String) t)) {
                    if (taken.containsKey(candidate)) {
                        continue;
                    }
                    for (Row r : frontier) {
                        if (refers(candidate, r)) {
                            taken.put(candidate, Boolean.TRUE);
                            next.add(candidate);
                            break;
                        }
                    }
                }
            }
            frontier = next;
        }
        List<Row> children = new ArrayList<Row>(taken.keySet());
        for (Object t : tableNames) {
            for (Row candidate : rows((String) t)) {
                if (!taken.containsKey(candidate)) {
                    for (Row r : children) {
                        if (refers(r, candidate)) {
                            taken.put(candidate, Boolean.TRUE);
                            break;
                        }
                    }
                }
            }
        }
        for (List<Row> list : tables.values()) {
            for (Row r : list) {
                if (taken.containsKey(r)) {
                    dobj.put(r);
                }
            }
        }
        return dobj;
    }

    /**
     * Whether a foreign key of the slave row's table refers to the master row; with no foreign key
     * between the tables, whether the slave row holds the master row's one-column key.
     */
    private static boolean refers(Row slave, Row master) {
        TableDefinition td = slave.getTableDefinition();
        if (td == null || slave.getOriginalTableName().equalsIgnoreCase(master.getOriginalTableName())) {
            return false;
        }
        boolean hasFK = false;
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (!fk.getMasterTableName().equalsIgnoreCase(master.getOriginalTableName())) {
                continue;
            }
            hasFK = true;
            boolean same = true;
            for (int i = 0; i < fk.getSlaveColumns().size() && same; i++) {
                Object s = slave.get(fk.getSlaveColumns().get(i));
                Object m = master.get(fk.getMasterColumns().get(i));
                same = s != null && m != null && (s.equals(m) || s.toString().equals(m.toString()));
            }
            if (same) {
                return true;
            }
        }
        List<String> pk = master.getPKColumns();
        if (!hasFK && pk.size() == 1 && slave.hasColumn(pk.get(0))) {
            Object s = slave.get(pk.get(0));
            Object m = master.get(pk.get(0));
            return s != null && m != null && (s.equals(m) || s.toString().equals(m.toString()));
        }
        return false;
    }

    /** Holds the row as it is (shared with the DataObject it came from). */
    private void put(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<Row>()).add(row);
    }

    public void sortRows(String tableName, final SortColumn[] sortColumns) {
        List<Row> list = rows(tableName);
        Collections.sort(list, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                for (SortColumn sc : sortColumns) {
                    Object x = a.get(sc.getColumnName());
                    Object y = b.get(sc.getColumnName());
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compareValues(x, y);
                    if (c != 0) {
                        return sc.isAscending() ? c : -c;
                    }
                }
                return 0;
            }
        });
    }

    private static int compareValues(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** Takes in the other DataObject's rows that this one does not hold, and its pending operations. */
    public void merge(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> list : other.tables.values()) {
            for (Row row : list) {
                if (indexOf(rows(row.getTableName()), row) < 0) {
                    put(row);
                }
            }
        }
        operations.addAll(other.operations);
        deletedRows.addAll(other.deletedRows);
    }

    /** Takes in all the other DataObject's rows and its pending operations. */
    public void append(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> list : other.tables.values()) {
            for (Row row : list) {
                put(row);
            }
        }
        operations.addAll(other.operations);
        deletedRows.addAll(other.deletedRows);
    }

    /**
     * What changed from the old DataObject to this one: the rows added or changed (with an INSERT
     * or UPDATE operation) and, as DELETE operations only, the rows gone.
     */
    public DataObject diff(DataObject oldDataObject) {
        WritableDataObject old = (WritableDataObject) oldDataObject;
        WritableDataObject diff = new WritableDataObject();
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                int index = indexOf(old.rows(row.getTableName()), row);
                if (index < 0) {
                    diff.put(row);
                    diff.operations.add(new ActionInfo(ActionInfo.INSERT, row));
                } else if (!old.rows(row.getTableName()).get(index).getValueMap().equals(row.getValueMap())) {
                    diff.put(row);
                    diff.operations.add(new ActionInfo(ActionInfo.UPDATE, row));
                }
            }
        }
        for (List<Row> list : old.tables.values()) {
            for (Row row : list) {
                if (indexOf(rows(row.getTableName()), row) < 0) {
                    diff.operations.add(new ActionInfo(ActionInfo.DELETE, row));
                }
            }
        }
        return diff;
    }

    public List getOperations() {
        return operations;
    }

    /** Every row held, table by table. */
    List<Row> getAllRows() {
        List<Row> all = new ArrayList<Row>();
        for (List<Row> list : tables.values()) {
            all.addAll(list);
        }
        return all;
    }

    List<Row> getDeletedRows() {
        return deletedRows;
    }

    /** After DataAccess wrote the pending operations: every row held is as saved. */
    void saved() {
        deletedRows.clear();
        for (Row row : getAllRows()) {
            row.markSaved();
            row.setOperationIndex(0);
        }
    }

    public Object clone() {
        WritableDataObject dobj = new WritableDataObject();
        Map<Row, Row> copies = new IdentityHashMap<Row, Row>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> list = new ArrayList<Row>();
            for (Row row : e.getValue()) {
                Row copy = (Row) row.clone();
                copies.put(row, copy);
                list.add(copy);
            }
            dobj.tables.put(e.getKey(), list);
        }
        for (ActionInfo ai : operations) {
            Row r = copies.get(ai.getValue());
            dobj.operations.add(new ActionInfo(ai.getOperation(), r == null ? ai.getValue() : r));
        }
        for (Row row : deletedRows) {
            dobj.deletedRows.add((Row) row.clone());
        }
        return dobj;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                sb.append("\n  ").append(row);
            }
        }
        return sb.append("\n</DataObject>").toString();
    }
}
