package com.adventnet.servicedesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on CleanupSchedule: releases in the trash for more than 30 days are deleted.
public class CleanupTask implements Task {

    private static Logger logger = Logger.getLogger(CleanupTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task Cleanup : {0}", taskContext.getScheduleName());
        ReleaseUtil.getInstance().cleanTrashedReleases();
    }
}
