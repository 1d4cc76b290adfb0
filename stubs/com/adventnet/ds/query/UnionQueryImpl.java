// Stand-in for the outside persistence framework: UNION [ALL] of two queries.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements Query {

    private Query leftQuery;
    private Query rightQuery;
    private boolean retainDuplicateRows;
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    public Query getLeftQuery() {
        return leftQuery;
    }

    public Query getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public Object clone() {
        try {
            UnionQueryImpl uq = (UnionQueryImpl) super.clone();
            uq.sortColumns = new ArrayList<SortColumn>(sortColumns);
            return uq;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return RelationalAPI.getInstance().getSelectSQL(this);
    }
}
