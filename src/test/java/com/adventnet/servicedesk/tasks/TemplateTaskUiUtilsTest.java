package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class TemplateTaskUiUtilsTest {

    private static String select(String login, String from, String templateId) throws Exception {
        TestLogin.signIn(login);
        HashMap params = new HashMap();
        params.put("from", from);
        params.put("templateId", templateId);
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (proxy, m, args) -> "getWriter".equals(m.getName()) ? writer : null);
        TemplateTaskUiUtils.getInstance().selectTaskTemplate(new SDRequestWrapper(params), response);
        writer.flush();
        return body.toString();
    }

    @Test
    void taskFormIsFilledFromTheTemplateForTechniciansOnly() throws Exception {
        TestLogin.signIn("administrator");
        String name = "Swap disk " + System.nanoTime();
        HashMap params = new HashMap();
        params.put("submitaction", "addTaskTemplate");
        params.put("tempName", name);
        params.put("tempTitle", "Swap the disk");
        params.put("entity", "request");
        TemplateTaskUtils.getInstance().commonExecute(new SDRequestWrapper(params));
        String id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getString(1);
            }
        }

        String filled = select("administrator", "QuickLink", id);
        assertTrue(filled.startsWith("<result><STATUS>200</STATUS>") && filled.contains("Swap the disk"), filled);

        String refused = select("guest", "QuickLink", id);
        assertTrue(refused.startsWith("<result><STATUS>400</STATUS>") && refused.contains("<ERROR>"), refused);
    }

    private static String addTemplate(String name, String title) throws Exception {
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

    // A request carrying only the given parameters, with attributes and a session of its own.
    private static HttpServletRequest request(Map<String, String> params) {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class}, (proxy, m, args) -> {
            if ("getAttribute".equals(m.getName())) {
                return attributes.get("session." + args[0]);
            }
            if ("setAttribute".equals(m.getName())) {
                attributes.put("session." + args[0], args[1]);
            }
            return null;
        });
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getParameter": return params.get(args[0]);
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getSession": return session;
                case "getLocale": return Locale.ENGLISH;
                default: return null;
            }
        });
    }

    private static long tasksOf(long requestId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?")) {
            ps.setLong(1, requestId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void tasksAreAddedFromTemplatesOnlyByThoseAllowedToEditTheRequest() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New starter laptop"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        String templateId = addTemplate("Image laptop " + System.nanoTime(), "Image the laptop");
        Map<String, String> params = Map.of("idList", templateId, "associatedEntityId", String.valueOf(requestId), "entity", "request");

        TestLogin.signIn("guest");
        assertThrows(ServiceDeskException.class, () -> TemplateTaskUiUtils.getInstance().addTasksFromTaskTemplates(request(params)));
        assertEquals(0, tasksOf(requestId));

        TestLogin.signIn("administrator");
        TemplateTaskUiUtils.getInstance().addTasksFromTaskTemplates(request(params));
        assertEquals(1, tasksOf(requestId));
    }

    @Test
    void requestTemplateTriggerOptionsAreSaved() throws Exception {
        long templateId = com.adventnet.servicedesk.server.TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Triggered tasks " + System.nanoTime(), "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", false);
        HashMap params = new HashMap();
        params.put("reqTempID", String.valueOf(templateId));
        params.put("triggerWhenCreate", "true");
        params.put("triggerWhenApprove", "false");
        TemplateTaskUiUtils.getInstance().updateRequestTemplateTriggerTasks(new SDRequestWrapper(params));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TRIGGERTASKONCREATE, TRIGGERTASKONAPPROVE FROM RequestTemplate_List WHERE TEMPLATEID = ?")) {
            ps.setLong(1, templateId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertTrue(rs.getBoolean(1));
                assertEquals(false, rs.getBoolean(2));
            }
        }
        assertTrue(TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(templateId, "create"));
        assertEquals(false, TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(templateId, "approve"));
    }
}
