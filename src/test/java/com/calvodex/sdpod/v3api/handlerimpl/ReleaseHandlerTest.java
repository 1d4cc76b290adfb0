/*
 * Tests the v3 API for releases in two ways: direct SDPAPIUtil.invokeAPICall calls for metainfo,
 * history, trash moves and the release manager's allowed values, and TestServer.api calls as
 * administrator for adding and closing releases. Tests that change data add their own releases and
 * read the ids back from the response. Each therefore depends only on what it creates plus the
 * default template, stage and status the server supplies. The release manager with id 2 used in
 * the close test is the user the last test expects as the only allowed manager.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseHandlerTest {

    // releases are behind the licence (no licence here): the call starts behind the authorisation
    private static JSONObject metainfoFields(JSONObject input) throws Exception {
        // port() is called only for its side effect; its return value is dropped before the direct
        // invocation.
        TestServer.port();
        // The input is passed through unchanged; null asks for the metainfo with no context, which
        // the workflow test uses as its baseline.
        APIRequest metainfo = SDPAPIUtil.invokeAPICall("release", null, EntityOperation.GET, input, null, "metainfo", null, true, false, false, 2L, false, null, false);
        // Each get in the chain throws a JSONException if its key is missing, so a response
        // without metainfo.fields fails the test instead of returning null.
        return metainfo.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
    }

    @Test
    void workflowMetainfoLeavesOutTheStageFields() throws Exception {
        // Baseline: with no context the fields include status, so its absence below comes from the
        // workflow context.
        assertTrue(metainfoFields(null).has("status"));
        JSONObject fields = metainfoFields(new JSONObject().put("context", "workflow"));
        assertTrue(fields.has("title"), fields.toString());
        // One assertion covers all three stage fields; the message prints the whole fields object
        // to show which one appeared.
        assertFalse(fields.has("status") || fields.has("stage") || fields.has("comment"), fields.toString());
    }

    // an entry without a description (the add's) comes back, its description shown empty
    @Test
    void historyListsTheAdd() throws Exception {
        long id = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Payroll 2.2")))
                .json().getJSONObject("release").getLong("id");
        APIRequest history = SDPAPIUtil.invokeAPICall("release", id, EntityOperation.GET, null, null, "history", null, true, false, false, 2L, false, null, false);
        JSONArray entries = history.er.getResultJSON(EntityOperation.GET).getJSONArray("history");
        // Right after the add, the last history entry is the add's own, so its description is
        // expected to be the empty string.
        assertEquals("", entries.getJSONObject(entries.length() - 1).getString("description"), entries.toString());
        // a move to the trash and back is in it too
        SDPAPIUtil.invokeAPICall("release", id, EntityOperation.UPDATE, null, null, "move_to_trash", null, true, false, false, 2L, false, null, false);
        // The restore follows the move to the trash, and the history is read again only after
        // both.
        SDPAPIUtil.invokeAPICall("release", id, EntityOperation.UPDATE, null, null, "restore_from_trash", null, true, false, false, 2L, false, null, false);
        history = SDPAPIUtil.invokeAPICall("release", id, EntityOperation.GET, null, null, "history", null, true, false, false, 2L, false, null, false);
        String operations = history.er.getResultJSON(EntityOperation.GET).getJSONArray("history").toString();
        // This is a text search on the serialised array, so it passes wherever in an entry the two
        // operation names appear.
        assertTrue(operations.contains("move_to_trash") && operations.contains("restore_from_trash"), operations);
    }

    @Test
    void addTakesTheDefaultTemplateWithItsStageAndStatus() throws Exception {
        TestServer.Response added = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Payroll 2.1")));
        JSONObject release = added.json().getJSONObject("release");
        // No template is given, so the default named Default Release is expected, with stage id 1
        // and status Open.
        assertEquals("Default Release", release.getJSONObject("template").getString("name"), added.body);
        assertEquals(1L, release.getJSONObject("stage").getLong("id"));
        assertEquals("Open", release.getJSONObject("status").getString("name"));
    }

    @Test
    void addTakesOnlyAStatusOfTheGivenStage() throws Exception {
        // The stage with id 9 is sent with two statuses: id 1 is refused with code 4001, while id
        // 6 is accepted and comes back named Completed.
        JSONObject closeStage = new JSONObject().put("id", 9);
        TestServer.Response open = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release",
                new JSONObject().put("title", "Legacy CRM retirement").put("stage", closeStage).put("status", new JSONObject().put("id", 1))));
        assertEquals(4001, open.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), open.body);
        TestServer.Response completed = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release",
                new JSONObject().put("title", "Legacy CRM retirement").put("stage", closeStage).put("status", new JSONObject().put("id", 6))));
        assertEquals("Completed", completed.json().getJSONObject("release").getJSONObject("status").getString("name"), completed.body);
    }

    // only the release's manager moves it out of its stage
    @Test
    void closeMovesTheReleaseToTheCloseStageCompleted() throws Exception {
        long unmanaged = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Data warehouse 1.3")))
                .json().getJSONObject("release").getLong("id");
        TestServer.Response refused = TestServer.api("administrator", "PUT", "releases/" + unmanaged + "/close", null);
        // Without a release_manager the close is refused, and the first message names stage as the
        // field.
        assertEquals("stage", refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), refused.body);
        long id = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Data warehouse 1.4")
                .put("release_manager", new JSONObject().put("id", 2)))).json().getJSONObject("release").getLong("id");
        TestServer.Response closed = TestServer.api("administrator", "PUT", "releases/" + id + "/close", null);
        JSONObject release = closed.json().getJSONObject("release");
        // After the close the stage's internal_name is close and the status is Completed, in place
        // of the default stage and Open status the add gives.
        assertEquals("close", release.getJSONObject("stage").getString("internal_name"), closed.body);
        assertEquals("Completed", release.getJSONObject("status").getString("name"));
    }

    // a release's manager is chosen among the users with the release manager role
    @Test
    void releaseManagersAreTheUsersWithTheRole() throws Exception {
        TestServer.port();
        // The allowed values are read from the user entity at the path for the release_manager
        // field of releases.
        APIRequest allowed = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.GET, null, null, null, "/releases/release_manager/allowed_values", true, false, false, 2L, false, null, false);
        JSONArray managers = allowed.er.getResultJSON(EntityOperation.GET).getJSONArray("release_manager");
        // Exactly one user holds the role, id 2, the manager set in the close test.
        assertEquals(1, managers.length(), managers.toString());
        assertEquals(2, managers.getJSONObject(0).getLong("id"));
    }
}
