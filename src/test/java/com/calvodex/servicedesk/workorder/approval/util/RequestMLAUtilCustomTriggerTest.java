package com.calvodex.servicedesk.workorder.approval.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMLAUtilCustomTriggerTest {

    // An approval action runs the triggers of its own event only: approval_approved, not approval_rejected.
    @Test
    void approvalRunsTheApprovedTriggerOnly() throws Exception {
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Approval triggers 88270").put("module_type", "incident_request")));
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        trigger(groupId, "approval_approved", "Approved");
        trigger(groupId, "approval_rejected", "Rejected");
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New laptop 88270")))
                .json().getJSONObject("request").getLong("id");

        TestLogin.signIn("administrator");
        try {
            RequestMLAUtil.getInstance().invokeCTAfterApproval(id, WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_ACTION, 1, 1);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertEquals("Approved", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details"));
    }

    private static void trigger(long groupId, String event, String value) throws Exception {
        JSONObject update = new JSONObject().put("field", "impact_details").put("value", value);
        JSONObject trigger = new JSONObject().put("name", value + " 88270").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put(event))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("New laptop 88270"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);
    }
}
