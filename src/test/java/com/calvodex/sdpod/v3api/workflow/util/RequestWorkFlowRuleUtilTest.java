package com.calvodex.sdpod.v3api.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestWorkFlowRuleUtilTest {

    /** A customer's action class of an old external-action job. */
    public static class RecordingAction implements ActionInterface {
        static JSONObject seen;

        public JSONObject execute(ExecutorData data) {
            seen = data.getDataJSON();
            return new JSONObject().put("result", "success");
        }
    }

    @Test
    void oldExternalActionJobRunsTheActionOnTheRequest() throws Exception {
        JSONObject request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner offline"))).json().getJSONObject("request");
        long woId = request.getLong("id");
        JSONObject jobInput = new JSONObject().put("executorClass", RecordingAction.class.getName()).put("EXECUTORTYPE", "java").put("OPERATION_TYPE", "update").put("data", request);

        RequestWorkFlowRuleUtil.getInstance().executeOldExternalActionFromJob(woId, jobInput);

        assertNotNull(RecordingAction.seen, "the action class did not run");
        assertEquals("Scanner offline", RecordingAction.seen.getString("subject"));
    }

    @Test
    void serviceDollarVariablesNeedTheServiceCatalog() throws Exception {
        TestServer.port();
        APIRequest dollarVariables = APIRequest.getInstance(new InputData(Entity.getByName("request"), new JSONObject()), null, false, EntityOperation.GET, true, 2L);
        APIContext.setAPIrequest(dollarVariables);
        try {
            // the service catalog is a licensed module (no licence here): service fields stay out
            APIResult result = RequestWorkFlowRuleUtil.getInstance().handleDollarVariableOperation(dollarVariables, "dollar_variables", new JSONObject().put("for", "service"));
            String variables = String.valueOf(result.er.getResultJSON(EntityOperation.GET));
            assertTrue(variables.contains("${subject}"), variables);
            assertFalse(variables.contains("${total_cost}"), variables);
        } finally {
            APIContext.removeAPIRequest();
        }
    }
}
