package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderHandlerTest {

    @Test
    void requestIsAddedReadListedAndEdited() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer is jammed")));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");

        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("Printer is jammed", read.json().getJSONObject("request").getString("subject"), read.body);

        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Printer fixed?")));
        assertEquals(200, edited.status, edited.body);

        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 10)));
        assertEquals("Printer fixed?", list.json().getJSONArray("requests").getJSONObject(0).getString("subject"), list.body);
    }
}
