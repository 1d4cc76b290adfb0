/*
 * Checks that copying a request template's tasks to another request template carries over both the
 * task mappings and the dependency link between them. It builds two request templates and two task
 * templates through TestRows, maps both tasks to the source at TASKINDEX 1 and 2, and links the
 * two mappings in Temp_TaskDependencies with raw SQL. It then calls copyTemplateTasks and reads
 * the copy's rows back through the two JDBC helpers.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TemplateTaskReqUtilsTest {

    /**
     * Binds the values in order to placeholders 1..n on the caller's connection, which this helper
     * leaves open. It returns the first generated key, or -1 when the driver reports none; the
     * dependency insert below ignores the result.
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
     * Binds id to the single placeholder and collects column 1 of every row as a long, in the
     * order the SQL gives. The list is empty when nothing matches.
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
        // The copy runs as the administrator.
        TestLogin.signIn("administrator");
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // System.nanoTime keeps template names unique from run to run, since the test deletes
            // nothing. The value TestRows.add returns is used as the new row's id.
            long source = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Onboarding " + System.nanoTime(), "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
            long copy = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Onboarding copy " + System.nanoTime(), "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
            long laptop = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Order laptop", "ENTITY", "request");
            long account = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Create account", "ENTITY", "request");
            // TASKINDEX 1 and 2 fix the order that the ORDER BY TASKINDEX reads below rely on.
            long first = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", source, "TEMPLATEID", laptop, "TASKINDEX", 1L, "HASPROPERTIES", false);
            long second = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", source, "TEMPLATEID", account, "TASKINDEX", 2L, "HASPROPERTIES", false);
            // The link joins mapping ids (MAPPINGID), not task template ids. The copy must
            // therefore create new mappings and link those.
            insert(conn, "INSERT INTO Temp_TaskDependencies (TASKID, CHILD_TASKID) VALUES (?, ?)", first, second);

            TemplateTaskReqUtils.getInstance().copyTemplateTasks(source, copy);

            // The copy must point at the same task templates, laptop then account, in the source's
            // order.
            assertEquals(List.of(laptop, account), query(conn, "SELECT TEMPLATEID FROM RequestTaskTemplate WHERE REQTEMPLATEID = ? ORDER BY TASKINDEX", copy));
            List<Long> copied = query(conn, "SELECT MAPPINGID FROM RequestTaskTemplate WHERE REQTEMPLATEID = ? ORDER BY TASKINDEX", copy);
            // The copy's first new mapping must have exactly the second new mapping as its only
            // child. Example: if the copy made mappings 70 and 71, the query for TASKID 70 must
            // return [71].
            assertEquals(List.of(copied.get(1)), query(conn, "SELECT CHILD_TASKID FROM Temp_TaskDependencies WHERE TASKID = ?", copied.get(0)));
        }
    }
}
