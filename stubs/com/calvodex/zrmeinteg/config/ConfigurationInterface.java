// Stand-in for the outside reporting integration's configuration: settings from conf/reports-integration.properties (when present) and the user's reporting session.
package com.calvodex.zrmeinteg.config;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationInterface {

    private static Logger logger = Logger.getLogger(ConfigurationInterface.class.getName());

    private static ConfigurationInterface configuration = new ConfigurationInterface();

    private static Properties settings = null;

    public static ConfigurationInterface getInstance() {
        return configuration;
    }

    public static synchronized String getConfigDetails(String key) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = ConfigurationInterface.class.getClassLoader().getResourceAsStream("conf/reports-integration.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Reporting integration settings not read", e);
            }
        }
        return settings.getProperty(key);
    }

    // No reporting service session is kept here, so signing out only logs.
    public void logoutZROPUser(Long userId) {
        logger.log(Level.INFO, "Reporting session of user {0} ended", userId);
    }
}
