package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskNotificationJobExecutorVariablesTest {

    // A task without a description still fills the variables after it (owner, creator) and "-" for it.
    @Test
    void taskWithoutDescriptionMailsItsOwnerWithTheOwnersName() throws Exception {
        MailServerOnLoopback.start();
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (88601, 'Task_Assign', 'Task', 'Task_Assign', TRUE, 'Task $TaskTitle for $Owner', 'Description: $TaskDescription, by $CreatedBy', 'E-Mail', 'OwnerID')");
        try {
            Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Key rotation 88600")));
            long requestId = request.json().getJSONObject("request").getLong("id");
            Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks",
                    new JSONObject().put("task", new JSONObject().put("title", "Rotate the keys 88600").put("owner", new JSONObject().put("id", 2))));
            assertEquals(201, task.status, task.body);
            MimeMessage mail = JobWait.mail("administrator@localhost", "Task Rotate the keys 88600 for administrator");
            assertEquals("Description: -, by administrator", mail.getContent().toString().trim());
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 88601");
        }
    }
}
