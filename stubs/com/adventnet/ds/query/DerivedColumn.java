// Stand-in for the outside persistence framework: a sub-query used as a value (column IN (SELECT ...)).
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    public String toString() {
        return "(" + subQuery + ")";
    }
}
