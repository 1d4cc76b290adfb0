package com.calvodex.servicedesk.workorder.approval.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMLAHandlerTest {

    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void clientLevelNeedsApprovalsAndNoName() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Firewall change")))
                .json().getJSONObject("request").getLong("id");
        JSONArray approvals = new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)));

        Response named = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("name", "Managers").put("approvals", approvals)));
        assertEquals(4201, statusCode(named), named.body);
        Response empty = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("approvals", new JSONArray())));
        assertEquals(4201, statusCode(empty), empty.body);
        Response byRequester = TestServer.api("guest", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals)));
        assertEquals(4002, statusCode(byRequester), byRequester.body);
    }
}
