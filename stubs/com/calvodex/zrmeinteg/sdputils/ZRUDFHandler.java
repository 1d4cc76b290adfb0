// Stand-in for the outside reporting integration's additional-field handler: logs the reporting tables it is asked to check.
package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRUDFHandler {

    private static Logger logger = Logger.getLogger(ZRUDFHandler.class.getName());

    private static ZRUDFHandler handler = new ZRUDFHandler();

    public static ZRUDFHandler getInstance() {
        return handler;
    }

    public void checkAndRemoveEmptyTableAtZRMEModules(String tableName, String moduleName, boolean force) {
        logger.log(Level.INFO, "Checked reporting table {0} of module {1} for columns left", new Object[]{tableName, moduleName});
    }
}
