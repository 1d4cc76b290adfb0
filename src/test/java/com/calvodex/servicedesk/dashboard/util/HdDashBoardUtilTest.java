/*
 * Checks HdDashBoardUtil's chart data and task summary, signed in as administrator on the test
 * thread. Chart data is read for widget rows the test inserts: a problem widget gives pie slices
 * by label, a request widget gives an empty map, and an asset widget gives Assigned then
 * Unassigned. The task summary is compared before and after one task is added over the REST API,
 * by its last row, which holds the total.
 */
package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Nothing in the tree draws these widgets: the calls are those of the dashboard page, with its request.
class HdDashBoardUtilTest {

    /**
     * A request built as a dynamic proxy: attributes live in a map, the locale is English,
     * isUserInRole is false and every other method returns null. A method with a primitive return
     * type other than isUserInRole would throw NullPointerException if called, since a proxy may
     * not return null for it.
     */
    private static HttpServletRequest request() {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getLocale": return Locale.ENGLISH;
                case "isUserInRole": return Boolean.FALSE;
                default: return null;
            }
        });
    }

    @Test
    void onlyProblemAndAssetWidgetsGiveChartData() throws Exception {
        TestLogin.signIn("administrator");
        try {
            TestRows.addRow("DashboardWidget", "WIDGETID", 96501L, "MODULE", "Problem", "WIDGETNAME", "ProblemByType");
            TestRows.addRow("DashboardWidget", "WIDGETID", 96502L, "MODULE", "Request", "WIDGETNAME", "RequestsByStatus");
            // The problem row gives the ProblemByType widget at least one row to count in the High
            // slice checked below.
            TestRows.addRow("Problem", "PROBLEMID", 96503L, "TITLE", "Mail queue stalls", "STATUSID", 1L, "PRIORITYID", 4L);

            Map chart = HdDashBoardUtil.getInstance().getChartData(request(), "96501");
            List<PieDataProperties> slices = (List<PieDataProperties>) chart.get("pieDataProperties");
            PieDataProperties high = null;
            // Keeps the last slice labelled High, or null if there is none.
            for (PieDataProperties slice : slices) {
                high = "High".equals(slice.label) ? slice : high;
            }
            assertTrue(high != null && Integer.parseInt(high.value) >= 1, String.valueOf(slices.size()));
            // A Request-module widget gives an empty map rather than slices.
            assertEquals(0, HdDashBoardUtil.getInstance().getChartData(request(), "96502").size());
            TestRows.addRow("DashboardWidget", "WIDGETID", 96504L, "MODULE", "Asset", "WIDGETNAME", "AssetsByOwner");
            List<PieDataProperties> assets = (List<PieDataProperties>) HdDashBoardUtil.getInstance().getChartData(request(), "96504").get("pieDataProperties");
            assertEquals("Assigned", assets.get(0).label);
            assertEquals("Unassigned", assets.get(1).label);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    private static int active(List<Map> rows, String owner) {
        for (Map row : rows) {
            if (owner.equals(row.get("OWNER"))) {
                return (Integer) row.get("ACTIVE");
            }
        }
        return 0;
    }

    @Test
    void taskSummaryCountsOpenTasksByOwnerWithATotal() throws Exception {
        TestLogin.signIn("administrator");
        List<Map> before;
        try {
            // The total before the task is added; the sign-in is cleared before the REST calls and
            // made again afterwards.
            before = HdDashBoardUtil.getInstance().getTaskSummaryList(true, null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Replace toner")));
        long id = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Order toner").put("status", new JSONObject().put("id", 1))));
        assertEquals(201, task.status, task.body);
        TestLogin.signIn("administrator");
        try {
            List<Map> after = HdDashBoardUtil.getInstance().getTaskSummaryList(true, null);
            Map total = after.get(after.size() - 1);
            // An empty list before means the total is expected to be 1; otherwise it is the old
            // total plus one, e.g. 6 becomes 7.
            assertEquals(before.isEmpty() ? 1 : (Integer) before.get(before.size() - 1).get("ACTIVE") + 1, total.get("ACTIVE"), after.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
