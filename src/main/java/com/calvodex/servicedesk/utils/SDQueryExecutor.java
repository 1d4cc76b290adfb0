package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Runs a query (SQL text or a Query) on a connection of its own and hands the result set to a
 * transformer; the connection and the result set are closed whatever happens.
 */
public class SDQueryExecutor {

    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    public static Object execQuery(Object query, SDDataSetTransformer transformer) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection conn = api.getConnection()) {
            DataSet ds = query instanceof Query ? api.executeQuery((Query) query, conn) : api.executeQuery(query.toString(), conn);
            try {
                return transformer.transform(ds);
            } finally {
                ds.close();
            }
        }
    }
}
