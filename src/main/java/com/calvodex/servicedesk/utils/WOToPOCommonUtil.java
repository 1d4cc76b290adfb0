/*
 * Writes purchase request history: one PRHistory row stamped with the current user and time, plus
 * a PRHistoryDiff row describing a single changed column.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

public class WOToPOCommonUtil {

    private static Logger logger = Logger.getLogger(WOToPOCommonUtil.class.getName());

    private static WOToPOCommonUtil instance = null;

    public static synchronized WOToPOCommonUtil getInstance() {
        if (instance == null) {
            instance = new WOToPOCommonUtil();
        }
        return instance;
    }

    /** A history entry on the purchase request: the operation with the column and value it concerns. */
    public void addEventToPRHistory(Long requestId, String operation, String columnName, Long value) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row history = new Row("PRHistory");
        history.set("REQUESTID", requestId);
        history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", System.currentTimeMillis());
        dobj.addRow(history);
        Row diff = new Row("PRHistoryDiff");
        // The diff row takes its HISTORYID from the history row in the same data object, and both
        // rows are written by one DataAccess.add.
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("OPERATION", operation);
        diff.set("COLUMNNAME", columnName);
        // CURRENT_VALUE is stored as text, or null when no value is given.
        diff.set("CURRENT_VALUE", value == null ? null : value.toString());
        dobj.addRow(diff);
        DataAccess.add(dobj);
    }
}
