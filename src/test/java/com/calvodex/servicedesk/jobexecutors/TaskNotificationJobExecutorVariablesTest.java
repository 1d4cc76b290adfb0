/*
 * Checks how Task_Assign mail variables are filled. The first test adds a task without a
 * description and expects "-" in its place, with the owner and creator names still filled in. The
 * second builds a request template whose task template names the subject as a request property. It
 * creates a request from that template, assigns the generated task to user 2, and expects the
 * request's subject in $ParentProperties. Each test deletes its template row, 88601 or 88611, in
 * finally.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskNotificationJobExecutorVariablesTest {

    // A task without a description still fills the variables after it (owner, creator) and "-" for it.
    @Test
    void taskWithoutDescriptionMailsItsOwnerWithTheOwnersName() throws Exception {
        MailServerOnLoopback.start();
        // $TaskDescription comes before $CreatedBy in the body, so an empty description must not
        // stop the later variable from being filled.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (88601, 'Task_Assign', 'Task', 'Task_Assign', TRUE, 'Task $TaskTitle for $Owner', 'Description: $TaskDescription, by $CreatedBy', 'E-Mail', 'OwnerID')");
        try {
            Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Key rotation 88600")));
            long requestId = request.json().getJSONObject("request").getLong("id");
            Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks",
                    new JSONObject().put("task", new JSONObject().put("title", "Rotate the keys 88600").put("owner", new JSONObject().put("id", 2))));
            assertEquals(201, task.status, task.body);
            MimeMessage mail = JobWait.mail("administrator@localhost", "Task Rotate the keys 88600 for administrator");
            // The missing description renders as "-", and both $Owner and $CreatedBy resolve to
            // administrator.
            assertEquals("Description: -, by administrator", mail.getContent().toString().trim());
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 88601");
        }
    }

    // A task from a request template carries the request fields its template task names.
    @Test
    void taskFromATemplateMailsTheParentRequestsProperties() throws Exception {
        MailServerOnLoopback.start();
        // The value TestRows.add returns is used as the TEMPLATEID of the new request template,
        // and later as the template of the new request.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Badge request 88610", "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        long taskTemplate = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Print the badge 88610", "ENTITY", "request", "STATUSID", 1L);
        // The mapping links the request template to the task template at index 1. HASPROPERTIES is
        // true, so the PUT below can attach request properties.
        long mapping = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", template, "TEMPLATEID", taskTemplate, "TASKINDEX", 1L, "HASPROPERTIES", true);
        // Only the system field subject is named, and no UDF fields, so $ParentProperties should
        // carry the request's subject.
        JSONObject properties = new JSONObject().put("system_fields", new JSONArray().put(new JSONObject().put("name", "subject"))).put("udf_fields", new JSONArray());
        // The properties must be saved (200) before the request is created from the template.
        Response set = TestServer.api("administrator", "PUT", "request_task_templates/" + mapping, new JSONObject().put("request_task_template", new JSONObject().put("request_properties", properties)));
        assertEquals(200, set.status, set.body);
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (88611, 'Task_Assign', 'Task', 'Task_Assign', TRUE, 'Task $TaskTitle for $Owner', 'Request: $ParentProperties', 'E-Mail', 'OwnerID')");
        try {
            Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge reader broken 88610").put("template", new JSONObject().put("id", template))));
            long requestId = request.json().getJSONObject("request").getLong("id");
            // The template maps a single task, so the first task of the request is the one built
            // from "Print the badge 88610".
            long taskId = TestServer.api("administrator", "GET", "requests/" + requestId + "/tasks", null).json().getJSONArray("tasks").getJSONObject(0).getLong("id");
            // Assigning owner 2 here is what triggers the Task_Assign mail awaited below.
            Response assigned = TestServer.api("administrator", "PUT", "requests/" + requestId + "/tasks/" + taskId, new JSONObject().put("task", new JSONObject().put("owner", new JSONObject().put("id", 2))));
            assertEquals(200, assigned.status, assigned.body);
            MimeMessage mail = JobWait.mail("administrator@localhost", "Task Print the badge 88610 for administrator");
            // The request's own subject, not the template name, must appear in the mail body.
            assertTrue(mail.getContent().toString().contains("Badge reader broken 88610"), mail.getContent().toString());
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 88611");
        }
    }
}
