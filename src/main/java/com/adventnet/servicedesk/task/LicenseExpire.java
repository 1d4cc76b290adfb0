/*
 * Ends the server once the licence has expired, through one lazily created shared instance: the
 * failure is logged and recorded as a startup failure, then the JVM exits.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpire {

    private static Logger logger = Logger.getLogger(LicenseExpire.class.getName());


    private static LicenseExpire instance = null;

    public static synchronized LicenseExpire getInstance() {
        if (instance == null) {
            instance = new LicenseExpire();
        }
        return instance;
    }

    // The licence has expired: the failure is recorded and the server stops.
    public void invokeShutDown() throws Exception {
        logger.log(Level.SEVERE, "The licence has expired; the server stops");
        ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - licence expired");
        // Status 1 signals a failed exit, and exit does not return, so the startup failure has to
        // be recorded before this call.
        Runtime.getRuntime().exit(1);
    }
}
