package com.calvodex.servicedesk.common.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SLA time arithmetic over a site's operational hours, weekends and holidays, the escalation
 * pipeline of changes, and the helpers of the SLA settings page.
 */
public class SLAUtil
{
    private static Logger logger = Logger.getLogger(SLAUtil.class.getName());
    private static SLAUtil slaUtil = null;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    // A due time further than this many days is not searched for.
    private static final int MAX_DAYS = 3660;

    private SLAUtil()
    {
    }

    public static synchronized SLAUtil getInstance()
    {
        if (slaUtil == null) {
            slaUtil = new SLAUtil();
        }
        return slaUtil;
    }

    public Long findTime(Long startTime, Long daysToAdd, Long hoursToAdd, Long minutesToAdd, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception
    {
        long days = daysToAdd == null ? 0 : daysToAdd;
        long hours = hoursToAdd == null ? 0 : hoursToAdd;
        long minutes = minutesToAdd == null ? 0 : minutesToAdd;
        return findTime(startTime, ((days * 24 + hours) * 60 + minutes) * 60 * 1000, siteId, overrideOH, overrideHolidays, overrideWeekends);
    }

    /**
     * The time reached after spending the given working time from startTime (backwards for a
     * negative amount), counting only the site's operational hours on working days unless the
     * overrides say to count round the clock, holidays or weekends.
     */
    public Long findTime(Long startTime, Long milliSecondsToAdd, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception
    {
        if (startTime == null || milliSecondsToAdd == null) {
            return startTime;
        }
        boolean is24x7 = Boolean.TRUE.equals(overrideOH);
        boolean skipHolidays = Boolean.TRUE.equals(overrideHolidays);
        boolean skipWeekends = Boolean.TRUE.equals(overrideWeekends);
        if (is24x7 && skipHolidays && skipWeekends) {
            return startTime + milliSecondsToAdd;
        }
        siteId = siteId == null ? ServiceDeskUtil.getInstance().getDefaultSiteId() : siteId;
        boolean forward = milliSecondsToAdd >= 0;
        long remaining = Math.abs(milliSecondsToAdd);
        long cursor = startTime;
        for (int day = 0; day < MAX_DAYS; day++) {
            // backwards, the day ending at the cursor (a cursor at midnight takes the day before)
            List<long[]> segments = getWorkingSegments(forward ? cursor : cursor - 1, siteId, is24x7, skipHolidays, skipWeekends);
            if (forward) {
                for (long[] segment : segments) {
                    if (segment[1] <= cursor) {
                        continue;
                    }
                    long from = Math.max(cursor, segment[0]);
                    if (remaining <= segment[1] - from) {
                        return from + remaining;
                    }
                    remaining -= segment[1] - from;
                }
                cursor = startOfDay(cursor) + DAY_MILLIS;
            } else {
                for (int i = segments.size() - 1; i >= 0; i--) {
                    long[] segment = segments.get(i);
                    if (segment[0] >= cursor) {
                        continue;
                    }
                    long to = Math.min(cursor, segment[1]);
                    if (remaining <= to - segment[0]) {
                        return to - remaining;
                    }
                    remaining -= to - segment[0];
                }
                cursor = startOfDay(cursor - 1);
            }
        }
        logger.log(Level.INFO, "No working time found within {0} days of {1}", new Object[]{MAX_DAYS, startTime});
        return startTime + milliSecondsToAdd;
    }

    // The working time between two times, counted as findTime counts it.
    public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception
    {
        if (startTime == null || endTime == null || endTime <= startTime) {
            return 0L;
        }
        boolean is24x7 = Boolean.TRUE.equals(overrideOH);
        boolean skipHolidays = Boolean.TRUE.equals(overrideHolidays);
        boolean skipWeekends = Boolean.TRUE.equals(overrideWeekends);
        if (is24x7 && skipHolidays && skipWeekends) {
            return endTime - startTime;
        }
        siteId = siteId == null ? ServiceDeskUtil.getInstance().getDefaultSiteId() : siteId;
        long duration = 0;
        long cursor = startTime;
        while (cursor < endTime) {
            for (long[] segment : getWorkingSegments(cursor, siteId, is24x7, skipHolidays, skipWeekends)) {
                long from = Math.max(segment[0], startTime);
                long to = Math.min(segment[1], endTime);
                if (to > from) {
                    duration += to - from;
                }
            }
            cursor = startOfDay(cursor) + DAY_MILLIS;
        }
        return duration;
    }

    private long startOfDay(long time)
    {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // The working stretches of the day holding the given time, as {from, to} pairs in order, to
    // exclusive (the day's closure time is its last operational millisecond).
    private List<long[]> getWorkingSegments(long time, Long siteId, boolean is24x7, boolean skipHolidays, boolean skipWeekends) throws Exception
    {
        List<long[]> segments = new ArrayList<long[]>();
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(time);
        if (!HdServiceDeskUtil.getInstance().isWorkingDay(calendar, siteId, is24x7, skipHolidays, skipWeekends)) {
            return segments;
        }
        long dayStart = startOfDay(time);
        if (is24x7) {
            segments.add(new long[]{dayStart, dayStart + DAY_MILLIS});
            return segments;
        }
        OperationalHourUtil ohUtil = OperationalHourUtil.getInstance();
        HashMap dayDetails = ohUtil.getDayOperationalHoursInMs(ohUtil.getOperData(siteId), calendar);
        Long start = (Long) dayDetails.get("dayStartTime");
        Long end = (Long) dayDetails.get("dayClosureTime");
        if (start == null || end == null) {
            return segments;
        }
        if (Boolean.TRUE.equals(dayDetails.get("isBreakAvailable"))) {
            Long breakStart = (Long) dayDetails.get("breakStartTime");
            Long breakEnd = (Long) dayDetails.get("breakEndTime");
            segments.add(new long[]{start, breakStart});
            segments.add(new long[]{breakEnd, end + 1});
        } else {
            segments.add(new long[]{start, end + 1});
        }
        return segments;
    }

    /**
     * Queues the escalations worked out for each entity ({id, escalationTime} maps per entity id)
     * in the module's escalation pipeline. With a DataObject, the rows are added to it and saved
     * with it.
     */
    public void populateEscalations(HashMap entityToEscalations, String module) throws Exception
    {
        DataObject pipelineDO = DataAccessUtil.getInstance().constructDataObject();
        addEscalationRows(entityToEscalations, module, pipelineDO);
        if (!pipelineDO.isEmpty()) {
            DataAccessUtil.getInstance().add(pipelineDO);
        }
    }

    public void populateEscalations(HashMap entityToEscalations, String module, DataObject entityDO) throws Exception
    {
        addEscalationRows(entityToEscalations, module, entityDO);
    }

    private void addEscalationRows(HashMap entityToEscalations, String module, DataObject dataObject) throws Exception
    {
        String pipelineTable = module + "SLAEscPipeline";
        Iterator entities = entityToEscalations.keySet().iterator();
        while (entities.hasNext()) {
            Object entityId = entities.next();
            List escalations = (List) entityToEscalations.get(entityId);
            if (escalations == null) {
                continue;
            }
            for (Object escalation : escalations) {
                Map escalationMap = (Map) escalation;
                Row row = new Row(pipelineTable);
                row.set("ITEMID", entityId);
                row.set("ESCALATIONID", escalationMap.get("id"));
                row.set("ESCALATIONTIME", escalationMap.get("escalationTime"));
                dataObject.addRow(row);
            }
        }
    }

    // Removes the escalations still waiting for the given entities.
    public void clearEscalationsInPipeleine(ArrayList<Long> entityIds, String module) throws Exception
    {
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        String pipelineTable = module + "SLAEscPipeline";
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(pipelineTable, "ITEMID"), entityIds.toArray(), QueryConstants.IN));
    }

    // Each id/name pair of the map as {"id":..,"name":..}.
    public void hashToJson(Map values, JSONArray jsonArray) throws Exception
    {
        Iterator keys = values.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            JSONObject item = new JSONObject();
            item.put("id", key);
            item.put("name", values.get(key));
            jsonArray.put(item);
        }
    }

    // The technicians chosen for each escalation, by the number of its parameter: <name>0 (first
    // response) .. <name>4 (the four resolution levels).
    public void getEscalationValues(HttpServletRequest request, String paramName, ArrayList<Vector> escalationList)
    {
        for (int level = 0; level <= 4; level++) {
            Vector values = new Vector();
            String[] selected = request.getParameterValues(paramName + level);
            if (selected != null) {
                // a level's list may come as one comma list, as the edit page reads it
                for (String value : selected) {
                    values.addAll(java.util.Arrays.asList(value.split(",")));
                }
            }
            escalationList.add(values);
        }
    }

    /**
     * The request changes an escalation makes (SLA_WOStates: priority, level, technician, group)
     * are kept as one JSON per level in actionValues, level 1 first.
     */
    public void addEscalationValues(int level, Object escalationId, JSONArray actionValues, DataObject slaDO) throws Exception
    {
        JSONObject values = actionValues.optJSONObject(level - 1);
        if (values == null || values.length() == 0) {
            return;
        }
        Row row = new Row("SLA_WOStates");
        row.set("ESCALATIONID", escalationId);
        setStateValues(row, values);
        slaDO.addRow(row);
    }

    public void updateEscalationValues(int level, Long escalationId, JSONArray actionValues, DataObject slaDO) throws Exception
    {
        Row row = slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));
        JSONObject values = actionValues.optJSONObject(level - 1);
        if (values == null || values.length() == 0) {
            slaDO.deleteRow(row);
            return;
        }
        setStateValues(row, values);
        slaDO.updateRow(row);
    }

    private void setStateValues(Row row, JSONObject values)
    {
        row.set("PRIORITYID", values.has("priority") ? values.optLong("priority") : null);
        row.set("LEVELID", values.has("level") ? values.optLong("level") : null);
        row.set("TECHNICIANID", values.has("technician") ? values.optLong("technician") : null);
        row.set("QUEUEID", values.has("group") ? values.optLong("group") : null);
    }

    // Puts the stored request changes of the escalation at its level of actionValues.
    public void getEscalationActionValues(int level, Long escalationId, JSONArray actionValues, DataObject slaDO) throws Exception
    {
        Row row = slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));
        JSONObject values = new JSONObject();
        if (row != null) {
            putIfSet(values, "priority", row.get("PRIORITYID"));
            putIfSet(values, "level", row.get("LEVELID"));
            putIfSet(values, "technician", row.get("TECHNICIANID"));
            putIfSet(values, "group", row.get("QUEUEID"));
        }
        actionValues.put(level - 1, values);
    }

    private void putIfSet(JSONObject values, String key, Object value)
    {
        if (value != null) {
            values.put(key, value);
        }
    }

    // The OLA of the SLA: the group set it applies to.
    public JSONObject getOLADetails(DataObject slaDO) throws Exception
    {
        JSONObject olaDetails = new JSONObject();
        Row olaRow = slaDO.getFirstRow("OLADefinition");
        if (olaRow != null) {
            for (Object column : olaRow.getColumns()) {
                Object value = olaRow.get((String) column);
                if (value != null) {
                    olaDetails.put(((String) column).toLowerCase(), value);
                }
            }
        }
        return olaDetails;
    }

    // Saves the OLA given on the SLA page into the SLA's DataObject (a new one or an update).
    public void handleOLADetails(JSONObject olaDetails, DataObject slaDO, Boolean isUpdate) throws Exception
    {
        Row olaRow = Boolean.TRUE.equals(isUpdate) && slaDO.containsTable("OLADefinition") ? slaDO.getFirstRow("OLADefinition") : null;
        boolean isNew = olaRow == null;
        if (isNew) {
            olaRow = new Row("OLADefinition");
            olaRow.set("SLAID", slaDO.getFirstValue("SLADefinition", "SLAID"));
        }
        Iterator keys = olaDetails.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!"slaid".equals(key)) {
                olaRow.set(key.toUpperCase(), olaDetails.get(key));
            }
        }
        if (isNew) {
            slaDO.addRow(olaRow);
        } else {
            slaDO.updateRow(olaRow);
        }
    }

    // Drops the OLAs set up for a group of the site (when the group goes).
    public void deleteFromOLA(String groupName, Long siteId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("OLADefinition", "GROUPSET"), groupName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("OLADefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(criteria);
    }

    public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("OLADefinition", "GROUPSET"), oldGroupName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("OLADefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        DataObject olaDO = DataAccessUtil.getInstance().get("OLADefinition", criteria);
        Iterator rows = olaDO.getRows("OLADefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("GROUPSET", newGroupName);
            olaDO.updateRow(row);
        }
        DataAccessUtil.getInstance().update(olaDO);
    }

    // A copy of the values with each occurrence of the text replaced.
    public Vector replaceLocalVec(Vector values, String find, String replace)
    {
        Vector replaced = new Vector();
        for (Object value : values) {
            replaced.add(value == null ? null : value.toString().replace(find, replace));
        }
        return replaced;
    }

    // The values joined with commas; a comma inside a value is escaped with a backslash.
    public String makeStringHandleComma(Vector values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(String.valueOf(values.get(i)).replace(",", "\\,"));
        }
        return sb.toString();
    }

    // The criteria text as shown: escaped commas are shown as plain commas.
    public String getAsOrVal(String value, boolean isCommaToBeHandled)
    {
        return isCommaToBeHandled ? value.replace("\\,", ",") : value;
    }
}
