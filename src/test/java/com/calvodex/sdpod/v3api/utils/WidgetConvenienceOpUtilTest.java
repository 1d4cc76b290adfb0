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
            SDPAPIException unknown = assertThrows(SDPAPIException.class, () -> WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(widgetData, "NoSuchWidget", true));
            assertEquals(4001, unknown.getErrorCode());
        } finally {
            APIContext.removeAPIRequest();
        }
    }
}
