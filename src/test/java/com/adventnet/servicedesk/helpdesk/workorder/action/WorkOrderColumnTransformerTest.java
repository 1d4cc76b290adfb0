/*
 * Tests the work-order list column transformer at three levels: a pure due-time check, header and
 * cell rendering against a one-row table model built in the test, and the full request list page
 * served by the running server. The rendering test signs in and lets the transformer initialise
 * against the context. Before each render call it moves the context to a cell with setCell, then
 * reads the VALUE that was rendered. Its row map is live, so changing an entry between calls
 * changes what the next cell renders. Credentials and the thread-local are cleared in finally so
 * later tests start signed out.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderColumnTransformerTest {

    @Test
    void dueTimeIsNearAfterSeventyPercentOfTheSpan() {
        WorkOrderColumnTransformer transformer = new WorkOrderColumnTransformer();
        // With the first two arguments spanning 1,000,000 and 0, seventy percent falls at 700,000;
        // 800,000 counts as near while 700,000 itself does not, so the boundary is strict.
        assertTrue(transformer.isNearByDueByTime(1000000L, 0L, 800000L));
        assertFalse(transformer.isNearByDueByTime(1000000L, 0L, 700000L));
    }

    // A one-row request list with the given columns, as the table framework hands it to the transformer.
    private static DefaultTransformerContext listContext(Map<String, Object> row) {
        Map<String, Object> attributes = new HashMap<>();
        // The request is a dynamic proxy backed by a plain map: only getAttribute and setAttribute
        // do anything, and every other method returns null, so parameters, session and headers all
        // read as null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                default: return null;
            }
        });
        // Column order follows the row map's key order; indexes maps each column name to its
        // position so the context can find a cell by name.
        List<String> columns = new ArrayList<>(row.keySet());
        Map<String, Integer> indexes = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            indexes.put(columns.get(i), i);
        }
        // A single-row model: getValueAt ignores rowIndex and always reads the same live map,
        // while getRow hands out a copy of it.
        CVTableModel model = new CVTableModel() {
            public int getRowCount() { return 1; }
            public int getColumnCount() { return columns.size(); }
            public String getColumnName(int column) { return columns.get(column); }
            public Object getValueAt(int rowIndex, int column) { return row.get(columns.get(column)); }
            public Object getRow(long rowIndex) { return new HashMap<>(row); }
            public long getTotalRecordsCount() { return 1; }
        };
        return new DefaultTransformerContext(new ViewContext("RequestListView", request, null), model, indexes);
    }

    /**
     * Only COLUMNALIAS is set on the configuration row handed to setCell.
     */
    private static Row column(String alias) {
        Row config = new Row("ACColumnConfiguration");
        config.set("COLUMNALIAS", alias);
        return config;
    }

    @Test
    void approvalAndDueByColumnsAreRendered() throws Exception {
        // Called for its side effect of having the server up before sign-in.
        TestServer.port();
        try {
            TestLogin.signIn("administrator");
            long now = System.currentTimeMillis();
            Map<String, Object> row = new HashMap<>();
            row.put("WOID", 9001L);
            // A null approval status: the header renders a spacer image and the cell only a
            // non-breaking space.
            row.put("APPR_STATUSID", null);
            // Created ten hours ago and due in one, so the span is 39,600,000 ms and 36,000,000 of
            // it, about 91 percent, has passed; the SLA cell therefore renders as near with an
            // empty class.
            row.put("DueBy", now + 3600000L);
            row.put("CreatedDate", now - 36000000L);
            row.put("ISOVERDUE", false);
            DefaultTransformerContext context = listContext(row);
            WorkOrderColumnTransformer transformer = new WorkOrderColumnTransformer();
            transformer.initCellRendering(context);

            context.setCell(0, "APPR_STATUSID", column("APPR_STATUSID"), null);
            transformer.renderHeader(context);
            assertTrue(((String) context.getRenderedAttributes().get("VALUE")).startsWith("<img src=\"/images/spacer.gif\""));
            context.setCell(0, "APPR_STATUSID", column("APPR_STATUSID"), null);
            transformer.renderCell(context);
            assertEquals("&nbsp;", context.getRenderedAttributes().get("VALUE"));

            context.setCell(0, "SLA", column("SLA"), null);
            transformer.renderCell(context);
            String near = (String) context.getRenderedAttributes().get("VALUE");
            assertTrue(near.startsWith("<span rel='uitooltip' title='View duein ") && near.contains("class=''>View duein "), near);

            // Moving the due time two hours into the past and setting ISOVERDUE changes the same
            // live row, so the next SLA render shows delayby with the text-danger class.
            row.put("DueBy", now - 7200000L);
            row.put("ISOVERDUE", true);
            context.setCell(0, "SLA", column("SLA"), null);
            transformer.renderCell(context);
            String late = (String) context.getRenderedAttributes().get("VALUE");
            assertTrue(late.startsWith("<span rel='uitooltip' title='View delayby ") && late.contains("class='text-danger'"), late);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The request list page renders its RequestsView columns through this transformer; a request's
    // on-hold schedule shows as an icon by its status.
    @Test
    void requestListPageIsRenderedByTheTransformer() throws Exception {
        // The subject carries markup, which the list cell must show escaped.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Listed <b>93410</b>")
                .put("requester", new JSONObject().put("id", "3")))).json().getJSONObject("request").getLong("id");
        // A schedule one day (86,400,000 ms) ahead that changes the status to 1; the list must
        // show the schedule icon for it, titled with that status.
        JSONObject schedule = new JSONObject().put("change_to_status", new JSONObject().put("id", 1)).put("scheduled_time", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 86400000L))).put("comments", "back tomorrow");
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("onhold_scheduler", schedule)));
        Response list = TestServer.call("administrator", "GET", "/WOListView.do", Map.of());
        assertEquals(200, list.status, list.body);
        // The header row fixes the column order of the list; the requester with id 3 is shown as
        // guest.
        assertTrue(list.body.contains("<th>Title</th><th>Requester</th><th>Owner</th><th>Status</th><th>Priority</th><th>SLA</th>"), list.body);
        assertTrue(list.body.contains("<tr><td><span class='tc-noattach'></span>Listed &lt;b&gt;93410&lt;/b&gt;</td><td>guest</td>"), list.body);
        assertTrue(list.body.contains("loadOnHoldBox(event," + id + "); return false;' class='tc-schd-i ml5 top3 fr' title='Onholdschedule operation 1 "), list.body);
    }
}
