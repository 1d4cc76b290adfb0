/*
 * Reads a fixed set of boolean feature switches once, while the class is initialised. The
 * properties file loads into FEATURES first. Each public constant then calls isEnabled, which
 * takes a system property first, then the file's entry, and otherwise true. Because the flags are
 * static final, later edits to the file or to system properties are not seen until the class is
 * loaded again.
 */
package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Switches for features that a build may leave out. Each is on unless conf/feature-config.properties
 * on the class path (or a system property of the same name) sets it to false; read once at start.
 */
public class FeatureConfigurator {

    private static Logger logger = Logger.getLogger(FeatureConfigurator.class.getName());

    /**
     * Must stay above the flags: static initialisers run in text order, so if this line moved
     * below them, isEnabled would find FEATURES null and class initialisation would fail.
     */
    private static final Properties FEATURES = loadFeatures();

    public static final boolean IS_PROJECT_CUSTOM_TRIGGER_ENABLED = isEnabled("IS_PROJECT_CUSTOM_TRIGGER_ENABLED");
    public static final boolean IS_BACKUP_APPROVER_ENABLED = isEnabled("IS_BACKUP_APPROVER_ENABLED");
    public static final boolean IS_RESOURCE_MANAGEMENT_ENABLED = isEnabled("IS_RESOURCE_MANAGEMENT_ENABLED");
    public static final boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = isEnabled("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED");
    public static final boolean IS_SALESREP_ENABLED = isEnabled("IS_SALESREP_ENABLED");
    public static final boolean IS_REQUEST_DATA_DELETION_ENABLED = isEnabled("IS_REQUEST_DATA_DELETION_ENABLED");
    public static final boolean IS_HIDE_OBO_IN_FAFR = isEnabled("IS_HIDE_OBO_IN_FAFR");
    public static final boolean IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED = isEnabled("IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED");
    public static final boolean IS_DELUGE_SCRIPT_ENABLED = isEnabled("IS_DELUGE_SCRIPT_ENABLED");
    public static final boolean IS_OLA_ENABLED = isEnabled("IS_OLA_ENABLED");

    private static Properties loadFeatures() {
        Properties props = new Properties();
        // A missing resource leaves the properties empty, which turns every feature on. A read
        // error is logged, and whatever was loaded before it is kept.
        try (InputStream in = FeatureConfigurator.class.getClassLoader().getResourceAsStream("conf/feature-config.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read conf/feature-config.properties", e);
        }
        return props;
    }

    private static boolean isEnabled(String feature) {
        String value = System.getProperty(feature, FEATURES.getProperty(feature, "true"));
        // Only the word false, in any case and with surrounding spaces trimmed, disables a
        // feature. For example, " FALSE " turns it off, while "no" or "0" leave it on.
        return !"false".equalsIgnoreCase(value.trim());
    }
}
