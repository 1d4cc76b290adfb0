package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskTemplateDependencyHandlerTest {

    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    private static JSONObject dependency(long parent, long child) {
        return new JSONObject().put("task_template_dependency", new JSONObject()
                .put("parent_task_template", new JSONObject().put("id", parent)).put("child_task_template", new JSONObject().put("id", child)));
    }

    @Test
    void dependencyNeedsAParentAndTwoDifferentTemplates() throws Exception {
        Response template = TestServer.api("administrator", "POST", "task_templates", new JSONObject().put("task_template", new JSONObject().put("name", "Check cabling").put("title", "Check cabling")));
        assertEquals(201, template.status, template.body);
        long id = template.json().getJSONObject("task_template").getLong("id");

        Response noParent = TestServer.api("administrator", "POST", "task_template_dependencies", dependency(id, id));
        assertEquals(4007, message(noParent).getInt("status_code"), noParent.body);

        Response self = TestServer.api("administrator", "POST", "request_templates/1/task_template_dependencies", dependency(id, id));
        assertEquals(4001, message(self).getInt("status_code"), self.body);
        assertEquals("sdp.invalid.dependency.msg", message(self).getString("message"), self.body);
    }
}
