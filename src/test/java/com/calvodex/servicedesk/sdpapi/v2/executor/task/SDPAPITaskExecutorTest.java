/*
 * Exercises the v2 task API on request tasks. It covers adding a task with and without a status,
 * reading, editing, listing and deleting it, listing a task added over v3, and refusing the
 * new-task form and task list to a caller without rights. Each test opens its own request with
 * addRequest and checks both the JSON replies and the rows behind them.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPAPITaskExecutorTest {

    /** A v2 API call: METHOD /api/v2/{path} with input_data, signed in as login. */
    private static Response v2(String login, String method, String path, JSONObject input) throws Exception {
        // A null input sends no parameters at all. Otherwise the JSON is sent as text in the
        // single input_data parameter.
        return TestServer.call(login, method, "/api/v2/" + path, input == null ? Map.of() : Map.of("input_data", input.toString()));
    }

    /**
     * Takes alternating key and value: ("title", "X", "status", obj) gives
     * {"task":{"title":"X","status":obj}}. An odd count fails on fields[i + 1], and a non-String
     * key fails the cast.
     */
    private static JSONObject task(Object... fields) {
        JSONObject task = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            task.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject().put("task", task);
    }

    /**
     * Only requester 3 is set, with no technician; the new request's ID is read from the v3 reply.
     */
    private static long addRequest(String subject) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)
                .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
    }

    @Test
    void requestTaskIsAddedReadEditedListedAndDeleted() throws Exception {
        long woId = addRequest("v2 tasks");
        String tasks = "requests/" + woId + "/tasks";

        // A task with no status is refused with HTTP 400 and status_code 4012 in response_status.
        Response missing = v2("administrator", "POST", tasks, task("title", "No status"));
        assertEquals(400, missing.status, missing.body);
        assertEquals(4012, missing.json().getJSONObject("response_status").getInt("status_code"));

        // The status is given as an object holding its ID.
        Response added = v2("administrator", "POST", tasks, task("title", "Renew the certificate", "status", new JSONObject().put("id", 1)));
        assertEquals(200, added.status, added.body);
        // The v2 reply wraps even a single task in a tasks array.
        JSONObject task = added.json().getJSONArray("tasks").getJSONObject(0);
        assertEquals("request", task.getString("associated_entity"));
        long taskId = task.getLong("id");
        // The mapping row ties the new task to this request.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", woId));

        assertEquals("Renew the certificate", v2("administrator", "GET", tasks + "/" + taskId, null).json().getJSONArray("tasks").getJSONObject(0).getString("title"));
        Response edited = v2("administrator", "PUT", tasks + "/" + taskId, task("title", "Renew both certificates", "additional_cost", 7.75));
        assertEquals(200, edited.status, edited.body);
        // The column name ADDTIONAL_COST is used as spelt here, and the edit must have stored
        // exactly 7.75.
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ? AND ADDTIONAL_COST = 7.75", taskId));
        JSONObject listed = v2("administrator", "GET", tasks, null).json();
        // row_count in list_info counts the tasks of this request, here the one task.
        assertEquals(1, listed.getJSONObject("list_info").getInt("row_count"), listed.toString());
        assertEquals("Renew both certificates", listed.getJSONArray("tasks").getJSONObject(0).getString("title"));

        assertEquals(200, v2("administrator", "DELETE", tasks + "/" + taskId, null).status);
        // After the delete no TaskDetails row is left for the task.
        assertEquals(0, count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ?", taskId));
    }

    // A task added over v3 keeps the effort parts not given empty; the v2 list shows them as none.
    @Test
    void taskAddedOverV3IsListed() throws Exception {
        long woId = addRequest("v3 task in v2 list");
        // Only days is given for the estimated effort, and the v3 reply is not checked.
        TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Patch the router")
                .put("estimated_effort", new JSONObject().put("days", 2))));
        Response listed = v2("administrator", "GET", "requests/" + woId + "/tasks", null);
        assertEquals(200, listed.status, listed.body);
        JSONObject task = listed.json().getJSONArray("tasks").getJSONObject(0);
        // The v2 list gives days as text, so 2 comes back as "2".
        assertEquals("2", task.getString("estimated_effort_days"), task.toString());
        assertTrue(task.isNull("estimated_effort_hours"), task.toString());
        // trim drops the spacing around the combined text, so only "2 Days" is compared.
        assertEquals("2 Days", task.getString("estimated_effort").trim(), task.toString());
    }

    @Test
    void newFormAndRequestTaskListFollowTheCallersRights() throws Exception {
        long woId = addRequest("v2 rights");
        // The same call succeeds for the administrator and fails for guest, each judged by
        // response_status.status.
        assertEquals("success", v2("administrator", "GET", "task_newform", null).json().getJSONObject("response_status").getString("status"));
        assertEquals("failed", v2("guest", "GET", "task_newform", null).json().getJSONObject("response_status").getString("status"));
        // the default template does not show its tasks to requesters
        Response denied = v2("guest", "GET", "requests/" + woId + "/tasks", null);
        assertEquals(403, denied.status, denied.body);
        assertEquals(4002, denied.json().getJSONObject("response_status").getInt("status_code"));
    }
}
