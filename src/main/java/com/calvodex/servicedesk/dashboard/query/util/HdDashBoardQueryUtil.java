package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Dashboard scoping for the help desk: the site chosen on the dashboard (or the technician's
 * sites), the support groups the user picked for the dashboard, and requester scoping.
 */
public class HdDashBoardQueryUtil extends DashBoardQueryUtil
{
    private static Logger logger = Logger.getLogger(HdDashBoardQueryUtil.class.getName());
    private static HdDashBoardQueryUtil instance = null;

    private HdDashBoardQueryUtil()
    {
    }

    public static synchronized HdDashBoardQueryUtil getInstance()
    {
        if (instance == null) {
            instance = new HdDashBoardQueryUtil();
        }
        return instance;
    }

    /**
     * The site chosen on the dashboard ("siteId" parameter, or the DASHBOARD-SITE preference);
     * with none chosen, a technician who is not an administrator sees his own sites. Null for no
     * restriction.
     */
    public Criteria getDashBoardSiteCriteria(String tableAlias, String column, HttpServletRequest request) throws Exception
    {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        String siteId = request == null ? null : request.getParameter("siteId");
        if (siteId == null) {
            siteId = sdUtil.getUserPreference(userId, "DASHBOARD-SITE");
        }
        if (siteId != null && !"".equals(siteId) && !"-1".equals(siteId) && !"all".equalsIgnoreCase(siteId)) {
            return new Criteria(Column.getColumn(tableAlias, column), Long.valueOf(siteId), QueryConstants.EQUAL);
        }
        if (sdUtil.isUserContainsRole("SDAdmin")) {
            return null;
        }
        Map sites = HdServiceDeskUtil.getInstance().getTechnicianSites(userId);
        if (sites == null || sites.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn(tableAlias, column), sites.keySet().toArray(), QueryConstants.IN);
    }

    // A requester sees only the requests he raised; null for technicians.
    public Criteria getRequesterScopedWorkOrderCriteria(boolean isArchived) throws Exception
    {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (sdUtil.isTechnician()) {
            return null;
        }
        return new Criteria(Column.getColumn(isArchived ? "ArchiveWorkOrder" : "WorkOrder", "REQUESTERID"), sdUtil.getUserId(), QueryConstants.EQUAL);
    }

    // The groups picked for the dashboard (DASHBOARD-QUEUEIDS preference, "<prefix>:<ids>}").
    private List<Long> getDashboardQueueIds() throws Exception
    {
        List<Long> queueIds = new ArrayList<Long>();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String queuePref = sdUtil.getUserPreference(sdUtil.getUserId(), "DASHBOARD-QUEUEIDS");
        if (queuePref == null || queuePref.length() < 2) {
            return queueIds;
        }
        String ids = queuePref.substring(queuePref.indexOf(":") + 1, queuePref.length() - 1);
        for (String id : ids.split(",")) {
            if (!"".equals(id.trim())) {
                queueIds.add(Long.valueOf(id.trim()));
            }
        }
        return queueIds;
    }

    public Criteria getSupportGroupCritForSQL(boolean isArchived) throws Exception
    {
        List<Long> queueIds = getDashboardQueueIds();
        return queueIds.isEmpty() ? null : new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueIds.toArray(), QueryConstants.IN);
    }

    // The given groups (names, as the widgets pass them; a null name, from an unknown group id,
    // matches no group); without any, the groups picked for the dashboard.
    public Criteria getSupportGroupCritForSQL(boolean isArchived, ArrayList queueNames, String siteId) throws Exception
    {
        if (queueNames == null || queueNames.isEmpty()) {
            return getSupportGroupCritForSQL(isArchived);
        }
        List<Long> ids = new ArrayList<Long>();
        ids.add(-1L);
        for (Map.Entry<?, ?> queue : ((Map<?, ?>) com.adventnet.servicedesk.util.QueueUtil.getInstance().getAllQueues()).entrySet()) {
            if (queueNames.contains(queue.getValue())) {
                ids.add(Long.valueOf(queue.getKey().toString()));
            }
        }
        return new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), ids.toArray(), QueryConstants.IN);
    }

    // Narrows a request query to the dashboard's groups, joining the request's group table.
    public void applySupportGroupCriteria(SelectQueryImpl sq, HttpServletRequest request, boolean isDashboard, boolean addJoin) throws Exception
    {
        if (!isDashboard) {
            return;
        }
        Criteria queueCriteria = getSupportGroupCritForSQL(false);
        if (queueCriteria == null) {
            return;
        }
        if (addJoin && !sq.getTableList().contains(com.adventnet.ds.query.Table.getTable("WorkOrder_Queue"))) {
            sq.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        }
        Criteria criteria = sq.getCriteria();
        sq.setCriteria(criteria == null ? queueCriteria : criteria.and(queueCriteria));
    }

    // Narrows a task query to the dashboard's groups.
    public Criteria getSupportGroupCriteriaForTask(SelectQueryImpl sq, Criteria criteria, boolean isDashboard) throws Exception
    {
        List<Long> queueIds = getDashboardQueueIds();
        if (!isDashboard || queueIds.isEmpty()) {
            return criteria;
        }
        Criteria groupCriteria = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), queueIds.toArray(), QueryConstants.IN);
        return criteria == null ? groupCriteria : criteria.and(groupCriteria);
    }
}
