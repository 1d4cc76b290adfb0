package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskDependencyHandlerTest {

    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void dependencyIsRefusedOnItselfAndUnderATask() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Rack new server")));
        long id = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Mount rails")));
        assertEquals(201, task.status, task.body);
        long taskId = task.json().getJSONObject("task").getLong("id");
        JSONObject dependency = new JSONObject().put("task_dependency", new JSONObject()
                .put("parent_task", new JSONObject().put("id", taskId)).put("child_task", new JSONObject().put("id", taskId)));

        Response self = TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency);
        assertEquals(4001, message(self).getInt("status_code"), self.body);

        Response underTask = TestServer.api("administrator", "POST", "tasks/" + taskId + "/task_dependencies", dependency);
        assertEquals(4002, message(underTask).getInt("status_code"), underTask.body);
    }
}
