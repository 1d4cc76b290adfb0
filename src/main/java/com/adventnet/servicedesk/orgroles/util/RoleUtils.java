/*
 * Looks up organisation roles and the users holding them by querying OrgRoles, SiteDefinition,
 * OrgRoleUserMapping and QueueRoleToUserMapping through DataAccess. Each query uses equality
 * criteria built by eq, joined with and() when two columns must match. The three role lookups
 * share getOrgRole, and a role with no ASSOCIATED_ENTITY is reported as held for "ORG". Missing
 * rows give null, "ORG" or an empty JSON value rather than an exception, while failures of the
 * data layer propagate to the caller.
 */
package com.adventnet.servicedesk.orgroles.util;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.logging.Logger;

public class RoleUtils {

    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());


    private static RoleUtils instance = null;

    public static synchronized RoleUtils getInstance() {
        if (instance == null) {
            instance = new RoleUtils();
        }
        return instance;
    }

    /**
     * Builds a single-column equality criterion; callers combine two of these with and() for
     * lookups on two columns.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Returns the first matching OrgRoles row, or null when no role has the id; every caller
     * checks for null before reading columns.
     */
    private Row getOrgRole(Long orgRoleId) throws Exception {
        return DataAccess.get("OrgRoles", eq("OrgRoles", "ORGROLEID", orgRoleId)).getFirstRow("OrgRoles");
    }

    // The role: its id, name and the kind of entity it is held for (ORG, SITE, REGION, DEPARTMENT, GROUP).
    public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
        Row role = getOrgRole(orgRoleId);
        JSONObject details = new JSONObject();
        // An unknown role yields an empty JSON object rather than null.
        if (role != null) {
            details.put("id", role.get("ORGROLEID"));
            details.put("name", role.get("ORGROLENAME"));
            details.put("associated_entity", role.get("ASSOCIATED_ENTITY") == null ? "ORG" : role.get("ASSOCIATED_ENTITY"));
        }
        return details;
    }

    /**
     * Falls back to "ORG" both when the role is unknown and when its entity is unset, so the
     * result is never null.
     */
    public String getEntityName(Long orgRoleId) throws Exception {
        Row role = getOrgRole(orgRoleId);
        return role == null || role.get("ASSOCIATED_ENTITY") == null ? "ORG" : (String) role.get("ASSOCIATED_ENTITY");
    }

    public String getRoleDisplayNameFromId(Long orgRoleId) throws Exception {
        Row role = getOrgRole(orgRoleId);
        // Null for an unknown role, unlike getEntityName which substitutes a default.
        return role == null ? null : (String) role.get("ORGROLENAME");
    }

    public Long getRegionIdFromSite(Long siteId) throws Exception {
        Row site = DataAccess.get("SiteDefinition", eq("SiteDefinition", "SITEID", siteId)).getFirstRow("SiteDefinition");
        // Null when no site has the id; the cast assumes REGIONID holds a Long.
        return site == null ? null : (Long) site.get("REGIONID");
    }

    // The users holding the role for the entity (the organisation when there is no entity):
    // [{"user": {"id", "name"}}].
    public JSONArray getAssociationDetails(Long entityId, Long orgRoleId, Object unused) throws Exception {
        // A mapping row counts only when both its role and its entity match.
        Criteria criteria = eq("OrgRoleUserMapping", "ORGROLEID", orgRoleId);
        criteria = criteria.and(eq("OrgRoleUserMapping", "ENTITYID", entityId));
        JSONArray associations = new JSONArray();
        Iterator rows = DataAccess.get("OrgRoleUserMapping", criteria).getRows("OrgRoleUserMapping");
        while (rows.hasNext()) {
            // Each mapping row becomes one entry, with the name looked up per user through
            // ServiceDeskUtil, so a role held by three users gives three entries and repeated rows
            // are not merged.
            Long userId = (Long) ((Row) rows.next()).get("USERID");
            associations.put(new JSONObject().put("user", new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId))));
        }
        return associations;
    }

    // The user holding the role in the group.
    public Long getAssignedUserForRole(Long queueId, Long orgRoleId) throws Exception {
        // Takes the first row matching both the queue and the role; null when the role has no user
        // in that queue.
        Row row = DataAccess.get("QueueRoleToUserMapping", eq("QueueRoleToUserMapping", "QUEUEID", queueId).and(eq("QueueRoleToUserMapping", "ORGROLEID", orgRoleId))).getFirstRow("QueueRoleToUserMapping");
        return row == null ? null : (Long) row.get("USERID");
    }
}
