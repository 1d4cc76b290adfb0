// Stand-in for the outside reporting integration's framework handler: logs each recorded change of a reported row.
package com.calvodex.zrmeinteg.framework;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRMEFrameWorkHandler {

    private static Logger logger = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());

    private static ZRMEFrameWorkHandler handler = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return handler;
    }

    public void updateforAA(String module, String column, String oldValue, String newValue, String keyColumn, String keyValue) {
        logger.log(Level.INFO, "Recorded {0} {1}={2}: {3} changed from {4} to {5}", new Object[]{module, keyColumn, keyValue, column, oldValue, newValue});
    }
}
