/*
 * Creates a problem custom trigger group and a trigger fired when a problem is created, whose
 * field update sets the description, then creates a matching problem and checks the description
 * was set.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemFieldUpdateActionDispatcherTest {

    @Test
    void customTriggerUpdatesTheNewProblem() throws Exception {
        Response group = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Network problems")));
        long groupId = group.json().getJSONObject("problem_custom_trigger_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "description").put("value", "Check the core switch");
        // The trigger fires on the created event, only for a title equal to "Core switch outage",
        // and writes "Check the core switch" into description.
        JSONObject trigger = new JSONObject().put("name", "Switch outage notes").put("events", new JSONArray().put("created")).put("group", new JSONObject().put("id", groupId))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Core switch outage"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger));
        // 201 means the trigger was saved; the body is shown otherwise.
        assertEquals(201, added.status, added.body);

        // The problem is created without a description, so a value read back comes from the
        // trigger.
        Response problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Core switch outage")));
        long id = problem.json().getJSONObject("problem").getLong("id");
        Response read = TestServer.api("administrator", "GET", "problems/" + id, null);
        // optString gives an empty string when description is missing, so a trigger that did not
        // run fails with the response body shown.
        assertEquals("Check the core switch", read.json().getJSONObject("problem").optString("description"), read.body);
    }
}
