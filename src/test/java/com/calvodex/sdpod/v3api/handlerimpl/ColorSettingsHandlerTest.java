package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ColorSettingsHandlerTest {

    private static JSONObject setting(String field, JSONArray columns) {
        JSONObject colorJson = new JSONObject().put("default_settings", new JSONObject().put("columns", columns))
                .put("other_settings", new JSONArray().put(new JSONObject().put("field", field).put("values", new JSONArray())));
        return new JSONObject().put("color_setting", new JSONObject().put("module", "request").put("color_json", colorJson));
    }

    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void colorJsonIsCheckedAgainstTheModule() throws Exception {
        Response added = TestServer.api("administrator", "POST", "color_settings", setting("priority", new JSONArray().put("subject")));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("color_setting").getLong("id");

        Response noColumns = TestServer.api("administrator", "PUT", "color_settings/" + id, setting("priority", new JSONArray()));
        assertEquals(4001, statusCode(noColumns), noColumns.body);

        Response wrongField = TestServer.api("administrator", "PUT", "color_settings/" + id, setting("impact", new JSONArray().put("subject")));
        assertEquals(4001, statusCode(wrongField), wrongField.body);

        Response module = TestServer.api("administrator", "GET", "color_settings/request", null);
        assertEquals(200, module.status, module.body);
        assertTrue(module.body.contains("\"module\":\"request\""), module.body);
    }
}
