/*
 * Checks that the list_view_filters API refuses a filter for the request module, whether it is
 * added with the module as a name string or as an object with a name, and whether a problem filter
 * is edited to move into that module. The refusals are expected as HTTP 403 with status code 4002,
 * and a count on CustomFilterDetails confirms that neither refused add left a row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CustomFilterHandlerTest {

    // No licence lists the Requests module here: a request filter is refused with the module given by name or as an object.
    @Test
    void requestFilterIsRefusedWithTheModuleInEitherForm() throws Exception {
        // The nanoTime suffix makes the filter name unique, so the row count below sees only this
        // test's filters.
        String name = "Mine " + System.nanoTime();
        // Sends the module first as a plain string and then as a JSON object with a name.
        for (Object module : new Object[] {"request", new JSONObject().put("name", "request")}) {
            Response added = TestServer.api("administrator", "POST", "list_view_filters", new JSONObject().put("list_view_filter", new JSONObject().put("name", name).put("module", module)));
            assertEquals(403, added.status, module + ": " + added.body);
            assertEquals(4002, added.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.body);
        }
        // No CustomFilterDetails row with this name and a positive id may exist after both refused
        // adds.
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM CustomFilterDetails WHERE FILTERNAME = '" + name + "' AND FILTERID > ?", 0));
        // nor is a problem filter moved into the requests
        Response problemFilter = TestServer.api("administrator", "POST", "list_view_filters", new JSONObject().put("list_view_filter", new JSONObject().put("name", name).put("module", "problem")));
        // A problem filter with the same name is accepted with HTTP 201, so the refusals above
        // came from the module and not from the name.
        assertEquals(201, problemFilter.status, problemFilter.body);
        // Editing only the module of that filter to request is refused with HTTP 403.
        Response moved = TestServer.api("administrator", "PUT", "list_view_filters/" + problemFilter.json().getJSONObject("list_view_filter").get("id"),
                new JSONObject().put("list_view_filter", new JSONObject().put("module", "request")));
        assertEquals(403, moved.status, moved.body);
    }
}
