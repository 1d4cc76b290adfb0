package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemHandlerTest {

    private static long addProblem(String title) throws Exception {
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", title)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("problem").getLong("id");
    }

    private static JSONObject readProblem(long id) throws Exception {
        return TestServer.api("administrator", "GET", "problems/" + id, null).json().getJSONObject("problem");
    }

    @Test
    void assignToGroupPickupAndClose() throws Exception {
        Response group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Problem Squad")));
        long groupId = group.json().getJSONObject("support_group").getLong("id");
        long id = addProblem("Mail server keeps crashing");

        Response assigned = TestServer.api("administrator", "PUT", "problems/" + id + "/assign", new JSONObject().put("problem", new JSONObject().put("group", new JSONObject().put("id", groupId))));
        assertTrue(assigned.body.contains("problem.assign.success"), assigned.body);
        assertEquals(groupId, readProblem(id).getJSONObject("group").getLong("id"));

        Response picked = TestServer.api("administrator", "PUT", "problems/" + id + "/pickup", null);
        assertTrue(picked.body.contains("problem.pickup.success"), picked.body);
        assertEquals(2, readProblem(id).getJSONObject("technician").getLong("id"));

        Response closed = TestServer.api("administrator", "PUT", "problems/" + id + "/close", null);
        assertTrue(closed.body.contains("problem.close.success"), closed.body);
        assertEquals("Closed", readProblem(id).getJSONObject("status").getString("name"));
    }

    @Test
    void closureActionListsTheEnabledActions() throws Exception {
        long id = addProblem("Disk fills up nightly");
        Response closure = TestServer.api("administrator", "GET", "problems/" + id + "/closure_action", null);
        JSONArray actions = closure.json().getJSONArray("closure_action");
        assertEquals(4, actions.length(), closure.body);
        JSONObject names = new JSONObject();
        for (int i = 0; i < actions.length(); i++) {
            names.put(actions.getJSONObject(i).getString("name"), actions.getJSONObject(i).getString("display_name"));
        }
        assertEquals("sdp.problem.closurerule.optfields.CopyResolution", names.getString("copyresolution"), closure.body);
        assertTrue(names.has("pr_not_tech") && names.has("pr_not_req") && names.has("closeincidents"), closure.body);
    }
}
