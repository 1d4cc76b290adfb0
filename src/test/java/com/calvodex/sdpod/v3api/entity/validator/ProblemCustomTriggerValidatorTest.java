package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemCustomTriggerValidatorTest {

    private static final JSONArray CRITERIA = new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Outage")));

    private static Response addTrigger(String name, JSONArray criteria, JSONArray actions) throws Exception {
        JSONObject trigger = new JSONObject().put("name", name).put("events", new JSONArray().put("create")).put("criteria", criteria).put("actions", actions);
        return TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger));
    }

    private static String failedField(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field");
    }

    @Test
    void triggerWithAFieldUpdateIsSaved() throws Exception {
        Response added = addTrigger("Outage description", CRITERIA, new JSONArray().put(new JSONObject().put("type", "field_update")));
        assertEquals(201, added.status, added.body);
        assertEquals("Outage description", added.json().getJSONObject("problem_custom_trigger").getString("name"));
    }

    @Test
    void invalidTriggersAreRefused() throws Exception {
        JSONArray scriptAndFunction = new JSONArray().put(new JSONObject().put("type", "script")).put(new JSONObject().put("type", "custom_function"));
        assertEquals("actions", failedField(addTrigger("Two scripts", CRITERIA, scriptAndFunction)));
        // empty criteria need the CustomTrigger EmptyCriteria_problem setting
        assertEquals("criteria", failedField(addTrigger("No criteria", new JSONArray(), new JSONArray())));
    }
}
