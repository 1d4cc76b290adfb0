package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskHandlerTest {

    @Test
    void requesterSeesTasksOnlyWhenTemplateAllows() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Set up new starter").put("requester", new JSONObject().put("id", 3))));
        long id = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks",
                new JSONObject().put("task", new JSONObject().put("title", "Order a laptop").put("owner", new JSONObject().put("id", 2))));
        assertEquals(201, task.status, task.body);

        assertEquals("Order a laptop", task.json().getJSONObject("task").getString("title"), task.body);

        // the default template does not let requesters view its tasks
        Response denied = TestServer.api("guest", "GET", "requests/" + id + "/tasks", null);
        assertEquals(4002, denied.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), denied.body);
    }
}
