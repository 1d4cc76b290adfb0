/*
 * Reads the settings once, at construction; the getters only return the stored values, so a later
 * settings change is seen only by a newly built instance.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ICAP antivirus server the attachment scan talks to, read from the SECURITY_SETTINGS global
 * configuration (ICAP_HOST, ICAP_PORT, ICAP_SERVICE).
 */
public class IcapAvConfigurationImpl {

    private static Logger logger = Logger.getLogger(IcapAvConfigurationImpl.class.getName());

    private String host;
    /**
     * The registered ICAP port, kept when the setting is missing or blank.
     */
    private int port = 1344;
    private String service = "avscan";

    public IcapAvConfigurationImpl() {
        try {
            GlobalConfigUtil config = GlobalConfigUtil.getInstance();
            host = config.getGlobalConfigValue("ICAP_HOST", "SECURITY_SETTINGS");
            String portValue = config.getGlobalConfigValue("ICAP_PORT", "SECURITY_SETTINGS");
            if (portValue != null && !portValue.trim().isEmpty()) {
                // Surrounding spaces are trimmed, so " 1345 " gives 1345; a non-numeric value
                // throws and is caught below.
                port = Integer.parseInt(portValue.trim());
            }
            String serviceValue = config.getGlobalConfigValue("ICAP_SERVICE", "SECURITY_SETTINGS");
            if (serviceValue != null && !serviceValue.trim().isEmpty()) {
                service = serviceValue.trim();
            }
        } catch (Exception e) {
            // After a failure the fields keep what was set before it: a bad port leaves the host
            // as read, the port at 1344 and the service at "avscan", since the service is read
            // after the port.
            logger.log(Level.WARNING, "Cannot read the ICAP settings", e);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getService() {
        return service;
    }
}
