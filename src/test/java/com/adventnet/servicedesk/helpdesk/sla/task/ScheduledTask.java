package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/** Runs a template's task as the task engine does: the class its TaskEngine_Task row names, on the schedule. */
final class ScheduledTask {

    private ScheduledTask() {
    }

    static void run(String templateName, String scheduleName) throws Exception {
        String className = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0)).getFirstValue("TaskEngine_Task", "CLASS_NAME");
        Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
        task.executeTask(new TaskContext(scheduleName, null, null));
    }
}
