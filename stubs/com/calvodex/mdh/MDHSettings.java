// Stand-in for the outside multi-helpdesk framework's settings: the portals (HelpDeskDetails rows), the current portal's scope and data read across portals.
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {

    private static Logger logger = Logger.getLogger(MDHSettings.class.getName());

    private static MDHSettings settings = new MDHSettings();

    private static final String HELPDESK_COLUMN = "HELPDESKID";

    // The framework's portal states, as held in HelpDeskDetails.STATUSID.
    private static final Map<String, Long> PORTAL_STATUSES = new HashMap<String, Long>();
    static {
        PORTAL_STATUSES.put("Active", 1L);
        PORTAL_STATUSES.put("Retired", 2L);
        PORTAL_STATUSES.put("LicenseExpired", 3L);
    }

    public static MDHSettings getInstance() {
        return settings;
    }

    // The HelpDeskDetails rows by portal id, in id order.
    private TreeMap<Long, Row> getPortals() {
        TreeMap<Long, Row> portals = new TreeMap<Long, Row>();
        DataObject portalDO;
        try {
            portalDO = DataAccess.get("HelpDeskDetails", (Criteria) null);
        } catch (DataAccessException e) {
            throw new IllegalStateException("Portals could not be read", e);
        }
        Iterator it = portalDO.getRows("HelpDeskDetails");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            portals.put((Long) row.get("ID"), row);
        }
        return portals;
    }

    private Row getPortal(Long helpdeskId) {
        return helpdeskId != null ? getPortals().get(helpdeskId) : null;
    }

    private Long getCurrentHelpdeskId() {
        Long current = MDHThreadLocal.getHelpdesk();
        return current != null ? current : getDefaultHelpdeskId();
    }

    // The default portal is the first one created.
    public Long getDefaultHelpdeskId() {
        TreeMap<Long, Row> portals = getPortals();
        return portals.isEmpty() ? null : portals.firstKey();
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        Long id = helpdeskId != null ? helpdeskId : getCurrentHelpdeskId();
        return id != null && id.equals(getDefaultHelpdeskId());
    }

    // More than one portal is set up.
    public boolean isMDHSetup() {
        return getPortals().size() > 1;
    }

    public boolean isITHelpdesk() {
        return isDefaultHelpdesk(null) || "it".equalsIgnoreCase(getPortalShortNameForHelpdesk());
    }

    public CustomMap<Long, String> getHelpdeskDetails() {
        CustomMap<Long, String> details = new CustomMap<Long, String>();
        for (Map.Entry<Long, Row> portal : getPortals().entrySet()) {
            details.put(portal.getKey(), (String) portal.getValue().get("DISPLAYNAME"));
        }
        return details;
    }

    public String getHelpdeskName(Long helpdeskId) {
        Row portal = getPortal(helpdeskId);
        return portal != null ? (String) portal.get("DISPLAYNAME") : null;
    }

    // The name shown for a portal whose details the user may not read: its short name.
    public String getRestrictedHelpdeskName(Long helpdeskId) {
        Row portal = getPortal(helpdeskId);
        return portal != null ? (String) portal.get("NAME") : null;
    }

    public String getPortalShortNameForHelpdesk() {
        Row portal = getPortal(getCurrentHelpdeskId());
        return portal != null ? (String) portal.get("NAME") : null;
    }

    public Long getPortalStatusId(String statusName) {
        return PORTAL_STATUSES.get(statusName);
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        Row portal = getPortal(helpdeskId);
        if (portal == null) {
            return false;
        }
        Object status = portal.get("STATUSID");
        return status != null && (status.equals(getPortalStatusId("Retired")) || status.equals(getPortalStatusId("LicenseExpired")));
    }

    // Data of a retired or licence-expired portal is read-only.
    public boolean canAllowHelpdeskDBOperations() {
        return !isRetiredOrLicenseExpiredHelpdesk(getCurrentHelpdeskId());
    }

    // Ids are not split into ranges by portal here: every portal's range is all ids, and an id
    // belongs to the default portal.
    public Map<Long, Long> getAllowedRange() {
        Map<Long, Long> range = new LinkedHashMap<Long, Long>();
        range.put(1L, Long.MAX_VALUE);
        return range;
    }

    public Long getHelpdeskId(Long entityId) {
        return getDefaultHelpdeskId();
    }

    // Tables are shared by all portals, so a table's name is the same in each.
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    // A view's name within the current portal: the default portal keeps the plain name.
    public String getPortalViewName(String viewName) {
        return isDefaultHelpdesk(null) ? viewName : viewName + "_" + getCurrentHelpdeskId();
    }

    // Limits each table of the query that has a HELPDESKID column to the current portal's rows (and
    // rows of no portal).
    public void updateHelpdeskCriteria(SelectQuery query) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId == null) {
            return;
        }
        Criteria criteria = query.getCriteria();
        for (Object item : query.getTableList()) {
            Table table = (Table) item;
            if (hasColumn(table.getTableName(), HELPDESK_COLUMN)) {
                String alias = table.getTableAlias() != null ? table.getTableAlias() : table.getTableName();
                Criteria portal = new Criteria(Column.getColumn(alias, HELPDESK_COLUMN), helpdeskId, 0)
                        .or(new Criteria(Column.getColumn(alias, HELPDESK_COLUMN), (Object) null, 0));
                criteria = criteria == null ? portal : criteria.and(portal);
            }
        }
        query.setCriteria(criteria);
    }

    // Reads across every portal: no portal criteria are added.
    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public void updateAllHelpdeskData(UpdateQuery updateQuery) throws Exception {
        DataAccess.update(updateQuery);
    }

    // Criteria on the user id column of the given table for the active users of the current portal.
    public Criteria getUserCriteria(String tableName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        updateHelpdeskCriteria(query);
        List<Long> userIds = new ArrayList<Long>();
        Iterator it = DataAccess.get(query).getRows("PortalUsers");
        while (it.hasNext()) {
            userIds.add((Long) ((Row) it.next()).get("USERID"));
        }
        String userColumn = hasColumn(tableName, "USER_ID") ? "USER_ID" : "USERID";
        return new Criteria(Column.getColumn(tableName, userColumn), userIds.toArray(new Long[0]), 8);
    }

    public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0));
        return !getAllHelpdeskData(query).isEmpty();
    }

    // Tables with a CREATEDTIME column the framework fills when a row is added, with that column.
    public Map<String, String> getAutoPopulateDateColumnDetails() throws Exception {
        Map<String, String> tables = new LinkedHashMap<String, String>();
        for (Object item : MetaDataUtil.getTableDefinitions()) {
            String tableName = ((TableDefinition) item).getTableName();
            if (hasColumn(tableName, "CREATEDTIME")) {
                tables.put(tableName, "CREATEDTIME");
            }
        }
        return Collections.unmodifiableMap(tables);
    }

    // Forgets the portal a user opens by default (the DEFAULT-PORTAL preference of the user's accounts).
    public void removeUserDefaultPortal(Long userId) throws Exception {
        DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        Iterator logins = loginDO.getRows("AaaLogin");
        List<Object> loginIds = new ArrayList<Object>();
        while (logins.hasNext()) {
            loginIds.add(((Row) logins.next()).get("LOGIN_ID"));
        }
        if (loginIds.isEmpty()) {
            return;
        }
        DataObject accountDO = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginIds.toArray(), 8));
        Iterator accounts = accountDO.getRows("AaaAccount");
        while (accounts.hasNext()) {
            Object accountId = ((Row) accounts.next()).get("ACCOUNT_ID");
            Criteria pref = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountId, 0)
                    .and(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), "DEFAULT-PORTAL", 0));
            DataAccess.delete(pref);
        }
        logger.log(Level.FINE, "Default portal removed for user {0}", userId);
    }

    private static boolean hasColumn(String tableName, String columnName) {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (definition != null) {
            for (String name : definition.getColumnNames()) {
                if (name.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
