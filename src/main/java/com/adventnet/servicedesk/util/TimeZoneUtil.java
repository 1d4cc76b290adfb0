package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calendars and times in a user's time zone.
 */
public class TimeZoneUtil {

    private static Logger logger = Logger.getLogger(TimeZoneUtil.class.getName());

    private static TimeZoneUtil instance = null;

    public static synchronized TimeZoneUtil getInstance() {
        if (instance == null) {
            instance = new TimeZoneUtil();
        }
        return instance;
    }

    // A calendar in the user's time zone (the server's when the user chose none).
    public static Calendar getCalendarPersonalized(Locale locale, Long userId) {
        TimeZone zone = TimeZone.getDefault();
        try {
            zone = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Time zone of user " + userId + " not read", e);
        }
        return Calendar.getInstance(zone, locale);
    }

    // The current time: milliseconds are the same in every zone.
    public Long getCurrentTimeInISTMillis() {
        return Long.valueOf(Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).getTimeInMillis());
    }
}
