/*
 * Tests color settings over the v3 API as administrator. setting builds a request-module body
 * whose color_json has default columns and one other_settings field with no values, and statusCode
 * reads the first message's code. The first test uses both helpers to add a valid setting, to see
 * updates refused for empty columns or for the impact field, and to read the setting back by
 * module name. The other tests toggle is_enabled through mark_as_active and mark_as_inactive, read
 * a setting by module, and check that a group colour is shown with its site's name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ColorSettingsHandlerTest {

    /**
     * field becomes the only other_settings entry and columns becomes the default columns, with
     * module fixed to request.
     */
    private static JSONObject setting(String field, JSONArray columns) {
        JSONObject colorJson = new JSONObject().put("default_settings", new JSONObject().put("columns", columns))
                .put("other_settings", new JSONArray().put(new JSONObject().put("field", field).put("values", new JSONArray())));
        return new JSONObject().put("color_setting", new JSONObject().put("module", "request").put("color_json", colorJson));
    }

    /**
     * Reads only messages[0], so a response without messages makes the org.json getters throw
     * instead of returning a code.
     */
    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void colorJsonIsCheckedAgainstTheModule() throws Exception {
        // The priority field with the single column subject is the accepted shape, and each
        // refused update below changes one part of it.
        Response added = TestServer.api("administrator", "POST", "color_settings", setting("priority", new JSONArray().put("subject")));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("color_setting").getLong("id");

        Response noColumns = TestServer.api("administrator", "PUT", "color_settings/" + id, setting("priority", new JSONArray()));
        assertEquals(4001, statusCode(noColumns), noColumns.body);

        // impact is refused for the request module, while priority above is accepted.
        Response wrongField = TestServer.api("administrator", "PUT", "color_settings/" + id, setting("impact", new JSONArray().put("subject")));
        assertEquals(4001, statusCode(wrongField), wrongField.body);

        Response module = TestServer.api("administrator", "GET", "color_settings/request", null);
        assertEquals(200, module.status, module.body);
        // The module path is checked by a plain substring match on the serialized module pair.
        assertTrue(module.body.contains("\"module\":\"request\""), module.body);
    }

    // Activation re-sends the stored setting with only is_enabled changed.
    @Test
    void settingIsMarkedInactiveAndActive() throws Exception {
        JSONObject colorJson = new JSONObject().put("default_settings", new JSONObject().put("columns", new JSONArray().put("subject")))
                .put("other_settings", new JSONArray().put(new JSONObject().put("field", "priority").put("values", new JSONArray())));
        Response added = TestServer.api("administrator", "POST", "color_settings", new JSONObject().put("color_setting", new JSONObject().put("module", "change").put("color_json", colorJson)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("color_setting").getLong("id");

        // The responses of the actions are not checked; each state is confirmed by a GET of the
        // setting.
        TestServer.api("administrator", "PUT", "color_settings/" + id + "/mark_as_active", null);
        Response read = TestServer.api("administrator", "GET", "color_settings/" + id, null);
        assertEquals(true, read.json().getJSONObject("color_setting").getBoolean("is_enabled"), read.body);
        TestServer.api("administrator", "PUT", "color_settings/" + id + "/mark_as_inactive", null);
        assertEquals(false, TestServer.api("administrator", "GET", "color_settings/" + id, null).json().getJSONObject("color_setting").getBoolean("is_enabled"));

        Response module = TestServer.api("administrator", "GET", "color_settings/change", null);
        assertTrue(module.json().getJSONObject("color_setting").has("color_json"), module.body);

        // 90599 is an id for which no setting is created here, and the refusal carries the message
        // Invalid Color settings.
        Response unknown = TestServer.api("administrator", "PUT", "color_settings/90599/mark_as_active", null);
        assertEquals("Invalid Color settings", unknown.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"), unknown.body);
    }

    // Groups are named with their site, from the site and group model.
    @Test
    void groupColoursAreNamedWithTheirSite() throws Exception {
        TestServer.port();
        // TestRows.add writes the group row directly, with ISDELETED false and SITEID 1, and its
        // result is used as the group's id.
        long group = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Colour Desk", "ISDELETED", false, "SITEID", 1L);
        // The group id is sent as a string inside the values entry, together with colour #ff0000.
        JSONArray values = new JSONArray().put(new JSONObject().put("id", String.valueOf(group)).put("color", "#ff0000"));
        JSONObject colorJson = new JSONObject().put("default_settings", new JSONObject().put("columns", new JSONArray().put("subject")))
                .put("other_settings", new JSONArray().put(new JSONObject().put("field", "group").put("values", values)));
        Response added = TestServer.api("administrator", "POST", "color_settings", new JSONObject().put("color_setting", new JSONObject().put("module", "request").put("color_json", colorJson)));
        assertEquals(201, added.status, added.body);
        Response read = TestServer.api("administrator", "GET", "color_settings/" + added.json().getJSONObject("color_setting").getLong("id"), null);
        // The expected text joins the group name and the site name Default Site with a hyphen.
        assertTrue(read.body.contains("Colour Desk-Default Site"), read.body);
    }
}
