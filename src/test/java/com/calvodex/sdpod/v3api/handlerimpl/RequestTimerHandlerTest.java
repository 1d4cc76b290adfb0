package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestTimerHandlerTest {

    @Test
    void timerNeedsAssociatedTemplates() throws Exception {
        Response added = TestServer.api("administrator", "POST", "request_timers", new JSONObject().put("request_timer", new JSONObject().put("name", "Vendor wait")));
        JSONObject message = added.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4012, message.getInt("status_code"), added.body);
        assertEquals("associated_templates", message.getString("field"), added.body);
    }
}
