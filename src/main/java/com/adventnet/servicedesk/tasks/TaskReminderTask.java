/*
 * Sends a task's reminder when the task's one-time schedule fires. The scheduled instance id leads
 * to the TaskDetailsReminder row and its TASKID. The task is then read through the v3 API and
 * passed as a bean to the project NotificationUtil, with TaskReminder_Notify as the only
 * notification type.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs once at a task's reminder time (TaskReminderUtils.scheduleEventOnce): the task linked to the
// scheduled instance (TaskDetailsReminder) is read, and the TaskReminder_Notify notification is sent.
public class TaskReminderTask implements Task {

    private static Logger logger = Logger.getLogger(TaskReminderTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task TaskReminder : {0}", taskContext.getScheduleName());
        // The instance id is read from the Task_Input table of the input the scheduler hands to
        // the task.
        Object instanceId = taskContext.getTaskInput().getFirstValue("Task_Input", "INSTANCE_ID");
        DataObject reminderDO = DataAccess.get("TaskDetailsReminder", new Criteria(Column.getColumn("TaskDetailsReminder", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        // With no row for the instance there is no task to remind about, so the run ends after an
        // info log.
        if (reminderDO.isEmpty()) {
            logger.log(Level.INFO, "No task for the reminder {0}", instanceId);
            return;
        }
        Long taskID = (Long) reminderDO.getFirstValue("TaskDetailsReminder", "TASKID");
        APIRequest request = SDPAPIUtil.invokeAPICall("task", taskID, EntityOperation.GET, null, null, true, null);
        // If the task cannot be read, no notification is sent and nothing is logged.
        if (SDPAPIUtil.isAPICallSuccessfull(request)) {
            NotificationUtil.getInstance().sendNotification((EntityBeanObject) request.er.getData(), null, new ArrayList<String>(Arrays.asList("TaskReminder_Notify")));
        }
    }
}
