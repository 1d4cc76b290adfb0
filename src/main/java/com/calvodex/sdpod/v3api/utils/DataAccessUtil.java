package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

/**
 * Reads and writes of the API's handlers, through the persistence layer.
 */
public class DataAccessUtil {

    private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

    private static DataAccessUtil instance = null;

    public static synchronized DataAccessUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject constructDataObject() throws Exception {
        return DataAccess.constructDataObject();
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int delete(Criteria criteria) throws Exception {
        return DataAccess.delete(criteria);
    }
}
