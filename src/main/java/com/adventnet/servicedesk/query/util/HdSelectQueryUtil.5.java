package com.adventnet.servicedesk.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());
    

    /**
     * Sites of the currently logged-in user.
     */
    protected Map getUserSites() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());    	
    }
    /**
     * This is the method to get criteria based on siteId
     * @param siteId
     * @param isAdmin
     * @return Criteria
     * @throws Exception
     */
    public Criteria getSiteCriteriaForReport(String siteId, boolean isAdmin) throws Exception {
        Criteria siteCriteria = null;
        List tempValue = new ArrayList();

        if (siteId != null && ((siteId != null && !siteId.equals("null"))) && !"".equals(siteId)) {
            //Request belongs to site and Not associated with any sites
            if (siteId != null && siteId.equals("-1")) {
                // A null value with this criteria matches requests whose SITEID is not set.
                siteCriteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
            }//Request belongs to site and Requests which are associated with logged in users site
            else if (siteId != null && siteId.equals("-2")) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                //chk if access is scoped for the user and for the selected site alone
                boolean isAccessScoped = ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId);
                // Users with a scoped or queue role get no per-user site criteria here; their
                // scoping comes from the role restriction applied below instead.
                if (!isAccessScoped) { //No I18N
                    siteCriteria = getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
                }
            }//All sites and Requests which are associated with all sites
            else if (siteId != null && siteId.equals("0")) {
                siteCriteria = null;
            }//Request belongs to site and Requests which are associated for the particular site selected in report
            else {
                // Any other value is taken as a single site id and compared directly.
                siteCriteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
            }
        } else {//if site criteria selected for administrator or for technician
            if (!isAdmin && ServiceDeskUtil.getInstance().isRestrictedAccess()) { //No I18N
                siteId = "-2";
            } else {
                siteId = "0";
            }
        }
        // For non-admins holding a scoped or queue role, the role restriction is merged into
        // whatever site criteria was built, including a null one.
        if (!isAdmin && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", ServiceDeskUtil.getInstance().getUserId()) ||
                ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", ServiceDeskUtil.getInstance().getUserId()))) {
            siteCriteria = HdDashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(siteCriteria, false);
        }
        return siteCriteria;
    }

    /**
     * @param type pass the query columns groupby
     * @param accountID
     * @param siteId site selected for the report
     * @return SQL String
     * @throws Exception
     */
    public String getSQLStringForReportType(String type, Long accountID, String siteId, boolean isAdmin) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        
        // Requesters are scoped to their own work orders instead of by site selection, so siteId
        // and isAdmin are ignored for them.
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        Criteria siteCriteria = null;
        if (!isRequester){
            siteCriteria = getSiteCriteriaForReport(siteId,isAdmin);
        }else{
            siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        }
        Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        // Requester scoping replaces the site scoping: once it applies, siteCriteria is dropped,
        // and the requester criteria are ANDed with the support-group criteria when both exist.
        if(requesterScopedCrit != null && dashboardQueueCrit != null){
            dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            siteCriteria = null;//siteCriteria here is for role based site based scoping
        }else if(requesterScopedCrit != null){
            dashboardQueueCrit = requesterScopedCrit;
            siteCriteria = null;//siteCriteria here is for role based site based scoping
        }
        // The CASE has a single WHEN yielding 1 and no ELSE, so unmatched rows give NULL and COUNT
        // skips them. For example, a group with 3 "Open" rows and 2 "Onhold" rows gets OpenReq 3
        // and OnHold 2.
        CaseExpression open_Expr = new CaseExpression("OpenReq");
        Criteria open_Crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
        open_Expr.addWhen(open_Crit, 1);
        Column open_Column = Column.createFunction("COUNT", new Object[]{open_Expr});
        open_Column.setColumnName("STATUSID");
        open_Column.setType(1);
        open_Column.setColumnAlias("OpenReq");
        open_Column.setTableAlias("WORKORDERSTATES");

        CaseExpression onhold_Expr = new CaseExpression("OnHold");
        Criteria onhold_Crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Onhold", 0);
        onhold_Expr.addWhen(onhold_Crit, 1);
        Column onhold_Column = Column.createFunction("COUNT", new Object[]{onhold_Expr});
        onhold_Column.setColumnName("STATUSID");
        onhold_Column.setType(1);
        onhold_Column.setColumnAlias("OnHold");
        onhold_Column.setTableAlias("WORKORDERSTATES");


        // Counts a request as overdue only while its status is still pending, so an overdue flag
        // left on a closed request is not counted.
        CaseExpression overdue_Expr = new CaseExpression("OVERDUE");
        Criteria overdue_Crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
        overdue_Crit = overdue_Crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));
        overdue_Expr.addWhen(overdue_Crit, 1);
        Column overdue_Column = Column.createFunction("COUNT", new Object[]{overdue_Expr});
        overdue_Column.setColumnName("ISOVERDUE");
        overdue_Column.setType(1);
        overdue_Column.setColumnAlias("OVERDUE");
        overdue_Column.setTableAlias("WORKORDERSTATES");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        // The count columns are built before the query so every grouping branch below can reuse
        // the same three aggregate columns.
        sql.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sql.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        cri = cri.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 1));
        // Each branch selects the display name and its id and groups by both, so two entries with
        // the same name stay separate rows.
        if ("AaaUser".equals(type)) {
            Column firstNameCol = new Column("AaaUser", "FIRST_NAME"); // No I18N
            sql.addSelectColumn(firstNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column ownerIdCol = new Column("WorkOrderStates", "OWNERID"); // No I18N
            sql.addSelectColumn(ownerIdCol);
            Join join = new Join("WorkOrderStates", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(firstNameCol);
            sql.addGroupByColumn(ownerIdCol);
        } else if ("CategoryDefinition".equals(type)) {
            Column categoryNameCol = new Column("CategoryDefinition", "CATEGORYNAME"); // No I18N
            sql.addSelectColumn(categoryNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column categoryIdCol = new Column("WorkOrderStates", "CATEGORYID"); // No I18N
            sql.addSelectColumn(categoryIdCol);
            Join join = new Join("WorkOrderStates", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(categoryNameCol);
            sql.addGroupByColumn(categoryIdCol);
        } else if ("LevelDefinition".equals(type)) {
            Column levelNameCol = new Column("LevelDefinition", "LEVELNAME"); // No I18N
            sql.addSelectColumn(levelNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column levelIdCol = new Column("WorkOrderStates", "LEVELID"); // No I18N
            sql.addSelectColumn(levelIdCol);
            Join join = new Join("WorkOrderStates", "LevelDefinition", new String[]{"LEVELID"}, new String[]{"LEVELID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(levelNameCol);
            sql.addGroupByColumn(levelIdCol);
        } else if ("PriorityDefinition".equals(type)) {
            Column priorityNameCol = new Column("PriorityDefinition", "PRIORITYNAME"); // No I18N
            sql.addSelectColumn(priorityNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column prorityIdCol = new Column("WorkOrderStates", "PRIORITYID"); // No I18N
            sql.addSelectColumn(prorityIdCol);
            Join join = new Join("WorkOrderStates", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(priorityNameCol);
            sql.addGroupByColumn(prorityIdCol);
        } else if ("ModeDefinition".equals(type)) {
            Column modeNameCol = new Column("ModeDefinition", "MODENAME"); // No I18N
            sql.addSelectColumn(modeNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column modeIdCol = new Column("WorkOrder", "MODEID"); // No I18N
            sql.addSelectColumn(modeIdCol);
            Join join = new Join("WorkOrder", "ModeDefinition", new String[]{"MODEID"}, new String[]{"MODEID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(modeNameCol);
            sql.addGroupByColumn(modeIdCol);
        } else if ("ServiceDefinition".equals(type)) {
            Column serviceNameCol = new Column("ServiceDefinition", "NAME"); // No I18N
            sql.addSelectColumn(serviceNameCol);
            sql.addSelectColumn(open_Column);
            sql.addSelectColumn(onhold_Column);
            sql.addSelectColumn(overdue_Column);
            Column serviceIdCol = new Column("WorkOrder", "SERVICEID"); // No I18N
            sql.addSelectColumn(serviceIdCol);
            Join join = new Join("WorkOrder", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1); // No I18N
            sql.addJoin(join);
            sql.addGroupByColumn(serviceNameCol);
            sql.addGroupByColumn(serviceIdCol);
        }
        // Results are ordered by the open-request count.
        sql.addSortColumn(new SortColumn(open_Column, false));
        if (siteCriteria != null) {
            cri = cri.and(siteCriteria);
        }
        if(dashboardQueueCrit != null)//No I18N
        {
            cri = cri.and(dashboardQueueCrit);
        }

        sql.setCriteria(cri);
        // Subclass hook runs before the helpdesk settings and SQL generation, so its changes are
        // included in both.
        modifyDashBoardSQLForRequest(sql);
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        String sq = RelationalAPI.getInstance().getSelectSQL(sql);
        return sq;
    }

    /**
     * Does nothing here; subclasses override it to adjust the dashboard query.
     */
    public void modifyDashBoardSQLForRequest(SelectQuery sql) throws Exception {
    }

    /**
     * Gets the statuses of the given statusType (all statuses when statusType is null),
     * cached per type.
     * @param statusType
     * @return HashMap status id and status name.
     * @throws exception
     */
    public static HashMap getStatusByType(String statusType) throws Exception {
    	
    	List tableNames = new ArrayList();
    	tableNames.add("StatusDefinition");
        HashMap statusMap = null;
        String status = null;
        
        // The type is trimmed and matched ignoring case, so " Pending " and "PENDING" share the
        // "pending" entry.
        if (statusType != null) {
            status = statusType.trim();
			if (status != null && status.equalsIgnoreCase("pending")) {
				// Each type has its own cache key. Passing StatusDefinition as the table list ties
				// the cached maps to that table.
				statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("PENDING_STATUS_NAMES", tableNames, true);
			} else if (status.equalsIgnoreCase("closed")) {
				statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("CLOSED_STATUS_NAMES", tableNames, true);
			} else if (status.equalsIgnoreCase("onhold")) {
				statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("ONHOLD_STATUS_NAMES", tableNames, true);
			} else if (status.equalsIgnoreCase("pending_timer_running")) {
				statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("PENDING_TIMER_RUNNING_STATUS_NAMES", tableNames, true);
			}
        } else {
        	statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("ALL_STATUS_NAMES", tableNames, true);
        }        
        // Cache miss: the map is rebuilt from StatusDefinition and stored under the same key it
        // was looked up with.
        if(statusMap == null) {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	        Criteria criteria = null;
	        // pending means ISPENDING true, pending_timer_running adds that the status does not
	        // stop the clock, closed means not pending, and onhold means the status stops the
	        // clock.
	        if (status != null && status.equalsIgnoreCase("pending")) { // No I18N
				criteria = new Criteria(Column.getColumn("StatusDefinition",
						"ISPENDING"), Boolean.TRUE, 0);
	        } else if (status != null && status.equalsIgnoreCase("pending_timer_running")) {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
	            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
	        } else if (status != null && status.equalsIgnoreCase("closed")) { // No I18N
				criteria = new Criteria(Column.getColumn("StatusDefinition",
						"ISPENDING"), Boolean.FALSE, 0);
	        } else if (status != null && status.equalsIgnoreCase("onhold")) {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0);
	        } else {
	            criteria = null;
	        }
	        sql.setCriteria(criteria);
	        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	        Iterator iter = dataObject.getRows("StatusDefinition"); // No I18N
	        statusMap = new HashMap();
	        while (iter.hasNext()) {
	            Row row = (Row) iter.next();
	            // Keys are STATUSIDs and values are INTERNALNAMEs. A type that matches no status
	            // yields an empty map, which is also cached.
	            statusMap.put(row.get("STATUSID"), row.get("INTERNALNAME"));
	        }
			if (status != null && status.equalsIgnoreCase("pending")) {
				CacheManager.getCacheRepository().addToCache("PENDING_STATUS_NAMES", statusMap, tableNames);
			} else if (status != null && status.equalsIgnoreCase("pending_timer_running")) {
				CacheManager.getCacheRepository().addToCache("PENDING_TIMER_RUNNING_STATUS_NAMES", statusMap, tableNames);
			} else if (status != null && status.equalsIgnoreCase("closed")) {
				CacheManager.getCacheRepository().addToCache("CLOSED_STATUS_NAMES", statusMap, tableNames);
			} else if (status != null && status.equalsIgnoreCase("onhold")) {
				CacheManager.getCacheRepository().addToCache("ONHOLD_STATUS_NAMES", statusMap, tableNames);
			} else {
				CacheManager.getCacheRepository().addToCache("ALL_STATUS_NAMES", statusMap, tableNames);
			}
        }
        return statusMap;
    }

    /**
     * Gets the statusId Vector with the status ids of the given statusType
     *
     * @param statusType
     * @return Vector status id.
     * @throws exception
     */
    public Vector getStatusIdVec(String statusType) throws Exception {
        Vector statusVec = new Vector();
        HashMap status = getStatusByType(statusType);
        Set statusSet = status.keySet();
        Iterator statusIt = statusSet.iterator();
        while (statusIt.hasNext()) {
            statusVec.add(statusIt.next());
        }
        logger.log(Level.FINE, "getStatusIdVec {0}", statusVec);
        return statusVec;
    }

    /**
     * Builds the criteria for the given statusType
     * @param statusType
     * @return Criteria - for the statusType given
     * @throws exception
     */
    public Criteria getStatusCriteria(String statusType) throws Exception {
        return getStatusCriteria(statusType, null);
    }
    /**
     * A null alias falls back to "wos", so the query must name WorkOrderStates with that alias.
     */
    public Criteria getStatusCriteria(String statusType,String tableAlias) throws Exception {    	
    	Vector statusVec = getStatusIdVec(statusType);
    	Criteria criteria = null;
    	if(tableAlias == null){
    		tableAlias = "wos";
    	}
    	 // Returns null when the type has no statuses, so callers must handle a missing criteria
    	 // instead of getting one that matches nothing.
    	 if(statusVec != null && !statusVec.isEmpty()) {
        // Several ids are matched against the whole id array, while a single id uses a plain
        // comparison.
        if (statusVec.size() > 1) {
        long[] statusIDs = new long[statusVec.size()];
        for (int i =0 ; i < statusVec.size() ; i++ ){
        	// Each id is unboxed from the Long keys of the status map.
        	statusIDs[i] = (Long)statusVec.get(i);
        }
        criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), statusIDs, 8);
        } else {
           criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), (Long) statusVec.get(0), 0);
        }
        return criteria;
    }
    return null;
    }

    /**
     * Gets the statusId of respective status name.
     *
     * @param status name.
     * @return status id, or null if no status has that name
     * @throws exception
     */
    public Long getStatusID(String statusName) throws Exception {
        // Both lookups go through the ALL_STATUS_NAMES cache entry, so they only query the
        // database on a cache miss.
        HashMap statusMap = getStatusByType(null);
        // containsValue compares exactly, so only a name stored with the same case gets past this
        // check. Otherwise the method returns null.
        if (statusMap.containsValue(statusName)) {
        	Vector  statusVec = getStatusIdVec(null);        	
        	// If two statuses share a name, the first id in the vector's unspecified order is
        	// returned.
        	for(int i=0; i < statusVec.size(); i++) {
        		String status = (String)statusMap.get(statusVec.get(i));
        		if(status.equalsIgnoreCase(statusName)) {
        			return (Long)statusVec.get(i); 
        		}
        	}
        }
        return null;
    }
}
