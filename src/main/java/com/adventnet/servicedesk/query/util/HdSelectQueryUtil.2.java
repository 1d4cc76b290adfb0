package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p> Builds select queries for helpdesk request views.
 */
public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    public static final Column WORKORDER_PK_COL = Column.getColumn("wo", "WORKORDERID", "WOID");

    /**
     * <P>Builds the select query for the request list view identified by viewName.
     */
        public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule, HashMap values, HttpServletRequest request) throws Exception {

            // viewName must be non-null. It selects the view criteria below; values supplies
            // USER_ID, DEPT_ID, SITE_ID, QUEUENAME and the time bounds a view needs.
            logger.log(Level.INFO, "view Name is : {0}", viewName);
            //viewName : Open_Requester OR Open_Department etc.,

            Criteria theCrit=null;

            // Stay empty unless a custom view's stored query supplies its joins.
            List joins = new ArrayList();
            List selectCols = new ArrayList();
            boolean isEditorView = false;

            // Outside the Dashboard, All_Requests has no view criteria. Only the parent, site, MSP
            // and role conditions added later apply.
            if(viewName.equals("All_Requests")){
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    String isInflow = (String)request.getAttribute("isInflow");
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

                    // Trash on the Dashboard is limited to requests created between CURRENTTIME
                    // and ENDTIME, and to the dashboard's site.
                    Criteria crit_end_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"),values.get("ENDTIME") ,6);
                    Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"),values.get("CURRENTTIME"),4);

                    Criteria crr_timefactor = crit_curr_time.and(crit_end_time);

                    String isOD = (String)request.getAttribute("isOD");
                    // isOD is three-way: "true" or "false" adds the ISOVERDUE filter, and any
                    // other value or no attribute leaves overdue state unfiltered.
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
                theCrit = getStatusCriteria("closed");
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    String isInflow = (String)request.getAttribute("isInflow");
                    Criteria crr_timefactor = null;
                    // Here isInflow must equal "true" to switch to RESOLVEDTIME. In All_Requests
                    // any non-empty value switches to the inflow criteria.
                    if(isInflow != null && !"".equals(isInflow) && isInflow.equals("true")){
                        crr_timefactor = getDayCriteria(request, values, "RESOLVEDTIME");
                    }else{
                        crr_timefactor = getDayCriteria(request, values, "COMPLETEDTIME");
                    }
                    Criteria cri = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    theCrit = theCrit.and(cri);
                }
            }else if(viewName.equals("All_Pending")){
                theCrit = getStatusCriteria("pending");
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    Criteria cri = getDayCriteria(request, values, "CREATEDTIME");
                    theCrit = theCrit.and(cri);
                }
            }else if(viewName.equals("Overdue_System_Today")){

                // pending_timer_running is a narrower status group than pending. Due-today views
                // use it together with a DUEBYTIME window from CURRENTTIME to ENDTIME in values.
                Criteria crit_open = getStatusCriteria("pending_timer_running");

                Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("ENDTIME") ,7);
                Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),values.get("CURRENTTIME"),5);

                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crit_due_today_system = crit_open.and(crr_timefactor);

                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_due_today_system, theCrit);
                    String crit_col = (String)request.getAttribute("column");
                    if(crit_col != null){
                        String crit_val = (String)request.getAttribute("value");
                        String crit_table = (String)request.getAttribute("table");
                        if(crit_table != null){
                            Criteria colCri = null;
                            if(crit_val != null){
                                // The clicked value must parse as a long, or NumberFormatException
                                // is thrown. A missing value attribute compares the column with
                                // null instead.
                                colCri = new Criteria(Column.getColumn(crit_table,crit_col), new Long(crit_val),0);
                            }else{
                                colCri = new Criteria(Column.getColumn(crit_table,crit_col), null,0);
                            }
                            theCrit = theCrit.and(colCri);
                        }
                    }
                    // The status group is added a second time on wos when it exists. It is skipped
                    // when getStatusCriteria returns null.
                    Criteria openCustomCriteria = getStatusCriteria("pending_timer_running", "wos");
                    if(openCustomCriteria != null){
                        theCrit = theCrit.and(openCustomCriteria);
                    }
                }else{
                    theCrit = crit_due_today_system;
                }
            }else if(viewName.equals("Overdue_System")||viewName.equals("OverdueOpen_System")){

                Criteria crit_open = getStatusCriteria("pending");
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                if(fromModule !=null && "Dashboard".equals(fromModule) ){

                    theCrit = getSiteDashBoradSC(request,crit_overdue_open, theCrit);
                    String crit_col = (String)request.getAttribute("column");

                    if(crit_col != null){
                        String crit_val = (String)request.getAttribute("value");
                        String crit_table = (String)request.getAttribute("table");
                        if(crit_table != null){

                            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                            String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID,"DASHBOARD-SITE");

                            // Only when the dashboard is not limited to a site (preference absent
                            // or "0") is a clicked queue id turned into its name. The filter then
                            // covers every queue with that name. If no queue has that name, no
                            // queue condition is added.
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

                // Assigned views compare OWNERID with null using code 1, where the unassigned
                // views use 0.
                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, 1);
                theCrit = crit_assigned;

            }else if(viewName.equals("Assigned_Overdue_System")){


                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, 1);

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true,0);

                // Resolved requests are excluded from the assigned overdue view by comparison code
                // 1 on STATUSID.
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
                    Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),pendingStatus.toArray(), 8);
                    Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), values.get("USER_ID"), 0);
                    Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
                    sq2.setCriteria(pendingTaskOwnerCriteria);
                    // The task subquery runs outside the main query, so it gets MDHSettings'
                    // helpdesk criteria on its own. taskSQL below is not passed through it; its
                    // only restriction is this subquery.
                    MDHSettings.getInstance().updateHelpdeskCriteria(sq2);
                    DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
                    Criteria taskCriteria = new Criteria(Column.getColumn("wo","WORKORDERID"), column, 8);

                    //Adding Task requests into the pending requests view; a Union Query is used except on postgres.

                    if(ConnectionUtil.getActiveDBServer().equals("postgres")){
                        crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                        theCrit = crit_All_pe_user;
                    }
                    else{
                        //First Select Query- Workorders assigned to the current user, and which has pending Open status
                        Criteria critforOwner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"),
                                values.get("USER_ID"), 0);
                        // The union's branches are standalone queries, so they name
                        // WorkOrderStates and WorkOrder directly instead of the main query's wos
                        // and wo aliases.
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
                        SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                        taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));

                        DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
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
                    // The due-today window is added only when overdueToday is a true Boolean. A
                    // null request skips the check.
                    if(request!=null){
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
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_Requester");
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                    }
                }
            }
            else if(viewName.equals("Waiting_Update")){
                // EDITING_STATUS 1 is the Waiting_Update view and 2 is Updated_By_Me, both for
                // this editor. isEditorView makes these views skip the role restriction.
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

                // A missing DEPT_ID compares the department with null. A non-Long value throws
                // ClassCastException.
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
                    // Unlike All_Pending_Requester, this reads request without a null check, so
                    // callers must pass a request for the Pending views. A non-Boolean
                    // overdueToday attribute throws ClassCastException.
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
                        theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, true, true, isOverdueOpen);
                    }
                }
            }else if(ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")){
                theCrit = handleCriteriaForAccountView(theCrit, viewName, values);
            }else if(viewName.endsWith("_QUEUE")){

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
                String subSearchStr = (String)values.get("subModName");
                Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Request");
                String srchStr = (String)values.get("SearchStr");
                boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
                // Lucene is used only when the Request module id, the search text and the Lucene
                // setting are all present, and there is no sub-module search. Otherwise
                // getSearchCriteria builds the criteria from the text.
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
                // The filter id is the text before "_MyView", e.g. "301_MyView" gives 301. A
                // prefix that is not a number throws NumberFormatException.
                Long filterId = Long.parseLong(viewName.substring(0,viewName.indexOf("_MyView")));
                // A cached filter data object is used when present; otherwise it is loaded. An
                // empty object or a missing filter row leaves theCrit null.
                DataObject dObj = (DataObject)SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
                if(dObj==null) {
                    dObj = getCustomFilterDO();
                }
                if(!dObj.isEmpty()) {
                    Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"),filterId,0));
                    if(queryRow!=null) {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        SelectQuery sql = QueryUtil.getSelectQuery(queryID);
                        theCrit = sql.getCriteria();
                        // Under an MSP license, the LOGGEDINTECH template in the stored criteria
                        // is replaced with the logged-in technician's first name. The replaced
                        // criteria are written back into the stored query object too.
                        if(ServiceDeskUtil.isMSPLicense()){
                            HashMap valuesForTemplates = new HashMap();
                            DataObject dobj = UserAdminUtil.getInstance().getUserDO(ServiceDeskUtil.getInstance().getUserId());
                            String techName = (String)dobj.getFirstValue("AaaUser", "FIRST_NAME");
                            valuesForTemplates.put("LOGGEDINTECH", techName);
                            theCrit =  QueryUtil.getTemplateReplacedCriteria(theCrit, valuesForTemplates);
                            sql.setCriteria(theCrit);
                        }
                        joins = sql.getJoins();
                        selectCols = sql.getSelectColumns();
                    }
                }
            }else if(viewName.equals("Pending_Approval")){
                theCrit = getStatusCriteria("pending");
                // Pending requests whose approval status id is 1.
                theCrit = theCrit.and(new Criteria(Column.getColumn("wos", "APPR_STATUSID"), new Long(1L), 0));
            }else if(viewName.equals("My_Pending_Request_Awaiting_approval")) {
                Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
                theCrit = crit_requester.and(getStatusCriteria("pending"));
                theCrit = theCrit.and(new Criteria(Column.getColumn("wos", "APPR_STATUSID"), ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
            }else if(viewName.equals("My_Pending_Approval")){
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
                // Pending is required on three levels: the request's approval status, the approval
                // detail, and the approval level. A request counts only while all three are
                // pending.
                selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
                selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),MultiLevelApprovalUtil.pending, 0));
                Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),loggedTechID,0);
                // An approver matches by user id or by email. The final argument is passed as
                // false for the email comparison, as for the other text comparisons in this file.
                userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails","EMAIL"),userMail,0,false));
                selCrit = selCrit.and(userIdCrit);
                pendingSql.setCriteria(selCrit);
                // Unlike the other views, this runs a query now and inlines the resulting ids. The
                // view reflects approvals as they stood when the query was built. With no matches,
                // the id array is empty.
                DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
                ArrayList woList = new ArrayList();
                for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();) {
                    Row row = (Row) iter.next();
                    woList.add(row.get("WORKORDERID"));
                }
                theCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"),woList.toArray(),8);
            }else if(viewName.equals("Service_Requests") || viewName.equals("Incident_Requests")){
                // These two views add no criteria here. Setting globalViewName makes the catalog
                // template filter below apply to them.
                globalViewName = viewName;
            }
            else if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")){
                theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria((Long)values.get("USER_ID"),"wo",true, true);
                if(viewName.equals("Share_Pending")) {
                    theCrit = theCrit.and(getStatusCriteria("pending"));
                }
            }
            else if(viewName.equals("missed_chat_requests"))
            {
                theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(1),0);
                // Requesters see only chats for requests they raised or that were raised on their
                // behalf. Other user types see all of this chat type.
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
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -time_period);
                Criteria timeCriteria = new Criteria(Column.getColumn("wo","CREATEDTIME"),calendar.getTimeInMillis(), 5);

                Criteria crit_open = getStatusCriteria("pending_timer_running");
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);

                Criteria crit_overdue_timeperiod = crit_overdue.and(timeCriteria).and(crit_open);
                if (fromModule != null && "Dashboard".equals(fromModule)) {
                    theCrit = getSiteDashBoradSC(request, crit_overdue_timeperiod, theCrit);
                    String crit_col = (String) request.getAttribute("column");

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
                            // The same queue-name expansion as the request overdue chart, but also
                            // requiring the group OLA row to be violated. Any other clicked column
                            // adds no filter for these two views.
                            if (crit_table.equals("wo_ola") && crit_val != null && (dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")) {
                                Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                                String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
                                ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
                                if (queueIds.size() > 0) {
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
                // QUEUEID in wo_ola is the group; only groups returned for USER_ID are kept, and
                // only where that group's OLA was violated.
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

            // Service_Requests keeps catalog template requests and Incident_Requests the others.
            // The filter is added to whatever view criteria exist, or stands alone when there are
            // none.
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
            // These joins and the wtp join are added for every view, including custom ones. The
            // custom view loop skips stored joins equal to them.
            Join j3 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), base3, derived3, "wo", "wof", 1);
            woSqImpl.addJoin(j3);

            String[] serviceCat = {"WORKORDERID"};
            //Initializing Join instance
            Join servCatCommonField = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), base3, serviceCat, "wo", "scf", 1);
            //adding the join
            woSqImpl.addJoin(servCatCommonField);

            String [] wotoproj = {"WORKORDERID"};
            Join projJoin = new Join("WorkOrder","WOToProjects", base3, wotoproj, "wo", "wtp", 1);
            //adding the join
            woSqImpl.addJoin(projJoin);

            woSqImpl.addSelectColumn(Column.getColumn("wtp","PROJECTID"));

            woSqImpl.addSelectColumn(Column.getColumn("wos","NOTIFICATIONSTATUS"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","UNREPLIEDCOUNT"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","SHOWNOTESTOTECH"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","OWNERID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","ISFCR"));
            woSqImpl.addSelectColumn(Column.getColumn("aau", "USER_ID"));
            // The primary key is selected as WOID and again as RequestID below. Readers of the
            // result pick it by alias.
            woSqImpl.addSelectColumn(WORKORDER_PK_COL);
            // IS_CATALOG_TEMPLATE is selected twice under different aliases, TemplateType and
            // IS_CATALOG_TEMPLATE.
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
            woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER", "ISVIPUSER"));
            woSqImpl.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF","ISVIPUSER", "ONBEHALFOFVIP"));
            woSqImpl.addSelectColumn(Column.getColumn("wo", "ISPARENT" ));
            woSqImpl.addSelectColumn(Column.getColumn("wo","TOTAL_COST"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","STATUSID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos","CATEGORYID"));
            woSqImpl.addSelectColumn(Column.getColumn("wo_queue","QUEUEID"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","SCHEDULEDSTARTTIME"));
            woSqImpl.addSelectColumn(Column.getColumn("wo","SCHEDULEDENDTIME"));
            woSqImpl.addSelectColumn(Column.getColumn("wo", "REQUESTERID", "RequesterID"));
            woSqImpl.addSelectColumn(Column.getColumn("wos" , "IS_CANCEL_REQUESTED"));
            woSqImpl.addSelectColumn(Column.getColumn("std", "ISPENDING"));
            // Read again here because the sub-search handling below needs them after the view
            // criteria are built.
            String subSearchStr=(String)values.get("subModName");
            String srchStr = (String)values.get("SearchStr");

            //integrating with site components
            woSqImpl = getSelectQueryForSite(woSqImpl);

            //For custom views the joins come from the stored query.
            if(!viewName.endsWith("_MyView")) {

                String[] baseTableColumns1 = {"WORKORDERID"};
                String[] referencedTableColumns1 = {"WORKORDERID"};

                Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates",baseTableColumns1,referencedTableColumns1,"wo","wos",2);
                woSqImpl.addJoin(join_wo1_wos1);

                String[] baseTableColumns2 = {"CATEGORYID"};
                String[] referencedTableColumns2 = {"CATEGORYID"};

                Join join_wos2_cat2 = new Join("WorkOrderStates","CategoryDefinition",baseTableColumns2,referencedTableColumns2,"wos","cd",1);
                woSqImpl.addJoin(join_wos2_cat2);

                String[] baseTableColumns4 = {"OWNERID"};
                String[] referencedTableColumns4 = {"USER_ID"};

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



                // Queue views join the queue tables with join type 2 and the other views with type
                // 1. The queue criterion built above filters on wo_queue and relies on these
                // joins.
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

                // && binds tighter than ||. Group_OLA_Overdue gets the wo_ola join in every case,
                // and OLA_Overdue_System gets it only from the Dashboard. The wo_ola criteria
                // built for these views need this alias to be joined.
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
                    // These three joins match ones already on woSqImpl (the wof and scf joins
                    // added at the top) or the threaded join into the base table. Equal stored
                    // joins are skipped so they are not added a second time.
                    Join ignoreThisJoin = new Join("WorkOrder_Threaded", "WorkOrder", referencedTableColumns10, baseTableColumns10, "wot", "wo", 2);
                    Join ignoreThisJoin1 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), base3, derived3, "wo", "wof", 1);
                    Join ignoreThisJoin2 = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), base3, serviceCat, "wo", "scf", 1);
                    String s1 = j.getBaseTableName();
                    String s2 = j.getReferencedTableName();
                    // Leaving leftOutList means the stored query already joins that definition
                    // table by that name. Only the referenced table name is checked, not the
                    // alias.
                    if(leftOutList.contains(s2)) {
                        leftOutList.remove(s2);
                    }
                    // A stored join out of WorkOrder_Queue is rebuilt with base alias wo_queue,
                    // keeping only its first column pair. The selected wo_queue.QUEUEID and the
                    // role criteria refer to that alias. The continue keeps the unchanged join
                    // from also being added below.
                    if(s1.equals("WorkOrder_Queue")) {
                        String [] s3 = {j.getBaseTableColumn(0)};
                        String [] s4 = {j.getReferencedTableColumn(0)};
                        Join j1  = new Join(s1,s2,s3,s4,"wo_queue",j.getReferencedTableAlias(),j.getJoinType());
                        woSqImpl.addJoin(j1);
                        continue;
                    }
                    // A stored join into WorkOrder_Queue is likewise re-aliased to wo_queue. Being
                    // in the else-if chain, it is never added a second time as-is.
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
                // Every definition table the stored query did not join is added here, so the
                // Department, Service, Urgency and other select columns still have their aliases.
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

            // These joins apply to every view. Their aliases feed the Created By, OnBehalfOf and
            // VIP columns, and the SDUser alias is also used by the TRASH and UNAPPROVED
            // conditions.
            Join join_woCreatedBY_aauserName = new Join("WorkOrder","AaaUser",new String[]{"CREATEDBYID"},new String[]{"USER_ID"},"wo","cbau",1);
            woSqImpl.addJoin(join_woCreatedBY_aauserName);

            Join join_OnBehalfOf_aauserName = new Join("WorkOrder","AaaUser",new String[]{"OBOID"},new String[]{"USER_ID"},"wo","oboaau",1);
            woSqImpl.addJoin(join_OnBehalfOf_aauserName);
            String[] woColumn = { "REQUESTERID" };
            String[] sdColumn = { "USERID" };
            Join join = new Join("WorkOrder", "SDUser", woColumn, sdColumn, "wo", "SDUser",1);
            woSqImpl.addJoin(join);
            String[] wo_OnBehalfOf_Column = { "OBOID" };
            String[] sd_OnBehalfOf_Column = { "USERID" };
            Join sd_OnBehalfOf_Column_join = new Join("WorkOrder", "SDUser", wo_OnBehalfOf_Column, sd_OnBehalfOf_Column, "wo", "SDUSER_ONBEHALFOF",1);
            woSqImpl.addJoin(sd_OnBehalfOf_Column_join);

            // When the GlobalConfig row SearchDescription/Status is "true" (any case), search also
            // matches the full description. For example, "printer" becomes "*printer*". The
            // description join is added only in this case, since only this OR refers to wod.
            if(viewName.equals("SearchNWorkOrder")){
                DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"SearchDescription",0,false);
                Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"Status",0,false);

                crt1 = crt1.and(crt2);

                Row r1 = daob.getRow("GlobalConfig",crt1);
                if(r1 != null){
                    String value = (String)r1.get("PARAMVALUE");
                    if("true".equalsIgnoreCase(value)){
                        String searchStr = (String)values.get("SearchStr");
                        searchStr = "*"+searchStr+"*";

                        Join join_desc = new Join("WorkOrder","WorkOrderToDescription",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","wod",1);
                        woSqImpl.addJoin(join_desc);

                        Criteria descCrit = new Criteria(Column.getColumn("wod","FULLDESCRIPTION"),searchStr,2,false);

                        theCrit = theCrit.or(descCrit);

                    }
                }
            }

            // Site criteria are added after all view criteria, and MSP changes after that. The
            // parent and role conditions in crit are joined last.
            theCrit = getCriteriaForSite(theCrit, values, viewName);

            if(ServiceDeskUtil.getInstance().isMSPBuild()){
                theCrit = getCriteria4MSP(theCrit, values, viewName);
                woSqImpl = getSelectQuery4MSP(woSqImpl);
            }

            //set parent reqeusts criteria
            Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), true, 0);

            // TRASH and UNAPPROVED both use ISPARENT false in place of the default true. They
            // differ only in the comparison code (1 versus 0) on the requester's SDUser STATUS
            // against "UNAPPROVED".
            if(viewName.equals("TRASH")){
                crit = new Criteria(Column.getColumn("wo", "ISPARENT"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
            } else if(viewName.equals("UNAPPROVED")){
                crit = new Criteria(Column.getColumn("wo", "ISPARENT"), false, 0);
                crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
            }
            //modify critera based on role
            if(isEditorView == false && viewName.indexOf("Share_") != 0) {//Share view does not have status ID.
                Criteria roleCriteria = getRestrictionRoleCriteria("wo","wos","wo_queue",viewName,true);
                if(roleCriteria != null) {
                    // Custom views and search widen the role restriction with an OR on requests
                    // shared with the logged-in user. A request the role would hide still appears
                    // if it is shared with that user.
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
            // The sort uses the same column object that is selected under the alias RequestID.
            SortColumn sc = new SortColumn(woIdColumn, false);
            woSqImpl.addSelectColumn(woIdColumn);

            //adding criteria to the selectquery
            if(theCrit!=null) {
                // With no view criteria, crit alone restricts the query. Otherwise both must hold.
                theCrit = theCrit.and(crit);
            }
            else {
                theCrit = crit;
            }
            woSqImpl.setCriteria(theCrit);

            if(subSearchStr!=null) {
                if(subSearchStr.equals("Notes")) {
                    ArrayList woNotesList = new ArrayList();

                    woNotesList = doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
                    // The Notes and WorkLog sub-searches replace the criteria with crit and the
                    // matching ids only. View, search, site and MSP conditions collected in
                    // theCrit are not part of the result, but parent and role conditions stay
                    // because they live in crit.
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
                    // Tag search matches a request if any of its tags has exactly the given name,
                    // through a subquery on WorkOrder_Tags.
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
                    // The helper sets this sub-search's criteria on woSqImpl itself. crit is then
                    // ANDed on, so parent and role conditions still apply.
                    doAppropriateAdditionsToSQuery(woSqImpl,subSearchStr,theCrit,srchStr);
                    woSqImpl.setCriteria(woSqImpl.getCriteria().and(crit));
                }
            }

            woSqImpl.addSortColumn(sc);

            woSqImpl.setRange(range);

            logger .log(Level.FINE, "Select query for Request : {0}", woSqImpl);

            // Support group criteria are applied last, after criteria, sort and range are set. The
            // Dashboard flag is passed through.
            HdDashBoardQueryUtil.getInstance().applySupportGroupCriteria(woSqImpl, request, ("Dashboard".equals(fromModule)), true);

            return woSqImpl;
        }

}
