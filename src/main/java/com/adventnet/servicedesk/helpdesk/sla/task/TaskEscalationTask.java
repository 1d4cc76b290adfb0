/*
 * Scheduled sweep over task rows in two passes. First, every task in the two overdue sets that
 * TaskUtils returns (plain tasks and request tasks) is flagged overdue. Then the two escalation
 * sets are read and escalated. Each pass walks the TaskDetails rows of a fetched data object and
 * handles each task in its own try block, so one failing task is logged and the rest still run.
 * Escalation needs at least one configured escalation notification type; with none, the second
 * pass changes nothing.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on TaskEscalationSchedule: pending tasks past their scheduled end are marked overdue, then
// escalated once.
public class TaskEscalationTask implements Task {

    private static Logger logger = Logger.getLogger(TaskEscalationTask.class.getName());

    /**
     * The four fetches run in statement order, so both escalation sets are read only after the
     * whole overdue pass of this run has finished.
     */
    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task TaskEscalation : {0}", taskContext.getScheduleName());
        TaskUtils taskUtils = TaskUtils.getInstance();
        markOverDue(taskUtils, taskUtils.getTaskEscalateOverDueDOB("ISOVERDUE"));
        markOverDue(taskUtils, taskUtils.getRequestTaskEscalateOverDueDOB("ISOVERDUE"));
        markEscalated(taskUtils, taskUtils.getTaskEscalateOverDueDOB("ISESCALATED"));
        markEscalated(taskUtils, taskUtils.getRequestTaskEscalateOverDueDOB("ISESCALATED"));
    }

    /**
     * Marks every TASKID in the data object's TaskDetails rows. An exception from one task is
     * logged at SEVERE and the loop moves on, while a failure reading the rows themselves
     * propagates to the caller.
     */
    private void markOverDue(TaskUtils taskUtils, DataObject taskDOB) throws Exception {
        Iterator rows = taskDOB.getRows("TaskDetails");
        while (rows.hasNext()) {
            Long taskID = (Long) ((Row) rows.next()).get("TASKID");
            try {
                taskUtils.markTaskAsOverDue(taskID);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Task " + taskID + " not marked overdue", e);
            }
        }
    }

    // As on a task's edit (TaskListener), a task escalates only when an escalation notification is
    // enabled: the notifications go out, then the task is marked escalated. The rows also hold tasks
    // escalated already that are not yet overdue: those are left alone.
    private void markEscalated(TaskUtils taskUtils, DataObject taskDOB) throws Exception {
        // Read once per call and shared by every row; these types decide both whether escalation
        // runs at all and which notifications are sent.
        ArrayList<String> notTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
        if (notTypes.isEmpty()) {
            return;
        }
        Iterator rows = taskDOB.getRows("TaskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long taskID = (Long) row.get("TASKID");
            // Boolean.TRUE.equals treats a null flag as not escalated, so only an explicit true
            // skips the row.
            if (Boolean.TRUE.equals(row.get("ISESCALATED"))) {
                continue;
            }
            try {
                APIRequest request = SDPAPIUtil.invokeAPICall("task", taskID, EntityOperation.GET, null, null, true, null);
                // Only the notification depends on the GET succeeding; the steps below mark the
                // task escalated even when the API call reports failure.
                if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                    NotificationUtil.getInstance().sendNotification((EntityBeanObject) request.er.getData(), null, notTypes);
                }
                // The form is built from freshly loaded details, so markTaskAsEscalated works on
                // the task's current stored state.
                DataObject taskDO = taskUtils.getTaskDetailsDO(taskID, false);
                TaskDetailsForm taskForm = taskUtils.getTaskDetails(taskID, taskDO, false);
                taskUtils.markTaskAsEscalated(taskForm);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Task " + taskID + " not escalated", e);
            }
        }
    }
}
