/*
 * Maps organisational role ids to the user who fills each role for a given user. It loads the
 * requested OrgRoles rows and the user's SDUser row in two reads. Only a role named "Reporting
 * To", ignoring case, is resolved, and it resolves to the user's REPORTINGTO value.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Resolves the approvers of approvals given by organisational role.
 */
public class ApprovalListener {

    private static Logger logger = Logger.getLogger(ApprovalListener.class.getName());

    private static ApprovalListener instance = null;

    public static synchronized ApprovalListener getInstance() {
        if (instance == null) {
            instance = new ApprovalListener();
        }
        return instance;
    }

    /**
     * The user holding each organisational role for the user (and group): the "Reporting To"
     * role resolves to the user's manager; a role no user holds is left out.
     */
    public HashMap getUserIdforOrgRole(List<Long> orgRoleIds, Long userId, Long queueId) throws Exception {
        HashMap<Long, Long> roleVsUser = new HashMap<Long, Long>();
        // A null role list or null user yields an empty map rather than an error.
        if (orgRoleIds == null || userId == null) {
            return roleVsUser;
        }
        DataObject roles = DataAccess.get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleIds.toArray(), QueryConstants.IN));
        DataObject user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        // With no SDUser row for the id, manager stays null and no role gets an entry.
        Object manager = user.containsTable("SDUser") ? user.getFirstValue("SDUser", "REPORTINGTO") : null;
        for (Long roleId : orgRoleIds) {
            // Looks the role up in the rows already loaded; an id with no OrgRoles row gives null
            // and is skipped. For example, ids [3, 7] with only 3 named "Reporting To" and
            // REPORTINGTO 42 give {3=42}.
            Row role = roles.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL));
            if (role != null && manager != null && "Reporting To".equalsIgnoreCase((String) role.get("ORGROLENAME"))) {
                // Goes through Number because the stored column value may be any numeric type.
                roleVsUser.put(roleId, ((Number) manager).longValue());
            }
        }
        return roleVsUser;
    }
}
