/*
 * Checks that a group notification passed straight to the task engine ends up as a mail. The test
 * sets up a group whose "request added" escalation names user 2, creates a request over the REST
 * API and files it into that group. It then queues the notification task with a parameter map and
 * waits for the loopback mail server to catch the mail. The mail server is started first so that
 * it can capture that mail.
 */
package com.adventnet.servicedesk.notification.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestNotificationTaskTest {

    @Test
    void groupNotificationHandedToTheTaskEngineIsMailed() throws Exception {
        MailServerOnLoopback.start();
        // A group whose "request added" notification goes to the administrator.
        long queueId = MailServerOnLoopback.update("INSERT INTO QueueDefinition (QUEUENAME, ISDELETED, SITEID) VALUES ('Storage 97015', FALSE, 1)");
        // The value returned by this insert is used as the mediator's id, which ties the recipient
        // row below to the group's escalation row.
        long escalateToId = MailServerOnLoopback.update("INSERT INTO EscalateToMediator DEFAULT VALUES");
        MailServerOnLoopback.update("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (?, 2)", escalateToId);
        MailServerOnLoopback.update("INSERT INTO QueueEscalation (QUEUEID, CATEGORY, ESCALATETOID) VALUES (?, 'NOTIFY_REQ_ADD_IN_QUEUE', ?)", queueId, escalateToId);
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "SAN latency")));
        assertEquals(201, added.status, added.body);
        long woId = added.json().getJSONObject("request").getLong("id");
        // The request is put into the group by a direct insert, not through the API, so only this
        // one link row exists.
        MailServerOnLoopback.update("INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, ?, 0)", woId, queueId);

        // As QueueUtil hands it over when the job scheduler is not running.
        HashMap os = new HashMap();
        os.put("WOIDFINAL", woId);
        os.put("NOTIFYFINAL", "QueueReqTechNotify_E-Mail");
        os.put("NOTIFY-FROM", "queueutil");
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        // The task class is looked up by its template name, and the map is the task's only input
        // about which request and notification to send.
        Scheduler.getInstance().executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"), 10L, null, null, -1, os, "Helpdesk");

        // The subject carries the request id between double hashes, followed by the group name.
        String subject = "Request ID ##" + woId + "## added to group Storage 97015";
        assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", subject).size());
    }
}
