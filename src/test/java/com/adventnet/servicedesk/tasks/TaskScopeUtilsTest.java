/*
 * Checks who may see and change the tasks of a request. It covers whether a requester can view
 * them, as the request's template decides, and what add, edit and delete allow for an
 * administrator and for a guest. It also covers how an owner or group outside the request's site
 * is cleared from a task form, and whether the list criteria and the detail lookup hide a
 * request's tasks from a guest. Users are switched with TestLogin.signIn, and the tests that do so
 * clear the credentials and thread-local state in finally blocks. Requests come from the REST API
 * as administrator, while templates and template links are written straight to the database.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskScopeUtilsTest {

    @Test
    void requesterSeesTasksOnlyWhereTheTemplateAllows() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Can I see tasks"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("guest");
        // The check returns false both for the new request and for an id that matches no request,
        // rather than throwing.
        assertFalse(TaskScopeUtils.getInstance().canRequesterViewTasks(requestId));
        assertFalse(TaskScopeUtils.getInstance().canRequesterViewTasks(-99L));

        // A template flagged CAN_REQUESTER_VIEW_TASKS is inserted under a unique name. Its
        // generated TEMPLATEID is read back from the returned DataObject and written onto the
        // request's WorkOrder row by SQL, after which the same check turns true.
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATENAME", "Visible tasks " + System.nanoTime());
        template.set("STATUS", "ACTIVE");
        template.set("ISDELETED", false);
        template.set("IS_CATALOG_TEMPLATE", false);
        template.set("CAN_REQUESTER_VIEW_TASKS", true);
        dob.addRow(template);
        dob = ResourcesUtil.getInstance().add(dob);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?")) {
            ps.setLong(1, (Long) dob.getFirstValue("RequestTemplate_List", "TEMPLATEID"));
            ps.setLong(2, requestId);
            ps.executeUpdate();
        }
        assertTrue(TaskScopeUtils.getInstance().canRequesterViewTasks(requestId));
    }

    // Add, edit and delete follow access to the request; a task owner may edit without it. An owner or
    // group that is not of the request's site is cleared.
    @Test
    void taskPermissionsFollowTheRequestAndTheSite() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Whose tasks").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        try {
            TestLogin.signIn("administrator");
            TaskScopeUtils scope = TaskScopeUtils.getInstance();
            assertTrue(scope.isAllowedToAddTask("request", requestId));
            // With the fourth argument null no task owner is given, so only access to the request
            // decides. For the guest, the same call with the guest's id in that place is allowed.
            assertTrue(scope.isAllowedToEditTask("request", requestId, null, null, null));
            assertTrue(scope.isAllowedToDeleteTask("request", requestId, null, null, null, null));

            TestLogin.signIn("guest");
            Long guestId = HdServiceDeskUtil.getInstance().getUserId();
            assertFalse(scope.isAllowedToAddTask("request", requestId));
            assertFalse(scope.isAllowedToEditTask("request", requestId, null, null, null));
            assertTrue(scope.isAllowedToEditTask("request", requestId, null, guestId, null));
            assertFalse(scope.isAllowedToDeleteTask("request", requestId, null, null, null, null));
            // A general task has no request, so the entity id is null, and the guest is refused
            // there as well.
            assertFalse(scope.isAllowedToDeleteTask("general", null, null, null, null, null));

            TestLogin.signIn("administrator");
            // The form names an arbitrary group id and the guest as owner. The request was created
            // on site 1, which the check copies into the form's site id.
            TaskDetailsForm form = new TaskDetailsForm();
            form.setModule("request");
            form.setAssocentity(requestId);
            form.setGroupID(987654321L);
            form.setOwnerID(guestId);
            scope.checkGroupTechCombatibility(form);
            assertEquals(1L, form.getSiteid());
            assertNull(form.getGroupID());
            assertNull(form.getOwnerID());
        } finally {
            // Clearing the credentials and the thread-local state keeps this test's signed-in user
            // from carrying over into later tests.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    /**
     * Runs the standard task select, narrowed by the list criteria for the request as the current
     * user sees it, and then looks for the task's row. A result without the TaskDetails table
     * counts as not listed.
     */
    private static boolean listed(Long taskId, long requestId) throws Exception {
        com.adventnet.ds.query.SelectQueryImpl query = TaskUtils.getInstance().getTaskSelectQuery();
        query.setCriteria(TaskScopeUtils.getInstance().getTaskListCriteria("request", requestId, null));
        DataObject tasks = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
        return tasks.containsTable("TaskDetails") && tasks.getRow("TaskDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TaskDetails", "TASKID"), taskId, 0)) != null;
    }

    // A requester neither lists nor opens the tasks of a request whose template hides them, unless one is theirs.
    @Test
    void requesterIsScopedOutOfRequestTasks() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Hidden tasks").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        try {
            TestLogin.signIn("administrator");
            // Adds the task through the AddTask action directly, as the administrator signed in
            // above, with a unique title.
            java.util.HashMap params = new java.util.HashMap();
            params.put("submitaction", "AddTask");
            params.put("module", "request");
            params.put("associatedEntityID", String.valueOf(requestId));
            params.put("request", String.valueOf(requestId));
            params.put("TITLE", "Back up mail " + System.nanoTime());
            params.put("STATUSID", "1");
            com.calvodex.servicedesk.framework.util.SDRequestWrapper add = new com.calvodex.servicedesk.framework.util.SDRequestWrapper(params);
            TaskUtils.commonExecute(add);
            Long taskId = ((TaskDetailsForm) add.getAttribute("TaskForm")).getTaskID();
            assertTrue(listed(taskId, requestId));
            assertFalse(TaskUtils.getInstance().getTaskDetailsDO(taskId, true).isEmpty());

            TestLogin.signIn("guest");
            assertFalse(listed(taskId, requestId));
            // For the guest, the detail lookup must throw a ServiceDeskException carrying error
            // code 4002 rather than return an empty result.
            assertEquals(4002, assertThrows(com.adventnet.servicedesk.ServiceDeskException.class, () -> TaskUtils.getInstance().getTaskDetailsDO(taskId, true)).getErrorCode());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
