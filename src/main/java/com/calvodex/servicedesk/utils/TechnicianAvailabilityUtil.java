/*
 * Keeps one availability row per technician. Setting a status adds or updates that row, deleting
 * clears one technician or, with id 0, all of them, and reading turns the row into a JSON object
 * whose online flag is true only for status 1. Marking follows the TECH_AVAILABILITY ENABLED
 * setting, which defaults to on. The userType overload of isTechnicianOnline catches failures and
 * answers false, while the other overload lets them propagate.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The availability a technician marks for themselves (TechAvailabilityStatus: TECHID, STATUSID,
 * COMMENTS, UPDATEDTIME). Status 1 is available; the row goes when their session ends.
 */
public class TechnicianAvailabilityUtil {

    private static Logger logger = Logger.getLogger(TechnicianAvailabilityUtil.class.getName());

    private static TechnicianAvailabilityUtil instance = null;

    public static final Long AVAILABLE = 1L;

    public static synchronized TechnicianAvailabilityUtil getInstance() {
        if (instance == null) {
            instance = new TechnicianAvailabilityUtil();
        }
        return instance;
    }

    public Boolean isTechAvailabilityMarkingEnabled() {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "TECH_AVAILABILITY");
            // A missing value or an unreadable setting both leave marking enabled; any value other
            // than "true", in any case, turns it off.
            return value == null || Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            logger.log(Level.FINE, "Availability setting not readable", e);
            return true;
        }
    }

    private Criteria techCriteria(Long techId) {
        return new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHID"), techId, QueryConstants.EQUAL);
    }

    /** The technician's status is cleared; 0 clears every technician's (at start). True when one was. */
    public Boolean deleteTechAvailabilityStatus(Long techId) throws Exception {
        if (techId == null) {
            return false;
        }
        // With id 0, the criteria "TECHID not equal to null" matches every row that has a
        // technician id; the returned count is compared with zero, so true means at least one row
        // was removed.
        return DataAccess.delete(techId == 0L ? new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHID"), null, QueryConstants.NOT_EQUAL) : techCriteria(techId)) > 0;
    }

    public Boolean setTechAvailabilityStatus(Long techId, Long statusId, String comments) throws Exception {
        // A missing id or status, or marking switched off, makes this call a no-op that returns
        // false.
        if (techId == null || statusId == null || !isTechAvailabilityMarkingEnabled()) {
            return false;
        }
        DataObject dobj = DataAccess.get("TechAvailabilityStatus", techCriteria(techId));
        // An existing technician's first row is reused, so the table keeps one row per technician.
        Row row = dobj.isEmpty() ? new Row("TechAvailabilityStatus") : dobj.getFirstRow("TechAvailabilityStatus");
        row.set("TECHID", techId);
        row.set("STATUSID", statusId);
        row.set("COMMENTS", comments);
        row.set("UPDATEDTIME", System.currentTimeMillis());
        // For a new technician dobj is still empty here, because the row has not been added yet,
        // and this second check therefore chooses add over update.
        if (dobj.isEmpty()) {
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
        return true;
    }

    public JSONObject getTechAvailabilityInfo(Long techId) throws Exception {
        return getTechAvailabilityInfo(techId, "Technician");
    }

    /** {"status": id, "comments", "updated_time", "online"}; comments only for technicians. */
    public JSONObject getTechAvailabilityInfo(Long techId, String userType) throws Exception {
        JSONObject info = new JSONObject();
        DataObject dobj = DataAccess.get("TechAvailabilityStatus", techCriteria(techId));
        if (dobj.isEmpty()) {
            // No row means offline, and the object then carries only the online key.
            return info.put("online", false);
        }
        Row row = dobj.getFirstRow("TechAvailabilityStatus");
        info.put("status", row.get("STATUSID"));
        info.put("updated_time", row.get("UPDATEDTIME"));
        info.put("online", AVAILABLE.equals(row.get("STATUSID")));
        if (!"Requester".equalsIgnoreCase(userType)) {
            // JSONObject.NULL keeps the comments key present when there is no comment, since
            // org.json's put with a null value removes the key; requesters never get comments.
            info.put("comments", row.get("COMMENTS") == null ? JSONObject.NULL : row.get("COMMENTS"));
        }
        return info;
    }

    public Boolean isTechnicianOnline(Long techId) throws Exception {
        // optBoolean falls back to false when the key is absent, and any exception from the query
        // reaches the caller.
        return getTechAvailabilityInfo(techId).optBoolean("online", false);
    }

    /** Declares no checked exception (the asset bridge calls it as is); an unreadable status counts as offline. */
    public Boolean isTechnicianOnline(Long techId, String userType) {
        try {
            return getTechAvailabilityInfo(techId, userType).optBoolean("online", false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the availability of technician " + techId, e);
            return Boolean.FALSE;
        }
    }
}
