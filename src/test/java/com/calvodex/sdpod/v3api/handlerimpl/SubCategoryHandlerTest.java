/*
 * Checks over the v3 API, signed in as administrator, that a subcategory created under a category
 * appears among the subcategory allowed values with that category attached. Each test posts a
 * category, reads its id from the answer, posts a subcategory pointing at that id, then reads the
 * allowed values for requests or for changes and finds the new subcategory by its name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SubCategoryHandlerTest {

    @Test
    void subcategoryAllowedValuesCarryTheirCategory() throws Exception {
        Response category = TestServer.api("administrator", "POST", "categories", new JSONObject().put("category", new JSONObject().put("name", "Printers")));
        assertEquals(201, category.status, category.body);
        long categoryId = category.json().getJSONObject("category").getLong("id");
        Response sub = TestServer.api("administrator", "POST", "subcategories", new JSONObject().put("subcategory",
                new JSONObject().put("name", "Toner").put("category", new JSONObject().put("id", categoryId))));
        assertEquals(201, sub.status, sub.body);

        // The allowed values may hold other subcategories as well, so the loop below looks for the
        // new one by name.
        Response values = TestServer.api("administrator", "GET", "requests/subcategory/allowed_values", null);
        JSONArray subcategories = values.json().getJSONArray("subcategory");
        boolean found = false;
        // Every entry named Toner is checked, and found records that at least one existed, so a
        // missing entry fails the test instead of passing with no assertion run.
        for (int i = 0; i < subcategories.length(); i++) {
            JSONObject item = subcategories.getJSONObject(i);
            if ("Toner".equals(item.optString("name"))) {
                found = true;
                assertEquals(categoryId, item.getJSONObject("category").getLong("id"), values.body);
            }
        }
        assertTrue(found, values.body);
    }

    @Test
    void subcategoryAllowedValuesUnderAChangeGiveTheCategorysName() throws Exception {
        Response category = TestServer.api("administrator", "POST", "categories", new JSONObject().put("category", new JSONObject().put("name", "Scanners")));
        long categoryId = category.json().getJSONObject("category").getLong("id");
        TestServer.api("administrator", "POST", "subcategories", new JSONObject().put("subcategory",
                new JSONObject().put("name", "Feeder").put("category", new JSONObject().put("id", categoryId))));

        Response values = TestServer.api("administrator", "GET", "changes/subcategory/allowed_values", null);
        JSONArray subcategories = values.json().getJSONArray("subcategory");
        JSONObject feeder = null;
        for (int i = 0; i < subcategories.length(); i++) {
            // The loop keeps the last entry named Feeder; if none matches, feeder stays null and
            // the read below throws, which fails the test.
            feeder = "Feeder".equals(subcategories.getJSONObject(i).optString("name")) ? subcategories.getJSONObject(i) : feeder;
        }
        // Under changes the category is checked by its name, where the request test above checks
        // it by its id.
        assertEquals("Scanners", feeder.getJSONObject("category").optString("name"), values.body);
    }
}
