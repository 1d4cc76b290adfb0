package com.calvodex.servicedesk.workorder.approval.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.logging.Logger;

/**
 * What follows a change of a request's approvals: the approvers of a level are told (their
 * approvals and the level go from "to be sent" to pending), and the user and group whose
 * organisation roles name approvers.
 */
public class RequestMLAListener {

    private static Logger logger = Logger.getLogger(RequestMLAListener.class.getName());

    private static RequestMLAListener instance = null;

    public static synchronized RequestMLAListener getInstance() {
        if (instance == null) {
            instance = new RequestMLAListener();
        }
        return instance;
    }

    /** "send_notification": the level goes to its approvers, as the request module sends a level. */
    public void postDB(APIRequest request, Object oldBean, Long levelId, Long requestId, Long userId, String module, String action, Object extra) throws Exception {
        if (!"send_notification".equals(action) || levelId == null) {
            return;
        }
        RequestMLAUtil.getInstance().sendApprovalNotification(requestId, levelId, null, true, true, userId, null);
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
