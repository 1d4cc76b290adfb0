package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.junit.jupiter.api.Test;

class MilestoneHandlerTest {

    @Test
    void milestoneIsNotReadOutsideItsProject() throws Exception {
        // a milestone is reached under /projects/{id}/milestones only
        Response read = TestServer.api("administrator", "GET", "milestones/1", null);
        assertEquals(4007, read.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), read.body);
    }
}
