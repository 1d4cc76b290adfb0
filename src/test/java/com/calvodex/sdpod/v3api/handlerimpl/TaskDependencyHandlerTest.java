/*
 * Exercises task dependencies over the v3 API: a dependency links a parent task to a child task,
 * is added, listed, read and deleted through task_dependencies paths, and shows in task histories
 * and in when a child gets started. Small helpers post a task and return its id, build the
 * parent/child body, read a task's latest history operation and pull the first response message.
 * Each test creates its own request and builds every later call from the ids the server returns,
 * so each step needs the one before it to succeed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskDependencyHandlerTest {

    /**
     * Refusals in this class are compared by the status_code in this first messages entry rather
     * than by the HTTP status.
     */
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
        // Parent and child are the same task, so both posts below are refused; one body serves
        // both, and the two refusals are told apart only by their codes.
        JSONObject dependency = new JSONObject().put("task_dependency", new JSONObject()
                .put("parent_task", new JSONObject().put("id", taskId)).put("child_task", new JSONObject().put("id", taskId)));

        Response self = TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency);
        assertEquals(4001, message(self).getInt("status_code"), self.body);

        // The same body is posted at the task-level path instead of the request-level one, and a
        // different code than the self-dependency's is expected.
        Response underTask = TestServer.api("administrator", "POST", "tasks/" + taskId + "/task_dependencies", dependency);
        assertEquals(4002, message(underTask).getInt("status_code"), underTask.body);
    }

    /**
     * Posts a task under the request with status id 1, which the close test below expects to read
     * back as Open, and returns the id the server gave it.
     */
    private static long task(long requestId, String title) throws Exception {
        Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks", new JSONObject().put("task",
                new JSONObject().put("title", title).put("status", new JSONObject().put("id", 1))));
        return task.json().getJSONObject("task").getLong("id");
    }

    private static JSONObject dependency(long parent, long child) {
        return new JSONObject().put("task_dependency", new JSONObject()
                .put("parent_task", new JSONObject().put("id", parent)).put("child_task", new JSONObject().put("id", child)));
    }

    /**
     * Entry 0 is taken as the latest operation, so the checks that call this right after an add or
     * delete rely on the history coming back newest first.
     */
    private static String lastOperation(long requestId, long task) throws Exception {
        Response history = TestServer.api("administrator", "GET", "requests/" + requestId + "/tasks/" + task + "/history", null);
        return history.json().getJSONArray("history").getJSONObject(0).getString("operation");
    }

    // A dependency is named by its two tasks: it is listed under the request and under its tasks, and deleted by them.
    @Test
    void dependencyIsAddedListedAndDeleted() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Move the file server")));
        long id = request.json().getJSONObject("request").getLong("id");
        long parent = task(id, "Back up shares");
        long child = task(id, "Power down old server");
        String path = "requests/" + id + "/task_dependencies";

        // One add writes a history entry on each task, told apart by the Parent or Child part of
        // the operation name.
        Response added = TestServer.api("administrator", "POST", path, dependency(parent, child));
        assertEquals(201, added.status, added.body);
        // each task's history tells of the dependency
        assertEquals("ADD_Parent_requestTaskDependency", lastOperation(id, parent));
        assertEquals("ADD_Child_requestTaskDependency", lastOperation(id, child));
        // After one add the request-level list holds exactly one entry, and its child_task is the
        // child posted.
        JSONArray listed = TestServer.api("administrator", "GET", path, null).json().getJSONArray("task_dependencies");
        assertEquals(1, listed.length());
        assertEquals(child, listed.getJSONObject(0).getJSONObject("child_task").getLong("id"));
        // The same dependency is reachable from the child's own task_dependencies path and, on the
        // task read, through include=dependencies, where it is shown by its parent_task.
        Response underTask = TestServer.api("administrator", "GET", "requests/" + id + "/tasks/" + child + "/task_dependencies", null);
        assertEquals(1, underTask.json().getJSONArray("task_dependencies").length(), underTask.body);
        Response withDependencies = TestServer.api("administrator", "GET", "requests/" + id + "/tasks/" + child, new JSONObject().put("include", new JSONArray().put("dependencies")));
        assertEquals(parent, withDependencies.json().getJSONObject("task").getJSONArray("dependencies").getJSONObject(0).getJSONObject("parent_task").getLong("id"), withDependencies.body);

        // Delete takes the same parent/child body as the add, so the dependency is named by its
        // two tasks; afterwards the request's list is empty.
        Response deleted = TestServer.api("administrator", "DELETE", path, dependency(parent, child));
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(0, TestServer.api("administrator", "GET", path, null).json().getJSONArray("task_dependencies").length());
        // the child's history of the delete names the parent, as the add's does
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetailsHistory h JOIN TaskDetailsHistoryDiff d ON d.HISTORYID = h.HISTORYID"
                + " WHERE h.TASKID = ? AND h.OPERATION = 'DELETE_Child_requestTaskDependency' AND d.COLUMNNAME = 'DependencyId' AND d.CURRENT_VALUE = '" + parent + "'", child));
        // the task pages still show each task's history, the deleted dependency with it
        for (long task : new long[] { parent, child }) {
            // The ViewHistory action must still list history for both tasks once the dependency is
            // gone; success is recognised by the marker text in the page body.
            Response page = TestServer.call("administrator", "GET", "/TaskDefAction.do", Map.of("submitaction", "ViewHistory", "TASKID", String.valueOf(task)));
            assertTrue(page.body.contains("[success:Task history listed.]"), page.body);
        }

        // with the parent's first dependency there, a second one answers with its own child, and the list holds each child once
        long other = task(id, "Label the new server");
        // Re-adds the link deleted above, so the parent again has one dependency before the second
        // post.
        TestServer.api("administrator", "POST", path, dependency(parent, child));
        Response second = TestServer.api("administrator", "POST", path, dependency(parent, other));
        // The answer to the second post names the new child, not the parent's earlier child.
        assertEquals(other, second.json().getJSONObject("task_dependency").getJSONObject("child_task").getLong("id"), second.body);
        listed = TestServer.api("administrator", "GET", path, null).json().getJSONArray("task_dependencies");
        // Summing the two listed child ids checks both children without fixing an order: with
        // child 11 and other 13 either order gives 24. Entry 1 is read, so a list shorter than two
        // throws.
        assertEquals(child + other, listed.getJSONObject(0).getJSONObject("child_task").getLong("id") + listed.getJSONObject(1).getJSONObject("child_task").getLong("id"), listed.toString());
    }

    // A dependency deleted by its id (its parent task's) is the one read by that id: the parent's other dependency stays.
    @Test
    void deleteByIdRemovesOnlyTheDependencyItNames() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Retire the old NAS"))).json().getJSONObject("request").getLong("id");
        long parent = task(id, "Copy the shares");
        long first = task(id, "Wipe the disks");
        long second = task(id, "Recycle the box");
        String path = "requests/" + id + "/task_dependencies";
        TestServer.api("administrator", "POST", path, dependency(parent, first));
        TestServer.api("administrator", "POST", path, dependency(parent, second));
        // Reading by the parent's id returns one of its two dependencies; which child it names is
        // not fixed here, so the test keeps it as named.
        long named = TestServer.api("administrator", "GET", path + "/" + parent, null).json().getJSONObject("task_dependency").getJSONObject("child_task").getLong("id");

        // Deleting by that same id must remove exactly the dependency the read returned.
        Response deleted = TestServer.api("administrator", "DELETE", path + "/" + parent, null);
        assertEquals(200, deleted.status, deleted.body);
        JSONArray listed = TestServer.api("administrator", "GET", path, null).json().getJSONArray("task_dependencies");
        assertEquals(1, listed.length(), listed.toString());
        // first + second - named is the child left: with first 5, second 6 and named 6 the
        // remaining child must be 5.
        assertEquals(first + second - named, listed.getJSONObject(0).getJSONObject("child_task").getLong("id"), listed.toString());
        assertEquals("DELETE_Parent_requestTaskDependency", lastOperation(id, parent));
        // Only the named child gets the Child delete entry; the child left keeps its dependency.
        assertEquals("DELETE_Child_requestTaskDependency", lastOperation(id, named));
    }

    // a child closed while its parent is open stays open, and the answer says why
    @Test
    void childIsNotClosedBeforeItsParent() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Swap the core switch"))).json().getJSONObject("request").getLong("id");
        long parent = task(id, "Stage the new switch");
        long child = task(id, "Move the uplinks");
        TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency(parent, child));
        // Both the plain edit path and the close path are tried with status Closed, and each must
        // leave the child Open.
        for (String path : new String[] { "/" + child, "/" + child + "/close" }) {
            Response closed = TestServer.api("administrator", "PUT", "requests/" + id + "/tasks" + path, new JSONObject().put("task", new JSONObject().put("status", new JSONObject().put("name", "Closed"))));
            // This answer's response_status is read as an array whose first element holds the
            // messages, unlike the object form read elsewhere in this class.
            assertEquals("A task cannot be closed before its parent tasks.", closed.json().getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message"), closed.body);
            assertEquals("Open", closed.json().getJSONObject("task").getJSONObject("status").getString("name"), closed.body);
        }
    }

    @Test
    void completedParentTriggersThePendingChild() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Replace the UPS")));
        long id = request.json().getJSONObject("request").getLong("id");
        long parent = task(id, "Order the UPS");
        long child = task(id, "Fit the UPS");
        // The parent is closed before the dependency exists, so the add itself, not a later close,
        // has to start the child.
        TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + parent + "/close", null);

        Response added = TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency(parent, child));
        assertEquals(201, added.status, added.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + id + "/tasks/" + child, null);
        // A started child carries scheduled_start_time as an object; an unstarted one has it null,
        // as the next test checks.
        assertTrue(read.json().getJSONObject("task").get("scheduled_start_time") instanceof JSONObject, read.body);
    }

    // a started parent deleted over the API triggers its child, as the task page's delete does: the child takes its start and marked owner
    @Test
    void deletedParentTriggersItsChild() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New laptop for Ana"))).json().getJSONObject("request").getLong("id");
        String tasks = "requests/" + id + "/tasks";
        // The parent gets owner 2 and a start of the current time, so it counts as started when it
        // is deleted below.
        long parent = TestServer.api("administrator", "POST", tasks, new JSONObject().put("task", new JSONObject().put("title", "Order laptop")
                .put("owner", new JSONObject().put("id", 2)).put("scheduled_start_time", new JSONObject().put("value", System.currentTimeMillis())))).json().getJSONObject("task").getLong("id");
        long child = task(id, "Image laptop");
        TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency(parent, child));
        // Marks owner 2 on the child; the mark alone does not start it, as the next check
        // confirms.
        TestServer.api("administrator", "PUT", tasks + "/" + child + "/mark", new JSONObject().put("task", new JSONObject().put("marked_owner", new JSONObject().put("id", 2))));
        assertTrue(TestServer.api("administrator", "GET", tasks + "/" + child, null).json().getJSONObject("task").isNull("scheduled_start_time"));

        // Deleting the started parent over the API must start the child and make its marked owner
        // its owner.
        Response deleted = TestServer.api("administrator", "DELETE", tasks + "/" + parent, null);
        assertEquals(200, deleted.status, deleted.body);
        JSONObject read = TestServer.api("administrator", "GET", tasks + "/" + child, null).json().getJSONObject("task");
        assertTrue(read.get("scheduled_start_time") instanceof JSONObject, read.toString());
        assertEquals(2, read.getJSONObject("owner").getLong("id"), read.toString());
        // a task with no dependents is deleted as before
        Response last = TestServer.api("administrator", "DELETE", tasks + "/" + child, null);
        assertEquals(200, last.status, last.body);
        // Both the HTTP status and response_status.status are checked, so a delete that answers
        // 200 with a failed status is caught.
        assertEquals("success", last.json().getJSONObject("response_status").getString("status"), last.body);
        // a parent that never started leaves its child unstarted, as the task page's delete does
        long idle = task(id, "Check warranty");
        long next = task(id, "Ship laptop");
        // The idle parent was posted by the helper, which gives it no start and no owner.
        TestServer.api("administrator", "POST", "requests/" + id + "/task_dependencies", dependency(idle, next));
        TestServer.api("administrator", "PUT", tasks + "/" + next + "/mark", new JSONObject().put("task", new JSONObject().put("marked_owner", new JSONObject().put("id", 2))));
        assertEquals(200, TestServer.api("administrator", "DELETE", tasks + "/" + idle, null).status);
        JSONObject kept = TestServer.api("administrator", "GET", tasks + "/" + next, null).json().getJSONObject("task");
        // Neither a start nor an owner is set on the child: its marked owner is not promoted when
        // the deleted parent had not started.
        assertTrue(kept.isNull("scheduled_start_time") && kept.isNull("owner"), kept.toString());
    }

    // Release paths need stage.id in the input: without it the dependency is not added.
    @Test
    void releaseDependencyWithoutStageIsRefused() throws Exception {
        long release = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Payroll 2.4")))
                .json().getJSONObject("release").getLong("id");
        // Task ids 1 and 2 are passed as they stand and the body has no stage; the test expects
        // the refusal code 4004 from the messages.
        Response added = TestServer.api("administrator", "POST", "releases/" + release + "/task_dependencies", dependency(1, 2));
        assertEquals(4004, message(added).getInt("status_code"), added.body);
    }
}
