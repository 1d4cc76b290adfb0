/*
 * Sets up an incident request custom trigger group and a trigger fired on the restore_from_trash
 * event, creates a request matching the trigger's subject criterion, trashes and restores it
 * through the API, and checks the trigger's field update landed. The suffix 88250 ties the group,
 * the trigger and the request subject together so the criterion picks only this request.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WOConvenienceOpUtilRestoreTest {

    // A request taken back from the trash runs the custom triggers of the restore_from_trash event.
    @Test
    void restoreFromTrashRunsItsCustomTrigger() throws Exception {
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Restore triggers 88250").put("module_type", "incident_request")));
        // The group id is needed to place the trigger in that group.
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Back from the trash");
        // The trigger fires only on restore_from_trash, only for a subject equal to "Spare mouse
        // 88250", and sets impact_details to the value in update.
        JSONObject trigger = new JSONObject().put("name", "Restored 88250").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("restore_from_trash"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Spare mouse 88250"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        // 201 means the trigger was created; the body is shown if not.
        assertEquals(201, added.status, added.body);

        // The request is created without impact_details, so any value seen later can only come
        // from the trigger.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Spare mouse 88250")))
                .json().getJSONObject("request").getLong("id");
        // The request must be in the trash before the restore call has anything to restore.
        assertEquals(200, TestServer.api("administrator", "DELETE", "requests/" + id + "/move_to_trash", null).status);
        Response restored = TestServer.api("administrator", "PUT", "requests/" + id + "/restore_from_trash", null);
        assertEquals(200, restored.status, restored.body);
        JSONObject request = TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request");
        // is_trashed false shows the restore itself took effect.
        assertEquals(false, request.getBoolean("is_trashed"), request.toString());
        // optString returns an empty string when the field is absent, so a trigger that did not
        // run fails here with the request printed.
        assertEquals("Back from the trash", request.optString("impact_details"), request.toString());
    }
}
