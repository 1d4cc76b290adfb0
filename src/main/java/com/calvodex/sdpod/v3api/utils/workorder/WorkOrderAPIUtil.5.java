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
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds Criteria for work order list views that need more than a plain column filter.
 */
public class WorkOrderAPIUtil {
    private static Logger logger                          = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    // Builds the query criteria for the pending-style work order views, selected by view name.
    // Criteria comparators: 0 = equal, 8 = in. Join type 2 = inner join.
    public Criteria getCriteriaForPendingViews(String viewName, Long userId) throws Exception {
        // Returns null when viewName matches none of the views below. A null viewName throws a
        // NullPointerException at the first comparison.
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) { // No I18N
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true);// No I18N
            if (viewName.equals("Share_Pending")) { // No I18N
                // Share_All_Requests uses the share criteria alone. Share_Pending adds the pending
                // status filter on top of it.
                theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates")); // No I18N
            }
        } else if (viewName.equals("missed_chat_requests")) { // No I18N
            theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"), new Long(1), 0); // No I18N
            // Requester users see only chats they raised or that carry their id in OBOID. Other
            // user types see every chat of this type.
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { // No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0); // No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("closed_chat_requests")) { // No I18N
            theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"), new Long(2), 0); // No I18N
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { // No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0); // No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        } else if (viewName.equals("All_Pending_Requests_Tasks_User")) { // No I18N
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0); // No I18N
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"); // No I18N
            // This is the first half of the view: requests the user owns that are in a pending
            // status.
            Criteria crit_All_pe_user = crit_open.and(crit_owner);

            Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending"); // No I18N

            // This is the second half: ids of work orders that have a pending task owned by the
            // user, whatever the request's own owner or status.
            SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));// No I18N
            sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
            String[] str1 = { "TASKID" };
            String[] str2 = { "TASKID" };
            Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
            sq2.addJoin(wotd);

            Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"), pendingStatus.toArray(),8);

            Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), userId,0);

            Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);

            sq2.setCriteria(pendingTaskOwnerCriteria);

            DerivedColumn column = new DerivedColumn("WORKORDERID",sq2);

            Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);

            // Both branches select requests that match either half. Postgres ORs the subquery in
            // directly. Other servers build a UNION of the two id selects and wrap it as a derived
            // table for an IN check.
            if (ConnectionUtil.getActiveDBServer().equals("postgres")) { // No I18N
                crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                theCrit = crit_All_pe_user;
            } else {
                UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));   // No I18N
                ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID")); // No I18N

                // The MDH criteria update is applied only to the owner and status select, not to
                // the task select.
                MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));   // No I18N
                workorderTasksSQL.setCriteria(taskCriteria);
                workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); // No I18N

                ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL,workorderTasksSQL,false);

                DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);   // No I18N

                SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));  // No I18N

                DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);

                theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8); // No I18N
            }
        } else if (viewName.equals("My_Pending_Approval")) { // No I18N
            // For All Pending Approvals GUI View
            String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo")); // No I18N
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID")); // No I18N
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "WorkOrderStates", 2)); // No I18N
            pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] { "WORKORDERID" }, new String[] { "EntityID" }, "wo", "Request_ApprovalLevel", 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, 2));
            pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));

            Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"); // No I18N
            // The request and its approval level may be pending or pending clarification. The
            // user's own approval entry must be strictly pending.
            selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Object[] { MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification }, 8)); // No I18N
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, 0));
            selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), new Object[] { MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification }, 8));

            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0); // No I18N
            // This also matches approval entries recorded by email address rather than by approver
            // id.
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0, false));

            selCrit = selCrit.and(userIdCrit); // No I18N

            pendingSql.setCriteria(selCrit); // No I18N

            // Unlike the other views, this one runs its query while the criteria is being built.
            // The result is a fixed list of ids, and later approval changes are not reflected in
            // it.
            DataObject associatedWO = (DataObject) DataAccessUtil.getInstance().get(pendingSql);
            ArrayList woList = new ArrayList();
            // Only rows of the "wo" alias are read. The joined approval tables serve only to
            // filter.
            Iterator iter = associatedWO.getRows("wo"); // No I18N
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                woList.add(row.get("WORKORDERID")); // No I18N
            }
            // If no approvals match, this becomes an IN over an empty array.
            theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(), 8); // No I18N
        } else if (viewName.equals("My_Pending_Clarification")) { // No I18N
            // Matches only REQUESTERID, not OBOID as the chat views do.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0); // No I18N
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates")); // No I18N
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0)); // No I18N
        }
        return theCrit;
    }

}
