package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.logging.Logger;

/**
 * Work on a release's rows before they are written.
 */
public class ReleaseListener {

    private static Logger logger = Logger.getLogger(ReleaseListener.class.getName());

    /** A new release is stamped with the portal it is added in. */
    public static void beforeDBEvent(APIRequest apiRequest, DataObject releaseDO) throws Exception {
        Row row = releaseDO.getRow("ReleaseDetails");
        if (row == null) {
            return;
        }
        if (apiRequest.operation == EntityOperation.ADD && row.get("HELPDESKID") == null && MDHThreadLocal.getHelpdesk() != null) {
            row.set("HELPDESKID", Long.valueOf(MDHThreadLocal.getHelpdesk().toString()));
            releaseDO.updateRow(row);
        }
    }
}
