package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility for the request API that turns a default list-view name into query criteria.
 */
public class WorkOrderAPIUtil {
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    // Builds the selection criteria for the given default request list view.
    public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix) throws Exception {
        // The name must not be null, because the first comparison calls equals on it. Exact names
        // are tested before the suffix checks below. A new view ending in _User, _Requester,
        // _Department, _Site, _All, _Account or _QUEUE must be placed before those checks or
        // inside them, or the suffix branch will catch it.
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        ArrayList wo_list = new ArrayList();
        ArrayList new_sd_info_list = new ArrayList();
        boolean isEditorView = false;

        // This is resolved for every view, although only the non-metrics Group_OLA_Overdue path
        // reads it. An exception here therefore fails every view, not just that one.
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (viewName.equals("All_Completed"))//No I18N
        {		//Completed Requests

            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");

        } else if (viewName.equals("All_Pending"))//No I18N
        {		//All Pending Requests

            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

        } else if (viewName.equals("OLA_Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // The OLA due time must fall between the start and the end of today, and the request
            // must be in the pending_timer_running status set rather than the plain pending set.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);

            theCrit = crit_due_today_system;

        } else if (viewName.equals("OLA_Overdue_System")) {
            // Only requests created within the last TIME_PERIOD months are included. With the
            // default "12", the cutoff is the same instant one year earlier. A non-numeric config
            // value throws NumberFormatException out of this method.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // The OLA violation comes from the status looked up as "Violated", and it is combined
            // with the pending status set and the age cutoff.
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open).and(timeCriteria);

            theCrit = crit_overdue_open;
        } else if ("Group_OLA_Overdue".equals(viewName)) {
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            // The criteria below reference WO_Group_OLA_Info, so that table has to reach the query
            // one way or the other. For metrics it is joined straight into sq; otherwise it is
            // recorded on the transient object instead of sq.
            if (forMetrix) {
                Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sq.addJoin(groupOLAJoin);
            } else {
                woTransientObj.addJoinTables("WO_Group_OLA_Info");
            }
            // Only group OLA rows whose QUEUEID passes the user's queue criteria are kept, and
            // only when IS_VIOLATED is true.
            Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
            queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), true, 0));
            Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
        } else if (viewName.equals("Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // This is the same today window as the OLA variant above, applied to DUEBYTIME instead
            // of OLA_DUETIME.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);

            theCrit = crit_due_today_system;

        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {


            // Overdue_System and OverdueOpen_System share one definition: ISOVERDUE true within
            // the pending status set.
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            theCrit = crit_overdue_open;


        } else if (viewName.equals("Open_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = open_c;
        } else if (viewName.equals("Onhold_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = onhold_c;

        } else if (viewName.equals("Closed_System")) {
            Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
            Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            theCrit = cl_c;
        } else if (viewName.equals("Unassigned_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // An unassigned request is one with a null OWNERID, restricted here to pending
            // statuses.
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
            logger.log(Level.FINE, "The final crit is:{0}", theCrit);
        } else if (viewName.equals("Assigned_System")) {

            // This uses the same column and null value as the unassigned views, with a different
            // comparison, and no status filter.
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            theCrit = crit_assigned;
        } else if (viewName.equals("Assigned_Overdue_System")) {

            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
            // This compares STATUSID against the Resolved status id. The view also does not use
            // the pending status set the other overdue views use.
            Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
            Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
            theCrit = crit_assigned_overdue_system;
        } else if (viewName.equals("MyOpen_Or_Unassigned")) {	//My Open and Unassigned

            // The user's own requests must be exactly in Open status, while unassigned requests
            // may be in any pending status. The two halves are ORed together.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            crit_owner = crit_owner.and(crit_open);

            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
        } else if (viewName.endsWith("_User")) {

            // Built once for every _User view. All_User returns it alone. An inner name not listed
            // below leaves theCrit null.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            if (viewName.equals("All_Completed_User")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;
            } else if (viewName.equals("Due_Today_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
                Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
                Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);

                theCrit = crit_due_today_user;

            } else if (viewName.equals("All_Pending_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                theCrit = crit_All_pe_user;

            } else if (viewName.equals("All_Pending_Requests_Tasks_User")) {//All Pending Requests and Tasks

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                // This matches requests where the user owns a pending task, checked against the
                // pending status ids of TaskDetails.
                Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
                SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

                String[] str1 = {"TASKID"};
                String[] str2 = {"TASKID"};

                Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
                sq2.addJoin(wotd);
                Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), pendingStatus.toArray(), 8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);

                sq2.setCriteria(pendingTaskOwnerCriteria);
                // Wrapping sq2 as a derived column makes the IN compare against the subquery
                // inside the same statement. My_Pending_Approval, by contrast, runs its query
                // first and inlines the ids.
                DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);

                Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
                // Both arms select the same set of requests: pending requests owned by the user,
                // plus requests with a pending task owned by the user. Any change to one arm's
                // conditions must be made in the other as well.
                if (ConnectionUtil.getActiveDBServer().equals("postgres")) {
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                } else {
                    UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                    SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                    ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    // The helpdesk criteria update is applied only to the owner/status arm, not to
                    // the task arm.
                    MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                    SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    workorderTasksSQL.setCriteria(taskCriteria);
                    workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
                    DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);

                    SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                    // Selecting * works only because both union arms select exactly one
                    // WORKORDERID column. Adding a column to either arm breaks the IN comparison.
                    taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE", "*"));
                    DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN", taskRestrictionSQL);
                    theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8);
                }


            } else if (viewName.equals("Overdue_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;
            } else if (viewName.equals("Onhold_User")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;
            } else if (viewName.equals("Closed_User")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_cl_user = cl_c.and(crit_owner);
                theCrit = crit_cl_user;
            } else if (viewName.equals("Open_User")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_user = open_c.and(crit_owner);
                theCrit = crit_open_user;
            } else if (viewName.equals("All_User")) {
                theCrit = crit_owner;
            }
        } else if (viewName.endsWith("_Requester")) {

            // A requester sees requests raised by them or on their behalf, so REQUESTERID and
            // OBOID are ORed.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
            crit_requester = crit_requester.or(crit_oboUser);

            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_closed_req = close_c.and(crit_requester);
                theCrit = crit_closed_req;
            } else if (viewName.equalsIgnoreCase("All_Requester")) {
                theCrit = crit_requester;
            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(crit_requester);
            }
        } else if (viewName.equals("Waiting_Update")) {
            // Waiting_Update and Updated_By_Me differ only in the EDITING_STATUS value. Both limit
            // rows to those where the user is the editor.
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(1), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.equals("Updated_By_Me")) {
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(2), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.endsWith("_Department")) {

            // The department is taken from the user as a requester, and all _Department views
            // filter WorkOrder.DEPTID by it.
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_Department")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;

            } else if (viewName.equals("Onhold_Department")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

                theCrit = statusCr.and(deptCr);

            } else if (viewName.equals("Closed_Department")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Completed_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
            }
        } else if (viewName.endsWith("_Site")) {

            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            // The site is the site of the user's department, not a site stored on the user
            // directly.
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
            Criteria statusCr = null;

            if (viewName.equals("Open_Site")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
            } else if (viewName.equals("Onhold_Site")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Closed_Site")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Pending_Site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Completed_Site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
            } else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {

                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
            }
        } else if (viewName.endsWith("_All")) {

            if (viewName.equals("Open_All")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr;

            } else if (viewName.equals("Onhold_All")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);

            } else if (viewName.equals("Closed_All")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);

            } else if (viewName.equals("Pending_All")) {		//Pending
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");

            } else if (viewName.equals("Completed_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
            } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
                theCrit = crit_overdue.and(crit_open);
            }
        } else if (viewName.endsWith("_Account")) {
            // Each key of the account's site map becomes one IN value. For example, an account
            // with 3 sites gives a 3-element list. The keys must be Long, or System.arraycopy
            // throws ArrayStoreException.
            Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long siteIDs[] = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
            Criteria statusCr = null;

            if (viewName.equals("Open_Account")) {

                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Onhold_Account")) {

                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Closed_Account")) {

                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Pending_Account")) {		//Pending
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);

            } else if (viewName.equals("Completed_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
        } else if (viewName.endsWith("_QUEUE")) {
            Criteria crit_q = null;
            if (!viewName.equals("ALL_QUEUE")) {
                // Everything before the last "_QUEUE" is the queue name. For example,
                // "Network_QUEUE" gives "Network", and "A_QUEUE_QUEUE" gives "A_QUEUE".
                String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
            } else {
                // ALL_QUEUE means every queue the user's queue criteria allow, rather than one
                // named queue.
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
            }
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // Every queue view also requires a pending status.
            crit_q = crit_open.and(crit_q);

            theCrit = crit_q;

        } else if (viewName.equals("Pending_Approval")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Long(1), 0));

        } else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // Only the requester column is matched here, so requests raised on the user's behalf
            // are not included.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            Column column = Column.getColumn("WorkOrderStates", "APPR_STATUSID");
            ApprovalUtil.getInstance();
            theCrit = theCrit.and(new Criteria(column, ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        } else if (viewName.equals("My_Pending_Approval")) {
            // An approval entry matches the user either by APPROVERID or by an EMAIL equal to the
            // user's email.
            String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
            // WorkOrder carries the alias "wo" in the table and in the joins. Rows are read back
            // under that alias, so renaming it means changing every place it is used.
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "WorkOrderStates", 2));
            pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[]{"WORKORDERID"}, new String[]{"EntityID"}, "wo", "Request_ApprovalLevel", 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));

            Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // The request-level approval status, the approval detail and the approval level must
            // all equal MultiLevelApprovalUtil.pending.
            selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.pending, 0));
            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0, false));
            selCrit = selCrit.and(userIdCrit);
            pendingSql.setCriteria(selCrit);

            // This query runs now, and its ids are inlined into the returned IN criteria. The list
            // grows with every matching request. When nothing matches, the array is empty.
            DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
            ArrayList woList = new ArrayList();
            Iterator iter = associatedWO.getRows("wo");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                woList.add(row.get("WORKORDERID"));
            }

            theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(), 8);
        } else if (viewName.equals("Service_Requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
        } else if (viewName.equals("Incident_Requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
        } else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            // Share_Pending is the share criteria with the pending status set added on top.
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true);
            if (viewName.equals("Share_Pending")) {
                theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            }
        } else if(viewName.equals("missed_chat_requests")) {
			// The two chat views differ only in the REQ_CHAT_TYPE value. Users whose API-context
			// type is "Requester" are narrowed to requests raised by them or on their behalf, and
			// other user types see all requests of that chat type.
			theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), 1l, 0);
			String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
            if("Requester".equals(userType)){
            	Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if(viewName.equals("closed_chat_requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), 2l, 0);
			String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
            if("Requester".equals(userType)){
            	Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("TRASH")) {
            // Only non-parent requests joined to their requester's SDUser row are selected here.
            SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            trashSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0);
            // The TRASH and UNAPPROVED subqueries differ only in this comparison on SDUser.STATUS.
            // Keep the rest of the two subqueries in step.
            activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
            trashSubQuery.setCriteria(activeCriteria);
            trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
            Criteria trashCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
            theCrit = theCrit == null ? trashCrit : theCrit.and(trashCrit);
        } else if (viewName.equals("UNAPPROVED")) {
            SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            unapprovedSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0);
            activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
            unapprovedSubQuery.setCriteria(activeCriteria);
            unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
            Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
            theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
        }

        // The result is null when the name matches no branch, or when it matches a suffix but none
        // of that suffix's inner names, for example "Foo_User". Callers must handle null.
        return theCrit;
    }
}
