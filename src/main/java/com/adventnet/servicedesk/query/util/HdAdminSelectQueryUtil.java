/*
 * Wraps a select query in a CVTableModelImpl table model, building a new model from the given
 * query on every call. A single lazily created instance comes from a synchronized getInstance.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import java.util.logging.Logger;

public class HdAdminSelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdAdminSelectQueryUtil.class.getName());


    private static HdAdminSelectQueryUtil instance = null;

    public static synchronized HdAdminSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new HdAdminSelectQueryUtil();
        }
        return instance;
    }

    // The rows of the query as a table model.
    public CVTableModelImpl getCVModel(SelectQuery query) throws Exception {
        // Any exception raised while building the model propagates to the caller.
        return new CVTableModelImpl(query);
    }
}
