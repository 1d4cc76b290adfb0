package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on TimerSchedule: the timer stages now due are queued as timer jobs.
public class TimerScheduleTask implements Task {

    private static Logger logger = Logger.getLogger(TimerScheduleTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.FINE, "executing task TimerSchedule : {0}", taskContext.getScheduleName());
        TimerActionJobExecutor.executeScheduledTimers();
    }
}
