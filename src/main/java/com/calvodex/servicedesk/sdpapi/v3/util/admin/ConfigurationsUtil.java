/*
 * Reads the closing rules' list of required fields from the global configuration and returns it as
 * trimmed names, through one lazily created shared instance.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class ConfigurationsUtil {

    private static Logger logger = Logger.getLogger(ConfigurationsUtil.class.getName());

    private static ConfigurationsUtil instance = null;

    public static synchronized ConfigurationsUtil getInstance() {
        if (instance == null) {
            instance = new ConfigurationsUtil();
        }
        return instance;
    }

    /** The fields the closing rules require before a request closes (setting MANDATORY_FIELDS of ClosingRules, comma-separated). */
    public ArrayList getMandatoryUdfFields() throws Exception {
        ArrayList fields = new ArrayList();
        // A null setting gives an empty list; otherwise " a, ,b " splits into " a", " " and "b "
        // and yields [a, b], because blank pieces are dropped and the rest are trimmed.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MANDATORY_FIELDS", "ClosingRules");
        if (value != null) {
            for (String field : value.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }
}
