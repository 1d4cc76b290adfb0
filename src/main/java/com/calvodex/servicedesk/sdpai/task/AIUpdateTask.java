package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on AIUpdateSchedule and AIDailyUpdateSchedule: the schedule decides the update
// (AIUtil.handleDailyUpdate); the daily one first records yesterday's accuracy.
public class AIUpdateTask implements Task {

    private static Logger logger = Logger.getLogger(AIUpdateTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task AIUpdate : {0}", taskContext.getScheduleName());
        if ("AIDailyUpdateSchedule".equals(taskContext.getScheduleName())) {
            AIUtil.handleDailyAccuracy();
        }
        AIUtil.handleDailyUpdate((Long) taskContext.getTaskInput().getFirstValue("Task_Input", "SCHEDULE_ID"));
    }
}
