/*
 * Checks that status filtering of requests works in two ways. Directly, the thread is signed in
 * and the criteria HdSelectQueryUtil builds for "pending" are read. Over HTTP, requests are
 * created and the /WOListView.do pages of three views are read.
 */
package com.adventnet.servicedesk.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HdSelectQueryUtilTest {

    /**
     * Returns the id from request.id of the API reply; the reply's status is not checked.
     */
    private long addRequest(String subject) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject))).json().getJSONObject("request").getLong("id");
    }

    private String list(String viewName) throws Exception {
        return TestServer.call("administrator", "GET", "/WOListView.do", Map.of("viewName", viewName)).body;
    }

    @Test
    void pendingStatusCriteriaTakesOnlyPendingStatuses() throws Exception {
        // The util is called in the test's own thread, not through a request, so the thread needs
        // the login context that TestLogin sets.
        TestLogin.signIn("administrator");
        Criteria pending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
        assertEquals("STATUSID", pending.getColumn().getColumnName());
        // The criteria's values are compared as Long, so the checks use 1L, not 1. Ids 1 and 2
        // must be in, and 3 and 4 out.
        List ids = Criteria.toList(pending.getValue());
        assertTrue(ids.contains(1L) && ids.contains(2L), ids.toString());
        assertFalse(ids.contains(3L) || ids.contains(4L), ids.toString());
    }

    @Test
    void pendingViewLeavesClosedRequestsOutAllRequestsKeepsThem() throws Exception {
        // The nanoTime suffix makes each subject unique on the shared server, so the contains
        // checks cannot match requests from other tests or runs.
        String open = "Still open " + System.nanoTime();
        String closed = "Done already " + System.nanoTime();
        addRequest(open);
        // Creates the second request and closes it at once with a PUT naming the status Closed;
        // the new id goes straight into the path.
        TestServer.api("administrator", "PUT", "requests/" + addRequest(closed), new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Closed"))));

        String pending = list("All_Pending");
        assertTrue(pending.contains(open), pending);
        assertFalse(pending.contains(closed), pending);

        String all = list("All_Requests");
        assertTrue(all.contains(open) && all.contains(closed), all);

        // The completed view must be the reverse of pending: the closed request is in and the open
        // one is out.
        String completed = list("All_Completed");
        assertTrue(completed.contains(closed) && !completed.contains(open), completed);
    }
}
