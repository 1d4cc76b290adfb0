/*
 * Reads and updates the approvals of a change through one shared query that inner-joins
 * Change_ApprovalLevel to ApprovalLevel (LevelID = id) and ApprovalLevel to ApprovalDetails (id =
 * approval_level_id), filtered by the change id in Change_ApprovalLevel.EntityID. The approver
 * listing and CAB-member removal methods start from that query and narrow it by and-ing more
 * criteria onto the one it already holds. Recording an action instead loads a single
 * ApprovalDetails row by APPROVALID. The class is a lazily created singleton with no other state,
 * and the approval history comes from ChangeOldUIUtil.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Approvals of changes (CAB recommendations): the approvals of a change's levels
 * (Change_ApprovalLevel to ApprovalLevel to ApprovalDetails), their history and the action taken.
 */
public class CMApproval
{
    private static Logger logger = Logger.getLogger(CMApproval.class.getName());
    private static CMApproval instance = null;

    private CMApproval()
    {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CMApproval getInstance()
    {
        if (instance == null) {
            instance = new CMApproval();
        }
        return instance;
    }

    /**
     * Because both joins are inner, a level with no ApprovalDetails rows adds nothing to the
     * result. With withDeleted false, rows whose ISDELETED is TRUE are left out.
     */
    private SelectQuery getApprovalsQuery(Long changeId, boolean withDeleted) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sq.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), Column.getColumn("ApprovalLevel", "id"), QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new Criteria(Column.getColumn("ApprovalLevel", "id"), Column.getColumn("ApprovalDetails", "approval_level_id"), QueryConstants.EQUAL), Join.INNER_JOIN));
        // Callers read this criteria back through sq.getCriteria() and and() their own conditions
        // onto it, so every narrowed query keeps the change filter.
        Criteria criteria = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL);
        if (!withDeleted) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * The history of the change's approvals and levels (ApprovalHistory), as the change's history
     * pages read it: "operation" (approval_mail_sent, approval_status_reset,
     * approval_level_status_change, approval_action_taken, approval_level_action_taken),
     * "approver_id", "actionBy", "status_id", "stage_id", "level_name", "comments", "action_date",
     * "action_mode".
     */
    public ArrayList getCABRecommendationHistory(Long changeId) throws Exception
    {
        return ChangeOldUIUtil.getInstance().getCABRecommendationHistory(changeId);
    }

    // The change's approvers under "list", as text: ids, or e-mails of approvers without a login.
    public HashMap getMailList(Long changeId) throws Exception
    {
        HashMap mailList = new HashMap();
        ArrayList approvers = new ArrayList();
        // Each ApprovalDetails row becomes one entry and nothing is de-duplicated, so an approver
        // on two levels of the change is listed twice.
        Iterator rows = DataAccessUtil.getInstance().get(getApprovalsQuery(changeId, false)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object approverId = row.get("APPROVERID");
            // String.valueOf turns both Long ids and e-mail addresses into text; a row with
            // neither gives the text "null".
            approvers.add(String.valueOf(approverId == null ? row.get("EMAIL") : approverId));
        }
        mailList.put("list", approvers);
        return mailList;
    }

    /**
     * Approvers of the level (and stage) the approval was sent to; notifyto "pending" keeps only
     * those still to act.
     */
    public ArrayList getSubmittedUserList(Long changeId, String notifyTo, Long approvalLevelId, Long stageId) throws Exception
    {
        SelectQuery sq = getApprovalsQuery(changeId, false);
        // Starts from the change-and-not-deleted criteria and narrows it; a null level or stage
        // leaves that filter off. Example: approvalLevelId null, stageId 5, notifyTo "all" gives
        // every not-deleted approver on the change's level rows with StageID 5.
        Criteria criteria = sq.getCriteria();
        if (approvalLevelId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL));
        }
        if (stageId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), stageId, QueryConstants.EQUAL));
        }
        // The literal is the receiver, so a null notifyTo is handled and means no status filter;
        // any value other than "pending" keeps every status.
        if ("pending".equalsIgnoreCase(notifyTo)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        ArrayList users = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Values keep their stored types here, Long ids next to String e-mails, unlike the
            // text-only list of getMailList.
            users.add(row.get("APPROVERID") == null ? row.get("EMAIL") : row.get("APPROVERID"));
        }
        return users;
    }

    // A CAB member taken off the change loses the approvals not yet acted on.
    public void removeApprForRemovedCABMember(Long changeId, Long userId) throws Exception
    {
        SelectQuery sq = getApprovalsQuery(changeId, false);
        // Only this approver's rows still in to_be_sent or pending are matched; approvals already
        // approved or denied keep their record.
        Criteria criteria = sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[]{MultiLevelApprovalUtil.to_be_sent, MultiLevelApprovalUtil.pending}, QueryConstants.IN));
        sq.setCriteria(criteria);
        DataObject approvalDO = DataAccessUtil.getInstance().get(sq);
        Iterator rows = approvalDO.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The row is updated with ISDELETED set rather than removed, so the base query with
            // withDeleted false no longer returns it.
            row.set("ISDELETED", Boolean.TRUE);
            approvalDO.updateRow(row);
        }
        DataAccessUtil.getInstance().update(approvalDO);
    }

    /**
     * Records the action on a change approval from the request attributes "APPROVALID",
     * "Action" (Approve / Reject) and "COMMENTS".
     */
    public void updateApprovalDetails(HttpServletRequest request, Long changeId, Long userId) throws Exception
    {
        // A missing attribute becomes the text "null", which Long.valueOf rejects with
        // NumberFormatException.
        Long approvalId = Long.valueOf(String.valueOf(request.getAttribute("APPROVALID")));
        String action = String.valueOf(request.getAttribute("Action"));
        Object comments = request.getAttribute("COMMENTS");
        // The row is found by APPROVALID alone; changeId goes only into the exception text.
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        if (approvalDO.isEmpty()) {
            throw new Exception("No approval " + approvalId + " for change " + changeId);
        }
        Row row = approvalDO.getFirstRow("ApprovalDetails");
        // Any Action other than "Approve" in any case, including a missing one, records denied:
        // "APPROVE" gives approved, "Reject" gives denied.
        row.set("STATUSID", "Approve".equalsIgnoreCase(action) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
        row.set("COMMENTS", comments);
        row.set("ACTION_DATE", System.currentTimeMillis());
        row.set("ACTIONBY", userId);
        approvalDO.updateRow(row);
        DataAccessUtil.getInstance().update(approvalDO);
    }
}
