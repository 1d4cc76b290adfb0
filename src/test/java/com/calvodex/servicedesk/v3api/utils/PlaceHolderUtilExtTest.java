/*
 * Resolves placeholders in two ways: $(my_changes) directly through PlaceHolderUtil, and status
 * placeholders inside request-list search criteria through the REST list call. Changes and
 * requests are seeded first with unique titles or subjects, so rows from other tests cannot match.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PlaceHolderUtilExtTest {

    private static long newChange(String title, Long technicianId) throws Exception {
        // Adds a ChangeDetails row, letting TestRows generate CHANGEID and return it, with the
        // given title and technician; null leaves the change with no technician.
        return TestRows.add("ChangeDetails", "CHANGEID", "TITLE", title, "TECHNICIANID", technicianId);
    }

    @Test
    void myChangesAreTheChangesTheUserOwns() throws Exception {
        Long userId = TestLogin.signIn("administrator");
        long mine = newChange("Patch the mail server", userId);
        long others = newChange("Move the racks", null);

        // Resolved with no entity context for a GET; the result is an array of {"id":n} objects,
        // checked as text for the exact object of each change.
        JSONArray changes = (JSONArray) PlaceHolderUtil.getInstance().getPlaceHolderReplaceValue("$(my_changes)", null, EntityOperation.GET);
        String ids = changes.toString();
        assertTrue(ids.contains("{\"id\":" + mine + "}"), ids);
        assertTrue(!ids.contains("{\"id\":" + others + "}"), ids);
    }

    // A list searched with a status placeholder holds the requests of those statuses: $(is_pending) (the
    // widgets' name of $(pending_statuses)) those in progress, $(cancelled_status) the seeded cancelled one, found by its internal name.
    @Test
    void listCriteriaPlaceholdersStandForTheirStatuses() throws Exception {
        // Three requests share the subject part "Fan noise 89740" with status ids 1, 4 and 5; each
        // placeholder search should match exactly one of them.
        long open = request("Fan noise 89740", 1);
        request("Fan noise 89740 fixed", 4);
        long cancelled = request("Fan noise 89740 dropped", 5);
        // Each pair holds the placeholder and the id of the one request it must return.
        for (Object[] expected : new Object[][] {{"$(is_pending)", open}, {"$(cancelled_status)", cancelled}}) {
            // The subject condition confines the search to this test's three requests, and the
            // status condition is joined to it with and.
            JSONArray criteria = new JSONArray()
                    .put(new JSONObject().put("field", "subject").put("condition", "contains").put("value", "Fan noise 89740"))
                    .put(new JSONObject().put("field", "status").put("condition", "is").put("value", expected[0]).put("logical_operator", "and"));
            Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("search_criteria", criteria)));
            JSONArray requests = list.json().getJSONArray("requests");
            assertEquals(1, requests.length(), list.body);
            // expected[1] is a boxed Long and getLong's result is boxed too, so the two compare by
            // value.
            assertEquals(expected[1], requests.getJSONObject(0).getLong("id"), list.body);
        }
    }

    private static long request(String subject, long status) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("status", new JSONObject().put("id", status))))
                .json().getJSONObject("request").getLong("id");
    }
}
