/*
 * Runs a stored schedule's task once, in the test's own thread, without waiting for the scheduler.
 * It finds the task by reading the Schedule, Task_Input and TaskEngine_Task rows for the schedule
 * name.
 */
package com.adventnet.servicedesk.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/** A schedule's run for the tests: the task the started program stored for it, run once now. */
public final class TestSchedules {

    private TestSchedules() {
    }

    public static void run(String scheduleName) throws Exception {
        // Starting the server first creates the schema and seed rows that the lookups below read.
        TestServer.port();
        Object scheduleId = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstValue("Schedule", "SCHEDULE_ID");
        DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
        // A schedule with no Task_Input row fails the test with the schedule's name, rather than a
        // null error further down.
        if (input.isEmpty()) {
            throw new AssertionError("Nothing is scheduled on " + scheduleName);
        }
        // The stored class is built with its no-argument constructor and run with the schedule
        // name and its input rows.
        String className = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), input.getFirstValue("Task_Input", "TASK_ID"), 0))
                .getFirstValue("TaskEngine_Task", "CLASS_NAME");
        ((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(new TaskContext(scheduleName, input, null));
    }
}
