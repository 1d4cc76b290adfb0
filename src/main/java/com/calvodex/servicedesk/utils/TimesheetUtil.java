/*
 * Reads timesheet settings from the global configuration and derives the start dates offered for
 * timesheets. getAllowedStartDates anchors today at midnight on the first day of the current
 * period, then steps back one period at a time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Logger;

/**
 * Timesheet settings (Timesheet global configuration: is_enabled, period "weekly" / "monthly",
 * start_day 1 = Sunday ... 7 = Saturday).
 */
public class TimesheetUtil {

    private static Logger logger = Logger.getLogger(TimesheetUtil.class.getName());

    private static TimesheetUtil instance = null;

    public static synchronized TimesheetUtil getInstance() {
        if (instance == null) {
            instance = new TimesheetUtil();
        }
        return instance;
    }

    public String getTimesheetConfigValue(String name) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "Timesheet");
    }

    /** The days a timesheet may start on, for the last eight periods (dd/MM/yyyy), newest first. */
    public ArrayList getAllowedStartDates() throws Exception {
        ArrayList dates = new ArrayList();
        boolean monthly = "monthly".equalsIgnoreCase(getTimesheetConfigValue("period"));
        String startDay = getTimesheetConfigValue("start_day");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (monthly) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // With no start_day set, weeks begin on Monday; for example, on a Wednesday with
            // start_day 1 (Sunday), the loop steps back three days.
            int firstDay = startDay == null || startDay.trim().isEmpty() ? Calendar.MONDAY : Integer.parseInt(startDay.trim());
            while (cal.get(Calendar.DAY_OF_WEEK) != firstDay) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Eight entries: the current period first, then seven earlier ones, each one week or one
        // month further back.
        for (int i = 0; i < 8; i++) {
            dates.add(format.format(cal.getTime()));
            cal.add(monthly ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, -1);
        }
        return dates;
    }
}
