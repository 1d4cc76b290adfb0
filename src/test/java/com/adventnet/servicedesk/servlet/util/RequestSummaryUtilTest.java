package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestSummaryUtilTest {

    private long addRequest() throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Summarise me"))).json().getJSONObject("request").getLong("id");
    }

    @Test
    void technicianGetsAllCountsRequesterOnlyNotes() throws Exception {
        long id = addRequest();
        TestLogin.signIn("administrator");
        JSONObject result = new JSONObject();
        RequestSummaryUtil.getInstance().populateRequestSummary(id, result, WorkOrderUtil.getInstance().getWorkOrderPersonality(id));
        JSONObject summary = result.getJSONObject("request_summary");
        assertEquals(0, summary.getInt("task_total_count"), summary.toString());
        assertEquals(0, summary.getInt("note_count"), summary.toString());
        assertEquals(0, summary.getInt("link_request_count"), summary.toString());

        TestLogin.signIn("guest");
        result = new JSONObject();
        RequestSummaryUtil.getInstance().populateRequestSummary(id, result, WorkOrderUtil.getInstance().getWorkOrderPersonality(id));
        assertEquals("{\"request_summary\":{\"note_count\":0}}", result.toString());
    }

    @Test
    void validationKeepsOnlyExistingRequests() throws Exception {
        long id = addRequest();
        TestLogin.signIn("administrator");
        ArrayList<Long> ids = new ArrayList<Long>(List.of(id, -77L));
        assertEquals(List.of(id), RequestSummaryUtil.getInstance().validateSummaryAPIForRequests(ids));
    }
}
