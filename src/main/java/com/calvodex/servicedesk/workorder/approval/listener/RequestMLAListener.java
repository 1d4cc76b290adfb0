package com.calvodex.servicedesk.workorder.approval.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What follows a change of a request's approvals: the approvers of a level are told (their
 * approvals and the level go from "to be sent" to pending), and the user and group whose
 * organisation roles name approvers.
 */
public class RequestMLAListener {

    private static Logger logger = Logger.getLogger(RequestMLAListener.class.getName());

    private static RequestMLAListener instance = null;

    // ApprovalStatusDefinition.
    private static final Long TO_BE_SENT = 1L;
    private static final Long PENDING = 2L;

    public static synchronized RequestMLAListener getInstance() {
        if (instance == null) {
            instance = new RequestMLAListener();
        }
        return instance;
    }

    /** "send_notification": each approver of the level not yet told gets the approval mail. */
    public void postDB(APIRequest request, Object oldBean, Long levelId, Long requestId, Long userId, String module, String action, Object extra) throws Exception {
        if (!"send_notification".equals(action) || levelId == null) {
            return;
        }
        DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL));
        String levelName = request == null ? null : (String) request.getTransientValue("level_name");
        String tag = DelimiterUtil.getInstance().getModifiedModuleID("Request", requestId);
        Iterator it = approvals.getRows("ApprovalDetails");
        while (it.hasNext()) {
            Row approval = (Row) it.next();
            Object status = approval.get("STATUSID");
            if (status != null && !TO_BE_SENT.equals(status)) {
                continue;
            }
            String email = (String) approval.get("EMAIL");
            if (email != null && !email.trim().isEmpty()) {
                String subject = "Approval required for the " + module + " " + tag + (levelName == null ? "" : " (" + levelName + ")");
                String content = "Your approval is required for the " + module + " " + requestId + ". Approval key: " + approval.get("APPROVAL_KEY");
                try {
                    NotificationFactory.getInstance().sendMailNotification(email, subject, content, null);
                } catch (Exception e) {
                    // the level stays saved and sent; the approver still finds it in his approvals
                    logger.log(Level.SEVERE, "Cannot mail the approval of level " + levelId + " to " + email, e);
                }
            }
            approval.set("STATUSID", PENDING);
            approvals.updateRow(approval);
        }
        DataAccess.update(approvals);
        DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL));
        Row levelRow = levelDO.getFirstRow("ApprovalLevel");
        if (levelRow != null && TO_BE_SENT.equals(levelRow.get("STATUS_ID"))) {
            levelRow.set("STATUS_ID", PENDING);
            levelDO.updateRow(levelRow);
            DataAccess.update(levelDO);
        }
        logger.log(Level.INFO, "Approvers of level {0} of {1} {2} notified", new Object[]{levelId, module, requestId});
    }

    /** The user whose organisation roles apply: the one the request was raised on behalf of, else its requester. */
    public Long getUserIdForOrgRoles(Object oldBean, Object newBean, Long requestId, Object extra) throws Exception {
        DataObject dobj = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return null;
        }
        Object obo = dobj.getFirstValue("WorkOrder", "OBOID");
        return (Long) (obo != null ? obo : dobj.getFirstValue("WorkOrder", "REQUESTERID"));
    }

    /** The request's group, whose organisation roles apply. */
    public Long getQueueIdForOrgRoles(Object oldBean, Object newBean, Long requestId) throws Exception {
        DataObject dobj = DataAccess.get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("WorkOrder_Queue", "QUEUEID");
    }
}
