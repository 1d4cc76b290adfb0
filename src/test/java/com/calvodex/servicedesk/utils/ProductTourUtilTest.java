package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductTourUtilTest {

    @Test
    void restoringATourBringsBackTheDefaultSlides() throws Exception {
        Response tour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", "SSP").put("language", "fr").put("is_enabled", true)));
        assertEquals(201, tour.status, tour.body);
        long tourId = tour.json().getJSONObject("tour_detail").getLong("id");
        Response draft = TestServer.api("administrator", "POST", "slide_details", new JSONObject().put("slide_detail", new JSONObject().put("name", "draft").put("title", "Old draft").put("is_draft", true).put("order", 1).put("tour", new JSONObject().put("id", tourId))));
        assertEquals(201, draft.status, draft.body);

        // nothing in the tree offers the restore yet: it runs as an edit of the tour would, inside that API call
        Long userId = TestLogin.signIn("administrator");
        APIRequest edit = APIRequest.getInstance(new InputData(Entity.getByName("tour_detail"), new JSONObject()), null, false, EntityOperation.UPDATE, true, userId);
        edit.er = new EntityOrRelationshipResponse("tour_detail");
        APIContext.setAPIrequest(edit);
        try {
            assertNotNull(ProductTourUtil.getInstance().restorDefault(tourId));
        } finally {
            APIContext.removeAPIRequest();
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }

        Response slides = TestServer.api("administrator", "GET", "tour_details/" + tourId + "/slide_details", new JSONObject().put("list_info", new JSONObject().put("sort_field", "order").put("sort_order", "asc")));
        assertEquals(200, slides.status, slides.body);
        JSONArray list = slides.json().getJSONArray("slide_details");
        assertEquals(2, list.length(), slides.body);
        assertEquals("welcome", list.getJSONObject(0).getString("name"));
        assertEquals("requests", list.getJSONObject(1).getString("name"));
        Response restored = TestServer.api("administrator", "GET", "tour_details/" + tourId, null);
        assertTrue(restored.json().getJSONObject("tour_detail").getBoolean("is_published"), restored.body);
    }

    private static long slide(long tourId, String name, boolean draft, boolean enabled, int order) throws Exception {
        Response added = TestServer.api("administrator", "POST", "slide_details", new JSONObject().put("slide_detail", new JSONObject().put("name", name).put("title", name)
                .put("is_draft", draft).put("is_enabled", enabled).put("order", order).put("tour", new JSONObject().put("id", tourId))));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("slide_detail").getLong("id");
    }

    @Test
    void publishingPromotesTheEnabledDrafts() throws Exception {
        Response tour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", "SSP").put("language", "de").put("is_enabled", true)));
        assertEquals(201, tour.status, tour.body);
        long tourId = tour.json().getJSONObject("tour_detail").getLong("id");
        slide(tourId, "old", false, true, 1);
        slide(tourId, "intro", true, true, 4);
        slide(tourId, "hidden", true, false, 5);
        slide(tourId, "outro", true, true, 9);

        Long userId = TestLogin.signIn("administrator");
        APIRequest edit = APIRequest.getInstance(new InputData(Entity.getByName("tour_detail"), new JSONObject()), null, false, EntityOperation.UPDATE, true, userId);
        edit.er = new EntityOrRelationshipResponse("tour_detail");
        APIContext.setAPIrequest(edit);
        try {
            assertNotNull(ProductTourUtil.getInstance().publishTour(tourId));
        } finally {
            APIContext.removeAPIRequest();
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }

        Response slides = TestServer.api("administrator", "GET", "tour_details/" + tourId + "/slide_details", new JSONObject().put("list_info", new JSONObject().put("sort_field", "order").put("sort_order", "asc")));
        JSONArray list = slides.json().getJSONArray("slide_details");
        assertEquals(2, list.length(), slides.body);
        assertEquals("intro", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getInt("order"));
        assertEquals("outro", list.getJSONObject(1).getString("name"));
        assertEquals(2, list.getJSONObject(1).getInt("order"));
        assertTrue(!list.getJSONObject(1).getBoolean("is_draft"), slides.body);
    }

    private static long tour(String module, boolean enabled) throws Exception {
        Response tour = TestServer.api("administrator", "POST", "tour_details", new JSONObject().put("tour_detail", new JSONObject().put("module", module).put("language", "en").put("is_enabled", enabled)));
        assertEquals(201, tour.status, tour.body);
        return tour.json().getJSONObject("tour_detail").getLong("id");
    }

    private static void makeDefault(long tourId) throws Exception {
        Long userId = TestLogin.signIn("administrator");
        APIRequest edit = APIRequest.getInstance(new InputData(Entity.getByName("tour_detail"), new JSONObject()), null, false, EntityOperation.UPDATE, true, userId);
        edit.er = new EntityOrRelationshipResponse("tour_detail");
        APIContext.setAPIrequest(edit);
        try {
            assertNotNull(ProductTourUtil.getInstance().makeTourAsDefault(tourId));
        } finally {
            APIContext.removeAPIRequest();
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    private static boolean isDefault(long tourId) throws Exception {
        return TestServer.api("administrator", "GET", "tour_details/" + tourId, null).json().getJSONObject("tour_detail").optBoolean("is_default");
    }

    @Test
    void oneEnabledDefaultTourPerModule() throws Exception {
        long first = tour("HelpDesk96", true);
        long second = tour("HelpDesk96", true);
        long disabled = tour("HelpDesk96", false);
        makeDefault(first);
        assertTrue(isDefault(first));
        makeDefault(second);
        assertTrue(!isDefault(first) && isDefault(second));
        makeDefault(disabled);
        assertTrue(!isDefault(disabled) && isDefault(second));
    }
}
