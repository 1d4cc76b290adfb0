/*
 * A single shared pass-through to DataAccess for building, reading, adding, updating and deleting
 * data objects. Two reads build their own query first. One joins several tables through
 * QueryConstructor. The other reads by example, turning a row's set values into equality criteria
 * with getCriteriaForRow.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's door to the persistence layer: reads, writes and deletes go through here.
 */
public class DataAccessUtil {

    private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

    private static DataAccessUtil instance = null;

    /**
     * Created lazily on the first call and synchronized, so every caller shares the one instance.
     */
    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject constructDataObject() throws Exception {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    // The rows of the given tables, joined by their foreign keys, that match the criteria.
    public DataObject get(List tableNames, Criteria criteria) throws Exception {
        // A new boolean array is all false, so no table is marked for a left join.
        boolean[] isLeftJoins = new boolean[tableNames.size()];
        SelectQuery query = QueryConstructor.get(tableNames, isLeftJoins, criteria);
        return DataAccess.get(query);
    }

    // The rows of the table whose values equal the values set in the given row.
    public DataObject get(String tableName, Row row) throws Exception {
        // Only the row's non-null values constrain the match; for example, a row with just
        // CATEGORY set matches every row of that category.
        return DataAccess.get(tableName, getCriteriaForRow(tableName, row));
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws Exception {
        return DataAccess.delete(criteria);
    }

    public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    /**
     * ANDs one EQUAL condition per non-null column, in the row's column order, and skips columns
     * whose value is null. It returns null when the row holds no non-null value.
     */
    static Criteria getCriteriaForRow(String tableName, Row row) {
        Criteria criteria = null;
        Iterator columns = row.getColumns().iterator();
        while (columns.hasNext()) {
            String column = (String) columns.next();
            Object value = row.get(column);
            if (value == null) {
                continue;
            }
            Criteria c = new Criteria(Column.getColumn(tableName, column), value, QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        logger.log(Level.FINE, "criteria for row of {0}: {1}", new Object[]{tableName, criteria});
        return criteria;
    }
}
