package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONArray;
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

    private static Response addTimer(String name, long templateId) throws Exception {
        JSONObject templates = new JSONObject().put("templates", new JSONArray().put(new JSONObject().put("id", templateId)));
        return TestServer.api("administrator", "POST", "request_timers", new JSONObject().put("request_timer", new JSONObject().put("name", name).put("associated_templates", templates)));
    }

    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    // The limits are read from the Timer settings: timers per template, then timers in all.
    @Test
    void timersAreAddedWithinTheirLimits() throws Exception {
        Response added = addTimer("Awaiting parts", 1);
        assertEquals(201, added.status, added.body);
        assertEquals(1, added.json().getJSONObject("request_timer").getJSONObject("associated_templates").getJSONArray("templates").getJSONObject(0).getLong("id"), added.body);

        TestLogin.signIn("administrator");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        try {
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "1");
            Response perTemplate = addTimer("Awaiting vendor", 1);
            assertEquals("A timer may be associated with at most 1 templates.", message(perTemplate).getString("message"), perTemplate.body);
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "20");

            config.addOrUpdateGlobalConfig("Max_Timer_Limit", "Timer", "1");
            Response overLimit = addTimer("Awaiting user", 2);
            assertEquals("A request may have at most 1 timers.", message(overLimit).getString("message"), overLimit.body);
        } finally {
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "20");
            config.addOrUpdateGlobalConfig("Max_Timer_Limit", "Timer", "100");
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
