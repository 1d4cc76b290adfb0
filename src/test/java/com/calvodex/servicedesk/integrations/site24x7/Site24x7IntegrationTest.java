package com.calvodex.servicedesk.integrations.site24x7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Site24x7IntegrationTest {

    @Test
    void unknownOrMissingActionFails() throws Exception {
        TestServer.port();
        JSONObject unknown = new Site24x7Integration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject().put("action", "x")));
        assertEquals("failure", unknown.getString("message"), unknown.toString());
        assertEquals("Unknown action", unknown.getString("result"), unknown.toString());

        JSONObject missing = new Site24x7Integration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject()));
        assertEquals("Action is null", missing.getString("result"), missing.toString());
    }
}
