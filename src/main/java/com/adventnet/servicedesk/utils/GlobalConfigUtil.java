/*
 * Reads and writes GlobalConfig settings, each a PARAMVALUE kept under a category and a parameter.
 * Every read and write finds its rows through getGlobalConfigCriteria. The getters fall back to a
 * default value, and the int getter refuses anything that is not a whole number.
 * addOrUpdateGlobalConfig inserts a row tagged with the current thread's helpdesk when none
 * matches, and otherwise overwrites the value of the first matching row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings kept in GlobalConfig: a value per parameter within a category.
 */
public class GlobalConfigUtil {

    private static Logger logger = Logger.getLogger(GlobalConfigUtil.class.getName());

    private static GlobalConfigUtil instance = null;

    /**
     * Created lazily on the first call; synchronized so concurrent callers share one instance.
     */
    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    // The rows of the category, of the one parameter when it is given.
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
        // A null parameter matches every row in the category, and the readers then use the first
        // of those rows.
        if (parameter != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        }
        return criteria;
    }

    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        return getGlobalConfigValue(parameter, category, null);
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        DataObject configDO = DataAccess.get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        // The default is used both when no row matches and, below, when the row's value is null.
        if (configDO.isEmpty()) {
            return defaultValue;
        }
        String value = (String) configDO.getFirstValue("GlobalConfig", "PARAMVALUE");
        return value != null ? value : defaultValue;
    }

    // The setting as a number; a setting that is not there (or not a number) is an error.
    public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        // Accepts an optional minus sign and digits after trimming, so " 42 " gives 42, while
        // "4.5", "" and a missing setting throw. parseInt still throws for digits beyond the int
        // range, such as "3000000000".
        if (value == null || !value.trim().matches("-?\\d+")) {
            throw new Exception("The setting " + category + "/" + parameter + " is not a number: " + value);
        }
        return Integer.parseInt(value.trim());
    }

    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        // Same as addOrUpdateGlobalConfig: it inserts the row when it is not there yet.
        addOrUpdateGlobalConfig(parameter, category, value);
    }

    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        DataObject configDO = DataAccess.get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        if (configDO.isEmpty()) {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            // A new row takes its HELPDESKID from the helpdesk that MDHThreadLocal holds for the
            // current thread.
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            configDO.addRow(row);
            DataAccess.add(configDO);
        } else {
            // Only the first matching row is changed; with a null parameter that is the first row
            // of the category.
            Row row = configDO.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            configDO.updateRow(row);
            DataAccess.update(configDO);
        }
        logger.log(Level.FINE, "GlobalConfig {0}/{1} set", new Object[]{category, parameter});
    }

    // GlobalConfig keeps no description; it is logged with the change.
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception {
        logger.log(Level.INFO, "{0}/{1}: {2}", new Object[]{category, parameter, description});
        addOrUpdateGlobalConfig(parameter, category, value);
    }
}
