/*
 * Creates task templates through the API, ties three of them to request template 1 by inserting
 * RequestTaskTemplate rows, and checks how dependencies between template tasks are refused, added,
 * listed and removed. Dependency bodies name tasks by those mapping ids. The second test therefore
 * runs its checks in a separate method inside try and deletes the mapping rows in finally.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskTemplateDependencyHandlerTest {

    /**
     * Returns the first entry of response_status.messages; org.json throws if that array is
     * missing or empty.
     */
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
        // added without a status, it is Open, as a template made from a task
        assertEquals(1, template.json().getJSONObject("task_template").getJSONObject("status").getLong("id"), template.body);

        // The same self-dependency body, posted without a request template in the path, answers
        // 4007 instead of the 4001 that the next call gets.
        Response noParent = TestServer.api("administrator", "POST", "task_template_dependencies", dependency(id, id));
        assertEquals(4007, message(noParent).getInt("status_code"), noParent.body);

        Response self = TestServer.api("administrator", "POST", "request_templates/1/task_template_dependencies", dependency(id, id));
        assertEquals(4001, message(self).getInt("status_code"), self.body);
        assertEquals("The dependency is not valid.", message(self).getString("message"), self.body);
    }

    // A task template of the default request template, in the given status, under the given mapping id.
    private static void templateTask(long mappingId, String title, long statusId) throws Exception {
        Response template = TestServer.api("administrator", "POST", "task_templates", new JSONObject().put("task_template",
                new JSONObject().put("name", title).put("title", title).put("status", new JSONObject().put("id", statusId))));
        long id = template.json().getJSONObject("task_template").getLong("id");
        // Ties the new template to request template 1 at task index 1; the dependency calls then
        // name this task by mappingId, not by the template id.
        MailServerOnLoopback.update("INSERT INTO RequestTaskTemplate (MAPPINGID, REQTEMPLATEID, TEMPLATEID, TASKINDEX) VALUES (?, 1, ?, 1)", mappingId, id);
    }

    @Test
    void pendingParentTakesOnlyAPendingChild() throws Exception {
        // Gives two Open tasks and one in status 3, which is the child the next method expects to
        // be refused.
        templateTask(90501L, "Order cable 90501", 1L);
        templateTask(90502L, "Cable done 90502", 3L);
        templateTask(90503L, "Lay cable 90503", 1L);
        String path = "request_templates/1/task_template_dependencies";
        try {
            dependOnlyOnPendingParents(path);
        } finally {
            // requests added on the default template later would get these tasks
            MailServerOnLoopback.update("DELETE FROM RequestTaskTemplate WHERE MAPPINGID IN (?, ?, ?)", 90501L, 90502L, 90503L);
        }
    }

    private static void dependOnlyOnPendingParents(String path) throws Exception {
        // Child 90502 is the task in status 3, so the Open parent 90501 may not take it.
        Response resolvedChild = TestServer.api("administrator", "POST", path, dependency(90501L, 90502L));
        assertEquals(4001, message(resolvedChild).getInt("status_code"), resolvedChild.body);
        assertEquals("A task cannot depend on its own child.", message(resolvedChild).getString("message"), resolvedChild.body);

        // Child 90503 is Open like the parent and is accepted.
        Response added = TestServer.api("administrator", "POST", path, dependency(90501L, 90503L));
        assertEquals(201, added.status, added.body);
        // the parent is the template's task (mapping 90501), named by its task template
        assertEquals("Order cable 90501", added.json().getJSONObject("task_template_dependency").getJSONObject("parent_task_template").getString("title"), added.body);
        // Only the one accepted dependency is listed; the refused attempt left nothing behind.
        Response listed = TestServer.api("administrator", "GET", path, null);
        assertEquals(1, listed.json().getJSONArray("task_template_dependencies").length(), listed.body);
        // The removal names the dependency in a request body rather than by a path id; afterwards
        // no Temp_TaskDependencies row keeps 90501 as its TASKID.
        assertEquals(200, TestServer.api("administrator", "DELETE", path, dependency(90501L, 90503L)).status);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Temp_TaskDependencies WHERE TASKID = ?", 90501L));
    }
}
