package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminOperationalUtil {

    private static Logger logger = Logger.getLogger(AdminOperationalUtil.class.getName());


    private static AdminOperationalUtil instance = null;

    public static synchronized AdminOperationalUtil getInstance() {
        if (instance == null) {
            instance = new AdminOperationalUtil();
        }
        return instance;
    }

    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
    }

    // The SLAs that meet the criteria, with their escalations and criteria queries.
    public DataObject getSLADefintionDO(Object unused, Criteria criteria) throws Exception {
        DataObject slaDO = DataAccess.get("SLADefinition", criteria);
        java.util.Iterator rows = slaDO.getRows("SLADefinition");
        java.util.ArrayList ids = new java.util.ArrayList();
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("SLAID"));
        }
        if (!ids.isEmpty()) {
            for (String table : new String[]{"SLAEscalation", "SLA_SelectQuery", "OLADefinition"}) {
                slaDO.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, "SLAID"), ids.toArray(), QueryConstants.IN)));
            }
        }
        return slaDO;
    }

    public DataObject getHolidayDefDO(Object unused, Criteria criteria) throws Exception {
        return DataAccess.get("HolidayDefinition", criteria);
    }

    // The SLA of the name in the site (or of no site).
    public Long getSLAId(String slaName, Long siteId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        Row row = DataAccess.get("SLADefinition", criteria).getFirstRow("SLADefinition");
        return row == null ? null : (Long) row.get("SLAID");
    }

    // The configurations a site may take from another site (SiteConfigSettings.CONFIGID) that
    // are kept as copies in the referring sites: {name, configuration id, table, key column}.
    // The callers use 4 for groups and 5 for departments; holidays and SLAs take the next ids.
    private static final Object[][] COPIED_CONFIGS = {
        {"Holidays", Integer.valueOf(2), "HolidayDefinition", "HOLIDAYDEFINITIONID"},
        {"SLA", Integer.valueOf(3), "SLADefinition", "SLAID"}
    };

    // Tables whose rows belong to an SLA (copied with it).
    private static final String[] SLA_CHILD_TABLES = {"SLAEscalation", "SLA_SelectQuery", "OLADefinition"};

    private static Object[] config(String type) {
        for (Object[] config : COPIED_CONFIGS) {
            if (config[0].equals(type)) {
                return config;
            }
        }
        return null;
    }

    // The sites that take the configuration of the type from the default site.
    private ArrayList getReferringSites(String type) throws Exception {
        ArrayList sites = new ArrayList();
        Object[] config = config(type);
        if (config == null) {
            return sites;
        }
        Long defaultSite = ServiceDeskUtil.getInstance().getDefaultSiteId();
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), config[1], QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), defaultSite, QueryConstants.EQUAL));
        Iterator rows = DataAccess.get("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            Object site = ((Row) rows.next()).get("SITEID");
            if (site != null && !site.equals(defaultSite) && !sites.contains(site)) {
                sites.add(site);
            }
        }
        return sites;
    }

    // A copy of each configuration row of the data object (of the type) for every site that
    // takes the type from the default site; an SLA's escalations, criteria and group settings go
    // with it. The criteria name the configuration (its name or date).
    public void addConfigToReferedSites(DataObject configDO, String type, Criteria criteria) throws Exception {
        Object[] config = config(type);
        if (config == null || configDO == null || !configDO.containsTable((String) config[2])) {
            return;
        }
        String table = (String) config[2];
        String key = (String) config[3];
        ArrayList sites = getReferringSites(type);
        if (sites.isEmpty()) {
            return;
        }
        DataObject copies = DataAccess.constructDataObject();
        Iterator rows = configDO.getRows(table);
        while (rows.hasNext()) {
            Row original = (Row) rows.next();
            if (original.get("SITEID") != null) {
                continue;
            }
            for (Object site : sites) {
                Row copy = copyRow(original, table, key);
                copy.set("SITEID", site);
                copies.addRow(copy);
                if ("SLA".equals(type)) {
                    for (String child : SLA_CHILD_TABLES) {
                        if (!configDO.containsTable(child)) {
                            continue;
                        }
                        Iterator childRows = configDO.getRows(child, new Criteria(Column.getColumn(child, key), original.get(key), QueryConstants.EQUAL));
                        while (childRows.hasNext()) {
                            Row childRow = (Row) childRows.next();
                            Row childCopy = copyRow(childRow, child, "SLAEscalation".equals(child) ? "ESCALATIONID" : null);
                            childCopy.set(key, copy.get(key));
                            if (childCopy.hasColumn("SITEID") && childRow.get("SITEID") == null) {
                                childCopy.set("SITEID", site);
                            }
                            copies.addRow(childCopy);
                        }
                    }
                }
            }
        }
        if (!copies.isEmpty()) {
            DataAccess.add(copies);
        }
        logger.log(Level.INFO, "{0} configuration copied to the referring sites {1}", new Object[]{type, sites});
    }

    // A new row of the table with the values of the row, but its own generated key.
    private static Row copyRow(Row original, String table, String generatedKey) {
        Row copy = new Row(table);
        for (Object colObj : original.getColumns()) {
            String column = String.valueOf(colObj);
            if (generatedKey != null && column.equalsIgnoreCase(generatedKey)) {
                continue;
            }
            copy.set(column, original.get(column));
        }
        return copy;
    }

    // The copies (rows meeting the criteria) the referring sites hold of a configuration of the
    // type are deleted.
    public void deleteReferingSiteConfigs(Criteria criteria, String type) throws Exception {
        Object[] config = config(type);
        if (config == null) {
            return;
        }
        ArrayList sites = getReferringSites(type);
        if (sites.isEmpty()) {
            return;
        }
        String table = (String) config[2];
        DataAccess.delete(criteria.and(new Criteria(Column.getColumn(table, "SITEID"), sites.toArray(), QueryConstants.IN)));
    }

    // The configuration (as it was before the edit: oldDO, named by oldCriteria) changed: the
    // referring sites' copies of it are replaced by copies of it as it is now (newCriteria).
    public void updateReferredSitesSettings(DataObject oldDO, String type, Criteria newCriteria, Criteria oldCriteria, SelectQueryImpl unusedQuery) throws Exception {
        Object[] config = config(type);
        if (config == null) {
            return;
        }
        deleteReferingSiteConfigs(oldCriteria, type);
        String table = (String) config[2];
        Criteria current = newCriteria.and(new Criteria(Column.getColumn(table, "SITEID"), null, QueryConstants.EQUAL));
        DataObject currentDO = "SLA".equals(type) ? getSLADefintionDO(null, current) : DataAccess.get(table, current);
        addConfigToReferedSites(currentDO, type, newCriteria);
    }
}
