/*
 * Thin read helpers over the persistence layer's DataAccess, plus opening and closing JDBC
 * connections through RelationalAPI. Most readers query one table by a criteria and reshape the
 * rows into a single value, a Vector, a Hashtable of key to value, or a Vector of per-row
 * Hashtables. getResultObject alone adds inner joins, which the recursive addRelatedJoins derives
 * from the criteria's columns and the foreign keys in the table metadata. The department, site and
 * category lookups at the end all go through getResultObject. One shared instance holds no state
 * besides the logger.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small reads of single values, value lists and rows, and the JDBC connection helpers.
 */
public class DBUtilities {

    private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

    private static DBUtilities instance = null;

    /**
     * Creates the single instance lazily on the first call; synchronized so that concurrent first
     * calls share that one instance.
     */
    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    // A connection of the database; the purpose is logged.
    public Connection getConnection(String purpose) throws Exception {
        logger.log(Level.FINE, "Connection taken for {0}", purpose);
        // The caller owns the returned connection and must hand it to closeConnection or
        // closeQuietly when done.
        return RelationalAPI.getInstance().getConnection();
    }

    public void closeConnection(Connection connection) {
        closeQuietly(connection);
    }

    /**
     * A null connection is ignored, and a failure while closing is logged at FINE and swallowed.
     * Because of this the call can sit in a finally block without hiding the exception that got
     * there first.
     */
    public static void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while closing the connection", e);
        }
    }

    public static void closeQuietly(DataSet dataSet) {
        if (dataSet == null) {
            return;
        }
        try {
            dataSet.close();
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while closing the data set", e);
        }
    }

    public void deleteRecord(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    // The rows ordered by the column; numOfRows -1 gives all of them.
    public DataObject getRows(String tableName, Criteria criteria, String sortColumn, boolean ascending, int numOfRows) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        // With no sort column the rows come back in whatever order the database returns.
        if (sortColumn != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), ascending));
        }
        // Any count of zero or below gives all rows, not only -1; a count of 10 gives Range(1,
        // 10), the first ten rows.
        if (numOfRows > 0) {
            query.setRange(new Range(1, numOfRows));
        }
        return DataAccess.get(query);
    }

    /**
     * Walks the criteria tree and, for each column of a table other than the base table, adds one
     * inner join found through the foreign keys. The joined set holds each table already handled,
     * so a table named in several conditions is joined only once. A table that has no foreign key
     * to or from the base table stays in the set, but no join is added for it.
     */
    private void addRelatedJoins(SelectQuery query, String tableName, Criteria criteria, Set joined) {
        if (criteria == null) {
            return;
        }
        if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
            String other = criteria.getColumn().getTableAlias();
            if (!other.equalsIgnoreCase(tableName) && joined.add(other)) {
                // Tries both directions: first the other table as the slave that references the
                // base table, then the base table as the slave that references the other.
                for (String[] pair : new String[][] { { other, tableName }, { tableName, other } }) {
                    TableDefinition slave = MetaDataUtil.getTableDefinitionByName(pair[0]);
                    for (ForeignKeyDefinition fk : slave == null ? new ArrayList<ForeignKeyDefinition>() : slave.getForeignKeyList()) {
                        if (fk.getMasterTableName().equalsIgnoreCase(pair[1])) {
                            String[] slaveCols = fk.getSlaveColumns().toArray(new String[0]);
                            String[] masterCols = fk.getMasterColumns().toArray(new String[0]);
                            // Join wants the base table's columns first. For base A and a criteria
                            // on B, where B's foreign key references A, the join is made on A's
                            // master columns against B's slave columns; the reverse case swaps the
                            // two arrays.
                            query.addJoin(other.equals(pair[0]) ? new Join(tableName, other, masterCols, slaveCols, Join.INNER_JOIN)
                                    : new Join(tableName, other, slaveCols, masterCols, Join.INNER_JOIN));
                            // The first matching foreign key wins and no other key is tried for
                            // this table.
                            return;
                        }
                    }
                }
            }
        }
        // Visits both sides of an AND or OR; a missing side is a null criteria and returns at
        // once.
        addRelatedJoins(query, tableName, criteria.getLeftCriteria(), joined);
        addRelatedJoins(query, tableName, criteria.getRightCriteria(), joined);
    }

    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria).getFirstRow(tableName);
    }

    // The value of the column in the first matching row, null when none matches.
    // A criteria on a related table (e.g. a child's id) is met through the foreign key between the two.
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        // A criteria that names only the base table adds no join, so the query stays a plain read
        // of one table.
        addRelatedJoins(query, tableName, criteria, new HashSet());
        query.setCriteria(criteria);
        DataObject dataObject = DataAccess.get(query);
        // No matching row gives null instead of reading a first value.
        if (dataObject.isEmpty()) {
            return null;
        }
        // Only the base table's columns are read. When several rows match, the first one the data
        // object holds wins.
        return dataObject.getFirstValue(tableName, columnName);
    }

    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        Vector values = new Vector();
        // Adds one entry per row in row order, so duplicate and null values are kept.
        Iterator rows = DataAccess.get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    // The values of valueColumn in the rows whose keyColumn is one of the keys (all rows when keys is null);
    // a key that is an array (an IN criterion's value, as SLADefAction.getCriteriaContents collects them) gives its elements.
    public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws Exception {
        Criteria keyCriteria = criteria;
        if (keys != null) {
            // Flattens the keys: keys [3, {4, 5}] become IN (3, 4, 5).
            ArrayList flatKeys = new ArrayList();
            for (Object key : keys) {
                flatKeys.addAll(key instanceof Object[] ? Arrays.asList((Object[]) key) : Arrays.asList(key));
            }
            Criteria inKeys = new Criteria(Column.getColumn(tableName, keyColumn), flatKeys.toArray(), QueryConstants.IN);
            // A null criteria leaves the key condition alone; otherwise the two are ANDed.
            keyCriteria = criteria == null ? inKeys : criteria.and(inKeys);
        }
        return getResultVector(tableName, keyCriteria, valueColumn);
    }

    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
        Hashtable table = new Hashtable();
        Iterator rows = DataAccess.get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Hashtable takes no null key or value, so such rows are skipped. A later row with the
            // same key replaces the earlier one.
            if (row.get(keyColumn) != null && row.get(valueColumn) != null) {
                table.put(row.get(keyColumn), row.get(valueColumn));
            }
        }
        return table;
    }

    // Each row as a Hashtable of its columns, sorted by the columns in order (ascending flags
    // alongside), at most maxRows rows (all when maxRows <= 0).
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, Vector sortColumns, Vector ascending, int maxRows) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        for (int i = 0; sortColumns != null && i < sortColumns.size(); i++) {
            // A missing or short flags vector sorts ascending. A present flag sorts ascending only
            // when it is Boolean.TRUE. For sortColumns [A, B] and ascending [false], A sorts
            // descending and B ascending.
            boolean asc = ascending == null || i >= ascending.size() || Boolean.TRUE.equals(ascending.get(i));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, (String) sortColumns.get(i)), asc));
        }
        if (maxRows > 0) {
            query.setRange(new Range(1, maxRows));
        }
        Vector result = new Vector();
        Iterator rows = DataAccess.get(query).getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Hashtable hash = new Hashtable();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                // Null columns are left out because Hashtable cannot hold null, so an absent key
                // means the column was null.
                if (value != null) {
                    hash.put(column, value);
                }
            }
            result.add(hash);
        }
        return result;
    }

    public Long getDepartmentOfRequester(Long userId) throws Exception {
        // The first department found for the user in UserDepartment, or null when there is none.
        return (Long) getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL), "DEPTID");
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        // The site of the department, or null when the department is not found.
        return (Long) getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
    }

    // The technician who owns the category.
    public Long getOwnerForCategory(Long categoryId) throws Exception {
        return (Long) getResultObject("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL), "TECHNICIANID");
    }
}
