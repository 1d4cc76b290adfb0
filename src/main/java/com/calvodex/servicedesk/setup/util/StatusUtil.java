/*
 * Builds id-keyed views of StatusDefinition rows through a single private query: all statuses, the
 * completed ones, or one id looked up by name. Deleted statuses are filtered out unless the caller
 * asks for them. The LinkedHashMaps keep the order in which rows were returned.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * Request statuses (StatusDefinition). A completed status is one that is not pending (Resolved,
 * Closed, Cancelled ...).
 */
public class StatusUtil {

    private static Logger logger = Logger.getLogger(StatusUtil.class.getName());

    private static StatusUtil instance = null;

    public static synchronized StatusUtil getInstance() {
        if (instance == null) {
            instance = new StatusUtil();
        }
        return instance;
    }

    private Iterator statuses(boolean includeDeleted) throws Exception {
        // A null criteria fetches every row. Otherwise the OR is needed because a null ISDELETED
        // never satisfies NOT_EQUAL in SQL, and those rows would silently drop out.
        Criteria criteria = includeDeleted ? null : new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        return DataAccess.get("StatusDefinition", criteria).getRows("StatusDefinition");
    }

    public ArrayList getCompletedStatusIDs() throws Exception {
        return getCompletedStatusIDs(Boolean.FALSE);
    }

    /** The ids of the completed statuses, deleted ones too when asked. */
    public ArrayList getCompletedStatusIDs(Boolean includeDeleted) throws Exception {
        // Boolean.TRUE.equals treats a null argument as false. The list takes the map's keys, so
        // ids are unique and in row order.
        return new ArrayList(getAllCompletedStatus(Boolean.TRUE.equals(includeDeleted)).keySet());
    }

    /** Completed status id to name. */
    public LinkedHashMap getAllCompletedStatus(boolean includeInActive) throws Exception {
        LinkedHashMap completed = new LinkedHashMap();
        Iterator it = statuses(includeInActive);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Only an explicit TRUE in ISPENDING excludes a status; null or FALSE counts as
            // completed.
            if (!Boolean.TRUE.equals(row.get("ISPENDING"))) {
                completed.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
        }
        return completed;
    }

    /** Status id to name of every status (deleted ones too when asked). */
    public LinkedHashMap getStatusDefinition(boolean includeDeleted) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        Iterator it = statuses(includeDeleted);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return map;
    }

    /** The id of the status with the name (or internal name), case ignored. */
    public Long getStatusID(String statusName, Object helpdeskId) throws Exception {
        // Deleted statuses never match. A null statusName throws NullPointerException here, while
        // a row with a null name or internal name simply fails the comparison.
        Iterator it = statuses(false);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // The first row that matches on either column wins, so a name shared by two statuses
            // resolves to whichever row comes first.
            if (statusName.equalsIgnoreCase((String) row.get("STATUSNAME")) || statusName.equalsIgnoreCase((String) row.get("INTERNALNAME"))) {
                return (Long) row.get("STATUSID");
            }
        }
        return null;
    }
}
