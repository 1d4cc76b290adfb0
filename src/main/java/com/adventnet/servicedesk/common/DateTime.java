/*
 * Converts dates between text and epoch milliseconds in the JVM's default time zone, and finds the
 * bounds of named periods around today. dateInLong(String) accepts raw milliseconds or tries each
 * known format in turn through the strict two-argument form. determine_From_To_Times starts from
 * today's midnight and shifts Calendar copies to each bound. Nothing is shared but constants and
 * the logger.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dates as text and as milliseconds, and the bounds of the named periods (today, this week ...).
 */
public class DateTime {

    private static Logger logger = Logger.getLogger(DateTime.class.getName());

    // The format of dates the forms send when none is named.
    public static final String DEFAULT_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * Tried in this order, and the first strict parse wins; since parsing may stop before the end
     * of the text, "05/03/2024 10:30:45" matches the first format and loses its seconds.
     */
    private static final String[] KNOWN_FORMATS = {DEFAULT_FORMAT, "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MMM d, yyyy hh:mm a", "MMM d, yyyy"};

    // The milliseconds of a date in one of the known formats (or in milliseconds already).
    public static Long dateInLong(String date) {
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        date = date.trim();
        // Nine or more digits, with an optional minus, are taken as milliseconds already; a digit
        // string too long for a long throws NumberFormatException instead of returning null.
        if (date.matches("-?\\d{9,}")) {
            return Long.valueOf(date);
        }
        for (String format : KNOWN_FORMATS) {
            Long time = dateInLong(date, format);
            if (time != null) {
                return time;
            }
        }
        logger.log(Level.WARNING, "Date {0} is in no known format", date);
        return null;
    }

    public static Long dateInLong(String date, String format) {
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Strict: "31/02/2024" is rejected rather than rolled into March; a bad pattern throws
            // IllegalArgumentException, which is not caught here.
            sdf.setLenient(false);
            return sdf.parse(date.trim()).getTime();
        } catch (ParseException pe) {
            logger.log(Level.FINE, "{0} is not in the format {1}", new Object[]{date, format});
            return null;
        }
    }

    public static String longdateToString(Long time, String format) {
        if (time == null) {
            return null;
        }
        // Formats in the default time zone and locale.
        return new SimpleDateFormat(format).format(new Date(time));
    }

    // The start ("date1") and end ("date2") in milliseconds of the named period.
    public static Map determine_From_To_Times(String type) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        // "This Week" becomes "this_week"; null or an unknown name falls through to today.
        String period = type == null ? "" : type.toLowerCase().replace(" ", "_");
        if (period.equals("yesterday")) {
            from.add(Calendar.DATE, -1);
            to = (Calendar) from.clone();
            to.add(Calendar.DATE, 1);
        } else if (period.equals("this_week") || period.equals("thisweek")) {
            // The start of the week comes from the default locale's first day of the week.
            from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            to = (Calendar) from.clone();
            to.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (period.equals("last_week") || period.equals("lastweek")) {
            from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            to = (Calendar) from.clone();
            // The previous period ends where the current one starts: to keeps this week's start,
            // then from moves back one week.
            from.add(Calendar.WEEK_OF_YEAR, -1);
        } else if (period.equals("this_month") || period.equals("thismonth")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
        } else if (period.equals("last_month") || period.equals("lastmonth")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            to = (Calendar) from.clone();
            from.add(Calendar.MONTH, -1);
        } else if (period.equals("this_quarter") || period.equals("thisquarter")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            // Month index 7 gives (7/3)*3 = 6, so the quarter starts on day 1 of month index 6.
            from.set(Calendar.MONTH, (from.get(Calendar.MONTH) / 3) * 3);
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 3);
        } else if (period.equals("last_quarter") || period.equals("lastquarter")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            from.set(Calendar.MONTH, (from.get(Calendar.MONTH) / 3) * 3);
            to = (Calendar) from.clone();
            from.add(Calendar.MONTH, -3);
        } else if (period.equals("this_year") || period.equals("thisyear")) {
            from.set(Calendar.DAY_OF_YEAR, 1);
            to = (Calendar) from.clone();
            to.add(Calendar.YEAR, 1);
        } else if (period.equals("last_year") || period.equals("lastyear")) {
            from.set(Calendar.DAY_OF_YEAR, 1);
            to = (Calendar) from.clone();
            from.add(Calendar.YEAR, -1);
        } else if (period.equals("last_7_days")) {
            to.add(Calendar.DATE, 1);
            // Seven days including today: from six days back to the end of today.
            from.add(Calendar.DATE, -6);
        } else if (period.equals("last_30_days")) {
            to.add(Calendar.DATE, 1);
            from.add(Calendar.DATE, -29);
        } else {
            // today, and any period not named above
            to.add(Calendar.DATE, 1);
        }
        Map times = new HashMap();
        times.put("date1", Long.valueOf(from.getTimeInMillis()));
        // One millisecond less, so date2 is the last instant inside the period (23:59:59.999 for
        // today) and ranges can be checked inclusively.
        times.put("date2", Long.valueOf(to.getTimeInMillis() - 1));
        return times;
    }
}
