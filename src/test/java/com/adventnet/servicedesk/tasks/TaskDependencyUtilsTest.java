/*
 * Exercises dependency links between the tasks of one request. Tasks are created by running the
 * AddTask action directly and are then linked either by posting to the task page or by calling the
 * dependency API. The Task_Dependencies table is counted to see which links were stored. The
 * static requestId is shared state: each test sets it first and addTask reads it, so addTask may
 * only run after the test has created its request. The helpers build request wrappers that hold
 * JSON arrays of task ids, and they read back the last status message key that the API leaves on a
 * wrapper.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskDependencyUtilsTest {

    /**
     * Each test sets this at its start, and addTask reads it, so the helpers only ever see the
     * request of the test that set it last.
     */
    private static long requestId;

    /**
     * Adds a task with status 1 to the current request by running the same AddTask action the task
     * page uses. It then reads the new id from the TaskDetailsForm that the action stores as the
     * TaskForm attribute.
     */
    private static Long addTask(String title) throws Exception {
        HashMap params = new HashMap();
        params.put("submitaction", "AddTask");
        params.put("module", "request");
        params.put("associatedEntityID", String.valueOf(requestId));
        params.put("request", String.valueOf(requestId));
        params.put("TITLE", title);
        params.put("STATUSID", "1");
        SDRequestWrapper add = new SDRequestWrapper(params);
        TaskUtils.commonExecute(add);
        return ((TaskDetailsForm) add.getAttribute("TaskForm")).getTaskID();
    }

    /**
     * Builds a wrapper that holds only the dependency parameters. A null argument leaves its key
     * out entirely rather than sending an empty list.
     */
    private static SDRequestWrapper marking(String parents, String children) {
        HashMap params = new HashMap();
        if (parents != null) {
            params.put("parent_tasks", parents);
        }
        if (children != null) {
            params.put("child_tasks", children);
        }
        return new SDRequestWrapper(params);
    }

    /**
     * Turns ids into the JSON shape the dependency parameters take. For example, ids(5L, 7L) gives
     * [{"id":5},{"id":7}], and duplicate ids are kept as given.
     */
    private static String ids(Long... taskIds) {
        JSONArray array = new JSONArray();
        for (Long id : taskIds) {
            array.put(new JSONObject().put("id", id));
        }
        return array.toString();
    }

    /**
     * Returns the key of the newest status message, the one added by the last call on this
     * wrapper. It expects the StatusMessage attribute to be a non-empty list.
     */
    private static String lastMessageKey(SDRequestWrapper request) {
        List messages = (List) request.getAttribute("StatusMessage");
        return ((StatusMessageForm) messages.get(messages.size() - 1)).getMessageKey();
    }

    /**
     * Counts the rows where the task is on either side, parent or child, so each link touching the
     * task counts once whatever its direction.
     */
    private static long links(Long taskId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM Task_Dependencies WHERE TASKID = ? OR CHILD_TASKID = ?")) {
            ps.setLong(1, taskId);
            ps.setLong(2, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void dependenciesAreMarkedWithoutCyclesOrTooManyIds() throws Exception {
        // The request is created over the REST API. Signing in follows because addTask calls the
        // action directly rather than over HTTP.
        requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Chain of tasks"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        Long first = addTask("Plan");
        Long middle = addTask("Build");
        Long last = addTask("Ship");

        // from the task page
        TestServer.Response mark = TestServer.call("administrator", "POST", "/TaskDefAction.do", Map.of("submitaction", "markDependency", "TASKID", String.valueOf(middle),
                "module", "request", "associatedEntityID", String.valueOf(requestId), "parent_tasks", ids(first), "child_tasks", ids(last)));
        // The page reports its outcome as a bracketed message in the body. Middle now has first as
        // its parent and last as its child, so two rows touch it.
        assertTrue(mark.body.contains("[success:"), mark.body);
        assertEquals(2, links(middle));

        // The chain first, middle, last already exists, so making last a parent of first would
        // close a loop. The API must answer with the error key and leave first with its single
        // link.
        SDRequestWrapper cycle = marking(ids(last), null);
        TaskDependencyUtils.getInstance().markDependencyApi(cycle, first, "request", requestId);
        assertEquals("sdp.task.markdependencies.error", lastMessageKey(cycle));
        assertEquals(1, links(first));

        // The same task is named 101 times. The call must fail with the error key and store
        // nothing, so last keeps only its link to middle.
        Long[] many = new Long[101];
        for (int i = 0; i < many.length; i++) {
            many[i] = first;
        }
        SDRequestWrapper tooMany = marking(ids(many), null);
        TaskDependencyUtils.getInstance().markDependencyApi(tooMany, last, "request", requestId);
        assertEquals("sdp.task.markdependencies.error", lastMessageKey(tooMany));
        assertEquals(1, links(last));
    }

    // The map puts each task one level below its deepest parent; an unlinked task falls back to level one.
    @Test
    void dependencyMapFollowsMarkedAndDeletedLinks() throws Exception {
        requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mapped tasks"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        Long first = addTask("Order");
        Long middle = addTask("Receive");
        Long last = addTask("Fit");
        // A single API call links middle to first as its parent and to last as its child, forming
        // the chain first, middle, last.
        TaskDependencyUtils.getInstance().markDependencyApi(marking(ids(first), ids(last)), middle, "request", requestId);

        // The map reports its overall width and height next to responseObj, whose keyed arrays
        // hold the tasks. With the chain linked, all three tasks are expected under key 0.
        JSONObject map = TaskDependencyUtils.getInstance().getTaskDependencyMapJSON("request", requestId);
        assertEquals(3, map.getInt("maxWidth"), map.toString());
        assertEquals(1, map.getInt("maxHeight"));
        assertEquals(3, map.getJSONObject("responseObj").getJSONArray("0").length());

        // The child link is removed from middle's page, so last ends up with no links, and the
        // rebuilt map must change shape to two wide and two high.
        TestServer.Response delete = TestServer.call("administrator", "POST", "/TaskDefAction.do", Map.of("submitaction", "deleteDependency", "TASKID", String.valueOf(middle), "module", "request", "child_tasks", ids(last)));
        assertTrue(delete.body.contains("[success:"), delete.body);
        assertEquals(0, links(last));
        map = TaskDependencyUtils.getInstance().getTaskDependencyMapJSON("request", requestId);
        assertEquals(2, map.getInt("maxWidth"), map.toString());
        assertEquals(2, map.getInt("maxHeight"));
    }
}
