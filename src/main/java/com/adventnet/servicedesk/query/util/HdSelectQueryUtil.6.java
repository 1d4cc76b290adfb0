package com.adventnet.servicedesk.query.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdSelectQueryUtil extends SelectQueryUtil {
    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    /**
     * The incoming criteria is returned unchanged only for view names not listed here. Every
     * listed view replaces it rather than ANDing with it. ACCOUNTID must be a Long, or the cast
     * fails.
     */
    private Criteria getCriteria4MSP(Criteria theCrit, HashMap values, String viewName) throws Exception {
        Long accID = (Long) values.get("ACCOUNTID");

        Criteria crit_account = new Criteria(Column.getColumn("org", "ORG_ID"), accID, 0);
        // The all-accounts view filters on the account alone, with no status term.
        if (viewName.equals("All_ACCOUNT")) {
            theCrit = crit_account;
        } else if (viewName.equals("Open_ACCOUNT")) {
            Long opid = getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), opid, 0);
            if (crit_account != null) {
                theCrit = open_c.and(crit_account);
            } else {
                theCrit = open_c;
            }
        } else if (viewName.equals("Close_ACCOUNT")) {
            Long cloid = getStatusID("Closed");
            Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), cloid, 0);
            if (crit_account != null) {
                theCrit = close_c.and(crit_account);
            } else {
                theCrit = close_c;
            }
        } else if (viewName.equals("Onhold_ACCOUNT")) {
            Long onholdid = getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), onholdid, 0);
            if (crit_account != null) {
                theCrit = onhold_c.and(crit_account);
            } else {
                theCrit = onhold_c;
            }
        } else if (viewName.equals("Pending_ACCOUNT")) {
            Criteria crit_open = getStatusCriteria("pending");
            if (crit_account != null) {
                theCrit = crit_open.and(crit_account);
            } else {
                theCrit = crit_open;
            }
        } else if (viewName.equals("Completed_ACCOUNT")) {
            Criteria crit_comp = getStatusCriteria("closed");
            if (crit_account != null) {
                theCrit = crit_comp.and(crit_account);
            } else {
                theCrit = crit_comp;
            }
        } else if (viewName.equals("Overdue_ACCOUNT")) {
            // Overdue means pending and flagged overdue, still limited to the account.
            Criteria crit_open = getStatusCriteria("pending");
            Criteria crit_overdue = new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_OD = crit_open.and(crit_overdue);
            if (crit_account != null) {
                theCrit = crit_OD.and(crit_account);
            } else {
                theCrit = crit_OD;
            }
        }
        return theCrit;
    }

    /**
     * join1 must be added before join2, because join2 starts from the "custreq" alias that join1
     * creates. The query must already alias WorkOrder as "WO1".
     */
    private SelectQueryImpl getSelectQuery4MSP(SelectQueryImpl woSqImpl) {
        String[] baseTableColumns14 = { "REQUESTERID" };
        String[] referencedTableColumns14 = { "REQUESTER_ID" };
        Join join1 = new Join("WorkOrder", "CUSTOMER_REQUESTER", baseTableColumns14, referencedTableColumns14, "WO1", "custreq", 1);
        woSqImpl.addJoin(join1);
        String[] baseTableColumns15 = { "CUSTOMER_ID" };
        String[] referencedTableColumns15 = { "ORG_ID" };
        Join join2 = new Join("CUSTOMER_REQUESTER", "AaaOrganization", baseTableColumns15, referencedTableColumns15, "custreq", "org", 1);
        woSqImpl.addJoin(join2);
        // The account criteria filter on the "org" alias, so they only work on a query passed
        // through this method.
        woSqImpl.addSelectColumn(Column.getColumn("org", "NAME", "Account"));
        woSqImpl.addSelectColumn(Column.getColumn("org", "ORG_ID", "ORG_ID"));
        return woSqImpl;
    }

    /**
     * As in the account version, listed views replace the incoming criteria and other names return
     * it unchanged. There is no all-sites view, so such a name falls through unchanged. SITEID
     * must be a Long.
     */
    private Criteria getCriteriaForSite(Criteria theCrit, HashMap values, String viewName) throws Exception {
    	Long siteID = (Long) values.get("SITEID");

        Criteria crit_account = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, 0);
    	
        if (viewName.equals("Open_SITE")) {
            Long opid = getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), opid, 0);
            if (crit_account != null) {
                theCrit = open_c.and(crit_account);
            } else {
                theCrit = open_c;
            }
        } else if (viewName.equals("Close_SITE")) {
            Long cloid = getStatusID("Closed");
            Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), cloid, 0);
            if (crit_account != null) {
                theCrit = close_c.and(crit_account);
            } else {
                theCrit = close_c;
            }
        } else if (viewName.equals("Onhold_SITE")) {
            Long onholdid = getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"), onholdid, 0);
            if (crit_account != null) {
                theCrit = onhold_c.and(crit_account);
            } else {
                theCrit = onhold_c;
            }
        } else if (viewName.equals("Pending_SITE")) {
            Criteria crit_open = getStatusCriteria("pending");
            if (crit_account != null) {
                theCrit = crit_open.and(crit_account);
            } else {
                theCrit = crit_open;
            }
        } else if (viewName.equals("Completed_SITE")) {
            Criteria crit_comp = getStatusCriteria("closed");
            if (crit_account != null) {
                theCrit = crit_comp.and(crit_account);
            } else {
                theCrit = crit_comp;
            }
        } else if (viewName.equals("Overdue_SITE")) {
            Criteria crit_open = getStatusCriteria("pending");
            Criteria crit_overdue = new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_OD = crit_open.and(crit_overdue);
            if (crit_account != null) {
                theCrit = crit_OD.and(crit_account);
            } else {
                theCrit = crit_OD;
            }
        }    	
    	return theCrit;    	
    }
    
    /**
     * The query must already alias WorkOrder as "wo". The site name is read from SDOrganization,
     * which is joined on SITEID = ORG_ID.
     */
    private SelectQueryImpl getSelectQueryForSite(SelectQueryImpl woSqImpl) {
        String[] baseTableColumns15 = { "SITEID" };
        String[] referencedTableColumns15 = { "SITEID" };
        Join j1 = new Join("WorkOrder","SiteDefinition", baseTableColumns15, referencedTableColumns15, "wo", "SiteDefinition", 1);
        woSqImpl.addJoin(j1);
        String[] baseTableColumns16 = { "SITEID" };
        String[] referencedTableColumns16 = { "ORG_ID" };
        Join j2 = new Join("SiteDefinition","SDOrganization", baseTableColumns16, referencedTableColumns16, 1);
        woSqImpl.addJoin(j2);        
        woSqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        woSqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site"));
        return woSqImpl;
    }    
    
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName) throws Exception {
    	// By default the scope is built as plain criteria, not as a union subquery.
    	return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, viewName, Boolean.FALSE);
    }
    
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName, Boolean useUnionQueryForCriteria) throws Exception {
    	// The user defaults to the one taken from the API context.
    	return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, viewName, useUnionQueryForCriteria, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    }
    
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName, Boolean useUnionQueryForCriteria, Long userID) throws Exception {
        String userType = ServiceDeskUtil.getInstance().getUserType(userID);
        // Requesters are handled before the SDAdmin check, so a requester always gets the
        // delegated criteria even if they also hold SDAdmin.
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            return ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(userID, woAlias, viewName);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)) {
            // A null criteria means no role restriction is applied, both here and when scoping can
            // be skipped.
            return null;
        }
        if(isScopingCanBeSkipped(viewName,userType)){
            return null;  
        }
        // wosAlias and woAlias must name aliases already joined in the caller's query.
        Criteria ownerCrit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userID, 0);
        Criteria requesterCrit = new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userID, 0);
        Criteria finalCrit = null;
        
        // On PostgreSQL the union form is never used, whatever the caller passed, so the plain OR
        // criteria below are built instead.
        if(ConnectionUtil.getActiveDBServer().equals("postgres")) {
    		useUnionQueryForCriteria = false;
    	}
        
        // The roles are tested in a fixed order and only the first one matched adds its scope. The
        // owner and requester terms are always part of it.
        if(!useUnionQueryForCriteria) {
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID)) {
	            finalCrit = ownerCrit.or(requesterCrit);
	        } 
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userID)) {
	            Criteria queueCriteria = getQueueCriteria(userID, queueAlias, "QUEUEID");
	            finalCrit = ownerCrit.or(requesterCrit);
	            // If no queue criteria is built, the user sees only work orders they own or
	            // requested.
	            if (queueCriteria != null) {
	                finalCrit = finalCrit.or(queueCriteria);
	            }
	        } 
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)) {
	            Criteria siteCrit = getSiteCriteria(userID, woAlias, "SITEID");
	            finalCrit = ownerCrit.or(requesterCrit);
	            if (siteCrit != null) {
	                finalCrit = finalCrit.or(siteCrit);
	            }
	        }
        }
        else {
        	// The restriction becomes an IN over a union of the work order IDs the user may see
        	UnionQueryImpl finalUnionQuery = null;
        	UnionQueryImpl ownerRequesterUnion = null;
        	
        	// The sub-selects stand on their own tables, so the criteria are rebuilt on base table
        	// names. The caller's aliases are used only in the final WORKORDERID check against the
        	// union.
        	ownerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userID, 0);
            requesterCrit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userID, 0);
            
        	SelectQueryImpl ownerSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			ownerSQL.setCriteria(ownerCrit);
			ownerSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(ownerSQL);
	        
	        SelectQueryImpl requesterSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
			requesterSQL.setCriteria(requesterCrit);
			requesterSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(requesterSQL);
	        
	        ownerRequesterUnion = new UnionQueryImpl(ownerSQL,requesterSQL,false);
	        
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID)) {
	            finalUnionQuery = ownerRequesterUnion;
	        }
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userID)) {
	        	Criteria queueCriteria = getQueueCriteria(userID, "WorkOrder_Queue", "QUEUEID");
	        	SelectQueryImpl queueSQL = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
	        	queueSQL.setCriteria(queueCriteria);
	        	queueSQL.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
	        	finalUnionQuery = new UnionQueryImpl(ownerRequesterUnion,queueSQL,false);
	        }
            else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)) {
            	
            	SelectQueryImpl siteSq=new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        		Criteria userCri=new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0);
        		siteSq.setCriteria(userCri);
        		siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        		MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
        		
        		DerivedColumn column=new DerivedColumn("SITEID", siteSq);
                Criteria siteCrit = new Criteria(Column.getColumn("WorkOrder","SITEID"), column, 8);
                
                SelectQueryImpl siteSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                siteSQL.setCriteria(siteCrit);
                siteSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                MDHSettings.getInstance().updateHelpdeskCriteria(siteSQL);
                
                finalUnionQuery = new UnionQueryImpl(ownerRequesterUnion,siteSQL,false);
                // The not-in-any-site branch is added only outside MSP licensing and only when
                // this user holds ViewRequestsNotInAnySite. It is unioned after the site branch.
                if(!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",userID)){
            		SelectQueryImpl notInsiteSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
            		Criteria noSiteCrit= new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
            		notInsiteSQL.setCriteria(noSiteCrit);
            		notInsiteSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            		MDHSettings.getInstance().updateHelpdeskCriteria(notInsiteSQL);
            		finalUnionQuery = new UnionQueryImpl(finalUnionQuery,notInsiteSQL,false);
            	}
            }
	        // This stays null when the user holds none of the three roles, so no criteria is
	        // returned in that case.
	        if(finalUnionQuery != null) {
	        	// The union is wrapped in a derived table and reselected so that it can serve as
	        	// the single-column subquery that the work order's WORKORDERID is checked against.
	        	DerivedTable roleRestrictionTable = new DerivedTable("ROLERESTRICTIONTABLE",finalUnionQuery);
	        	SelectQueryImpl finalSQL = new SelectQueryImpl(roleRestrictionTable);
	        	finalSQL.addSelectColumn(new Column("ROLERESTRICTIONTABLE", "*"));
	        	DerivedColumn column = new DerivedColumn("ROLERESTRICTIONCOLUMN", finalSQL);
	        	finalCrit = new Criteria(Column.getColumn(woAlias, "WORKORDERID"), column, 8);
	        }
        }
        logger.log(Level.FINE, "getRestrictionRoleCriteria >> {0}", finalCrit);
        
        return finalCrit;
    }
    
 public Criteria getSiteCriteria(Long loggedInUserId,String tableName,String columnName) throws Exception {
	   	
		// The user's sites come from a subquery on UserSiteMapping rather than from a fixed list.
		SelectQueryImpl siteSq=new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		Criteria userCri=new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedInUserId, 0);
		siteSq.setCriteria(userCri);
		siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
		
		DerivedColumn column=new DerivedColumn("SITEID", siteSq);
        Criteria siteCrit = new Criteria(Column.getColumn(tableName,columnName), column, 8);
        // This role check passes no user ID, unlike the one in getRestrictionRoleCriteria, which
        // passes the given user.
        if(!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
	        Criteria noSiteCrit= new Criteria(Column.getColumn(tableName, columnName), null, 0);
			siteCrit=siteCrit.or(noSiteCrit);
        }
		return siteCrit;
	}
 /**
  * The query starts from the All_Requests view for the current credential and is then narrowed to
  * work orders linked to this asset.
  */
 public SelectQuery getWsRequestSQ(String assetId) throws Exception { 
        Credential cred = AuthUtil.getUserCredential();
        Long userId = cred.getUserId();
        HashMap map = new HashMap();
        map.put("USER_ID", userId);
        logger.log(Level.FINE, "ciId : {0} userId :{1}", new Object[] { assetId, userId });
        SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", map);

        Criteria oldCrit = sqImpl.getCriteria();

        String[] baseColumn = { "WORKORDERID" };
        String[] refColumn = { "WORKORDERID" };
        sqImpl.addJoin(new Join("WorkOrder", "WorkOrderToAsset", baseColumn, refColumn, "wo", "WorkOrderToAsset", 1));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        Criteria c = new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetId, 0);
        // The asset filter is ANDed with whatever criteria the view already had.
        if (oldCrit != null) {
            c = c.and(oldCrit);
        }

        // For queue technicians, each of their queues is ORed in. The result is then combined with
        // owner and requester, so that the asset filter AND (queues OR owner OR requester)
        // applies.
        if (cred.getRoles().contains("ViewQueueReq")) {
            Criteria qTechCrit = null;
            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0);
            Vector qtechs = DBUtilities.getInstance().getResultVector("Queue_Technician", criteria, "QUEUEID");
            for (int i = 0; i < qtechs.size(); i++) {
                // Each QUEUEID value read from Queue_Technician must be a Long, or the cast fails.
                Criteria cqtech = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), (Long) qtechs.get(i), 0);
                if (qTechCrit != null) {
                    qTechCrit = qTechCrit.or(cqtech);
                } else {
                    qTechCrit = cqtech;
                }
            }
            Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, 0);
            Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, 0);
            // With no queues assigned, only the owner and requester terms restrict the result.
            if (qTechCrit != null) {
                ownerCrit = qTechCrit.or(ownerCrit);
            }
            ownerCrit = ownerCrit.or(requesterCrit);
            c = c.and(ownerCrit);
        }
        sqImpl.setCriteria(c);
        return sqImpl;
    }
}
