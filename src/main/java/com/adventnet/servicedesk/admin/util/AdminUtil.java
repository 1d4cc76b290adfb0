/*
 * Lazily created singleton that reads and creates task engine schedules. getExistingSchedule
 * gathers a named task's Task_Input rows, and the Schedule and Periodic rows they point to, into
 * one data object. resumeTask uses that object to tell whether the task already runs periodically.
 * If it does not, resumeTask finds or creates a schedule named after the task and schedules the
 * task on it through the Scheduler.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminUtil {

    private static Logger logger = Logger.getLogger(AdminUtil.class.getName());


    private static AdminUtil instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AdminUtil getInstance() {
        if (instance == null) {
            instance = new AdminUtil();
        }
        return instance;
    }

    // The scheduled instances of the task template with their schedules (Task_Input, Schedule, Periodic).
    public DataObject getExistingSchedule(String taskName) throws Exception {
        DataObject scheduleDO = DataAccess.constructDataObject();
        Row task = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL)).getFirstRow("TaskEngine_Task");
        // An unknown task name gives an empty data object, not an error.
        if (task == null) {
            return scheduleDO;
        }
        DataObject inputDO = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), task.get("TASK_ID"), QueryConstants.EQUAL));
        scheduleDO.merge(inputDO);
        Iterator inputs = inputDO.getRows("Task_Input");
        while (inputs.hasNext()) {
            Object scheduleId = ((Row) inputs.next()).get("SCHEDULE_ID");
            // An input without a schedule adds only its Task_Input row.
            if (scheduleId != null) {
                scheduleDO.merge(DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
                scheduleDO.merge(DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
            }
        }
        return scheduleDO;
    }

    public Scheduler getScheduler() throws Exception {
        return Scheduler.getInstance();
    }

    // Schedules the task template XTemplate on the schedule XSchedule to run every period (in the
    // unit: Hours, Minutes ...) unless it is scheduled already.
    public void resumeTask(String taskName, Long period, String unit) throws Exception {
        // Any Periodic row among the task's schedules counts as already scheduled, so a later call
        // with a different period changes nothing.
        if (getExistingSchedule(taskName).containsTable("Periodic")) {
            logger.log(Level.FINE, "{0} is scheduled already", taskName);
            return;
        }
        // A trailing Template is dropped and Schedule is added, so DataArchiveTemplate becomes
        // DataArchiveSchedule; ReportTask becomes ReportTaskSchedule, because only an ending
        // Template is removed.
        String scheduleName = taskName.replaceFirst("Template$", "") + "Schedule";
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        // An existing schedule of that name is reused as it is, keeping its own period and unit
        // rather than the ones passed here.
        if (scheduleDO.isEmpty()) {
            Row schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", scheduleName);
            scheduleDO.addRow(schedule);
            Row periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            periodic.set("START_DATE", new Timestamp(System.currentTimeMillis()));
            periodic.set("TIME_PERIOD", period);
            // The unit is stored upper case, so Hours becomes HOURS.
            periodic.set("UNIT_OF_TIME", unit == null ? null : unit.toUpperCase());
            scheduleDO.addRow(periodic);
            DataAccess.add(scheduleDO);
        }
        DataObject taskInput = DataAccess.constructDataObject();
        taskInput.addRow(new Row("Task_Input"));
        getScheduler().scheduleTask(scheduleName, taskName, taskInput, 0, 0, -1, null);
    }
}
