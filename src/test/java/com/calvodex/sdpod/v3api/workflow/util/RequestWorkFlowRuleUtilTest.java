/*
 * Checks request workflow behaviour through the job scheduler and the v3 API. An old
 * external-action job left in the queue still runs the customer's action class on the request, and
 * a trigger's notification set to run in schedule is mailed by its job before it appears in the
 * request's history. Two permission checks show that the service dollar variables need the service
 * catalog and that request notification templates need help desk configuration, each refusing a
 * requester with 4002. RecordingAction hands what the job passed it to the test through a static
 * queue.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestWorkFlowRuleUtilTest {

    /** A customer's action class of an old external-action job. */
    public static class RecordingAction implements ActionInterface {
        /**
         * The queue holds one entry: a single run is expected, and add throws
         * IllegalStateException if a second arrives while the first is unread.
         */
        static final BlockingQueue<JSONObject> seen = new ArrayBlockingQueue<>(1);

        public JSONObject execute(ExecutorData data) {
            // Passes the job's data JSON to the waiting test and answers success.
            seen.add(data.getDataJSON());
            return new JSONObject().put("result", "success");
        }
    }

    @Test
    void oldExternalActionJobRunsTheActionOnTheRequest() throws Exception {
        JSONObject request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner offline"))).json().getJSONObject("request");
        long woId = request.getLong("id");
        // The job input names the request module and id, the action class to load, and the request
        // JSON as its data, which the action receives.
        JSONObject jobInput = new JSONObject().put("EXECUTOR_MODULE", "request").put("ENTITY_ID", woId).put("executorClass", RecordingAction.class.getName())
                .put("EXECUTORTYPE", "java").put("OPERATION_TYPE", "update").put("data", request);

        // replayed as the job scheduler runs an old job left in its queue
        JobQueue.addOneTimeJobToQueue(new JobInput(jobInput), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);

        // The job runs apart from the test, so the test waits up to 15 seconds; poll gives null on
        // timeout, which fails the next assertion.
        JSONObject seen = RecordingAction.seen.poll(15, TimeUnit.SECONDS);
        assertNotNull(seen, "the action class did not run");
        assertEquals("Scanner offline", seen.getString("subject"));
    }

    // A trigger's notification to be sent in schedule is mailed by its job, and only then is it in the request's history.
    @Test
    void scheduledNotificationIsMailedByItsJobAndThenRecorded() throws Exception {
        MailServerOnLoopback.start();
        // The notification content gets a fixed id, 94180, so the trigger below can name it as its
        // template.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (94180, 'CT mail 94180', 'Request', 'REQUEST_CUSTOM_TRIGGER', TRUE, 'Mail later 94180', 'Later.')");
        long groupId = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Later triggers 94180").put("module_type", "incident_request"))).json().getJSONObject("request_custom_trigger_group").getLong("id");
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 94180)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(2))));
        // The trigger fires on creation only for the subject "mail later 94180", which the request
        // below has. Its single action is the notification, marked to execute in schedule.
        JSONObject trigger = new JSONObject().put("name", "Later 94180").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("mail later 94180"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "notification").put("execute_in_schedule", true).put("notification_action", notification)));
        assertEquals(201, TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger)).status);
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "mail later 94180")
                .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        // awaitSentTo waits for the mail the scheduled job sends to guest@localhost.
        assertEquals(1, MailServerOnLoopback.awaitSentTo("guest@localhost", "Mail later 94180").size());
        // The history row follows the mail, so a short pause lets it be written before it is
        // counted.
        Thread.sleep(500);
        // Exactly one workflow e-mail history row names the template and the recipient for this
        // request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'WORKFLOW_E_MAIL_NOTIFICATION' AND DESCRIPTION LIKE '%CT mail 94180%guest@localhost%' AND WORKORDERID = ?", id));
    }

    // Asked of the request business rules by those who configure notifications.
    @Test
    void serviceDollarVariablesNeedTheServiceCatalog() throws Exception {
        // the service catalog is a licensed module (no licence here): service fields stay out
        TestServer.Response listed = TestServer.api("administrator", "GET", "request_business_rules/dollar_variables", new JSONObject().put("for", "service"));
        // Subject is offered, while total_cost, a service field, is left out without the catalog.
        assertEquals(200, listed.status, listed.body);
        assertTrue(listed.body.contains("${subject}"), listed.body);
        assertFalse(listed.body.contains("${total_cost}"), listed.body);
        // A requester (guest) asking for the variables is refused with code 4002.
        TestServer.Response byRequester = TestServer.api("guest", "GET", "request_business_rules/dollar_variables", new JSONObject().put("for", "incident"));
        assertEquals(4002, byRequester.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), byRequester.body);
    }

    // A notification template of the request module is for those who configure the help desk.
    @Test
    void requestNotificationTemplatesNeedHelpdeskConfig() throws Exception {
        // The inserted row's id is returned and used to read and then delete the template.
        long template = MailServerOnLoopback.update("INSERT INTO NotificationContent (NAME, MODULE, SUBJECT, CONTENT, ISENABLED) VALUES ('Template 94171', 'Request', 'Subject 94171', 'Content', TRUE)");
        try {
            assertEquals("Subject 94171", TestServer.api("administrator", "GET", "notification_templates/" + template, null).json().getJSONObject("notification_template").getString("subject"));
            TestServer.Response byRequester = TestServer.api("guest", "GET", "notification_templates/" + template, null);
            // The administrator reads the template, while the guest gets 4002 for the same id.
            assertEquals(4002, byRequester.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), byRequester.body);
        } finally {
            // a request template without its notification type is not left for the notification rules page
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", template);
        }
    }
}
