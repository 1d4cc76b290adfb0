package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.junit.jupiter.api.Test;

class ArchivedRequestHandlerTest {

    @Test
    void archivedRequestsAreForSDAdminOnly() throws Exception {
        Response denied = TestServer.api("guest", "GET", "archive_requests", null);
        assertEquals(4002, denied.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), denied.body);

        Response list = TestServer.api("administrator", "GET", "archive_requests", null);
        assertEquals(200, list.status, list.body);
        assertTrue(list.json().has("archive_requests"), list.body);
    }
}
