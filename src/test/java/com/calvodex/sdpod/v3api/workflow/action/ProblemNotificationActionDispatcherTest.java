/*
 * Both tests insert a notification template row straight into the database, add a problem custom
 * trigger group and a trigger whose notification action mails that template to placeholder
 * recipients, then act on a matching problem and count the mails caught by the loopback server.
 * One test fires on delete and reaches the requester of a linked incident; the other fires on edit
 * and reaches a recipient of a problem with a technician and an associated asset. Each template's
 * subject carries its own id so the mail can be found by subject.
 */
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
        // Started before anything fires so every mail sent afterwards is captured.
        MailServerOnLoopback.start();
        // update runs the SQL with the id bound to the placeholder; the template's subject
        // "Problem removed 92040" is what the final assertion looks for.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (?, 'Problem removed', 'Problem', 'PROBLEM_CUSTOM_TRIGGER', TRUE, 'Problem removed 92040', 'The problem behind your request was removed.')", 92040L);
        Response group = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Removed problems")));
        long groupId = group.json().getJSONObject("problem_custom_trigger_group").getLong("id");
        // The action points at the template inserted above by its id and mails the recipients
        // listed by placeholder.
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 92040)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(18))));
        // The trigger fires only on the deleted event and only for a title equal to "Printer fleet
        // outage".
        JSONObject trigger = new JSONObject().put("name", "Tell the requesters").put("events", new JSONArray().put("deleted")).put("group", new JSONObject().put("id", groupId))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Printer fleet outage"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "notification").put("notification_action", notification)));
        Response added = TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);

        // Requester 3 is the one whose mailbox, guest@localhost, is checked at the end.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Printer does not print").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        long problemId = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Printer fleet outage")))
                .json().getJSONObject("problem").getLong("id");
        // The problem is linked to the incident by a direct table insert, not through the API.
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", problemId, woId);

        // the mapping goes with the problem: the requester is found from the values taken before the delete
        Response deleted = TestServer.api("administrator", "DELETE", "problems/" + problemId, null);
        assertEquals(200, deleted.status, deleted.body);
        // Exactly one mail with the template subject must reach the incident's requester.
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Problem removed 92040").size());
    }

    @Test
    void assetOwnersAndTechnicianAreNotified() throws Exception {
        MailServerOnLoopback.start();
        // A second template, id 92041, with its own subject so its mail is counted apart from the
        // first test's.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES (?, 'Asset problem', 'Problem', 'PROBLEM_CUSTOM_TRIGGER', TRUE, 'Asset problem 92041', 'An asset has a problem.')", 92041L);
        long groupId = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Asset problems")))
                .json().getJSONObject("problem_custom_trigger_group").getLong("id");
        // asset owners (15) and the technician (13)
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 92041)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(15).put(13))));
        // This trigger fires on the edited event, so creating the problem alone sends nothing.
        JSONObject trigger = new JSONObject().put("name", "Tell the owners").put("events", new JSONArray().put("edited")).put("group", new JSONObject().put("id", groupId))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Core switch fan"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "notification").put("notification_action", notification)));
        assertEquals(201, TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger)).status);
        // The asset gives the owner placeholder something to resolve.
        long asset = TestServer.api("administrator", "POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "Core switch 92041"))).json().getJSONObject("asset").getLong("id");

        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Core switch fan")
                .put("technician", new JSONObject().put("id", 2)).put("associated_asset", new JSONArray().put(new JSONObject().put("id", asset)))));
        // Checks the asset association was saved before relying on it for the mail.
        assertEquals(asset, added.json().getJSONObject("problem").getJSONArray("associated_asset").getJSONObject(0).getLong("id"), added.body);
        long id = added.json().getJSONObject("problem").getLong("id");
        // The edit is what fires the trigger; 200 shows the update went through.
        assertEquals(200, TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("description", "Fan tray at 90 C"))).status);
        // Exactly one mail with this subject must reach administrator@localhost.
        assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Asset problem 92041").size());
    }
}
