package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WidgetConvenienceOpUtilTest {

    @Test
    void requestsByPriorityWidgetGivesTheSeries() throws Exception {
        TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail bounces")));
        // the widgets are behind the Requests licence (none here): the call starts behind that check
        JSONObject input = new JSONObject();
        APIRequest widgetData = APIRequest.getInstance(new InputData(Entity.getByName("widget"), input), null, false, EntityOperation.GET, true, 2L);
        widgetData.convenienceOperationName = "widget_data";
        widgetData.er = new EntityOrRelationshipResponse("widget");
        APIContext.setAPIrequest(widgetData);
        try {
            APIResult result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(widgetData, "RequestsByPriority", true);
            JSONObject widget = result.er.getResultJSON(EntityOperation.GET);
            assertEquals("requests", widget.getJSONObject("widget").getString("entity_path"), widget.toString());
            JSONArray dataSet = widget.getJSONObject("widget").getJSONArray("data_set");
            JSONObject total = null;
            for (int i = 0; i < dataSet.length(); i++) {
                total = "Total".equals(dataSet.getJSONObject(i).optString("series_name")) ? dataSet.getJSONObject(i) : total;
            }
            assertNotNull(total, dataSet.toString());
            assertEquals("OverDue", total.getJSONArray("data").getJSONObject(2).getString("label"));
            // a site and group filter counts the group's requests alone (signed in, as over HTTP: the site check reads the user)
            com.adventnet.servicedesk.server.TestLogin.signIn("administrator");
            long queue = com.adventnet.servicedesk.server.TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Widget desk " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
            TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer jam").put("group", new JSONObject().put("id", queue))));
            APIRequest filtered = APIRequest.getInstance(new InputData(Entity.getByName("widget"), new JSONObject().put("site", new JSONArray().put(new JSONObject().put("id", 1))).put("group", new JSONArray().put(new JSONObject().put("id", queue)))), null, false, EntityOperation.GET, true, 2L);
            filtered.convenienceOperationName = "widget_data";
            filtered.er = new EntityOrRelationshipResponse("widget");
            JSONObject filteredResult = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(filtered, "RequestsByPriority", true).er.getResultJSON(EntityOperation.GET);
            JSONObject filteredWidget = filteredResult.getJSONObject("widget");
            JSONArray filteredSet = filteredWidget.getJSONArray("data_set");
            JSONObject filteredTotal = filteredSet.getJSONObject(filteredSet.length() - 1);
            assertEquals("Total", filteredTotal.getString("series_name"), filteredWidget.toString());
            // only the group's one open request is counted
            assertEquals(1, filteredTotal.getJSONArray("data").getJSONObject(0).getInt("value"), filteredWidget.toString());
            SDPAPIException unknown = assertThrows(SDPAPIException.class, () -> WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(widgetData, "NoSuchWidget", true));
            assertEquals(4001, unknown.getErrorCode());
        } finally {
            APIContext.removeAPIRequest();
            com.adventnet.authentication.util.AuthUtil.flushCredentials();
            com.calvodex.mdh.MDHThreadLocal.remove();
        }
    }
}
