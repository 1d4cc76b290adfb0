// Stand-in for the outside multi-helpdesk framework's users: the current user and who belongs to a portal (active PortalUsers, PortalTechnicians).
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHUsers {

    private static Logger logger = Logger.getLogger(MDHUsers.class.getName());

    private static MDHUsers users = new MDHUsers();

    public static MDHUsers getInstance() {
        return users;
    }

    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    public boolean isPortalUser(Long userId) throws Exception {
        return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
    }

    public boolean isPortalUser(Long userId, Long helpdeskId) throws Exception {
        return isActiveIn(userId, helpdeskId, false);
    }

    public boolean isPortalTechnician(Long userId) throws Exception {
        return isActiveIn(userId, MDHThreadLocal.getHelpdesk(), true);
    }

    // Membership is read from the database on each call, so no cached entry can go stale.
    public void removeFromUserCache(String cacheName, String tableName, String[] userIds, Long helpdeskId) {
        logger.log(Level.FINE, "{0}: users {1} of portal {2} left {3}", new Object[]{cacheName, Arrays.toString(userIds), helpdeskId, tableName});
    }

    private boolean isActiveIn(Long userId, Long helpdeskId, boolean asTechnician) throws Exception {
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        if (asTechnician) {
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        }
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0)));
        Long current = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
        } finally {
            MDHThreadLocal.setHelpdeskId(current);
        }
        return !DataAccess.get(query).isEmpty();
    }
}
