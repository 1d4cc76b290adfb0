// Stand-in for the outside persistence framework: a SELECT over tables and joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List<Column> columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    String getTableNameForTableAlias(String tableAlias);

    void addSortColumn(SortColumn sortColumn, int index);

    GroupByClause getGroupByClause();
}
