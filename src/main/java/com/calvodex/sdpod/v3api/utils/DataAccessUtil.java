/*
 * Gives the API's handlers one lazily created, shared instance whose reads, writes and deletes
 * pass straight through to the application's own data access singleton. That singleton is fetched
 * again on every call, so this class keeps no state beyond its own instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

/**
 * Reads and writes of the API's handlers, through the persistence layer.
 */
public class DataAccessUtil {

    private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

    private static DataAccessUtil instance = null;

    /**
     * Synchronized so that threads making the first call at the same time still share one
     * instance. Every later call returns that same object.
     */
    public static synchronized DataAccessUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    // The application's DataAccessUtil does the work; this one hands on to it.
    private static com.adventnet.servicedesk.utils.DataAccessUtil util() {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance();
    }

    /**
     * Runs the whole query, joins and criteria included, and returns the rows it matched.
     */
    public DataObject get(SelectQuery query) throws Exception {
        return util().get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return util().get(tableName, criteria);
    }

    public DataObject constructDataObject() throws Exception {
        return util().constructDataObject();
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return util().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return util().update(dataObject);
    }

    /**
     * Returns the count that the application's delete reports for rows matching the criteria.
     */
    public int delete(Criteria criteria) throws Exception {
        return util().delete(criteria);
    }
}
