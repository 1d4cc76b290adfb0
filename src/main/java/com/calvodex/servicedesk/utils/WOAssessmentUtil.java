/*
 * Records how long a request stays with each group and technician in WorkOrderAssessment, where
 * the open stay is a row with a null ENDTIME. workOrderAssessment closes the open stay and opens a
 * new one when ownership changes. updateGroupInfoAssessment only closes it, and
 * getAllValueAsJsonObject lists every stay with names and durations. Both writers find the open
 * stay through openStay.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How long a request stayed with each group and technician (WorkOrderAssessment: WORKORDERID,
 * GROUPID, TECHNICIANID, STARTTIME, ENDTIME; the open stay has no end).
 */
public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    private static WOAssessmentUtil instance = null;

    public static synchronized WOAssessmentUtil getInstance() {
        if (instance == null) {
            instance = new WOAssessmentUtil();
        }
        return instance;
    }

    /**
     * Returns the rows of the request whose ENDTIME is null.
     */
    private DataObject openStay(Long woId) throws Exception {
        return DataAccess.get("WorkOrderAssessment", new Criteria(Column.getColumn("WorkOrderAssessment", "WORKORDERID"), woId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderAssessment", "ENDTIME"), null, QueryConstants.EQUAL)));
    }

    /**
     * The request of the data object (WorkOrderStates, WorkOrder_Queue) changed hands: when its
     * group or technician differs from the open stay's, that stay ends and a new one starts.
     */
    public void workOrderAssessment(DataObject woDO) throws Exception {
        if (woDO == null || !woDO.containsTable("WorkOrderStates")) {
            return;
        }
        // OWNERID of WorkOrderStates is taken as the technician; without a WorkOrder_Queue table,
        // the group is recorded as null.
        Long woId = (Long) woDO.getFirstValue("WorkOrderStates", "WORKORDERID");
        Long technician = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        Long group = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
        DataObject open = openStay(woId);
        long now = System.currentTimeMillis();
        if (!open.isEmpty()) {
            Row row = open.getFirstRow("WorkOrderAssessment");
            // The same group and technician, with null matching null, means nothing changed hands,
            // so no row is written.
            if (equal(group, row.get("GROUPID")) && equal(technician, row.get("TECHNICIANID"))) {
                return;
            }
            // The old stay ends at the same instant the new one starts, leaving no gap between
            // them.
            row.set("ENDTIME", now);
            open.updateRow(row);
        }
        Row stay = new Row("WorkOrderAssessment");
        stay.set("WORKORDERID", woId);
        stay.set("GROUPID", group);
        stay.set("TECHNICIANID", technician);
        stay.set("STARTTIME", now);
        // The new row is added to the data object that held the open stay, empty or not, so
        // closing and opening go out in one update.
        open.addRow(stay);
        DataAccess.update(open);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a value.
     */
    private boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The request left its group (closed, or its group removed): the open stay ends. */
    public void updateGroupInfoAssessment(Long woId) throws Exception {
        DataObject open = openStay(woId);
        if (!open.isEmpty()) {
            // Sets ENDTIME in the data object read by openStay; nothing happens when no stay is
            // open.
            open.set("WorkOrderAssessment", "ENDTIME", System.currentTimeMillis());
            DataAccess.update(open);
        }
    }

    /** The stays of the request (parameter woID) in order: group, technician, start, end, duration (ms). */
    public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception {
        // A missing or non-numeric woID throws NumberFormatException.
        Long woId = Long.valueOf(request.getParameter("woID"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderAssessment"));
        query.addSelectColumn(Column.getColumn("WorkOrderAssessment", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderAssessment", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // Ascending start time gives the stays in the order they happened.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderAssessment", "STARTTIME"), true));
        JSONArray stays = new JSONArray();
        long now = System.currentTimeMillis();
        Iterator it = DataAccess.get(query).getRows("WorkOrderAssessment");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long start = (Long) row.get("STARTTIME");
            Long end = (Long) row.get("ENDTIME");
            Object group = row.get("GROUPID");
            String groupName = null;
            if (group != null) {
                // One lookup per stay; a group id with no QueueDefinition row reports the group as
                // null.
                DataObject groupDO = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group, QueryConstants.EQUAL));
                groupName = groupDO.isEmpty() ? null : (String) groupDO.getFirstValue("QueueDefinition", "QUEUENAME");
            }
            Long technician = (Long) row.get("TECHNICIANID");
            // An open stay reports a null end and a duration running to now; for example, start
            // 1000 with no end at now 5000 gives 4000, and a stay without a start gives 0.
            stays.put(new JSONObject().put("group", groupName == null ? JSONObject.NULL : groupName)
                    .put("technician", technician == null ? JSONObject.NULL : ServiceDeskUtil.getInstance().getUserName(technician))
                    .put("start_time", start).put("end_time", end == null ? JSONObject.NULL : end)
                    .put("duration", start == null ? 0 : (end == null ? now : end) - start));
        }
        return new JSONObject().put("request_id", woId).put("assessments", stays);
    }
}
