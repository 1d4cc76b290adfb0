/*
 * Reads the migration settings from the OPTOOD global configuration group into a new
 * OPtoODCoreConfig on each call, with nothing cached, so a changed setting is seen on the next
 * call. It also fetches the per-entity state rows of OPToODEntityDetails for a list of entity
 * names.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * The migration's settings (OPTOOD global configuration) and the state of each entity's migration
 * (OPToODEntityDetails: ENTITY_NAME, STATUS, TOTAL_COUNT).
 */
public class EntityMetaDataHandler {

    private static Logger logger = Logger.getLogger(EntityMetaDataHandler.class.getName());

    private static EntityMetaDataHandler instance = null;

    public static synchronized EntityMetaDataHandler getInstance() {
        if (instance == null) {
            instance = new EntityMetaDataHandler();
        }
        return instance;
    }

    public static OPtoODCoreConfig getCoreConfig() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        OPtoODCoreConfig coreConfig = new OPtoODCoreConfig();
        // Text settings are copied as read, so a missing one stays null in the config.
        coreConfig.setCloudDataCenter(config.getGlobalConfigValue("CLOUD_DATA_CENTER", "OPTOOD"));
        coreConfig.setCloudPortalName(config.getGlobalConfigValue("CLOUD_PORTAL_NAME", "OPTOOD"));
        coreConfig.setCredentialID(config.getGlobalConfigValue("CREDENTIAL_ID", "OPTOOD"));
        // The user the records are read as.
        coreConfig.setUserID(config.getGlobalConfigValue("USER_ID", "OPTOOD"));
        String start = config.getGlobalConfigValue("BOUNDARY_START", "OPTOOD");
        String end = config.getGlobalConfigValue("BOUNDARY_END", "OPTOOD");
        // A blank or missing start becomes 0 because the field is a primitive long. Surrounding
        // spaces are trimmed, so " 1700 " gives 1700, and non-numeric text such as "abc" throws
        // NumberFormatException.
        coreConfig.setBoundryToStart(start == null || start.trim().isEmpty() ? 0L : Long.parseLong(start.trim()));
        // A blank or missing end stays null, since this field is a boxed Long.
        coreConfig.setBoundryToEnd(end == null || end.trim().isEmpty() ? null : Long.valueOf(end.trim()));
        return coreConfig;
    }

    /** The migration state rows of the entities named. */
    public DataObject getEntityDO(ArrayList<String> entityNames) throws Exception {
        if (entityNames == null || entityNames.isEmpty()) {
            // An empty or null name list gets an empty DataObject without a query.
            return DataAccess.constructDataObject();
        }
        // Names with no stored row simply return nothing.
        return DataAccess.get("OPToODEntityDetails", new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), entityNames.toArray(), QueryConstants.IN));
    }
}
