/*
 * Builds data for the help desk dashboard: pie-chart data counting pending problems grouped by
 * priority, urgency or impact; a JSON-style site and group filter string built from the user's
 * dashboard preferences; and per-owner counts of open tasks. getChartData chooses the source by
 * widget module and name. It sends the ProblemByType problem widget to getProblemByReportData and
 * asset widgets to AssetDashboardUtil. getTaskSummaryList merges status, scope, trash, site,
 * support group and, for non-technicians, manager-role criteria into one grouped count query.
 * Callers get the object through getInstance, which keeps one shared instance in a static field.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetDashboardUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdDashBoardUtil extends DashBoardUtil {
	
	 /**
	  * Shared instance; stays null until the first getInstance call fills it, and later calls
	  * return the same object.
	  */
	 private static HdDashBoardUtil dbUtil = null;
	 private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());

	  /**
	   * On first use, asks ServiceDeskUtil for a configured utility class under the
	   * HDDASHBOARD_UTIL key. If none is returned, it falls back to a plain HdDashBoardUtil.
	   */
	  public static HdDashBoardUtil getInstance()
	    throws Exception
	  {
	    if (dbUtil == null)
	    {
	      // Called only for its side effect; the returned instance is discarded before the lookup
	      // below.
	      ServiceDeskUtil.getInstance();
	      // The cast means any configured class must be HdDashBoardUtil or a subclass, or a
	      // ClassCastException is thrown.
	      dbUtil = ((HdDashBoardUtil)ServiceDeskUtil.getUtilClassInstance("HDDASHBOARD_UTIL", null));
	      if (dbUtil == null) {
	        dbUtil = new HdDashBoardUtil();
	      }
	    }
	    return dbUtil;
	  }
	  
	  /**
	   * Returns an empty LinkedHashMap for every module and widget not handled below, so callers
	   * always get a map back rather than null from this method.
	   */
	  public Map getChartData(HttpServletRequest request, String widgetId)
	    throws Exception
	  {
	    Map chartData = new LinkedHashMap();
	    CVTableModel model = null;
	    SelectQuery sql = null;
	    String widgetName = getWidgetName(widgetId);
	    String widgetModule = (String)request.getAttribute("widgetModule");
	    // The resolved module is stored on the request, so later calls within the same request
	    // skip the lookup by widget id.
	    if (widgetModule == null)
	    {
	      widgetModule = getWidgetModule(widgetId);
	      request.setAttribute("widgetModule", widgetModule);
	    }
	    // Only the ProblemByType widget of the Problem module is served here; other problem
	    // widgets fall through to the empty map.
	    if (("Problem".equals(widgetModule)) && ("ProblemByType".equals(widgetName)))
	    {
	      chartData = getProblemByReportData(request);
	      return chartData;
	    }
	    else if ("Asset".equals(widgetModule))
	    {
	      return AssetDashboardUtil.getInstance().getChartDataForWidget(request, widgetName);
	    }
	    else
	    {
	      return chartData;
	    }
	  }

	  
	  /**
	   * Returns one or two JSON condition objects (site first, then group) joined by a comma, or
	   * null when neither applies. The result is a bare list with no surrounding brackets.
	   */
	  public String getSiteGroupCriteria()
	  throws Exception
	  {
	  Long accountId = WebClientUtil.getAccountId();
	  Long queryId = 0L;
	  
	  String site_group_criteria = null;
	  String site_criteria = null;
	  String group_criteria = null;
	  
	  String queryid_pref = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-QUEUEIDS");
	  String siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
	  
	  if ((queryid_pref != null) && (!queryid_pref.isEmpty()))
	  {
	    // Keeps the text between the first colon and the final character, dropping that last
	    // character. For "{q:42}", start_index is 2 and last_index is 5, so substring(3, 5) gives
	    // "42". Text that is not numeric makes new Long throw NumberFormatException.
	    int last_index = queryid_pref.length() - 1;
	    int start_index = queryid_pref.indexOf(":",0);
	    String queryId_Str = queryid_pref.substring(start_index + 1,last_index);
	    
	    queryId = new Long(queryId_Str);
	    
	    Criteria crit = null;
	    // A queue id of 0 skips the queue lookup entirely, leaving group_criteria null.
	    if (queryId.longValue() != 0L)
	    {
	      SelectQuery selectQuery = QueryUtil.getSelectQuery(queryId);
	      if ((selectQuery != null) && (selectQuery.getCriteria() != null)) {
	        crit = selectQuery.getCriteria();
	      }
	      Criteria restricted_crit = null;
	      // Users without SDAdmin who either lack HelpdeskConfig or have restricted access get an
	      // extra queue restriction for their sites. That restriction is ANDed onto the saved
	      // query's criteria below.
	      if ((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && ((!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) || (ServiceDeskUtil.getInstance().isRestrictedAccess()))) {
	        restricted_crit = ServiceDeskUtil.getInstance().getQueueCritForSiteRestrictedTech(ServiceDeskUtil.getInstance().getUserId());
	      }
	      HashMap<Long, String> queueMap = new HashMap();
	      SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
	      sql.addSelectColumn(Column.getColumn("QueueDefinition", "CIID"));
	      sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
	      sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
	      if (restricted_crit != null) {
	        crit = crit.and(restricted_crit);
	      }
	      sql.setCriteria(crit);
	      DataObject dObj = DataAccessUtil.getInstance().get(sql);
	      for (Iterator rowsItr = dObj.getRows("QueueDefinition"); rowsItr.hasNext();)
	      {
	        Row r = (Row)rowsItr.next();
	        Long queue_id = (Long)r.get("QUEUEID");
	        queueMap.put(queue_id, (String)r.get("QUEUENAME"));
	      }
	      // A site preference of "0" or "-2" matches groups by name; any other site, or none,
	      // matches by queue id below. Both lists are printed with the collection's toString, such
	      // as [12, 15].
	      if ((siteId != null) && (siteId.trim().equals("0") || siteId.equals("-2")) && (!queueMap.isEmpty()) && (queueMap.size() > 0))
	      {
	        Set<String> groupNamesList = new LinkedHashSet(queueMap.values());
	        group_criteria = "{\"field\": \"group.name\",\"condition\": \"in\",\"values\": " + groupNamesList + ",\"logical_operator\": \"and\"}";
	      }
	      else if ((queueMap != null) && (!queueMap.isEmpty()) && (queueMap.size() > 0))
	      {
	        ArrayList<Long> groupIDList = new ArrayList(queueMap.keySet());
	        group_criteria = "{\"field\": \"group.id\",\"condition\": \"in\",\"values\": " + groupIDList + ",\"logical_operator\": \"and\"}";
	      }
	    }
	  }
	  // For "-1" the site id is cleared before encoding, and the value is placed without the
	  // quotes used for a real site id below.
	  if ((siteId != null) && (siteId.equals("-1")))
	  {
	    siteId = null;
	  
	    site_criteria = "{\"field\":\"site\",\"condition\":\"in\",\"values\":[" + XSSEncoder.getInstance().encodeURL(siteId) + "],\"logical_operator\":\"and\"}";
	  }
	  else if ((siteId != null) && ((siteId.equals("0")) || (siteId.equals("-2"))))
	  {
	    site_criteria = null;
	  }
	  else if (siteId == null)
	  {
	    site_criteria = null;
	  }
	  else
	  {
	    // Any other site id becomes a single quoted, URL-encoded value.
	    site_criteria = "{\"field\":\"site\",\"condition\":\"in\",\"values\":[\"" + XSSEncoder.getInstance().encodeURL(siteId) + "\"],\"logical_operator\":\"and\"}";
	  }
	  if ((site_criteria != null) && (group_criteria != null)) {
	    site_group_criteria = site_criteria + ',' + group_criteria;
	  } else if (group_criteria != null) {
	    site_group_criteria = group_criteria;
	  } else {
	    site_group_criteria = site_criteria;
	  }
	  return site_group_criteria;
	}
	  
	  /**
	   * Returns a list of maps with OWNER and ACTIVE keys. Owners come first in descending count
	   * order, then an optional Other entry, an optional Unassigned entry and finally the Total
	   * entry. A null siteIdStr means no site filter, and a non-numeric one throws
	   * NumberFormatException.
	   */
	  public ArrayList getTaskSummaryList(boolean isFullReport, String siteIdStr) throws Exception {
		  
		  Long siteId = null;
		  if(siteIdStr!=null)
		  {
			  siteId = Long.valueOf(siteIdStr);
		  }
          ArrayList taskList = new ArrayList();
          SelectQueryImpl taskSqlImpl=TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
          // The task count is both the per-owner value read back as column 2 and the descending
          // sort key set further down.
          Column openCount = Column.getColumn("TaskDetails","TASKID").count();
          openCount.setColumnAlias("OpenTask");
          taskSqlImpl.addSelectColumn(openCount);
          Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true); 
          Criteria scopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
          if(scopeCriteria != null) {
             statusCriteria = statusCriteria.and(scopeCriteria);
          }
          // Each of these three calls returns the criteria with one more condition added, so the
          // result must be reassigned every time.
          statusCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(statusCriteria);
          statusCriteria = TaskScopeUtils.getInstance().addReleaseTrashCriteria(statusCriteria);
          statusCriteria = TaskScopeUtils.getInstance().addChangeTrashCriteria(statusCriteria);
          Criteria siteCriteria =  getSiteCriteria(siteId);
          if(siteCriteria != null) {
             statusCriteria = statusCriteria.and(siteCriteria);  
          }     
          // Receives the query as well as the criteria, so it can change both; the criteria it
          // returns replace statusCriteria.
          statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(taskSqlImpl, statusCriteria,true);
          
          if(!HdServiceDeskUtil.getInstance().isTechnician()) { 
             DataObject deptDO = (DataObject)CacheUtil.getFromCache("USER_MANAGER");
             if (deptDO == null) {
                deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria)null);
                ArrayList tablesList = new ArrayList(); 
                tablesList.add("UserManager");
                tablesList.add("AaaUser");
                CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
             }
             Long userID = ServiceDeskUtil.getInstance().getUserId();
             Criteria userCrit = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
             Integer deptCount = Integer.valueOf(0);
             // The WorkOrder join lets the manager-role criteria test WorkOrder.DEPTID for
             // department managers.
             taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));
             Criteria requesterScopeCrit = getInstance().getManagerRoleCriteriaForTask(userID);
             statusCriteria = statusCriteria.and(requesterScopeCrit);
          }
          taskSqlImpl.setCriteria(statusCriteria);
          
          // Grouping by AaaUser.USER_ID is set on the query returned by getModifiedQuery, so each
          // result row holds one owner and its task count.
          taskSqlImpl = (SelectQueryImpl)RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
          List list = new ArrayList(1);
          list.add(Column.getColumn("AaaUser", "USER_ID"));
          GroupByClause groupBy = new GroupByClause(list);
          taskSqlImpl.setGroupByClause(groupBy);
          
          taskSqlImpl.addSortColumn(new SortColumn(openCount, false));
          Range range = new Range(0, -1);
          taskSqlImpl.setRange(range);
          
          CVTableModel model = HdSelectQueryUtil.getInstance().getTableModel(taskSqlImpl);
          if(model != null) {
          	Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
          	SDResourceBundle bnd = new SDResourceBundle(locale);
          	int totalActive = 0;
          	int unAssignedActive = 0;
          	int othersActive = 0;
          	int size = 0;
              // Column 1 holds the owner name and column 2 the count. size grows for every row,
              // the unassigned one included, and rows arrive largest first. In compact mode, only
              // rows within the first five are listed by name. For counts 9, 7, 5, 4, 3, 2, 1 with
              // no unassigned row, five owners are listed, Other gets 2+1=3, and Total is 31.
              int count = model.getRowCount();
              for(int i=0;i<count;i++) {
             	 size++;
             	 String ownerName = (String)model.getValueAt(i, 1);
             	Integer activeCount = (Integer)model.getValueAt(i, 2);
             	totalActive += activeCount.intValue();
             	if(ownerName == null) {
             	  // Assigned rather than added, so if several null-owner rows appear, only the
             	  // last one's count is kept, although all of them still go into the total.
             	  unAssignedActive = activeCount;
             	}
             	else if(size > 5 && !isFullReport) {
             		othersActive += activeCount.intValue();
             	}
             	else {
             		HashMap taskCountMap = new HashMap();
                      taskCountMap.put("OWNER", ownerName);
                      taskCountMap.put("ACTIVE", activeCount);
                      taskList.add(taskCountMap);
             	}
              }
              // Other appears only in compact mode and only when some owner past the fifth row has
              // tasks. The OTHERS_AVAILABLE flag marks that a full report holds more detail.
              if(!isFullReport && othersActive > 0) {
              	HashMap taskCountMap = new HashMap();
                  taskCountMap.put("OWNER", bnd.getString("sdp.problem.actions.other"));
                  taskCountMap.put("ACTIVE", othersActive);
                  taskCountMap.put("OTHERS_AVAILABLE", true);
                  taskList.add(taskCountMap);
              }
              if(unAssignedActive > 0) {
              	HashMap taskCountMap = new HashMap();
                  taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.unassigned"));
                  taskCountMap.put("ACTIVE", unAssignedActive);
                  taskList.add(taskCountMap);
              }
              // Total is added whenever the query returned a model, even when there are no rows,
              // in which case it is 0.
              HashMap taskCountMap = new HashMap();
              taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.total"));
              taskCountMap.put("ACTIVE", totalActive);
              taskList.add(taskCountMap);
          }    
          return taskList;
      }
	  /**
	   * Returns null for a null site id, 0 or -2, meaning no site filter. For -1 it builds a
	   * TaskDetails.SITEID criterion with a null value; any other id gives a criterion on that id.
	   */
	  protected Criteria getSiteCriteria(Long siteId) {
			Criteria siteCriteria=null;
			if(siteId != null && !siteId.equals(0l) && !siteId.equals(-2l)){
				if(siteId.equals(-1l)){
					siteId = null;
				}
				siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), siteId, 0);	
				}
				return siteCriteria;
			}
	  
	  /**
	   * Always includes tasks owned by the user. Manager role 1 adds tasks whose work order is in
	   * the user's department, which needs the WorkOrder join. Role 2 adds tasks at that
	   * department's site. A missing role, or any other value, leaves only owned tasks.
	   */
	  public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception{
		  Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
		  Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
		  if(managerRole != null && managerRole>0) {
			  Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID));
			  if(managerRole == 1) {
				  Column woDepartmentCol = Column.getColumn("WorkOrder", "DEPTID");
				  requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol, deptID, 0));
			  }
			  else if(managerRole == 2) {
				  Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
				  requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), reqSiteId, 0));
			  }
		  }
		  return requesterScopeCrit;
	  }
	  public Map getProblemByReportData(HttpServletRequest request)
	    throws Exception
	  {
	    // "-2" is turned into null only when the site comes from the stored preference, not when
	    // it is passed as the site parameter.
	    String siteId = request.getParameter("site");
	    if (siteId == null)
	    {
	      Long accountId = WebClientUtil.getAccountId();
	      siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
	      if ("-2".equals(siteId)) {
	        siteId = null;
	      }
	    }
	    Criteria siteCriteria = 
	    		
	      HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId, "Problem", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
	    String mod = "PRIORITY";
	    String viewType = getViewType(request);
	    // Defaults to PRIORITY unless a saved ProblemChart filter for the current view names
	    // another grouping.
	    String problemPreView = super.getSelectedFilter("ProblemChart", viewType);
	    if (problemPreView != null) {
	      mod = problemPreView;
	    }
	    String tableName = "PriorityDefinition";
	    String columnName = "PRIORITYNAME";
	    String pkCol = "PRIORITYID";
	    if (mod.equals("URGENCY"))
	    {
	      tableName = "UrgencyDefinition";
	      columnName = "NAME";
	      pkCol = "URGENCYID";
	    }
	    else if (mod.equals("IMPACT"))
	    {
	      tableName = "ImpactDefinition";
	      columnName = "NAME";
	      pkCol = "IMPACTID";
	    }
	    // Each selected column is wrapped in maximum() and then given back its own column name.
	    // The resulting column order is: 0 max problem id, 1 grouped id, 2 problem count, 3
	    // definition id, 4 definition name. The loop below reads indexes 1, 2 and 4.
	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
	    Column col = Column.getColumn("Problem", "PROBLEMID").maximum();
	    col.setColumnName("PROBLEMID");
	    col.setColumnAlias("PROBLEMID");
	    Column colType = Column.getColumn("Problem", pkCol).maximum();
	    colType.setColumnName(pkCol);
	    colType.setColumnAlias(pkCol);
	    Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
	    colorCodePK.setColumnName(pkCol);
	    colorCodePK.setColumnAlias(tableName + "." + pkCol);
	    
	    sql.addSelectColumn(col);
	    // Impact is read from ProblemResolution rather than Problem, so that table sits between
	    // Problem and ImpactDefinition in the joins and is used for grouping.
	    if (mod.equals("IMPACT"))
	    {
	      Column cc = Column.getColumn("ProblemResolution", pkCol).maximum();
	      cc.setColumnName(pkCol);
	      cc.setColumnAlias("ProblemResolution." + pkCol);
	      sql.addSelectColumn(cc);
	      sql.addGroupByColumn(Column.getColumn("ProblemResolution", pkCol));
	      sql.addJoin(new Join("Problem", "ProblemResolution", new String[] { "PROBLEMID" }, new String[] { "PROBLEMID" }, 1));
	      sql.addJoin(new Join("ProblemResolution", tableName, new String[] { pkCol }, new String[] { pkCol }, 1));
	    }
	    else
	    {
	      sql.addSelectColumn(colType);
	      sql.addGroupByColumn(Column.getColumn("Problem", pkCol));
	      sql.addJoin(new Join("Problem", tableName, new String[] { pkCol }, new String[] { pkCol }, 1));
	    }
	    sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID").count());
	    sql.addSelectColumn(colorCodePK);
	    Column col1 = Column.getColumn(tableName, columnName).maximum();
	    col1.setColumnName(columnName);
	    col1.setColumnAlias(tableName + "." + columnName);
	    sql.addSelectColumn(col1);
	    // ORs together one STATUSID match for each pending status id, so only problems in a
	    // pending status are counted.
	    HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
	    Iterator iter = status.keySet().iterator();
	    Criteria compCri = null;
	    while (iter.hasNext())
	    {
	      Long key = (Long)iter.next();
	      Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, 0);
	      if (compCri != null) {
	        compCri = compCri.or(statCrit);
	      } else {
	        compCri = statCrit;
	      }
	    }
	    Criteria finalCrit = compCri;
	    // The site restriction is ANDed after the status conditions, so it applies to every status
	    // alternative.
	    if (siteCriteria != null) {
	      finalCrit = finalCrit.and(siteCriteria);
	    }
	    sql.setCriteria(finalCrit);
	    sql.setRange(new Range(0, 100));
	    CVTableModelImpl impl = 
	      (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
	    ArrayList<PieDataProperties> pieDataProperties = new ArrayList();
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    for (int i = 0; i < impl.getTotalRecordsCount(); i++)
	    {
	      // Used when the grouped id is null. The &#39; entity in the bundle text is turned back
	      // into an apostrophe.
	      String disp = bnd.getString("sdp.common.na").replaceAll("&#39;", "'");
	      // When the grouped id in column 1 is null, the slice keeps the localized N/A label.
	      // Otherwise the name from column 4 is used, and the slice value is always the count in
	      // column 2.
	      if (impl.getValueAt(i, 1) != null) {
	        disp = impl.getValueAt(i, 4).toString();
	      }
	      PieDataProperties pdp = new PieDataProperties();
	      pieDataProperties.add(pdp);
	      pdp.value = impl.getValueAt(i, 2).toString();
	      pdp.label = disp;
	    }
	    Map chartProperties = new LinkedHashMap();
	    chartProperties.put("pieDataProperties", pieDataProperties);
	    return chartProperties;
	  }
	  
	  
	  /**
	   * Uses the viewType parameter first, then viewId, and finally the user's default managerial
	   * dashboard view when neither parameter is sent.
	   */
	  public String getViewType(HttpServletRequest request)
	  {
	    String viewType = request.getParameter("viewType");
	    if (viewType != null) {
	      return viewType;
	    }
	    String viewId = request.getParameter("viewId");
	    if (viewId != null) {
	      return viewId;
	    }
	    return ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
	  }	  
}
