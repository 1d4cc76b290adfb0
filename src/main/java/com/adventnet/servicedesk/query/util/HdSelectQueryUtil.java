/*
 * Builds query-layer SelectQuery objects and Criteria for request lists, dashboard drill-downs,
 * quick search, knowledge base solutions, error logs, report schedules and report folders. Several
 * of these are turned into CVTableModel objects by passing them to the custom view manager in
 * getTableModel. The central path is getSelectQuery: a view name, a values map (keys such as
 * USER_ID, CURRENTTIME, ENDTIME, DEPT_ID) and, for the Dashboard, request attributes select a
 * criteria, which is then applied to one WorkOrder query whose fixed aliases (wo, wos, ti, aau,
 * wo_queue and others) the criteria built there assume. Status tests come from getStatusByType,
 * whose per-type status maps are cached, and visibility comes from getRestrictionRoleCriteria,
 * which returns either plain OR criteria or a union subquery. The shared object comes from
 * getInstance and may be a configured subclass, which can override hooks such as
 * handleCriteriaForAccountView and modifyDashBoardSQLForRequest.
 */
package com.adventnet.servicedesk.query.util;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p> Builds select queries for helpdesk request views.
 */
public class HdSelectQueryUtil extends SelectQueryUtil{
	/**
	 * Filled lazily by getInstance and then returned to every caller. It may hold an object of a
	 * subclass named in the HD_QUERY_UTIL configuration rather than this class itself.
	 */
	private static HdSelectQueryUtil selectQueryUtil = null;
	/**
	 * Set once in the constructor. getTableModel reads the custom view manager from it, so every
	 * CV model builder in this class depends on it being non-null.
	 */
	private ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());
	/**
	 * Primary key column of the main request query, bound to the table alias wo and exposed under
	 * the column alias WOID. getSelectQuery adds it as a select column, so it resolves only in
	 * queries whose WorkOrder table carries the alias wo.
	 */
	public static final Column WORKORDER_PK_COL = Column.getColumn("wo", "WORKORDERID", "WOID");

	/**
	 * Protected so that a configured subclass can call it. Callers are expected to go through
	 * getInstance, which decides which class is built.
	 */
	protected HdSelectQueryUtil() throws Exception
	{
		rUtil = ResourcesUtil.getInstance();
	}
	
	/**
	 * Returns the shared instance and creates it on the first call. The configured class is looked
	 * up through ServiceDeskUtil; a plain HdSelectQueryUtil is built only when that lookup yields
	 * null. The cast means any configured class must extend HdSelectQueryUtil, otherwise the first
	 * call fails with a ClassCastException.
	 */
	public static HdSelectQueryUtil getInstance() throws Exception
	{
		if(selectQueryUtil == null) 
		{
			// Called only so that ServiceDeskUtil is initialised before its static class lookup
			// runs. The returned instance is not used here.
			ServiceDeskUtil.getInstance();
			// a configured subclass takes precedence over this default implementation
			selectQueryUtil = (HdSelectQueryUtil) ServiceDeskUtil.getUtilClassInstance("HD_QUERY_UTIL", null);
			if(selectQueryUtil == null)
			{
				selectQueryUtil = new HdSelectQueryUtil();			
			}
		}
		return selectQueryUtil;
	}
	
	/**
	 * Builds a join-only skeleton rooted at WorkOrder under the alias WO1. It sets no select
	 * columns, criteria or range, so the caller must add them. Any column the caller adds must use
	 * the aliases given here (WOS1, CD2, AU3, AU4, STAT, DEP1, PD, SLA, WOF1). The two AaaUser
	 * joins are told apart only by AU3 for the requester and AU4 for the owner.
	 */
	public SelectQueryImpl getModelForRequests() throws Exception {		
		Table tb = Table.getTable("WorkOrder", "WO1");
		SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);

		String [] baseTableColumns1 = {"WORKORDERID"};
		String [] referencedTableColumns1 = {"WORKORDERID"};
		Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, "WO1", "WOS1", 2);
		woSqImpl.addJoin(join_wo1_wos1);

		String [] baseTableColumns2 = {"CATEGORYID"};
		String [] referencedTableColumns2 = {"CATEGORYID"};
		Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2,"WOS1","CD2", 1);
		woSqImpl.addJoin(join_wos2_cat2);

		String [] baseTableColumns3 = {"REQUESTERID"};
		String [] referencedTableColumns3 = {"USER_ID"};
		Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "WO1", "AU3", 1);
		woSqImpl.addJoin(join_wo3_aaauser3);

		String [] baseTableColumns4 = {"OWNERID"};
		String [] referencedTableColumns4 = {"USER_ID"};
		Join join_wos4_aaauser4 = new Join("WorkOrderStates", "AaaUser", baseTableColumns4, referencedTableColumns4, "WOS1", "AU4",1);
		woSqImpl.addJoin(join_wos4_aaauser4);

		String [] baseTableColumns5 = {"STATUSID"};
		String [] referencedTableColumns5 = {"STATUSID"};
		Join join_wos5_stat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5, referencedTableColumns5, "WOS1", "STAT", 1);
		woSqImpl.addJoin(join_wos5_stat5);
		
		String [] baseTableColumns6 = {"DEPTID"};
		String [] referencedTableColumns6 = {"DEPTID"};
		Join join_wo6_dept6 = new Join("WorkOrder", "DepartmentDefinition", baseTableColumns6, referencedTableColumns6, "WO1", "DEP1",1);
		woSqImpl.addJoin(join_wo6_dept6);

		String [] baseTableColumns7 = {"STATUSID"};
		String [] referencedTableColumns7 = {"PRIORITYID"};
		Join join_wos5_stat7 = new Join("WorkOrderStates", "PriorityDefinition", baseTableColumns7, referencedTableColumns7, "WOS1", "PD",1);
		woSqImpl.addJoin(join_wos5_stat7);

		String [] baseTableColumns8 = {"SLAID"};
		String [] referencedTableColumns8 = {"SLAID"};
		Join join_wos5_stat8 = new Join("WorkOrder", "SLADefinition", baseTableColumns8, referencedTableColumns8, "WO1", "SLA",1);
		woSqImpl.addJoin(join_wos5_stat8);

		String [] baseTableColumns9 = {"WORKORDERID"};
		String [] referencedTableColumns9 = {"WORKORDERID"};
		// The threaded table uses its own table name as alias, so columns on it are addressed as
		// WorkOrder_Threaded rather than a short alias.
		Join join_wo1_wot1 = new Join("WorkOrder", "WorkOrder_Threaded", baseTableColumns9, referencedTableColumns9, "WO1", "WorkOrder_Threaded", 2);
		woSqImpl.addJoin(join_wo1_wot1);

		String [] baseTableColumns11 = {"WORKORDERID"};
		String [] referencedTableColumns11 = {"WORKORDERID"};
		// The custom fields table name is resolved at run time through MDHSettings rather than
		// written into the code. The alias WOF1 is therefore the stable handle for those columns.
		Join join_wo1_wof1 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 
				baseTableColumns11, referencedTableColumns11, "WO1", "WOF1",1);
		woSqImpl.addJoin(join_wo1_wof1);
		
		logger.log(Level.FINE,"woSqImpl is ::: {0}",woSqImpl);
		return woSqImpl;
	}
	
	/**
	 * Builds a join-only skeleton rooted at ChargesTable, the same table the WorkLog sub-search
	 * reads. It links each charge to its request through WorkOrderToCharge, then adds the
	 * request's state, department and category, the charging technician (AU1) and the requester
	 * (AU2). No columns or criteria are set, so the caller supplies them.
	 */
	public SelectQueryImpl getModelForCostRequests() throws Exception 
	{
		Table tb = Table.getTable("ChargesTable");
		SelectQueryImpl sqi = new SelectQueryImpl(tb);
		
		String[] baseRctCol1 = {"CHARGEID"};
		String[] refRcgCol1 = {"CHARGEID"};
		Join join_rct_rcg1 = new Join("ChargesTable", "WorkOrderToCharge", baseRctCol1,refRcgCol1, 2);
		sqi.addJoin(join_rct_rcg1);
		
		String[] baseWoCol2 = {"WORKORDERID"};
		String[] refRcgCol2 = {"WORKORDERID"};
		Join join_wo_rcg2 = new Join("ChargesTable", "WorkOrder", baseWoCol2,refRcgCol2, 1);
		sqi.addJoin(join_wo_rcg2);

                String[] baseWosCol3 = {"WORKORDERID"};
                String[] refWoCol3 = {"WORKORDERID"};
		Join join_wos_wo3 = new Join("WorkOrder", "WorkOrderStates", baseWosCol3,refWoCol3, 1);
		sqi.addJoin(join_wos_wo3);
		
		String[] baseWosCol31 = {"DEPTID"};
        String[] refWoCol31 = {"DEPTID"};
		Join join_wos_wo31 = new Join("WorkOrder", "DepartmentDefinition", baseWosCol31,refWoCol31, 1);
		sqi.addJoin(join_wos_wo31);
		
		String[] baseUsrCol4 = {"TECHNICIANID"};
		String[] refRctCol4 = {"USER_ID"};
		// Both the technician join and the requester join target AaaUser. The aliases AU1 and AU2
		// keep their FIRST_NAME and USER_ID columns apart.
		Join join_aau_rct4 = new Join("ChargesTable","AaaUser",baseUsrCol4,refRctCol4,"ChargesTable","AU1", 1);
		sqi.addJoin(join_aau_rct4);
		
		String[] baseUsrCol5 = {"REQUESTERID"};
		String[] refWoCol5 = {"USER_ID"};
		Join join_aau_rct5 = new Join("WorkOrder","AaaUser",baseUsrCol5,refWoCol5,"WorkOrder","AU2", 1);
		sqi.addJoin(join_aau_rct5);

		String[] baseCatCol6 = {"CATEGORYID"};
        String[] refWosCol6 = {"CATEGORYID"};
		// CategoryDefinition is reached from WorkOrderStates, so this join depends on the
		// WorkOrderStates join added above.
		Join join_cat_wos6 = new Join("WorkOrderStates", "CategoryDefinition", baseCatCol6,refWosCol6, 1);
		sqi.addJoin(join_cat_wos6);

		
		return sqi;
	}
	
	
	/**
	 * Returns the model object for this query
     *
	 * @param  sqImpl select query impl
	 * @return CVTableModel Object for Application
	 * @throws Exception
	 */
	@Override
	public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception
	{
		logger.log(Level.FINE,"HdSelectQueryUtil --> getTableModel -->  sqImpl : {0}",sqImpl);
		CVTableModel model = null;
		// Each call wraps the query in a new CustomViewRequest and lets the custom view manager
		// run it. The model of the returned view data is cast to CVTableModel, so a manager
		// returning another model type would fail here with a ClassCastException.
		CustomViewManager cvMgr = rUtil.getCustomViewManager();
	    // The solution, error log, schedule, folder and request count builders in this class all
	    // run their queries through this call.
	    ViewData viewData = cvMgr.getData(new CustomViewRequest((sqImpl)));
		logger.log(Level.FINE,"View Data : {0}",viewData);
		model = (com.adventnet.model.table.CVTableModel)viewData.getModel();
		logger.log(Level.FINE,"HdSelectQueryUtil --> getTableModel : {0}",model);
		return model;
	}

	/**
	 * Searches knowledge base solutions in two passes over the same join set. The first pass runs
	 * the caller's criteria, plus a public-only filter for requesters, to collect matching
	 * solution ids. The second pass fetches the display columns for exactly those ids. userType
	 * must not be null because equals is called on it, and solutionCrit must not be null for
	 * requesters because and is called on it.
	 */
	public CVTableModel getSolutionCVModel(Criteria solutionCrit,String userType) throws Exception
    {
		logger.entering("HdSelectQueryUtil", "getSolutionCVModel", solutionCrit);
		Table tb = Table.getTable("Solution");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String [] baseTableColumns1 = {"SOLUTIONID"};
		String [] referencedTableColumns1 = {"SOLUTIONID"};
		Join join1 = new Join("Solution", "SolutionInfo", baseTableColumns1, referencedTableColumns1,2);
		sqImpl.addJoin(join1);

		String [] baseTableColumns4 = {"SOLUTIONID"};
		String [] referencedTableColumns4 = {"SOLUTIONID"};
        Join join4 = new Join("Solution", "Solution_Keywords", baseTableColumns4, referencedTableColumns4,1);
        sqImpl.addJoin(join4);

		// Two joins reach AaaUser. The updater join is aliased Updater, while the creator join
		// keeps the plain table name. Every AaaUser column selected later (USER_ID, FIRST_NAME)
		// therefore refers to the solution's creator.
		Join join6 = new Join("SolutionInfo", "AaaUser", new String[] {"LASTUPDATEDBY"}, new String[] {"USER_ID"}, "SolutionInfo", "Updater", 1);
		sqImpl.addJoin(join6);
		
		Join join7 = new Join("SolutionInfo", "AaaUser", new String[] {"CREATEDBY"}, new String[] {"USER_ID"},1);
		sqImpl.addJoin(join7);

		Join join8 = new Join("Solution", "KB_Topics", new String[] {"TOPICID"}, new String[] {"TOPICID"},1);
        sqImpl.addJoin(join8);

		// first pass: fetch the distinct matching solution ids only
		Column cc = Column.getColumn("Solution", "SOLUTIONID", "SOLUTION").distinct();
        // The distinct column is renamed to SOLUTIONID, the name getSolutionId reads from each
        // Solution row.
        cc.setColumnName("SOLUTIONID");
        sqImpl.addSelectColumn(cc);
        sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID", "SOLUTIONID"));
		
		if(userType.equals("Requester"))
		{
			// Only requesters get the ISPUBLIC filter; every other user type keeps the caller's
			// criteria unchanged.
			Criteria criteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, 0);
			solutionCrit = solutionCrit.and(criteria);
		}
        sqImpl.setCriteria(solutionCrit);
		// Runs the first pass immediately. A null result means either no solution matched or the
		// lookup failed, because getSolutionId prints and swallows its exceptions.
		String solution_ids[] = getSolutionId(sqImpl);
		if(solution_ids==null)
		{
			// Uses a one-element list holding "-1" so the second-pass criteria is still built from
			// a non-empty array instead of null.
			solution_ids = new String[]{"-1"};
		}
		// second pass: fetch the details of those solutions
		Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solution_ids, 8);
		sqImpl.setCriteria(criteria);
		// Only the distinct column is removed. The joins and the plain SOLUTIONID column from the
		// first pass stay, and the display columns are appended after them.
		sqImpl.removeSelectColumn(cc);
        sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "TITLE"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "DESCRIPTION"));
		sqImpl.addSelectColumn(Column.getColumn("KB_Topics", "TOPICID"));
		sqImpl.addSelectColumn(Column.getColumn("KB_Topics", "TOPICNAME"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "NOOFHITS"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "CREATEDTIME"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "LASTUPDATEDTIME"));  
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "ISPUBLIC"));  
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		CVTableModel model =  getTableModel (sqImpl);
		logger.exiting("HdSelectQueryUtil", "getSolutionCVModel", model);
		return model;

	}

	/**
	 * Runs the query through DataAccessUtil and returns the SOLUTIONID of each Solution row as a
	 * string, in row order. It returns null, never an empty array, both when no rows come back and
	 * when the query throws, because the exception is only printed.
	 */
	private String[] getSolutionId(SelectQueryImpl sql)
	{
		String[] solution_ids = null;
		Vector v = new Vector();
		try
		{
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("Solution"))
			{
				Iterator it = dObject.getRows("Solution");
				while(it.hasNext())
				{
					Row userRow = (Row)it.next();
					v.add(userRow.get("SOLUTIONID"));				
				}
			}			
		}
		catch(Exception e)
		{e.printStackTrace();}
		int len = v.size();
		if(len>0)
		{
			solution_ids = new String[len];
			for(int i=0; i<len; i++)
			{
				// toString turns each id into text so the caller can place them in a String[]
				// criteria value.
				solution_ids[i] = v.get(i).toString();
			}
		}
		return solution_ids;
	}
	
	
    /**
     * Builds the error log listing. Each ErrorLog row is joined to its owner record and, through
     * OPERATIONOWNERID, to the user who performed the operation, whose name is exposed as
     * Performed_By. The caller's criteria is applied exactly as given.
     */
    private SelectQuery getErrorLogSelectQuery(Criteria criteria) throws Exception
    {
		String tableName = "ErrorLog";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        String [] baseColumns   = {"ERRORLOGID"};
        // The same one-element array serves as both base and referenced columns because
        // ErrorLogOwner is keyed by ERRORLOGID as well.
        Join join1 = new Join(tableName, "ErrorLogOwner", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join1);
        
        baseColumns   = new String[] {"OPERATIONOWNERID"};  // NO I18N
        String [] derivedColumns = {"USER_ID"};
        Join join2 = new Join("ErrorLogOwner", "AaaUser", baseColumns, derivedColumns, 1);

        sqImpl.addJoin(join2);
		// Sorts on ERRORLOGID with the sort flag false and sets a fixed range of (1, 10). The
		// caller has no way to choose another ordering or range.
		SortColumn sc =new SortColumn(Column.getColumn(tableName,"ERRORLOGID"),false);
		sqImpl.addSortColumn(sc);
		Range range = new Range(1,10);
		sqImpl.setRange(range);	
        sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE","Error_Message"));  // NO I18N
        sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE", "Error_Module"));  // NO I18N
        sqImpl.addSelectColumn(Column.getColumn(tableName, "OCCURREDTIME", "Occurred_At"));  // NO I18N
        sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE", "Probable_Cause"));  // NO I18N
        sqImpl.addSelectColumn(Column.getColumn("ErrorLogOwner", "OPERATIONOWNERID"));  // NO I18N
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));   // NO I18N
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Performed_By"));  // NO I18N
        
        sqImpl.setCriteria(criteria);
        logger.log(Level.FINEST,"Error log select query : {0}",sqImpl);
        return sqImpl;
    }

    /**
     * Returns the model object for the error log table of a requested operation which failed
     * @param errorLogCrit error log criteria
     * @return CVTableModel Object for the error log
     */
    public CVTableModel getErrorLogCVModel(Criteria errorLogCrit) throws Exception
    {

		logger.entering("HdSelectQueryUtil", "getErrorLogCVModel", errorLogCrit);
                // getErrorLogSelectQuery always returns a SelectQueryImpl, so this cast holds. The
                // query is then executed through getTableModel.
                SelectQueryImpl sqImpl= (SelectQueryImpl)getErrorLogSelectQuery(errorLogCrit);
                CVTableModel model = (CVTableModel)getTableModel((SelectQueryImpl)sqImpl);
		logger.log(Level.FINEST,"HdSelectQueryUtil : getErrorLogCVModel: {0}",model);
		logger.exiting("HdSelectQueryUtil", "getErrorLogCVModel", model);
                return model;
        }
	
	
	/**
     * Returns the select query of the specified viewname
     *
	 * @param  viewName cvName
	 * @param  values context HashMap that has values associated with this query
	 * @return SelectQuery SelectQuery Object for Application
	 * @throws Exception
	 */
	public SelectQuery getSelectQuery(String viewName, HashMap values) throws Exception
	{
		// Delegates with no global view name, so only the Service_Requests and Incident_Requests
		// views set one themselves.
		return getSelectQuery(null,viewName,values);
	}
	
   
    /**
    * Returns the select query of the specified viewname
    *
	* @param  globalViewName GlobalCV name
	* @param  viewName cvName
	* @param  values context HashMap that has values associated with this query
	* @return SelectQuery SelectQuery Object for Application
    * @throws Exception
    */
	public SelectQuery getSelectQuery(String globalViewName, String viewName, HashMap values) throws Exception
	{
		// Passes null for the global view, the module and the request. As a result no
		// Dashboard-only branch of the five-argument form runs, and the catalog filter at its end
		// applies only when the view itself is Service_Requests or Incident_Requests.
		return getSelectQuery(null,viewName,null,values,null);
	}

    /**
     * <P>Builds the select query for the request list view identified by viewName.
     */
        public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule, HashMap values, HttpServletRequest request) throws Exception {

            // Works in three stages. First, a long if-else chain turns viewName (and, when
            // fromModule is Dashboard, attributes of request) into theCrit. Second, one WorkOrder
            // query is built with the fixed aliases those criteria rely on. Third, site, MSP,
            // parent-request and role restrictions are ANDed in, and a sub-search may replace the
            // criteria. Exactly one branch of the chain runs, tested in order, so a name goes to
            // the first test it passes. Whenever fromModule is Dashboard, request must be
            // non-null.
            logger.log(Level.INFO, "view Name is : {0}", viewName);
            //viewName : Open_Requester OR Open_Department etc.,

            Criteria theCrit=null;

            // Filled only for _MyView views, from the joins of the stored query. An empty list
            // means the join merge step further down is skipped.
            List joins = new ArrayList();
            List selectCols = new ArrayList();
            // Set only by the editor views Waiting_Update and Updated_By_Me. When it is true, the
            // role restriction step is skipped entirely.
            boolean isEditorView = false;

            // All_Requests has no view criteria outside the Dashboard, so only the parent-request
            // and role restrictions apply to it.
            if(viewName.equals("All_Requests")){
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    String isInflow = (String)request.getAttribute("isInflow");
                    // Any non-empty isInflow attribute, whatever its value, selects the inflow
                    // window. Otherwise the window is on CREATEDTIME between CURRENTTIME and
                    // ENDTIME.
                    if(isInflow != null && !isInflow.equals("")){
                        Criteria crr_timefactor = getInflowCriteria(request,values);
                        theCrit = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    }else {
                        Criteria crr_timefactor = getDayCriteria(request, values, "CREATEDTIME");
                        theCrit = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    }
                }else{
                    theCrit = null;
                }
            }else if(viewName.equals("TRASH")){

                logger.log(Level.FINE,"TRASH CODE");
                if(fromModule != null && "Dashboard".equals(fromModule)){

                    // The Dashboard trash view compares CREATEDTIME with ENDTIME (comparator 6)
                    // and CURRENTTIME (comparator 4), the same pair getDayCriteria uses, but
                    // builds the window inline. It adds the dashboard site criteria for every
                    // user, not only technicians.
                    Criteria crit_end_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"),values.get("ENDTIME") ,6);
                    Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"),values.get("CURRENTTIME"),4);

                    Criteria crr_timefactor = crit_curr_time.and(crit_end_time);

                    // isOD works as a three-way switch: "true" or "false" adds an ISOVERDUE
                    // filter, and any other value or no attribute leaves overdue state
                    // unrestricted.
                    String isOD = (String)request.getAttribute("isOD");
                    if(isOD != null && "true".equals(isOD)){
                        crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),true,0));
                    }else if(isOD != null && "false".equals(isOD)){
                        crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),false,0));
                    }

                    Criteria siteCrit = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo", "SITEID", request);
                    theCrit = crr_timefactor.and(siteCrit);
                }else{
                    theCrit = null;
                }

            }else if(viewName.equals("All_Completed")){
                // Closed statuses are optionally narrowed on the Dashboard to a time window. The
                // window is on RESOLVEDTIME when isInflow is exactly "true" and on COMPLETEDTIME
                // otherwise.
                theCrit = getStatusCriteria("closed");
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    String isInflow = (String)request.getAttribute("isInflow");
                    Criteria crr_timefactor = null;
                    if(isInflow != null && !"".equals(isInflow) && isInflow.equals("true")){
                        crr_timefactor = getDayCriteria(request, values, "RESOLVEDTIME");
                    }else{
                        crr_timefactor = getDayCriteria(request, values, "COMPLETEDTIME");
                    }
                    Criteria cri = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    theCrit = theCrit.and(cri);
                }
            }else if(viewName.equals("All_Pending")){
                // Pending statuses, narrowed on the Dashboard to requests whose CREATEDTIME falls
                // in the day window.
                theCrit = getStatusCriteria("pending");
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    Criteria cri = getDayCriteria(request, values, "CREATEDTIME");
                    theCrit = theCrit.and(cri);
                }
            }else if(viewName.equals("Overdue_System_Today")){

                // Due-today view: only statuses in the pending_timer_running group count.
                // DUEBYTIME is compared with CURRENTTIME (comparator 5) and with ENDTIME
                // (comparator 7), so values must carry both keys.
                Criteria crit_open = getStatusCriteria("pending_timer_running");

                Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);

                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crit_due_today_system = crit_open.and(crr_timefactor);

                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_due_today_system, theCrit);
                    // Dashboard chart clicks arrive as three request attributes: column names the
                    // column, table gives its alias in this query, and value gives the id to
                    // match. The value is parsed as a Long, so a non-numeric value throws
                    // NumberFormatException. A missing value matches rows where the column is
                    // null, and a column without a table adds nothing.
                    String crit_col = (String)request.getAttribute("column");
                    if(crit_col != null){
                        String crit_val = (String)request.getAttribute("value");
                        String crit_table = (String)request.getAttribute("table");
                        if(crit_table != null){
                            Criteria colCri = null;
                            if(crit_val != null){
                                colCri = new Criteria(Column.getColumn(crit_table,crit_col), new Long(crit_val),0);
                            }else{
                                colCri = new Criteria(Column.getColumn(crit_table,crit_col), null,0);
                            }
                            theCrit = theCrit.and(colCri);
                        }
                    }
                    // The pending_timer_running criteria is ANDed once more, this time with an
                    // explicit wos alias. It is null only when no such status exists, which is why
                    // the result is checked.
                    Criteria openCustomCriteria = getStatusCriteria("pending_timer_running", "wos");
                    if(openCustomCriteria != null){
                        theCrit = theCrit.and(openCustomCriteria);
                    }
                }else{
                    theCrit = crit_due_today_system;
                }
            }else if(viewName.equals("Overdue_System")||viewName.equals("OverdueOpen_System")){

                Criteria crit_open = getStatusCriteria("pending");
                // Overdue means ISOVERDUE true on the request state combined with any pending
                // status.
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                if(fromModule !=null && "Dashboard".equals(fromModule) ){

                    theCrit = getSiteDashBoradSC(request,crit_overdue_open, theCrit);
                    String crit_col = (String)request.getAttribute("column");

                    if(crit_col != null){
                        String crit_val = (String)request.getAttribute("value");
                        String crit_table = (String)request.getAttribute("table");
                        if(crit_table != null){

                            // Queue expansion applies only when the DASHBOARD-SITE preference is
                            // missing or "0". The clicked queue id is mapped to its name, and
                            // every queue id sharing that name is matched. Example: clicking queue
                            // 7 named Network, while queues 7 and 12 are both named Network, gives
                            // a criteria on wo_queue.QUEUEID over {7, 12}. If no ids come back, no
                            // column filter is added.
                            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                            String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID,"DASHBOARD-SITE");

                            if(crit_table.equals("wo_queue") && crit_val != null &&(dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")){
                                Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                                String queueName = (String)allQueuestable.get(Long.parseLong(crit_val));
                                ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
                                if(queueIds.size() > 0){
                                    theCrit = theCrit.and(new Criteria(com.adventnet.ds.query.Column.getColumn(crit_table, crit_col),queueIds.toArray(),8));
                                }
                            }else{
                                Criteria colCri = null;
                                if(crit_val != null){
                                    colCri = new Criteria(Column.getColumn(crit_table,crit_col), new Long(crit_val),0);
                                }else{
                                    colCri = new Criteria(Column.getColumn(crit_table,crit_col), null,0);
                                }
                                theCrit = theCrit.and(colCri);
                            }
                        }
                    }else if(viewName.equals("OverdueOpen_System")){
                        // getStatusID matches internal status names. If no status is named Open it
                        // returns null, and the criteria then compares STATUSID with null.
                        Long opid = getStatusID("Open");
                        Criteria open_c= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);

                        if(open_c!=null)
                            theCrit = theCrit.and(open_c);
                    }else{

                        Criteria open_c= getStatusCriteria("pending");
                        if(open_c!=null)
                            theCrit = theCrit.and(open_c);
                    }


                }else{
                    theCrit = crit_overdue_open;
                }

            }else if(viewName.equals("Open_System")){
                Long opid = getStatusID("Open");

                Criteria open_c= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    // getCriteriaForDashboard applies a priority, level, category, mode or service
                    // chart filter. When none of these attributes is present, it applies the
                    // dashboard site criteria instead.
                    theCrit = getCriteriaForDashboard(request,open_c,theCrit);
                }else{
                    theCrit = open_c;
                }

            }else if(viewName.equals("Onhold_System")){
                Long opid = getStatusID("Onhold");
                Criteria onhold_c= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                theCrit = onhold_c;

            }else if(viewName.equals("Closed_System")){
                Long clid = getStatusID("Closed");
                Criteria cl_c= new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                theCrit = cl_c;

            }else if(viewName.equals("Unassigned_System")){
                //(owner is null and pending)

                Criteria crit_open = getStatusCriteria("pending");
                // Unassigned is expressed as OWNERID compared with null under comparator 0.
                // Assigned_System below uses the same null value under comparator 1.
                Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null,0);
                Criteria crit_unassigned_system = null;

                if(fromModule !=null && "Dashboard".equals(fromModule) ){
                    crit_unassigned_system = crit_open.and(crit_unassigned);
                    theCrit = getSiteDashBoradSC(request,crit_unassigned_system,theCrit);
                }else{
                    crit_unassigned_system = crit_open.and(crit_unassigned);
                    theCrit = crit_unassigned_system;
                }
            }else if(viewName.equalsIgnoreCase("Unassigned_Overdue_System")){

                Criteria crit_open = getStatusCriteria("pending");
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);

                Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null,0);
                Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
                theCrit = crit_unassigned_system;

                logger.log(Level.FINE, "The final crit is:{0}", theCrit);
            }else if(viewName.equals("Assigned_System")){

                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, 1);
                theCrit = crit_assigned;

            }else if(viewName.equals("Assigned_Overdue_System")){


                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, 1);

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);

                // Compares STATUSID with the Resolved id using comparator 1. Unlike the other
                // overdue views, it adds no pending-status criteria.
                Long opid = getStatusID("Resolved");

                Criteria crit_resolved= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 1);



                Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
                theCrit = crit_assigned_overdue_system;
            } else if(viewName.equals("MyOpen_Or_Unassigned")){
                //(Owner is current loggedUser and status is Open) or (Unassigned and all pending requests)

                Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID") , 0);
                Long opid = getStatusID("Open");

                Criteria crit_open= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                crit_owner = crit_owner.and(crit_open);

                Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null,0);
                Criteria crit_allPending = getStatusCriteria("pending");
                Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);


                // The result is (owner is the user AND status Open) OR (no owner AND any pending
                // status). values must carry USER_ID.
                Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
                theCrit = my_open_unassigned;

            }else if(viewName.endsWith("_User")){

                //Criteria based on User
                Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID") , 0);


                if(viewName.equals("All_Completed_User")){
                    Criteria crit_closed = getStatusCriteria("closed");

                    Criteria crit_All_com_user = crit_closed.and(crit_owner);
                    theCrit = crit_All_com_user;

                }else if(viewName.equals("Due_Today_User")){

                    // Same due-today window as Overdue_System_Today, limited to requests owned by
                    // the user.
                    Criteria crit_open = getStatusCriteria("pending_timer_running");

                    Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME") ,5);
                    Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);


                    Criteria crr_timefactor  = crit_curr_time.and(crit_end_time);
                    Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);

                    Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
                    theCrit = crit_due_today_user;
                }else if(viewName.equals("All_Pending_User")){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_All_pe_user = crit_open.and(crit_owner);
                    theCrit = crit_All_pe_user;
                }else if(viewName.equals("All_Pending_Requests_Tasks_User")){
                    // display pending requests and also include those pending requests which have pending tasks

                    //1. Request's criteria -  Pending status and the person assigned as owner (same as "All_Pending" view)
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_All_pe_user = crit_open.and(crit_owner);

                    //2. For task criteria
                    // a. get status ids of all pending statuses and criteria to check if any of the tasks have owner assigned
                    Vector pendingStatus = getStatusIdVec("pending");
                    // b. a sub query to get workorder ids that have 1 or more tasks in pending state owned by the user.
                    SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                    Column col = Column.getColumn("WorkOrderToTaskDetails","WORKORDERID");
                    sq2.addSelectColumn(col);
                    String[] str1 = {"TASKID"};
                    String[] str2 = {"TASKID"};
                    Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
                    sq2.addJoin(wotd);
                    // The task subquery selects WORKORDERID of tasks that are in any pending
                    // status and owned by USER_ID. The pending ids come from getStatusIdVec, the
                    // same cached map getStatusCriteria reads.
                    Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),pendingStatus.toArray(), 8);
                    Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), values.get("USER_ID"), 0);
                    Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
                    sq2.setCriteria(pendingTaskOwnerCriteria);
                    // The subquery is built separately from the main query, so it receives
                    // updateHelpdeskCriteria here, as the other separately built subqueries in
                    // this class do.
                    MDHSettings.getInstance().updateHelpdeskCriteria(sq2);
                    DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
                    // A request matches when wo.WORKORDERID is among the ids of the task subquery,
                    // compared through comparator 8 against the derived column.
                    Criteria taskCriteria = new Criteria(Column.getColumn("wo","WORKORDERID"), column, 8);

                    //Adding Task requests into the pending requests view; a Union Query is used except on postgres.

                    if(ConnectionUtil.getActiveDBServer().equals("postgres")){
                        // On the postgres server the owned-pending set and the task set are joined
                        // with a plain OR inside the main query's criteria.
                        crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                        theCrit = crit_All_pe_user;
                    }
                    else{
                        //First Select Query- Workorders assigned to the current user, and which has pending Open status
                        Criteria critforOwner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"),
                                values.get("USER_ID"), 0);
                        // The non-postgres path rebuilds the owner and pending tests against
                        // unaliased table names, because they now sit in separate queries rather
                        // than in the main query.
                        Criteria openStatusCrit = getStatusCriteria("pending","WorkOrderStates");

                        crit_All_pe_user = openStatusCrit.and(critforOwner);
                        UnionQueryImpl workorderTaskUnionQuery = null;
                        SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                        ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                        ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                        MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
                        //Second Select Query- Tasks criteria using  the Sub Query formed from column "column"
                        //established in Step two
                        SelectQueryImpl taskSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        taskCriteria  = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),
                                column, 8);
                        taskSQL.setCriteria(taskCriteria);
                        taskSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

                        //Union Query
                        workorderTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL,taskSQL,false);
                        //Joining
                        DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE",workorderTaskUnionQuery);
                        // The union of owned-pending ids and task-pending ids is wrapped as the
                        // derived table TASKRESTRICTIONTABLE, and a select of all its columns
                        // becomes the value list for the id test.
                        SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                        taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));

                        DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
                        // theCrit becomes the id-in-union test alone. The owner and status
                        // conditions live inside the first query of the union.
                        theCrit = new Criteria(Column.getColumn("wo","WORKORDERID"), column1, 8);}
                }else if(viewName.equals("Overdue_User")){

                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);

                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);

                    theCrit = crit_overdue_open_user;

                } else if(viewName.equals("Onhold_User")){
                    Long ohid = getStatusID("Onhold");
                    Criteria onhold_c= new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
                    Criteria crit_onhold_user = onhold_c.and(crit_owner);
                    theCrit = crit_onhold_user;
                }

                else if(viewName.equals("Closed_User")){
                    Long clid = getStatusID("Closed");
                    Criteria cl_c= new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                    Criteria crit_cl_user = cl_c.and(crit_owner);
                    theCrit = crit_cl_user;

                }else if(viewName.equals("Open_User")){
                    Long opid = getStatusID("Open");
                    Criteria open_c= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    Criteria crit_open_user = open_c.and(crit_owner);

                    theCrit = crit_open_user;
                }else if(viewName.equals("All_User")){
                    // All_User restricts on the owner only and adds no status criteria.
                    theCrit = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID") , 0);
                }

            }else if(viewName.endsWith("_Requester")){
                //Criteria based on Requester.
                Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), values.get("USER_ID") , 0);
                Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), values.get("USER_ID") , 0);
                if(crit_oboUser != null){
                    crit_requester = crit_requester.or(crit_oboUser);
                }
                if(viewName.equalsIgnoreCase("Open_Requester")){
                    Long opid = getStatusID("Open");
                    Criteria open_c= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    Criteria crit_open_req = open_c.and(crit_requester);

                    theCrit = crit_open_req;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = getCriteriaForDashboard(request,crit_open_req,theCrit);

                        // The final true makes addFilterCriteriaBasedOnRequest add pending-status
                        // criteria when no chart column was clicked.
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true);
                    }
                }else if(viewName.equalsIgnoreCase("Onhold_Requester")){
                    Long ohid = getStatusID("Onhold");
                    Criteria onhold_c= new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
                    Criteria crit_onhold_req = onhold_c.and(crit_requester);
                    theCrit = crit_onhold_req;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, false);
                    }
                }else if(viewName.equalsIgnoreCase("All_Pending_Requester")){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                    theCrit = crit_All_pe_requester;
                    if(request!=null){
                        // overdueToday is read only when request is non-null and must be a Boolean
                        // if present. When it is true, DUEBYTIME is bounded by CURRENTTIME and
                        // ENDTIME as in the due-today views.
                        Object overdueToday = request.getAttribute("overdueToday");
                        if(overdueToday!=null && (Boolean)overdueToday){
                            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);
                            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                            theCrit = theCrit.and(crr_timefactor);
                        }
                    }
                }else if(viewName.equalsIgnoreCase("All_Completed_Requester")){
                    Criteria crit_closed = getStatusCriteria("closed");

                    Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                    theCrit = crit_All_com_requester;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "COMPLETEDTIME"));
                    }
                }else if(viewName.equalsIgnoreCase("Closed_Requester")){
                    Long clid = getStatusID("Closed");
                    Criteria close_c= new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                    Criteria crit_closed_req = close_c.and(crit_requester);
                    theCrit = crit_closed_req;
                }else if(viewName.equalsIgnoreCase("All_Requester")){
                    theCrit = crit_requester;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "CREATEDTIME"));
                    }
                }else if((viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    theCrit = crit_overdue_open.and(crit_requester);

                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        // The OverdueOpen variants ask addFilterCriteriaBasedOnRequest for the
                        // Open status instead of the pending criteria when no chart column was
                        // clicked.
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_Requester");
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                    }
                }
            }
            else if(viewName.equals("Waiting_Update")){
                // Matches EDITING_STATUS 1 with the current user as editor; Updated_By_Me below
                // matches 2. Both set isEditorView, so no role restriction is added for them.
                Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"), Integer.valueOf(1),0);
                Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID") , 0);
                theCrit = waitingForUpdate.and(waitingForMe);
                isEditorView = true;
            }else if(viewName.equals("Updated_By_Me")){
                Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"), Integer.valueOf(2),0);
                Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID") , 0);
                theCrit = waitingForUpdate.and(waitingForMe);
                isEditorView = true;
            }
            //Switching the criteria based on role(Department,site,Functional Group) with the user selected.
            else if(viewName.endsWith("_Department")){

                // DEPT_ID must be a Long in values, otherwise the cast fails. A missing key yields
                // a criteria comparing DEPTID with null.
                Long deptID = (Long)values.get("DEPT_ID");
                Criteria deptCr = new Criteria(Column.getColumn("wo", "DEPTID"), deptID, 0);

                Criteria statusCr = null;

                if(viewName.equals("Open_Department")){
                    Long opid = getStatusID("Open");
                    statusCr= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    Criteria status_dept_cr  = statusCr.and(deptCr);

                    theCrit = status_dept_cr;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = getCriteriaForDashboard(request,status_dept_cr,theCrit);
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true);
                    }
                }else if(viewName.equals("Onhold_Department")){
                    Long ohid = getStatusID("Onhold");
                    statusCr = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
                    theCrit = statusCr.and(deptCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, false);
                    }
                }else if(viewName.equals("Closed_Department")){
                    Long clid = getStatusID("Closed");
                    statusCr= new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                    theCrit=  statusCr.and(deptCr);
                }else if(viewName.equals("Pending_Department")){
                    statusCr = getStatusCriteria("pending");
                    theCrit = statusCr.and(deptCr);
                    // This branch reads request attributes without checking request, so
                    // Pending_Department needs a non-null request even outside the Dashboard. The
                    // same holds for Pending_Site and Pending_All.
                    Object overdueToday = request.getAttribute("overdueToday");
                    if(overdueToday!=null && (Boolean)overdueToday){
                        Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                        Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);
                        Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                        theCrit = theCrit.and(crr_timefactor);
                    }
                }else if(viewName.equals("Completed_Department")){

                    statusCr = getStatusCriteria("closed");
                    theCrit = statusCr.and(deptCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "COMPLETEDTIME"));
                    }
                }else if(viewName.equals("All_Department")){
                    theCrit=  deptCr;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "CREATEDTIME"));
                    }
                }else if((viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department"))){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    theCrit = crit_overdue_open.and(deptCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_Department");
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true , isOverdueOpen);
                    }
                }
            }else if(viewName.endsWith("_Site")){

                // SITE_ID, a Long, selects the site for the _Site views. getCriteriaForSite later
                // reads a different key, SITEID, for the upper-case _SITE view names.
                Long siteID = (Long)values.get("SITE_ID");
                Criteria siteCr = new Criteria(Column.getColumn("wo", "SITEID"), siteID , 0);

                Criteria statusCr = null;

                if(viewName.equals("Open_Site")){
                    Long opid = getStatusID("Open");
                    statusCr= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    Criteria status_site_cr = statusCr.and(siteCr);
                    theCrit = status_site_cr;

                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit= getCriteriaForDashboard(request,status_site_cr,theCrit);
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true);
                    }
                }else if(viewName.equals("Onhold_Site")){
                    Long ohid = getStatusID("Onhold");
                    statusCr = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
                    theCrit = statusCr.and(siteCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, false);
                    }
                }else if(viewName.equals("Closed_Site")){
                    Long clid = getStatusID("Closed");
                    statusCr= new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                    theCrit=  statusCr.and(siteCr);
                }else if(viewName.equals("Pending_Site")){
                    statusCr = getStatusCriteria("pending");
                    theCrit = statusCr.and(siteCr);
                    Object overdueToday = request.getAttribute("overdueToday");
                    if(overdueToday!=null && (Boolean)overdueToday){
                        Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                        Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);
                        Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                        theCrit = theCrit.and(crr_timefactor);
                    }
                }else if(viewName.equals("Completed_Site")){
                    statusCr = getStatusCriteria("closed");
                    theCrit = statusCr.and(siteCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "COMPLETEDTIME"));
                    }
                }else if(viewName.equals("All_Site")){
                    theCrit=  siteCr;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = theCrit.and(getDayCriteria(request, values, "CREATEDTIME"));
                    }
                }else if(viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    theCrit = crit_overdue_open.and(siteCr);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_Site");
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true , isOverdueOpen);
                    }
                }
            }else if(viewName.endsWith("_All")){
                // Views ending in _All carry no owner, department or site restriction; only the
                // status and Dashboard filters apply.
                if(viewName.equals("Open_All")){
                    Long opid = getStatusID("Open");
                    Criteria statusCr= new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    theCrit = statusCr;
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = getCriteriaForDashboard(request,statusCr,theCrit);
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true);
                    }
                }else if(viewName.equals("Onhold_All")){
                    Long ohid = getStatusID("Onhold");
                    theCrit = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, false);
                    }
                }else if(viewName.equals("Closed_All")){
                    Long clid = getStatusID("Closed");
                    theCrit = new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
                }else if(viewName.equals("Pending_All")){
                    theCrit = getStatusCriteria("pending");
                    Object overdueToday = request.getAttribute("overdueToday");
                    if(overdueToday!=null && (Boolean)overdueToday){
                        Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                        Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);
                        Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                        theCrit = theCrit.and(crr_timefactor);
                    }

                }else if(viewName.equals("Completed_All")){
                    theCrit = getStatusCriteria("closed");

                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        Criteria crr_timefactor = getDayCriteria(request, values, "COMPLETEDTIME");
                        theCrit = theCrit.and(crr_timefactor);
                    }
                }else if(viewName.equals("Requests_All")){
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        theCrit = getDayCriteria(request, values, "CREATEDTIME");
                    }else{
                        theCrit = null;
                    }
                }else if((viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All"))){
                    Criteria crit_open = getStatusCriteria("pending");
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                    theCrit = crit_overdue.and(crit_open);
                    if(fromModule !=null && "Dashboard".equals(fromModule) ){
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_All");
                        // These two views are the only callers that pass isAllRequests true, which
                        // is what turns on same-name queue expansion in
                        // addFilterCriteriaBasedOnRequest.
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, true, true, isOverdueOpen);
                    }
                }
            }else if(ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")){
                // Account views are recognised only in MSP or SCP builds. The default hook returns
                // theCrit, which is null at this point, unchanged, so a subclass has to override
                // it to restrict by account.
                theCrit = handleCriteriaForAccountView(theCrit, viewName, values);
            }else if(viewName.endsWith("_QUEUE")){

                // For _QUEUE views, a named queue uses QUEUENAME from values, and ALL_QUEUE uses
                // every queue in which USER_ID is a technician. Both are combined with the pending
                // statuses. The WorkOrder_Queue join further down uses type 2 for these views.
                Criteria crit_q = null;
                //criteria for groups

                if(!viewName.equals("ALL_QUEUE")){
                    crit_q =  getQueueCriteriaFromName((String)values.get("QUEUENAME"),"wo_queue");
                }else{
                    crit_q =  getQueueCriteria((Long)values.get("USER_ID"),"wo_queue","QUEUEID");
                }

                Criteria crit_open = getStatusCriteria("pending");
                crit_q = crit_open.and(crit_q);
                theCrit = crit_q;


            }else if(viewName.equals("SearchNWorkOrder")){
                // Lucene is used only when it is enabled, the Request module id resolves,
                // SearchStr is given and no sub-module search is requested; its matching ids
                // become an id-list criteria. Otherwise getSearchCriteria ORs wildcard tests
                // across many columns. Those tests include the ACI1 alias, which is joined only
                // for this view.
                String subSearchStr = (String)values.get("subModName");
                Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Request");
                String srchStr = (String)values.get("SearchStr");
                boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
                if(moduleID != null && srchStr != null && isEnableLucene &&  subSearchStr == null){
                    ArrayList<Long> woID = LuceneIndexUtil.getInstance().search(moduleID, srchStr);
                    Criteria search_criteria = new Criteria(new Column("wo","WORKORDERID"),woID.toArray(),8);
                    theCrit = search_criteria;
                }else{
                    Criteria search_criteria = getSearchCriteria(srchStr);
                    theCrit = search_criteria;
                }
            }
            /* Criteria for custom views defined by user */
            else if(viewName.endsWith("_MyView")) {
                // The filter id is the part before _MyView; for example "42_MyView" gives 42. A
                // non-numeric prefix throws NumberFormatException.
                Long filterId = Long.parseLong(viewName.substring(0,viewName.indexOf("_MyView")));
                // On a cache miss, getCustomFilterDO reloads the custom filter DataObject and
                // caches it again.
                DataObject dObj = (DataObject)SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
                if(dObj==null) {
                    dObj = getCustomFilterDO();
                }
                if(!dObj.isEmpty()) {
                    // If no CustomFilter_SQL row has this id, theCrit stays null and joins stays
                    // empty. The view then runs with only the parent-request and role
                    // restrictions.
                    Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"),filterId,0));
                    if(queryRow!=null) {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        // The stored query is loaded by its QUERYID, and its criteria becomes the
                        // view criteria.
                        SelectQuery sql = QueryUtil.getSelectQuery(queryID);
                        theCrit = sql.getCriteria();
                        // Under an MSP license, any LOGGEDINTECH template in the stored criteria
                        // is replaced with the current technician's first name, and the replaced
                        // criteria is written back to the stored query object.
                        if(ServiceDeskUtil.isMSPLicense()){
                            HashMap valuesForTemplates = new HashMap();
                            DataObject dobj = UserAdminUtil.getInstance().getUserDO(ServiceDeskUtil.getInstance().getUserId());
                            String techName = (String)dobj.getFirstValue("AaaUser", "FIRST_NAME");
                            valuesForTemplates.put("LOGGEDINTECH", techName);
                            theCrit =  QueryUtil.getTemplateReplacedCriteria(theCrit, valuesForTemplates);
                            sql.setCriteria(theCrit);
                        }
                        // The stored query's joins are merged into the main query later, so its
                        // criteria can refer to the aliases those joins define.
                        joins = sql.getJoins();
                        selectCols = sql.getSelectColumns();
                    }
                }
            }else if(viewName.equals("Pending_Approval")){
                theCrit = getStatusCriteria("pending");
                // Here APPR_STATUSID is compared with the fixed value 1, while the next view looks
                // the id up by the name Pending Approval.
                theCrit = theCrit.and(new Criteria(Column.getColumn("wos", "APPR_STATUSID"), new Long(1L), 0));
            }else if(viewName.equals("My_Pending_Request_Awaiting_approval")) {
                Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
                theCrit = crit_requester.and(getStatusCriteria("pending"));
                theCrit = theCrit.and(new Criteria(Column.getColumn("wos", "APPR_STATUSID"), ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
            }else if(viewName.equals("My_Pending_Approval")){
                // Resolved immediately: a separate query finds requests in a pending status whose
                // approval state, approval detail and approval level are all at
                // MultiLevelApprovalUtil.pending, and whose approver is the logged-in technician
                // by id or by e-mail. The main query is then limited to that fixed id list.
                Long loggedTechID = ServiceDeskUtil.getInstance().getUserId();
                String userMail = getUserEmailId(loggedTechID);
                SelectQueryImpl pendingSql = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrder","wo"));
                pendingSql.addSelectColumn(Column.getColumn("wo","WORKORDERID"));
                pendingSql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","wos",2));
                pendingSql.addJoin(new Join("WorkOrder","Request_ApprovalLevel",new String[]{"WORKORDERID"},new String[]{"EntityID"},"wo","Request_ApprovalLevel",2));
                pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalLevel",new String[]{"LevelID"},new String[]{"id"},2));
                pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},2));
                Criteria selCrit = getStatusCriteria("pending");
                selCrit = selCrit.and(new Criteria(Column.getColumn("wos", "APPR_STATUSID"), MultiLevelApprovalUtil.pending, 0));
                selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
                selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),MultiLevelApprovalUtil.pending, 0));
                Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),loggedTechID,0);
                // The e-mail alternative also counts approvals addressed to the user's mail
                // address rather than the user id. getUserEmailId returns an empty string when no
                // address is stored.
                userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails","EMAIL"),userMail,0,false));
                selCrit = selCrit.and(userIdCrit);
                pendingSql.setCriteria(selCrit);
                DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
                ArrayList woList = new ArrayList();
                for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();) {
                    Row row = (Row) iter.next();
                    woList.add(row.get("WORKORDERID"));
                }
                // The ids are copied into an array for an id-list test under comparator 8 on
                // wo.WORKORDERID.
                theCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"),woList.toArray(),8);
            }else if(viewName.equals("Service_Requests") || viewName.equals("Incident_Requests")){
                // These two views set globalViewName themselves, so the catalog-template filter
                // below applies even when the caller passed no global view.
                globalViewName = viewName;
            }
            else if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")){
                // Share views use the share criteria for USER_ID. Their names start with Share_,
                // which later skips the role restriction.
                theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria((Long)values.get("USER_ID"),"wo",true, true);
                if(viewName.equals("Share_Pending")) {
                    theCrit = theCrit.and(getStatusCriteria("pending"));
                }
            }
            else if(viewName.equals("missed_chat_requests"))
            {
                // The missed chat view compares REQ_CHAT_TYPE with 1, and the closed chat view
                // below compares it with 2. A requester additionally sees only chats where they
                // are the requester or the OBOID user.
                theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(1),0);
                if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId , 0);
                    Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId , 0);
                    if(crit_oboUser != null){
                        crit_requester = crit_requester.or(crit_oboUser);
                    }
                    theCrit = theCrit.and(crit_requester);
                }
            }
            else if(viewName.equals("closed_chat_requests"))
            {
                theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(2),0);
                if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId , 0);
                    Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId , 0);
                    if(crit_oboUser != null){
                        crit_requester = crit_requester.or(crit_oboUser);
                    }
                    theCrit = theCrit.and(crit_requester);
                }
            }
            else if(viewName.equals("OLA_Overdue_System_Today")) { // OVERDUE TODAY - FOR OLA CHART IN DASHBOARD
                Criteria crit_open = getStatusCriteria("pending_timer_running");
                Criteria crit_end_time = new Criteria(Column.getColumn("wo", "OLA_DUETIME"), values.get("ENDTIME"), 7);
                Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "OLA_DUETIME"), values.get("CURRENTTIME"), 5);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crit_due_today_system = crit_open.and(crr_timefactor);
                if (fromModule != null && "Dashboard".equals(fromModule)) {
                    theCrit = getSiteDashBoradSC(request, crit_due_today_system, theCrit);
                    String crit_col = (String) request.getAttribute("column");
                    if (crit_col != null) {
                        String crit_val = (String) request.getAttribute("value");
                        String crit_table = (String) request.getAttribute("table");
                        if (crit_table != null) {
                            Criteria colCri = null;
                            if (crit_val != null) {
                                colCri = new Criteria(Column.getColumn(crit_table, crit_col), new Long(crit_val), 0);
                            } else {
                                colCri = new Criteria(Column.getColumn(crit_table, crit_col), null, 0);
                            }
                            theCrit = theCrit.and(colCri);
                        }
                    }
                } else {
                    theCrit = crit_due_today_system;
                }
            }
            else if (viewName.equals("OLA_Overdue_System") || viewName.equals("OLA_Overdue_Open_System")) {

                // To get OLA overdue tickets which are created within the time period specified by administrator.
                Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS","12"));
                // Calendar.add rolls the current time back by the TIME_PERIOD months read from the
                // OLA_VIOLATED_REQUESTS config, 12 when unset. With 12, the bound is the same
                // moment one year earlier, and CREATEDTIME is compared with it under comparator 5.
                // A non-numeric setting throws NumberFormatException.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -time_period);
                Criteria timeCriteria = new Criteria(Column.getColumn("wo","CREATEDTIME"),calendar.getTimeInMillis(), 5);

                Criteria crit_open = getStatusCriteria("pending_timer_running");
                // Violation is read from OLA_STATUS, whose id is looked up by the name Violated.
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);

                Criteria crit_overdue_timeperiod = crit_overdue.and(timeCriteria).and(crit_open);
                if (fromModule != null && "Dashboard".equals(fromModule)) {
                    theCrit = getSiteDashBoradSC(request, crit_overdue_timeperiod, theCrit);
                    String crit_col = (String) request.getAttribute("column");

                    // OLA_Overdue_Open_System adds the Open status on top of the violated,
                    // pending-timer and time-window conditions.
                    if(viewName.equals("OLA_Overdue_Open_System")) {
                        Criteria openCriteria = new Criteria(Column.getColumn("wos", "STATUSID"), getStatusID("Open"), 0);
                        theCrit = theCrit.and(openCriteria);
                    }

                    if (crit_col != null) {
                        String crit_val = (String) request.getAttribute("value");
                        String crit_table = (String) request.getAttribute("table");
                        if (crit_table != null) {
                            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                            String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "DASHBOARD-SITE");
                            if (crit_table.equals("wo_ola") && crit_val != null && (dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")) {
                                Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                                String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
                                ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
                                if (queueIds.size() > 0) {
                                    // Same-name queue expansion as in the overdue view, but on the
                                    // wo_ola alias, and it also requires IS_VIOLATED true on those
                                    // rows.
                                    Criteria queueViolationCriteria = new Criteria(Column.getColumn(crit_table, "IS_VIOLATED"), true, 0);
                                    queueViolationCriteria = queueViolationCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn(crit_table, crit_col), queueIds.toArray(), 8));
                                    theCrit = theCrit.and(queueViolationCriteria);
                                }
                            }
                        }
                    }
                } else {
                    theCrit = crit_overdue_timeperiod;
                }
            }

            else if("Group_OLA_Overdue".equals(viewName))  {   // DETAILED OLA OVERDUE GROUP WISE (OLA CHART IN DASHBOARD)
                Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS","12"));
                Calendar calendar = Calendar.getInstance();     // CREATED TIME PERIOD
                calendar.add(Calendar.MONTH, -time_period);
                Criteria timeCriteria = new Criteria(Column.getColumn("wo","CREATEDTIME"),calendar.getTimeInMillis(), 5);
                // A request counts when one of the user's queues appears in WO_Group_OLA_Info with
                // IS_VIOLATED true, combined with a pending status and the creation window. The
                // wo_ola join for this view is added further down.
                Criteria queueOverdueCriteria =	getQueueCriteria((Long)values.get("USER_ID"),"wo_ola","QUEUEID");      // GROUP = QUEUE , QUEUEID = GROUPID     Ref: wo_ola.QUEUEID
                queueOverdueCriteria = queueOverdueCriteria.and(new Criteria(Column.getColumn("wo_ola","IS_VIOLATED"), true, 0));
                Criteria pendingCriteria = getStatusCriteria("pending");
                queueOverdueCriteria = pendingCriteria.and(queueOverdueCriteria).and(timeCriteria);
                if ((fromModule != null && "Dashboard".equals(fromModule))) {
                    theCrit = getSiteDashBoradSC(request, queueOverdueCriteria, theCrit);
                    String crit_col = (String) request.getAttribute("column");
                    if (crit_col != null) {                                     // CRITERIA BASED ON CLICKING THE DIFFERENT TYPE OF PIE CHART PARTS
                        String crit_val = (String) request.getAttribute("value");
                        String crit_table = (String) request.getAttribute("table");
                        if (crit_table != null) {
                            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                            String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "DASHBOARD-SITE");
                            if (crit_table.equals("wo_ola") && crit_val != null && (dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")) {
                                Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                                String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
                                ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
                                if (queueIds.size() > 0) {
                                    theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table, crit_col), queueIds.toArray(), 8));
                                }
                            } else {
                                Criteria colCri = null;
                                if (crit_val != null) {
                                    colCri = new Criteria(Column.getColumn(crit_table, crit_col), new Long(crit_val), 0);
                                } else {
                                    colCri = new Criteria(Column.getColumn(crit_table, crit_col), null, 0);
                                }
                                theCrit = theCrit.and(colCri);
                            }
                        }
                    }
                } else {
                    theCrit = queueOverdueCriteria;
                }
            }

            // The catalog filter is ANDed after view selection: Service_Requests keeps
            // IS_CATALOG_TEMPLATE true and Incident_Requests keeps false. theCrit may still be
            // null here, in which case the filter becomes the whole criteria.
            if(globalViewName !=null && (globalViewName.equals("Service_Requests"))){
                if(theCrit == null){
                    theCrit = new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,0);
                }else{
                    theCrit = theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,0));
                }
            }else if(globalViewName !=null && (globalViewName.equals("Incident_Requests"))){
                if(theCrit == null){
                    theCrit = new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,0);
                }else{
                    theCrit = theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,0));
                }
            }



            /******************Query Generation starts********************************/
            //Initializing base table
            Table tb = Table.getTable("WorkOrder", "wo");

            //selecting basic columns
            SelectQueryImpl woSqImpl  = new SelectQueryImpl(tb);

            String[] baseTableColumns10 = {"WORKORDERID"};
            String[] referencedTableColumns10 = {"WORKORDERID"};

            String[] base3 = {"WORKORDERID"};
            String[] derived3 = {"WORKORDERID"};
            // The dynamic fields table is joined as wof. The UDF tests in getSearchCriteria
            // address its columns through this alias.
            Join j3 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), base3, derived3, "wo", "wof", 1);
            woSqImpl.addJoin(j3);

            String[] serviceCat = {"WORKORDERID"};
            //Initializing Join instance
            Join servCatCommonField = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), base3, serviceCat, "wo", "scf", 1);
            //adding the join
            woSqImpl.addJoin(servCatCommonField);

            String [] wotoproj = {"WORKORDERID"};
            // WOToProjects is joined as wtp so that each row carries PROJECTID.
            Join projJoin = new Join("WorkOrder","WOToProjects", base3, wotoproj, "wo", "wtp", 1);
            //adding the join
            woSqImpl.addJoin(projJoin);

            woSqImpl.addSelectColumn(Column.getColumn("wtp","PROJECTID"));

            // Several select columns refer to aliases such as cd, scd, icd, ti, qd, std, lvd, mdd
            // and serdef that are joined only later. For _MyView views those aliases must come
            // from the stored query or from the fallback joins.
            woSqImpl.addSelectColumn(Column.getColumn("wos","NOTIFICATIONSTATUS"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","UNREPLIEDCOUNT"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","SHOWNOTESTOTECH"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","OWNERID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","ISFCR"));
            woSqImpl.addSelectColumn(Column.getColumn("aau", "USER_ID"));
            woSqImpl.addSelectColumn(WORKORDER_PK_COL);
            // IS_CATALOG_TEMPLATE is selected twice, under TemplateType and under its own name, so
            // it can be read by either alias.
            woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","TemplateType"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","TITLE","Title"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","IS_CATALOG_TEMPLATE"));
            woSqImpl.addSelectColumn(Column.getColumn("aau","FIRST_NAME","Requester"));
            woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYID"));
            woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYNAME","Category"));
            woSqImpl.addSelectColumn(Column.getColumn("scd","SUBCATEGORYID"));
            woSqImpl.addSelectColumn(Column.getColumn("scd","NAME","Sub Category"));
            woSqImpl.addSelectColumn(Column.getColumn("icd","ITEMID"));
            woSqImpl.addSelectColumn(Column.getColumn("icd","NAME","Item"));
            woSqImpl.addSelectColumn(Column.getColumn("ti","FIRST_NAME","Owner"));
            woSqImpl.addSelectColumn(Column.getColumn("cbau","FIRST_NAME","Created By"));
            woSqImpl.addSelectColumn(Column.getColumn("oboaau","FIRST_NAME","OnBehalfOf"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","DUEBYTIME","DueBy"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","FR_DUETIME","FR_DUETIME"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","COMPLETEDTIME","CompletedTime"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","RESPONDEDTIME","RespondedTime"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","RESOLVEDTIME","ResolvedTime"));
            woSqImpl.addSelectColumn(Column.getColumn("qd","QUEUENAME","Group"));
            woSqImpl.addSelectColumn(Column.getColumn("std","STATUSNAME","Status"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","CREATEDTIME","CreatedDate"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","ISREAD"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","DESCRIPTION"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","HELPDESKID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","HASATTACHMENT"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","APPR_STATUSID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","PRIORITYID"));



            woSqImpl.addSelectColumn(Column.getColumn("wo","TEMPLATEID","TemplateId"));
            woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYID"));
            woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYNAME","Priority"));
            woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYCOLOR","PriorityColor"));
            woSqImpl.addSelectColumn(Column.getColumn("urgdef","URGENCYID"));
            woSqImpl.addSelectColumn(Column.getColumn("urgdef","NAME","Urgency"));
            woSqImpl.addSelectColumn(Column.getColumn("impdef","IMPACTID"));
            woSqImpl.addSelectColumn(Column.getColumn("impdef","NAME","Impact"));
            woSqImpl.addSelectColumn(Column.getColumn("rtdef","REQUESTTYPEID"));
            woSqImpl.addSelectColumn(Column.getColumn("rtdef","NAME","RequestType"));

            woSqImpl.addSelectColumn(Column.getColumn("wos","LEVELID"));
            woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELID"));
            woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELNAME","Level"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","MODEID"));
            woSqImpl.addSelectColumn(Column.getColumn("mdd","MODEID"));
            woSqImpl.addSelectColumn(Column.getColumn("mdd","MODENAME","Mode"));

            woSqImpl.addSelectColumn(Column.getColumn("wos","ISOVERDUE"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","IS_FR_OVERDUE"));

            woSqImpl.addSelectColumn(Column.getColumn("wo","DEPTID"));
            woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTID"));
            woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTNAME","Department"));

            woSqImpl.addSelectColumn(Column.getColumn("wos","HASLINKEDREQUEST"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","LINKEDWORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","SERVICEID"));
            woSqImpl.addSelectColumn(Column.getColumn("serdef","SERVICEID"));
            woSqImpl.addSelectColumn(Column.getColumn("serdef","NAME","Service"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","EDITING_STATUS"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","EDITORID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","LAST_TECH_UPDATE"));
            // ISVIPUSER is read from two SDUser joins added below: SDUser for the requester and
            // SDUSER_ONBEHALFOF for the on-behalf-of user.
            woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER", "ISVIPUSER"));
            woSqImpl.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF","ISVIPUSER", "ONBEHALFOFVIP"));
            woSqImpl.addSelectColumn(Column.getColumn("wo", "ISPARENT" ));
            woSqImpl.addSelectColumn(Column.getColumn("wo","TOTAL_COST"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","STATUSID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","CATEGORYID"));
            // wo_queue.QUEUEID is selected for every view, so the wo_queue alias must exist.
            // Standard views join it directly, and custom views get it through the alias rewrite
            // in the merge loop.
            woSqImpl.addSelectColumn(Column.getColumn("wo_queue","QUEUEID"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","SCHEDULEDSTARTTIME"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","SCHEDULEDENDTIME"));
            woSqImpl.addSelectColumn(Column.getColumn("wo", "REQUESTERID", "RequesterID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos" , "IS_CANCEL_REQUESTED"));
            woSqImpl.addSelectColumn(Column.getColumn("std", "ISPENDING"));
            // Read here but used only after the criteria are combined, to decide whether a
            // sub-search applies.
            String subSearchStr=(String)values.get("subModName");
            String srchStr = (String)values.get("SearchStr");

            //integrating with site components
            woSqImpl = getSelectQueryForSite(woSqImpl);

            //For custom views the joins come from the stored query.
            if(!viewName.endsWith("_MyView")) {

                String[] baseTableColumns1 = {"WORKORDERID"};
                String[] referencedTableColumns1 = {"WORKORDERID"};

                // Every non-custom view gets the state, category, owner (ti), requester (aau),
                // priority, status and queue joins, so each criteria built above can rely on those
                // aliases.
                Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates",baseTableColumns1,referencedTableColumns1,"wo","wos",2);
                woSqImpl.addJoin(join_wo1_wos1);

                String[] baseTableColumns2 = {"CATEGORYID"};
                String[] referencedTableColumns2 = {"CATEGORYID"};

                Join join_wos2_cat2 = new Join("WorkOrderStates","CategoryDefinition",baseTableColumns2,referencedTableColumns2,"wos","cd",1);
                woSqImpl.addJoin(join_wos2_cat2);

                String[] baseTableColumns4 = {"OWNERID"};
                String[] referencedTableColumns4 = {"USER_ID"};

                // AaaUser is joined here as ti for the owner and aau for the requester, and again
                // later as cbau and oboaau. The alias decides which person a FIRST_NAME column
                // refers to.
                Join join_wos4_aaauser4 = new Join("WorkOrderStates", "AaaUser", baseTableColumns4, referencedTableColumns4, "wos", "ti", 1);
                woSqImpl.addJoin(join_wos4_aaauser4);

                String[] baseTableColumns3 = {"REQUESTERID"};
                String[] referencedTableColumns3 = {"USER_ID"};

                Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "wo", "aau", 1);
                woSqImpl.addJoin(join_wo3_aaauser3);

                String[] base2 = {"PRIORITYID"};
                String[] derived2 = {"PRIORITYID"};
                Join j2 = new Join("WorkOrderStates","PriorityDefinition",base2,derived2,"wos","pd",1);
                woSqImpl.addJoin(j2);

                String[] baseTableColumns5 = {"STATUSID"};
                String[] referencedTableColumns5 = {"STATUSID"};
                Join join_wos5_cat5 = new Join("WorkOrderStates","StatusDefinition",baseTableColumns5,referencedTableColumns5,"wos","std",1);
                woSqImpl.addJoin(join_wos5_cat5);



                // _QUEUE views join WorkOrder_Queue and QueueDefinition with type 2, all other
                // views with type 1. The alias wo_queue is the same in both cases, so queue
                // criteria work either way.
                if(viewName.endsWith("_QUEUE"))
                {
                    String[] baseTableColumns12 = {"WORKORDERID"};
                    String[] referencedTableColumns12 = {"WORKORDERID"};
                    Join join12 = new Join("WorkOrder","WorkOrder_Queue",baseTableColumns12,referencedTableColumns12,"wo","wo_queue",2);
                    woSqImpl.addJoin(join12);
                    String[] baseTableColumns13 = {"QUEUEID"};
                    String[] referencedTableColumns13 = {"QUEUEID"};
                    Join join13 = new Join("WorkOrder_Queue","QueueDefinition",baseTableColumns13,referencedTableColumns13,"wo_queue","qd",2);
                    woSqImpl.addJoin(join13);
                }
                else
                {
                    String[] baseTableColumns12 = {"WORKORDERID"};
                    String[] referencedTableColumns12 = {"WORKORDERID"};
                    Join join12 = new Join("WorkOrder","WorkOrder_Queue",baseTableColumns12,referencedTableColumns12,"wo","wo_queue",1);
                    woSqImpl.addJoin(join12);
                    String[] baseTableColumns13 = {"QUEUEID"};
                    String[] referencedTableColumns13 = {"QUEUEID"};
                    Join join13 = new Join("WorkOrder_Queue","QueueDefinition",baseTableColumns13,referencedTableColumns13,"wo_queue","qd",1);
                    woSqImpl.addJoin(join13);
                }

                // && binds tighter than ||, so Group_OLA_Overdue always gets the wo_ola join,
                // while OLA_Overdue_System gets it only when fromModule is Dashboard.
                if("Group_OLA_Overdue".equals(viewName) || "OLA_Overdue_System".equals(viewName) && fromModule !=null && "Dashboard".equals(fromModule) )    {
                    Join groupOLAJoin = new Join("WorkOrder","WO_Group_OLA_Info",new String[]{"WORKORDERID"},new String []{"WORKORDERID"},"wo","wo_ola", 1);
                    woSqImpl.addJoin(groupOLAJoin);
                }

                String[] baseTableColumns9 = {"DEPTID"};
                String[] referencedTableColumns9 = {"DEPTID"};
                Join join_wo4_dept1 = new Join("WorkOrder","DepartmentDefinition",baseTableColumns9,referencedTableColumns9,"wo","dpt",1);
                woSqImpl.addJoin(join_wo4_dept1);

                String[] base1 = {"LEVELID"};
                String[] derived1 = {"LEVELID"};
                Join j1 = new Join("WorkOrderStates","LevelDefinition",base1,derived1,"wos","lvd",1);
                woSqImpl.addJoin(j1);

                String[] base4 = {"MODEID"};
                String[] derived4 = {"MODEID"};
                Join j4 = new Join("WorkOrder","ModeDefinition",base4,derived4,"wo","mdd",1);
                woSqImpl.addJoin(j4);

                // Only the search view joins the contact tables, which provide the ACI1 alias used
                // by the e-mail test in getSearchCriteria.
                if(viewName.equals("SearchNWorkOrder")){
                    String[] base5 = {"USER_ID"};
                    String[] derived5 = {"USER_ID"};
                    Join j5 = new Join("AaaUser","AaaUserContactInfo",base5,derived5,"aau","AUCI1",1);
                    woSqImpl.addJoin(j5);
                    String[] base6 = {"CONTACTINFO_ID"};
                    String[] derived6 = {"CONTACTINFO_ID"};
                    Join j6 = new Join("AaaUserContactInfo","AaaContactInfo",base6,derived6,"AUCI1","ACI1",1);
                    woSqImpl.addJoin(j6);
                }


                String[] base7 = {"URGENCYID"};
                String[] derived7 = {"URGENCYID"};
                Join j7 = new Join("WorkOrderStates","UrgencyDefinition",base7,derived7,"wos","urgdef",1);
                woSqImpl.addJoin(j7);

                String[] base8 = {"IMPACTID"};
                String[] derived8 = {"IMPACTID"};
                Join j8 = new Join("WorkOrderStates","ImpactDefinition",base8,derived8,"wos","impdef",1);
                woSqImpl.addJoin(j8);

                String[] base9 = {"REQUESTTYPEID"};
                String[] derived9 = {"REQUESTTYPEID"};
                Join j9 = new Join("WorkOrderStates","RequestTypeDefinition",base9,derived9,"wos","rtdef",1);
                woSqImpl.addJoin(j9);

                String[] baseTableColumns14 = {"SUBCATEGORYID"};

                // The same one-element array serves both sides of the join, as SUBCATEGORYID has
                // the same name in both tables.
                Join join_wos2_subcat = new Join("WorkOrderStates","SubCategoryDefinition",baseTableColumns14,baseTableColumns14,"wos","scd",1);
                woSqImpl.addJoin(join_wos2_subcat);

                String[] baseTableColumns15 = {"ITEMID"};
                Join join_wos2_item = new Join("WorkOrderStates","ItemDefinition",baseTableColumns15,baseTableColumns15,"wos","icd",1);
                woSqImpl.addJoin(join_wos2_item);

                String[] base22 = {"SERVICEID"};
                String[] derived22 = {"SERVICEID"};
                Join j22 = new Join("WorkOrder","ServiceDefinition",base22,derived22,"wo","serdef",1);
                woSqImpl.addJoin(j22);

            }
            else if(viewName.endsWith("_MyView") && !joins.isEmpty()) {
                // definition tables not joined by the stored query are joined afterwards
                ArrayList leftOutList = new ArrayList();
                // leftOutList starts with seven definition tables. Each one a stored join
                // references is removed, and the rest get a default join after the loop. For
                // example, if the stored query joins DepartmentDefinition and ServiceDefinition,
                // the other five tables get fallback joins.
                int t = 0;
                leftOutList.add("SubCategoryDefinition");
                leftOutList.add("ItemDefinition");
                leftOutList.add("DepartmentDefinition");
                leftOutList.add("UrgencyDefinition");
                leftOutList.add("ImpactDefinition");
                leftOutList.add("RequestTypeDefinition");
                leftOutList.add("ServiceDefinition");
                for(int i=0;i<joins.size();i++) {
                    Join j = (Join)joins.get(i);
                    // These three joins are rebuilt on each pass only to be compared with the
                    // stored join through Join.equals. A stored join equal to any of them is not
                    // added: the fields and catalog joins already exist from the top of the
                    // method, and the threaded join is left out.
                    Join ignoreThisJoin = new Join("WorkOrder_Threaded", "WorkOrder", referencedTableColumns10, baseTableColumns10, "wot", "wo", 2);
                    Join ignoreThisJoin1 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), base3, derived3, "wo", "wof", 1);
                    Join ignoreThisJoin2 = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), base3, serviceCat, "wo", "scf", 1);
                    String s1 = j.getBaseTableName();
                    String s2 = j.getReferencedTableName();
                    if(leftOutList.contains(s2)) {
                        leftOutList.remove(s2);
                    }
                    // A join starting at WorkOrder_Queue is re-created with the base alias
                    // wo_queue, and a join ending at it gets the referenced alias wo_queue. This
                    // keeps the stored queue table on the alias that the wo_queue.QUEUEID column
                    // and the role criteria use. Only the first column pair of such a join is
                    // copied.
                    if(s1.equals("WorkOrder_Queue")) {
                        String [] s3 = {j.getBaseTableColumn(0)};
                        String [] s4 = {j.getReferencedTableColumn(0)};
                        Join j1  = new Join(s1,s2,s3,s4,"wo_queue",j.getReferencedTableAlias(),j.getJoinType());
                        woSqImpl.addJoin(j1);
                        // The re-created join replaces the stored one, and the equality checks
                        // below are skipped for it.
                        continue;
                    }
                    if(s2.equals("WorkOrder_Queue")) {
                        String[] s3 = {j.getBaseTableColumn(0)};
                        String[] s4 = {j.getReferencedTableColumn(0)};
                        Join j1 = new Join(s1, s2, s3, s4, j.getBaseTableAlias(), "wo_queue", j.getJoinType());
                        woSqImpl.addJoin(j1);
                    }
                    else if(j.equals(ignoreThisJoin) || j.equals(ignoreThisJoin1) || j.equals(ignoreThisJoin2)) {
                        continue;
                    }
                    else {
                        logger.log(Level.FINE,"added join to list {0}",j);
                        woSqImpl.addJoin(j);
                    }
                }
                // Adds a default join for each definition table the stored query did not
                // reference, so select columns on scd, icd, dpt, urgdef, impdef, rtdef and serdef
                // can resolve.
                for(t=0;t<leftOutList.size();t++) {
                    String tbName = (String) leftOutList.get(t);
                    if(tbName.equals("SubCategoryDefinition")) {
                        String[] baseTableColumns14 = {"SUBCATEGORYID"};
                        Join join_wos2_subcat = new Join("WorkOrderStates", "SubCategoryDefinition", baseTableColumns14, baseTableColumns14, "wos", "scd", 1);
                        woSqImpl.addJoin(join_wos2_subcat);
                    }
                    else if(tbName.equals("ItemDefinition")) {
                        String[] baseTableColumns15 = {"ITEMID"};
                        Join join_wos2_item = new Join("WorkOrderStates", "ItemDefinition", baseTableColumns15, baseTableColumns15, "wos", "icd", 1);
                        woSqImpl.addJoin(join_wos2_item);

                    }
                    else if(tbName.equals("UrgencyDefinition")) {
                        String[] base7 = {"URGENCYID"};
                        String[] derived7 = {"URGENCYID"};
                        Join j7 = new Join("WorkOrder","UrgencyDefinition",base7,derived7,"wos","urgdef",1);
                        woSqImpl.addJoin(j7);
                    }
                    else if(tbName.equals("ImpactDefinition")) {
                        String[] base8 = {"IMPACTID"};
                        String[] derived8 = {"IMPACTID"};
                        Join j8 = new Join("WorkOrder","ImpactDefinition",base8,derived8,"wos","impdef",1);
                        woSqImpl.addJoin(j8);
                    }
                    else if(tbName.equals("RequestTypeDefinition")) {
                        String[] base9 = {"REQUESTTYPEID"};
                        String[] derived9 = {"REQUESTTYPEID"};
                        Join j9 = new Join("WorkOrder","RequestTypeDefinition",base9,derived9,"wos","rtdef",1);
                        woSqImpl.addJoin(j9);
                    }
                    else if(tbName.equals("DepartmentDefinition")) {
                        String[] baseTableColumns9 = {"DEPTID"};
                        String[] referencedTableColumns9 = {"DEPTID"};
                        Join join_wo4_dept1 = new Join("WorkOrder","DepartmentDefinition",baseTableColumns9,referencedTableColumns9,"wo","dpt",1);
                        woSqImpl.addJoin(join_wo4_dept1);
                    }
                    else if(tbName.equals("ServiceDefinition")) {
                        String[] base22 = {"SERVICEID"};
                        String[] derived22 = {"SERVICEID"};
                        Join j22 = new Join("WorkOrder","ServiceDefinition",base22,derived22,"wo","serdef",1);
                        woSqImpl.addJoin(j22);
                    }
                }
            }

            // The creator (cbau) and on-behalf-of (oboaau) users are joined for every view, custom
            // or not.
            Join join_woCreatedBY_aauserName = new Join("WorkOrder","AaaUser",new String[]{"CREATEDBYID"},new String[]{"USER_ID"},"wo","cbau",1);
            woSqImpl.addJoin(join_woCreatedBY_aauserName);

            Join join_OnBehalfOf_aauserName = new Join("WorkOrder","AaaUser",new String[]{"OBOID"},new String[]{"USER_ID"},"wo","oboaau",1);
            woSqImpl.addJoin(join_OnBehalfOf_aauserName);
            String[] woColumn = { "REQUESTERID" };
            String[] sdColumn = { "USERID" };
            // SDUser is joined for both the requester and the on-behalf-of user. The requester
            // join keeps the alias SDUser, which the TRASH and UNAPPROVED criteria below use for
            // STATUS.
            Join join = new Join("WorkOrder", "SDUser", woColumn, sdColumn, "wo", "SDUser",1);
            woSqImpl.addJoin(join);
            String[] wo_OnBehalfOf_Column = { "OBOID" };
            String[] sd_OnBehalfOf_Column = { "USERID" };
            Join sd_OnBehalfOf_Column_join = new Join("WorkOrder", "SDUser", wo_OnBehalfOf_Column, sd_OnBehalfOf_Column, "wo", "SDUSER_ONBEHALFOF",1);
            woSqImpl.addJoin(sd_OnBehalfOf_Column_join);

            if(viewName.equals("SearchNWorkOrder")){
                // When the SearchDescription/Status global config is "true" (ignoring case), the
                // full description is searched as well. WorkOrderToDescription is joined as wod,
                // and a wildcard test on FULLDESCRIPTION is ORed into theCrit, which the search
                // branch has already set.
                DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"SearchDescription",0,false);
                Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"Status",0,false);

                crt1 = crt1.and(crt2);

                Row r1 = daob.getRow("GlobalConfig",crt1);
                if(r1 != null){
                    String value = (String)r1.get("PARAMVALUE");
                    if("true".equalsIgnoreCase(value)){
                        String searchStr = (String)values.get("SearchStr");
                        // For a search text of vpn, the pattern becomes *vpn*.
                        searchStr = "*"+searchStr+"*";

                        Join join_desc = new Join("WorkOrder","WorkOrderToDescription",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","wod",1);
                        woSqImpl.addJoin(join_desc);

                        Criteria descCrit = new Criteria(Column.getColumn("wod","FULLDESCRIPTION"),searchStr,2,false);

                        theCrit = theCrit.or(descCrit);

                    }
                }
            }

            // getCriteriaForSite replaces theCrit only for upper-case _SITE view names and returns
            // it unchanged for every other view.
            theCrit = getCriteriaForSite(theCrit, values, viewName);

            // MSP builds replace theCrit for the _ACCOUNT views and add the account joins and
            // columns to every query.
            if(ServiceDeskUtil.getInstance().isMSPBuild()){
                theCrit = getCriteria4MSP(theCrit, values, viewName);
                woSqImpl = getSelectQuery4MSP(woSqImpl);
            }

            //set parent reqeusts criteria
            Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), true, 0);

            // TRASH and UNAPPROVED select non-parent requests instead. They are told apart by
            // comparing the requester's SDUser.STATUS with UNAPPROVED under comparators 1 and 0.
            if(viewName.equals("TRASH")){
                crit = new Criteria(Column.getColumn("wo", "ISPARENT"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
            } else if(viewName.equals("UNAPPROVED")){
                crit = new Criteria(Column.getColumn("wo", "ISPARENT"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
            }
            //modify critera based on role
            if(isEditorView == false && viewName.indexOf("Share_") != 0) {//Share view does not have status ID.
                // Asks for the union form, which getRestrictionRoleCriteria turns back into plain
                // criteria on postgres. A null result means the user is not restricted.
                Criteria roleCriteria = getRestrictionRoleCriteria("wo","wos","wo_queue",viewName,true);
                if(roleCriteria != null) {
                    // Custom views and search also show requests shared with the user, by ORing
                    // the share criteria into the role restriction.
                    if(viewName.endsWith("_MyView") || viewName.equals("SearchNWorkOrder")) {
                        roleCriteria = roleCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserId(),"wo",false, true));
                    }
                    //crit has only set the parent requests condition,
                    crit = crit.and(roleCriteria);
                }
            }

            //setting the range of the select qquery
            Range range  = new Range(1, 25);

            //adding sorting to the query
            Column woIdColumn = Column.getColumn("wo", "WORKORDERID", "RequestID");
            // The id column is also selected under the alias RequestID, so the sort refers to a
            // selected column. The sort flag is false, as in the error log query.
            SortColumn sc = new SortColumn(woIdColumn, false);
            woSqImpl.addSelectColumn(woIdColumn);

            //adding criteria to the selectquery
            if(theCrit!=null) {
                // At this point crit holds the parent or trash condition plus any role
                // restriction, and the query criteria becomes view criteria AND crit. With no view
                // criteria, crit is used alone.
                theCrit = theCrit.and(crit);
            }
            else {
                theCrit = crit;
            }
            woSqImpl.setCriteria(theCrit);

            // A sub-search replaces the view criteria. For Notes and WorkLog, the matching request
            // ids are fetched immediately and the criteria becomes crit AND id list, so the view's
            // own filter is not kept. Tags does the same through a subquery. Any other value goes
            // to the private overload, which sets its own criteria.
            if(subSearchStr!=null) {
                if(subSearchStr.equals("Notes")) {
                    ArrayList woNotesList = new ArrayList();

                    woNotesList = doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
                    theCrit = crit.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), woNotesList.toArray(), 8));
                    woSqImpl.setCriteria(theCrit);

                }
                else if (subSearchStr.equals("WorkLog")) {
                    ArrayList woLogList = new ArrayList();

                    woLogList = doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
                    theCrit = crit.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), woLogList.toArray(), 8));
                    woSqImpl.setCriteria(theCrit);

                }
                else if("Tags".equals(subSearchStr))
                {
                    SelectQuery woSqImpTag = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Tags"));
                    woSqImpTag.addJoin(new Join("Tags","WorkOrder_Tags",new String[]{"TAGID"},new String[]{"TAGID"},1));
                    woSqImpTag.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
                    woSqImpTag.setCriteria(new Criteria(Column.getColumn("Tags","TAGNAME"),srchStr,0,false));
                    MDHSettings.getInstance().updateHelpdeskCriteria(woSqImpTag);
                    DerivedColumn column = new DerivedColumn("WORKORDERID",woSqImpTag);
                    woSqImpl.setCriteria(crit.and(new Criteria(Column.getColumn("wo", "WORKORDERID"),
                                    column, 8)));

                }
                else {
                    doAppropriateAdditionsToSQuery(woSqImpl,subSearchStr,theCrit,srchStr);
                    // For Resolution the overload's criteria already contains the ISPARENT test;
                    // for RequestId with non-numeric text it keeps theCrit. In both cases crit is
                    // ANDed on once more.
                    woSqImpl.setCriteria(woSqImpl.getCriteria().and(crit));
                }
            }

            // Sort and range are applied last, so they hold on every sub-search path.
            woSqImpl.addSortColumn(sc);

            woSqImpl.setRange(range);

            logger .log(Level.FINE, "Select query for Request : {0}", woSqImpl);

            // The finished query goes to applySupportGroupCriteria together with request and a
            // flag saying whether fromModule is Dashboard.
            HdDashBoardQueryUtil.getInstance().applySupportGroupCriteria(woSqImpl, request, ("Dashboard".equals(fromModule)), true);

            return woSqImpl;
        }

    /**
     * Lists the view names that role scoping does not apply to. Requesters get their own,
     * department and site views; technicians get the views restricted to themselves as owner. Any
     * other or null userType yields an empty list.
     */
    public ArrayList getFilterListToSkipScoping(String userType) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        if ((userType != null)&&(userType.equals("Requester"))) {
            list.add("Open_Requester");
            list.add("Onhold_Requester");
            list.add("All_Pending_Requester");
            list.add("Overdue_Requester");
            list.add("All_Completed_Requester");
            list.add("Closed_Requester");
            list.add("All_Requester");
            list.add("My_Pending_Request_Awaiting_approval");
            list.add("Open_Department");
            list.add("Onhold_Department");
            list.add("Closed_Department");
            list.add("Pending_Department");
            list.add("Completed_Department");
            list.add("All_Department");
            list.add("Overdue_Department");
            list.add("Open_Site");
            list.add("Onhold_Site");
            list.add("Closed_Site");
            list.add("Pending_Site");
            list.add("Completed_Site");
            list.add("All_Site");
            list.add("Overdue_Site");
        } else if ((userType != null)&&(userType.equals("Technician"))) {
            list.add("Open_User");
            list.add("Onhold_User");
            list.add("Overdue_User");
            list.add("All_Pending_User");
            list.add("Due_Today_User");
            list.add("All_Completed_User");
            list.add("All_User");
            list.add("All_Pending_Requests_Tasks_User");
        }
        return list;
    }

    /**
     * Scoping can be skipped when the view is in that list (ignoring case), or when a technician
     * without the ViewScopedReq role opens a _QUEUE view. The size check limits both tests to
     * Requester and Technician users. Inside getRestrictionRoleCriteria requesters return before
     * this is called, so there only the technician list is consulted.
     */
    public boolean isScopingCanBeSkipped(String viewName, String userType) throws Exception {
        if ((viewName != null) && (userType != null)) {
            ArrayList<String> filters = getFilterListToSkipScoping(userType);
            if ((filters.size() > 0) && filters.stream().anyMatch(viewName::equalsIgnoreCase)) {
                return true;
            } else if ((filters.size() > 0)&&(userType.equals("Technician")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && viewName.endsWith("_QUEUE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a window on the given wo column from CURRENTTIME (comparator 4) and ENDTIME
     * (comparator 6) in values. It then adds the optional isOD overdue filter read from request,
     * which must therefore be non-null.
     */
    private Criteria getDayCriteria(HttpServletRequest request, HashMap values, String column) {
        Criteria crr_timefactor = null;
        Criteria crit_end_time = new Criteria(Column.getColumn("wo", column), values.get("ENDTIME"), 6);
        Criteria crit_curr_time = new Criteria(Column.getColumn("wo", column), values.get("CURRENTTIME"), 4);
        crr_timefactor = crit_curr_time.and(crit_end_time);
        String isOD = (String) request.getAttribute("isOD");
        if(isOD!=null && "true".equals(isOD)){
            crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.valueOf(true), 0));
        }
        else if(isOD!=null && "false".equals(isOD)){
            crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.valueOf(false), 0));
        }
        return crr_timefactor;
    }

    /**
     * Inflow window: CREATEDTIME is compared with ENDTIME under comparator 6, and RESOLVEDTIME is
     * either compared with ENDTIME under comparator 5 or with 0 under comparator 6. Unlike
     * getDayCriteria, it reads neither CURRENTTIME nor isOD.
     */
    private Criteria getInflowCriteria(HttpServletRequest request, HashMap values) {
        Criteria crr_timefactor = null;
        Criteria crit_base_time1 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), values.get("ENDTIME"), 6);
        Criteria crit_base_time2 = new Criteria(Column.getColumn("wo", "RESOLVEDTIME"), values.get("ENDTIME"), 5).or(new Criteria(Column.getColumn("wo", "RESOLVEDTIME"), Integer.valueOf(0), 6));
        crr_timefactor = crit_base_time1.and(crit_base_time2);
        return crr_timefactor;
    }

    /**
     * This method adds the criteria based on the request parameter for the
     * dashboard columns
     *
     * @param HttpServletRequest request(From where the request parameter can be
     * taken)
     * @param theCrit(criteria to be appended to)
     * @param boolean isAllRequests(flag to describe whether the dashboard is
     * called from ALL record count menu)
     * @param boolean shouldAddStatusCriteria(appends the pending status criteria
     * when no column filter is given)
     */
    private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria) throws Exception {
        // Delegates with shouldApplyOpenCriteria false, so the pending fallback is used when no
        // chart column is given.
        return addFilterCriteriaBasedOnRequest(request, theCrit, isAllRequests, shouldAddStatusCriteria, false);
    }

    /**
     * Applies at most one addition, in this order: a chart column filter from request attributes;
     * otherwise the Open status if shouldApplyOpenCriteria is set; otherwise pending statuses if
     * shouldAddStatusCriteria is set. A column without a table attribute adds nothing. theCrit may
     * be null only on the open and pending paths, because the column path calls and on it.
     */
    private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria, boolean shouldApplyOpenCriteria) throws Exception {
        String crit_col = (String) request.getAttribute("column");
        if (crit_col != null) {
            String crit_val = (String) request.getAttribute("value");
            String crit_table = (String) request.getAttribute("table");
            if (crit_table != null) {
                Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                // getAccountId must return non-null here, since longValue is called on it.
                // Same-name queue expansion happens only for isAllRequests callers; for others,
                // value "7" on wo_queue.QUEUEID matches id 7 alone.
                String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "DASHBOARD-SITE");
                if ((isAllRequests) && (crit_table.equals("wo_queue")) && (crit_val!=null) && (dashBoardSite == null || dashBoardSite.equals("0")) && (crit_col.equals("QUEUEID"))) {
                    Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                    String queueName= (String)allQueuestable.get(Long.parseLong(crit_val));
                    ArrayList queueIds=QueueUtil.getInstance().getQueuesOfName(queueName);
                    if(queueIds.size() > 0) {
                        theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table, crit_col), queueIds.toArray(), 8));
                    }
                }
                else {
                    Criteria colCri=null;
                    if(crit_val!=null){
                        // The value attribute is parsed as a Long, so every chart column filtered
                        // this way must hold numeric ids. A missing value filters for null.
                        colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),0);
                    }
                    else{
                        colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,0);
                    }
                    theCrit = theCrit.and(colCri);
                }
            }
        }
        else if (shouldApplyOpenCriteria) {
            Long opid = this.getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
            if (open_c != null) {
                if (theCrit == null) {
                    theCrit = open_c;
                }// end of if (theCrit == null)
                else {
                    theCrit = theCrit.and(open_c);
                }
            }// end of if (open_c != null)
        }
        else if (shouldAddStatusCriteria) {
            Criteria open_c = this.getStatusCriteria("pending");
            if (open_c != null) {
                if (theCrit == null) {
                    theCrit = open_c;
                }// end of if (theCrit == null)
                else {
                    theCrit = theCrit.and(open_c);
                }
            }// end of if (open_c != null)
        }// end of if (crit_col != null)
        return theCrit;
    }

    /**
     * Adds the dashboard site criteria only for technicians: a non-null site criteria is ANDed
     * with origCrit, otherwise origCrit is used alone. For other users finalCrit is returned
     * unchanged, which is whatever the caller passed (often null), and origCrit is then not part
     * of the result.
     */
    private Criteria getSiteDashBoradSC(HttpServletRequest request, Criteria origCrit, Criteria finalCrit) throws Exception{
        if(UserAdminUtil.getInstance().isTechnician(ServiceDeskUtil.getInstance().getUserId())){
            Criteria siteCr = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo", "SITEID",request);
            if(siteCr!=null){
                finalCrit = origCrit.and(siteCr);
            }else{
                finalCrit = origCrit;
            }
        }
        return finalCrit;
    }

    /**
     * Handles the sub-searches that stay inside the main query. Resolution adds a join and a
     * wildcard test on the resolution text; RequestId turns the text into an id match. Both
     * overwrite the query's criteria, keeping only the ISPARENT test and the new test. Any other
     * value leaves the query untouched. The passed query itself is changed and returned.
     */
    private SelectQuery doAppropriateAdditionsToSQuery(SelectQuery woSqImp, String subSearchStr, Criteria theCrit, String searchStr) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.TRUE, 0);
        if (subSearchStr.equals("Resolution")) {
            searchStr = "*" + searchStr + "*";
            // All RequestResolution columns are selected through the alias resoln, and the
            // resolution join is keyed from WORKORDERID to REQUESTID.
            woSqImp.addSelectColumn(Column.getColumn("resoln", "*"));
            String[] baseColWO = {"WORKORDERID"};
            String[] derivedResolution = {"REQUESTID"};
            Join joResolution = new Join("WorkOrder", "RequestResolution", baseColWO, derivedResolution, "wo", "resoln", 1);
            woSqImp.addJoin(joResolution);
            Criteria critResDesc = new Criteria(Column.getColumn("resoln", "RESOLUTION"), searchStr, 2, false);
            theCrit = crit.and(critResDesc);
            woSqImp.setCriteria(theCrit);
        }// end of if (subSearchStr.equals("Resolution"))
        else if (subSearchStr.equals("RequestId")) {
            Criteria cReqId = null;
            try {
                // Text that is not a whole number leaves cReqId null, and the query gets the
                // caller's theCrit instead of an id match.
                Long requestId = new Long(searchStr);
                cReqId = new Criteria(Column.getColumn("wo", "WORKORDERID"), requestId, 0);
            }// end of try
            catch (Exception nume) {
                logger.log(Level.INFO, "Search is not numeric. {0}", searchStr);
            }// end of catch
            if (cReqId != null) {
                theCrit = crit.and(cReqId);
            }// end of if (cReqId != null)
            woSqImp.setCriteria(theCrit);
        }// end of else if (subSearchStr.equals("RequestId"))
        return woSqImp;
    }

    /**
     * This method will perform query for Notes,Worklog,Resolution and Tags
     *
     * @param subSearchStr(the table that is to be searched)
     * @param searchStr(the search string eg: subject,notes,resolution)
     * @return arraylist of requestIDs
     *
     */
    public ArrayList doAppropriateAdditionsToSQuery(String subSearchStr, String searchStr) throws Exception {
        // Runs one search right away against notes, worklog charges, resolutions or tags, and
        // returns the matching request ids from the first selected column of each row. Notes and
        // WorkLog are matched ignoring case, while resolution and tags must be passed in lower
        // case; any other value returns an empty list. Each branch opens its own connection and
        // closes the data set and connection in finally.
        ArrayList retArrList = new ArrayList();
        if (subSearchStr.equalsIgnoreCase("Notes")) {
            ArrayList notesList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            String tableNameNotes = "Notes";
            Table tbNotes = Table.getTable(tableNameNotes, "notes");
            SelectQuery woSqImpNo = (SelectQuery) new SelectQueryImpl(tbNotes);

            // The join names its base table by the alias notes, which the owner join below also
            // uses, so every Notes column goes through notes.
            Join workorderNotesJoin = new Join("notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
            woSqImpNo.addJoin(workorderNotesJoin);

            Column woNotesCol = Column.getColumn("WorkOrderNotes", "WORKORDERID");
            // distinct keeps one id per request even when several notes match it. The column alias
            // names the value in the result.
            woNotesCol = woNotesCol.distinct();
            woNotesCol.setColumnAlias("Notes_WOID");
            woSqImpNo.addSelectColumn(woNotesCol);

            String[] baseColNTech = {"CREATEDBY"};
            String[] derivedColTNotes = {"USER_ID"};
            Join joNotesOwner = new Join("Notes", "AaaUser", baseColNTech, derivedColTNotes, "notes", "aun", 1);
            // A note matches when its author's first name or its text matches the wildcard
            // pattern.
            Criteria critNOName = new Criteria(Column.getColumn("aun", "FIRST_NAME"), searchStr, 2, false);
            Criteria critNOText = new Criteria(Column.getColumn("notes", "NOTESTEXT"), searchStr, 2, false);
            Criteria theCritNotes = (Criteria) critNOName.or(critNOText);
            woSqImpNo.setCriteria(theCritNotes);
            woSqImpNo.addJoin(joNotesOwner);
            Connection cnNotes = null;
            DataSet dsNotes = null;
            try {
                cnNotes = DBUtilities.getInstance().getConnection("Notes Search Operation");
                // executeSQLQuery applies the helpdesk criteria to this query before running it.
                dsNotes = this.executeSQLQuery(woSqImpNo,cnNotes);
                while (dsNotes.next()) {
                    notesList.add(dsNotes.getValue(1));
                }
                retArrList = notesList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsNotes);
               DBUtilities.closeQuietly(cnNotes);
            }// end of finally
        } else if (subSearchStr.equalsIgnoreCase("WorkLog")) {
            ArrayList woLogList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbRChrg = Table.getTable("ChargesTable");
            SelectQuery woSqImpwoLog = (SelectQuery) new SelectQueryImpl(tbRChrg);
            String[] baseRCID = {"CHARGEID"};
            String[] derivedRCID = {"CHARGEID"};
            Join joRCID = new Join("ChargesTable", "WorkOrderToCharge", baseRCID, derivedRCID, 1);
            woSqImpwoLog.addJoin(joRCID);
            Column woLogCol = Column.getColumn("WorkOrderToCharge", "WORKORDERID");
            woLogCol = woLogCol.distinct();
            woLogCol.setColumnAlias("RCHRG_WOID");
            woSqImpwoLog.addSelectColumn(woLogCol);
            String[] baseColRCTech = {"TECHNICIANID"};
            String[] derivedColRCTech = {"USER_ID"};
            Join joRCTech = new Join("ChargesTable", "AaaUser", baseColRCTech, derivedColRCTech, 1);
            woSqImpwoLog.addJoin(joRCTech);

            // A charge matches on the technician's first name or on the charge description.
            Criteria critRCTechName = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, 2, false);
            Criteria critRCDesc = new Criteria(Column.getColumn("ChargesTable", "DESCRIPTION"), searchStr, 2, false);
            Criteria theCritWoLog = (Criteria) critRCTechName.or(critRCDesc);
            woSqImpwoLog.setCriteria(theCritWoLog);
            Connection cnWoLog = null;
            DataSet dsWoLog = null;
            try {
                cnWoLog = DBUtilities.getInstance().getConnection("Worklog search operation");
                dsWoLog = this.executeSQLQuery(woSqImpwoLog,cnWoLog);
                while (dsWoLog.next()) {
                    woLogList.add(dsWoLog.getValue(1));

                }
                retArrList = woLogList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsWoLog);
               DBUtilities.closeQuietly(cnWoLog);
            }// end of finally
        } else if (subSearchStr.equals("resolution")) {
            ArrayList resolList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbResol = Table.getTable("RequestResolution");
            SelectQuery woSqImpResol = (SelectQuery) new SelectQueryImpl(tbResol);

            woSqImpResol.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
            String[] baseColWO = {"WORKORDERID"};
            String[] derivedResolution = {"REQUESTID"};
            Join joResolution = new Join("RequestResolution", "WorkOrder", derivedResolution, baseColWO, 1);
            woSqImpResol.addJoin(joResolution);
            Criteria critResDesc = new Criteria(Column.getColumn("RequestResolution", "RESOLUTION"), searchStr, 2, false);
            woSqImpResol.setCriteria(critResDesc);
            Connection cnResol = null;
            DataSet dsResol = null;
            try {
                cnResol = DBUtilities.getInstance().getConnection("Resolution search operation");
                dsResol = this.executeSQLQuery(woSqImpResol,cnResol);
                while (dsResol.next()) {
                    resolList.add(dsResol.getValue(1));
                }
                retArrList = resolList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsResol);
               DBUtilities.closeQuietly(cnResol);
            }// end of finally
        } else if (subSearchStr.equals("tags")) {
            ArrayList tagList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbTag = Table.getTable("Tags");
            SelectQuery woSqImpTag = (SelectQuery) new SelectQueryImpl(tbTag);
            Join joTag = new Join("Tags", "WorkOrder_Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, 1);
            woSqImpTag.addJoin(joTag);
            woSqImpTag.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
            Criteria config = new Criteria(Column.getColumn("Tags", "TAGNAME"), searchStr, 2, false);
            woSqImpTag.setCriteria(config);
            Connection cnTags = null;
            DataSet dsTags = null;
            try {
                cnTags = DBUtilities.getInstance().getConnection("Tags search operation");
                dsTags = this.executeSQLQuery(woSqImpTag,cnTags);
                while (dsTags.next()) {
                    tagList.add(dsTags.getValue(1));
                }
                retArrList = tagList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsTags);
               DBUtilities.closeQuietly(cnTags);
            }// end of finally
        }
        return retArrList;
    }
    
    /**
     * Applies updateHelpdeskCriteria to the query in place, then executes it on the given
     * connection. The returned DataSet stays open; the caller owns it and the connection and must
     * close both, as the search branches above do.
     */
    public DataSet executeSQLQuery(SelectQuery sqlQuery, Connection conn) throws Exception {
        try {
            MDHSettings.getInstance().updateHelpdeskCriteria(sqlQuery);
            return RelationalAPI.getInstance().executeQuery(sqlQuery, conn);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Builds the quick-search criteria. The text is tried as a Long and as a Double, wrapped in
     * wildcards, and ORed across status, title, description, category, owner, requester, level,
     * priority, group, service, department and requester e-mail. It is then ORed across the
     * user-defined fields of the request and service catalog field tables. Each test relies on an
     * alias getSelectQuery joins for the search view.
     */
    private Criteria getSearchCriteria(String searchStr) throws Exception {
        Long numericVal = null;
        Double decimalVal = null;
        String actSearchStr = searchStr;

        try {
            numericVal = new Long(searchStr);
        } catch (Exception ex) {
            numericVal = null;
        }
        try {
            decimalVal = new Double(searchStr);
        } catch (Exception exx) {
            decimalVal = null;
        }

        searchStr = "*" + searchStr + "*";

        // The short description is searched unless the SearchShortDescription/Status config is
        // "false" (ignoring case). A missing config row leaves it searched.
        Boolean searchShortDescription = true;
          DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();

          Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"SearchShortDescription",0,false);
          Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"Status",0,false);
          crt1 = crt1.and(crt2);

          Row r1 = daob.getRow("GlobalConfig",crt1);
          if(r1!=null){
           String value =(String) r1.get("PARAMVALUE");
           if("false".equalsIgnoreCase(value))
             {
                 searchShortDescription = false;
             }
          }

        Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, 2, false);
        Criteria c2 = new Criteria(Column.getColumn("wo", "TITLE"), searchStr, 2, false);
        Criteria c3=null;
        if(searchShortDescription)
         c3 = new Criteria(Column.getColumn("wo", "DESCRIPTION"), searchStr, 2, false);
        Criteria c4 = new Criteria(Column.getColumn("cd", "CATEGORYNAME"), searchStr, 2, false);
        Criteria c5 = new Criteria(Column.getColumn("ti", "FIRST_NAME"), searchStr, 2, false);
        Criteria c6 = new Criteria(Column.getColumn("aau", "FIRST_NAME"), searchStr, 2, false);
        Criteria c7 = new Criteria(Column.getColumn("lvd", "LEVELNAME"), searchStr, 2, false);
        Criteria c8 = new Criteria(Column.getColumn("pd", "PRIORITYNAME"), searchStr, 2, false);
        Criteria c9 = new Criteria(Column.getColumn("qd", "QUEUENAME"), searchStr, 2, false);
        Criteria c10 = new Criteria(Column.getColumn("serdef", "NAME"), searchStr, 2, false);
        Criteria c22 = new Criteria(Column.getColumn("dpt", "DEPTNAME"), searchStr, 2, false);
        Criteria c23 = new Criteria(Column.getColumn("ACI1", "EMAILID"), searchStr, 2, false);
        // The request id test uses numericVal, which is null when the text is not a whole number.
        Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, 0, false);


        Criteria theCrit = c1;
        theCrit = theCrit.or(c2);
        if(searchShortDescription)
         theCrit = theCrit.or(c3);
        theCrit = theCrit.or(c4);
        theCrit = theCrit.or(c5);
        theCrit = theCrit.or(c6);
        theCrit = theCrit.or(c7);
        theCrit = theCrit.or(c8);
        theCrit = theCrit.or(c9);
        theCrit = theCrit.or(c10);
        theCrit = theCrit.or(c22);
        theCrit = theCrit.or(c23);
        theCrit = theCrit.or(c24);




        // The ColumnAliases table list is passed with each cache read and write of the field alias
        // data.
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");


        //Query To Search using the Dynamic Fields
        DataObject udfDO = (DataObject)CacheUtil.getFromCache("UDF",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), tableNames, false);
        // On a cache miss, the aliases of the dynamic fields table are loaded from ColumnAliases
        // and cached under UDF with that table name as key.
        if(udfDO == null){
            udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0));
            CacheUtil.addToCache("UDF",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields") , udfDO, tableNames);
        }
        if(udfDO.containsTable("ColumnAliases")){
            Iterator iter = udfDO.getRows("ColumnAliases");
            while(iter.hasNext()){

                Criteria cDynUDF = null;

                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                // The field type is taken from the column name. UDF_LONG columns get numericVal.
                // UDF_DOUBLE columns get the raw text when it contains a dot and parses as a
                // Double, and numericVal otherwise. UDF_CHAR columns get the wildcard pattern.
                // Example: "12.5" has no Long value, so LONG fields are skipped, DOUBLE fields get
                // "12.5" and CHAR fields get "*12.5*"; "42" gives 42 to both LONG and DOUBLE
                // fields.
                if(colName.indexOf("UDF_LONG") >= 0){
                    if(numericVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), numericVal, 2);
                    }
                }else if(colName.indexOf("UDF_DOUBLE") >= 0){
                    // The dot check runs on the wrapped pattern; the added stars do not change
                    // whether a dot is present.
                    if(searchStr.indexOf(".") >= 0 && decimalVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), actSearchStr, 2);
                    }else if(numericVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), numericVal, 2);
                    }
                }else if(colName.indexOf("UDF_CHAR") >= 0){
                    cDynUDF = new Criteria(Column.getColumn("wof",colName), searchStr, 2);
                }
                if (cDynUDF != null){
                    theCrit = theCrit.or(cDynUDF);
                }
            }
        }

        // The service catalog fields follow the same steps under the scf alias, with column names
        // containing GUDF_.
        DataObject serviceCatalogUDFDO = (DataObject)CacheUtil.getFromCache("UDF",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), tableNames, false);

        if(serviceCatalogUDFDO == null){
            serviceCatalogUDFDO =
                DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases",
                                                                                                                      "TABLENAME"),
                                                                                                     MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),
                                                                                                     0));
            CacheUtil.addToCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), serviceCatalogUDFDO,
                                 tableNames);
        }
        if(serviceCatalogUDFDO.containsTable("ColumnAliases")){
            Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
            while(iter.hasNext()){
                                 Criteria cDynGUDF = null;
                                 Row caRow = (Row) iter.next();
                                 String colName = (String) caRow.get("COLUMNNAME");

                                 if(colName.indexOf("GUDF_LONG") >= 0){
                                     if(numericVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), numericVal, 2);
                                     }
                                 }else if(colName.indexOf("GUDF_DOUBLE") >= 0){
                                     if(searchStr.indexOf(".") >= 0 && decimalVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), actSearchStr, 2);
                                     }else if(numericVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), numericVal, 2);
                                     }
                                 }else if(colName.indexOf("GUDF_CHAR") >= 0){
                                     cDynGUDF = new Criteria(Column.getColumn("scf",colName), searchStr, 2,false);
                                 }
                                 if(cDynGUDF != null){
                                     theCrit = theCrit.or(cDynGUDF);
                                 }
            }
            }

        return theCrit;
    }

 /**
  * Builds an OR chain of equality tests on tableName.colName, one per status with ISPENDING true,
  * read straight from StatusDefinition rather than through the getStatusByType cache. Returns null
  * when no such status exists. With three pending statuses a, b and c, the result is col = a OR
  * col = b OR col = c.
  */
 public Criteria getOpenRequestCriteria(String tableName, String colName) throws Exception
 {
    //Get the status Column from the status Definition and create these criteria
    Criteria c = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0);
    DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition",c);
    if(dObject.isEmpty()){
        return null;
    }
    Iterator sdRows = dObject.getRows("StatusDefinition");
    Criteria openCriteria = null;
    while(sdRows.hasNext()){
        Row row = (Row) sdRows.next();
        Long statusId = (Long)row.get("STATUSID");
        Criteria c1 = new Criteria(Column.getColumn(tableName,colName),statusId,0);
        if(openCriteria == null){
            openCriteria = c1;
        }
        else{
            openCriteria = openCriteria.or(c1);
        }
    }
    return openCriteria;

 }

 /**
  * Same construction for statuses with ISPENDING false; the variable named openCriteria holds the
  * closed statuses here.
  */
 public Criteria getClosedRequestCriteria(String tableName, String colName) throws Exception
 {
    //Get the status Column from the status Definition and create these criteria
    Criteria c = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),false,0);
    DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition",c);
    if(dObject.isEmpty()){
        return null;
    }
    Iterator sdRows = dObject.getRows("StatusDefinition");
    Criteria openCriteria = null;
    while(sdRows.hasNext()){
        Row row = (Row) sdRows.next();
        Long statusId = (Long)row.get("STATUSID");
        Criteria c1 = new Criteria(Column.getColumn(tableName,colName),statusId,0);
        if(openCriteria == null){
            openCriteria = c1;
        }
        else{
            openCriteria = openCriteria.or(c1);
        }
    }
    return openCriteria;

 }


   /**
    * Lists one owner's report schedules with report, owner and recipient details. owner_id is
    * compared as the given String, rows are sorted by TASKID with the flag true, and Range(1, -1)
    * is set. Exceptions are printed and then rethrown unchanged.
    */
   public CVTableModel getScheduleCVModel(String owner_id) throws Exception
    {
        CVTableModel model=null;
        try
        {
            Table tbl = Table.getTable("ReportScheduleTask") ;
            SelectQueryImpl sqi = new SelectQueryImpl (tbl);

            Criteria cri=new Criteria (Column.getColumn("ReportScheduleTask","OWNERID"),owner_id,0);
            sqi.setCriteria(cri);

            Column col = Column.getColumn("ReportScheduleTask","TASKID");
            SortColumn sc=new SortColumn(col,true);
            sqi.addSortColumn(sc);

            Range range = new Range(1,-1);
            sqi.setRange(range);

            String [] baseTblCol={"TASKID"};
            String [] refTblCol = {"TASKID"};
            // Owner names are reached in two hops: ReportScheduleTask.OWNERID to SDUser.USERID,
            // then to AaaUser.USER_ID.
            Join join =new Join("ReportScheduleTask","ReportScheduleMapping",baseTblCol,refTblCol,1);



            String [] baseTblCol1={"REPORTID"};
            String [] refTblCol1 = {"REPORTID"};
            Join join1 =new Join("ReportScheduleMapping","CustomReport_Details",baseTblCol1,refTblCol1,1);

            String [] baseTblCol2={"OWNERID"};
            String [] refTblCol2 = {"USERID"};
            Join join2 =new Join("ReportScheduleTask","SDUser",baseTblCol2,refTblCol2,1);

            String [] baseTblCol3={"USERID"};
            String [] refTblCol3 = {"USER_ID"};
            Join join3 =new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,1);

            sqi.addJoin(join);
            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","TASKID","Task ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","INSTANCE_ID","Instance ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","SCHEDULENAME","Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORT_NAME","Report Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORTTYPE_ID","Report Type ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","Owner"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","MAILID","Send To"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","REPORT_TYPE","Report Type"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleMapping","REPORTID"));

            model = getTableModel(sqi);


        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw(e);
        }


        return model;
    }

        /**
         * Summarises report folders as one row per FOLDER_NAME, with the owner's first name and
         * the folder id taken through MAX and the report count through COUNT of REPORTID. The
         * aggregates let these columns sit beside a group-by on the name alone. If two folders
         * share a name, their rows merge and the MAX values may come from either folder.
         */
        public CVTableModel getFolderCVDetails(String userId) throws Exception
    {
        CVTableModel model=null;
        try
        {
            Table tbl = Table.getTable("CustomReport_Folder") ;
            SelectQueryImpl sqi = new SelectQueryImpl (tbl);

            Range range = new Range(1,-1);
            sqi.setRange(range);

            List list= new ArrayList(1);
            list.add(Column.getColumn("CustomReport_Folder","FOLDER_NAME"));
            GroupByClause gbc = new GroupByClause (list);
            sqi.setGroupByClause(gbc);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","FOLDER_NAME","Name"));

            Column cc = Column.getColumn("AaaUser","FIRST_NAME");
            cc = cc.maximum();
            cc.setColumnName("FIRST_NAME");
            cc.setColumnAlias("Owner");
            sqi.addSelectColumn(cc);

            Column cnt = Column.getColumn("CustomReport_Details","REPORTID").count();
            cnt.setColumnAlias("Report Count");
            sqi.addSelectColumn(cnt);

            cc = Column.getColumn("CustomReport_Folder","FOLDER_ID");
            cc = cc.maximum();
            cc.setColumnName("FOLDER_ID");
            cc.setColumnAlias("Folder ID");
            sqi.addSelectColumn(cc);


            String [] baseTblCol1={"FOLDER_ID"};
            String [] refTblCol1 = {"FOLDER_ID"};
            Join join1 =new Join("CustomReport_Folder","CustomReport_Details",baseTblCol1,refTblCol1,1);

            String [] baseTblCol2={"OWNERID"};
            String [] refTblCol2 = {"USERID"};
            Join join2 =new Join("CustomReport_Folder","SDUser",baseTblCol2,refTblCol2,1);

            String [] baseTblCol3={"USERID"};
            String [] refTblCol3 = {"USER_ID"};
            Join join3 =new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,1);

            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

           // getSelectSQL is called here only to render the SQL text for the log.
           logger.log(Level.FINE, "FOLDER QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            model = getTableModel(sqi);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw(e);
        }
        return model;
    }
    /**
     * Counts the open or closed requests whose requester's login NAME is compared with loginName
     * under comparator 2. Any other type is logged and returns null. The count is read from the
     * first row of the model.
     */
    public Object getRequestCount(String type, String loginName) throws Exception
    {
        Object returnValue = null;
        Criteria c = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,2);
        if("OPEN_REQUEST".equals(type)){
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0);
            c = c.and(c1);
        }
        else if("CLOSED_REQUEST".equals(type)){
             Criteria c1 = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),false,0);
            c = c.and(c1);
        }
        else{
            logger.log(Level.SEVERE, "WARNING : Trying to get count of unknown type of requests. Hence returning null.");
            return returnValue;
        }
        SelectQuery sq = getRequestCountSelectQuery();
        // The base query already carries the threaded-request criteria, so the new criteria is
        // ANDed onto it rather than replacing it.
        Criteria prevC = sq.getCriteria();
        if(prevC == null){
            prevC = c;
        }
        else{
            prevC = prevC.and(c);
        }
        sq.setCriteria(prevC);

        CVTableModel model = getTableModel(sq);
        if(model != null){
            // Only a HashMap row is read. Every value in it is iterated and the last one is kept.
            Object object = model.getRow(0L);
            if(object instanceof HashMap){
                HashMap hashmap = (HashMap)object;
                if(hashmap!=null){
                    Collection collection = hashmap.values();
                    Iterator iterator = collection.iterator();

                    while(iterator.hasNext()){
                        returnValue= iterator.next();
                        //The single value in the row is the count
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Count query on WorkOrder with its state, category, requester, requester login and status
     * joins. WorkOrder_Threaded is joined with a criteria keeping rows whose THD_WOID equals their
     * own WORKORDERID. The only select column is COUNT of WORKORDERID, renamed back to
     * WORKORDERID.
     */
    private SelectQuery getRequestCountSelectQuery() throws Exception{

        Table tb = Table.getTable("WorkOrder");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);

        //Join WorkOrder with WorkOrderStates
        String[] baseTableColumns1={"WORKORDERID"};
        String[] referencedTableColumns1={"WORKORDERID"};
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1,referencedTableColumns1,2);
        woSqImpl.addJoin(join_wo1_wos1);


        //Join WorkOrderStates with CategoryDefinition
        String[] baseTableColumns2={"CATEGORYID"};
        String[] referencedTableColumns2={"CATEGORYID"};
        Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2,referencedTableColumns2,1);
        woSqImpl.addJoin(join_wos2_cat2);


        String[] baseTableColumns3={"REQUESTERID"};
        String[] referencedTableColumns3={"USER_ID"};
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3,referencedTableColumns3,1);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String base4[] = {"USER_ID"};
        String derived4[] = {"USER_ID"};
        // AaaLogin provides the NAME column that getRequestCount matches against loginName.
        Join join_user_login4 = new Join("AaaUser", "AaaLogin", base4,derived4,2);
        woSqImpl.addJoin(join_user_login4);

        String[] baseTableColumns5={"STATUSID"};
        String[] referencedTableColumns5={"STATUSID"};
        Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5,referencedTableColumns5,1);
        woSqImpl.addJoin(join_wos5_cat5);

  // Exclude the Threaded requests
        String baseTableColumns10[]={"WORKORDERID"};
        String referencedTableColumns10[]={"WORKORDERID"};
        Join join10 = new Join("WorkOrder","WorkOrder_Threaded",baseTableColumns10, referencedTableColumns10,2);
        woSqImpl.addJoin(join10);

        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"),Column.getColumn("WorkOrder_Threaded","WORKORDERID"),0);
        woSqImpl.setCriteria(crit);
        

        Column cc1 =Column.getColumn("WorkOrder", "WORKORDERID");
        cc1 = cc1.count();
        cc1.setColumnName("WORKORDERID");
        woSqImpl.addSelectColumn(cc1);

        return woSqImpl;
    }

    /**
     * Protected hook returning the current user's sites from ServiceDeskUtil; a subclass can
     * override it to return another map.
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
        // With a non-empty siteId other than "null": "-1" compares SITEID with null, "-2" uses
        // getSiteCriteria for the current user unless the user holds ViewScopedReq or
        // ViewQueueReq, "0" sets no criteria, and any other value is an equality test on
        // WorkOrder.SITEID. A null, empty or "null" siteId leaves siteCriteria null.
        Criteria siteCriteria = null;
        List tempValue = new ArrayList();

        if (siteId != null && ((siteId != null && !siteId.equals("null"))) && !"".equals(siteId)) {
            //Request belongs to site and Not associated with any sites
            if (siteId != null && siteId.equals("-1")) {
                siteCriteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
            }//Request belongs to site and Requests which are associated with logged in users site
            else if (siteId != null && siteId.equals("-2")) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                //chk if access is scoped for the user and for the selected site alone
                boolean isAccessScoped = ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId);
                // Scoped users get no site criteria at this point; the role step at the end of the
                // method handles them.
                if (!isAccessScoped) { //No I18N
                    siteCriteria = getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
                }
            }//All sites and Requests which are associated with all sites
            else if (siteId != null && siteId.equals("0")) {
                siteCriteria = null;
            }//Request belongs to site and Requests which are associated for the particular site selected in report
            else {
                siteCriteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
            }
        } else {//if site criteria selected for administrator or for technician
            if (!isAdmin && ServiceDeskUtil.getInstance().isRestrictedAccess()) { //No I18N
                siteId = "-2";
            } else {
                siteId = "0";
            }
        }
        // For non-admin users with ViewScopedReq or ViewQueueReq, the site criteria (possibly
        // null) is passed through applyRoleRestrictionForQuery, and its result is what the method
        // returns.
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
        // Produces the SQL text of a grouped dashboard summary. For each value of the grouping
        // named by type (AaaUser, CategoryDefinition, LevelDefinition, PriorityDefinition,
        // ModeDefinition or ServiceDefinition), it counts Open, Onhold and overdue-pending
        // requests among parent requests, sorted on the open count. Requesters get their scoped
        // criteria instead of the report site criteria.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        Criteria siteCriteria = null;
        if (!isRequester){
            siteCriteria = getSiteCriteriaForReport(siteId,isAdmin);
        }else{
            siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        }
        Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        // When the requester-scoped criteria exists it takes over from site scoping: it is ANDed
        // to the support group criteria or used alone, and siteCriteria is dropped.
        if(requesterScopedCrit != null && dashboardQueueCrit != null){
            dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            siteCriteria = null;//siteCriteria here is for role based site based scoping
        }else if(requesterScopedCrit != null){
            dashboardQueueCrit = requesterScopedCrit;
            siteCriteria = null;//siteCriteria here is for role based site based scoping
        }
        // Each count column is COUNT over a case expression whose single when-branch yields 1. The
        // Open column's branch tests INTERNALNAME against Open, and the others follow the same
        // pattern.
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


        // An overdue count needs both ISOVERDUE true and a pending status.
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
        sql.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sql.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        cri = cri.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 1));
        // An unrecognised type adds no grouping column, which leaves a single row of three counts.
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
        // Sorts on the open count column with the flag false.
        sql.addSortColumn(new SortColumn(open_Column, false));
        if (siteCriteria != null) {
            cri = cri.and(siteCriteria);
        }
        if(dashboardQueueCrit != null)//No I18N
        {
            cri = cri.and(dashboardQueueCrit);
        }

        sql.setCriteria(cri);
        // The no-op hook runs before updateHelpdeskCriteria, so a subclass's changes are in place
        // before helpdesk criteria are applied and the SQL text is produced.
        modifyDashBoardSQLForRequest(sql);
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        String sq = RelationalAPI.getInstance().getSelectSQL(sql);
        return sq;
    }

    /**
     * Empty hook: a subclass can change the summary query before helpdesk criteria are applied and
     * the SQL text is rendered.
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
    	
    	// Cache entries are read and written with StatusDefinition as their table list.
    	List tableNames = new ArrayList();
    	tableNames.add("StatusDefinition");
        HashMap statusMap = null;
        String status = null;
        
        // statusType is trimmed and matched, ignoring case, against pending, closed, onhold and
        // pending_timer_running, each with its own cache key; null uses ALL_STATUS_NAMES. Any
        // other non-null name skips the cache read, queries every status, and stores the result
        // under ALL_STATUS_NAMES.
        if (statusType != null) {
            status = statusType.trim();
			if (status != null && status.equalsIgnoreCase("pending")) {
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
        // On a cache miss the map is rebuilt. pending means ISPENDING true; pending_timer_running
        // adds STATUSSTOPCLOCK false; closed means ISPENDING false; onhold means STATUSSTOPCLOCK
        // true whatever ISPENDING holds. Keys are STATUSID and values are INTERNALNAME, so names
        // match internal names, not display names.
        if(statusMap == null) {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	        Criteria criteria = null;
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
	            statusMap.put(row.get("STATUSID"), row.get("INTERNALNAME"));
	        }
			// The map is stored under the key of the type it was built for, so the next call for
			// that type reads it from the cache.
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
        // Returns the status ids of the type as a Vector. The order follows HashMap key iteration,
        // so callers cannot rely on any particular order.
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
     * Turns the ids of statusType into a STATUSID test on tableAlias, which defaults to wos. One
     * id gives an equality test, several give a long[] under comparator 8, and none gives null.
     * Example: ids 1, 2 and 3 give STATUSID with {1, 2, 3} under comparator 8. Callers in
     * getSelectQuery call and on the result without a null check.
     */
    public Criteria getStatusCriteria(String statusType,String tableAlias) throws Exception {    	
    	Vector statusVec = getStatusIdVec(statusType);
    	Criteria criteria = null;
    	if(tableAlias == null){
    		tableAlias = "wos";
    	}
    	 if(statusVec != null && !statusVec.isEmpty()) {
        if (statusVec.size() > 1) {
        long[] statusIDs = new long[statusVec.size()];
        for (int i =0 ; i < statusVec.size() ; i++ ){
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
        // Finds the id whose INTERNALNAME equals statusName ignoring case, and returns null when
        // none does. The containsValue guard is case-sensitive, so statusName must match an
        // internal name exactly to reach the loop. The map and the id vector both come from the
        // cached ALL_STATUS_NAMES map.
        HashMap statusMap = getStatusByType(null);
        if (statusMap.containsValue(statusName)) {
        	Vector  statusVec = getStatusIdVec(null);        	
        	for(int i=0; i < statusVec.size(); i++) {
        		String status = (String)statusMap.get(statusVec.get(i));
        		if(status.equalsIgnoreCase(statusName)) {
        			return (Long)statusVec.get(i); 
        		}
        	}
        }
        return null;
    }

    /**
     * In MSP builds, replaces theCrit for the upper-case _ACCOUNT views with a status test on the
     * WOS1 alias, combined with org.ORG_ID equal to ACCOUNTID from values. All_ACCOUNT uses the
     * account test alone, and every other view keeps theCrit.
     */
    private Criteria getCriteria4MSP(Criteria theCrit, HashMap values, String viewName) throws Exception {
        Long accID = (Long) values.get("ACCOUNTID");

        Criteria crit_account = new Criteria(Column.getColumn("org", "ORG_ID"), accID, 0);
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
     * Adds the requester's customer mapping (custreq) and its organisation (org), and selects the
     * organisation name as Account along with its ORG_ID. The org alias is the one getCriteria4MSP
     * tests.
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
        woSqImpl.addSelectColumn(Column.getColumn("org", "NAME", "Account"));
        woSqImpl.addSelectColumn(Column.getColumn("org", "ORG_ID", "ORG_ID"));
        return woSqImpl;
    }

    /**
     * Handles the upper-case _SITE views: a status test on WOS1 is combined with
     * SiteDefinition.SITEID equal to the Long SITEID from values. Every other view name, including
     * the mixed-case _Site views, returns theCrit unchanged.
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
     * SiteDefinition is joined under its own table name, so getCriteriaForSite can address it
     * directly. Its SITEID is matched to SDOrganization.ORG_ID to expose the site's name as Site.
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
    
    /**
     * Overload that turns the union form off.
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName) throws Exception {
    	return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, viewName, Boolean.FALSE);
    }
    
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName, Boolean useUnionQueryForCriteria) throws Exception {
    	// Fills in the user id from the API context.
    	return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, viewName, useUnionQueryForCriteria, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    }
    
    /**
     * Returns the criteria limiting which requests userID may see, or null when no limit applies.
     * Requesters get the project association restriction; SDAdmin users and views on the skip list
     * are not restricted. Other users are limited by role, checked in the order ViewScopedReq
     * (owner or requester), ViewQueueReq (also their queues) and ViewAssociatedSiteData (also
     * their sites). A user holding none of these roles gets null.
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String viewName, Boolean useUnionQueryForCriteria, Long userID) throws Exception {
        String userType = ServiceDeskUtil.getInstance().getUserType(userID);
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            return ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(userID, woAlias, viewName);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)) {
            return null;
        }
        if(isScopingCanBeSkipped(viewName,userType)){
            return null;  
        }
        Criteria ownerCrit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userID, 0);
        Criteria requesterCrit = new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userID, 0);
        Criteria finalCrit = null;
        
        // On postgres the plain OR form is always used, whatever the caller asked for.
        if(ConnectionUtil.getActiveDBServer().equals("postgres")) {
    		useUnionQueryForCriteria = false;
    	}
        
        // In the plain form the tests use the caller's aliases, so the query they go into must
        // join those aliases.
        if(!useUnionQueryForCriteria) {
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID)) {
	            finalCrit = ownerCrit.or(requesterCrit);
	        } 
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userID)) {
	            Criteria queueCriteria = getQueueCriteria(userID, queueAlias, "QUEUEID");
	            finalCrit = ownerCrit.or(requesterCrit);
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
        	
        	// The union form uses unaliased table names because each part is a separate query;
        	// only the final id test uses woAlias.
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
	        
	        // Owner and requester id sets are always united first; the role then adds a queue or
	        // site set to this union.
	        ownerRequesterUnion = new UnionQueryImpl(ownerSQL,requesterSQL,false);
	        
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID)) {
	            finalUnionQuery = ownerRequesterUnion;
	        }
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userID)) {
	        	Criteria queueCriteria = getQueueCriteria(userID, "WorkOrder_Queue", "QUEUEID");
	        	SelectQueryImpl queueSQL = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
	        	queueSQL.setCriteria(queueCriteria);
	        	queueSQL.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
	        	// The queue part selects WorkOrder_Queue ids whose QUEUEID is one of the user's
	        	// queues.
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
                // With ViewRequestsNotInAnySite, outside an MSP license, requests with no site are
                // added as one more member of the union.
                if(!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",userID)){
            		SelectQueryImpl notInsiteSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
            		Criteria noSiteCrit= new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
            		notInsiteSQL.setCriteria(noSiteCrit);
            		notInsiteSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            		MDHSettings.getInstance().updateHelpdeskCriteria(notInsiteSQL);
            		finalUnionQuery = new UnionQueryImpl(finalUnionQuery,notInsiteSQL,false);
            	}
            }
	        // ROLERESTRICTIONTABLE wraps the union, and the restriction becomes
	        // woAlias.WORKORDERID tested against its ids under comparator 8. With no matching role
	        // finalUnionQuery stays null, and so does the result.
	        if(finalUnionQuery != null) {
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
    
 /**
  * Matches tableName.columnName against the sites mapped to loggedInUserId in UserSiteMapping,
  * through a subquery. Outside an MSP license, rows with a null site also match when the role
  * lookup without a user id reports ViewRequestsNotInAnySite.
  */
 public Criteria getSiteCriteria(Long loggedInUserId,String tableName,String columnName) throws Exception {
	   	
		SelectQueryImpl siteSq=new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		Criteria userCri=new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedInUserId, 0);
		siteSq.setCriteria(userCri);
		siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
		
		DerivedColumn column=new DerivedColumn("SITEID", siteSq);
        Criteria siteCrit = new Criteria(Column.getColumn(tableName,columnName), column, 8);
        if(!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
	        Criteria noSiteCrit= new Criteria(Column.getColumn(tableName, columnName), null, 0);
			siteCrit=siteCrit.or(noSiteCrit);
        }
		return siteCrit;
	}
 /**
  * Lists the requests linked to one asset for the user in the current credential. It starts from
  * the All_Requests query with its parent and role restrictions, joins WorkOrderToAsset, selects
  * its columns, and ANDs an ASSETID equality with the existing criteria.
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
        if (oldCrit != null) {
            c = c.and(oldCrit);
        }

        // Users with ViewQueueReq are further limited to requests in their queues, owned by them
        // or requested by them. The queue ids are fetched now and become an OR chain of equality
        // tests on wo_queue.QUEUEID.
        if (cred.getRoles().contains("ViewQueueReq")) {
            Criteria qTechCrit = null;
            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0);
            Vector qtechs = DBUtilities.getInstance().getResultVector("Queue_Technician", criteria, "QUEUEID");
            for (int i = 0; i < qtechs.size(); i++) {
                Criteria cqtech = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), (Long) qtechs.get(i), 0);
                if (qTechCrit != null) {
                    qTechCrit = qTechCrit.or(cqtech);
                } else {
                    qTechCrit = cqtech;
                }
            }
            Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, 0);
            Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, 0);
            if (qTechCrit != null) {
                ownerCrit = qTechCrit.or(ownerCrit);
            }
            ownerCrit = ownerCrit.or(requesterCrit);
            c = c.and(ownerCrit);
        }
        sqImpl.setCriteria(c);
        return sqImpl;
    }

	/**
	 * Returns the e-mail address of userid from its contact info, or an empty string when none is
	 * stored.
	 */
	public String getUserEmailId(Long userid)
	   throws Exception 
	   {
		 String email = "";
		 SelectQuery sq=new SelectQueryImpl( Table.getTable("AaaUser"));
		 Join j1=new Join("AaaUser","AaaUserContactInfo",new String[] { "USER_ID" }, 
			        new String[] { "USER_ID" }, 1);
		 sq.addJoin(j1);
		 Join j2=new Join("AaaUserContactInfo","AaaContactInfo",new String[] { "CONTACTINFO_ID" }, 
			        new String[] { "CONTACTINFO_ID" }, 1);
		 sq.addJoin(j2);
		 sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		Criteria c1 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, 0);
	         sq.setCriteria(c1);
		 DataObject dob=DataAccessUtil.getInstance().get(sq);
		 if(dob!=null){
	           if(dob.getFirstValue("AaaContactInfo", "EMAILID")!=null){
	        	email=dob.getFirstValue("AaaContactInfo", "EMAILID").toString();
	          }
		 }
		return email;
	   }


	/**
	 * Report site criteria on tableName.SITEID. A null or "null" siteId becomes "-2" for
	 * non-admins outside the all-access technician list, and "0" otherwise. "0" returns null and
	 * "-1" compares SITEID with null. "-2" matches the user's sites, adding null sites with
	 * ViewRequestsNotInAnySite; with no sites it gives only null sites under that role, or null
	 * without it. Any other value is an equality test.
	 */
	public Criteria getSiteCritForReport(String siteId, String tableName, boolean isAdmin) throws Exception {
        Map sites = new Hashtable();
        Criteria siteCriteria = null;
        if (siteId==null || "null".equals(siteId)) {
            if(!isAdmin && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())){
                siteId = "-2";
            }else{
                siteId = "0";
            }
        }
         if(siteId.trim().equals("0")) {
           return siteCriteria;
         		}
             else if(siteId.equals("-1")) {
               siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
             }
             else if(siteId.equals("-2")) {
            sites =  ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
               if(sites!= null && !sites.isEmpty()) {
                    Object[] siteArr = sites.keySet().toArray();
					siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteArr,
							8);
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
						siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableName, "SITEID"), null,
								0));
					}
				}	
				else {
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
						siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
					}
				}
			} else {
				siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, 0);

			}
			return siteCriteria;
		}
	
/**
 * Applies at most one Dashboard chart filter, checking the priority, level, category, mode and
 * service attributes in that order; the first one present decides. "NA" matches a null column,
 * "others" goes to getOthersCriteria, and any other value returns theCrit as passed. With none of
 * these attributes present, the site criteria is applied to open_c.
 */
public Criteria getCriteriaForDashboard(HttpServletRequest request,Criteria open_c,Criteria theCrit) throws Exception{
		
		if(request.getAttribute("priority")!=null)
		{
			String priValue = (String)request.getAttribute("priority");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "PRIORITYID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","PRIORITYID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("level")!=null)
		{
			String priValue = (String)request.getAttribute("level");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "LEVELID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","LEVELID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("category")!=null)
		{
			String priValue = (String)request.getAttribute("category");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "CATEGORYID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","CATEGORYID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("mode")!=null)
		{
			String priValue = (String)request.getAttribute("mode");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "MODEID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			} 							
				else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wo","MODEID",open_c,theCrit);
			}
		}

		else if(request.getAttribute("service")!=null){
			String priValue = (String)request.getAttribute("service");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "SERVICEID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			} else if("others".equals(priValue)){
    			theCrit = getOthersCriteria(request,"wo","SERVICEID",open_c,theCrit);
			}
		}else{
			theCrit = getSiteDashBoradSC(request,open_c,theCrit);
		}
	
		return theCrit;
	}
	
public Criteria getOthersCriteria(HttpServletRequest request,String tableAlias,String columnAlias,Criteria open_c,Criteria theCrit) throws Exception{
     
     // addedIds holds the ids shown on their own in the chart. Parsing expects a comma before
     // every entry: ",3,5,-" yields "3" and "5", and the presence of "-" adds a comparator 1 test
     // against null. The ids go into a String array under comparator 9 and are ANDed with open_c.
     // Without addedIds, theCrit comes back unchanged.
     String addedIds = (String)request.getAttribute("addedIds");
     Criteria addedIdsCri = null;
     if(addedIds!=null){
    	if(addedIds.indexOf("-") > 0){
       		addedIdsCri = new Criteria(Column.getColumn(tableAlias,columnAlias), null, 1);
 		}
 
       ArrayList addedIdsArr = new ArrayList();
       int i=0;
     
       // addedIds is a comma separated list of ids; "-" stands for the not assigned entry
       while(addedIds.length()>0)
       {
          int strtIndex = addedIds.indexOf(",");
          // Each pass takes the text between the first comma and the next one, and keeps the rest
          // of the string from that next comma on; the last entry runs to the end.
          int endIndex = addedIds.indexOf(",",strtIndex+1);
          String tempStr = null;
          if(endIndex > 0){
         	tempStr = addedIds.substring(strtIndex+1,endIndex);
        	addedIds = addedIds.substring(endIndex);
          }else{
        	tempStr = addedIds.substring(strtIndex+1);
        	addedIds  = "";
          }
          if(!"-".equals(tempStr)){
          addedIdsArr.add(tempStr); 
         }
          i++;
       }
	     if(addedIdsCri!=null){
	             addedIdsCri = addedIdsCri.and(new Criteria(Column.getColumn(tableAlias,columnAlias), addedIdsArr.toArray(), 9));
	     }else{
	           addedIdsCri = new Criteria(Column.getColumn(tableAlias,columnAlias), addedIdsArr.toArray(), 9);
	     }
	   theCrit = open_c.and(addedIdsCri);
     }
   return theCrit;
}

/**
 * Reads the NAME of the SDOrganization row whose ORG_ID equals accountId.
 */
public String getAccountName(Long accountId) throws Exception{
	String accountName = null;
	Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, 0);
	accountName = (String)DBUtilities.getInstance().getResultObject("SDOrganization", cri, "NAME");

	return accountName;
}

/**
 * Request list for an asset or service, with state, status, requester and SDUser joins, fixed
 * columns, and the caller's criteria set as given. Only when isService is false is
 * WorkOrderToAsset joined and its columns selected, so crt may refer to that table only in that
 * case. isService must not be null because it is unboxed.
 */
public SelectQuery getRequestsForAsset(Criteria crt, Boolean isService) {
    SelectQueryImpl woSqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));

    String[] baseTableColumns1 = new String[1];
    baseTableColumns1[0] = "WORKORDERID";
    String[] referencedTableColumns1 = new String[1];
    referencedTableColumns1[0] = "WORKORDERID";
    Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
    woSqImpl.addJoin(join_wo1_wos1);

    String[] baseTableColumns2 = new String[1];
    baseTableColumns2[0] = "STATUSID";
    String[] referencedTableColumns2 = new String[1];
    referencedTableColumns2[0]= "STATUSID";
    Join join_wo2_stat2 = new Join("WorkOrderStates","StatusDefinition", baseTableColumns2, referencedTableColumns2, 1);
    woSqImpl.addJoin(join_wo2_stat2);

    String[] baseTableColumns3 = new String[1];
    baseTableColumns3[0] = "REQUESTERID";
    String[] referencedTableColumns3 = new String[1];
    referencedTableColumns3[0] = "USER_ID";
    Join join_wo3_aaauser3 = new Join("WorkOrder","AaaUser", baseTableColumns3, referencedTableColumns3, 1);
    woSqImpl.addJoin(join_wo3_aaauser3);

    String[] baseTableColumns4 = new String[1];
    baseTableColumns4[0] = "REQUESTERID";
    String[] referencedTableColumns4 = new String[1];
    referencedTableColumns4[0] = "USERID";
    Join join_wo4_sduser4 = new Join("WorkOrder","SDUser", baseTableColumns4, referencedTableColumns4, 1);
    woSqImpl.addJoin(join_wo4_sduser4);

    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE","Title"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME","CreatedDate"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID", "WOID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_CANCEL_REQUESTED"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID", "SID"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "Status"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
    woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Requester"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
    if (!isService) {
      String[] baseTableColumns5 = new String[1];
		baseTableColumns5[0] = "WORKORDERID";
		String[] referencedTableColumns5 = new String[1];
		referencedTableColumns5[0] = "WORKORDERID";
		Join join_wo4_res4 = new Join("WorkOrder","WorkOrderToAsset", baseTableColumns5,
              referencedTableColumns5, 1);
		woSqImpl.addJoin(join_wo4_res4);
     woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
    } 
  woSqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
  woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER","ISVIPUSER"));
  
  woSqImpl.setCriteria(crt);
    return woSqImpl;
  }


//Criteria matching the queues the given technician belongs to
public Criteria getQueueCriteria(Long loggedInUserId, String queueAlias,String column) throws Exception{
	  // The subquery selects the user's QUEUEID values from Queue_Technician, and the returned
	  // test compares queueAlias.column with them under comparator 8. The caller therefore chooses
	  // which queue column is restricted, wo_queue or wo_ola in this class.
	  SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
	  queueQry.addSelectColumn(Column.getColumn("Queue_Technician","QUEUEID"));
	  Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),loggedInUserId,0);
	  queueQry.setCriteria(queueCriteria);
	  MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);//No I18N
	  DerivedColumn column1 = new DerivedColumn("QUEUEID",queueQry);
	  queueCriteria = new Criteria(Column.getColumn(queueAlias,column),column1,8);
	  
	  return queueCriteria;
}

public Criteria getQueueCriteriaFromName(String queueName, String queueAlias) throws Exception{
	  // Same shape, but selects the ids of every QueueDefinition row whose QUEUENAME equals
	  // queueName, so queues sharing a name all match.
	  SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
	  queueQry.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
	  Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),queueName,0);
	  queueQry.setCriteria(queueCriteria);
	  MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);//No I18N
	  DerivedColumn column = new DerivedColumn("QUEUEID",queueQry);
	  queueCriteria = new Criteria(Column.getColumn(queueAlias,"QUEUEID"),column,8);
	  
	  return queueCriteria;
}

public DataObject getCustomFilterDO() throws Exception{
	// Loads the custom filter definitions with MODULE_ID 1 together with their stored query ids,
	// sorted by name, and caches the result under CUSTOM_FILTERS_DO for both tables.
	// getSelectQuery reads that cache entry for _MyView views.
	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","FILTERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","FILTER_NAME"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","IS_PUBLIC"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","OWNERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","IS_ADVANCEDSEARCH"));
	
	sql.addSelectColumn(Column.getColumn("CustomFilter_SQL","FILTERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_SQL","QUERYID"));
	
	
	Join join = new Join("CustomFilter_Details","CustomFilter_SQL",new String[]{"FILTERID"},new String[]{"FILTERID"},2);
	sql.addJoin(join);
	
	SortColumn sc = new SortColumn(Column.getColumn("CustomFilter_Details","FILTER_NAME"),true);
	sql.addSortColumn(sc);
	Criteria  c = new Criteria(Column.getColumn("CustomFilter_Details", "MODULE_ID"),new Long(1),0);
	sql.setCriteria(c);
	DataObject dObj = DataAccessUtil.getInstance().get(sql);
	
	ArrayList tableNames = new ArrayList();
	tableNames.add("CustomFilter_Details");
	tableNames.add("CustomFilter_SQL");
	
	SDCacheUtil.addToCache("CUSTOM_FILTERS_DO",dObj,tableNames);
	
	return dObj;
}

/**
 * Returns today at 23:59:59 as epoch milliseconds in the JVM's default time zone; Locale.US
 * affects only calendar conventions, not the zone.
 */
public Long getEndTimeToday() throws Exception{//No I18N
	/*
     * Get today's end time.
     * It is assumed that a day is 24 hours from 12am - 11.59.59 pm.
     */
    Calendar cal = new GregorianCalendar(Locale.US);//No I18N
    // Set time to 11.59.59 pm
    int day = cal.get(Calendar.DATE);
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    cal.set(year, month, day, 23, 59, 59);

    Date date = cal.getTime();
    long timeMillis = date.getTime();
    return new Long(timeMillis);
}

	
/**
 * Counterpart that returns today at 00:00:00, built the same way.
 */
public Long getStartTimeToday() throws Exception{//No I18N
		/*
		 * Get today's start time.
		 * It is assumed that a day is 24 hours from 12am - 11.59.59 pm.
		 */
		Calendar cal = new GregorianCalendar(Locale.US);//No I18N
		//set Time to 0.0.0 am
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		cal.set(year, month, day, 0, 0, 0);

		Date date = cal.getTime();
		long timeMillis = date.getTime();
		return new Long(timeMillis);
	}

    /**
     * Hook for the _ACCOUNT views in MSP or SCP builds; by default it returns theCrit unchanged.
     */
    protected Criteria handleCriteriaForAccountView(Criteria theCrit, String viewName, HashMap values) throws Exception{
		return theCrit;//No I18N
	}


  /**
   * Builds a one-column subquery that selects colSel from tableName where colSearch compares with
   * searchValue, for use as a value list inside another criteria. A compare of -1 chooses the
   * comparator from the column type.
   */
  public static DerivedColumn getDerivedColumn(String tableName, String colSel, String colSearch, Object searchValue, int compare){
    SelectQuery selQ = new SelectQueryImpl(Table.getTable(tableName));
    selQ.addSelectColumn(Column.getColumn(tableName, colSel));
    Column searchColumn = Column.getColumn(tableName, colSearch);
    // compare == -1: pick the comparator from the column type (wildcard match for strings)
    if(compare == -1){
      compare = 0;
      int type  = searchColumn.getType();
      logger.log(Level.FINE,"type==="+type);//No I18N
      // For type 12 the value is wrapped in wildcards and backslashes are doubled, so a\b becomes
      // *a\\b*; other types keep the value as given, with comparator 0.
      if(type==12){
        compare = 2;
        String tempVal = "*" +searchValue + "*";//No I18N
       if(tempVal.indexOf('\\')>-1) {
           tempVal = tempVal.replace("\\","\\\\");//No I18N
        } 
        searchValue = tempVal;
      }     
    }
    selQ.setCriteria(new Criteria(searchColumn, searchValue, compare, false));
    DerivedColumn dcol = new DerivedColumn(colSel,selQ);    
    return dcol;    
  }
}
