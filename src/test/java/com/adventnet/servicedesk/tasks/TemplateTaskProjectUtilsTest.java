/*
 * Checks that a project template turns its task templates into project tasks and that the overview
 * lists a milestone template's task templates. Task templates are created through the
 * addTaskTemplate action under unique names and are found again by name. The project template, the
 * milestone template and their mapping rows are inserted directly. Each test calls
 * TestServer.port() and signs in before building anything, and the checks read ids and counts back
 * with SQL.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class TemplateTaskProjectUtilsTest {

    /**
     * Adds a request task template named with the title plus a nanosecond stamp, then reads its id
     * back by that name. The title itself stays as given, so the overview check can match it.
     */
    private static long taskTemplate(String title) throws Exception {
        String name = title + " " + System.nanoTime();
        HashMap params = new HashMap();
        params.put("submitaction", "addTaskTemplate");
        params.put("tempName", name);
        params.put("tempTitle", title);
        params.put("entity", "request");
        TemplateTaskUtils.getInstance().commonExecute(new SDRequestWrapper(params));
        return longOf("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?", name);
    }

    /**
     * Runs a one-parameter query and returns the first column of its first row. A query that
     * returns no rows would throw at getLong.
     */
    private static long longOf(String sql, Object value) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void projectTemplateTasksBecomeProjectTasks() throws Exception {
        TestServer.port();
        TestLogin.signIn("administrator");
        long projectTemplateId = TestRows.add("ProjectTemplate", "PROJECTTEMPLATEID", "TITLE", "Office move");
        // Both task templates are mapped to the project template without a milestone.
        TestRows.add("ProjectTaskTemplate", "MAPPINGID", "PROJECTTEMPLATEID", projectTemplateId, "TEMPLATEID", taskTemplate("Book movers"));
        TestRows.add("ProjectTaskTemplate", "MAPPINGID", "PROJECTTEMPLATEID", projectTemplateId, "TEMPLATEID", taskTemplate("Label crates"));
        long projectId = TestRows.add("ProjectDetails", "PROJECTID", "TITLE", "Move to floor 3", "OWNERID", 2L);

        // The call gets empty request and parameter maps. The project must end up with one task
        // per mapped template, which means two TaskToProjects rows.
        TemplateTaskProjectUtils.getInstance().createTaskFromTemplate(new SDRequestWrapper(new HashMap()), projectTemplateId, projectId, new HashMap());

        assertEquals(2, longOf("SELECT COUNT(*) FROM TaskToProjects WHERE PROJECTID = ?", projectId));
    }

    @Test
    void milestoneTemplateTasksForTheOverview() throws Exception {
        TestServer.port();
        TestLogin.signIn("administrator");
        long projectTemplateId = TestRows.add("ProjectTemplate", "PROJECTTEMPLATEID", "TITLE", "Data centre audit");
        long milestoneTemplateId = TestRows.add("MilestoneTemplate", "MILESTONETEMPLATEID", "PROJECTTEMPLATEID", projectTemplateId, "TITLE", "Racks");
        // This task template is mapped to both the project template and its milestone template, so
        // the overview for that milestone lists it.
        TestRows.add("ProjectTaskTemplate", "MAPPINGID", "PROJECTTEMPLATEID", projectTemplateId, "MILESTONETEMPLATEID", milestoneTemplateId, "TEMPLATEID", taskTemplate("Count the racks"));

        TemplateTaskProjectUtils utils = TemplateTaskProjectUtils.getInstance();
        JSONArray tasks = utils.addTaskTemplatesForOverView(projectTemplateId, milestoneTemplateId);
        assertEquals(1, tasks.length());
        assertEquals("Count the racks", tasks.getJSONObject(0).getString("title"));
        assertTrue(utils.isMilestoneTemplateIdExits(milestoneTemplateId));
        // An id far above the one just created matches no milestone template, so the check gives
        // false.
        assertFalse(utils.isMilestoneTemplateIdExits(milestoneTemplateId + 1000000));
    }
}
