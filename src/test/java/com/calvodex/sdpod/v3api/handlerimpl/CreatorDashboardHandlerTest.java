package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CreatorDashboardHandlerTest {

    @Test
    void requesterHomeIsTheSelectedPageForRequestersOnly() throws Exception {
        JSONObject page = new JSONObject().put("structure", "<div>Welcome</div>").put("is_selected", true);
        Response added = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", page));
        assertEquals(201, added.status, added.body);

        Response home = TestServer.api("guest", "GET", "creator_dashboards/_requester_home", null);
        assertEquals(200, home.status, home.body);
        assertEquals("<div>Welcome</div>", home.json().getJSONObject("creator_dashboard").getString("structure"));

        Response technician = TestServer.api("administrator", "GET", "creator_dashboards/_requester_home", null);
        assertEquals(4002, technician.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), technician.body);
    }
}
