/*
 * Inserts an enabled Task_Assign template and creates a request and a task owned by user 2 through
 * the REST API. It then checks the single resulting mail: its subject has $TaskTitle filled in,
 * and its body has both $TaskTitle and $AssociatedID filled in. The template row is deleted in
 * finally by its fixed id 97003.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskNotificationJobExecutorTest {

    // The task's times, given by value alone, are mailed with what follows them (the request).
    @Test
    void ownerOfANewTaskIsMailedByTheJob() throws Exception {
        MailServerOnLoopback.start();
        // With EMAILPROPERTY 'OwnerID', the mail goes to the task owner. $AssociatedID is expected
        // to render as the parent request's id.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (97003, 'Task_Assign', 'Task', 'Task_Assign', TRUE, 'Task assigned: $TaskTitle', 'The task $TaskTitle of request $AssociatedID is yours.', 'E-Mail', 'OwnerID')");
        try {
            Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "File server patching")));
            long requestId = request.json().getJSONObject("request").getLong("id");
            Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks",
                    new JSONObject().put("task", new JSONObject().put("title", "Patch the file server 97003").put("owner", new JSONObject().put("id", 2))
                            .put("scheduled_start_time", new JSONObject().put("value", System.currentTimeMillis() + 86400000L))));
            assertEquals(201, task.status, task.body);
            MimeMessage mail = JobWait.mail("administrator@localhost", "Task assigned: Patch the file server 97003");
            // trim removes whitespace around the content. The rest must match exactly, including
            // the request id filled in for $AssociatedID.
            assertEquals("The task Patch the file server 97003 of request " + requestId + " is yours.", mail.getContent().toString().trim());
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97003");
        }
    }
}
