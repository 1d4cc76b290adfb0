/*
 * Drives the product tour endpoints over TestServer.api and checks what each tour operation leaves
 * behind: restore_default replaces a tour's slides with the default pair, published promotes
 * enabled drafts and renumbers them, restore_published brings the published set back, and
 * mark_as_default moves the default flag between tours of one module. Every test creates its own
 * tour first, so tours made by other tests cannot change its slide counts. The helpers wrap the
 * POST, PUT and GET calls and assert 201 or 200 wherever the test itself does not.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductTourUtilTest {

    @Test
    void restoringATourBringsBackTheDefaultSlides() throws Exception {
        // Created inline rather than through tour(), because this tour needs language fr instead
        // of en; its id is read back from the 201 response.
        Response tour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", "SSP").put("language", "fr").put("is_enabled", true)));
        assertEquals(201, tour.status, tour.body);
        long tourId = tour.json().getJSONObject("tour_detail").getLong("id");
        // A draft slide at order 1 gives restore_default something to replace; afterwards only
        // welcome and requests are listed, so the draft is gone.
        Response draft = TestServer.api("administrator", "POST", "slide_details", new JSONObject().put("slide_detail", new JSONObject().put("name", "draft").put("title", "Old draft").put("is_draft", true).put("order", 1).put("tour", new JSONObject().put("id", tourId))));
        assertEquals(201, draft.status, draft.body);

        // The same operation under the guest login is refused with 403 before the administrator's
        // call succeeds.
        assertEquals(403, operation(tourId, "restore_default", "guest").status);
        Response restore = operation(tourId, "restore_default", "administrator");
        assertEquals(200, restore.status, restore.body);

        JSONArray list = slides(tourId);
        assertEquals(2, list.length(), list.toString());
        assertEquals("welcome", list.getJSONObject(0).getString("name"));
        assertEquals("requests", list.getJSONObject(1).getString("name"));
        Response restored = TestServer.api("administrator", "GET", "tour_details/" + tourId, null);
        // Restoring the defaults also leaves the tour marked published, read back by a separate
        // GET on the tour.
        assertTrue(restored.json().getJSONObject("tour_detail").getBoolean("is_published"), restored.body);
    }

    /**
     * Sends PUT tour_details/{id}/{operation} with no body and returns the response unchecked, so
     * each caller asserts the status it expects (403 for guest, 200 for administrator).
     */
    private static Response operation(long tourId, String name, String login) throws Exception {
        return TestServer.api(login, "PUT", "tour_details/" + tourId + "/" + name, null);
    }

    private static JSONArray slides(long tourId) throws Exception {
        // Sorting by order ascending fixes the list positions, so index 0 is the slide with the
        // lowest order value.
        Response slides = TestServer.api("administrator", "GET", "tour_details/" + tourId + "/slide_details", new JSONObject().put("list_info", new JSONObject().put("sort_field", "order").put("sort_order", "asc")));
        assertEquals(200, slides.status, slides.body);
        return slides.json().getJSONArray("slide_details");
    }

    /**
     * Adds one slide whose title repeats its name and returns its id; draft and enabled map to
     * is_draft and is_enabled, and any status other than 201 fails the test.
     */
    private static long slide(long tourId, String name, boolean draft, boolean enabled, int order) throws Exception {
        Response added = TestServer.api("administrator", "POST", "slide_details", new JSONObject().put("slide_detail", new JSONObject().put("name", name).put("title", name)
                .put("is_draft", draft).put("is_enabled", enabled).put("order", order).put("tour", new JSONObject().put("id", tourId))));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("slide_detail").getLong("id");
    }

    // Publishing promotes the enabled drafts in order; restoring the published slides then drops a later draft.
    @Test
    void publishingPromotesTheEnabledDraftsAndRestoringDropsNewOnes() throws Exception {
        // Setup: old is published at order 1, intro and outro are enabled drafts at 4 and 9, and
        // hidden is a disabled draft at 5.
        long tourId = tour("SSP", true);
        slide(tourId, "old", false, true, 1);
        slide(tourId, "intro", true, true, 4);
        slide(tourId, "hidden", true, false, 5);
        slide(tourId, "outro", true, true, 9);

        Response published = operation(tourId, "published", "administrator");
        assertEquals(200, published.status, published.body);
        JSONArray list = slides(tourId);
        // After publishing only intro and outro remain, renumbered 1 and 2 in their former order
        // and no longer drafts; old and the disabled draft are dropped.
        assertEquals(2, list.length(), list.toString());
        assertEquals("intro", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getInt("order"));
        assertEquals("outro", list.getJSONObject(1).getString("name"));
        assertEquals(2, list.getJSONObject(1).getInt("order"));
        assertTrue(!list.getJSONObject(1).getBoolean("is_draft"), list.toString());

        // A new draft makes three slides; GET on restore_published answers 404, so only PUT runs
        // the operation, and the PUT brings the list back to the two published slides.
        slide(tourId, "second thoughts", true, true, 3);
        assertEquals(404, TestServer.api("administrator", "GET", "tour_details/" + tourId + "/restore_published", null).status);
        assertEquals(3, slides(tourId).length());
        assertEquals(200, operation(tourId, "restore_published", "administrator").status);
        assertEquals(2, slides(tourId).length());
    }

    /**
     * Creates an en tour for the module with the given enabled flag and returns its id.
     */
    private static long tour(String module, boolean enabled) throws Exception {
        Response tour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", module).put("language", "en").put("is_enabled", enabled)));
        assertEquals(201, tour.status, tour.body);
        return tour.json().getJSONObject("tour_detail").getLong("id");
    }

    private static boolean isDefault(long tourId) throws Exception {
        // optBoolean reads a missing is_default as false.
        return TestServer.api("administrator", "GET", "tour_details/" + tourId, null).json().getJSONObject("tour_detail").optBoolean("is_default");
    }

    @Test
    void oneEnabledDefaultTourPerModule() throws Exception {
        long first = tour("HelpDesk96", true);
        long second = tour("HelpDesk96", true);
        long disabled = tour("HelpDesk96", false);
        // Trace: first becomes default, marking second moves the flag off first, and marking the
        // disabled tour leaves it false while second keeps the flag.
        operation(first, "mark_as_default", "administrator");
        assertTrue(isDefault(first));
        operation(second, "mark_as_default", "administrator");
        assertTrue(!isDefault(first) && isDefault(second));
        operation(disabled, "mark_as_default", "administrator");
        assertTrue(!isDefault(disabled) && isDefault(second));
    }
}
