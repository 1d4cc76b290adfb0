/*
 * Tests the problem root cause endpoints through the problem's history and through custom triggers
 * on problem edits. history returns the history list as the administrator sees it, newest entry
 * first. One test adds, edits and re-adds a root cause, and after each step it reads the newest
 * entry's operation or the list length. The other sets up a trigger group and a trigger, adds a
 * root cause, and checks that the trigger's field update ran on the problem.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RootCauseEntityHandlerTest {

    /**
     * Index 0 of the returned array is the newest entry.
     */
    private static JSONArray history(long problemId) throws Exception {
        Response history = TestServer.api("administrator", "GET", "problems/" + problemId + "/history", null);
        return history.json().getJSONArray("history");
    }

    @Test
    void rootCauseChangesGoIntoTheProblemHistory() throws Exception {
        Response problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Backups fail")));
        long problemId = problem.json().getJSONObject("problem").getLong("id");
        // POST under problems/{id}/root_cause creates the problem's root cause and answers 201
        // with its id.
        Response added = TestServer.api("administrator", "POST", "problems/" + problemId + "/root_cause", new JSONObject().put("root_cause", new JSONObject().put("description", "Tape drive worn")));
        assertEquals(201, added.status, added.body);
        long rootCauseId = added.json().getJSONObject("root_cause").getLong("id");
        JSONArray afterAdd = history(problemId);
        // The newest entry, index 0, must be the add.
        assertEquals("root_cause_add", afterAdd.getJSONObject(0).getString("operation"), afterAdd.toString());

        // newest first; a change of the update time alone leaves no history
        TestServer.api("administrator", "PUT", "problems/" + problemId + "/root_cause/" + rootCauseId, new JSONObject().put("root_cause", new JSONObject().put("updated_on", new JSONObject().put("value", "1700000000000"))));
        // The history length is unchanged after that edit.
        assertEquals(afterAdd.length(), history(problemId).length());

        Response edited = TestServer.api("administrator", "PUT", "problems/" + problemId + "/root_cause/" + rootCauseId, new JSONObject().put("root_cause", new JSONObject().put("description", "Tape drive dirty")));
        assertEquals(200, edited.status, edited.body);
        JSONArray afterEdit = history(problemId);
        // A description change adds exactly one entry on top, and it is root_cause_edit.
        assertEquals(afterAdd.length() + 1, afterEdit.length(), afterEdit.toString());
        assertEquals("root_cause_edit", afterEdit.getJSONObject(0).getString("operation"));

        // a problem has one root cause: a second add edits it
        Response again = TestServer.api("administrator", "POST", "problems/" + problemId + "/root_cause", new JSONObject().put("root_cause", new JSONObject().put("description", "Tape drive broken")));
        // The second POST returns the first id, so it edited the existing root cause, and the
        // newest entry is an edit, not an add.
        assertEquals(rootCauseId, again.json().getJSONObject("root_cause").getLong("id"), again.body);
        assertEquals("root_cause_edit", history(problemId).getJSONObject(0).getString("operation"));
    }

    @Test
    void rootCauseChangeRunsTheProblemEditTriggers() throws Exception {
        // The group is created first because the trigger refers to it by id.
        Response group = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Root cause follow-up")));
        JSONObject update = new JSONObject().put("name", "description").put("value", "Root cause found");
        // The trigger fires on edited and needs both criteria, joined by and: the title is Printer
        // spooler hangs and root_cause.description contains leak. Its action sets the problem's
        // description.
        JSONObject trigger = new JSONObject().put("name", "Note root cause").put("events", new JSONArray().put("edited"))
                .put("group", new JSONObject().put("id", group.json().getJSONObject("problem_custom_trigger_group").getLong("id")))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put("Printer spooler hangs")))
                        .put(new JSONObject().put("field", "root_cause.description").put("condition", "contains").put("values", new JSONArray().put("leak")).put("logical_operator", "and")))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        assertEquals(201, TestServer.api("administrator", "POST", "problem_custom_triggers", new JSONObject().put("problem_custom_trigger", trigger)).status);
        // The title meets the first criterion; the problem has no root cause yet.
        Response problem = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Printer spooler hangs")));
        long problemId = problem.json().getJSONObject("problem").getLong("id");

        // Driver leak contains leak, so adding the root cause meets both criteria and the trigger
        // runs.
        TestServer.api("administrator", "POST", "problems/" + problemId + "/root_cause", new JSONObject().put("root_cause", new JSONObject().put("description", "Driver leak")));
        Response read = TestServer.api("administrator", "GET", "problems/" + problemId, null);
        // optString gives an empty string instead of throwing when description is absent, so a
        // trigger that did not run fails this equality with the body shown.
        assertEquals("Root cause found", read.json().getJSONObject("problem").optString("description"), read.body);
        // the problem is read with its root cause, one object
        assertEquals("Driver leak", read.json().getJSONObject("problem").getJSONObject("root_cause").getString("description"), read.body);
    }
}
