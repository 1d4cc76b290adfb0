/*
 * Tests the changes API as administrator: the saved list view filter and its fallback, the list
 * view metainfo, the history of a change's creation, edits and closing, trash and restore, saved
 * custom filters, and the completed time stamped on closing. Every call goes through
 * TestServer.api; each test adds its own changes with distinct titles and then reads them back by
 * GET, through the history sub-path or in a filtered list. The helper listed looks for a change id
 * in one page of a list query, so the trash checks give a title search and a row count of 100 to
 * keep the change on that page.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeHandlerTest {

    @Test
    void listViewFilterFallsBackAndFollowsTheSavedPreference() throws Exception {
        // Saving a filter id that names no change filter is still accepted with HTTP 200; only the
        // read below replaces it.
        Response saved = TestServer.api("administrator", "PUT", "changes/set_filter?id=987654", null);
        assertEquals(200, saved.status, saved.body);
        // a preference naming no change filter is dropped for the default view (seeded 21 all_changes, 22 all_my_changes)
        Response fallback = TestServer.api("administrator", "GET", "changes/get_filter", null);
        // The read returns id 21 rather than the saved 987654.
        assertEquals(21, fallback.json().getJSONObject("list_view_filter").getLong("id"), fallback.body);

        // Saving seeded filter 22 then reads back unchanged, so a valid saved id is kept as it is.
        TestServer.api("administrator", "PUT", "changes/set_filter?id=22", null);
        Response chosen = TestServer.api("administrator", "GET", "changes/get_filter", null);
        assertEquals(22, chosen.json().getJSONObject("list_view_filter").getLong("id"), chosen.body);
    }

    // the list view's metainfo has the lookups a list shows, and no collections
    @Test
    void listViewMetainfoListsTheLookupFields() throws Exception {
        // The context query parameter selects the metainfo for the list view.
        Response meta = TestServer.api("administrator", "GET", "changes/metainfo?context=list_view", null);
        JSONObject fields = meta.json().getJSONObject("metainfo").getJSONObject("fields");
        // Checks in one assertion that three lookup fields are present and the tasks collection is
        // absent, with the body as the failure message.
        assertTrue(fields.has("priority") && fields.has("status") && fields.has("group") && !fields.has("tasks"), meta.body);
    }

    // A change's history lists its creation, whose diff is empty, and an edit with what it changed.
    @Test
    void historyShowsTheCreationAndTheEditsOfAChange() throws Exception {
        // Creates a change and keeps its id from the response.
        long id = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Renew the certificates 89730")))
                .json().getJSONObject("change").getLong("id");
        Response history = TestServer.api("administrator", "GET", "changes/" + id + "/history", null);
        assertEquals(200, history.status, history.body);
        // Right after creation, index 0 holds the CREATE entry.
        JSONObject created = history.json().getJSONArray("history").getJSONObject(0);
        assertEquals("CREATE", created.getString("operation"), history.body);
        // The creation entry carries an empty diff array rather than none.
        assertEquals(0, created.getJSONArray("diff").length(), history.body);

        // an edit of the title is listed with the old and new title
        TestServer.api("administrator", "PUT", "changes/" + id, new JSONObject().put("change", new JSONObject().put("title", "Renew all certificates 89730")));
        history = TestServer.api("administrator", "GET", "changes/" + id + "/history", null);
        // After the edit, index 0 is the UPDATE, so the history lists its newest entry first.
        JSONObject edited = history.json().getJSONArray("history").getJSONObject(0);
        assertEquals("UPDATE", edited.getString("operation"), history.body);
        // The first diff entry holds the old and the new title.
        JSONObject diff = edited.getJSONArray("diff").getJSONObject(0);
        assertEquals("Renew the certificates 89730", diff.getString("previous_value"), history.body);
        assertEquals("Renew all certificates 89730", diff.getString("current_value"), history.body);

        // an edit of a descriptive field is listed in the change's history with what it changed
        long fieldId = TestServer.api("administrator", "POST", "changes/" + id + "/descriptive_fields", new JSONObject().put("change_descriptive_field", new JSONObject().put("name", "Rollout 89730")))
                .json().getJSONObject("change_descriptive_field").getLong("id");
        // The descriptive field is a child of the change, yet its rename appears as the newest
        // entry of the change's own history.
        TestServer.api("administrator", "PUT", "changes/" + id + "/descriptive_fields/" + fieldId, new JSONObject().put("change_descriptive_field", new JSONObject().put("name", "Rollback 89730")));
        history = TestServer.api("administrator", "GET", "changes/" + id + "/history", null);
        edited = history.json().getJSONArray("history").getJSONObject(0);
        assertEquals("UPDATE", edited.getString("operation"), history.body);
        diff = edited.getJSONArray("diff").getJSONObject(0);
        // Only current_value is checked for the field's rename.
        assertEquals("Rollback 89730", diff.getString("current_value"), history.body);
    }

    /**
     * Reports whether a change id appears in one GET of the changes list made with the given
     * list_info input; it looks only at the page returned, so callers narrow the query enough to
     * keep the change on it.
     */
    private static boolean listed(long id, JSONObject listInput) throws Exception {
        JSONArray changes = TestServer.api("administrator", "GET", "changes", listInput).json().getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            if (changes.getJSONObject(i).getLong("id") == id) {
                return true;
            }
        }
        // No match on the page, which includes an empty list, gives false.
        return false;
    }

    @Test
    void trashedChangeCarriesItsDeletedTimeUntilRestored() throws Exception {
        Response added = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the mail server 89540")));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("change").getLong("id");
        // The title is edited before trashing, so the searches below match only the new title.
        Response edited = TestServer.api("administrator", "PUT", "changes/" + id, new JSONObject().put("change", new JSONObject().put("title", "Patch the mail servers 89540")));
        assertEquals("Patch the mail servers 89540", edited.json().getJSONObject("change").getString("title"), edited.body);

        // Base query: up to 100 rows matching the edited title, with no filter_by, which is
        // expected to leave trashed changes out.
        JSONObject all = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("search_fields", new JSONObject().put("title", "Patch the mail servers 89540")));
        // A copy made through the string form, so adding filter_by to it leaves all unchanged.
        JSONObject trash = new JSONObject(all.toString());
        trash.getJSONObject("list_info").put("filter_by", new JSONObject().put("name", "trashed_changes"));
        // Moving to the trash is a DELETE on its own sub-path and must return HTTP 200.
        assertEquals(200, TestServer.api("administrator", "DELETE", "changes/" + id + "/move_to_trash", null).status);
        JSONObject trashed = TestServer.api("administrator", "GET", "changes/" + id, null).json().getJSONObject("change");
        // A trashed change can still be read by id and carries deleted_time with a positive value.
        assertTrue(trashed.getJSONObject("deleted_time").getLong("value") > 0, trashed.toString());
        // It appears only under the trashed_changes filter, not in the unfiltered list.
        assertTrue(listed(id, trash));
        assertFalse(listed(id, all));

        // Restoring undoes each of these: deleted_time becomes null and the change moves from the
        // trash list back to the unfiltered one.
        assertEquals(200, TestServer.api("administrator", "PUT", "changes/" + id + "/restore_from_trash", null).status);
        assertTrue(TestServer.api("administrator", "GET", "changes/" + id, null).json().getJSONObject("change").isNull("deleted_time"));
        assertTrue(listed(id, all));
        assertFalse(listed(id, trash));
    }

    // a change filter saved over the API (it has no internal name) narrows the list by its name
    @Test
    void savedFilterNarrowsTheListByItsName() throws Exception {
        // The nanoTime suffix makes the title, and so the filter name built from it, differ on
        // every run.
        String title = "Rotate the keys " + System.nanoTime();
        long kept = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", title))).json().getJSONObject("change").getLong("id");
        // A second change whose title starts with the same text but is longer; the filter's is
        // condition must leave it out.
        TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", title + " again")));
        // The filter is saved for the change module with one criterion, that the title is exactly
        // the title above.
        Response saved = TestServer.api("administrator", "POST", "list_view_filters", new JSONObject().put("list_view_filter", new JSONObject().put("name", "Keys " + title).put("module", "change")
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("values", new JSONArray().put(title))))));
        assertEquals(201, saved.status, saved.body);
        // Lists changes by the filter's name together with a title search, and expects one row,
        // the first change.
        JSONArray rows = TestServer.api("administrator", "GET", "changes", new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", "Keys " + title))
                .put("search_fields", new JSONObject().put("title", title)))).json().getJSONArray("changes");
        assertEquals(1, rows.length(), rows.toString());
        assertEquals(kept, rows.getJSONObject(0).getLong("id"));
    }

    // closing a change over the close operation stamps its completion
    @Test
    void closeOperationStampsTheCompletedTime() throws Exception {
        long id = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the OS 89911")))
                .json().getJSONObject("change").getLong("id");
        // The close operation is a PUT on the close sub-path with no body.
        Response closed = TestServer.api("administrator", "PUT", "changes/" + id + "/close", null);
        assertEquals(200, closed.status, closed.body);
        JSONObject change = TestServer.api("administrator", "GET", "changes/" + id, null).json().getJSONObject("change");
        // After closing, the status reads Completed and completed_time is not null.
        assertEquals("Completed", change.getJSONObject("status").getString("name"), change.toString());
        assertFalse(change.isNull("completed_time"), change.toString());
    }

    // an edit that moves a change to the Close stage's Completed status (seeded stage 6, status 8) stamps its completion
    @Test
    void editToTheCloseStageStampsTheCompletedTime() throws Exception {
        long id = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the OS 89912")))
                .json().getJSONObject("change").getLong("id");
        // Stage and status are set together by id in one plain edit, which must return HTTP 200
        // before the read below.
        Response edited = TestServer.api("administrator", "PUT", "changes/" + id, new JSONObject().put("change", new JSONObject()
                .put("stage", new JSONObject().put("id", 6)).put("status", new JSONObject().put("id", 8))));
        assertEquals(200, edited.status, edited.body);
        JSONObject change = TestServer.api("administrator", "GET", "changes/" + id, null).json().getJSONObject("change");
        // The stored status id is 8 and completed_time is no longer null.
        assertEquals(8, change.getJSONObject("status").getLong("id"), change.toString());
        assertFalse(change.isNull("completed_time"), change.toString());
    }

    // closing a change, by the close operation or by an edit into the Close stage (seeded stage 6, status 8), is a CLOSE entry of the history with who closed it
    @Test
    void closingIsRecordedInTheHistoryWithWhoClosed() throws Exception {
        // Runs the same checks for both ways of closing, each on a change of its own whose title
        // ends with the way used.
        for (String how : new String[]{"close", "edit"}) {
            long id = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the OS 89913 " + how)))
                    .json().getJSONObject("change").getLong("id");
            // The close way uses the close sub-path; the edit way puts stage 6 and status 8 on the
            // change.
            Response closed = "close".equals(how) ? TestServer.api("administrator", "PUT", "changes/" + id + "/close", null)
                    : TestServer.api("administrator", "PUT", "changes/" + id, new JSONObject().put("change", new JSONObject().put("stage", new JSONObject().put("id", 6)).put("status", new JSONObject().put("id", 8))));
            assertEquals(200, closed.status, closed.body);
            Response history = TestServer.api("administrator", "GET", "changes/" + id + "/history", null);
            JSONArray entries = history.json().getJSONArray("history");
            // The newest history entry must be CLOSE whichever way was used, and the way is added
            // to the failure message.
            assertEquals("CLOSE", entries.getJSONObject(0).getString("operation"), how + " " + history.body);
            // Every entry of the history, not only the CLOSE one, must carry a by field.
            for (int i = 0; i < entries.length(); i++) {
                assertTrue(entries.getJSONObject(i).has("by"), how + " " + history.body);
            }
        }
    }
}
