/*
 * Runs the task escalation template through ScheduledTask over request tasks that are an hour past
 * their scheduled end. The run marks such a task overdue either way. It marks the task escalated,
 * and mails its owner, only when the NotifyAssocEntity_TasksOverdue notification exists. A second
 * run sends no further mail. Each test starts the loopback mail capture first, and the
 * notification row is deleted afterwards.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskEscalationTaskTest {

    // An open request task owned by the administrator, an hour past its scheduled end and not yet marked.
    private static long lateTask(String title) throws Exception {
        // The task is attached to a new request, and its owner is user id 2.
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", title)));
        long requestId = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks",
                new JSONObject().put("task", new JSONObject().put("title", title).put("owner", new JSONObject().put("id", 2))));
        assertEquals(201, task.status, task.body);
        long taskId = task.json().getJSONObject("task").getLong("id");
        // The schedule is rewritten with SQL to start two hours ago and end one hour ago, with
        // status 1 and both flags FALSE, so the task is already late when the sweep runs.
        MailServerOnLoopback.update("UPDATE TaskDetails SET STATUSID = 1, SCHEDULEDSTARTTIME = ?, SCHEDULEDENDTIME = ?, ISOVERDUE = FALSE, ISESCALATED = FALSE WHERE TASKID = ?",
                System.currentTimeMillis() - 7200000L, System.currentTimeMillis() - 3600000L, taskId);
        return taskId;
    }

    private static long flagged(String flag, long taskId) throws Exception {
        // The flag is spliced into the SQL as a column name; callers pass only ISOVERDUE or
        // ISESCALATED.
        return MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE " + flag + " = TRUE AND TASKID = ?", taskId);
    }

    @Test
    void lateTaskIsMarkedOverdueButNotEscalatedWithoutEscalationNotice() throws Exception {
        MailServerOnLoopback.start();
        long taskId = lateTask("Swap the UPS battery 97010");

        ScheduledTask.run("TaskEscalationTemplate", "TaskEscalationSchedule");

        assertEquals(1, flagged("ISOVERDUE", taskId));
        // No notification content exists in this test, so the task is marked overdue but not
        // escalated.
        assertEquals(0, flagged("ISESCALATED", taskId));
    }

    @Test
    void lateTaskIsEscalatedOnceItsOwnerIsTold() throws Exception {
        MailServerOnLoopback.start();
        // The subject template fills $TaskTitle with the task's title, which is why the test looks
        // for "Task overdue: " followed by the title. EMAILPROPERTY OwnerID points the mail at the
        // task's owner.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (97011, 'NotifyAssocEntity_TasksOverdue', 'Task', 'NotifyAssocEntity_TasksOverdue', TRUE, 'Task overdue: $TaskTitle', 'The task $TaskTitle is overdue.', 'E-Mail', 'OwnerID')");
        try {
            long taskId = lateTask("Replace the cracked screen 97011");

            ScheduledTask.run("TaskEscalationTemplate", "TaskEscalationSchedule");

            assertEquals(1, flagged("ISESCALATED", taskId));
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Task overdue: Replace the cracked screen 97011").size());
            // Escalated once: the next run leaves it alone.
            ScheduledTask.run("TaskEscalationTemplate", "TaskEscalationSchedule");
            // Still one mail after the second run, so the task, once escalated, is not notified
            // again.
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Task overdue: Replace the cracked screen 97011").size());
        } finally {
            // The notification row is deleted even if an assertion failed, so other tests run
            // without it.
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97011");
        }
    }
}
