/*
 * Checks the request summary API for two logins and the util's id validation. Requests are made
 * through the v3 API. The summary is read back as administrator and as guest.
 */
package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestSummaryUtilTest {

    private long addRequest() throws Exception {
        // The guest login is made the requester, and the tests also read the summary as guest.
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Summarise me").put("requester", new JSONObject().put("name", "guest")))).json().getJSONObject("request").getLong("id");
    }

    private JSONObject summary(String login, long id) throws Exception {
        return TestServer.api(login, "GET", "requests/" + id + "/summary", null).json().getJSONObject("request_summary");
    }

    @Test
    void technicianGetsAllCountsRequesterOnlyNotes() throws Exception {
        long id = addRequest();
        JSONObject summary = summary("administrator", id);
        assertEquals(0, summary.getInt("task_total_count"), summary.toString());
        assertEquals(0, summary.getInt("note_count"), summary.toString());
        assertEquals(0, summary.getInt("link_request_count"), summary.toString());
        // Comparing the whole JSON text means guest must get note_count alone; any further key
        // would fail the check.
        assertEquals("{\"note_count\":0}", summary("guest", id).toString());

        // The note is marked show_to_requester. After it, note_count is 1 for both logins, and
        // guest still gets no other key.
        TestServer.api("administrator", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("description", "Ordered").put("show_to_requester", true)));
        assertEquals(1, summary("administrator", id).getInt("note_count"));
        assertEquals("{\"note_count\":1}", summary("guest", id).toString());
    }

    @Test
    void validationKeepsOnlyExistingRequests() throws Exception {
        long id = addRequest();
        TestLogin.signIn("administrator");
        // Id -77 does not exist. The result must be a list equal to List.of(id): the existing id
        // kept, the other dropped.
        ArrayList<Long> ids = new ArrayList<Long>(List.of(id, -77L));
        assertEquals(List.of(id), RequestSummaryUtil.getInstance().validateSummaryAPIForRequests(ids));
    }
}
