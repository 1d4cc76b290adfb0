package com.calvodex.servicedesk.notification.plugin;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Push notifications to the mobile apps go through the push service, reached through the proxy
 * the settings give (host, port, user).
 */
public class MobilePushNotification {

    private static Logger logger = Logger.getLogger(MobilePushNotification.class.getName());

    private static MobilePushNotification instance = null;

    private HashMap proxyDetails = new HashMap();

    public static synchronized MobilePushNotification getInstance() {
        if (instance == null) {
            instance = new MobilePushNotification();
        }
        return instance;
    }

    /** The push client (re)starts with the proxy settings given ("host", "port", "username", ...). */
    public synchronized void initApnsClient(HashMap proxyDetails) {
        this.proxyDetails = proxyDetails == null ? new HashMap() : new HashMap(proxyDetails);
        logger.log(Level.INFO, "Mobile push client set up{0}", this.proxyDetails.get("host") == null ? "" : " through proxy " + this.proxyDetails.get("host") + ":" + this.proxyDetails.get("port"));
    }
}
