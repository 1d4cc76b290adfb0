package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemNotificationActionDispatcherTest {

    @Test
    void deletedProblemStillNotifiesTheRequestersOfItsIncidents() throws Exception {
        MailServerOnLoopback.start();
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (?, 'Problem removed', 'Problem', 'PROBLEM_CUSTOM_TRIGGER', TRUE, 'Problem removed 92040', 'The problem behind your request was removed.')", 92040L);
        Response group = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Removed problems")));
        long groupId = group.json().getJSONObject("problem_custom_trigger_group").getLong("id");
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 92040)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(18))));
        JSONObject trigger = new JSONObject().put("name", "Tell the requesters").put("events", new JSONArray().put("deleted")).put("group", new JSONObject().put("id", groupId))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Printer fleet outage"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "notification").put("notification_action", notification)));
        Response added = TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);

        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Printer does not print").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        long problemId = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Printer fleet outage")))
                .json().getJSONObject("problem").getLong("id");
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", problemId, woId);

        // the mapping goes with the problem: the requester is found from the values taken before the delete
        Response deleted = TestServer.api("administrator", "DELETE", "problems/" + problemId, null);
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Problem removed 92040").size());
    }
}
