/*
 * Builds and runs persistence-layer queries over ApprovalDetails for purchase approvals. The
 * private builder pendingApprovalSql joins ApprovalDetails to a level table on APPROVAL_LEVEL_ID =
 * ID and keeps rows with the pending status. The two public Sql methods only choose the level
 * table, for purchase orders or purchase requests, and return the query without running it.
 * getUnApprovedApproverMailIds reads the pending rows of one level directly, and getPriorityID is
 * a separate lookup by name. PurchaseRequestRepository also checks approval status against
 * PENDING_APPROVAL, so both classes depend on that one id.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Purchase approvals: ApprovalDetails rows whose level (APPROVAL_LEVEL_ID) is a level of a
 * purchase order (Purchase_ApprovalLevel) or of a purchase request (PR_ApprovalLevel).
 */
public class PurchaseRepository {

    private static Logger logger = Logger.getLogger(PurchaseRepository.class.getName());

    // ApprovalStatusDefinition: pending approval.
    static final Long PENDING_APPROVAL = 2L;

    /**
     * An empty result gives null, and when several priorities match, the id of the first row is
     * returned.
     */
    public Long getPriorityID(String priorityName) throws Exception {
        DataObject dobj = DataAccess.get("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), priorityName, QueryConstants.EQUAL, false));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("PriorityDefinition", "PRIORITYID");
    }

    /**
     * Columns of both tables are selected, so each result row carries the approval together with
     * its level. The inner join drops approvals whose level id is not in levelTable, which is how
     * one approvals table is split between purchase orders and purchase requests.
     */
    private SelectQuery pendingApprovalSql(String levelTable, Long approverId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails", levelTable, new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn(levelTable, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), PENDING_APPROVAL, QueryConstants.EQUAL);
        // A null approverId leaves only the status filter, so the query returns every approver's
        // pending approvals. Criteria.and returns the combined criteria, which is why the result
        // is assigned back.
        if (approverId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The pending approvals of purchase orders (of one approver when given). */
    public SelectQuery pendingPOApprovalSql(Long approverId) {
        return pendingApprovalSql("Purchase_ApprovalLevel", approverId);
    }

    /** The pending approvals of purchase requests (of one approver when given). */
    public SelectQuery pendingPurchaseApprovalSql(Long approverId) {
        return pendingApprovalSql("PR_ApprovalLevel", approverId);
    }

    /** The mail addresses of the level's approvers who have not answered yet. */
    public ArrayList<String> getUnApprovedApproverMailIds(Long entityId, Long approvalLevelId) throws Exception {
        ArrayList<String> mails = new ArrayList<String>();
        // Only the level id and the pending status select rows here, and no level table is joined.
        Iterator it = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), PENDING_APPROVAL, QueryConstants.EQUAL))).getRows("ApprovalDetails");
        while (it.hasNext()) {
            Object email = ((Row) it.next()).get("EMAIL");
            // Rows without an EMAIL are skipped, and each address is added once in the order it is
            // first seen. For example, pending rows with a, b, a give [a, b]. When no approver is
            // pending, the list is empty.
            if (email != null && !mails.contains(email.toString())) {
                mails.add(email.toString());
            }
        }
        return mails;
    }
}
