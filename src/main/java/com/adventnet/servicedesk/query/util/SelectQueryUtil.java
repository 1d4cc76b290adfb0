package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the list views' queries into table models; HdSelectQueryUtil builds the help desk's queries.
 */
public class SelectQueryUtil {

    private static Logger logger = Logger.getLogger(SelectQueryUtil.class.getName());

    private static SelectQueryUtil instance = null;

    public static synchronized SelectQueryUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new SelectQueryUtil();
        }
        return instance;
    }

    // The rows of the query (within its range) as a table model.
    public CVTableModel getTableModel(SelectQuery query) throws Exception {
        logger.log(Level.FINE, "Table model of {0}", query);
        return new CVTableModelImpl(query);
    }
}
