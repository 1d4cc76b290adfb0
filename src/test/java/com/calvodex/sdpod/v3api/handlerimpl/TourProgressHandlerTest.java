/*
 * Creates a tour progress row for user 3 as the administrator. Only that user, signed in as guest,
 * may then change it: the administrator gets HTTP 403, and the guest's new last_slide is saved.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TourProgressHandlerTest {

    @Test
    void onlyTheOwnerEditsTheirProgress() throws Exception {
        // the requester (user 3) has a progress row
        JSONObject progress = new JSONObject().put("user", new JSONObject().put("id", 3)).put("tour", 7).put("last_slide", 1).put("tour_state", "started");
        Response added = TestServer.api("administrator", "POST", "tour_progress", new JSONObject().put("tour_progress", progress));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("tour_progress").getLong("id");

        JSONObject slide = new JSONObject().put("tour_progress", new JSONObject().put("last_slide", 2));
        // Both callers send the same body, so only the login decides the outcome.
        assertEquals(403, TestServer.api("administrator", "PUT", "tour_progress/" + id, slide).status);
        Response own = TestServer.api("guest", "PUT", "tour_progress/" + id, slide);
        assertEquals(200, own.status, own.body);
        assertEquals(2, own.json().getJSONObject("tour_progress").getLong("last_slide"));
    }
}
