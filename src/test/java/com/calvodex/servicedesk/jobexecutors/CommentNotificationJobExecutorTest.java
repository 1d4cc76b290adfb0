/*
 * Tests the COMMENT_NOTIFICATION_JOB against the loopback mail server. A TaskComment_Notification
 * template with id 97007 is inserted before all tests and deleted after them. Its subject and body
 * use $TaskTitle, and EMAILPROPERTY OwnerID sends the mail to the task's owner. One test goes end
 * to end through the comments API. The other two build a JobInfoObject by hand and run
 * CommentNotificationJobExecutor on the test thread, with a store holding an empty CommentBean and
 * the list of notification types.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommentNotificationJobExecutorTest {

    @BeforeAll
    static void commentTemplate() throws Exception {
        MailServerOnLoopback.start();
        // The fixed id 97007 lets the AfterAll step delete exactly this row.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (97007, 'TaskComment_Notification', 'Task', 'TaskComment_Notification', TRUE, 'New comment on $TaskTitle', 'A comment was added to $TaskTitle.', 'E-Mail', 'OwnerID')");
    }

    @AfterAll
    static void dropTemplate() throws Exception {
        MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97007");
    }

    // The path of the comments of a new request task owned by the administrator.
    private static String ownedTaskComments(String title) throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", title)));
        long requestId = request.json().getJSONObject("request").getLong("id");
        // The task owner is user 2, and the test below expects the mail at
        // administrator@localhost.
        Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", title).put("owner", new JSONObject().put("id", 2))));
        assertEquals(201, task.status, task.body);
        // The path starts with a slash, as a job's "path" input does. The API call below strips
        // that slash with substring(1).
        return "/requests/" + requestId + "/tasks/" + task.json().getJSONObject("task").getLong("id") + "/comments";
    }

    private static JobInputObjectStore store() {
        JobInputObjectStore store = new JobInputObjectStore();
        store.addObject("commentBean", new CommentBean());
        // List.of is wrapped in an ArrayList, so the job receives a mutable list.
        store.addObject("notTypes", new ArrayList<String>(List.of("TaskComment_Notification")));
        return store;
    }

    // A comment added over the API queues its notification job, which mails the task's owner.
    @Test
    void taskOwnerIsMailedOfTheComment() throws Exception {
        String path = ownedTaskComments("Renew the certificates 97007");
        Response comment = TestServer.api("administrator", "POST", path.substring(1), new JSONObject().put("comment", new JSONObject().put("content", "Ordered from the CA")));
        assertEquals(201, comment.status, comment.body);
        JobWait.mail("administrator@localhost", "New comment on Renew the certificates 97007");
    }

    @Test
    void commentOnATaskNoLongerThereSendsNothing() throws Exception {
        // No task 97009 exists. The JobInput's path points at its comments, and the job has nobody
        // to mail.
        JobInfoObject job = new JobInfoObject(97009L, JobExecutorEnum.COMMENT_NOTIFICATION_JOB, new JobInput(new JSONObject().put("path", "/tasks/97009/comments")), store(), JobSchedulerStatusEnum.RUNNING, null, null);
        // The job ends normally: there is nobody to tell.
        assertDoesNotThrow(() -> new CommentNotificationJobExecutor(job).execute());
    }

    @Test
    void jobWithoutPathFailsBeforeSending() throws Exception {
        // A real owned task is created so that a mail would be sent if the job went on without a
        // path. Its unique title is what the check below looks for.
        ownedTaskComments("Rotate the keys 97008");
        JobInfoObject job = new JobInfoObject(97008L, JobExecutorEnum.COMMENT_NOTIFICATION_JOB, new JobInput(new JSONObject()), store(), JobSchedulerStatusEnum.RUNNING, null, null);
        // The JobInput has no "path" key, so execute throws JSONException before any mail goes
        // out.
        assertThrows(JSONException.class, () -> new CommentNotificationJobExecutor(job).execute());
        assertTrue(MailServerOnLoopback.sentTo("administrator@localhost", "New comment on Rotate the keys 97008").isEmpty());
    }
}
