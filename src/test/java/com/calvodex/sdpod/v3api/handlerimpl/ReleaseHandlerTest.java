package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseHandlerTest {

    // releases are behind the licence (no licence here): the call starts behind the authorisation
    private static JSONObject metainfoFields(JSONObject input) throws Exception {
        TestServer.port();
        APIRequest metainfo = SDPAPIUtil.invokeAPICall("release", null, EntityOperation.GET, input, null, "metainfo", null, true, false, false, 2L, false, null, false);
        return metainfo.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
    }

    @Test
    void workflowMetainfoLeavesOutTheStageFields() throws Exception {
        assertTrue(metainfoFields(null).has("status"));
        JSONObject fields = metainfoFields(new JSONObject().put("context", "workflow"));
        assertTrue(fields.has("title"), fields.toString());
        assertFalse(fields.has("status") || fields.has("stage") || fields.has("comment"), fields.toString());
    }
}
