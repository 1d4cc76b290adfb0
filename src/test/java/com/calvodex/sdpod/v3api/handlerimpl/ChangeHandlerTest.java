package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeHandlerTest {

    @Test
    void listViewFilterFallsBackAndFollowsTheSavedPreference() throws Exception {
        Response saved = TestServer.api("administrator", "PUT", "changes/set_filter?id=987654", null);
        assertEquals(200, saved.status, saved.body);
        // a preference naming no change filter is dropped for the default view (seeded 21 all_changes, 22 all_my_changes)
        Response fallback = TestServer.api("administrator", "GET", "changes/get_filter", null);
        assertEquals(21, fallback.json().getJSONObject("list_view_filter").getLong("id"), fallback.body);

        TestServer.api("administrator", "PUT", "changes/set_filter?id=22", null);
        Response chosen = TestServer.api("administrator", "GET", "changes/get_filter", null);
        assertEquals(22, chosen.json().getJSONObject("list_view_filter").getLong("id"), chosen.body);
    }
}
