/*
 * Tests the job executor for external actions in two ways. The first test starts a loopback HTTP
 * server and stores its URL as an IntegrationActions global config. It reads back that row's id,
 * queues a one-time job that names the id as action_id, and waits for the webhook to receive the
 * job's request body. The second test builds a calendar job by hand and runs it on the test
 * thread. It passes as long as execute returns without throwing.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExternalActionJobExecutorTest {

    @Test
    void webhookActionIsSentToItsService() throws Exception {
        TestServer.port();
        // Capacity 1: only one body is expected. If a second request arrived before the poll, add
        // would throw inside the handler thread.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port on the loopback address; backlog 0 asks for the
        // system default.
        HttpServer webhook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webhook.createContext("/hook", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // The Content-Length equals the reply's byte count, so the job's HTTP client receives
            // a complete 200 response with a JSON body.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        webhook.start();
        try {
            // The port is read from the bound server because it was chosen at bind time.
            String url = "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook";
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("1:notify", "IntegrationActions", new JSONObject().put("url", url).toString());
            long actionId;
            // The GLOBALCONFIGID of the row just written becomes action_id, which is how the job
            // is tied to the config holding the URL.
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = conn.prepareStatement("SELECT GLOBALCONFIGID FROM GlobalConfig WHERE CATEGORY = 'IntegrationActions' AND PARAMETER = '1:notify'")) {
                ResultSet rs = ps.executeQuery();
                rs.next();
                actionId = rs.getLong(1);
            }
            // The webhook must echo module_id 42 and the subject "Printer down" back to the test.
            JSONObject data = new JSONObject().put("action_id", actionId).put("module", "request").put("module_id", 42).put("fields", new JSONObject().put("subject", "Printer down"));
            JSONObject input = new JSONObject().put("EXECUTORTYPE", "external_integration").put("service", "webhooks").put("data", data);
            // The scheduler runs the job asynchronously, so the result is awaited on the queue
            // rather than checked here.
            JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);

            // poll returns null after 15 seconds with no delivery, and assertNotNull then fails
            // the test.
            String body = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(body);
            JSONObject sent = new JSONObject(body);
            assertEquals(42, sent.getLong("module_id"), body);
            assertEquals("Printer down", sent.getJSONObject("fields").getString("subject"), body);
        } finally {
            // The server is stopped with no delay in finally, so it is stopped even when an
            // assertion fails.
            webhook.stop(0);
        }
    }

    // A leave's calendar job, as the leave page queues it, ends once no calendar service is set up.
    @Test
    void leaveCalendarJobEndsWithNoCalendarService() throws Exception {
        TestServer.port();
        JSONObject input = new JSONObject().put("moduleId", 1L).put("EXECUTORTYPE", "external_integration").put("service", "mscalendar").put("action", "create").put("module", "calendar");
        // The JobInfoObject is built directly with RUNNING status. execute runs on this thread,
        // and the test has no assertion beyond completing without an exception.
        new ExternalActionJobExecutor(new JobInfoObject(1L, JobExecutorEnum.EXTERNAL_ACTION_JOB, new JobInput(input), new JobInputObjectStore(), JobSchedulerStatusEnum.RUNNING, null, null)).execute();
    }
}
