/*
 * Tests the EXTERNAL_ACTION_JOB with EXECUTORTYPE "class". Action data is written to a JSON file
 * with JSONUtil.createJSONFile and the job is queued with that file's path. The job is expected to
 * load Recorder by its class name, pass it the data read from the file together with the job's
 * input as additional props, and then delete the file. Recorder's static queue carries the data
 * from the job's thread back to the test.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExternalActionJobExecutorInvokeClassTest {

    // The action's class: keeps what it was given.
    public static class Recorder implements ActionInterface {
        /**
         * Static so the instance the job creates from the class name and the test thread share the
         * same queue.
         */
        static final BlockingQueue<ExecutorData> RECEIVED = new ArrayBlockingQueue<>(5);

        public JSONObject execute(ExecutorData data) throws Exception {
            RECEIVED.add(data);
            return new JSONObject().put("result", "success").put("message", "recorded");
        }
    }

    // An action whose data is over 4000 characters travels in a JSON file, as ActionExecutor writes it; the job deletes it.
    @Test
    void largeActionDataIsReadFromItsFileWhichIsThenDeleted() throws Exception {
        TestServer.port();
        // The 4500-character description pushes the data past 4000 characters, so it has to travel
        // in a file.
        JSONObject change = new JSONObject().put("id", 89020).put("title", "Move the mail server 89020").put("description", "x".repeat(4500));
        String path = JSONUtil.getInstance().createJSONFile("89020", change, new JSONObject(), new JSONObject(), new HashMap());
        // Class.getName gives the nested class's binary name, with "$", which is the form loading
        // by name expects.
        JSONObject input = new JSONObject().put("ENTITY_ID", 89020L).put("invokeClass", Recorder.class.getName()).put("executorClass", Recorder.class.getName())
                .put("EXECUTOR_MODULE", "Change").put("EXECUTORTYPE", "class").put("actionName", "Sync 89020").put("COMPLETE_JSON_FILE_PATH", path);
        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);

        ExecutorData data = Recorder.RECEIVED.poll(15, TimeUnit.SECONDS);
        assertNotNull(data);
        assertEquals("Move the mail server 89020", data.getDataJSON().getString("title"));
        assertEquals("Sync 89020", data.getAdditionalProps().get("actionName"));
        assertEquals(path, data.getAdditionalProps().get("COMPLETE_JSON_FILE_PATH"));
        // Waits until the job has deleted the data file.
        JobWait.until(() -> !new File(path).exists());
    }
}
