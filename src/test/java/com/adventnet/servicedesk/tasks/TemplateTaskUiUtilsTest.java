/*
 * Exercises the task template actions behind TaskDefAction.do and TaskTemplateDef.do: filling a
 * task form from a template, adding tasks to a request from templates, and saving a request
 * template's trigger options. addTemplate creates templates in-process through
 * TemplateTaskUtils.commonExecute. The actions under test go over HTTP through TestServer, as the
 * administrator or the guest, so the tests can compare an allowed caller with a refused one.
 */
package com.adventnet.servicedesk.tasks;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TemplateTaskUiUtilsTest {

    /**
     * Signs in, submits addTaskTemplate as an in-process request, then looks the new id up by its
     * unique name. If no row was added, the unchecked rs.next() leaves the result set unpositioned
     * and the read fails here. The id comes back as a String because callers pass it on as a
     * request parameter.
     */
    private static String addTemplate(String name, String title) throws Exception {
        TestLogin.signIn("administrator");
        HashMap params = new HashMap();
        params.put("submitaction", "addTaskTemplate");
        params.put("tempName", name);
        params.put("tempTitle", title);
        params.put("entity", "request");
        TemplateTaskUtils.getInstance().commonExecute(new SDRequestWrapper(params));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    @Test
    void taskFormIsFilledFromTheTemplateForTechniciansOnly() throws Exception {
        String id = addTemplate("Swap disk " + System.nanoTime(), "Swap the disk");
        // The same parameters go to both callers, so only the user differs between the two checks.
        Map<String, String> params = Map.of("submitaction", "selectTaskTemplate", "from", "QuickLink", "templateId", id);

        String filled = TestServer.call("administrator", "GET", "/TaskDefAction.do", params).body;
        // A 200 status envelope plus the template's title in the body shows the form was filled.
        // The body itself is the failure message.
        assertTrue(filled.startsWith("<result><STATUS>200</STATUS>") && filled.contains("Swap the disk"), filled);

        String refused = TestServer.call("guest", "GET", "/TaskDefAction.do", params).body;
        // The guest gets a 400 status envelope carrying an ERROR element instead of the filled
        // form.
        assertTrue(refused.startsWith("<result><STATUS>400</STATUS>") && refused.contains("<ERROR>"), refused);
    }

    @Test
    void tasksAreAddedFromTemplatesOnlyByThoseAllowedToEditTheRequest() throws Exception {
        // The request is made through the REST API, and its id becomes the associatedEntityId.
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New starter laptop"))).json().getJSONObject("request").getLong("id");
        String templateId = addTemplate("Image laptop " + System.nanoTime(), "Image the laptop");
        Map<String, String> params = Map.of("submitaction", "addTasksFromTaskTemplates", "idList", templateId, "associatedEntityId", String.valueOf(requestId), "entity", "request");

        // The guest's call must add nothing. The administrator's call then adds exactly one task,
        // because idList names one template.
        TestServer.call("guest", "POST", "/TaskDefAction.do", params);
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", requestId));

        TestServer.call("administrator", "POST", "/TaskDefAction.do", params);
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", requestId));
    }

    @Test
    void requestTemplateTriggerOptionsAreSaved() throws Exception {
        TestServer.port();
        // The request template is active, not deleted and not a catalog template.
        long templateId = com.adventnet.servicedesk.server.TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Triggered tasks " + System.nanoTime(), "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", false);
        // The two options are posted as the strings "true" and "false". They are read back per
        // event name, "create" and "approve", through isTriggerTaskEnabled.
        TestServer.call("administrator", "POST", "/TaskTemplateDef.do", Map.of("submitaction", "updateRequestTemplateTriggerTasks", "reqTempID", String.valueOf(templateId), "triggerWhenCreate", "true", "triggerWhenApprove", "false"));
        assertTrue(TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(templateId, "create"));
        assertEquals(false, TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(templateId, "approve"));
    }
}
