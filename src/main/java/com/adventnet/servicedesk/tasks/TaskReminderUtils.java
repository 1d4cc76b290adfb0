package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.Calendar;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Date;
import java.util.logging.Logger;

public class TaskReminderUtils {

    private static Logger logger = Logger.getLogger(TaskReminderUtils.class.getName());


    private static TaskReminderUtils instance = null;

    public static synchronized TaskReminderUtils getInstance() {
        if (instance == null) {
            instance = new TaskReminderUtils();
        }
        return instance;
    }

    // Schedules the task reminder once, at the calendar's time, on a schedule of the name.
    public DataObject scheduleEventOnce(String scheduleName, Integer hours, Integer minutes, Calendar time) throws Exception {
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (scheduleDO.isEmpty()) {
            Row schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", scheduleName);
            scheduleDO.addRow(schedule);
            DataAccess.add(scheduleDO);
        }
        DataObject taskInput = DataAccess.constructDataObject();
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_TIME", new Timestamp(time.getTimeInMillis()));
        taskInput.addRow(input);
        return Scheduler.getInstance().scheduleTask(scheduleName, "TaskReminderTemplate", taskInput, 0, 0, -1, null);
    }

    // The task's reminders are dropped with their scheduled runs.
    public void deleteTaskReminder(Long taskId) throws Exception {
        Iterator rows = DataAccess.get("TaskDetailsReminder", new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, QueryConstants.EQUAL)).getRows("TaskDetailsReminder");
        while (rows.hasNext()) {
            Object instanceId = ((Row) rows.next()).get("INSTANCE_ID");
            if (instanceId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Long.valueOf(instanceId.toString()), QueryConstants.EQUAL));
            }
        }
        DataAccess.delete(new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, QueryConstants.EQUAL));
    }

    // The task (its row in the data object, added or updated by the caller) reminds its owner
    // the form's remind-before time (ms) ahead of its scheduled start: the reminder is scheduled
    // once and linked to the task (TaskDetailsReminder). Earlier reminders of the task go; no
    // reminder when the start, the lead time or the owner is missing, or the time has passed.
    public void addTaskReminder(TaskDetailsForm form, DataObject taskDO) throws Exception {
        Long taskId = form.getTaskID();
        if (taskId != null) {
            deleteTaskReminder(taskId);
        }
        Long start = form.getSchedStartTime();
        Long remindBefore = form.getRemindBefore();
        Long ownerId = form.getOwnerID();
        if (start == null || start.longValue() <= 0 || remindBefore == null || remindBefore.longValue() <= 0 || ownerId == null) {
            return;
        }
        long remindAt = start.longValue() - remindBefore.longValue();
        if (remindAt <= System.currentTimeMillis()) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(remindAt));
        String scheduleName = (taskId != null ? taskId.toString() : "new" + System.nanoTime()) + "_" + ownerId;
        DataObject scheduled = scheduleEventOnce(scheduleName, Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(cal.get(Calendar.MINUTE)), cal);
        Row input = scheduled == null ? null : scheduled.getFirstRow("Task_Input");
        if (input == null || input.get("INSTANCE_ID") == null) {
            return;
        }
        Row reminder = new Row("TaskDetailsReminder");
        Object taskKey = taskId != null ? taskId : (taskDO.containsTable("TaskDetails") ? taskDO.getFirstValue("TaskDetails", "TASKID") : null);
        if (taskKey == null) {
            return;
        }
        reminder.set("TASKID", taskKey);
        reminder.set("INSTANCE_ID", input.get("INSTANCE_ID"));
        taskDO.addRow(reminder);
    }
}
