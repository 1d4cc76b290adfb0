/*
 * Checks the task counts reported for a request. Both counts are zero before any task exists.
 * After two tasks are added through the AddTask action and one of them is moved by SQL to status
 * 4, the summary must report two tasks in all and one completed.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskSummaryUtilsTest {

    private static void addTask(long requestId, String title) throws Exception {
        HashMap params = new HashMap();
        params.put("submitaction", "AddTask");
        params.put("module", "request");
        params.put("associatedEntityID", String.valueOf(requestId));
        params.put("request", String.valueOf(requestId));
        params.put("TITLE", title);
        params.put("STATUSID", "1");
        TaskUtils.commonExecute(new SDRequestWrapper(params));
    }

    @Test
    void requestTaskCountsFollowItsTasks() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Count my tasks"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        JSONObject none = TaskSummaryUtils.getInstance().getTaskCntAsJson(requestId, "request");
        assertEquals(0, none.getInt("allTasks"), none.toString());
        assertEquals(0, none.getInt("completedTasks"), none.toString());

        addTask(requestId, "One");
        addTask(requestId, "Two");
        // The update is limited to tasks linked to this request, because other requests may also
        // hold a task titled One. Asserting exactly one changed row makes sure only the intended
        // task moved.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE TaskDetails SET STATUSID = 4 WHERE TITLE = 'One' AND TASKID IN (SELECT TASKID FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?)")) {
            ps.setLong(1, requestId);
            assertEquals(1, ps.executeUpdate());
        }
        JSONObject counts = TaskSummaryUtils.getInstance().getTaskCntAsJson(requestId, "request");
        assertEquals(2, counts.getInt("allTasks"), counts.toString());
        assertEquals(1, counts.getInt("completedTasks"), counts.toString());
    }
}
