package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A worklog (time entry) with start and end times and the time spent.
 */
public class WorklogBean extends EntityBeanObject {

    public Long getStartTimeValue() {
        return getDateTimeValue("start_time");
    }

    public Long getEndTimeValue() {
        return getDateTimeValue("end_time");
    }

    public Long getTimeSpentValue() {
        return getDateTimeValue("time_spent");
    }

    /**
     * The time spent as hours, minutes and seconds, e.g. 5430000 ms gives 1 h 30 min 30 s.
     */
    public JSONObject getTimeSpentJSON(Long timeSpent) {
        long millis = timeSpent == null ? 0L : timeSpent;
        long totalSeconds = millis / 1000;
        JSONObject timeSpentJSON = new JSONObject();
        timeSpentJSON.put("hours", String.valueOf(totalSeconds / 3600));
        timeSpentJSON.put("minutes", String.valueOf((totalSeconds % 3600) / 60));
        timeSpentJSON.put("seconds", String.valueOf(totalSeconds % 60));
        timeSpentJSON.put("value", String.valueOf(millis));
        return timeSpentJSON;
    }
}
