/*
 * Calls the MDM integration's execute entry with mdmAction requests and checks the JSON it
 * returns. The endpoint manager and device manager URLs are saved in the global settings and point
 * at HttpServer instances on loopback. One test checks that the connection flag and sdp_status
 * change when the saved URL moves from a closed port to a live server. The other sends a device
 * API call once the connection check passes, then checks both the reply and the query the server
 * received.
 */
package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MDMIntegrationTest {

    /**
     * Runs only the connection check; its reply depends on the URL saved for the endpoint manager.
     */
    private static JSONObject checkConnection() throws Exception {
        return new MDMIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject().put("mdmAction", "checkDCConnection")));
    }

    // The endpoint manager's URL comes from the integration settings: first a port nothing listens on, then a live server on loopback.
    @Test
    void connectionStatusFollowsTheEndpointManager() throws Exception {
        TestServer.port();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port number that is free again,
        // with nothing listening on it when the check runs.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + closedPort);
        JSONObject down = checkConnection();
        assertFalse(down.getBoolean("dc_connection_status"), down.toString());
        // When the server is down, the reply has the flag false, an sdp_status ending in
        // server_down and no mdmResponseJSON.
        assertTrue(down.getString("sdp_status").endsWith("server_down"), down.toString());
        assertFalse(down.has("mdmResponseJSON"), down.toString());

        HttpServer dc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dc.createContext("/DCRequestServlet", exchange -> {
            // A query naming validateAPIkey gets "true" and any other query gets "pong", both with
            // status 200.
            byte[] reply = (exchange.getRequestURI().getQuery().contains("validateAPIkey") ? "true" : "pong").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        dc.start();
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + dc.getAddress().getPort());
            JSONObject up = checkConnection();
            assertTrue(up.getBoolean("dc_connection_status"), up.toString());
            // With the server up, the reply holds only dc_connection_status, so a bare check adds
            // no other keys.
            assertEquals(1, up.length(), up.toString());
        } finally {
            dc.stop(0);
        }
    }

    // Another action, with the endpoint manager up, is sent to the device manager's API and its reply comes back as mdmResponseJSON.
    @Test
    void connectedActionCarriesTheDeviceManagersReply() throws Exception {
        TestServer.port();
        // Holds the query the device call arrived with, so the test can check how the key and
        // parameters were encoded.
        StringBuilder asked = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DCRequestServlet", exchange -> {
            byte[] reply = (exchange.getRequestURI().getQuery().contains("validateAPIkey") ? "true" : "pong").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/api/v1/mdm/devices", exchange -> {
            asked.append(exchange.getRequestURI().getQuery());
            byte[] reply = new JSONObject().put("devices", new JSONArray().put(new JSONObject().put("device_name", "ipad-7"))).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The device manager's service row is added only when it is absent, so repeated runs
            // store it once.
            if (IntegrationUtil.getInstance().getIntegrationServiceID(MDMSDPUtil.APP_NAME) == null) {
                TestRows.addRow("Services", "SERVICENAME", MDMSDPUtil.APP_NAME);
            }
            // Both settings point to the same server. The connection check goes to
            // /DCRequestServlet, and the device call reaches /api/v1/mdm/devices from the saved
            // URL with its trailing slash plus mdmIdentifier.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", url);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", MDMSDPUtil.APP_NAME, url + "/");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_KEY", MDMSDPUtil.APP_NAME, "mdm-key");
            JSONObject result = new MDMIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject().put("mdmAction", "getDevices")
                    .put("mdmIdentifier", "mdm/devices").put("mdmAPIType", MDMSDPUtil.GET_API).put("mdmAPIParams", new JSONObject().put("search", "ipad"))));
            assertTrue(result.getBoolean("dc_connection_status"), result.toString());
            assertEquals("ipad-7", result.getJSONObject("mdmResponseJSON").getJSONArray("devices").getJSONObject(0).getString("device_name"), result.toString());
            // The saved API key comes first as authtoken, followed by the mdmAPIParams entry as a
            // query pair.
            assertEquals("authtoken=mdm-key&search=ipad", asked.toString());
        } finally {
            server.stop(0);
        }
    }
}
