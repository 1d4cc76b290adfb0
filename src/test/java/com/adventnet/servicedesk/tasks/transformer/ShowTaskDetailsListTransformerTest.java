/*
 * Checks how ShowTaskDetailsListTransformer renders a task list cell. It does so once end to end
 * through the TasksForRequest.do page, and once directly, with the servlet objects and transformer
 * context faked by dynamic proxies, to compare a technician with a guest. On the direct path,
 * renderCell writes its output into the map that getRenderedAttributes hands out, and the test
 * reads VALUE and LINK from that map.
 */
package com.adventnet.servicedesk.tasks.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ShowTaskDetailsListTransformerTest {

    // Renders one cell of the task list and returns its attributes (VALUE, LINK).
    private static HashMap render(String property, Object value, Map<String, Object> row) throws Exception {
        // One map backs both proxies. Request attributes use their plain names and session
        // attributes carry a "session." prefix, so the two never overwrite each other.
        Map<String, Object> attributes = new HashMap<>();
        // Any session method other than getAttribute and setAttribute returns null. For a method
        // with a primitive return type, the proxy turns that null into a NullPointerException.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class}, (proxy, m, args) -> {
            if ("getAttribute".equals(m.getName())) {
                return attributes.get("session." + args[0]);
            }
            if ("setAttribute".equals(m.getName())) {
                attributes.put("session." + args[0], args[1]);
            }
            return null;
        });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getSession": return session;
                // Only targetframe=taskFrame and from=request are served as parameters. Those two
                // values appear in the expected LINK string.
                case "getParameter": return Map.of("targetframe", "taskFrame", "from", "request").get(args[0]);
                default: return null;
            }
        });
        ViewContext viewContext = new ViewContext("TaskListView", request, null);
        // The column configuration row carries the rendered property as its COLUMNALIAS.
        Row columnConfig = new Row("ACColumnConfiguration");
        columnConfig.set("COLUMNALIAS", property);
        HashMap rendered = new HashMap();
        TransformerContext context = (TransformerContext) Proxy.newProxyInstance(TransformerContext.class.getClassLoader(), new Class[] {TransformerContext.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getRenderedAttributes": return rendered;
                case "getPropertyName": return property;
                case "getPropertyValue": return value;
                // Other columns of the same row, such as Taskid, MODULE and WORKORDERID, are
                // looked up by name in the row map.
                case "getAssociatedPropertyValue": return row.get(args[0]);
                case "getViewContext": return viewContext;
                case "getRequest": return request;
                case "getColumnConfigRow": return columnConfig;
                default: return null;
            }
        });
        // renderCell returns nothing. Its effect is the entries it leaves in rendered.
        new ShowTaskDetailsListTransformer().renderCell(context);
        return rendered;
    }

    // A request's task list page renders its ShowTaskDetails columns through this transformer.
    @Test
    void requestTaskListPageShowsTitleLinkAndProgress() throws Exception {
        // The 93430 suffix keeps the subject and title distinct in the page body.
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New starter 93430"))).json().getJSONObject("request").getLong("id");
        // percentage_completion 40 should show on the page as a bar styled width:40% and a "40%"
        // label.
        Response task = TestServer.api("administrator", "POST", "requests/" + requestId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Order a laptop 93430").put("percentage_completion", 40)));
        assertEquals(201, task.status, task.body);
        long taskId = task.json().getJSONObject("task").getLong("id");

        Response page = TestServer.call("administrator", "GET", "/TasksForRequest.do", Map.of("requestId", String.valueOf(requestId), "from", "request", "targetframe", "taskFrame"));
        assertEquals(200, page.status, page.body);
        // The title link carries the new task's id together with the taskFrame and request values
        // passed to the page.
        assertTrue(page.body.contains("<a href=\"javascript:showTaskDetails('" + taskId + "','taskFrame','request')\">") && page.body.contains("Order a laptop 93430"), page.body);
        assertTrue(page.body.contains("width:40%;") && page.body.contains("40%</span></td></tr></table>"), page.body);
    }

    @Test
    void requestTaskTitleLinksForTechniciansOnly() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Desk phone"))).json().getJSONObject("request").getLong("id");
        // Task id 4711 is only echoed into the link, not looked up. WORKORDERID, however, is a
        // real request.
        Map<String, Object> task = Map.of("Taskid", 4711L, "MODULE", "Request", "WORKORDERID", requestId);

        // The signed-in user is the one the transformer sees. For the administrator, the link
        // becomes javascript:showTaskDetails('4711','taskFrame','request').
        TestLogin.signIn("administrator");
        HashMap technicianCell = render("TITLE", "Plug in the phone", task);
        assertTrue(((String) technicianCell.get("VALUE")).contains("Plug in the phone"));
        assertEquals("javascript:showTaskDetails('4711','taskFrame','request')", technicianCell.get("LINK"));

        // As guest, the cell still shows the title but has no LINK entry.
        TestLogin.signIn("guest");
        HashMap requesterCell = render("TITLE", "Plug in the phone", task);
        assertTrue(((String) requesterCell.get("VALUE")).contains("Plug in the phone"));
        assertFalse(requesterCell.containsKey("LINK"));
    }
}
