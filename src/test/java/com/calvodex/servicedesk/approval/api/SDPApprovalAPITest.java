package com.calvodex.servicedesk.approval.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPApprovalAPITest {

    @Test
    void actionOnAnAnsweredApprovalGivesAnErrorAndNoSuccess() throws Exception {
        long request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN token for a contractor")))
                .json().getJSONObject("request").getLong("id");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Level 1", "STATUS_ID", 2L);
        TestRows.add("Request_ApprovalLevel", "ID", "ENTITYID", request, "LEVELID", level);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");
        assertEquals("200", ApprovalUtil.getInstance().requestApprovalAction(false, "No budget", request, level, approval, 3L).getString("status"));

        HashMap<String, Object> output = new HashMap<String, Object>();
        ((SDPApprovalAPI) ApprovalAPI.getInstance()).takeActionOnApproval("approve", null, approval, level, request, "requests", 3L, null, output);
        StatusMessageForm status = (StatusMessageForm) output.get("OUTPUT_STATUS");
        assertEquals("error", status.getMessageType(), String.valueOf(output));
        assertEquals(60005, output.get("ERROR_CODE"));
    }
}
