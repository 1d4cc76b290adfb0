package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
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
}
