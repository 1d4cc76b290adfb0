/*
 * Measures and projects work-order SLA time in operational time. It counts the milliseconds
 * between two instants that fall on working days and inside each day's open hours, and it finds
 * the instant by which a given number of operational minutes will have passed. getTimeSpentOnReq
 * passes the SLA's clock flags from getSLADetails to getOperationalHours. The escalation methods
 * turn their day/hour/minute settings into minutes for addOperationalMinutes, which calls
 * getOperationalHours in hour-long steps. The shared single instance keeps no other state, so the
 * calls need no order.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

public class WorkOrderTimerUtil {

    private static Logger logger = Logger.getLogger(WorkOrderTimerUtil.class.getName());


    private static WorkOrderTimerUtil instance = null;

    /**
     * Creates the one instance on first use; synchronized so two threads racing on the first call
     * do not each build one.
     */
    public static synchronized WorkOrderTimerUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderTimerUtil();
        }
        return instance;
    }

    /**
     * Passes table WorkOrder, column SLAID and key column WORKORDERID with woId to WorkOrderUtil,
     * and casts the value it returns to Long.
     */
    public Long getWorkOrderSlaID(Long woId) throws Exception {
        return (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "SLAID", woId, "WORKORDERID");
    }

    public boolean isWorkingDay(GregorianCalendar calendar, Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        return HdServiceDeskUtil.getInstance().isWorkingDay(calendar, siteId, is24x7, overRideHolidays, overRideWeekends);
    }

    // The milliseconds between the times that fall within the site's operational hours (all of
    // each working day for a 24x7 clock; weekends and holidays count when overridden).
    public Long getOperationalHours(Long startTime, Long endTime, Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        // Null bounds or an empty or reversed range count as no time; for example, start 5000 and
        // end 5000 give 0.
        if (startTime == null || endTime == null || endTime.longValue() <= startTime.longValue()) {
            return Long.valueOf(0);
        }
        long total = 0;
        // Starts from local midnight of the start day, so each loop pass covers one calendar day
        // up to the next midnight; the start time itself is clipped in later through from.
        GregorianCalendar day = (GregorianCalendar) Calendar.getInstance(Locale.US);
        day.setTimeInMillis(startTime.longValue());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Days are visited until the midnight reached is at or past the end time.
        while (day.getTimeInMillis() < endTime.longValue()) {
            long dayStart = day.getTimeInMillis();
            // Cloned so that advancing next does not move day, which is still passed to
            // isWorkingDay and to the operational-hour lookup.
            GregorianCalendar next = (GregorianCalendar) day.clone();
            next.add(Calendar.DATE, 1);
            if (isWorkingDay(day, siteId, is24x7, overRideHolidays, overRideWeekends)) {
                long open = dayStart;
                long close = next.getTimeInMillis();
                long breakTime = 0;
                // With a 24x7 clock the window stays the whole day; otherwise the site's opening
                // and closing times for that date replace it.
                if (!is24x7) {
                    HashMap dayDetails = OperationalHourUtil.getInstance().getDayOperationalHoursInMs(OperationalHourUtil.getInstance().getOperData(siteId), day);
                    open = ((Long) dayDetails.get("dayStartTime")).longValue();
                    // the day's closure time is its last operational millisecond
                    close = ((Long) dayDetails.get("dayClosureTime")).longValue() + 1;
                    if (Boolean.TRUE.equals(dayDetails.get("isBreakAvailable"))) {
                        // Only the part of the break inside the measured range is taken off; a
                        // break wholly outside the range gives a negative span, which is clamped
                        // to 0.
                        long breakStart = Math.max(((Long) dayDetails.get("breakStartTime")).longValue(), startTime.longValue());
                        long breakEnd = Math.min(((Long) dayDetails.get("breakEndTime")).longValue(), endTime.longValue());
                        breakTime = Math.max(0, breakEnd - breakStart);
                    }
                }
                // The day's window is clipped to the range; for example, hours 09:00 to 18:00 and
                // a range from 10:00 to 12:00 give 2 h, less any break overlap.
                long from = Math.max(open, startTime.longValue());
                long to = Math.min(close, endTime.longValue());
                if (to > from) {
                    total += to - from - breakTime;
                }
            }
            day = next;
        }
        return Long.valueOf(total);
    }

    // The SLA's clock settings: whether it runs all day (IS24HourSLA), on holidays and on weekends.
    public HashMap getSLADetails(Long slaId, Long siteId, String type, Object unused, boolean isServiceRequest) throws Exception {
        HashMap details = new HashMap();
        Row sla = DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL)).getFirstRow("SLADefinition");
        // When no SLA row is found, all three flags come out false.
        details.put("IS24HourSLA", Boolean.valueOf(sla != null && Boolean.TRUE.equals(sla.get("OVERRIDEOH"))));
        details.put("ISHolidayEnableSLA", Boolean.valueOf(sla != null && Boolean.TRUE.equals(sla.get("OVERRIDEHOLIDAYS"))));
        details.put("ISWeekendEnableSLA", Boolean.valueOf(sla != null && Boolean.TRUE.equals(sla.get("OVERRIDEWEEKENDS"))));
        return details;
    }

    // The time spent on the request between the two times, in the site's operational hours as
    // the request's SLA counts them.
    public Long getTimeSpentOnReq(Long fromTime, Long toTime, Long woId, Long siteId, Long slaId) throws Exception {
        // Without an SLA id the empty map makes every flag false.
        HashMap sla = slaId == null ? new HashMap() : getSLADetails(slaId, siteId, "SLA", null, false);
        return getOperationalHours(fromTime, toTime, siteId, Boolean.TRUE.equals(sla.get("IS24HourSLA")), Boolean.TRUE.equals(sla.get("ISHolidayEnableSLA")), Boolean.TRUE.equals(sla.get("ISWeekendEnableSLA")));
    }

    // The time the escalation falls due: the given time plus escAfterDays/Hrs/Mins of operational time.
    public Long getSLAEscalationNotificationTime(HashMap escalation, Long fromTime, Long siteId, boolean is24x7) throws Exception {
        // The delay is converted to minutes; for example, 1 day, 2 hours and 30 minutes give 1440
        // + 120 + 30 = 1590, and a missing value counts as 0.
        long after = value(escalation.get("escAfterDays")) * 24 * 60 + value(escalation.get("escAfterHrs")) * 60 + value(escalation.get("escAfterMins"));
        return addOperationalMinutes(fromTime.longValue(), after, siteId, is24x7);
    }

    // The time the first escalation of the group's unpicked request falls due.
    public Long getUnpickNotificationTime(DataObject escalateDO, Long queueCreatedTime, Long siteId) throws Exception {
        Iterator rows = escalateDO.getRows("QueueEscalation");
        // Starts at Long.MAX_VALUE so the smallest delay among the rows wins; with no rows it
        // stays there and is treated as 0 minutes, which returns the queue creation time itself.
        long after = Long.MAX_VALUE;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            after = Math.min(after, value(row.get("ESCAFTERDAYS")) * 24 * 60 + value(row.get("ESCAFTERHOURS")) * 60 + value(row.get("ESCAFTERMINUTES")));
        }
        return addOperationalMinutes(queueCreatedTime.longValue(), after == Long.MAX_VALUE ? 0 : after, siteId, false);
    }

    private static long value(Object number) {
        // Any Number is read as a long, so Integer and Long column values both work; null counts
        // as 0.
        return number == null ? 0 : ((Number) number).longValue();
    }

    // The time the minutes of operational time after the start end.
    private Long addOperationalMinutes(long start, long minutes, Long siteId, boolean is24x7) throws Exception {
        long remaining = minutes * 60000;
        long time = start;
        // Steps an hour at a time through the working hours.
        while (remaining > 0) {
            // Each step moves the clock by up to an hour of wall time but deducts only the
            // operational part of it, so closed hours pass without using up the budget. Holiday
            // and weekend overrides are always false here. For example, 90 minutes is 5,400,000
            // ms: a fully open first hour leaves 1,800,000, and a second step of 1,800,000 ends
            // the loop.
            long step = Math.min(remaining, 3600000);
            long spent = getOperationalHours(Long.valueOf(time), Long.valueOf(time + step), siteId, is24x7, false, false).longValue();
            remaining -= spent;
            time += step;
            // Stops after 366 days of wall time, so a site with no operational hours ends the
            // search; the time returned is then that cutoff.
            if (time - start > 366L * 24 * 3600000) {
                break;
            }
        }
        return Long.valueOf(time);
    }
}
