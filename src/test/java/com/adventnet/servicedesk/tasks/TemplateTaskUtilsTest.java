/*
 * Covers the task template lifecycle in TemplateTaskUtils: adding and deleting over HTTP, viewing
 * and updating in-process, marking and removing dependencies between templates, and deactivating a
 * template that a request template still uses. In-process calls build an SDRequestWrapper from
 * alternating key/value arguments and pass it to commonExecute, whose returned string names the
 * next view. Results are checked by direct JDBC lookups by template name or id. Every name carries
 * System.nanoTime, so lookups by name hit only this run's rows.
 */
package com.adventnet.servicedesk.tasks;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateTaskUtilsTest {

    /**
     * Arguments are read as pairs: key at even positions, value after it. An odd count makes the
     * last key read past the array and throw ArrayIndexOutOfBoundsException.
     */
    private static SDRequestWrapper request(Object... params) {
        HashMap map = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new SDRequestWrapper(map);
    }

    /**
     * Returns null when no template has the name, which is how the delete test proves the row is
     * gone.
     */
    private static Long templateId(String name) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    @Test
    void taskTemplateIsAddedAndDeletedButNotOverGet() throws Exception {
        String name = "Replace toner " + System.nanoTime();
        TestServer.Response added = TestServer.call("administrator", "POST", "/TaskTemplateDef.do", Map.of("submitaction", "addTaskTemplate", "tempName", name, "tempTitle", "Replace the toner", "entity", "request"));
        // The add reply lists the task templates.
        assertTrue(added.body.contains("Task templates"), added.body);
        Long id = templateId(name);
        assertNotNull(id);

        // The same delete sent over GET must be refused with "Not authorised" and must leave the
        // row in place. Only the POST below removes it.
        TestServer.Response refused = TestServer.call("administrator", "GET", "/TaskTemplateDef.do", Map.of("submitaction", "deleteTaskTemplate", "checkbox", String.valueOf(id)));
        assertTrue(refused.body.contains("Not authorised"), refused.body);
        assertNotNull(templateId(name));

        TestServer.call("administrator", "POST", "/TaskTemplateDef.do", Map.of("submitaction", "deleteTaskTemplate", "checkbox", String.valueOf(id)));
        assertNull(templateId(name));
    }

    /**
     * Counts dependency rows that have the template on either side. A single link between first
     * and second therefore counts 1 whichever way it points.
     */
    private static long links(Long templateId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM Temp_TaskDependencies WHERE TASKID = ? OR CHILD_TASKID = ?")) {
            ps.setLong(1, templateId);
            ps.setLong(2, templateId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    // Dependencies come as task dependencies send them ({"id": ...}) or as plain ids.
    @Test
    void taskTemplateIsViewedUpdatedAndLinkedWithoutLoops() throws Exception {
        TestLogin.signIn("administrator");
        String name = "Wipe disk " + System.nanoTime();
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "addTaskTemplate", "tempName", name, "tempTitle", "Wipe the disk", "entity", "request"));
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "addTaskTemplate", "tempName", name + " after", "tempTitle", "Recycle the disk", "entity", "request"));
        Long first = templateId(name);
        Long second = templateId(name + " after");

        SDRequestWrapper view = request("submitaction", "viewTaskTemplate", "templateId", String.valueOf(first));
        // Viewing returns "editTaskTemplate" and leaves a TaskTemplateForm attribute on the
        // wrapper.
        assertEquals("editTaskTemplate", TemplateTaskUtils.getInstance().commonExecute(view));
        assertEquals("Wipe the disk", ((com.adventnet.servicedesk.setup.form.TaskTemplateForm) view.getAttribute("TaskTemplateForm")).getTitle());

        // The update changes only the title. A fresh wrapper is viewed next, so the form read
        // comes from that second view.
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "updateTaskTemplate", "templateId", String.valueOf(first), "tempName", name, "tempTitle", "Wipe the disk twice"));
        SDRequestWrapper viewAgain = request("submitaction", "viewTaskTemplate", "templateId", String.valueOf(first));
        TemplateTaskUtils.getInstance().commonExecute(viewAgain);
        assertEquals("Wipe the disk twice", ((com.adventnet.servicedesk.setup.form.TaskTemplateForm) viewAgain.getAttribute("TaskTemplateForm")).getTitle());

        // first gets second as a child, sent in object form.
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "markDependency", "templateId", String.valueOf(first), "child_tasks", "[{\"id\":" + second + "}]"));
        assertEquals(1, links(first));
        // Marking second as first's parent, in plain-id form, would make the loop
        // first→second→first. The count staying at 1 shows that no reverse row was stored.
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "markDependency", "templateId", String.valueOf(first), "parent_tasks", "[" + second + "]"));
        assertEquals(1, links(first));
        // Deleting from second's side, with first as the parent, removes the existing first→second
        // link and leaves none.
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "deleteDependency", "templateId", String.valueOf(second), "parent_tasks", "[" + first + "]"));
        assertEquals(0, links(first));
    }

    // A template made inactive is kept as such and taken off the request templates that used it.
    @Test
    void inactiveTaskTemplateLeavesItsRequestTemplates() throws Exception {
        TestLogin.signIn("administrator");
        String name = "Retire printer " + System.nanoTime();
        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "addTaskTemplate", "tempName", name, "tempTitle", "Retire the printer", "entity", "request"));
        Long id = templateId(name);
        long requestTemplate = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Printer move " + System.nanoTime(), "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", false);
        // Maps the task template onto the request template, so deactivating it has a mapping to
        // remove.
        TestRows.add("RequestTaskTemplate", "MAPPINGID", "TEMPLATEID", id, "REQTEMPLATEID", requestTemplate);

        // inActive is posted as the string "true".
        SDRequestWrapper update = request("submitaction", "updateTaskTemplate", "templateId", String.valueOf(id), "tempName", name, "tempTitle", "Retire the printer", "inActive", "true");
        // Deactivation returns to the list view with exactly one status message. That message's
        // text is the failure output.
        assertEquals("listTaskTemplate", TemplateTaskUtils.getInstance().commonExecute(update));
        assertEquals(1, ((java.util.List) update.getAttribute("StatusMessage")).size(), update.getAttribute("StatusMessage").toString());
        // The template row stays, flagged INACTIVE, while every mapping to it is removed.
        assertEquals(1, count("SELECT COUNT(*) FROM TaskTemplateDetails WHERE TEMPLATEID = ? AND INACTIVE = TRUE", id));
        assertEquals(0, count("SELECT COUNT(*) FROM RequestTaskTemplate WHERE TEMPLATEID = ?", id));
    }
}
