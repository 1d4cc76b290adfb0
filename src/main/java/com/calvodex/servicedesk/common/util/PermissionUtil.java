/*
 * Looks up which project roles carry a named permission and which role a user holds in a project.
 * getRolesWithPermission joins Proj_RoleTOPermission to ProjectPermission on PERMISSIONID and
 * filters by permission name. checkRoleTOPermisson tests a role against that list, and
 * getUserProjectRole reads the role from an active ProjectMembers row. Each call runs a fresh
 * query through DataAccessUtil, and the class keeps no state besides its lazily created single
 * instance.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Project role permissions: which project roles carry a permission (Proj_RoleTOPermission to
 * ProjectPermission) and which role a user has in a project (ProjectMembers).
 */
public class PermissionUtil
{
    private static Logger logger = Logger.getLogger(PermissionUtil.class.getName());
    private static PermissionUtil permissionUtil = null;

    private PermissionUtil()
    {
    }

    /**
     * Synchronized so that threads calling this together on first use share one instance instead
     * of each creating its own.
     */
    public static synchronized PermissionUtil getInstance()
    {
        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil();
        }
        return permissionUtil;
    }

    // Ids of the project roles that carry the permission.
    public ArrayList getRolesWithPermission(String permissionName) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
        sq.addSelectColumn(Column.getColumn("Proj_RoleTOPermission", "*"));
        sq.addSelectColumn(Column.getColumn("ProjectPermission", "*"));
        // The inner join keeps only mappings whose permission row exists, and it brings in
        // PERMISSIONNAME for the criteria.
        sq.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[]{"PERMISSIONID"}, new String[]{"PERMISSIONID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"), permissionName, QueryConstants.EQUAL));
        DataObject roleDO = DataAccessUtil.getInstance().get(sq);
        ArrayList roleIds = new ArrayList();
        // Only the mapping rows are read, because the ProjectPermission rows fetched alongside
        // serve only the join's filter.
        Iterator rows = roleDO.getRows("Proj_RoleTOPermission");
        while (rows.hasNext()) {
            Object roleId = ((Row) rows.next()).get("ROLEID");
            // A role mapped more than once under the same permission name is kept once, so for
            // roles 4, 4 and 7 the result is [4, 7].
            if (!roleIds.contains(roleId)) {
                roleIds.add(roleId);
            }
        }
        return roleIds;
    }

    public boolean checkRoleTOPermisson(Long roleId, String permissionName) throws Exception
    {
        // A null role returns false without a query. Otherwise the role list is queried again on
        // every call, and the match uses equals against the values read from ROLEID.
        return roleId != null && getRolesWithPermission(permissionName).contains(roleId);
    }

    // The user's role in the project, or null when the user is not an active member.
    public Long getUserProjectRole(Long userId, Long projectId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL));
        // An inactive membership counts as no membership.
        criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject memberDO = DataAccessUtil.getInstance().get("ProjectMembers", criteria);
        if (memberDO.isEmpty()) {
            return null;
        }
        // Only the first matching row is read, and the cast requires PROJECTROLEID to come back as
        // a Long.
        return (Long) memberDO.getFirstValue("ProjectMembers", "PROJECTROLEID");
    }
}
