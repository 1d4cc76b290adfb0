package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionUtil {

    private static Logger logger = Logger.getLogger(ConnectionUtil.class.getName());

    // The kind of database in use ("postgres", "mssql", "mysql" ...); the H2 database runs in
    // PostgreSQL mode, so it answers as "postgres".
    public static String getActiveDBServer() {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
            String url = connection.getMetaData().getURL().toLowerCase();
            if (product.contains("postgres") || url.contains("mode=postgresql")) {
                return "postgres";
            }
            return product.contains("microsoft") ? "mssql" : product;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Database kind not read", e);
            return "postgres";
        }
    }
}
