package com.calvodex.sdpod.v3api.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestWorkFlowRuleUtilTest {

    /** A customer's action class of an old external-action job. */
    public static class RecordingAction implements ActionInterface {
        static final BlockingQueue<JSONObject> seen = new ArrayBlockingQueue<>(1);

        public JSONObject execute(ExecutorData data) {
            seen.add(data.getDataJSON());
            return new JSONObject().put("result", "success");
        }
    }

    @Test
    void oldExternalActionJobRunsTheActionOnTheRequest() throws Exception {
        JSONObject request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner offline"))).json().getJSONObject("request");
        long woId = request.getLong("id");
        JSONObject jobInput = new JSONObject().put("EXECUTOR_MODULE", "request").put("ENTITY_ID", woId).put("executorClass", RecordingAction.class.getName())
                .put("EXECUTORTYPE", "java").put("OPERATION_TYPE", "update").put("data", request);

        // replayed as the job scheduler runs an old job left in its queue
        JobQueue.addOneTimeJobToQueue(new JobInput(jobInput), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);

        JSONObject seen = RecordingAction.seen.poll(15, TimeUnit.SECONDS);
        assertNotNull(seen, "the action class did not run");
        assertEquals("Scanner offline", seen.getString("subject"));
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
