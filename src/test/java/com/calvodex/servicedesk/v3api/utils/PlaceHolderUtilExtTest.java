package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PlaceHolderUtilExtTest {

    private static long newChange(String title, Long technicianId) throws Exception {
        return TestRows.add("ChangeDetails", "CHANGEID", "TITLE", title, "TECHNICIANID", technicianId);
    }

    @Test
    void myChangesAreTheChangesTheUserOwns() throws Exception {
        Long userId = TestLogin.signIn("administrator");
        long mine = newChange("Patch the mail server", userId);
        long others = newChange("Move the racks", null);

        JSONArray changes = (JSONArray) PlaceHolderUtil.getInstance().getPlaceHolderReplaceValue("$(my_changes)", null, EntityOperation.GET);
        String ids = changes.toString();
        assertTrue(ids.contains("{\"id\":" + mine + "}"), ids);
        assertTrue(!ids.contains("{\"id\":" + others + "}"), ids);
    }

    // $(cancelled_status) of a request field is the seeded cancelled status (5), found by its internal name.
    @Test
    void cancelledStatusIsTheSeededOne() throws Exception {
        TestServer.port();
        Field status = Entity.getByName("request").getFieldByName("status");
        JSONObject cancelled = (JSONObject) PlaceHolderUtil.getInstance().getPlaceHolderReplaceValue("$(cancelled_status)", status, EntityOperation.UPDATE);
        assertEquals("5", String.valueOf(cancelled.get("id")), String.valueOf(cancelled));
    }
}
