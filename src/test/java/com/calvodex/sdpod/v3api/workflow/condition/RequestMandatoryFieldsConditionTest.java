/*
 * Creates a request with one open task over the API, then evaluates a
 * RequestMandatoryFieldsCondition needing tasks and worklog against a lifecycle PRE_DB update of
 * that request. It checks the condition fails, reports both fields as unsatisfied, and lists the
 * open task's title in the output object placed on io.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMandatoryFieldsConditionTest {

    @Test
    void transitionNeedingClosedTasksFailsOnAnOpenTask() throws Exception {
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New laptop for Ann")));
        long woId = request.json().getJSONObject("request").getLong("id");
        Response task = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Image the laptop")));
        // 201 confirms the task was added; a new task is still open.
        assertEquals(201, task.status, task.body);

        // The request is read back so the holder carries its current state.
        JSONObject current = TestServer.api("administrator", "GET", "requests/" + woId, null).json().getJSONObject("request");
        RequestDOHolder bindings = new RequestDOHolder(Entity.getByName("request"), current, current);
        // A lifecycle invocation with no config object passed.
        WorkFlowExecutionIO io = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.PRE_DB, bindings, WorkFlowConfig.WorkFlowType.LIFE_CYCLE, null);
        io.entityOperation = EntityOperation.UPDATE;
        // entityID lets the condition find the request's tasks and worklogs.
        io.entityID = woId;
        RequestMandatoryFieldsCondition condition = new RequestMandatoryFieldsCondition(List.of("tasks", "worklog"));

        assertFalse(condition.evaluate(io, bindings));
        // Both fields fail, in the order they were given: the task is open and no worklog was
        // added.
        assertEquals(List.of("tasks", "worklog"), condition.getUnsatisfiedFields());
        // The output object lists the titles of the open tasks, here only the one added above.
        assertEquals(List.of("Image the laptop"), ((RequestMandatoryConditionOutput) io.mandatoryConditionOutputObject.get()).openTasksList);
    }
}
