/*
 * Creates a problem, then, for both the symptoms and impact_details sections, adds, edits and
 * deletes an entry under it. The problem history is read after the edit and after the delete. Its
 * newest entry must carry an operation named after the section, and the edit's diff must be
 * labelled with the section's name and hold the prior description.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SymptomEntityHandlerTest {

    @Test
    void symptomsAndImpactDetailsGoIntoTheProblemHistoryUnderTheirOwnNames() throws Exception {
        Response problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "VPN drops at noon")));
        long problemId = problem.json().getJSONObject("problem").getLong("id");
        // Both sections share one problem, so the second pass relies on its own changes being the
        // newest history entries.
        for (String section : new String[] {"symptoms", "impact_details"}) {
            String path = "problems/" + problemId + "/" + section;
            Response added = TestServer.api("administrator", "POST", path, new JSONObject().put(section, new JSONObject().put("description", "Calls cut")));
            assertEquals(201, added.status, added.body);
            long id = added.json().getJSONObject(section).getLong("id");
            Response edited = TestServer.api("administrator", "PUT", path + "/" + id, new JSONObject().put(section, new JSONObject().put("description", "Calls and chats cut")));
            // The edit's answer already carries the new description, before the history is read.
            assertEquals("Calls and chats cut", edited.json().getJSONObject(section).getString("description"), edited.body);

            // newest first: the edit's diff is labelled with the section's name, not its column
            JSONObject last = TestServer.api("administrator", "GET", "problems/" + problemId + "/history", null).json().getJSONArray("history").getJSONObject(0);
            assertEquals(section + "_edit", last.getString("operation"), last.toString());
            JSONArray diff = last.getJSONArray("diff");
            assertEquals(section, diff.getJSONObject(0).getJSONObject("field").getString("name"), last.toString());
            // previous_value must be the description given at the add, "Calls cut".
            assertEquals("Calls cut", diff.getJSONObject(0).getString("previous_value"));

            assertEquals(200, TestServer.api("administrator", "DELETE", path + "/" + id, null).status);
            // Once deleted, the entry answers 404 on a read.
            assertEquals(404, TestServer.api("administrator", "GET", path + "/" + id, null).status);
            last = TestServer.api("administrator", "GET", "problems/" + problemId + "/history", null).json().getJSONArray("history").getJSONObject(0);
            // The delete must now be the newest history entry, ahead of the edit.
            assertEquals(section + "_delete", last.getString("operation"), last.toString());
        }
    }
}
