package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestCustomTriggerHandlerTest {

    @Test
    void triggerListNeedsGroupCriterion() throws Exception {
        JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", "x"));
        Response listed = TestServer.api("administrator", "GET", "request_custom_triggers", new JSONObject().put("list_info", listInfo));
        JSONObject message = listed.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4012, message.getInt("status_code"), listed.body);
        assertEquals("group", message.getString("field"), listed.body);
    }
}
