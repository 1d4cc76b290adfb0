// Stand-in for the outside custom-view framework's request: the query whose rows a view shows.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {

    private SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
