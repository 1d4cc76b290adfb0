/*
 * Narrows the criteria of dashboard request or task queries to what the current user's roles let
 * him see. applyRoleRestrictionForQuery returns an administrator's criteria unchanged. It adds a
 * group-or-owner condition for ViewQueueReq and an owner condition for ViewScopedReq, and joins
 * that condition to the given criteria with AND.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Scoping of the request queries behind dashboard widgets to what the user may see.
 */
public class DashBoardQueryUtil
{
    private static Logger logger = Logger.getLogger(DashBoardQueryUtil.class.getName());
    private static DashBoardQueryUtil instance = null;

    /**
     * Protected so that a subclass can extend this class, while getInstance here still returns the
     * base-class instance.
     */
    protected DashBoardQueryUtil()
    {
    }

    public static synchronized DashBoardQueryUtil getInstance()
    {
        if (instance == null) {
            instance = new DashBoardQueryUtil();
        }
        return instance;
    }

    /**
     * A technician who may view only the requests of his groups (ViewQueueReq) or only his own
     * (ViewScopedReq) gets the criteria narrowed to those requests.
     */
    public Criteria applyRoleRestrictionForQuery(Criteria criteria, boolean isTask) throws Exception
    {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (sdUtil.isUserContainsRole("SDAdmin")) {
            return criteria;
        }
        String table = isTask ? "TaskDetails" : "WorkOrderStates";
        String ownerColumn = isTask ? "OWNERID" : "OWNERID";
        // A request's group is read from WorkOrder_Queue.QUEUEID and a task's from
        // TaskDetails.GROUPID.
        String groupColumn = isTask ? "GROUPID" : "QUEUEID";
        Criteria restriction = null;
        if (sdUtil.isUserContainsRole("ViewQueueReq", userId)) {
            Hashtable queues = QueueUtil.getInstance().getQueuesOfTech(userId);
            // The queue ids are the map's keys; a technician in groups 3 and 5 gets group IN (3,
            // 5) OR owner = himself.
            restriction = new Criteria(Column.getColumn(isTask ? table : "WorkOrder_Queue", groupColumn), queues.keySet().toArray(), QueryConstants.IN);
            restriction = restriction.or(new Criteria(Column.getColumn(table, ownerColumn), userId, QueryConstants.EQUAL));
        } else if (sdUtil.isUserContainsRole("ViewScopedReq", userId)) {
            restriction = new Criteria(Column.getColumn(table, ownerColumn), userId, QueryConstants.EQUAL);
        }
        // A user with neither role keeps the criteria unchanged.
        if (restriction == null) {
            return criteria;
        }
        // A null criteria is replaced by the restriction alone.
        return criteria == null ? restriction : criteria.and(restriction);
    }
}
