/*
 * Replaces or removes the single schedule that runs the archive task. scheduleDataArchiveTask
 * first removes any existing DataArchiveSchedule. It then adds a new Schedule with a Periodic row
 * in hours from the parsed start, and asks the Scheduler to run DataArchiveTemplate on it.
 * suspendDataArchiveTask performs only the removal.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

public class SDArchiveScheduler {

    private static Logger logger = Logger.getLogger(SDArchiveScheduler.class.getName());

    /**
     * These names follow AdminUtil.resumeTask's rule, which turns DataArchiveTemplate into this
     * same schedule name.
     */
    private static final String SCHEDULE_NAME = "DataArchiveSchedule";
    private static final String TASK_NAME = "DataArchiveTemplate";

    // Runs the archiving every interval (hours) from the start date ("dd MMM yyyy[ HH:mm]").
    public static void scheduleDataArchiveTask(String startDate, Long intervalInHours) throws Exception {
        // Suspending first keeps a single schedule of this name instead of adding another on each
        // save.
        suspendDataArchiveTask();
        // With no start date, the first run counts from now.
        long start = System.currentTimeMillis();
        if (startDate != null && startDate.trim().length() > 0) {
            // The date-only pattern is 11 characters long, so longer text is taken to include a
            // time, and a date alone starts at midnight. Text that does not fit throws
            // ParseException after the old schedule is already deleted and before a new one is
            // added.
            String format = startDate.trim().length() > 11 ? "dd MMM yyyy HH:mm" : "dd MMM yyyy";
            start = new SimpleDateFormat(format).parse(startDate.trim()).getTime();
        }
        DataObject scheduleDO = DataAccess.constructDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", SCHEDULE_NAME);
        scheduleDO.addRow(schedule);
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("START_DATE", new Timestamp(start));
        periodic.set("TIME_PERIOD", intervalInHours);
        periodic.set("UNIT_OF_TIME", "HOURS");
        scheduleDO.addRow(periodic);
        DataAccess.add(scheduleDO);
        DataObject taskInput = DataAccess.constructDataObject();
        taskInput.addRow(new Row("Task_Input"));
        AdminUtil.getInstance().getScheduler().scheduleTask(SCHEDULE_NAME, TASK_NAME, taskInput, 0, 0, -1, null);
    }

    // Stops the archiving: its schedule and scheduled runs go.
    public static void suspendDataArchiveTask() throws Exception {
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE_NAME, QueryConstants.EQUAL));
        Object scheduleId = scheduleDO.isEmpty() ? null : scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
        // If no schedule has this name, nothing is deleted.
        if (scheduleId != null) {
            DataAccess.delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        }
    }
}
