/*
 * Checks that answering a request's approval runs only the custom triggers registered for that
 * answer's event. The test makes one trigger group for incident requests and adds two triggers to
 * it. One fires on approval_approved and sets impact_details to "Approved", and the other fires on
 * approval_rejected and sets it to "Rejected". A request whose subject matches the triggers'
 * criteria is then submitted for approval, answered once with each action, and its impact_details
 * are read back. A GreenMail SMTP server on loopback runs for the whole class.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestMLAUtilCustomTriggerTest {

    private static GreenMail greenMail;

    // submitting for approval mails the approver
    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    // Answering a request's approval runs the triggers of its own event only: approval_approved or approval_rejected.
    @Test
    void approvalActionRunsTheTriggersOfItsOwnEvent() throws Exception {
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Approval triggers 88270").put("module_type", "incident_request")));
        // The triggers below join this group through its id.
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        trigger(groupId, "approval_approved", "Approved");
        trigger(groupId, "approval_rejected", "Rejected");
        // Each call raises its own request, so the second check cannot see the first answer's
        // value.
        assertEquals("Approved", impactAfter("approve"));
        assertEquals("Rejected", impactAfter("reject"));
    }

    // The impact details of a new request whose one approval the approver (guest) answers with the action.
    private static String impactAfter(String action) throws Exception {
        // The subject must equal the triggers' criteria value exactly, or neither trigger matches.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New laptop 88270")))
                .json().getJSONObject("request").getLong("id");
        // There is a single approver, so the lookups below take the first level and its first
        // approval at index 0.
        TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))));
        String levelPath = "requests/" + id + "/approval_levels/" + TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").getJSONObject(0).getLong("id");
        long approvalId = TestServer.api("administrator", "GET", levelPath + "/approvals", null).json().getJSONArray("approvals").getJSONObject(0).getLong("id");
        Response answered = TestServer.api("guest", "PUT", levelPath + "/approvals/" + approvalId + "/" + action, new JSONObject().put("approval", new JSONObject().put("comments", "Answered")));
        // The response body is the failure message, so a refused answer shows the server's reason.
        assertEquals("success", answered.json().getJSONObject("response_status").getString("status"), answered.body);
        // optString gives an empty string when the field is absent, so a trigger that never ran
        // fails the caller's assertEquals.
        return TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details");
    }

    /**
     * The value serves as both the name suffix and the field value, so the two triggers get
     * distinct names.
     */
    private static void trigger(long groupId, String event, String value) throws Exception {
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", value);
        JSONObject trigger = new JSONObject().put("name", value + " 88270").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put(event))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("New laptop 88270"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        // Expects 201 Created, and shows the body when the server rejects the trigger.
        assertEquals(201, added.status, added.body);
    }
}
