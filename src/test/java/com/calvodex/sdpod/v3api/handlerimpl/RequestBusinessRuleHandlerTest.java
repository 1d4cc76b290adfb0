package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestBusinessRuleHandlerTest {

    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void ruleListNeedsGroupCriterion() throws Exception {
        JSONObject listInfo = new JSONObject().put("search_criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is").put("value", "x")));
        Response listed = TestServer.api("administrator", "GET", "request_business_rules", new JSONObject().put("list_info", listInfo));
        assertEquals(4012, message(listed).getInt("status_code"), listed.body);
        assertEquals("group", message(listed).getString("field"), listed.body);
    }

    @Test
    void metainfoNeedsModuleType() throws Exception {
        Response meta = TestServer.api("administrator", "GET", "request_business_rules/metainfo", null);
        assertEquals(4001, message(meta).getInt("status_code"), meta.body);
        assertEquals("module_type", message(meta).getString("field"), meta.body);
    }
}
