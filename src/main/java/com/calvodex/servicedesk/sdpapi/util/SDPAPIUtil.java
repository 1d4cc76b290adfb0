/*
 * Logs an API error and raises it as an SDPAPIException. A single shared instance is created on
 * the first call to getInstance.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIUtil {

    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

    private static SDPAPIUtil instance = null;

    public static synchronized SDPAPIUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIUtil();
        }
        return instance;
    }

    /** Logs the message at the level given and refuses the call with it. */
    public void logAndThrowAPIException(Level level, String message) throws SDPAPIException {
        logger.log(level, message);
        // The throw is unconditional, so a caller never continues past this call.
        throw new SDPAPIException(message);
    }
}
