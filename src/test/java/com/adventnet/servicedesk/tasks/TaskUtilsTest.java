package com.adventnet.servicedesk.tasks;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskUtilsTest {

    private static long addRequest(String subject) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
    }

    private static SDRequestWrapper request(Object... params) {
        HashMap map = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new SDRequestWrapper(map);
    }

    private static String lastMessage(SDRequestWrapper request) {
        List messages = (List) request.getAttribute("StatusMessage");
        StatusMessageForm form = (StatusMessageForm) messages.get(messages.size() - 1);
        return form.getMessageType() + ":" + form.getMessageKey();
    }

    private static Long requestTaskId(long requestId, String title) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TaskDetails.TASKID FROM TaskDetails INNER JOIN WorkOrderToTaskDetails ON WorkOrderToTaskDetails.TASKID = TaskDetails.TASKID WHERE WorkOrderToTaskDetails.WORKORDERID = ? AND TaskDetails.TITLE = ?")) {
            ps.setLong(1, requestId);
            ps.setString(2, title);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    @Test
    void taskIsAddedToARequestAndDeleted() throws Exception {
        long requestId = addRequest("Needs tasks");
        TestLogin.signIn("administrator");
        String title = "Order cable " + System.nanoTime();

        SDRequestWrapper add = request("submitaction", "AddTask", "from", "request", "module", "request", "associatedEntityID", String.valueOf(requestId), "request", String.valueOf(requestId), "TITLE", title);
        assertEquals("TaskWorkLogList", TaskUtils.commonExecute(add));
        assertEquals("success:sdp.tasks.add.successmsg", lastMessage(add));
        Long taskId = requestTaskId(requestId, title);
        assertNotNull(taskId);

        SDRequestWrapper delete = request("submitaction", "deleteTask", "from", "request", "checkbox", new String[]{String.valueOf(taskId)}, "module", "request", "associatedEntityID", String.valueOf(requestId));
        TaskUtils.commonExecute(delete);
        assertEquals(null, requestTaskId(requestId, title), lastMessage(delete));
    }

    // A task page's delete sent as a plain GET (a link) is refused before any work.
    @Test
    void deleteOverGetIsRefused() throws Exception {
        long requestId = addRequest("Kept tasks");
        TestLogin.signIn("administrator");
        Long taskId = addTask(requestId, "Replace toner " + System.nanoTime(), null);
        TestServer.Response page = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "deleteTask", "from", "request", "module", "request", "checkbox", String.valueOf(taskId)));
        assertTrue(page.body.contains("Not authorised"), page.body);
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ?", taskId));
    }

    @Test
    void forwardsFollowTheAction() throws Exception {
        TestLogin.signIn("administrator");
        assertEquals("AddTask", TaskUtils.commonExecute(request("submitaction", "NewTask")));
        assertEquals("RefreshGanttBar", TaskUtils.commonExecute(request("submitaction", "NewTask", "from", "gantt_Inline")));
    }

    private static Long addTask(long requestId, String title, Long parentTask) throws Exception {
        SDRequestWrapper add = parentTask == null
                ? request("submitaction", "AddTask", "module", "request", "associatedEntityID", String.valueOf(requestId), "request", String.valueOf(requestId), "TITLE", title, "STATUSID", "1")
                : request("submitaction", "AddTask", "module", "request", "associatedEntityID", String.valueOf(requestId), "request", String.valueOf(requestId), "TITLE", title, "STATUSID", "1", "parentTask", new String[]{String.valueOf(parentTask)});
        TaskUtils.commonExecute(add);
        return requestTaskId(requestId, title);
    }

    private static String statusName(Long taskId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT StatusDefinition.STATUSNAME FROM TaskDetails LEFT JOIN StatusDefinition ON StatusDefinition.STATUSID = TaskDetails.STATUSID WHERE TaskDetails.TASKID = ?")) {
            ps.setLong(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    @Test
    void childTaskClosesOnlyAfterItsParent() throws Exception {
        long requestId = addRequest("Ordered work");
        TestLogin.signIn("administrator");
        Long parent = addTask(requestId, "First " + System.nanoTime(), null);
        Long child = addTask(requestId, "Then " + System.nanoTime(), parent);

        SDRequestWrapper closeChild = request("submitaction", "closeTask", "checkbox", new String[]{String.valueOf(child)});
        assertEquals("TaskList", TaskUtils.commonExecute(closeChild));
        assertEquals("warning:sdp.tasks.close.parentnotclosed.infomsg", lastMessage(closeChild));
        assertNotEquals("Closed", statusName(child));

        SDRequestWrapper closeBoth = request("submitaction", "closeTask", "checkbox", new String[]{String.valueOf(child), String.valueOf(parent)});
        TaskUtils.commonExecute(closeBoth);
        assertEquals("success:sdp.tasks.thanksMessage", lastMessage(closeBoth));
        assertEquals("Closed", statusName(parent));
        assertEquals("Closed", statusName(child));
    }

    @Test
    void triggeringAllTasksNeedsTheEntity() {
        assertThrows(NumberFormatException.class, () -> TaskUtils.commonExecute(request("submitaction", "TriggerAllTasks", "module", "request")));
    }

    @Test
    void assignedTaskShowsItsOwnerAndHistory() throws Exception {
        long requestId = addRequest("Who does it");
        TestLogin.signIn("administrator");
        Long taskId = addTask(requestId, "Assign me " + System.nanoTime(), null);

        TestServer.call("administrator", "POST", "/TaskDefAction.do", Map.of("submitaction", "assignTask", "checkbox", String.valueOf(taskId), "ownerid", "2"));
        assertEquals(2L, TaskUtils.getInstance().getTaskDetails(taskId).getOwnerID());

        TestServer.Response history = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "ViewHistory", "TASKID", String.valueOf(taskId)));
        // one entry: the owner set, in words rather than the keys of its texts
        assertTrue(history.body.matches("(?s).*historyorder=\\[\\d+\\].*") && history.body.contains("Task updated") && history.body.contains("Owner"), history.body);
        assertFalse(history.body.contains("sdp.project."), history.body);
    }

    private static boolean hasTask(com.adventnet.persistence.DataObject tasks, Long taskId) throws Exception {
        for (java.util.Iterator it = tasks.get("TaskDetails", "TASKID"); it.hasNext();) {
            if (taskId.equals(it.next())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void lateRequestTaskIsMarkedOverdueOnce() throws Exception {
        long requestId = addRequest("Late task");
        TestLogin.signIn("administrator");
        Long taskId = addTask(requestId, "Late " + System.nanoTime(), null);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE TaskDetails SET SCHEDULEDSTARTTIME = ?, SCHEDULEDENDTIME = ?, ISOVERDUE = FALSE WHERE TASKID = ?")) {
            ps.setLong(1, System.currentTimeMillis() - 7200000L);
            ps.setLong(2, System.currentTimeMillis() - 3600000L);
            ps.setLong(3, taskId);
            ps.executeUpdate();
        }
        assertTrue(hasTask(TaskUtils.getInstance().getRequestTaskEscalateOverDueDOB("ISOVERDUE"), taskId));
        assertFalse(hasTask(TaskUtils.getInstance().getTaskEscalateOverDueDOB("ISOVERDUE"), taskId));

        TaskUtils.getInstance().markTaskAsOverDue(taskId);
        assertFalse(hasTask(TaskUtils.getInstance().getRequestTaskEscalateOverDueDOB("ISOVERDUE"), taskId));
    }

    private static List messageKeys(SDRequestWrapper request) {
        List keys = new java.util.ArrayList();
        for (Object form : (List) request.getAttribute("StatusMessage")) {
            keys.add(((StatusMessageForm) form).getMessageType() + ":" + ((StatusMessageForm) form).getMessageKey());
        }
        return keys;
    }

    private static Long startTime(Long taskId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT SCHEDULEDSTARTTIME FROM TaskDetails WHERE TASKID = ?")) {
            ps.setLong(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                long time = rs.getLong(1);
                return rs.wasNull() ? null : time;
            }
        }
    }

    // Checked tasks start unless they wait on a parent; an owned task already started is reported as such.
    @Test
    void checkedTasksStartButNotAChildOrTwice() throws Exception {
        long requestId = addRequest("Start work");
        TestLogin.signIn("administrator");
        try {
            Long parent = addTask(requestId, "Unpack " + System.nanoTime(), null);
            Long child = addTask(requestId, "Install " + System.nanoTime(), parent);
            // An unowned task is started again each time (its marked group and technician are moved in); an owned one only once.
            TaskUtils.getInstance().assignTask(request("checkbox", new String[]{String.valueOf(parent)}, "ownerid", "2"));

            SDRequestWrapper trigger = request("submitaction", "TriggerTasks", "checkbox", new String[]{String.valueOf(parent), String.valueOf(child)});
            assertEquals("TaskList", TaskUtils.commonExecute(trigger));
            assertEquals(List.of("warning:sdp.tasks.startnow.cannotstartchild", "success:sdp.tasks.startnow.started"), messageKeys(trigger));
            assertNotNull(startTime(parent));
            assertEquals(null, startTime(child));

            SDRequestWrapper again = request("submitaction", "TriggerTasks", "checkbox", new String[]{String.valueOf(parent)});
            TaskUtils.commonExecute(again);
            assertEquals(List.of("warning:sdp.tasks.startnow.alreadystarted"), messageKeys(again));

            Long other = addTask(requestId, "Label " + System.nanoTime(), null);
            SDRequestWrapper all = request("submitaction", "TriggerAllTasks", "associatedEntityID", String.valueOf(requestId), "module", "request");
            TaskUtils.commonExecute(all);
            assertNotNull(startTime(other));
            assertEquals(null, startTime(child));
            assertEquals(List.of("success:sdp.tasks.startnow.started", "warning:sdp.tasks.startnow.alreadystarted"), messageKeys(all));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
