/*
 * Checks the scheduled data archive run end to end. It starts the loopback mail server, saves
 * default archive settings and enables DataArchiveSchedule. It then follows Schedule to Task_Input
 * to TaskEngine_Task to read the task class and expects DataArchiveTask. The test builds and runs
 * that class itself with the schedule's input. It then checks that the last archive time moved
 * past the start and that one completion entry was logged.
 */
package com.adventnet.servicedesk.archive.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DataArchiveTaskTest {

    @Test
    void scheduledArchiveRunsTheArchiving() throws Exception {
        MailServerOnLoopback.start();
        SDArchiveConfigUtil.getInstance().saveArchiveRuleAndSettings(new SDArchiveConfigForm());
        // first run tomorrow: a schedule starting now may also fire at once, beside the run below
        String tomorrow = new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        // Enabling creates the Schedule and Task_Input rows the lookup below reads.
        SDArchiveConfigUtil.getInstance().enableDataArchvieSchedule(tomorrow, 24L);
        try {
            // The schedule's task instance names the task class of DataArchiveTemplate.
            DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
                    DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "DataArchiveSchedule", 0)).getFirstValue("Schedule", "SCHEDULE_ID"), 0));
            String className = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), input.getFirstValue("Task_Input", "TASK_ID"), 0)).getFirstValue("TaskEngine_Task", "CLASS_NAME");
            assertEquals(DataArchiveTask.class.getName(), className);

            // Taken just before the run so the checks below count only this run's archive time and
            // log entry.
            long start = System.currentTimeMillis();
            ((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(new TaskContext("DataArchiveSchedule", input, null));

            assertTrue(Long.parseLong(SDArchiveConfigUtil.getInstance().getLastArchiveTime()) >= start);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ErrorLog WHERE SUBERRORMODULE = 'Data Deletion/Archiving' AND MESSAGE = 'Scheduled Data Archiving/Deletion completed.' AND OCCURREDTIME >= ?", start));
        } finally {
            // In finally, so the schedule is removed even when an assertion fails.
            SDArchiveConfigUtil.getInstance().disableDataArchvieSchedule();
        }
    }
}
