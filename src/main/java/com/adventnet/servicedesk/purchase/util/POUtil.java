/*
 * Supports purchase order and purchase request approvals by reading ApprovalDetails rows and the
 * level rows they belong to. It checks whether an approver may still answer, records answers and
 * reminders in POHistory, and gathers mail addresses and order values for notifications. Statuses
 * are compared with the fixed ApprovalStatusDefinition ids in PENDING_APPROVAL, APPROVED and
 * DENIED. getApprovalRow is the shared lookup of a level's non-deleted approval for an approver.
 * validatePOApproval only reports and writes nothing, and updatePOStatus records an answer without
 * repeating that pending check.
 */
package com.adventnet.servicedesk.purchase.util;

import java.util.HashMap;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Map;
import java.util.ArrayList;
import java.util.Iterator;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.logging.Logger;

public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());


    private static POUtil instance = null;

    public static synchronized POUtil getInstance() {
        if (instance == null) {
            instance = new POUtil();
        }
        return instance;
    }

    // A history entry for each purchase order whose approvers were reminded (keys: the orders' ids).
    public void addApprRemindHistory(HashMap pendingApprovers) throws Exception {
        DataObject historyDO = DataAccess.constructDataObject();
        // Every reminder history row is attributed to the system user, not to an approver.
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        for (Object entry : pendingApprovers.entrySet()) {
            String key = ((Map.Entry) entry).getKey().toString();
            // Only keys made entirely of digits can become a PURCHASEORDERID; for example, keys
            // {"101", "Contact", "x7"} produce a single history row, for order 101.
            if ("Contact".equals(key) || !key.matches("\\d+")) {
                continue;
            }
            Row row = new Row("POHistory");
            row.set("PURCHASEORDERID", Long.valueOf(key));
            row.set("OPERATIONOWNERID", systemUser);
            row.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
            historyDO.addRow(row);
        }
        // When no key qualifies nothing is written, which avoids calling DataAccess.add with no
        // rows.
        if (!historyDO.isEmpty()) {
            DataAccess.add(historyDO);
        }
    }

    // The purchase order status of the name.
    public Long getPOStatusId(String statusName) throws Exception {
        Row row = DataAccess.get("purchaseOrderStatus", new Criteria(Column.getColumn("purchaseOrderStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false)).getFirstRow("purchaseOrderStatus");
        // Null when no status has the name; when several match, the first row wins.
        return row == null ? null : (Long) row.get("STATUSID");
    }

    // ApprovalStatusDefinition ids.
    private static final Long PENDING_APPROVAL = Long.valueOf(2L);
    /**
     * APPROVED and DENIED are the only statuses updatePOStatus writes, and PENDING_APPROVAL is the
     * only status treated as still open.
     */
    private static final Long APPROVED = Long.valueOf(3L);
    private static final Long DENIED = Long.valueOf(4L);

    /**
     * Same single-column equality helper as in RoleUtils, kept private to this class.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // The approval (ApprovalDetails row) of a purchase level table: ApprovalLevel (the level id),
    // EntityId (the order / request), ApproverId, oboApprId (who answers for the approver),
    // StatusId; empty when the approval is not one of that table's levels.
    private HashMap approvalDetailsMap(Long approvalId, String levelTable) throws Exception {
        HashMap details = new HashMap();
        Row approval = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId)).getFirstRow("ApprovalDetails");
        // An empty map means the approval is unknown or has no level; callers can test this with
        // isEmpty().
        if (approval == null || approval.get("APPROVAL_LEVEL_ID") == null) {
            return details;
        }
        // The level table passed in is what separates order approvals from request approvals: a
        // level id with no row in that table gives an empty map.
        Row level = DataAccess.get(levelTable, eq(levelTable, "ID", approval.get("APPROVAL_LEVEL_ID"))).getFirstRow(levelTable);
        if (level == null) {
            return details;
        }
        details.put("ApprovalLevel", approval.get("APPROVAL_LEVEL_ID"));
        // EntityId comes from the level row; the approval row supplies the level, the approvers
        // and the status.
        details.put("EntityId", level.get("ENTITYID"));
        details.put("ApproverId", approval.get("APPROVERID"));
        details.put("oboApprId", approval.get("OBO_APPROVERID"));
        details.put("StatusId", approval.get("STATUSID"));
        return details;
    }

    // The approval of a purchase order.
    public HashMap getPOApprovalDetailsMap(Long approvalId) throws Exception {
        return approvalDetailsMap(approvalId, "Purchase_ApprovalLevel");
    }

    // The approval of a purchase request.
    public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws Exception {
        return approvalDetailsMap(approvalId, "PR_ApprovalLevel");
    }

    // Whether the approver (or the one answering for them) may still answer the order's level:
    // empty when so, else {"error": message}.
    public HashMap validatePOApproval(Long approvalLevelId, Long poId, Long approverId, Long oboApproverId) throws Exception {
        HashMap result = new HashMap();
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        // The level must belong to this very order, so a level id of another order fails here with
        // the invalid message before any approver is checked.
        Criteria levelCrit = eq("Purchase_ApprovalLevel", "ID", approvalLevelId).and(eq("Purchase_ApprovalLevel", "ENTITYID", poId));
        if (DataAccess.get("Purchase_ApprovalLevel", levelCrit).isEmpty()) {
            result.put("error", bundle.getString("sdp.purchase.order.approval.invalid"));
            return result;
        }
        // With no obo id, only the approver's own row can match.
        Row approval = getApprovalRow(approvalLevelId, approverId, oboApproverId);
        if (approval == null) {
            result.put("error", bundle.getString("sdp.purchase.order.approval.notapprover"));
        } else if (!PENDING_APPROVAL.equals(approval.get("STATUSID"))) {
            result.put("error", bundle.getString("sdp.purchase.order.approval.alreadytaken"));
        }
        // An empty map means the approver may answer; otherwise it holds exactly one "error"
        // entry.
        return result;
    }

    private Row getApprovalRow(Long approvalLevelId, Long approverId, Long oboApproverId) throws Exception {
        // Deleted approvals never match, whoever the approver is.
        Criteria crit = eq("ApprovalDetails", "APPROVAL_LEVEL_ID", approvalLevelId).and(eq("ApprovalDetails", "ISDELETED", Boolean.FALSE));
        Criteria who = eq("ApprovalDetails", "APPROVERID", approverId);
        // With an obo id, a row matches when either column matches: approver 5 with obo 9 finds a
        // row whose APPROVERID is 5 or whose OBO_APPROVERID is 9.
        if (oboApproverId != null) {
            who = who.or(eq("ApprovalDetails", "OBO_APPROVERID", oboApproverId));
        }
        return DataAccess.get("ApprovalDetails", crit.and(who)).getFirstRow("ApprovalDetails");
    }

    // The mail addresses of the level's approvers who have not answered yet.
    public Object getPOApproverMailIDs(Long poId, Long approvalLevelId) throws Exception {
        ArrayList mails = new ArrayList();
        // Only approvals still pending on the level are read, so approvers who have already
        // answered get no mail.
        Iterator rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVAL_LEVEL_ID", approvalLevelId)
                .and(eq("ApprovalDetails", "STATUSID", PENDING_APPROVAL))).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object mail = row.get("EMAIL");
            // A stored EMAIL wins; otherwise the approver's user address is looked up, and a row
            // with neither adds nothing.
            if (mail == null && row.get("APPROVERID") != null) {
                mail = ServiceDeskUtil.getInstance().getUserEMailID((Long) row.get("APPROVERID"));
            }
            // Duplicates are compared as strings, so two approvals with the same address give a
            // single entry, kept in order of first appearance.
            if (mail != null && !mails.contains(mail.toString())) {
                mails.add(mail.toString());
            }
        }
        return mails;
    }

    // The mail address of the one who raised the purchase order.
    public String getPOOwnerMailID(String poId) throws Exception {
        // Long.valueOf throws NumberFormatException for a non-numeric id; an unknown order or a
        // missing requester gives null.
        Row po = DataAccess.get("PurchaseOrder", eq("PurchaseOrder", "PURCHASEORDERID", Long.valueOf(poId))).getFirstRow("PurchaseOrder");
        if (po == null || po.get("REQUESTERID") == null) {
            return null;
        }
        return ServiceDeskUtil.getInstance().getUserEMailID((Long) po.get("REQUESTERID"));
    }

    // The order's values for notification texts ($PURCHASEORDERID, $POCUSTOMID, $PONAME,
    // $REQUESTER, $VENDORID).
    public Object getPurchaseOrderDetails(Long poId) throws Exception {
        HashMap details = new HashMap();
        Row po = DataAccess.get("PurchaseOrder", eq("PurchaseOrder", "PURCHASEORDERID", poId)).getFirstRow("PurchaseOrder");
        // PURCHASEORDERID is set even for an unknown order, so the map is never empty.
        details.put("PURCHASEORDERID", poId);
        if (po != null) {
            details.put("POCUSTOMID", po.get("POCUSTOMID"));
            details.put("PONAME", po.get("PONAME"));
            details.put("VENDORID", po.get("VENDORID"));
            Long requester = (Long) po.get("REQUESTERID");
            // REQUESTER holds the user's name, not the id.
            details.put("REQUESTER", requester == null ? null : ServiceDeskUtil.getInstance().getUserName(requester));
        }
        return details;
    }

    // The approver's answer ("Approved" / "Rejected") on the order's level: their approval gets
    // the status and the comments, the order's history records it, and (sendMail) the addresses
    // given are told with the subject given. The mode says how the answer came (e.g. "ZIA" for
    // an answer read from a mail).
    public void updatePOStatus(Long poId, String status, Object unusedForm, Long approverId, String comments, String notifyEmailIds, String mailSubject,
            Object scheme, boolean sendMail, Long approvalLevelId, Object unused, String mode) throws Exception {
        // Only the approver's own row is looked for, because no obo id is passed; if it is not
        // found the approval stays unchanged but the history is still written.
        Row approval = getApprovalRow(approvalLevelId, approverId, null);
        if (approval != null) {
            // Re-reads the approval by its id so that the update works on a DataObject holding
            // just that row.
            DataObject approvalDO = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approval.get("APPROVALID")));
            Row row = approvalDO.getFirstRow("ApprovalDetails");
            // Any status text other than "Approved" in any case is stored as DENIED: "Rejected" is
            // stored as denied, and so is "approved " with a trailing space.
            row.set("STATUSID", "Approved".equalsIgnoreCase(status) ? APPROVED : DENIED);
            row.set("COMMENTS", comments);
            row.set("ACTION_DATE", Long.valueOf(System.currentTimeMillis()));
            row.set("ACTIONBY", approverId);
            approvalDO.updateRow(row);
            DataAccess.update(approvalDO);
        }
        DataObject historyDO = DataAccess.constructDataObject();
        Row history = new Row("POHistory");
        history.set("PURCHASEORDERID", poId);
        history.set("OPERATIONOWNERID", approverId);
        history.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        historyDO.addRow(history);
        Row diff = new Row("POHistoryDiff");
        // The diff takes the HISTORYID of the history row built above, and both rows are added
        // together in one DataAccess.add.
        diff.set("HISTORYID", history.get("HISTORYID"));
        // A mode of "ZIA" gives the operation "APPROVAL_ZIA", while a null mode gives plain
        // "APPROVAL".
        diff.set("OPERATION", mode == null ? "APPROVAL" : "APPROVAL_" + mode);
        diff.set("COLUMNNAME", "APPROVALSTATUS");
        diff.set("CURRENT_VALUE", status);
        historyDO.addRow(diff);
        DataAccess.add(historyDO);
        // Mail is sent only when it is asked for and the address text is not blank; the comments
        // become the body, or an empty body when null.
        if (sendMail && notifyEmailIds != null && notifyEmailIds.trim().length() > 0) {
            String content = (comments == null ? "" : comments);
            // Without a subject, a default is built, for example "Purchase order 42: Approved".
            NotificationFactory.getInstance().sendMailNotification(notifyEmailIds, mailSubject == null ? "Purchase order " + poId + ": " + status : mailSubject, content, null);
        }
    }
}
