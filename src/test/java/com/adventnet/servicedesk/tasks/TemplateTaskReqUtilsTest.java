/*
 * Checks two ways request templates handle their tasks: copying one template's task list into
 * another template, and creating tasks only once a request's approval comes through. The first
 * test writes rows straight into the database, calls the copy method and reads the copy back with
 * plain SQL through the two helpers. The second drives the running server over its REST API, first
 * as administrator to create the request and its approval level, then as guest to approve it, and
 * counts task rows before and after. Template names carry System.nanoTime() so repeated runs do
 * not collide on names.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TemplateTaskReqUtilsTest {

    /**
     * Runs one parameterised insert, binding the values to placeholders 1..n in the order given,
     * and returns the first generated key, or -1 when the driver reports none, so a table without
     * a generated key yields -1 rather than an error.
     */
    private static long insert(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    /**
     * Binds the id to the single placeholder and collects the first column of every row as a long,
     * in the order the SQL returns them, so callers add ORDER BY when order matters; no rows gives
     * an empty list.
     */
    private static List<Long> query(Connection conn, String sql, long id) throws Exception {
        List<Long> values = new ArrayList<Long>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getLong(1));
                }
            }
        }
        return values;
    }

    @Test
    void copiedTemplateGetsTheTasksAndTheirLinks() throws Exception {
        TestLogin.signIn("administrator");
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            long source = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Onboarding " + System.nanoTime(), "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
            long copy = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Onboarding copy " + System.nanoTime(), "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
            long laptop = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Order laptop", "ENTITY", "request");
            long account = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Create account", "ENTITY", "request");
            // TASKINDEX 1 and 2 fix the order that the checks after the copy read back with ORDER
            // BY TASKINDEX.
            long first = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", source, "TEMPLATEID", laptop, "TASKINDEX", 1L, "HASPROPERTIES", false);
            long second = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", source, "TEMPLATEID", account, "TASKINDEX", 2L, "HASPROPERTIES", false);
            // The dependency links the two mapping rows, not the task templates, so the copy has
            // to make new mapping ids and re-point the link at them; the returned key is not
            // needed here.
            insert(conn, "INSERT INTO Temp_TaskDependencies (TASKID, CHILD_TASKID) VALUES (?, ?)", first, second);

            TemplateTaskReqUtils.getInstance().copyTemplateTasks(source, copy);

            // The copy reuses the same task templates in the same order: laptop first, account
            // second.
            assertEquals(List.of(laptop, account), query(conn, "SELECT TEMPLATEID FROM RequestTaskTemplate WHERE REQTEMPLATEID = ? ORDER BY TASKINDEX", copy));
            List<Long> copied = query(conn, "SELECT MAPPINGID FROM RequestTaskTemplate WHERE REQTEMPLATEID = ? ORDER BY TASKINDEX", copy);
            // The first copied mapping must have exactly the second copied mapping as its child,
            // which shows the link moved to the new ids rather than staying on the source rows;
            // get(1) throws if fewer than two rows were copied.
            assertEquals(List.of(copied.get(1)), query(conn, "SELECT CHILD_TASKID FROM Temp_TaskDependencies WHERE TASKID = ?", copied.get(0)));
        }
    }

    // Tasks a template holds back until approval are started on approval by the template's
    // "on approve" box, not by its "on create" box.
    @Test
    void tasksCreatedOnApprovalStartByTheApproveFlag() throws Exception {
        TestServer.port();
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Badge " + System.nanoTime(), "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", false,
                "CREATE_AFTER_APPROVAL", true, "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", true);
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        long task = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Print badge", "ENTITY", "request");
        TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", template, "TEMPLATEID", task, "TASKINDEX", 1L, "HASPROPERTIES", false);
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge 97311")
                .put("template", new JSONObject().put("id", template)))).json().getJSONObject("request").getLong("id");
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + request + "/approval_levels", new JSONObject().put("approval_level",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))))).json().getJSONObject("approval_level");
        // With CREATE_AFTER_APPROVAL set, creating the request and its approval level makes no
        // task yet.
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", request));

        TestServer.api("guest", "PUT", "requests/" + request + "/approval_levels/" + level.getLong("id") + "/approvals/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/approve",
                new JSONObject().put("approval", new JSONObject().put("comments", "ok")));
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", request));
        // A non-null SCHEDULEDSTARTTIME is what this check takes as started; with
        // TRIGGERTASKONCREATE false, only the approve flag can have set it.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderToTaskDetails w JOIN TaskDetails t ON t.TASKID = w.TASKID WHERE t.SCHEDULEDSTARTTIME IS NOT NULL AND w.WORKORDERID = ?", request));
    }
}
