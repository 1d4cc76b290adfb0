package com.adventnet.servicedesk.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemSolutionActionTest {

    private static long addProblem(String title) throws Exception {
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", title)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("problem").getLong("id");
        // Problems added from the problem pages carry a resolution row; the new-solution form reads it.
        TestRows.addRow("ProblemResolution", "PROBLEMID", id);
        return id;
    }

    @Test
    void newSolutionFormIsPrefilledForTechnicianOnly() throws Exception {
        long id = addProblem("VPN drops every hour");
        Map<String, String> params = Map.of("PROBLEMID", String.valueOf(id), "submitaction", "new");

        Response admin = TestServer.call("administrator", "GET", "/ProblemSolution.do", params);
        assertEquals(200, admin.status, admin.body);
        assertTrue(admin.body.contains("New solution"), admin.body);
        assertTrue(admin.body.contains("VPN drops every hour"), admin.body);

        Response guest = TestServer.call("guest", "GET", "/ProblemSolution.do", params);
        assertTrue(guest.body.contains("Not authorised"), guest.body);
    }
}
