/*
 * Exercises task handling through the v3 API and the task pages: tasks are added under requests,
 * releases and projects or with no parent, then uploaded to, marked, triggered, closed, assigned,
 * reordered, edited and reminded. Most tests post a request first and build each later path from
 * the ids the server returns, checking answers in the JSON body and, where an effect is stored
 * rather than returned, counting history rows with TestRows. One test calls the API layer directly
 * on a signed-in thread, and one starts a loopback mail server and installs a reminder template
 * that it removes afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskHandlerTest {

    // A file uploaded to a task becomes an attachment listed under the task, written in its history.
    @Test
    void uploadedFileIsAnAttachmentOfTheTask() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector flickers")))
                .json().getJSONObject("request").getLong("id");
        long taskId = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Swap the cable")))
                .json().getJSONObject("task").getLong("id");
        // The file is posted as cable.txt with the given text; an upload answers 200, not the 201
        // of an add.
        Response uploaded = TestServer.upload("administrator", "requests/" + id + "/tasks/" + taskId + "/upload", "cable.txt", "HDMI 2m");
        assertEquals(200, uploaded.status, uploaded.body);
        Response listed = TestServer.api("administrator", "GET", "requests/" + id + "/tasks/" + taskId + "/attachments", null);
        assertEquals("cable.txt", listed.json().getJSONArray("attachments").getJSONObject(0).getString("name"), listed.body);
        // Exactly one ADD_TaskAttachment history row is expected, so an upload that writes two
        // rows fails.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM TaskDetailsHistory WHERE TASKID = ? AND OPERATION = 'ADD_TaskAttachment'", taskId));
        // the request's history of the task's add names each value it keeps
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME IS NULL", id));
    }

    @Test
    void requesterSeesTasksOnlyWhenTemplateAllows() throws Exception {
        // Requester id 3 is set on the request; the last check of this test reads the tasks as the
        // guest login.
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Set up new starter").put("requester", new JSONObject().put("id", 3))));
        long id = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks",
                new JSONObject().put("task", new JSONObject().put("title", "Order a laptop").put("owner", new JSONObject().put("id", 2))));
        assertEquals(201, task.status, task.body);

        assertEquals("Order a laptop", task.json().getJSONObject("task").getString("title"), task.body);

        long taskId = task.json().getJSONObject("task").getLong("id");
        Response list = TestServer.api("administrator", "GET", "requests/" + id + "/tasks", null);
        assertEquals(1, list.json().getJSONArray("tasks").length(), list.body);

        // the task is assigned, so marking it is refused
        Response mark = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + taskId + "/mark",
                new JSONObject().put("task", new JSONObject().put("marked_owner", new JSONObject().put("id", 2))));
        // Marking a task that already has owner 2 is refused with code 4001 and a fixed message,
        // checked word for word.
        JSONObject markMessage = mark.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, markMessage.getInt("status_code"), mark.body);
        assertEquals("The task cannot be marked to this technician.", markMessage.getString("message"), mark.body);

        // Close takes no body and answers with the task, now Closed.
        Response close = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + taskId + "/close", null);
        assertEquals(200, close.status, close.body);
        assertEquals("Closed", close.json().getJSONObject("task").getJSONObject("status").getString("name"), close.body);

        // the default template does not let requesters view its tasks
        Response denied = TestServer.api("guest", "GET", "requests/" + id + "/tasks", null);
        // The guest's refusal is read from the messages' status_code; the HTTP status is not
        // checked.
        assertEquals(4002, denied.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), denied.body);
    }

    @Test
    void triggerPromotesTheMarkedOwnerAndOrganizeTakesTheGivenOrder() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Office move 89510").put("requester", new JSONObject().put("id", 3))));
        long id = request.json().getJSONObject("request").getLong("id");
        String tasks = "requests/" + id + "/tasks";
        // A task posted with no status reads back as Open.
        JSONObject added = TestServer.api("administrator", "POST", tasks, new JSONObject().put("task", new JSONObject().put("title", "Pack"))).json().getJSONObject("task");
        assertEquals("Open", added.getJSONObject("status").getString("name"), added.toString());
        long first = added.getLong("id");
        long second = TestServer.api("administrator", "POST", tasks, new JSONObject().put("task", new JSONObject().put("title", "Unpack"))).json().getJSONObject("task").getLong("id");
        // a search of the request's tasks is kept with its link to the request, in the list and its count
        Response searched = TestServer.api("administrator", "GET", tasks, new JSONObject().put("list_info", new JSONObject().put("get_total_count", true).put("search_fields", new JSONObject().put("title", "Unpack"))));
        assertEquals(1, searched.json().getJSONObject("list_info").getInt("total_count"), searched.body);
        assertEquals(second, searched.json().getJSONArray("tasks").getJSONObject(0).getLong("id"), searched.body);
        // The first task has no owner, so this mark is accepted, unlike the mark on an assigned
        // task in the test above; the trigger below relies on it.
        TestServer.api("administrator", "PUT", tasks + "/" + first + "/mark", new JSONObject().put("task", new JSONObject().put("marked_owner", new JSONObject().put("id", 2))));

        // Trigger moves the marked owner into owner, clears marked_owner and sets a scheduled
        // start value.
        Response triggered = TestServer.api("administrator", "PUT", tasks + "/" + first + "/trigger", null);
        JSONObject task = triggered.json().getJSONObject("task");
        assertEquals(2, task.getJSONObject("owner").getLong("id"), triggered.body);
        assertEquals(true, task.isNull("marked_owner"), triggered.body);
        assertEquals(true, task.getJSONObject("scheduled_start_time").has("value"), triggered.body);

        // the order of some tasks only is refused: it would leave two tasks at one index
        Response part = TestServer.api("administrator", "PUT", tasks + "/organize?ids=" + first, null);
        assertEquals(4001, part.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), part.body);
        // With every task of the request listed, second then first, the indexes become 1 and 2 in
        // that order, so index counts from 1 in the order of the ids given.
        Response organized = TestServer.api("administrator", "PUT", tasks + "/organize?ids=" + second + "," + first, null);
        assertEquals(200, organized.status, organized.body);
        assertEquals(1, TestServer.api("administrator", "GET", tasks + "/" + second, null).json().getJSONObject("task").getInt("index"));
        assertEquals(2, TestServer.api("administrator", "GET", tasks + "/" + first, null).json().getJSONObject("task").getInt("index"));

        // Assign sets the owner directly, without the mark and trigger steps.
        Response assigned = TestServer.api("administrator", "PUT", tasks + "/" + second + "/assign", new JSONObject().put("task", new JSONObject().put("owner", new JSONObject().put("id", 2))));
        assertEquals(2, assigned.json().getJSONObject("task").getJSONObject("owner").getLong("id"), assigned.body);

        // organize is refused for project tasks
        Response project = TestServer.api("administrator", "PUT", "projects/1/tasks/organize?ids=" + first, null);
        assertEquals(4002, project.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), project.body);
    }

    // A task given a scheduled start and an estimated effort ends after that effort; an edit of the effort moves the end.
    @Test
    void scheduledEndFollowsTheEstimatedEffort() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Replace the UPS")))
                .json().getJSONObject("request").getLong("id");
        // A 2-hour effort adds 7200000 ms to the start: 1797200000000 + 7200000 = 1797207200000.
        JSONObject task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Swap batteries")
                .put("scheduled_start_time", new JSONObject().put("value", 1797200000000L)).put("estimated_effort", new JSONObject().put("hours", 2)))).json().getJSONObject("task");
        assertEquals(1797207200000L, task.getJSONObject("scheduled_end_time").getLong("value"), task.toString());
        // The edit sends only the effort; the end is recomputed from the kept start: 1797200000000
        // + 3 × 3600000 = 1797210800000.
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + task.getLong("id"),
                new JSONObject().put("task", new JSONObject().put("estimated_effort", new JSONObject().put("hours", 3))));
        assertEquals(1797210800000L, edited.json().getJSONObject("task").getJSONObject("scheduled_end_time").getLong("value"), edited.body);
    }

    // A task past its scheduled end is overdue; closed, it is complete and ended, as the task page's close leaves it.
    @Test
    void closedTaskIsCompleteAndALateOneOverdue() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Toner low")))
                .json().getJSONObject("request").getLong("id");
        // Only an end is given, and the test expects it to lie before the server's clock, so the
        // task is overdue as soon as it is added.
        JSONObject task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Order toner")
                .put("scheduled_end_time", new JSONObject().put("value", 1000000000000L)))).json().getJSONObject("task");
        assertTrue(task.getBoolean("overdue"), task.toString());
        // Closing sets percentage_completion to 100 and fills actual_end_time.
        Response closed = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + task.getLong("id") + "/close", null);
        assertEquals(100, closed.json().getJSONObject("task").getInt("percentage_completion"), closed.body);
        assertTrue(closed.json().getJSONObject("task").getJSONObject("actual_end_time").has("value"), closed.body);
    }

    // A release task is added in the stage given.
    @Test
    void releaseTaskIsAddedInTheStageGiven() throws Exception {
        long release = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Intranet 4.1")))
                .json().getJSONObject("release").getLong("id");
        // The test expects stage id 3 to read back with the name Implementation.
        Response task = TestServer.api("administrator", "POST", "releases/" + release + "/tasks",
                new JSONObject().put("task", new JSONObject().put("title", "Deploy to staging").put("stage", new JSONObject().put("id", 3))));
        assertEquals(201, task.status, task.body);
        assertEquals("Implementation", task.json().getJSONObject("task").getJSONObject("stage").getString("name"), task.body);
        // its edit (behind the release licence, none here) is on its own history
        long taskId = task.json().getJSONObject("task").getLong("id");
        // The direct call below runs outside an HTTP request, so the administrator is signed in on
        // this thread first; the finally clears the credentials and MDHThreadLocal so the login
        // does not carry over to later code on the thread.
        TestLogin.signIn("administrator");
        try {
            Entity entity = Entity.getByName("release");
            // Updates the release task by its id with only a new title, reached from the release's
            // tasks field.
            SDPAPIUtil.invokeAPICall("release_task", taskId, EntityOperation.UPDATE, new JSONObject().put("title", "Deploy to test"), new NavigationInfo(entity, release, entity.getFieldByName("tasks"), null), true, null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The edit must write one UPDATE_releasetask history row for this task.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM TaskDetailsHistory WHERE OPERATION = 'UPDATE_releasetask' AND TASKID = ?", taskId));
    }

    // A task added with no parent is a general task, read back and edited at /api/v3/tasks; a requester may not add one.
    @Test
    void generalTaskIsAddedReadAndEdited() throws Exception {
        // Posted to tasks with no request, release or project in the path.
        Response added = TestServer.api("administrator", "POST", "tasks", new JSONObject().put("task", new JSONObject().put("title", "Renew the domain")));
        assertEquals(201, added.status, added.body);
        long taskId = added.json().getJSONObject("task").getLong("id");
        Response read = TestServer.api("administrator", "GET", "tasks/" + taskId, null);
        assertEquals("general", read.json().getJSONObject("task").getString("associated_entity"), read.body);
        Response edited = TestServer.api("administrator", "PUT", "tasks/" + taskId, new JSONObject().put("task", new JSONObject().put("title", "Renew the domain for two years")));
        assertEquals("Renew the domain for two years", edited.json().getJSONObject("task").getString("title"), edited.body);
        Response listed = TestServer.api("administrator", "GET", "tasks", null);
        // The id may be written as a JSON string or as a number, so both forms are accepted in the
        // raw list body.
        assertTrue(listed.body.contains("\"id\":\"" + taskId + "\"") || listed.body.contains("\"id\":" + taskId), listed.body);
        Response refused = TestServer.api("guest", "POST", "tasks", new JSONObject().put("task", new JSONObject().put("title", "Mine")));
        // The guest's post is refused with code 4002 in the messages.
        assertEquals(4002, refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.body);
    }

    // A task's description (kept in TaskDescription) is edited with its title.
    @Test
    void titleAndDescriptionAreEdited() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge reader offline")))
                .json().getJSONObject("request").getLong("id");
        // A description is given at add time, so the edit below replaces an existing one.
        long taskId = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Reset reader").put("description", "Try a reset")))
                .json().getJSONObject("task").getLong("id");
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + taskId,
                new JSONObject().put("task", new JSONObject().put("title", "Replace reader").put("description", "The old one is dead").put("priority", new JSONObject().put("id", 4))));
        assertEquals(200, edited.status, edited.body);
        assertEquals("The old one is dead", edited.json().getJSONObject("task").getString("description"), edited.body);
        // Title, description and priority change in one PUT and must give exactly one
        // UPDATE_requesttask history row.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM TaskDetailsHistory WHERE OPERATION = 'UPDATE_requesttask' AND TASKID = ?", taskId));
        // the task page's history shows the edit, from its diff rows, the priority by its name
        Response history = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "ViewHistory", "TASKID", String.valueOf(taskId)));
        // The page must hold a historyorder marker with a bracketed number, the new title, and the
        // HTML-escaped priority label followed by a tab and High, which ties priority id 4 to the
        // name High.
        assertTrue(history.body.matches("(?s).*historyorder=\\[\\d+\\].*") && history.body.contains("Replace reader") && history.body.contains("Priority&lt;/span&gt;\tHigh"), history.body);
    }

    // A task added with a reminder is stored, and its owner is mailed the reminder, naming the task's
    // request, when it is due.
    @Test
    void ownerIsRemindedOfTheTask() throws Exception {
        // The mail server must be running before the task is posted, since the reminder falls due
        // within seconds.
        MailServerOnLoopback.start();
        // Inserts a reminder template with id 97020, sent by e-mail to the task's owner, whose
        // subject and body fill in $TaskTitle and $AssociatedID; the finally deletes the row by
        // that id whatever the outcome.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (97020, 'TaskReminder_Notify', 'Task', 'TaskReminder_Notify', TRUE, 'Reminder: $TaskTitle', 'The task $TaskTitle of request $AssociatedID is due.', 'E-Mail', 'OwnerID')");
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Quarterly backup test")))
                    .json().getJSONObject("request").getLong("id");
            // The start is 902 s from now and email_before is 900 s, so the reminder is due about
            // 2 s after the add: 902000 - 900000 = 2000 ms.
            Response task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Restore a backup 97020")
                    .put("owner", new JSONObject().put("id", 2)).put("scheduled_start_time", new JSONObject().put("value", System.currentTimeMillis() + 902000L)).put("email_before", 900000L)));
            assertEquals(201, task.status, task.body);
            // Waits for mail to the given address with the filled-in subject; the 97020 in the
            // title keeps this subject apart from other reminders.
            List<MimeMessage> mails = MailServerOnLoopback.awaitSentTo("administrator@localhost", "Reminder: Restore a backup 97020");
            assertEquals(1, mails.size());
            // The body is trimmed before the comparison, and $AssociatedID is expected to become
            // the request's id.
            assertEquals("The task Restore a backup 97020 of request " + id + " is due.", mails.get(0).getContent().toString().trim());
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97020");
        }
    }
}
