/*
 * Checks request counts two ways: the REST total count rises by one per new request, and
 * PanelTextElementImpl, run on a thread signed in as guest, gives the requester's pending count
 * and a summary widget built from it. Each sign-in is undone in a finally block so later tests on
 * the thread don't run as guest.
 */
package com.calvodex.servicedesk.creatordashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.dashboard.common.params.PanelTextParam;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PanelTextElementImplTest {

    /**
     * Reads the requests figure from the _total_count endpoint as administrator, failing on any
     * status other than 200.
     */
    private static long totalCount() throws Exception {
        Response count = TestServer.api("administrator", "GET", "requests/_total_count", null);
        assertEquals(200, count.status, count.body);
        return count.json().getJSONObject("_total_count").getLong("requests");
    }

    @Test
    void summaryCountFollowsTheRequesterPendingRequests() throws Exception {
        long before = totalCount();
        // Raised for requester 3 so the guest-signed pending count below has at least this request
        // to find.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers").put("requester", new JSONObject().put("id", 3))));
        assertEquals(201, added.status, added.body);
        assertEquals(before + 1, totalCount());

        TestLogin.signIn("guest");
        try {
            long pending = new PanelTextElementImpl().getRequestCount("All_Pending_Requester");
            // At least one rather than an exact number, since other tests raise requests for the
            // same requester.
            assertTrue(pending >= 1, "pending count " + pending);
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    /**
     * Builds the widget's parameters from the two chosen types; the tests pass an empty string for
     * no task type.
     */
    private static String summary(String requestsType, String tasksType) {
        Map<String, Object> params = new HashMap<>();
        params.put("requestsType", requestsType);
        params.put("tasksType", tasksType);
        return new PanelTextElementImpl().getSummaryWidget(new PanelTextParam(params), new HashMap<>());
    }

    // The summary shows the requester's count of the chosen type; a task type chosen too gives its count instead.
    @Test
    void summaryWidgetShowsTheCountOfTheChosenType() throws Exception {
        TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Dock has no power").put("requester", new JSONObject().put("id", 3))));
        TestLogin.signIn("guest");
        try {
            long pending = new PanelTextElementImpl().getRequestCount("All_Pending_Requester");
            assertTrue(pending >= 1, "pending count " + pending);
            // With no task type the summary is the pending count as text, e.g. a count of 4 gives
            // "4".
            assertEquals(String.valueOf(pending), summary("pending", ""));
            assertEquals("25", summary("pending", "pending"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
