/*
 * Tracks per-technician timers on requests in the TechnicianTimer table. Each row holds banked
 * milliseconds in ELAPSED, plus a live segment from STARTTIME while ISRUNNING is true.
 * updateTechTimer starts, resumes or deletes the current user's row. stopTechMarkTimer banks and
 * pauses every running row of a request when its new status stops the clock. getWorklogDetails and
 * fetchTechnicianCount read the rows back through timerCriteria and timeSpent, and the class is a
 * lazily created singleton with no per-instance state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The timers technicians run on requests (TechnicianTimer: WORKORDERID, TECHNICIANID, STARTTIME,
 * ELAPSED, ISRUNNING): the time they spend, made into a work log when they stop.
 */
public class TechnicianTimerUtil {

    private static Logger logger = Logger.getLogger(TechnicianTimerUtil.class.getName());

    private static TechnicianTimerUtil instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TechnicianTimerUtil getInstance() {
        if (instance == null) {
            instance = new TechnicianTimerUtil();
        }
        return instance;
    }

    /**
     * Matches every timer of the request when techId is null, and one technician's timer
     * otherwise; the delete and pause paths rely on the null case to cover all technicians.
     */
    private Criteria timerCriteria(Long woId, Long techId) {
        Criteria criteria = new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), woId, QueryConstants.EQUAL);
        return techId == null ? criteria : criteria.and(new Criteria(Column.getColumn("TechnicianTimer", "TECHNICIANID"), techId, QueryConstants.EQUAL));
    }

    /**
     * Banked ELAPSED (0 when null), plus now minus STARTTIME only for a running row that has a
     * start; for example, ELAPSED 600000 running since 300000 ms ago gives 900000.
     */
    private long timeSpent(Row row, long now) {
        Long elapsed = (Long) row.get("ELAPSED");
        long spent = elapsed == null ? 0L : elapsed;
        if (Boolean.TRUE.equals(row.get("ISRUNNING")) && row.get("STARTTIME") != null) {
            spent += now - (Long) row.get("STARTTIME");
        }
        return spent;
    }

    /** The technician's timer on the request as a work log: start, end (now) and time spent (ms); null without a timer. */
    public JSONObject getWorklogDetails(Long woId, Long techId) throws Exception {
        DataObject dobj = DataAccess.get("TechnicianTimer", timerCriteria(woId, techId));
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("TechnicianTimer");
        // One clock reading is shared so that end_time minus start_time equals time_spent exactly;
        // with spent 900000, start_time is now minus 900000, a contiguous window even if the timer
        // was paused, so it can be later than the first real start.
        long now = System.currentTimeMillis();
        long spent = timeSpent(row, now);
        return new JSONObject().put("start_time", now - spent).put("end_time", now).put("time_spent", spent).put("technician", techId);
    }

    /**
     * The current technician's timer on the request: stop ("true") ends and removes it, once made
     * into a work log; otherwise it starts, or goes on when it was paused.
     */
    public void updateTechTimer(Long woId, String comments, String stop) throws Exception {
        Long techId = ServiceDeskUtil.getInstance().getUserId();
        // A stop removes the row outright, without reading it first.
        if ("true".equalsIgnoreCase(stop)) {
            DataAccess.delete(timerCriteria(woId, techId));
            return;
        }
        DataObject dobj = DataAccess.get("TechnicianTimer", timerCriteria(woId, techId));
        // With no row yet, a fresh timer starts running with nothing banked.
        if (dobj.isEmpty()) {
            Row row = new Row("TechnicianTimer");
            row.set("WORKORDERID", woId);
            row.set("TECHNICIANID", techId);
            row.set("STARTTIME", System.currentTimeMillis());
            row.set("ELAPSED", 0L);
            row.set("ISRUNNING", Boolean.TRUE);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            Row row = dobj.getFirstRow("TechnicianTimer");
            // Resuming resets STARTTIME and keeps ELAPSED, so the paused span is not counted; a
            // timer that is already running is left untouched so its live segment is not lost.
            if (!Boolean.TRUE.equals(row.get("ISRUNNING"))) {
                row.set("STARTTIME", System.currentTimeMillis());
                row.set("ISRUNNING", Boolean.TRUE);
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }
        }
    }

    /** A request moving to a status that stops the clock pauses every timer on it. */
    public void stopTechMarkTimer(Long woId, Long statusId) throws Exception {
        DataObject status = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
        // The clock stops only when the status row exists and either STATUSSTOPCLOCK is true or
        // ISPENDING is false; an unknown status id stops nothing.
        boolean stopsClock = !status.isEmpty() && (Boolean.TRUE.equals(status.getFirstValue("StatusDefinition", "STATUSSTOPCLOCK"))
                || Boolean.FALSE.equals(status.getFirstValue("StatusDefinition", "ISPENDING")));
        if (!stopsClock) {
            return;
        }
        DataObject dobj = DataAccess.get("TechnicianTimer", timerCriteria(woId, null));
        long now = System.currentTimeMillis();
        Iterator it = dobj.getRows("TechnicianTimer");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (Boolean.TRUE.equals(row.get("ISRUNNING"))) {
                // ELAPSED must be computed before ISRUNNING is cleared, because timeSpent adds the
                // live segment only while the row still reads as running.
                row.set("ELAPSED", timeSpent(row, now));
                row.set("ISRUNNING", Boolean.FALSE);
                dobj.updateRow(row);
            }
        }
        // All paused rows go out in one update of the data object.
        DataAccess.update(dobj);
    }

    /**
     * Removes every timer of the given technicians on all requests; null or empty input does
     * nothing.
     */
    public void deleteTimerEntriesForTechnicians(String[] techIds) throws Exception {
        if (techIds == null || techIds.length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        for (String techId : techIds) {
            // Each id is trimmed and parsed first, so one non-numeric entry throws
            // NumberFormatException before anything is deleted.
            ids.add(Long.valueOf(techId.trim()));
        }
        DataAccess.delete(new Criteria(Column.getColumn("TechnicianTimer", "TECHNICIANID"), ids.toArray(), QueryConstants.IN));
    }

    public void deleteTimerEntriesForRequest(Long woId) throws Exception {
        DataAccess.delete(timerCriteria(woId, null));
    }

    /**
     * For each request: "TECHCOUNT" how many technicians have a timer on it, "CURRENTTECH"
     * whether the current user's runs, "RENDERICON" whether the current user may start one.
     */
    public JSONObject fetchTechnicianCount(String[] woIds) throws Exception {
        JSONObject techCount = new JSONObject();
        JSONObject currentTech = new JSONObject();
        JSONObject renderIcon = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
        // A null array yields three empty maps; each request id costs one query.
        for (String woId : woIds == null ? new String[0] : woIds) {
            Iterator it = DataAccess.get("TechnicianTimer", timerCriteria(Long.valueOf(woId.trim()), null)).getRows("TechnicianTimer");
            int count = 0;
            boolean mine = false;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                count++;
                // TECHCOUNT counts paused and running rows alike, while CURRENTTECH needs the
                // current user's row to be running.
                mine = mine || (userId != null && userId.equals(row.get("TECHNICIANID")) && Boolean.TRUE.equals(row.get("ISRUNNING")));
            }
            techCount.put(woId, count);
            currentTech.put(woId, mine);
            // RENDERICON depends only on the user, so every request gets the same value.
            renderIcon.put(woId, isTechnician);
        }
        return new JSONObject().put("TECHCOUNT", techCount).put("CURRENTTECH", currentTech).put("RENDERICON", renderIcon);
    }
}
