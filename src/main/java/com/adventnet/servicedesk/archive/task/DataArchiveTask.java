package com.adventnet.servicedesk.archive.task;

import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on DataArchiveSchedule (set up from the archive settings): deletes and archives the requests
// the archive rules select.
public class DataArchiveTask implements Task {

    private static Logger logger = Logger.getLogger(DataArchiveTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task DataArchive : {0}", taskContext.getScheduleName());
        SDArchiveUtil.getInstance().runWorkOrderArchive();
    }
}
