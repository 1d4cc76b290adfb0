package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PlaceHolderUtilExtTest {

    private static long newChange(String title, Long technicianId) throws Exception {
        Row row = new Row("ChangeDetails");
        row.set("TITLE", title);
        row.set("TECHNICIANID", technicianId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        return (Long) DataAccess.add(dobj).getFirstValue("ChangeDetails", "CHANGEID");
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
