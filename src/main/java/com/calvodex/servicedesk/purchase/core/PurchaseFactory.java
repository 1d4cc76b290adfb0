/*
 * Writes purchase history and records an approver's answer for the module named at construction;
 * the module name appears only in the log. Purchase order history is one POHistory row plus one
 * POHistoryDiff row, saved with a single add. Purchase request history and reminders go through
 * WOToPOCommonUtil. updatePRStatus finds the approval, updates it, then writes history and, when
 * asked, sends mail, in that order; a missing approval stops it before any history or mail.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operations on purchase orders or purchase requests (the module given): their history and the
 * approvers' answers.
 */
public class PurchaseFactory {

    private static Logger logger = Logger.getLogger(PurchaseFactory.class.getName());

    // ApprovalStatusDefinition.
    private static final Long APPROVED = 3L;
    /**
     * Any answer other than "Approved" is stored with this status.
     */
    private static final Long DENIED = 4L;

    private final String module;

    public PurchaseFactory(String module) {
        this.module = module;
    }

    /** A history entry on the purchase order: the operation with the column and its new value. */
    public void addEventToPOHistory(Long poId, Object oldValues, Object newValues, Object ownerId, Object time, String columnName, Long value, Object comments, String operation) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row history = new Row("POHistory");
        history.set("PURCHASEORDERID", poId);
        // A non-Long owner falls back to the current user, and a non-Long time falls back to the
        // current time in milliseconds.
        history.set("OPERATIONOWNERID", ownerId instanceof Long ? ownerId : ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", time instanceof Long ? time : System.currentTimeMillis());
        dobj.addRow(history);
        Row diff = new Row("POHistoryDiff");
        // The diff row takes the history row's HISTORYID. Both rows are placed in one DataObject
        // and stored together.
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("OPERATION", operation);
        diff.set("COLUMNNAME", columnName);
        // The value is stored as text, and null stays null.
        diff.set("CURRENT_VALUE", value == null ? null : value.toString());
        dobj.addRow(diff);
        DataAccess.add(dobj);
    }

    /** An APPROVAL_REMINDER history entry on each purchase request of the map (request id to the approvers reminded). */
    public void addApprRemindHistoryforPR(HashMap pendingPrMap) throws Exception {
        if (pendingPrMap == null) {
            return;
        }
        for (Object requestId : pendingPrMap.keySet()) {
            // Each key is parsed from its text, so numeric keys of any type work; a non-numeric
            // key throws NumberFormatException.
            WOToPOCommonUtil.getInstance().addEventToPRHistory(Long.valueOf(requestId.toString()), "APPROVAL_REMINDER", "APPROVERS", null);
        }
    }

    /**
     * The approver's answer (Approved / Rejected) on the purchase request's level is recorded,
     * the request's history tells of it and, when asked, the mail goes to the addresses given.
     */
    public Boolean updatePRStatus(PurchaseApprovalForm form, String approvalStatus) throws Exception {
        // Matches on approval level and approver. When several rows match, only the first is
        // updated.
        DataObject dobj = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), form.getApprovalLevel(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), form.getApproverId(), QueryConstants.EQUAL)));
        if (dobj.isEmpty()) {
            logger.log(Level.WARNING, "No approval of {0} on level {1}", new Object[]{form.getApproverId(), form.getApprovalLevel()});
            return false;
        }
        Row approval = dobj.getFirstRow("ApprovalDetails");
        // The comparison ignores case, so "approved" and "APPROVED" both give APPROVED. Anything
        // else, null or "Pending" included, gives DENIED.
        approval.set("STATUSID", "Approved".equalsIgnoreCase(approvalStatus) ? APPROVED : DENIED);
        approval.set("COMMENTS", form.getDescription());
        approval.set("APPROVEDBY", form.getApproverId());
        approval.set("ACTION_DATE", System.currentTimeMillis());
        // updateRow marks the changed row, and DataAccess.update then writes it to the database.
        dobj.updateRow(approval);
        DataAccess.update(dobj);
        // The history entry repeats the same Approved test. The mode is appended to a fixed
        // prefix, so mode "EMAIL" gives "APPROVAL_MODE_EMAIL".
        WOToPOCommonUtil.getInstance().addEventToPRHistory(form.getRequestId(), "Approved".equalsIgnoreCase(approvalStatus) ? "APPROVED" : "REJECTED", "APPROVAL_MODE_" + form.getApprovalActionMode(), form.getApproverId());
        // Mail goes out only when the flag is set and the address string is not blank. The body is
        // the subject, followed on a new line by the description when there is one.
        if (form.isEnableMailNotify() && form.getMailIds() != null && !form.getMailIds().trim().isEmpty()) {
            String content = form.getSubject() + (form.getDescription() == null ? "" : "<br/>" + form.getDescription());
            NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), form.getSubject(), content, null);
        }
        logger.log(Level.INFO, "{0} {1} {2}", new Object[]{module, form.getRequestId(), approvalStatus});
        // Returns true only once the approval row has been updated.
        return true;
    }
}
