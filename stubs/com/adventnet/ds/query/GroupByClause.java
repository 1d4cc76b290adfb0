// Stand-in for the outside persistence framework: GROUP BY columns with an optional HAVING criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {

    private List<Column> groupByColumns;
    private Criteria havingCriteria;

    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = new ArrayList<Column>(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getHavingCriteria() {
        return havingCriteria;
    }
}
