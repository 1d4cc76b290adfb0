package com.adventnet.servicedesk.query.util;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdSelectQueryUtil extends SelectQueryUtil{
	private static HdSelectQueryUtil selectQueryUtil = null;
	private ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());
	public static final Column WORKORDER_PK_COL = Column.getColumn("wo", "WORKORDERID", "WOID");

	protected HdSelectQueryUtil() throws Exception
	{
		rUtil = ResourcesUtil.getInstance();
	}
	
	public static HdSelectQueryUtil getInstance() throws Exception
	{
		// The instance is created on the first call and reused by every later call.
		if(selectQueryUtil == null) 
		{
			// ServiceDeskUtil is set up before it is asked for the configured class.
			ServiceDeskUtil.getInstance();
			// a configured subclass takes precedence over this default implementation
			selectQueryUtil = (HdSelectQueryUtil) ServiceDeskUtil.getUtilClassInstance("HD_QUERY_UTIL", null);
			// If no class is configured under HD_QUERY_UTIL, this default implementation is used.
			if(selectQueryUtil == null)
			{
				selectQueryUtil = new HdSelectQueryUtil();			
			}
		}
		return selectQueryUtil;
	}
	
	/**
	 * Builds the request query on WorkOrder aliased WO1 without select columns or criteria, so
	 * callers add both. Joins refer to tables by these aliases.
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
		// AaaUser is joined twice, as AU3 for the requester and AU4 for the owner, so each needs
		// its own alias to keep the two users apart.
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
		Join join_wo1_wot1 = new Join("WorkOrder", "WorkOrder_Threaded", baseTableColumns9, referencedTableColumns9, "WO1", "WorkOrder_Threaded", 2);
		woSqImpl.addJoin(join_wo1_wot1);

		String [] baseTableColumns11 = {"WORKORDERID"};
		String [] referencedTableColumns11 = {"WORKORDERID"};
		// The physical table name is looked up at runtime, but the fixed alias WOF1 gives the rest
		// of the query a stable name for it.
		Join join_wo1_wof1 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 
				baseTableColumns11, referencedTableColumns11, "WO1", "WOF1",1);
		woSqImpl.addJoin(join_wo1_wof1);
		
		logger.log(Level.FINE,"woSqImpl is ::: {0}",woSqImpl);
		return woSqImpl;
	}
	
	/**
	 * Builds the charge query on ChargesTable, reaching WorkOrder through the charge's
	 * WORKORDERID, without select columns or criteria.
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
		// Technician and requester both come from AaaUser, so the aliases AU1 and AU2 keep the two
		// joins distinct.
		Join join_aau_rct4 = new Join("ChargesTable","AaaUser",baseUsrCol4,refRctCol4,"ChargesTable","AU1", 1);
		sqi.addJoin(join_aau_rct4);
		
		String[] baseUsrCol5 = {"REQUESTERID"};
		String[] refWoCol5 = {"USER_ID"};
		Join join_aau_rct5 = new Join("WorkOrder","AaaUser",baseUsrCol5,refWoCol5,"WorkOrder","AU2", 1);
		sqi.addJoin(join_aau_rct5);

		String[] baseCatCol6 = {"CATEGORYID"};
        String[] refWosCol6 = {"CATEGORYID"};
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
		// The query goes through the custom view manager, and the model it returns is expected to
		// be a CVTableModel.
		CustomViewManager cvMgr = rUtil.getCustomViewManager();
	    ViewData viewData = cvMgr.getData(new CustomViewRequest((sqImpl)));
		logger.log(Level.FINE,"View Data : {0}",viewData);
		model = (com.adventnet.model.table.CVTableModel)viewData.getModel();
		logger.log(Level.FINE,"HdSelectQueryUtil --> getTableModel : {0}",model);
		return model;
	}

	/**
	 * Runs two passes. The first collects the distinct ids of matching solutions, and the second
	 * loads the display columns for only those ids.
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

		// A second AaaUser join, for the updater, needs its own alias so that it does not clash
		// with the creator join below.
		Join join6 = new Join("SolutionInfo", "AaaUser", new String[] {"LASTUPDATEDBY"}, new String[] {"USER_ID"}, "SolutionInfo", "Updater", 1);
		sqImpl.addJoin(join6);
		
		Join join7 = new Join("SolutionInfo", "AaaUser", new String[] {"CREATEDBY"}, new String[] {"USER_ID"},1);
		sqImpl.addJoin(join7);

		Join join8 = new Join("Solution", "KB_Topics", new String[] {"TOPICID"}, new String[] {"TOPICID"},1);
        sqImpl.addJoin(join8);

		// first pass: fetch the distinct matching solution ids only
		Column cc = Column.getColumn("Solution", "SOLUTIONID", "SOLUTION").distinct();
        cc.setColumnName("SOLUTIONID");
        sqImpl.addSelectColumn(cc);
        sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID", "SOLUTIONID"));
		
		// userType must not be null. A requester sees only solutions marked public, which is added
		// to the caller's criteria for the first pass.
		if(userType.equals("Requester"))
		{
			Criteria criteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, 0);
			// and() returns the combined criteria, so the result has to be assigned back.
			solutionCrit = solutionCrit.and(criteria);
		}
        sqImpl.setCriteria(solutionCrit);
		String solution_ids[] = getSolutionId(sqImpl);
		if(solution_ids==null)
		{
			// getSolutionId returns null rather than an empty array when nothing matches, so a
			// one-element id list is used here and the second criteria is never built from null.
			solution_ids = new String[]{"-1"};
		}
		// second pass: fetch the details of those solutions
		Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solution_ids, 8);
		// This replaces the caller's criteria instead of adding to it, so from here on the
		// caller's filter and the public-only rule apply only through the id list from the first
		// pass.
		sqImpl.setCriteria(criteria);
		// Only this exact Column object is removed, so the distinct id column drops out of the
		// detail pass while the plain SOLUTIONID column added just below it stays.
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
	 * Returns the SOLUTIONID values of the Solution rows fetched by the query, in row order, or
	 * null when there are none.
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
		// The result is null or a non-empty array, never a zero-length one.
		if(len>0)
		{
			solution_ids = new String[len];
			for(int i=0; i<len; i++)
			{
				// Each id is turned into a String with toString(), whatever type the row returned.
				solution_ids[i] = v.get(i).toString();
			}
		}
		return solution_ids;
	}
	
	
    /**
     * Builds the error log query for the given criteria, newest entries first, with the owner's
     * first name shown as Performed_By.
     */
    private SelectQuery getErrorLogSelectQuery(Criteria criteria) throws Exception
    {
		String tableName = "ErrorLog";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        String [] baseColumns   = {"ERRORLOGID"};
        Join join1 = new Join(tableName, "ErrorLogOwner", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join1);
        
        // This points the variable at a new array and leaves the old one unchanged, so join1 still
        // joins on ERRORLOGID.
        baseColumns   = new String[] {"OPERATIONOWNERID"};  // NO I18N
        String [] derivedColumns = {"USER_ID"};
        Join join2 = new Join("ErrorLogOwner", "AaaUser", baseColumns, derivedColumns, 1);

        sqImpl.addJoin(join2);
		SortColumn sc =new SortColumn(Column.getColumn(tableName,"ERRORLOGID"),false);
		sqImpl.addSortColumn(sc);
		// The range is applied after the descending sort, so the window starts at the highest
		// ERRORLOGID.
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
		// Delegates with a null global view name.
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
		return getSelectQuery(null,viewName,null,values,null);
	}
}
