/*
 * Tests that an announcement marked display_in_dc is passed on to the DC server configured as the
 * "UEM Products" URL, but only while PLUGIN_MODE in DC_SETTINGS is "true". A loopback HTTP server
 * records every body posted to /DCRequestServlet in a queue, and the test reads from that queue
 * with timeouts because sending happens asynchronously. The finally block turns the plugin off,
 * deletes the URL setting and stops the server, whether the assertions pass or fail.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CommonActionsNotificationJobExecutorTest {

    @Test
    void announcementShownInDCIsSentToTheDCServer() throws Exception {
        TestServer.port();
        // Capacity 5. ArrayBlockingQueue.add throws once the queue is full, which would end that
        // exchange without a reply.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(5);
        HttpServer dc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dc.createContext("/DCRequestServlet", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        dc.start();
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + dc.getAddress().getPort());
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PLUGIN_MODE", "DC_SETTINGS", "true");
            // from_date is one day ahead: now plus 86400000 ms.
            JSONObject announcement = new JSONObject().put("title", "Desk moves on Monday 97005").put("content", "<p>Pack your desk.</p>").put("is_public", false)
                    .put("has_user_group", false).put("display_in_dc", true).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 86400000L)));
            Response added = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
            assertEquals(201, added.status, added.body);

            // Waits up to 15 s because the announcement reaches the server from a background job,
            // not during the API call.
            String body = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(body);
            JSONObject sent = new JSONObject(body);
            assertEquals("AddAnnouncement", sent.getString("action"), body);
            assertEquals("Desk moves on Monday 97005", sent.getJSONObject("announcement").getString("title"), body);

            // With the plugin off nothing goes to the server.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PLUGIN_MODE", "DC_SETTINGS", "false");
            announcement.put("title", "Desk moves on Tuesday 97005");
            assertEquals(201, TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).status);
            // With the plugin off, the test waits 3 s and expects nothing to arrive.
            assertNull(received.poll(3, TimeUnit.SECONDS));
        } finally {
            // Restores the settings so that tests running later do not send announcements to a
            // server that has been stopped.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PLUGIN_MODE", "DC_SETTINGS", "false");
            DataAccess.delete(GlobalConfigUtil.getInstance().getGlobalConfigCriteria("URL", "UEM Products"));
            dc.stop(0);
        }
    }
}
