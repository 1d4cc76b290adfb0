package com.adventnet.servicedesk.archive.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class SDArchiveWOUtil {

    private static Logger logger = Logger.getLogger(SDArchiveWOUtil.class.getName());


    private static SDArchiveWOUtil instance = null;

    public static synchronized SDArchiveWOUtil getInstance() {
        if (instance == null) {
            instance = new SDArchiveWOUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // The archived request: its Arc_WorkOrder row and its additional fields (Arc_WorkOrder_Fields).
    public DataObject getArchiveWorkOrder(Long woId) throws Exception {
        DataObject arcDO = DataAccess.get("Arc_WorkOrder", eq("Arc_WorkOrder", "WORKORDERID", woId));
        if (!arcDO.isEmpty()) {
            arcDO.merge(DataAccess.get("Arc_WorkOrder_Fields", eq("Arc_WorkOrder_Fields", "WORKORDERID", woId)));
        }
        return arcDO;
    }

    // The id of the request when it is archived, else null.
    public Long getParentArchivedRequest(Long woId) throws Exception {
        Row row = DataAccess.get("Arc_WorkOrder", eq("Arc_WorkOrder", "WORKORDERID", woId)).getFirstRow("Arc_WorkOrder");
        return row == null ? null : (Long) row.get("WORKORDERID");
    }

    // The archived request the request was merged into (it is a conversation of it), else null.
    public Long getMergedArchivedRequest(Long woId) throws Exception {
        Row row = DataAccess.get("Arc_Conversation", eq("Arc_Conversation", "CHILD_WOID", woId)).getFirstRow("Arc_Conversation");
        return row == null ? null : (Long) row.get("WORKORDERID");
    }

    // Whether the signed-in user may see the archived request: its requester, or a technician
    // who may view requests (of its site, when their access is restricted to their sites).
    public boolean checkUserAccessPersmission(Long woId) throws Exception {
        Row row = DataAccess.get("Arc_WorkOrder", eq("Arc_WorkOrder", "WORKORDERID", woId)).getFirstRow("Arc_WorkOrder");
        if (row == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (userId == null) {
            return false;
        }
        if (userId.equals(row.get("REQUESTERID")) || userId.equals(row.get("OBOID"))) {
            return true;
        }
        if (!sdUtil.isTechnicianCheck(userId) || !sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return false;
        }
        if (!sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            return true;
        }
        Object siteId = row.get("SITEID");
        if (siteId == null) {
            return sdUtil.isUserContainsRole("ViewRequestsNotInAnySite", userId);
        }
        return sdUtil.getUserSiteMappingCache(userId).contains(siteId);
    }
}
