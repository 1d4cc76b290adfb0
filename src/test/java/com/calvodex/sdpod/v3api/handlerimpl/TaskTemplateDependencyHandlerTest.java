/*
 * Exercises the task template dependency endpoints through TestServer.api as the administrator,
 * checking how a link between a parent and a child template task is validated, stored, listed and
 * removed. Each test builds its template tasks through the API or by writing rows directly with
 * MailServerOnLoopback.update and TestRows.add. It then posts bodies built by dependency() to a
 * request template, project template or milestone template path. Project and milestone links wrap
 * the same inner object under a different key. The pending-parent test adds fixed mapping ids to
 * the shared default request template and deletes them in a finally block, so tests that run later
 * on that template do not pick them up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskTemplateDependencyHandlerTest {

    /**
     * Returns the first entry of response_status.messages, whose status_code and message the tests
     * compare. With org.json, a reply whose messages array is empty makes getJSONObject(0) throw
     * JSONException rather than fail an assertion.
     */
    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    /**
     * Builds the request body. For example, dependency(90501, 90503) gives
     * {task_template_dependency:{parent_task_template:{id:90501},child_task_template:{id:90503}}}.
     * The ids are whatever the endpoint expects, which in the tests below are mapping or project
     * task template ids. The project tests unwrap the inner object and put it under
     * project_task_template_dependency.
     */
    private static JSONObject dependency(long parent, long child) {
        return new JSONObject().put("task_template_dependency", new JSONObject()
                .put("parent_task_template", new JSONObject().put("id", parent)).put("child_task_template", new JSONObject().put("id", child)));
    }

    /**
     * One template serves as both ends of the link, so only the path and the self-link decide the
     * outcome.
     */
    @Test
    void dependencyNeedsAParentAndTwoDifferentTemplates() throws Exception {
        // Created through the API, without a status, so its id is known and its status can be read
        // back.
        Response template = TestServer.api("administrator", "POST", "task_templates", new JSONObject().put("task_template", new JSONObject().put("name", "Check cabling").put("title", "Check cabling")));
        assertEquals(201, template.status, template.body);
        long id = template.json().getJSONObject("task_template").getLong("id");
        // added without a status, it is Open, as a template made from a task
        assertEquals(1, template.json().getJSONObject("task_template").getJSONObject("status").getLong("id"), template.body);

        // Posted to the bare path, with no request template id in it, the call is expected to
        // answer with code 4007.
        Response noParent = TestServer.api("administrator", "POST", "task_template_dependencies", dependency(id, id));
        assertEquals(4007, message(noParent).getInt("status_code"), noParent.body);

        // The same self-linking body under request template 1 is expected to fail with 4001 and
        // the generic invalid-dependency message.
        Response self = TestServer.api("administrator", "POST", "request_templates/1/task_template_dependencies", dependency(id, id));
        assertEquals(4001, message(self).getInt("status_code"), self.body);
        assertEquals("The dependency is not valid.", message(self).getString("message"), self.body);
    }

    // A task template of the default request template, in the given status, under the given mapping id.
    private static void templateTask(long mappingId, String title, long statusId) throws Exception {
        // The status is passed by id, so a caller can create a template that starts in a status
        // other than 1.
        Response template = TestServer.api("administrator", "POST", "task_templates", new JSONObject().put("task_template",
                new JSONObject().put("name", title).put("title", title).put("status", new JSONObject().put("id", statusId))));
        long id = template.json().getJSONObject("task_template").getLong("id");
        // Ties the new task template to request template 1 under a MAPPINGID the caller picks. The
        // dependency bodies then name that mapping id, not the task template id. TASKINDEX is 1
        // for every row added here.
        MailServerOnLoopback.update("INSERT INTO RequestTaskTemplate (MAPPINGID, REQTEMPLATEID, TEMPLATEID, TASKINDEX) VALUES (?, 1, ?, 1)", mappingId, id);
    }

    @Test
    void pendingParentTakesOnlyAPendingChild() throws Exception {
        // Mappings 90501 and 90503 are in status 1 and 90502 is in status 3, so for parent 90501
        // only 90503 is a pending child.
        templateTask(90501L, "Order cable 90501", 1L);
        templateTask(90502L, "Cable done 90502", 3L);
        templateTask(90503L, "Lay cable 90503", 1L);
        String path = "request_templates/1/task_template_dependencies";
        // The assertions live in a helper called inside try, so the three mapping rows are removed
        // even when one of them fails.
        try {
            dependOnlyOnPendingParents(path);
        } finally {
            // requests added on the default template later would get these tasks
            MailServerOnLoopback.update("DELETE FROM RequestTaskTemplate WHERE MAPPINGID IN (?, ?, ?)", 90501L, 90502L, 90503L);
        }
    }

    private static void dependOnlyOnPendingParents(String path) throws Exception {
        // Linking parent 90501 to the status-3 task 90502 is expected to be refused with 4001,
        // with the message asserted on the next line.
        Response resolvedChild = TestServer.api("administrator", "POST", path, dependency(90501L, 90502L));
        assertEquals(4001, message(resolvedChild).getInt("status_code"), resolvedChild.body);
        assertEquals("A task cannot depend on its own child.", message(resolvedChild).getString("message"), resolvedChild.body);

        // Both ends are in status 1 here, so the link is expected to be created with 201.
        Response added = TestServer.api("administrator", "POST", path, dependency(90501L, 90503L));
        assertEquals(201, added.status, added.body);
        // the parent is the template's task (mapping 90501), named by its task template
        assertEquals("Order cable 90501", added.json().getJSONObject("task_template_dependency").getJSONObject("parent_task_template").getString("title"), added.body);
        Response listed = TestServer.api("administrator", "GET", path, null);
        // Exactly one link is listed, so the refused link above was not stored.
        assertEquals(1, listed.json().getJSONArray("task_template_dependencies").length(), listed.body);
        // DELETE carries the same body as the POST to name the link to remove.
        assertEquals(200, TestServer.api("administrator", "DELETE", path, dependency(90501L, 90503L)).status);
        // Removal is checked at the table level: no row in Temp_TaskDependencies may still hold
        // 90501 as TASKID.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Temp_TaskDependencies WHERE TASKID = ?", 90501L));
    }

    @Test
    void requestAndProjectTemplatesKeepTheirOwnLinks() throws Exception {
        // Called before any row is written directly; its return value is not used.
        TestServer.port();
        // System.nanoTime makes the template name differ on each run.
        long requestTemplate = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Move desk " + System.nanoTime());
        long projectTemplate = TestRows.add("ProjectTemplate", "PROJECTTEMPLATEID", "TITLE", "Move office");
        long task = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Pack boxes", "STATUSID", 1L);
        // both mapping tables reach the same highest id, as when each holds as many template tasks
        MailServerOnLoopback.update("INSERT INTO RequestTaskTemplate (MAPPINGID) VALUES (93000)");
        MailServerOnLoopback.update("INSERT INTO ProjectTaskTemplate (MAPPINGID) VALUES (93000)");
        // request[i] and project[i] hold the ids TestRows.add returns for two mappings of the same
        // task template, one pair per table.
        long[] request = new long[2];
        long[] project = new long[2];
        for (int i = 0; i < 2; i++) {
            request[i] = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", requestTemplate, "TEMPLATEID", task, "TASKINDEX", 1L);
            project[i] = TestRows.add("ProjectTaskTemplate", "MAPPINGID", "PROJECTTEMPLATEID", projectTemplate, "TEMPLATEID", task);
        }
        // The 93000 rows only served to line up the highest ids and are removed before any link is
        // made.
        MailServerOnLoopback.update("DELETE FROM RequestTaskTemplate WHERE MAPPINGID = 93000");
        MailServerOnLoopback.update("DELETE FROM ProjectTaskTemplate WHERE MAPPINGID = 93000");

        assertEquals(201, TestServer.api("administrator", "POST", "request_templates/" + requestTemplate + "/task_template_dependencies", dependency(request[0], request[1])).status);
        // The project link reuses the inner dependency object under
        // project_task_template_dependency and posts it to the project template path.
        Response projectLink = TestServer.api("administrator", "POST", "project_templates/" + projectTemplate + "/task_template_dependencies", new JSONObject().put("project_task_template_dependency",
                dependency(project[0], project[1]).getJSONObject("task_template_dependency")));
        assertEquals(201, projectLink.status, projectLink.body);
        // Only the request link may appear under the request template, even though project
        // mappings with the same kind of ids were linked too.
        Response listed = TestServer.api("administrator", "GET", "request_templates/" + requestTemplate + "/task_template_dependencies", null);
        assertEquals(1, listed.json().getJSONArray("task_template_dependencies").length(), listed.body);
    }

    @Test
    void milestoneTemplateTasksAreLinkedWithinTheirProjectTemplate() throws Exception {
        TestServer.port();
        long projectTemplate = TestRows.add("ProjectTemplate", "PROJECTTEMPLATEID", "TITLE", "Open branch");
        // The milestone template belongs to the project template, and both ids form the milestone
        // path below.
        long milestoneTemplate = TestRows.add("MilestoneTemplate", "MILESTONETEMPLATEID", "TITLE", "Fit out", "PROJECTTEMPLATEID", projectTemplate);
        String milestone = "project_templates/" + projectTemplate + "/milestone_templates/" + milestoneTemplate;
        long[] tasks = new long[2];
        for (int i = 0; i < 2; i++) {
            long task = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Fit out step " + i, "STATUSID", 1L);
            // Adding a task template under the milestone returns a project_task_template. Its id,
            // not the task template id, is what the dependency bodies name.
            Response added = TestServer.api("administrator", "POST", milestone + "/task_templates", new JSONObject().put("project_task_template", new JSONObject().put("task_template", new JSONObject().put("id", task))));
            assertEquals(201, added.status, added.body);
            tasks[i] = added.json().getJSONObject("project_task_template").getLong("id");
        }
        Response linked = TestServer.api("administrator", "POST", milestone + "/task_template_dependencies", new JSONObject().put("project_task_template_dependency",
                dependency(tasks[0], tasks[1]).getJSONObject("task_template_dependency")));
        // tasks[0] becomes the parent of tasks[1].
        assertEquals(201, linked.status, linked.body);
        // The reverse link would close a loop between the two tasks, so it is expected to be
        // refused with 4001.
        Response cycle = TestServer.api("administrator", "POST", milestone + "/task_template_dependencies", new JSONObject().put("project_task_template_dependency",
                dependency(tasks[1], tasks[0]).getJSONObject("task_template_dependency")));
        assertEquals(4001, message(cycle).getInt("status_code"), cycle.body);
        // the project template's links, which a new project copies, hold the milestone's link too
        Response listed = TestServer.api("administrator", "GET", "project_templates/" + projectTemplate + "/task_template_dependencies", null);
        assertEquals(1, listed.json().getJSONArray("task_template_dependencies").length(), listed.body);
        // the milestone's tasks are not listed again as tasks of the project template itself
        Response projectTasks = TestServer.api("administrator", "GET", "project_templates/" + projectTemplate + "/task_templates", null);
        assertEquals(0, projectTasks.json().getJSONArray("task_templates").length(), projectTasks.body);
    }
}
