// Stand-in for the outside persistence framework: reads DataObjects from the database and writes them back.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * It works through RelationalAPI's H2 connection.
 */
public class DataAccess {

    private static Logger logger = Logger.getLogger(DataAccess.class.getName());

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Runs the query and gives the distinct rows of each table it selects columns of, held under
     * the table's alias. A table a LEFT join found no row of (all its values null) gives no row.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> columns = SQLGenerator.getSelectColumns(query);
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        for (Table t : query.getTableList()) {
            if (!(t instanceof DerivedTable)) {
                tables.put(t.getTableAlias().toUpperCase(), t);
            }
        }
        Map<String, List<Integer>> indexesOfTable = new LinkedHashMap<String, List<Integer>>();
        for (String alias : tables.keySet()) {
            indexesOfTable.put(alias, new ArrayList<Integer>());
        }
        for (int i = 0; i < columns.size(); i++) {
            String alias = columns.get(i).getTableAlias();
            if (alias != null && indexesOfTable.containsKey(alias.toUpperCase())) {
                indexesOfTable.get(alias.toUpperCase()).add(i);
            }
        }
        WritableDataObject dobj = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new HashMap<String, Set<List<Object>>>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
            while (ds.next()) {
                for (Map.Entry<String, List<Integer>> e : indexesOfTable.entrySet()) {
                    if (e.getValue().isEmpty()) {
                        continue;
                    }
                    Table t = tables.get(e.getKey());
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                    Map<String, Object> values = new LinkedHashMap<String, Object>();
                    boolean allNull = true;
                    for (int index : e.getValue()) {
                        Column col = columns.get(index);
                        // a function's value is held under its alias, a column's under its name
                        String name = col.getFunction() != null && col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName();
                        Object v = ds.getValue(index + 1);
                        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(name);
                        if (cd != null) {
                            v = cd.convert(v);
                            name = cd.getColumnName();
                        }
                        allNull &= v == null;
                        values.put(name, v);
                    }
                    if (allNull) {
                        continue;
                    }
                    Row row = new Row(t.getTableName(), t.getTableAlias(), values);
                    List<Object> key = row.getPKValues();
                    if (key == null || key.contains(null)) {
                        key = new ArrayList<Object>(values.values());
                    }
                    if (seen.computeIfAbsent(e.getKey(), k -> new HashSet<List<Object>>()).add(key)) {
                        dobj.addSavedRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + RelationalAPI.getInstance().getSelectSQL(query), e);
        }
        return dobj;
    }

    /** The rows of the table the criteria selects (every row for a null criteria). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        // a criterion on a related table (a parent's id, say) joins that table by its foreign key
        Set<String> related = new LinkedHashSet<String>();
        addCriteriaTables(criteria, related);
        for (String other : related) {
            if (!other.equalsIgnoreCase(tableName)) {
                try {
                    QueryConstructor.addJoin(sq, other, QueryConstructor.getSuitableFK(tableName, other), false);
                } catch (Exception e) {
                    throw new DataAccessException("Cannot join " + other + " to " + tableName, e);
                }
            }
        }
        sq.setCriteria(criteria);
        return get(sq);
    }

    private static void addCriteriaTables(Criteria criteria, Set<String> tables) {
        if (criteria == null) {
            return;
        }
        if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
            tables.add(criteria.getColumn().getTableAlias());
        }
        addCriteriaTables(criteria.getLeftCriteria(), tables);
        addCriteriaTables(criteria.getRightCriteria(), tables);
    }

    /** Writes the rows added to the DataObject (and any other change it holds). */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    /** Writes what the DataObject holds: rows deleted, added and changed. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = new SQLGenerator(params).getUpdateSQL(query);
        try {
            return RelationalAPI.getInstance().executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        } finally {
            CacheManager.getCacheRepository().tableChanged(query.getTableName());
        }
    }

    /** Deletes the rows of the criteria's table (the table of its first column) that it selects; rows referring to them by a cascading foreign key go with them. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria first = criteria;
        while (first.getLeftCriteria() != null) {
            first = first.getLeftCriteria();
        }
        String tableName = first.getColumn().getTableAlias();
        List<Object> params = new ArrayList<Object>();
        String sql = new SQLGenerator(params).getDeleteSQL(tableName, criteria, null);
        try {
            return RelationalAPI.getInstance().executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        } finally {
            tablesChanged(tableName);
        }
    }

    /** A transaction of this thread: the writes between begin and commit go together. */
    public static UserTransaction getUserTransaction() {
        return new UserTransaction() {
            public void begin() {
                try {
                    RelationalAPI.getInstance().beginTransaction();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            // A JTA commit reports failure through its declared exceptions, such as
            // RollbackException or SystemException; this stub wraps any SQLException from
            // RelationalAPI in an unchecked IllegalStateException instead, as begin and rollback
            // do.
            public void commit() {
                try {
                    RelationalAPI.getInstance().commitTransaction();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void rollback() {
                try {
                    RelationalAPI.getInstance().rollbackTransaction();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            /** Rolls the transaction back now: nothing of it can be committed any more. */
            public void setRollbackOnly() {
                // The standard JTA UserTransaction only marks the transaction so that rollback is
                // its one possible outcome, and the work goes on until the caller rolls back; this
                // stub ends it with a rollback at once.
                rollback();
            }

            // Only STATUS_ACTIVE or STATUS_NO_TRANSACTION come back here, while the JTA interface
            // can also report states such as STATUS_MARKED_ROLLBACK or STATUS_COMMITTING; even
            // after setRollbackOnly, this gives STATUS_NO_TRANSACTION rather than the marked
            // state.
            public int getStatus() {
                return RelationalAPI.getInstance().isInTransaction() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
            }

            // The seconds argument is ignored here, whereas in JTA it sets the time-out for
            // transactions begun later and zero restores the default.
            public void setTransactionTimeout(int seconds) {
                // transactions have no time-out: they end by commit or rollback
            }
        };
    }

    private static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        RelationalAPI api = RelationalAPI.getInstance();
        boolean own = !api.isInTransaction();
        Set<String> changed = new LinkedHashSet<String>();
        try (Connection conn = api.getConnection()) {
            if (own) {
                conn.setAutoCommit(false);
            }
            try {
                List<Row> deleted = new ArrayList<Row>(dobj.getDeletedRows());
                List<String> order = tableOrder(dobj);
                deleted.sort((a, b) -> order.indexOf(b.getOriginalTableName().toUpperCase()) - order.indexOf(a.getOriginalTableName().toUpperCase()));
                for (Row row : deleted) {
                    deleteRow(conn, row);
                    changed.add(row.getOriginalTableName());
                }
                insertRows(conn, dobj, order, changed);
                for (Row row : dobj.getAllRows()) {
                    if (row.getOperationIndex() != ActionInfo.INSERT && row.isChanged()) {
                        updateRow(conn, row);
                        changed.add(row.getOriginalTableName());
                    }
                }
                if (own) {
                    conn.commit();
                }
            } catch (SQLException | RuntimeException e) {
                if (own) {
                    conn.rollback();
                }
                throw e;
            } finally {
                if (own) {
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            tablesChanged(changed);
        }
        dobj.saved();
        return dobj;
    }

    private static void tablesChanged(Set<String> tableNames) {
        for (String t : tableNames) {
            tablesChanged(t);
        }
    }

    private static void tablesChanged(String tableName) {
        CacheManager.getCacheRepository().tableChanged(tableName);
    }

    /** The tables of the DataObject, each after the tables its foreign keys refer to. */
    private static List<String> tableOrder(WritableDataObject dobj) {
        Set<String> names = new LinkedHashSet<String>();
        for (Row row : dobj.getAllRows()) {
            names.add(row.getOriginalTableName().toUpperCase());
        }
        for (Row row : dobj.getDeletedRows()) {
            names.add(row.getOriginalTableName().toUpperCase());
        }
        List<String> order = new ArrayList<String>();
        for (String name : names) {
            visit(name, names, order, new HashSet<String>());
        }
        return order;
    }

    private static void visit(String name, Set<String> names, List<String> order, Set<String> path) {
        if (order.contains(name) || !path.add(name)) {
            return;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(name);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                String master = fk.getMasterTableName().toUpperCase();
                if (names.contains(master) && !master.equals(name)) {
                    visit(master, names, order, path);
                }
            }
        }
        order.add(name);
    }

    /**
     * Inserts the added rows, parents first: a row waits while it holds the placeholder of a key
     * not generated yet.
     */
    private static void insertRows(Connection conn, WritableDataObject dobj, List<String> order, Set<String> changed) throws SQLException {
        List<Row> pending = new ArrayList<Row>();
        for (Row row : dobj.getAllRows()) {
            if (row.getOperationIndex() == ActionInfo.INSERT) {
                pending.add(row);
            }
        }
        pending.sort((a, b) -> order.indexOf(a.getOriginalTableName().toUpperCase()) - order.indexOf(b.getOriginalTableName().toUpperCase()));
        Map<UniqueValueHolder, Object> resolved = new HashMap<UniqueValueHolder, Object>();
        while (!pending.isEmpty()) {
            Row next = pending.get(0);
            for (Row row : pending) {
                if (!waits(row)) {
                    next = row;
                    break;
                }
            }
            pending.remove(next);
            insertRow(conn, next, resolved);
            changed.add(next.getOriginalTableName());
            for (Row row : dobj.getAllRows()) {
                row.resolve(resolved);
            }
        }
    }

    private static boolean waits(Row row) {
        for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder) {
                UniqueValueHolder uvh = (UniqueValueHolder) e.getValue();
                if (!(uvh.getTableName().equalsIgnoreCase(row.getOriginalTableName()) && uvh.getColumnName().equalsIgnoreCase(e.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the added rows of the DataObject their generated keys now, before they are written
     * (children holding a parent's placeholder get the key too).
     */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        Map<UniqueValueHolder, Object> resolved = new HashMap<UniqueValueHolder, Object>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dobj.getAllRows()) {
                if (row.getOperationIndex() == ActionInfo.INSERT) {
                    fillKey(conn, row, resolved);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        for (Row row : dobj.getAllRows()) {
            row.resolve(resolved);
        }
        return dobj;
    }

    /** Puts the next key of the table in place of the row's own placeholder, if it holds one. */
    private static void fillKey(Connection conn, Row row, Map<UniqueValueHolder, Object> resolved) throws SQLException {
        for (Map.Entry<String, Object> e : new ArrayList<Map.Entry<String, Object>>(row.getValueMap().entrySet())) {
            if (e.getValue() instanceof UniqueValueHolder) {
                UniqueValueHolder holder = (UniqueValueHolder) e.getValue();
                if (holder.getTableName().equalsIgnoreCase(row.getOriginalTableName()) && holder.getColumnName().equalsIgnoreCase(e.getKey())) {
                    Object key = nextKey(conn, row.getOriginalTableName(), e.getKey());
                    key = row.getTableDefinition().getColumnDefinitionByName(e.getKey()).convert(key);
                    row.setSaved(e.getKey(), key);
                    resolved.put(holder, key);
                }
            }
        }
    }

    private static Map<String, Long> lastKeys = new HashMap<String, Long>();

    /** Tables whose MAPPINGID counts as one: Temp_TaskDependencies holds a request or a project template's task by that id alone. */
    private static final List<String> sharedMappingTables = Arrays.asList("REQUESTTASKTEMPLATE", "PROJECTTASKTEMPLATE");

    /**
     * The next key of a generated column: above the column's identity counter, the largest key
     * stored and the last key given out here (so keys given before their rows are written do not
     * meet).
     */
    private static synchronized long nextKey(Connection conn, String tableName, String columnName) throws SQLException {
        List<String> tables = "MAPPINGID".equalsIgnoreCase(columnName) && sharedMappingTables.contains(tableName.toUpperCase()) ? sharedMappingTables : Arrays.asList(tableName);
        String name = tables.get(0).toUpperCase() + "." + columnName.toUpperCase();
        long next = lastKeys.containsKey(name) ? lastKeys.get(name) + 1 : 1;
        try (PreparedStatement ps = conn.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, tableName.toUpperCase());
            ps.setString(2, columnName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getObject(1) != null) {
                    next = Math.max(next, rs.getLong(1));
                }
            }
        }
        for (String table : tables) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(" + SQLGenerator.identifier(columnName) + ") FROM " + SQLGenerator.identifier(table));
                    ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getObject(1) != null) {
                    next = Math.max(next, rs.getLong(1) + 1);
                }
            }
        }
        lastKeys.put(name, next);
        return next;
    }

    private static void insertRow(Connection conn, Row row, Map<UniqueValueHolder, Object> resolved) throws SQLException {
        fillKey(conn, row, resolved);
        // the row's own key copied into another of its columns
        row.resolve(resolved);
        List<String> cols = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
            if (e.getValue() != null) {
                cols.add(SQLGenerator.identifier(e.getKey()));
                params.add(e.getValue());
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQLGenerator.identifier(row.getOriginalTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", cols)).append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        logger.log(Level.FINEST, "SQL: {0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            RelationalAPI.setParameters(ps, params);
            ps.executeUpdate();
        }
    }

    private static void updateRow(Connection conn, Row row) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLGenerator.identifier(row.getOriginalTableName())).append(" SET ");
        int i = 0;
        for (String col : row.getChangedColumns()) {
            sql.append(i++ > 0 ? ", " : "").append(SQLGenerator.identifier(col)).append(" = ?");
            params.add(row.get(col));
        }
        appendKey(sql, row, params);
        logger.log(Level.FINEST, "SQL: {0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            RelationalAPI.setParameters(ps, params);
            ps.executeUpdate();
        }
    }

    private static void deleteRow(Connection conn, Row row) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(SQLGenerator.identifier(row.getOriginalTableName()));
        appendKey(sql, row, params);
        logger.log(Level.FINEST, "SQL: {0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            RelationalAPI.setParameters(ps, params);
            ps.executeUpdate();
        }
    }

    /** WHERE on the row's primary key as it was read (on every column read when the table has none). */
    private static void appendKey(StringBuilder sql, Row row, List<Object> params) {
        List<String> key = row.getPKColumns();
        if (key.isEmpty()) {
            key = row.getColumns();
        }
        sql.append(" WHERE ");
        for (int i = 0; i < key.size(); i++) {
            Object v = row.getOriginalValue(key.get(i));
            sql.append(i > 0 ? " AND " : "").append(SQLGenerator.identifier(key.get(i)));
            if (v == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(v);
            }
        }
    }
}
