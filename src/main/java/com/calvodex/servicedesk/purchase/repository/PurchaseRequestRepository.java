/*
 * Reads purchase-request data used in approvals: the purchase requests linked to a work order,
 * whether an approver may still answer a level of a request, and the address of the request's
 * raiser. validatePRApproval checks in a fixed order and reports only the first failure, as a
 * localised message. Its pending test compares with PurchaseRepository.PENDING_APPROVAL.
 * getPROwnerMailID follows PurchaseRequest.REQUESTEDBY to AaaContactInfo in two lookups.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class PurchaseRequestRepository {

    private static Logger logger = Logger.getLogger(PurchaseRequestRepository.class.getName());

    /** The purchase requests raised from the request. */
    public Long[] getAssociatedPurchaseRequests(Long woId) throws Exception {
        // A work order with no linked requests gives an empty array, not null. Ids keep the order
        // in which the rows are returned.
        List<Long> ids = new ArrayList<Long>();
        Iterator it = DataAccess.get("WOToPurchaseRequests", new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows("WOToPurchaseRequests");
        while (it.hasNext()) {
            ids.add((Long) ((Row) it.next()).get("REQUESTID"));
        }
        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * Why the approver cannot answer the purchase request's level (under "error"), empty when they
     * can: the level must be the request's, and the approver must be pending on it.
     */
    public HashMap validatePRApproval(Long requestId, Long approvalLevelId, Long approverId, Long oboApproverId, SDResourceBundle bundle) throws Exception {
        // An empty map means the approver may answer. Otherwise the map holds a single "error"
        // entry whose text comes from bundle.
        HashMap result = new HashMap();
        DataObject levelDO = DataAccess.get("PR_ApprovalLevel", new Criteria(Column.getColumn("PR_ApprovalLevel", "ID"), approvalLevelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PR_ApprovalLevel", "ENTITYID"), requestId, QueryConstants.EQUAL)));
        // This check runs first. A level id that does not belong to requestId ends the check as
        // invalid, and no approver row is looked up.
        if (levelDO.isEmpty()) {
            result.put("error", bundle.getString("sdp.purchase.request.approval.invalid"));
            return result;
        }
        // When an on-behalf approver is given, that approver is checked instead of approverId. For
        // example, approverId 5 with oboApproverId 9 looks for an ApprovalDetails row of approver
        // 9.
        Long approver = oboApproverId != null ? oboApproverId : approverId;
        DataObject approvalDO = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approver, QueryConstants.EQUAL)));
        // Having no row on the level means the user is not an approver of it. A row whose status
        // is anything but pending means the level was already answered. Only the first row's
        // STATUSID is compared.
        if (approvalDO.isEmpty()) {
            result.put("error", bundle.getString("sdp.purchase.request.approval.notapprover"));
        } else if (!PurchaseRepository.PENDING_APPROVAL.equals(approvalDO.getFirstValue("ApprovalDetails", "STATUSID"))) {
            result.put("error", bundle.getString("sdp.purchase.request.approval.alreadytaken"));
        }
        return result;
    }

    /** The mail address of the one who raised the purchase request. */
    public String getPROwnerMailID(Long requestId) throws Exception {
        // REQUESTEDBY holds a user id, and the second lookup matches it against
        // AaaContactInfo.USER_ID.
        DataObject dobj = DataAccess.get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, QueryConstants.EQUAL));
        Object owner = dobj.isEmpty() ? null : dobj.getFirstValue("PurchaseRequest", "REQUESTEDBY");
        // A missing request or an empty REQUESTEDBY gives null without the contact lookup.
        if (owner == null) {
            return null;
        }
        DataObject contact = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), owner, QueryConstants.EQUAL));
        // A user with no contact row also gives null. When the user has several contact rows, the
        // EMAILID of the first row is returned.
        return contact.isEmpty() ? null : (String) contact.getFirstValue("AaaContactInfo", "EMAILID");
    }
}
