// Stand-in for the outside task engine: runs Task classes in-process, once or on the period of their schedule.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static Logger logger = Logger.getLogger(Scheduler.class.getName());

    private static Scheduler scheduler = null;

    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TaskEngine");
        thread.setDaemon(true);
        return thread;
    });

    // Running periodic schedules by schedule name; a schedule scheduled again replaces the old one.
    private Map<String, ScheduledFuture> schedules = new ConcurrentHashMap<String, ScheduledFuture>();

    public static synchronized Scheduler getInstance() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    public void executeAsynchronously(String className, long delay, DataObject taskInput, String scheduleName, int retries, HashMap userObject) {
        executeAsynchronously(className, delay, taskInput, scheduleName, retries, userObject, null);
    }

    // Runs the task once after delay milliseconds; a failed run is tried again up to retries times.
    public void executeAsynchronously(String className, long delay, DataObject taskInput, String scheduleName, int retries, HashMap userObject, String threadPool) {
        if (className == null) {
            // A template with no task class stored (its lookup has warned already): nothing to run.
            return;
        }
        TaskContext context = new TaskContext(scheduleName, taskInput, userObject);
        executor.schedule(() -> runTask(className, context, Math.max(retries, 0), 0), Math.max(delay, 0), TimeUnit.MILLISECONDS);
    }

    // Schedules the task named in TaskEngine_Task on the schedule named in Schedule: on its Periodic
    // period (TIME_PERIOD in UNIT_OF_TIME, hours by default; a week is 7 days, a month a calendar
    // month) from START_DATE, else once at the Task_Input SCHEDULE_TIME, else now. The Task_Input
    // row is stored with its task and schedule ids.
    public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int retryInterval, int transactionTime, String threadPool) throws Exception {
        DataObject taskDO = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0));
        if (taskDO.isEmpty()) {
            throw new Exception("No task named " + taskName);
        }
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        if (scheduleDO.isEmpty()) {
            throw new Exception("No schedule named " + scheduleName);
        }
        Row taskRow = taskDO.getFirstRow("TaskEngine_Task");
        Row inputRow = taskInput.getFirstRow("Task_Input");
        inputRow.set("TASK_ID", taskRow.get("TASK_ID"));
        inputRow.set("SCHEDULE_ID", scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID"));
        if (inputRow.get("EXECUTION_START_TIME") == null) {
            inputRow.set("EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
        }
        taskInput = DataAccess.add(taskInput);
        schedule(scheduleDO.getFirstRow("Schedule"), (String) taskRow.get("CLASS_NAME"), taskInput, retryCount, retryInterval);
        return taskInput;
    }

    // At start-up, schedules again every task stored in Task_Input, save those disabled (ADMIN_STATUS 4).
    public void start() throws Exception {
        DataObject inputDO = DataAccess.get("Task_Input", (Criteria) null);
        Iterator it = inputDO.getRows("Task_Input");
        while (it.hasNext()) {
            Row inputRow = (Row) it.next();
            if (isDisabled(inputRow)) {
                continue;
            }
            DataObject taskDO = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), inputRow.get("TASK_ID"), 0));
            DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), inputRow.get("SCHEDULE_ID"), 0));
            if (taskDO.isEmpty() || scheduleDO.isEmpty()) {
                continue;
            }
            DataObject taskInput = DataAccess.constructDataObject();
            taskInput.addRow(inputRow);
            schedule(scheduleDO.getFirstRow("Schedule"), (String) taskDO.getFirstValue("TaskEngine_Task", "CLASS_NAME"), taskInput, 0, 0);
        }
    }

    // Enables (3) or disables (4) a scheduled task instance: the status is stored on its Task_Input
    // row, and its scheduled run is stopped, or scheduled again.
    public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception {
        DataObject inputDO = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0));
        if (inputDO.isEmpty()) {
            logger.log(Level.WARNING, "No task instance {0}", instanceId);
            return;
        }
        Row inputRow = inputDO.getFirstRow("Task_Input");
        inputRow.set("ADMIN_STATUS", Integer.valueOf(adminStatus));
        inputDO.updateRow(inputRow);
        DataAccess.update(inputDO);
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), inputRow.get("SCHEDULE_ID"), 0));
        if (scheduleDO.isEmpty()) {
            return;
        }
        Row scheduleRow = scheduleDO.getFirstRow("Schedule");
        if (isDisabled(inputRow)) {
            ScheduledFuture old = schedules.remove((String) scheduleRow.get("SCHEDULE_NAME"));
            if (old != null) {
                old.cancel(false);
            }
            logger.log(Level.INFO, "Task instance {0} disabled", instanceId);
            return;
        }
        DataObject taskDO = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), inputRow.get("TASK_ID"), 0));
        if (!taskDO.isEmpty()) {
            schedule(scheduleRow, (String) taskDO.getFirstValue("TaskEngine_Task", "CLASS_NAME"), inputDO, 0, 0);
        }
    }

    private static boolean isDisabled(Row inputRow) {
        Object adminStatus = inputRow.get("ADMIN_STATUS");
        return adminStatus instanceof Number && ((Number) adminStatus).intValue() == 4;
    }

    private synchronized void schedule(Row scheduleRow, String className, DataObject taskInput, int retryCount, long retryInterval) throws Exception {
        String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");
        Object scheduleId = scheduleRow.get("SCHEDULE_ID");
        long now = System.currentTimeMillis();
        long start = now;
        Object scheduleTime = taskInput.getFirstRow("Task_Input").get("SCHEDULE_TIME");
        if (scheduleTime instanceof Date) {
            start = ((Date) scheduleTime).getTime();
        }
        long period = 0;
        int months = 0;
        DataObject periodicDO = DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
        if (!periodicDO.isEmpty()) {
            Row periodicRow = periodicDO.getFirstRow("Periodic");
            Number timePeriod = (Number) periodicRow.get("TIME_PERIOD");
            if (timePeriod != null && timePeriod.longValue() > 0) {
                String unit = (String) periodicRow.get("UNIT_OF_TIME");
                if (unit != null && unit.trim().toUpperCase().startsWith("MONTH")) {
                    months = timePeriod.intValue();
                } else {
                    period = toMillis(timePeriod.longValue(), unit);
                }
            }
            if (periodicRow.get("START_DATE") instanceof Date) {
                start = ((Date) periodicRow.get("START_DATE")).getTime();
            }
        }
        if (period > 0) {
            while (start < now) {
                start += period;
            }
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(start);
        int run = 0;
        while (months > 0 && start < now) {
            Calendar next = (Calendar) startDate.clone();
            next.add(Calendar.MONTH, ++run * months);
            start = next.getTimeInMillis();
        }
        TaskContext context = new TaskContext(scheduleName, taskInput, null);
        int retries = Math.max(retryCount, 0);
        ScheduledFuture future;
        if (period > 0) {
            future = executor.scheduleAtFixedRate(() -> runTask(className, context, retries, retryInterval), start - now, period, TimeUnit.MILLISECONDS);
        } else if (months > 0) {
            future = scheduleMonths(scheduleName, startDate, months, run, () -> runTask(className, context, retries, retryInterval));
        } else {
            future = executor.schedule(() -> runTask(className, context, retries, retryInterval), Math.max(start - now, 0), TimeUnit.MILLISECONDS);
        }
        ScheduledFuture old = schedules.put(scheduleName, future);
        if (old != null) {
            old.cancel(false);
        }
        logger.log(Level.INFO, "Scheduled {0} on {1}: first run at {2}, period {3} ms, {4} months", new Object[]{className, scheduleName, new Date(start), period, months});
    }

    // A period in months has no fixed length: runs are scheduled one at a time, each run-th period of
    // months from the start date, and a run schedules the next while it is its schedule's current run
    // (not replaced or disabled since). schedule() and the hand-over hold the lock on this Scheduler,
    // so a first run due at once hands over only once schedule() has stored it.
    private ScheduledFuture scheduleMonths(String scheduleName, Calendar startDate, int months, int run, Runnable task) {
        Calendar next = (Calendar) startDate.clone();
        next.add(Calendar.MONTH, run * months);
        ScheduledFuture[] current = new ScheduledFuture[1];
        current[0] = executor.schedule(() -> {
            task.run();
            synchronized (this) {
                ScheduledFuture following = scheduleMonths(scheduleName, startDate, months, run + 1, task);
                if (!schedules.replace(scheduleName, current[0], following)) {
                    following.cancel(false);
                }
            }
        }, Math.max(next.getTimeInMillis() - System.currentTimeMillis(), 0), TimeUnit.MILLISECONDS);
        return current[0];
    }

    private static long toMillis(long timePeriod, String unit) {
        TimeUnit timeUnit = TimeUnit.HOURS;
        if (unit != null) {
            String name = unit.trim().toUpperCase();
            if (name.startsWith("WEEK")) {
                return TimeUnit.DAYS.toMillis(7 * timePeriod);
            }
            timeUnit = TimeUnit.valueOf(name.endsWith("S") ? name : name + "S");
        }
        return timeUnit.toMillis(timePeriod);
    }

    // A stored task instance keeps in EXECUTION_START_TIME when its last finished run started (when it
    // was scheduled, before its first run). An instance whose Task_Input row is deleted runs no more.
    private void runTask(String className, TaskContext context, int retries, long retryInterval) {
        Timestamp started = new Timestamp(System.currentTimeMillis());
        try {
            Row inputRow = context.getTaskInput() == null ? null : context.getTaskInput().getFirstRow("Task_Input");
            DataObject inputDO = inputRow == null || inputRow.get("INSTANCE_ID") == null ? null : DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), inputRow.get("INSTANCE_ID"), 0));
            if (inputDO != null && inputDO.isEmpty()) {
                logger.log(Level.INFO, "Task instance {0} deleted: {1} not run", new Object[]{inputRow.get("INSTANCE_ID"), className});
                return;
            }
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(context);
            if (inputDO != null) {
                inputDO.set("Task_Input", "EXECUTION_START_TIME", started);
                DataAccess.update(inputDO);
                inputRow.set("EXECUTION_START_TIME", started);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Task " + className + " failed", t);
            if (retries > 0) {
                executor.schedule(() -> runTask(className, context, retries - 1, retryInterval), retryInterval, TimeUnit.MILLISECONDS);
            }
        }
    }
}
