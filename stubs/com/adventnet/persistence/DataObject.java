// Stand-in for the outside persistence framework: rows of several tables held in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the operations (add, update, delete) done on them until DataAccess writes them.
 */
public interface DataObject extends Serializable, Cloneable {

    void addRow(Row row);

    void updateRow(Row row);

    void deleteRow(Row row);

    void deleteRows(String tableName, Criteria criteria);

    boolean isEmpty();

    boolean containsTable(String tableName);

    List<String> getTableNames();

    /** The number of rows of the table, -1 when it has none. */
    int size(String tableName);

    Iterator getRows(String tableName);

    Iterator getRows(String tableName, Criteria criteria);

    Iterator getRows(String tableName, Row conditionRow);

    Iterator getRows(String tableName, Criteria criteria, Join join);

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row conditionRow) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    Object getValue(String tableName, String columnName, Criteria criteria);

    Object getValue(String tableName, String columnName, Row conditionRow);

    Iterator get(String tableName, String columnName);

    void set(String tableName, String columnName, Object value);

    void set(String tableName, String columnName, Object value, Criteria criteria);

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    DataObject getDataObject(String tableName, Row row) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns);

    void merge(DataObject dataObject);

    void append(DataObject dataObject);

    DataObject diff(DataObject oldDataObject);

    List getOperations();

    Object clone();
}
