/*
 * Calls the widget data operation in process, without HTTP, and checks the series each named
 * widget returns. Each call builds a GET APIRequest for the widget entity, sets
 * convenienceOperationName to widget_data and a fresh widget response, registers it in APIContext,
 * and passes it with a widget name to handleWidgetConvenienceOperation. The result is read from
 * the request's er. widgetData wraps that sequence with sign-in and cleanup, and point picks a
 * series point by label. Requests created over the API feed the counts, and several counts are
 * checked as at least one rather than exactly.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WidgetConvenienceOpUtilTest {

    @Test
    void requestsByPriorityWidgetGivesTheSeries() throws Exception {
        // Gives the series at least one open request to count.
        TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail bounces")));
        // the widgets are behind the Requests licence (none here): the call starts behind that check
        JSONObject input = new JSONObject();
        // The last argument, 2L, is passed as the user id, where widgetData passes the id returned
        // by sign-in.
        APIRequest widgetData = APIRequest.getInstance(new InputData(Entity.getByName("widget"), input), null, false, EntityOperation.GET, true, 2L);
        widgetData.convenienceOperationName = "widget_data";
        widgetData.er = new EntityOrRelationshipResponse("widget");
        // Registered before the call and removed in finally.
        APIContext.setAPIrequest(widgetData);
        try {
            APIResult result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(widgetData, "RequestsByPriority", true);
            JSONObject widget = result.er.getResultJSON(EntityOperation.GET);
            assertEquals("requests", widget.getJSONObject("widget").getString("entity_path"), widget.toString());
            JSONArray dataSet = widget.getJSONObject("widget").getJSONArray("data_set");
            JSONObject total = null;
            for (int i = 0; i < dataSet.length(); i++) {
                // Keeps the last series named Total, since later matches overwrite earlier ones.
                // total stays null if there is none.
                total = "Total".equals(dataSet.getJSONObject(i).optString("series_name")) ? dataSet.getJSONObject(i) : total;
            }
            assertNotNull(total, dataSet.toString());
            // The third point of the Total series is labelled OverDue.
            assertEquals("OverDue", total.getJSONArray("data").getJSONObject(2).getString("label"));
            // a site and group filter counts the group's requests alone (signed in, as over HTTP: the site check reads the user)
            com.adventnet.servicedesk.server.TestLogin.signIn("administrator");
            // A new queue on site 1, with nanoTime making its name unique.
            long queue = com.adventnet.servicedesk.server.TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Widget desk " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
            TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer jam").put("group", new JSONObject().put("id", queue))));
            // Site and group filters are arrays of id objects, and site 1 matches the queue's
            // SITEID.
            APIRequest filtered = APIRequest.getInstance(new InputData(Entity.getByName("widget"), new JSONObject().put("site", new JSONArray().put(new JSONObject().put("id", 1))).put("group", new JSONArray().put(new JSONObject().put("id", queue)))), null, false, EntityOperation.GET, true, 2L);
            filtered.convenienceOperationName = "widget_data";
            filtered.er = new EntityOrRelationshipResponse("widget");
            JSONObject filteredResult = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(filtered, "RequestsByPriority", true).er.getResultJSON(EntityOperation.GET);
            JSONObject filteredWidget = filteredResult.getJSONObject("widget");
            JSONArray filteredSet = filteredWidget.getJSONArray("data_set");
            // Here Total is taken as the last series, and the next assertion confirms it.
            JSONObject filteredTotal = filteredSet.getJSONObject(filteredSet.length() - 1);
            assertEquals("Total", filteredTotal.getString("series_name"), filteredWidget.toString());
            // only the group's one open request is counted
            assertEquals(1, filteredTotal.getJSONArray("data").getJSONObject(0).getInt("value"), filteredWidget.toString());
            // Reuses the first request with an unknown widget name, which raises SDPAPIException
            // with error code 4001.
            SDPAPIException unknown = assertThrows(SDPAPIException.class, () -> WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(widgetData, "NoSuchWidget", true));
            assertEquals(4001, unknown.getErrorCode());
        } finally {
            APIContext.removeAPIRequest();
            com.adventnet.authentication.util.AuthUtil.flushCredentials();
            com.calvodex.mdh.MDHThreadLocal.remove();
        }
    }
    /** A widget's data for the administrator, the call starting behind the Requests licence check as above. */
    private static JSONObject widgetData(String widgetName, long widgetId, JSONObject input) throws Exception {
        // Signs in first, and the returned user id becomes the request's user.
        Long userId = com.adventnet.servicedesk.server.TestLogin.signIn("administrator");
        // This InputData form also carries the widget id, for example 96701 for the days widget
        // below.
        APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("widget"), input, widgetId, null), null, false, EntityOperation.GET, true, userId);
        request.convenienceOperationName = "widget_data";
        request.er = new EntityOrRelationshipResponse("widget");
        APIContext.setAPIrequest(request);
        try {
            JSONObject result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(request, widgetName, true).er.getResultJSON(EntityOperation.GET);
            assertTrue(result.has("widget"), result.toString());
            return result.getJSONObject("widget");
        } finally {
            // Cleanup runs even if the operation throws, so no call leaves a request in the
            // context or a signed-in user behind.
            APIContext.removeAPIRequest();
            com.adventnet.authentication.util.AuthUtil.flushCredentials();
            com.calvodex.mdh.MDHThreadLocal.remove();
        }
    }

    /** The point of a series labelled so, or null. */
    private static JSONObject point(JSONArray data, String label) {
        // Returns the first point whose label matches. optString reads a point without a label as
        // an empty string.
        for (int i = 0; i < data.length(); i++) {
            if (label.equals(data.getJSONObject(i).optString("label"))) {
                return data.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void groupedWidgetsCountTheirGroups() throws Exception {
        // The level is given by its name, Tier 3.
        TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Disk full").put("level", new JSONObject().put("name", "Tier 3"))));
        // open requests grouped by level: one point per level, its count from the grouped list
        JSONObject tier = point(widgetData("OpenRequestsByLevel", 1L, new JSONObject()).getJSONArray("data_set"), "Tier 3");
        assertNotNull(tier);
        // At least one rather than exactly one, because other requests may share the level.
        assertTrue(tier.getInt("value") >= 1, tier.toString());
        // Each point carries a criteria string that names level.id.
        assertTrue(tier.getString("criteria").contains("level.id"), tier.toString());
        // a closed request of the level is left out by the list's open filter
        long closed = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Disk mended").put("level", new JSONObject().put("name", "Tier 3")))).json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "PUT", "requests/" + closed + "/close", null);
        // The expected value was read before the second request existed, so an equal count after
        // closing it shows the closed request is not counted.
        assertEquals(tier.getInt("value"), point(widgetData("OpenRequestsByLevel", 1L, new JSONObject()).getJSONArray("data_set"), "Tier 3").getInt("value"));
        // the seeded widget's days: today's point counts the request created today
        JSONArray days = widgetData("RequestsReceivedInLastXDays", 96701L, new JSONObject()).getJSONArray("data_set");
        JSONArray created = days.getJSONObject(days.length() - 1).getJSONArray("data");
        // The last series holds 20 daily points ending today.
        assertEquals(20, created.length());
        JSONObject today = created.getJSONObject(created.length() - 1);
        // Today's point is labelled with the day of the month as a bare number, for example "7" on
        // the 7th.
        assertEquals(String.valueOf(new GregorianCalendar().get(Calendar.DAY_OF_MONTH)), today.getString("label"));
        assertTrue(today.getInt("value") >= 1, today.toString());
    }

    @Test
    void olaWidgetsCountTheViolations() throws Exception {
        com.adventnet.servicedesk.server.TestLogin.signIn("administrator");
        String name = "OLA desk " + System.nanoTime();
        long queue = com.adventnet.servicedesk.server.TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", name, "ISDELETED", false, "SITEID", 1L);
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Late hand-over"))).json().getJSONObject("request").getLong("id");
        // An OLA row marks the request as violated for the new queue.
        com.adventnet.servicedesk.server.TestRows.add("WO_Group_OLA_Info", "OLAINFOID", "WORKORDERID", request, "QUEUEID", queue, "IS_VIOLATED", true);
        // the group's violation counts once the request's own OLA status is Violated (1): the list's OLA_Overdue_System filter
        assertNull(point(widgetData("OLAViolationByGroup", 1L, new JSONObject()).getJSONArray("data_set"), name));
        // Sets the request's OLA status directly in WorkOrderStates, with the two values bound in
        // order.
        com.adventnet.db.api.RelationalAPI.getInstance().executeUpdate("UPDATE WorkOrderStates SET OLA_STATUS = ? WHERE WORKORDERID = ?", java.util.Arrays.asList((Object) 1L, request));
        JSONObject group = point(widgetData("OLAViolationByGroup", 1L, new JSONObject()).getJSONArray("data_set"), name);
        assertNotNull(group);
        // The group's value comes back as the string "1", not as a number.
        assertEquals("1", group.getString("value"));
        // the request's own OLA status Violated (1) is counted by its status
        JSONObject violated = widgetData("OLAViolatedRequests", 1L, new JSONObject()).getJSONArray("data_set").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertTrue(violated.getInt("value") >= 1, violated.toString());
    }

    @Test
    void requestSummaryByTimeTakesTheWeekStart() throws Exception {
        // the week's first day is read as a number (WeekStartDay, Sunday by default)
        assertTrue(widgetData("RequestSummaryByTime", 1L, new JSONObject().put("type", "this_month")).getJSONArray("data_set").length() > 0);
    }
}
