/*
 * Keeps integration data in two tables. A Services row gives each service its id, and GlobalConfig
 * rows hold everything else, with CATEGORY, PARAMETER and PARAMVALUE as key and value. A service's
 * settings use the service name as category. Actions use IntegrationActions with PARAMETER
 * serviceId:actionName, and record data uses IntegrationFieldsData with PARAMETER
 * serviceId:module:moduleId; in both, GLOBALCONFIGID serves as the row's own id. Reads build
 * Criteria for DataAccess.get, and every write goes through setConfig, which adds or updates one
 * row. executeAction joins an action's stored request settings with its service's URL and posts
 * JSON over HttpURLConnection.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The integration services (other products, chat platforms, telephony): each a row of Services,
 * with its configuration kept in GlobalConfig under the service's name (URL, API_KEY, ENABLED
 * ...), and the data it keeps for records of the modules (e.g. the channel of a support group).
 * Outside services are reached at the URLs configured here, never at a fixed address.
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * PARAMETER values in this category are built by fieldsDataKey, e.g. "3:request:42" for record
     * 42 of module request under service 3.
     */
    private static final String FIELDS_DATA_CATEGORY = "IntegrationFieldsData";
    /**
     * PARAMETER values here are "serviceId:actionName"; GLOBALCONFIGID is the action id and
     * PARAMVALUE holds the action's request settings as JSON text.
     */
    private static final String ACTIONS_CATEGORY = "IntegrationActions";

    public static SDResourceBundle bnd = null;

    static {
        try {
            // If construction fails, the error is logged and bnd stays null, so code reading it
            // must allow for null.
            bnd = new SDResourceBundle();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load the resource bundle", e);
        }
    }

    private static IntegrationUtil instance = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; the class has no
     * instance fields, so every method works from the database alone.
     */
    public static synchronized IntegrationUtil getInstance() {
        if (instance == null) {
            instance = new IntegrationUtil();
        }
        return instance;
    }

    // ------------------------------------------------------------------ services

    public Long getIntegrationServiceID(String serviceName) throws Exception {
        DataObject dobj = DataAccess.get("Services", new Criteria(Column.getColumn("Services", "SERVICENAME"), serviceName, QueryConstants.EQUAL, false));
        // When no service has the name, the result holds no Services rows, so the method returns
        // null.
        Object id = dobj.containsTable("Services") ? dobj.getFirstValue("Services", "SERVICEID") : null;
        return id == null ? null : ((Number) id).longValue();
    }

    public Long getServiceID(String serviceName) throws Exception {
        return getIntegrationServiceID(serviceName);
    }

    /** The service of an action (action ids are kept with their service). */
    public Long getServiceID(Long actionId) throws Exception {
        Row row = getConfigRow(ACTIONS_CATEGORY, null, actionId);
        // The part before the first colon of "serviceId:actionName" is the service id, e.g.
        // "7:notify" gives 7; a parameter without a numeric prefix makes Long.valueOf throw.
        return row == null ? null : Long.valueOf(String.valueOf(row.get("PARAMETER")).split(":")[0]);
    }

    public String getIntegrationServiceName(Long serviceId) throws Exception {
        DataObject dobj = DataAccess.get("Services", new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, QueryConstants.EQUAL));
        // null when no service has the id.
        return dobj.containsTable("Services") ? (String) dobj.getFirstValue("Services", "SERVICENAME") : null;
    }

    /** The configuration of the service: each GlobalConfig parameter under the service's name. */
    public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
        JSONObject config = new JSONObject();
        DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), serviceName, QueryConstants.EQUAL));
        Iterator rows = dobj.getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A null PARAMVALUE is kept as JSONObject.NULL because put with a plain null removes
            // the key. If two rows share a parameter, the later row wins.
            config.put((String) row.get("PARAMETER"), row.get("PARAMVALUE") == null ? JSONObject.NULL : row.get("PARAMVALUE"));
        }
        return config;
    }

    /** The service with its id, name, configuration and isEnabled; null when there is no such service. */
    public JSONObject getIntegrationService(String serviceName) throws Exception {
        Long id = getIntegrationServiceID(serviceName);
        if (id == null) {
            return null;
        }
        JSONObject config = getIntegrationServiceConfiguration(serviceName);
        JSONObject service = new JSONObject();
        service.put("id", id);
        service.put("name", serviceName);
        service.put("configuration", config);
        // Enabled only when ENABLED reads "true" in any case; a missing key reads as "" and so
        // gives false.
        service.put("isEnabled", "true".equalsIgnoreCase(config.optString("ENABLED")));
        return service;
    }

    public JSONObject getServiceDetails(String serviceName) throws Exception {
        JSONObject service = getIntegrationService(serviceName);
        // The service's settings (server, port ...) are read at its top level too
        if (service != null) {
            JSONObject config = service.getJSONObject("configuration");
            for (String key : config.keySet()) {
                // Configuration keys overwrite top-level ones, so a setting named id or name would
                // replace those values.
                service.put(key, config.get(key));
            }
        }
        return service;
    }

    public JSONObject getServiceDetails(Long serviceId) throws Exception {
        String name = getIntegrationServiceName(serviceId);
        // Unlike the name overload, this gives the service without its settings copied to the top
        // level.
        return name == null ? null : getIntegrationService(name);
    }

    public JSONObject getFullServiceData(Long serviceId) throws Exception {
        JSONObject service = getServiceDetails(serviceId);
        if (service != null) {
            // actions is the list of GLOBALCONFIGID values of the service's action rows.
            service.put("actions", getAllActionIDsInAService(serviceId));
        }
        return service;
    }

    public JSONArray getIntegrationServicesDetails() throws Exception {
        JSONArray services = new JSONArray();
        // A null criteria reads every Services row; each row then costs a lookup of its id and of
        // its configuration.
        DataObject dobj = DataAccess.get("Services", null);
        Iterator rows = dobj.getRows("Services");
        while (rows.hasNext()) {
            services.put(getIntegrationService((String) ((Row) rows.next()).get("SERVICENAME")));
        }
        return services;
    }

    public boolean isServiceEnabled(String serviceName) throws Exception {
        JSONObject service = getIntegrationService(serviceName);
        // false both for an unknown service and for one that is not enabled.
        return service != null && service.optBoolean("isEnabled");
    }

    /** Adds the service (or takes the one of that name) with the configuration given; its id. */
    public Long saveServiceDetails(JSONObject input, Long entityId) throws Exception {
        String name = input.getString("name");
        Long id = getIntegrationServiceID(name);
        // The service row is added only when the name is new, so saving twice under one name keeps
        // one row and one id.
        if (id == null) {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("Services");
            row.set("SERVICENAME", name);
            dobj.addRow(row);
            dobj = DataAccess.add(dobj);
            // SERVICEID is read from the object DataAccess.add returns, where the persisted row
            // carries its id.
            id = ((Number) dobj.getFirstValue("Services", "SERVICEID")).longValue();
        }
        JSONObject config = input.optJSONObject("configuration");
        // Without a configuration, only the service row is ensured.
        if (config != null) {
            updateIntegrationServiceConfiguration(config, id);
        }
        return id;
    }

    public void updateIntegrationServiceConfiguration(JSONObject config, Long serviceId) throws Exception {
        String name = getIntegrationServiceName(serviceId);
        if (name == null) {
            // An unknown service id fails with 4001 before any setting is written.
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4001, "service");
        }
        for (String key : config.keySet()) {
            // Missing or JSON null values are stored as a null PARAMVALUE; other values as their
            // toString, so true becomes "true" and a nested object its JSON text.
            setConfig(name, key, config.get(key) == null || JSONObject.NULL.equals(config.get(key)) ? null : config.get(key).toString());
        }
    }

    private void setConfig(String category, String parameter, String value) throws Exception {
        // Acts as an upsert keyed by category and parameter; if several rows match, only the first
        // is changed.
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get("GlobalConfig", crit);
        Row row = dobj.getFirstRow("GlobalConfig");
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dobj.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            dobj.updateRow(row);
        }
        // One update call writes either the added row or the changed one.
        DataAccess.update(dobj);
    }

    /** The URL of another product set up for the integration; null when it is not set up. */
    public String getMEAppURL(String appName) throws Exception {
        JSONObject config = getIntegrationServiceConfiguration(appName);
        String url = config.optString("URL", null);
        // An empty URL counts as not set up, the same as a missing one.
        return url == null || url.isEmpty() ? null : url;
    }

    public boolean isMEAppIntegrated(String appName) throws Exception {
        return getMEAppURL(appName) != null;
    }

    /** Whether an operation of a module (e.g. "request", "remote_control") is turned on for the app. */
    public boolean isMEAppEnabled(String moduleName, String opName) throws Exception {
        JSONObject config = getIntegrationServiceConfiguration(moduleName);
        // An operation with no setting reads as "false".
        return "true".equalsIgnoreCase(config.optString(opName, "false"));
    }

    public String getApiKey(Long serviceId) throws Exception {
        String name = getIntegrationServiceName(serviceId);
        // null when the service is unknown or has no API_KEY.
        return name == null ? null : getIntegrationServiceConfiguration(name).optString("API_KEY", null);
    }

    /** The auth token of the user for the service, kept as the user's field data. */
    public JSONObject getAuthToken(Long userId, String serviceName) throws Exception {
        JSONObject data = getFieldsData(serviceName, "user", String.valueOf(userId));
        // The token is field data of module "user" with the user id as record id; only a value
        // stored as JSON object text comes back, a plain string gives null here.
        return data == null ? null : data.optJSONObject("value");
    }

    public void updateMenusForMEApp(Long serviceId, boolean enable) throws Exception {
        String name = getIntegrationServiceName(serviceId);
        if (name != null) {
            // Kept as the text "true" or "false" under MENUS_ENABLED.
            setConfig(name, "MENUS_ENABLED", String.valueOf(enable));
        }
    }

    // ------------------------------------------------------------------ actions

    public Long getActionID(String actionName, Long serviceId) throws Exception {
        // Looks up the exact parameter, e.g. service 7 and action "notify" give "7:notify".
        Row row = getConfigRow(ACTIONS_CATEGORY, serviceId + ":" + actionName, null);
        return row == null ? null : ((Number) row.get("GLOBALCONFIGID")).longValue();
    }

    public ArrayList getAllActionIDsInAService(Long serviceId) throws Exception {
        ArrayList ids = new ArrayList();
        DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), ACTIONS_CATEGORY, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), serviceId + ":", QueryConstants.STARTS_WITH)));
        Iterator rows = dobj.getRows("GlobalConfig");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("GLOBALCONFIGID"));
        }
        return ids;
    }

    /** The request configuration of the action (the URL, method and parameters it sends). */
    public JSONObject getServiceActionReqConfigDetails(Long actionId) throws Exception {
        Row row = getConfigRow(ACTIONS_CATEGORY, null, actionId);
        Object value = row == null ? null : row.get("PARAMVALUE");
        // A missing row or value gives an empty object; stored text that is not a JSON object
        // makes the JSONObject constructor throw.
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    public void saveServiceActionReqConfigDetails(Long actionId, JSONObject config) throws Exception {
        Row row = getConfigRow(ACTIONS_CATEGORY, null, actionId);
        if (row == null) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4001, "action");
        }
        // Writing under the row's own parameter makes setConfig find that row and update it rather
        // than add a new one.
        setConfig(ACTIONS_CATEGORY, (String) row.get("PARAMETER"), config.toString());
    }

    /**
     * A null parameter or id leaves that condition out; the result is the first matching row, or
     * null.
     */
    private Row getConfigRow(String category, String parameter, Long id) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
        if (parameter != null) {
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        }
        if (id != null) {
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), id, QueryConstants.EQUAL));
        }
        return DataAccess.get("GlobalConfig", crit).getFirstRow("GlobalConfig");
    }

    /**
     * Runs an action of a service: its configured request sent to the service's URL with the field
     * values; the service's reply.
     */
    public JSONObject executeAction(Long actionId, JSONObject fieldValues, String module, Long moduleId, Long userId) throws Exception {
        JSONObject config = getServiceActionReqConfigDetails(actionId);
        String url = config.optString("url", null);
        // The action's own url wins; without one, the URL set up for the action's service is used.
        if (url == null) {
            Long serviceId = getServiceID(actionId);
            String name = serviceId == null ? null : getIntegrationServiceName(serviceId);
            url = name == null ? null : getMEAppURL(name);
        }
        if (url == null) {
            // No URL from either source fails with 4002 before any connection is opened.
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4002, "action");
        }
        // A null fieldValues is sent as {}; a null module, module_id or user_id is left out, since
        // put with null removes the key.
        JSONObject body = new JSONObject().put("module", module).put("module_id", moduleId).put("user_id", userId).put("fields", fieldValues == null ? new JSONObject() : fieldValues);
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // The method comes from the action settings and defaults to POST.
        conn.setRequestMethod(config.optString("method", "POST"));
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws an IOException, so the caller gets an
        // exception instead of a reply.
        try (java.io.InputStream in = conn.getInputStream()) {
            String reply = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // A reply starting with "{" is parsed; other text is wrapped, e.g. "ok" becomes
            // {"response":"ok"}.
            return reply.trim().startsWith("{") ? new JSONObject(reply) : new JSONObject().put("response", reply);
        }
    }

    /** A service action queued as a job: {"action_id", "fields", "module", "module_id", "user_id"}. */
    public void executeServiceAction(JSONObject data) throws Exception {
        if (data == null) {
            return;
        }
        // action_id must be present or getLong throws; module_id and user_id are optional and
        // passed as null when absent.
        executeAction(data.getLong("action_id"), data.optJSONObject("fields"), data.optString("module", null), data.has("module_id") ? data.getLong("module_id") : null, data.has("user_id") ? data.getLong("user_id") : null);
    }

    /** A record deleted in a module: the data the integrations keep for it go with it. */
    public void handleEntityDelete(String module, String moduleId) throws Exception {
        // The suffix ":request:42" matches that record's row under every service, e.g.
        // "3:request:42" and "5:request:42".
        DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), FIELDS_DATA_CATEGORY, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ":" + module + ":" + moduleId, QueryConstants.ENDS_WITH)));
    }

    /** A user added, edited or deleted: an integration with data for users drops it on delete. */
    public void handleEntityForIntegration(String module, String action, Long id, JSONObject oldObject, JSONObject newObject) throws Exception {
        // Only delete changes anything; other actions are just logged.
        if ("delete".equalsIgnoreCase(action)) {
            handleEntityDelete(module, String.valueOf(id));
        }
        logger.log(Level.FINE, "Integration event {0} {1} {2}", new Object[] { module, action, id });
    }

    // ------------------------------------------------------------------ data kept for records

    private String fieldsDataKey(Object service, String module, String moduleId) throws Exception {
        // A Number is used as the service id, anything else as a service name; an unknown name
        // gives a key starting "null:".
        Long serviceId = service instanceof Number ? ((Number) service).longValue() : getIntegrationServiceID(String.valueOf(service));
        return serviceId + ":" + module + ":" + moduleId;
    }

    public void saveFieldsData(Long serviceId, String module, String moduleId, String value) throws Exception {
        // Adds the record's row or replaces its value, through the same upsert as the settings.
        setConfig(FIELDS_DATA_CATEGORY, fieldsDataKey(serviceId, module, moduleId), value);
    }

    /** The data of one record: {"id", "value"}; null when none is kept. */
    public JSONObject getFieldsData(String serviceName, String module, String moduleId) throws Exception {
        Row row = getConfigRow(FIELDS_DATA_CATEGORY, fieldsDataKey(serviceName, module, moduleId), null);
        if (row == null) {
            return null;
        }
        Object value = row.get("PARAMVALUE");
        // Text starting with "{" is parsed as a JSON object; other values come back as stored, and
        // null as JSONObject.NULL.
        Object parsed = value == null ? JSONObject.NULL : value.toString().trim().startsWith("{") ? new JSONObject(value.toString()) : value;
        return new JSONObject().put("id", row.get("GLOBALCONFIGID")).put("value", parsed);
    }

    /** The data of every record of the module, by record id. */
    public JSONObject getFieldsData(String serviceName, String module) throws Exception {
        // An empty record id gives the module's prefix, e.g. "3:request:", which the loop cuts off
        // to leave each record id such as "42".
        String prefix = fieldsDataKey(serviceName, module, "");
        DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), FIELDS_DATA_CATEGORY, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), prefix, QueryConstants.STARTS_WITH)));
        JSONObject data = new JSONObject();
        Iterator rows = dobj.getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String moduleId = ((String) row.get("PARAMETER")).substring(prefix.length());
            Object value = row.get("PARAMVALUE");
            data.put(moduleId, value == null ? JSONObject.NULL : value.toString().trim().startsWith("{") ? new JSONObject(value.toString()) : value);
        }
        // null rather than an empty object when the module has no data.
        return data.length() == 0 ? null : data;
    }

    public void deleteFieldsData(Long fieldsDataId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), fieldsDataId, QueryConstants.EQUAL));
    }

    public void deleteFieldsData(Long serviceId, String module, String moduleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), FIELDS_DATA_CATEGORY, QueryConstants.EQUAL);
            // A negative service id removes the record's data under every service; any other id,
            // null included, matches one exact key.
            if (serviceId != null && serviceId < 0) {
                // every service's data of the record
                crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ":" + module + ":" + moduleId, QueryConstants.ENDS_WITH));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), fieldsDataKey(serviceId, module, moduleId), QueryConstants.EQUAL));
            }
            DataAccess.delete(crit);
        } catch (Exception e) {
            // Errors are logged, not thrown, so callers go on after a failed delete.
            logger.log(Level.SEVERE, "Exception while deleting the " + module + " data of " + moduleId, e);
        }
    }

    public void deleteFieldsData(String serviceName, String module, String moduleId) throws Exception {
        deleteFieldsData(getIntegrationServiceID(serviceName), module, moduleId);
    }

    /** Removes the data of the service whose value holds the key with the value given. */
    public void deleteFieldsDataByValue(String serviceName, String key, String value) {
        try {
            // The prefix "3:" limits the scan to service 3's rows across all modules.
            String prefix = getIntegrationServiceID(serviceName) + ":";
            DataObject dobj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), FIELDS_DATA_CATEGORY, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), prefix, QueryConstants.STARTS_WITH)));
            Iterator rows = dobj.getRows("GlobalConfig");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object stored = row.get("PARAMVALUE");
                // Only values kept as JSON object text are checked, and a row goes only when its
                // key reads exactly the given value.
                if (stored != null && stored.toString().trim().startsWith("{") && value.equals(new JSONObject(stored.toString()).optString(key, null))) {
                    // Rows are removed one by one by id while iterating the already fetched
                    // result.
                    deleteFieldsData(((Number) row.get("GLOBALCONFIGID")).longValue());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting the " + serviceName + " data with " + key + " " + value, e);
        }
    }
}
