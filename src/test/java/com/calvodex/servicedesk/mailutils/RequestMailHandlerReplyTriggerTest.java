/*
 * Checks that a requester's mail reply runs the custom triggers registered for the reply_received
 * event. The test builds a trigger group and one trigger over the API, whose criteria match only
 * this request's subject and whose action sets impact_details. It then creates a matching request
 * and replies by mail with the ##RE-id## subject form that ties a mail to a request.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMailHandlerReplyTriggerTest {

    // A requester's mail reply to a request runs the custom triggers of the reply_received event.
    @Test
    void mailReplyRunsTheReplyReceivedTrigger() throws Exception {
        MailServerOnLoopback.start();
        // A trigger belongs to a group, so the group is created first and its id is put into the
        // trigger.
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Reply triggers 88200").put("module_type", "incident_request")));
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Requester answered");
        JSONObject trigger = new JSONObject().put("name", "Answered 88200").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("reply_received"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Docking station 88200"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        // The response body is the assertion message, so a refused trigger shows the server's
        // reason.
        assertEquals(201, added.status, added.body);

        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Docking station 88200").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // Creating the request leaves the field empty, as reply_received is the trigger's only
        // event.
        assertEquals("", impactDetails(id));
        RequestMailHandler.getInstance().handleMailObject(MailServerOnLoopback.deliverAndFetch("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Docking station 88200", "Still no signal.", new String[0]));
        assertEquals("Requester answered", impactDetails(id));
    }

    private static String impactDetails(long id) throws Exception {
        // optString gives "" when impact_details is absent, which the first assertion relies on.
        return TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details");
    }
}
