/*
 * Checks what TaskMentionsHandler offers for a task. A request is created through the API with a
 * task owned by user 2, and the handler is called with that task's ID as "moduleid". The call runs
 * under administrator credentials loaded on the test thread and is expected to return exactly one
 * placeholder. A call with no "moduleid" is expected to throw NullPointerException.
 */
package com.calvodex.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskMentionsHandlerTest {

    @Test
    void requestTaskWithAnOwnerOffersTheOwnerPlaceholder() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mentions on tasks"))).json().getJSONObject("request").getLong("id");
        // Owner 2 is what should give the single placeholder asserted below.
        TestServer.Response task = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Check cabling").put("owner", new JSONObject().put("id", 2))));
        assertEquals(201, task.status, task.body);
        long taskId = task.json().getJSONObject("task").getLong("id");

        // Values are String arrays, in the shape of request parameters.
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("moduleid", new String[] {String.valueOf(taskId)});
        // Credentials are loaded on this thread before the handler runs and flushed in finally so
        // later tests on the same thread start signed out.
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            List placeholders = new TaskMentionsHandler().loadPlaceholders(params);
            assertEquals(1, placeholders.size(), String.valueOf(placeholders));
            // An empty map has no "moduleid", which this call must reject with a
            // NullPointerException.
            assertThrows(NullPointerException.class, () -> new TaskMentionsHandler().loadPlaceholders(new HashMap()));
        } finally {
            AuthUtil.flushCredentials();
        }
    }
}
