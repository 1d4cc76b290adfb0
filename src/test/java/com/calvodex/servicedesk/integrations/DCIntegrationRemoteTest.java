package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The remote tools of a request's computer, run on the endpoint server on loopback: RPC-LIVE is
// live there (resource 901), RPC-OFF is known but not live (resource 902).
class DCIntegrationRemoteTest {

    private static HttpServer dc;
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @BeforeAll
    static void startDC() throws Exception {
        TestServer.port();
        dc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dc.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(path + "?" + query + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            JSONObject reply;
            if (path.endsWith("/som/computers")) {
                boolean live = query.contains("RPC-LIVE");
                JSONObject computer = new JSONObject().put("domain_netbios_name", "CORP").put("resource_id", live ? 901 : 902).put("computer_live_status", live ? 1 : 2);
                reply = new JSONObject().put("message_response", new JSONObject().put("computers", new JSONArray().put(computer)));
            } else if (path.endsWith("/remotecontrol/computers/connect")) {
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("computers",
                        new JSONObject().put("connection_uri", "https://dc.localhost/rds/901").put("connection_id", 4711)));
            } else {
                reply = new JSONObject().put("status", "success");
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        dc.start();
        if (IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products") == null) {
            Row service = new Row("Services");
            service.set("SERVICENAME", "UEM Products");
            DataObject serviceDO = DataAccess.constructDataObject();
            serviceDO.addRow(service);
            DataAccess.add(serviceDO);
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + dc.getAddress().getPort());
        // the technician's key, as the tools page fetched it before
        DCIntegration.desktopCentralAPI = "tech-key";
    }

    @AfterAll
    static void stopDC() {
        dc.stop(0);
    }

    private static JSONObject tool(String action, String computer) throws Exception {
        JSONObject html = new JSONObject().put("action", action).put("computerName", computer).put("requestId", "12").put("resourceId", 1);
        TestLogin.signIn("administrator");
        try {
            return new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void wakeOnLanWakesALiveComputer() throws Exception {
        calls.clear();
        JSONObject result = tool("wakeonlan", "RPC-LIVE");
        assertEquals("success", result.getString("sdp_status"), result.toString());
        String wake = calls.stream().filter(c -> c.contains("/wakeonlan/computers/wake/")).findFirst().orElse(calls.toString());
        assertTrue(wake.contains("tech-key") && wake.contains("\"resource_id\":\"901\""), wake);
    }

    @Test
    void toolsOnAComputerNotLiveAreRefused() throws Exception {
        calls.clear();
        for (String action : new String[] {"wakeonlan", "shutdown", "remotecontrol", "system manager", "getChatUsers"}) {
            JSONObject result = tool(action, "RPC-OFF");
            assertEquals("computerisnotlive", result.getString("sdp_status"), action + ": " + result);
        }
        assertEquals(5, calls.size(), calls.toString());
    }

    @Test
    void powerActionGoesToItsOwnEndpoint() throws Exception {
        calls.clear();
        JSONObject result = tool("Hibernate", "RPC-LIVE");
        assertEquals("success", result.getString("sdp_status"), result.toString());
        assertTrue(calls.stream().anyMatch(c -> c.contains("/remoteshutdown/computers/hibernate/")), calls.toString());
    }

    @Test
    void remoteControlGivesTheSessionUri() throws Exception {
        JSONObject result = tool("remotecontrol", "RPC-LIVE");
        assertEquals("success", result.getString("sdp_status"), result.toString());
        assertEquals("https://dc.localhost/rds/901", result.getString("rds_uri"));
        assertEquals("4711", result.getString("connection_id"));
    }
}
