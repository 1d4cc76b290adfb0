/*
 * Checks two WorkOrderAPIUtil paths: the v2 request details read, whose includes parameter pulls
 * extra sections beside the request and records a RecentItems row, and saveResolution, which is
 * called directly on a signed-in thread and then read back over the API. The count helper runs a
 * SQL query with the request id bound to its placeholder.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderAPIUtilTest {

    @Test
    void requestDetailsCarryTheIncludedSectionsAndBecomeARecentItem() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers")))
                .json().getJSONObject("request").getLong("id");
        // No RecentItems row exists right after creation, so the count after the read below proves
        // the read added it.
        assertEquals(0, count("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ? AND MODULENAME = 'Request'", woId));

        // includes is passed as a JSON array string; each named section comes back as a top-level
        // key next to "request".
        JSONObject details = TestServer.call("administrator", "GET", "/api/v2/requests/" + woId, Map.of("includes", "[\"summary\",\"status\",\"request_template\",\"dependency\"]")).json();
        assertEquals("Monitor flickers", details.getJSONObject("request").getString("subject"), details.toString());
        assertTrue(details.has("summary"), details.toString());
        assertTrue(details.has("status"), details.toString());
        assertEquals("Default Request", details.getJSONObject("request_template").getString("name"), details.toString());
        // A new request has no dependencies, so has_pending_dependency is false.
        assertFalse(details.getBoolean("has_pending_dependency"), details.toString());
        // One details read adds exactly one RecentItems row for this request.
        assertEquals(1, count("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ? AND MODULENAME = 'Request'", woId));

        // A plain comma list, not a JSON array, still returns the request but none of the named
        // sections.
        JSONObject bare = TestServer.call("administrator", "GET", "/api/v2/requests/" + woId, Map.of("includes", "summary,status")).json();
        assertEquals("Monitor flickers", bare.getJSONObject("request").getString("subject"), bare.toString());
        assertFalse(bare.has("summary"), bare.toString());
        assertFalse(bare.has("status"), bare.toString());
    }

    @Test
    void resolutionCopiedFromAProblemIsSaved() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop fan noisy")))
                .json().getJSONObject("request").getLong("id");
        // saveResolution needs a signed-in thread; the finally block clears the credentials and
        // MDHThreadLocal even if the save throws.
        TestLogin.signIn("administrator");
        try {
            // as the problem's solution is copied to its incidents
            WorkOrderAPIUtil.getInstance().saveResolution(new JSONObject().put("content", "<p>Fan replaced</p>"), woId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        JSONObject resolution = TestServer.api("administrator", "GET", "requests/" + woId + "/resolutions", null).json().getJSONObject("resolution");
        // The HTML content is stored and returned exactly as given.
        assertEquals("<p>Fan replaced</p>", resolution.getString("content"), resolution.toString());
    }
}
