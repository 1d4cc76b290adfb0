/*
 * Tests creator dashboard pages over the v3 API. The first test shows that a guest gets the
 * selected page from _requester_home, while the administrator is refused there. The next two tests
 * duplicate pages and follow the preview image files in the folder given by
 * CreatorDashboardHandler.getPreviewImagesPath. These tests write and delete those files
 * themselves. A copy takes the name suffix _1 and a preview named with _duplicate, then
 * _duplicate(0) for a second copy; a page whose preview file is missing is not copied. The last
 * test previews, selects and renames a page.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CreatorDashboardHandlerTest {

    @Test
    void requesterHomeIsTheSelectedPageForRequestersOnly() throws Exception {
        // The structure text is what the guest's read of the requester home must return exactly.
        JSONObject page = new JSONObject().put("structure", "<div>Welcome</div>").put("is_selected", true);
        Response added = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", page));
        assertEquals(201, added.status, added.body);

        Response home = TestServer.api("guest", "GET", "creator_dashboards/_requester_home", null);
        assertEquals(200, home.status, home.body);
        assertEquals("<div>Welcome</div>", home.json().getJSONObject("creator_dashboard").getString("structure"));

        // The administrator asking for the requester home is refused with 4002.
        Response technician = TestServer.api("administrator", "GET", "creator_dashboards/_requester_home", null);
        assertEquals(4002, technician.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), technician.body);
    }

    @Test
    void duplicateCopiesThePageAndItsPreview() throws Exception {
        // the preview images lie under custom/widgets of the server home, the parent of the working directory
        File dir = new File(CreatorDashboardHandler.getPreviewImagesPath());
        // mkdirs creates the folder when it is missing; the preview written is 3 bytes, the length
        // later checked on the copy.
        dir.mkdirs();
        Files.write(new File(dir, "tasks92001.png").toPath(), new byte[] {1, 2, 3});
        // Removing an earlier copy first makes the duplicate come out as plain _duplicate and lets
        // the length check see this run's file.
        new File(dir, "tasks92001_duplicate.png").delete();
        JSONObject page = new JSONObject().put("name", "Home").put("structure", "<div>Hello</div>").put("preview_file", "tasks92001.png");
        Response added = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", page));
        long id = added.json().getJSONObject("creator_dashboard").getLong("id");

        // _duplicate takes no body; the copy is named Home_1 and its preview
        // tasks92001_duplicate.png.
        Response copy = TestServer.api("administrator", "POST", "creator_dashboards/" + id + "/_duplicate", null);
        JSONObject duplicate = copy.json().getJSONObject("creator_dashboard");
        assertEquals("Home_1", duplicate.getString("name"), copy.body);
        assertEquals("tasks92001_duplicate.png", duplicate.getString("preview_file"), copy.body);
        // The copy has the same 3 bytes, so the image was copied and not left empty.
        assertEquals(3, new File(dir, "tasks92001_duplicate.png").length());
    }

    @Test
    void duplicatesOfACopyGetCountedPreviewsAndAMissingPreviewStopsTheCopy() throws Exception {
        File dir = new File(CreatorDashboardHandler.getPreviewImagesPath());
        dir.mkdirs();
        Files.write(new File(dir, "tasks92002.png").toPath(), new byte[] {4});
        // Both earlier duplicates are removed, so the first copy takes _duplicate and the second
        // takes _duplicate(0).
        new File(dir, "tasks92002_duplicate.png").delete();
        new File(dir, "tasks92002_duplicate(0).png").delete();
        JSONObject page = new JSONObject().put("name", "Help").put("structure", "<div>Help</div>").put("preview_file", "tasks92002.png");
        long id = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", page)).json().getJSONObject("creator_dashboard").getLong("id");

        // The first copy's response is not checked; only the second is checked, because it finds
        // _duplicate already taken.
        TestServer.api("administrator", "POST", "creator_dashboards/" + id + "/_duplicate", null);
        Response second = TestServer.api("administrator", "POST", "creator_dashboards/" + id + "/_duplicate", null);
        assertEquals("tasks92002_duplicate(0).png", second.json().getJSONObject("creator_dashboard").getString("preview_file"), second.body);

        // tasks92003.png is not written by this test, so the page names a preview that is not in
        // the folder.
        JSONObject lost = new JSONObject().put("name", "Lost").put("structure", "<div>Lost</div>").put("preview_file", "tasks92003.png");
        long lostId = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", lost)).json().getJSONObject("creator_dashboard").getLong("id");
        Response failed = TestServer.api("administrator", "POST", "creator_dashboards/" + lostId + "/_duplicate", null);
        // The failure counts either as a status of 400 or more or as a body without
        // creator_dashboard.
        assertEquals(false, failed.status < 400 && failed.json().has("creator_dashboard"), failed.body);
        Response list = TestServer.api("administrator", "GET", "creator_dashboards", null);
        // The absence of Lost_1 in the list shows that the failed copy left no page behind.
        assertEquals(false, list.body.contains("Lost_1"), list.body);
    }

    @Test
    void previewSelectAndRenameAPage() throws Exception {
        JSONObject first = new JSONObject().put("name", "Portal 89530").put("structure", "<div>One</div>").put("is_selected", true);
        long firstId = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", first)).json().getJSONObject("creator_dashboard").getLong("id");
        JSONObject second = new JSONObject().put("name", "Portal 89531").put("structure", "<div>Two</div>");
        long secondId = TestServer.api("administrator", "POST", "creator_dashboards", new JSONObject().put("creator_dashboard", second)).json().getJSONObject("creator_dashboard").getLong("id");

        // _preview returns the stored structure of the second page, which was never selected.
        Response preview = TestServer.api("administrator", "GET", "creator_dashboards/" + secondId + "/_preview", null);
        assertEquals("<div>Two</div>", preview.json().getJSONObject("creator_dashboard").getString("structure"), preview.body);

        // one page is selected at a time
        assertEquals(200, TestServer.api("administrator", "PUT", "creator_dashboards/" + secondId + "/_select_page", null).status);
        // After select_page on the second page, only the second reads as selected, and the first,
        // posted with is_selected true, reads false.
        assertEquals(true, TestServer.api("administrator", "GET", "creator_dashboards/" + secondId, null).json().getJSONObject("creator_dashboard").getBoolean("is_selected"));
        assertEquals(false, TestServer.api("administrator", "GET", "creator_dashboards/" + firstId, null).json().getJSONObject("creator_dashboard").getBoolean("is_selected"));

        // _rename takes the new name in a creator_dashboard body, and the change is checked by
        // reading the page back.
        Response renamed = TestServer.api("administrator", "PUT", "creator_dashboards/" + secondId + "/_rename", new JSONObject().put("creator_dashboard", new JSONObject().put("name", "Help desk 89531")));
        assertEquals(200, renamed.status, renamed.body);
        assertEquals("Help desk 89531", TestServer.api("administrator", "GET", "creator_dashboards/" + secondId, null).json().getJSONObject("creator_dashboard").getString("name"));
    }
}
