/*
 * Reads the auto-assign switches from global configuration and records for each technician when
 * they were last assigned, adding the row the first time and updating it afterwards.
 * Service-request auto-assign needs both the general switch and its own switch. getQueueForTech
 * lists the queue ids a technician is mapped to.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technician auto-assignment (TechAutoAssign global configuration: ENABLED,
 * FOR_SERVICE_REQUESTS) and the time each technician was last assigned a request
 * (TechLastAssignedTime), which the round robin reads.
 */
public class TechAutoAssignUtil {

    private static Logger logger = Logger.getLogger(TechAutoAssignUtil.class.getName());

    private static TechAutoAssignUtil instance = null;

    public static synchronized TechAutoAssignUtil getInstance() {
        if (instance == null) {
            instance = new TechAutoAssignUtil();
        }
        return instance;
    }

    private boolean setting(String name) {
        try {
            // Only the value "true", in any case, enables a setting; a missing value parses to
            // false, and a read failure is logged and also counts as false.
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "TechAutoAssign"));
        } catch (Exception e) {
            logger.log(Level.FINE, "Auto-assign setting not readable", e);
            return false;
        }
    }

    public boolean isTechAutoAssignEnabled() {
        return setting("ENABLED");
    }

    public boolean isTAAEnabledForServiceRequests() {
        return isTechAutoAssignEnabled() && setting("FOR_SERVICE_REQUESTS");
    }

    /** A technician was given the request by the edit when the owner changed to them. */
    public boolean isTechAssignedByTAA(Long newTechnician, Long oldOwner) {
        // True when there is a new technician who differs from the old owner, including when the
        // old owner was null; a null new technician always gives false.
        return newTechnician != null && !newTechnician.equals(oldOwner);
    }

    /** The technician's last-assigned time becomes now. */
    public synchronized void checkAndUpdateLAT(Long technicianId) throws Exception {
        if (technicianId == null) {
            return;
        }
        // The method is synchronized, so within this process two calls cannot both find no row and
        // both add one.
        DataObject dobj = DataAccess.get("TechLastAssignedTime", new Criteria(Column.getColumn("TechLastAssignedTime", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            Row row = new Row("TechLastAssignedTime");
            row.set("TECHNICIANID", technicianId);
            row.set("LASTASSIGNEDTIME", System.currentTimeMillis());
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            dobj.set("TechLastAssignedTime", "LASTASSIGNEDTIME", System.currentTimeMillis());
            DataAccess.update(dobj);
        }
    }

    /** The groups the technician belongs to. */
    public Vector getQueueForTech(Long technicianId) throws Exception {
        Vector queues = new Vector();
        Iterator it = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL)).getRows("Queue_Technician");
        while (it.hasNext()) {
            // QUEUEID values are added in row order; a technician with no mapping gets an empty
            // Vector.
            queues.add(((Row) it.next()).get("QUEUEID"));
        }
        return queues;
    }
}
