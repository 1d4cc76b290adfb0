// Stand-in for the outside persistence framework: a SELECT query.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT over a base table, its joins, criteria, sort columns, group-by and range.
 */
public class SelectQueryImpl implements SelectQuery {

    private List<Table> tables = new ArrayList<Table>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private List<Join> joins = new ArrayList<Join>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    /** A copy: the query is changed through its add and remove methods. */
    public List<Column> getSelectColumns() {
        return new ArrayList<Column>(selectColumns);
    }

    public void addJoin(Join join) {
        joins.add(join);
        // the table the join brings in: usually the referenced one, the base one when the query already has the other
        Table ref = join.getReferencedTable();
        Table base = new Table(join.getBaseTableName(), join.getBaseTableAlias());
        if (!hasAlias(ref.getTableAlias())) {
            tables.add(ref);
        } else if (!hasAlias(base.getTableAlias())) {
            tables.add(base);
        }
    }

    private boolean hasAlias(String alias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    public List<Join> getJoins() {
        return new ArrayList<Join>(joins);
    }

    /** The base table first, then the tables the joins bring in. */
    public List<Table> getTableList() {
        return new ArrayList<Table>(tables);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(Math.min(index, sortColumns.size()), sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return new ArrayList<SortColumn>(sortColumns);
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public void addGroupByColumn(Column column) {
        List<Column> columns = new ArrayList<Column>();
        if (groupByClause != null) {
            columns.addAll(groupByClause.getGroupByColumns());
        }
        columns.add(column);
        groupByClause = new GroupByClause(columns, groupByClause == null ? null : groupByClause.getHavingCriteria());
    }

    /** The table behind an alias of the query, or null. */
    public String getTableNameForTableAlias(String tableAlias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return t.getTableName();
            }
        }
        return null;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public Object clone() {
        try {
            SelectQueryImpl sq = (SelectQueryImpl) super.clone();
            sq.tables = new ArrayList<Table>(tables);
            sq.selectColumns = new ArrayList<Column>(selectColumns);
            sq.joins = new ArrayList<Join>(joins);
            sq.sortColumns = new ArrayList<SortColumn>(sortColumns);
            return sq;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return RelationalAPI.getInstance().getSelectSQL(this);
    }
}
