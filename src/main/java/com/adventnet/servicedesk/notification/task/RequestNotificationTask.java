package com.adventnet.servicedesk.notification.task;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs a request notification handed to the task engine (RequestNotificationTemplate) when the job
// scheduler is not running: the group notification QueueUtil queues (NOTIFY-FROM queueutil).
public class RequestNotificationTask implements Task {

    private static Logger logger = Logger.getLogger(RequestNotificationTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        HashMap os = taskContext.getUserObject();
        String notifyFrom = (String) os.get("NOTIFY-FROM");
        if ("queueutil".equals(notifyFrom)) {
            QueueUtil.getInstance().notifyQueueTechniciansSynchronous((Long) os.get("WOIDFINAL"), (String) os.get("NOTIFYFINAL"), (String) os.get("OPERATIONDETAILFINAL"));
        } else {
            logger.log(Level.INFO, "No request notification from {0}", notifyFrom);
        }
    }
}
