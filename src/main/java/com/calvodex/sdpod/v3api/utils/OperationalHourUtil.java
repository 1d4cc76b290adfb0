package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The operational hours of a site: its working days (OperationalHoursDef / DaysOfOperation, the
 * default site's when the site has none) and the hours of a working day (the whole day).
 */
public class OperationalHourUtil {

    private static Logger logger = Logger.getLogger(OperationalHourUtil.class.getName());

    private static final String[] DAY_NAMES = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static OperationalHourUtil instance = null;

    public static synchronized OperationalHourUtil getInstance() {
        if (instance == null) {
            instance = new OperationalHourUtil();
        }
        return instance;
    }

    /** Calendar day of week to the day name the operational details are keyed by. */
    public HashMap getDayVsCalendarDayMap() {
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < DAY_NAMES.length; i++) {
            map.put(Calendar.SUNDAY + i, DAY_NAMES[i]);
        }
        return map;
    }

    /**
     * The operational details of the site: for each day name whether it is worked (ISWORKING,
     * EXCLUDE_WEEKS), the day's hours, and is24X7 when every day is worked all day.
     */
    public static HashMap getOperData(Long siteId) throws Exception {
        HashMap<String, Object> details = new HashMap<String, Object>();
        DataObject defs = DataAccess.get("OperationalHoursDef", siteId == null ? null : new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteId, QueryConstants.EQUAL));
        if (!defs.containsTable("OperationalHoursDef") && siteId != null) {
            return getOperData(null);
        }
        Row def = defs.getFirstRow("OperationalHoursDef");
        boolean allWorking = true;
        boolean anyDays = false;
        if (def != null) {
            DataObject days = DataAccess.get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "OPERATIONALHOURSDEFID"), def.get("OPERATIONALHOURSDEFID"), QueryConstants.EQUAL));
            Iterator rows = days.getRows("DaysOfOperation");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object weekday = row.get("WEEKDAY");
                String dayName = weekday instanceof Number ? DAY_NAMES[(((Number) weekday).intValue() - 1 + 7) % 7] : String.valueOf(weekday).toUpperCase();
                HashMap<String, Object> day = new HashMap<String, Object>();
                boolean working = Boolean.TRUE.equals(row.get("ISWORKING"));
                day.put("ISWORKING", working);
                details.put(dayName, day);
                allWorking &= working;
                anyDays = true;
            }
        }
        for (String dayName : DAY_NAMES) {
            if (!details.containsKey(dayName)) {
                HashMap<String, Object> day = new HashMap<String, Object>();
                day.put("ISWORKING", !anyDays);
                details.put(dayName, day);
                allWorking &= !anyDays;
            }
        }
        details.put("is24X7", allWorking);
        details.put("startTimeHrs", "0");
        details.put("startTimeMins", "0");
        details.put("endTimeHrs", "24");
        details.put("endTimeMins", "0");
        return details;
    }

    public HashMap returnSiteCommonDetails(Object unused, Long siteId) throws Exception {
        return getOperData(siteId);
    }

    /** The hours of the day of the time, in the site's time zone, with the day's operational length. */
    public HashMap returnSiteCommonDetailsInMs(Object unused, Long siteId, long time, TimeZone timeZone, boolean isOverRideOH) throws Exception {
        Calendar cl = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        cl.setTimeInMillis(time);
        HashMap details = getDayOperationalHoursInMs(getOperData(siteId), cl);
        if (isOverRideOH) {
            details.put("dayOperationalTime", DAY_MS);
        }
        return details;
    }

    /** The day of the calendar: its start and closure time, the break, and its operational length. */
    public HashMap getDayOperationalHoursInMs(HashMap operData, Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        long startOffset = calculateTimeDifference(0L, 0L, toLong(operData.get("startTimeHrs")), toLong(operData.get("startTimeMins")));
        long length = calculateTimeDifference(toLong(operData.get("startTimeHrs")), toLong(operData.get("startTimeMins")), toLong(operData.get("endTimeHrs")), toLong(operData.get("endTimeMins")));
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("dayStartTime", start + startOffset);
        details.put("dayClosureTime", start + startOffset + length - 1);
        details.put("isBreakAvailable", Boolean.FALSE);
        details.put("breakStartTime", null);
        details.put("breakEndTime", null);
        details.put("dayOperationalTime", length);
        return details;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** Milliseconds from the first hour and minute to the second. */
    public Long calculateTimeDifference(Long startHrs, Long startMins, Long endHrs, Long endMins) {
        long start = (startHrs == null ? 0 : startHrs) * 3600000L + (startMins == null ? 0 : startMins) * 60000L;
        long end = (endHrs == null ? 0 : endHrs) * 3600000L + (endMins == null ? 0 : endMins) * 60000L;
        return end - start;
    }

    public boolean isTimeFallsInBreakHrs(Long givenTime, Long breakStartTime, Long breakEndTime) {
        return breakStartTime != null && breakEndTime != null && givenTime >= breakStartTime && givenTime < breakEndTime;
    }

    /** False when the calendar's week of the month is one of the weeks excluded. */
    public boolean isWorkingWeek(JSONArray excludeWeeks, Calendar calendar) {
        int week = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        for (int i = 0; i < excludeWeeks.length(); i++) {
            if (excludeWeeks.optInt(i, -1) == week) {
                return false;
            }
        }
        return true;
    }
}
