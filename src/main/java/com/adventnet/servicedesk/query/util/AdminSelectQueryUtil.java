/*
 * Builds a select query over AaaRole that takes all columns and sorts the rows ascending by NAME.
 * The query is only built here, never run. A single lazily created instance comes from a
 * synchronized getInstance.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.util.logging.Logger;

public class AdminSelectQueryUtil {

    private static Logger logger = Logger.getLogger(AdminSelectQueryUtil.class.getName());


    private static AdminSelectQueryUtil instance = null;

    public static synchronized AdminSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new AdminSelectQueryUtil();
        }
        return instance;
    }

    // The roles, by name.
    public SelectQuery getRoleSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        // The true flag makes the sort ascending.
        query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
        return query;
    }
}
