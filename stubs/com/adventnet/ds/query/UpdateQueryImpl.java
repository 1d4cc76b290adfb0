// Stand-in for the outside persistence framework: an UPDATE of one table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins narrow the rows through the criteria (they become an IN sub-query on the table's primary
 * key).
 */
public class UpdateQueryImpl implements UpdateQuery {

    private String tableName;
    private Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    private Criteria criteria;
    private List<Join> joins = new ArrayList<Join>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
    }
}
