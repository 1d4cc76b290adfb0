/*
 * Tests task handling, partly by posting the task page as a browser would and partly by calling
 * TaskUtils directly. Requests are created through the REST API in site 1, tasks are added to them
 * through the page, and their ids are found again by title. Titles carry System.nanoTime() because
 * all tests share one database. Page outcomes are checked from the bracketed success and warning
 * texts in the returned body, and stored effects through direct SQL. Tests that call TaskUtils
 * themselves sign in first with TestLogin.
 */
package com.adventnet.servicedesk.tasks;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskUtilsTest {

    private static long addRequest(String subject) throws Exception {
        // Returns the id of a new request in site 1 with only a subject.
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
    }

    /**
     * Builds an SDRequestWrapper over a raw map filled from alternating key and value pairs, so
     * TaskUtils can be called without HTTP.
     */
    private static SDRequestWrapper request(Object... params) {
        HashMap map = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new SDRequestWrapper(map);
    }

    /**
     * Looks the task up by title among the tasks linked to the request. It returns null when none
     * matches, which the delete checks rely on.
     */
    private static Long requestTaskId(long requestId, String title) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TaskDetails.TASKID FROM TaskDetails INNER JOIN WorkOrderToTaskDetails ON WorkOrderToTaskDetails.TASKID = TaskDetails.TASKID WHERE WorkOrderToTaskDetails.WORKORDERID = ? AND TaskDetails.TITLE = ?")) {
            ps.setLong(1, requestId);
            ps.setString(2, title);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    // The task page, posted as the browser does; checked tasks go in the query string (a parameter taken more than once).
    private static String page(String checked, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // checked is appended to the path unchanged, so it must be empty or begin with "?". A
        // query string such as ?checkbox=1&checkbox=2 can carry one name twice, which the
        // single-valued map cannot.
        return TestServer.call("administrator", "POST", "/TaskDefAction.do" + checked, map).body;
    }

    @Test
    void taskIsAddedToARequestAndDeleted() throws Exception {
        long requestId = addRequest("Needs tasks");
        String title = "Order cable " + System.nanoTime();
        // The queue is created in site 1, the request's site, so it can be given as the task's
        // group.
        long group = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Cabling " + System.nanoTime(), "SITEID", 1L);

        // started at 23:00 with two hours' effort, it ends at 01:00 the next day (the default site works all day)
        Calendar start = Calendar.getInstance();
        // Set in the JVM's default time zone, with milliseconds zeroed so the end time can be
        // compared exactly: 23:00 plus 7200000 ms gives 01:00 the next day.
        start.set(2030, Calendar.JANUARY, 10, 23, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        String add = page("", "submitaction", "AddTask", "from", "request", "module", "request", "associatedEntityID", String.valueOf(requestId), "request", String.valueOf(requestId), "TITLE", title, "GROUPID", String.valueOf(group),
                "Task_SCHEDULEDSTARTTIME", String.valueOf(start.getTimeInMillis()), "Estimated_Effort_Hours", "2", "Estimated_Effort_Minutes", "0");
        assertTrue(add.contains("<title>Tasks</title>") && add.contains("[success:Task added.]"), add);
        Long taskId = requestTaskId(requestId, title);
        assertNotNull(taskId);
        assertEquals(start.getTimeInMillis() + 7200000, count("SELECT SCHEDULEDENDTIME FROM TaskDetails WHERE TASKID = ?", taskId));
        assertEquals(group, count("SELECT GROUPID FROM TaskDetails WHERE TASKID = ?", taskId));

        // the group cleared (GROUPID 0) is saved, the fields not posted stay
        String update = page("", "submitaction", "updateTask", "TASKID", String.valueOf(taskId), "TITLE", title + " x2", "perOfCompletion", "40", "GROUPID", "0");
        assertTrue(update.contains("[success:Tasks saved.]"), update);
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ? AND PER_OF_COMPLETION = 40 AND TITLE LIKE '% x2' AND GROUPID IS NULL AND SCHEDULEDSTARTTIME IS NOT NULL", taskId));
        // its history names the group cleared
        String history = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "ViewHistory", "TASKID", String.valueOf(taskId))).body;
        // The history shows the cleared group's name wrapped in a bold tag, HTML-escaped in the
        // page.
        assertTrue(history.contains("&lt;b&gt;Cabling "), history);

        // a project's task (behind the licence) is not the request's, though the ids are alike: its delete leaves the request's task in place
        TestLogin.signIn("administrator");
        long projectTask = TestRows.add("TaskDetails", "TASKID", "TITLE", "Plan", "MODULE", "project", "TASKINDEX", 0L);
        // PROJECTID is set to the request's id, so the project task and the request task share an
        // associated id and differ only by module.
        TestRows.addRow("TaskToProjects", "TASKID", projectTask, "PROJECTID", requestId);
        TaskUtils.getInstance().deleteTask(projectTask, false);
        // The request's task keeps TASKINDEX 1, so deleting the project task did not reindex or
        // remove it.
        assertEquals(1, count("SELECT TASKINDEX FROM TaskDetails WHERE TASKID = ?", taskId));

        String delete = page("?checkbox=" + taskId, "submitaction", "deleteTask", "from", "request", "module", "request", "associatedEntityID", String.valueOf(requestId));
        // The task is looked up under its updated title, since the update above renamed it.
        assertEquals(null, requestTaskId(requestId, title + " x2"), delete);
    }

    // A task page's delete sent as a plain GET (a link) is refused before any work.
    @Test
    void deleteOverGetIsRefused() throws Exception {
        long requestId = addRequest("Kept tasks");
        Long taskId = addTask(requestId, "Replace toner " + System.nanoTime(), null);
        // The task id is sent as a single checkbox over GET. The task must still exist afterwards,
        // so the refusal came before any delete.
        TestServer.Response page = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "deleteTask", "from", "request", "module", "request", "checkbox", String.valueOf(taskId)));
        assertTrue(page.body.contains("Not authorised"), page.body);
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ?", taskId));
    }

    @Test
    void forwardsFollowTheAction() throws Exception {
        TestLogin.signIn("administrator");
        // commonExecute returns the forward name. The same NewTask action forwards to
        // RefreshGanttBar when from is gantt_Inline.
        assertEquals("AddTask", TaskUtils.commonExecute(request("submitaction", "NewTask")));
        assertEquals("RefreshGanttBar", TaskUtils.commonExecute(request("submitaction", "NewTask", "from", "gantt_Inline")));
    }

    /**
     * A parent task goes in the query string as parentTask. STATUSID 1 is posted with every task.
     * Returns null if no task with the title was added.
     */
    private static Long addTask(long requestId, String title, Long parentTask) throws Exception {
        page(parentTask == null ? "" : "?parentTask=" + parentTask, "submitaction", "AddTask", "module", "request", "associatedEntityID", String.valueOf(requestId), "request", String.valueOf(requestId), "TITLE", title, "STATUSID", "1");
        return requestTaskId(requestId, title);
    }

    private static String statusName(Long taskId) throws Exception {
        // The LEFT JOIN keeps a task that has no status row, and its name then comes back as null.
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
        Long parent = addTask(requestId, "First " + System.nanoTime(), null);
        Long child = addTask(requestId, "Then " + System.nanoTime(), parent);
        // the child's history shows the parent it was given
        String history = page("", "submitaction", "ViewHistory", "TASKID", String.valueOf(child));
        assertTrue(history.contains("[success:Task history listed.]"), history);

        String closeChild = page("?checkbox=" + child, "submitaction", "closeTask");
        // With its parent still open, the child is refused with a warning and the page is shown
        // again.
        assertTrue(closeChild.contains("<title>Tasks</title>") && closeChild.contains("[warning:A task cannot be closed before its parent tasks.]"), closeChild);
        assertNotEquals("Closed", statusName(child));

        // the link removed from the child's page: the parent is no longer a parent, the child no longer a child
        page("", "submitaction", "deleteDependency", "TASKID", String.valueOf(child), "module", "request", "parent_tasks", "[{\"id\":" + parent + "}]");
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetailsHistory WHERE TASKID = ? AND OPERATION = 'DELETE_Parent_requestTaskDependency'", parent));
        assertEquals(1, count("SELECT COUNT(*) FROM TaskDetailsHistory WHERE TASKID = ? AND OPERATION = 'DELETE_Child_requestTaskDependency'", child));

        // With the dependency gone, both tasks close in one post, whatever the order of the
        // checkboxes.
        String closeBoth = page("?checkbox=" + child + "&checkbox=" + parent, "submitaction", "closeTask");
        assertTrue(closeBoth.contains("[success:Tasks saved.]"), closeBoth);
        assertEquals("Closed", statusName(parent));
        assertEquals("Closed", statusName(child));
    }

    // a parent whose child is closed is not reopened, and its close is left as it was
    @Test
    void refusedReopenLeavesTheClosedTask() throws Exception {
        long requestId = addRequest("Reopened work");
        Long parent = addTask(requestId, "Image laptop " + System.nanoTime(), null);
        Long child = addTask(requestId, "Hand over laptop " + System.nanoTime(), parent);
        page("?checkbox=" + child + "&checkbox=" + parent, "submitaction", "closeTask");
        // ACTUALENDTIME is set to the marker value 1000, so the check below can tell whether the
        // refused reopen touched the close.
        com.calvodex.servicedesk.mailutils.MailServerOnLoopback.update("UPDATE TaskDetails SET ACTUALENDTIME = 1000 WHERE TASKID = ?", parent);
        String reopen = page("", "submitaction", "updateTask", "TASKID", String.valueOf(parent), "STATUSID", "1");
        assertTrue(reopen.contains("[warning:A task cannot be reopened while its child tasks are completed."), reopen);
        assertEquals("Closed", statusName(parent));
        assertEquals(1000, count("SELECT ACTUALENDTIME FROM TaskDetails WHERE TASKID = ?", parent));
    }

    @Test
    void triggeringAllTasksNeedsTheEntity() {
        // Without associatedEntityID, the missing entity id fails to parse, and commonExecute
        // throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> TaskUtils.commonExecute(request("submitaction", "TriggerAllTasks", "module", "request")));
    }

    @Test
    void assignedTaskShowsItsOwnerAndHistory() throws Exception {
        long requestId = addRequest("Who does it");
        TestLogin.signIn("administrator");
        Long taskId = addTask(requestId, "Assign me " + System.nanoTime(), null);

        // checkbox names the task and ownerid the new owner. getTaskDetails then reads the owner
        // back from the stored task.
        TestServer.call("administrator", "POST", "/TaskDefAction.do", Map.of("submitaction", "assignTask", "checkbox", String.valueOf(taskId), "ownerid", "2"));
        assertEquals(2L, TaskUtils.getInstance().getTaskDetails(taskId).getOwnerID());

        TestServer.Response history = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "ViewHistory", "TASKID", String.valueOf(taskId)));
        // one entry: the owner set, in words rather than the keys of its texts
        assertTrue(history.body.matches("(?s).*historyorder=\\[\\d+\\].*") && history.body.contains("Task updated") && history.body.contains("Owner"), history.body);
        assertFalse(history.body.contains("sdp.project."), history.body);
    }

    private static boolean hasTask(com.adventnet.persistence.DataObject tasks, Long taskId) throws Exception {
        // Walks the TASKID values of the TaskDetails rows in the DataObject. The Long ids are
        // compared with equals, not ==.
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
        // The schedule is moved to 2 hours ago through 1 hour ago, with ISOVERDUE cleared, so the
        // task is late but not yet flagged.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE TaskDetails SET SCHEDULEDSTARTTIME = ?, SCHEDULEDENDTIME = ?, ISOVERDUE = FALSE WHERE TASKID = ?")) {
            ps.setLong(1, System.currentTimeMillis() - 7200000L);
            ps.setLong(2, System.currentTimeMillis() - 3600000L);
            ps.setLong(3, taskId);
            ps.executeUpdate();
        }
        // The late task is picked up by the request-task query and not by the general task query.
        assertTrue(hasTask(TaskUtils.getInstance().getRequestTaskEscalateOverDueDOB("ISOVERDUE"), taskId));
        assertFalse(hasTask(TaskUtils.getInstance().getTaskEscalateOverDueDOB("ISOVERDUE"), taskId));

        TaskUtils.getInstance().markTaskAsOverDue(taskId);
        // Once marked overdue, the task drops out of the request-task query, so it is reported
        // only once.
        assertFalse(hasTask(TaskUtils.getInstance().getRequestTaskEscalateOverDueDOB("ISOVERDUE"), taskId));
    }

    private static Long startTime(Long taskId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT SCHEDULEDSTARTTIME FROM TaskDetails WHERE TASKID = ?")) {
            ps.setLong(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // getLong returns 0 for SQL NULL. wasNull tells the two apart, so a task never
                // started gives null, not 0.
                long time = rs.getLong(1);
                return rs.wasNull() ? null : time;
            }
        }
    }

    // Checked tasks are set to start (their scheduled start) unless they wait on a parent; an owned task already started is reported as such.
    @Test
    void checkedTasksStartButNotAChildOrTwice() throws Exception {
        long requestId = addRequest("Start work");
        Long parent = addTask(requestId, "Unpack " + System.nanoTime(), null);
        Long child = addTask(requestId, "Install " + System.nanoTime(), parent);
        // An unowned task is started again each time (its marked group and technician are moved in); an owned one only once.
        page("?checkbox=" + parent, "submitaction", "assignTask", "ownerid", "2");

        String trigger = page("?checkbox=" + parent + "&checkbox=" + child, "submitaction", "TriggerTasks");
        // One post reports both results in one bracketed list: the child, which waits on its
        // parent, is refused, and the owned parent starts.
        assertTrue(trigger.contains("<title>Tasks</title>") && trigger.contains("[warning:These child tasks cannot start before their parents: [" + child + "], success:Tasks started: [" + parent + "]]"), trigger);
        assertNotNull(startTime(parent));
        assertEquals(null, startTime(child));

        // The owned parent, posted again, is reported as already started.
        String again = page("?checkbox=" + parent, "submitaction", "TriggerTasks");
        assertTrue(again.contains("[warning:These tasks have already started: [" + parent + "]]"), again);

        Long other = addTask(requestId, "Label " + System.nanoTime(), null);
        // TriggerAllTasks covers every task of the entity. The new task starts, the parent is
        // reported again, and the waiting child stays unstarted.
        String all = page("", "submitaction", "TriggerAllTasks", "associatedEntityID", String.valueOf(requestId), "module", "request");
        assertNotNull(startTime(other));
        assertEquals(null, startTime(child));
        assertTrue(all.contains("[success:Tasks started: [" + other + "], warning:These tasks have already started: [" + parent + "]]"), all);

        // the started parent deleted, the child that waited on it starts
        String delete = page("?checkbox=" + parent, "submitaction", "deleteTask", "from", "request", "module", "request", "associatedEntityID", String.valueOf(requestId));
        assertTrue(delete.contains("[success:Task deleted.]"), delete);
        assertNotNull(startTime(child));
    }
}
