/*
 * API tests for how problem custom triggers are validated and recorded, sent as the administrator
 * through TestServer. A shared helper posts a trigger with the create event and given criteria and
 * actions, and a second helper reads the field named in the first error message of a failed
 * response. One test reads the system log through MailServerOnLoopback; another temporarily turns
 * on the EmptyCriteria_problem setting of CustomTrigger.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemCustomTriggerValidatorTest {

    /**
     * These criteria (the title is "Outage") are used for every trigger whose own criteria should
     * pass validation.
     */
    private static final JSONArray CRITERIA = new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Outage")));

    private static Response addTrigger(String name, JSONArray criteria, JSONArray actions) throws Exception {
        JSONObject trigger = new JSONObject().put("name", name).put("events", new JSONArray().put("create")).put("criteria", criteria).put("actions", actions);
        return TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger));
    }

    private static String failedField(Response response) {
        // Reads only the first message, so each failing call is expected to report its main cause
        // first.
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field");
    }

    // the add, the edit (of a flag the trigger keeps) and the delete are in the system log
    @Test
    void triggerWithAFieldUpdateIsSaved() throws Exception {
        Response added = addTrigger("Outage description", CRITERIA, new JSONArray().put(new JSONObject().put("type", "field_update")));
        assertEquals(201, added.status, added.body);
        assertEquals("Outage description", added.json().getJSONObject("problem_custom_trigger").getString("name"));
        String id = added.json().getJSONObject("problem_custom_trigger").getString("id");
        Response edited = TestServer.api("administrator", "PUT", "problem_custom_triggers/" + id, new JSONObject().put("problem_custom_trigger", new JSONObject().put("is_cascade", true)));
        assertEquals(true, edited.json().getJSONObject("problem_custom_trigger").getBoolean("is_cascade"), edited.body);
        assertEquals(200, TestServer.api("administrator", "DELETE", "problem_custom_triggers/" + id, null).status);
        // The "%" wildcards allow for trailing text after the id, and each message must appear
        // exactly once; the trigger id is unique, which keeps earlier runs from matching.
        for (String message : new String[] { "New Problem Custom Trigger Created Id - " + id + ", Name - Outage description%", "Problem Custom Trigger Updated. Id - " + id + ", Cascade to Next Rule - true", "Problem Custom Trigger Deleted. Id - " + id + "%" }) {
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE ?", message), message);
        }
    }

    // with empty criteria allowed, one trigger without criteria is kept per events and group
    @Test
    void secondTriggerWithoutCriteriaIsRefused() throws Exception {
        TestServer.port();
        // With the setting on, an empty criteria array is accepted; finally sets it back to false
        // so that later tests see the default again.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EmptyCriteria_problem", "CustomTrigger", "true");
        try {
            JSONObject group = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Any problem 88250"))).json();
            JSONObject trigger = new JSONObject().put("name", "Any new problem").put("events", new JSONArray().put("created")).put("criteria", new JSONArray()).put("actions", new JSONArray())
                    .put("group", new JSONObject().put("id", group.getJSONObject("problem_custom_trigger_group").getLong("id")));
            // The first trigger without criteria in the new group is created; posting the same
            // trigger again must fail on criteria, because only one such trigger is kept per
            // events and group.
            assertEquals(201, TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger)).status);
            assertEquals("criteria", failedField(TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger))));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EmptyCriteria_problem", "CustomTrigger", "false");
        }
    }

    @Test
    void invalidTriggersAreRefused() throws Exception {
        JSONArray scriptAndFunction = new JSONArray().put(new JSONObject().put("type", "script")).put(new JSONObject().put("type", "custom_function"));
        // A script action combined with a custom function action is rejected, and the error names
        // the actions field.
        assertEquals("actions", failedField(addTrigger("Two scripts", CRITERIA, scriptAndFunction)));
        // empty criteria need the CustomTrigger EmptyCriteria_problem setting
        assertEquals("criteria", failedField(addTrigger("No criteria", new JSONArray(), new JSONArray())));
    }
}
