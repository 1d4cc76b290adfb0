/*
 * Formats a duration in milliseconds as "HH:mm:ss", treating null as zero.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.logging.Logger;

/**
 * Durations for reports: milliseconds as "HH:mm:ss".
 */
public class TimeFormat {

    private static Logger logger = Logger.getLogger(TimeFormat.class.getName());

    public static String format(Long millis) {
        if (millis == null) {
            return "00:00:00";
        }
        long seconds = millis.longValue() / 1000;
        // For example, 3,725,000 ms is 3725 s, which gives "01:02:05"; hours do not wrap at 24, so
        // 90,000,000 ms gives "25:00:00", and leftover milliseconds are dropped.
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
