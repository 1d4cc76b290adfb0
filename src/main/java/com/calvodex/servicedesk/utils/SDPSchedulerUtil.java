/*
 * Adds a scheduled request's SWorkOrder row and its SWorkOrderTasks rows into a data object the
 * caller already holds, so both can be read together; the helper is reached through one lazily
 * created shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class SDPSchedulerUtil {

    private static Logger logger = Logger.getLogger(SDPSchedulerUtil.class.getName());

    private static SDPSchedulerUtil instance = null;

    /**
     * Synchronized so that threads calling at once still end up sharing a single instance.
     */
    public static synchronized SDPSchedulerUtil getInstance() {
        if (instance == null) {
            instance = new SDPSchedulerUtil();
        }
        return instance;
    }

    /** The scheduled request (SWorkOrder) and its tasks (SWorkOrderTasks) join the data object. */
    public void attachSReqAndTaskInput(Long scheduledRequestId, DataObject resultDO) throws Exception {
        DataObject sReq = DataAccess.get("SWorkOrder", new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), scheduledRequestId, QueryConstants.EQUAL));
        resultDO.merge(sReq);
        // Tasks are matched on SWORKORDERID, their link to the scheduled request, not on their own
        // ids.
        resultDO.merge(DataAccess.get("SWorkOrderTasks", new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), scheduledRequestId, QueryConstants.EQUAL)));
    }
}
