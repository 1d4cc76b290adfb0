/*
 * Singleton with one filter that narrows a solution query to rows whose SolutionInfo.ISPUBLIC is
 * true, keeping any criteria already set on the query.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.logging.Logger;

public class SolutionsListViewController {

    private static Logger logger = Logger.getLogger(SolutionsListViewController.class.getName());


    private static SolutionsListViewController instance = null;

    public static synchronized SolutionsListViewController getInstance() {
        if (instance == null) {
            instance = new SolutionsListViewController();
        }
        return instance;
    }

    // A requester sees the public solutions only.
    public void applyRequesterCriteria(SelectQuery query, Long userId) {
        Criteria publicOnly = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        // An existing criteria is ANDed with the public filter rather than replaced; with none,
        // the filter becomes the whole criteria.
        query.setCriteria(query.getCriteria() == null ? publicOnly : query.getCriteria().and(publicOnly));
    }
}
