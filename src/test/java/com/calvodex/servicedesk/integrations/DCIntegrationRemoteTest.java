/*
 * Runs DCIntegration's remote tools against a small HTTP server on loopback that answers as the
 * endpoint server would. The server is started once for the class, records every call it gets and
 * replies by path and query. Its address is stored as the URL of the UEM Products service, which
 * is added first if missing. Each test sends one action for one computer through tool() and checks
 * sdp_status, the other result fields or the recorded calls.
 */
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
// live there (resource 901), RPC-OFF is known but not live (resource 902), RPC-BUSY is live but
// refuses remote control (resource 903), RPC-GONE is not known, and RPC-KEY is refused for the key.
class DCIntegrationRemoteTest {

    /**
     * Shared by every test in the class: started in startDC and stopped in stopDC.
     */
    private static HttpServer dc;
    /**
     * Each entry is the path, query, Authorization header and body of one call; the list is
     * synchronized because the server's handler adds to it on its own thread while tests read it,
     * and tests that count or search calls clear it first.
     */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @BeforeAll
    static void startDC() throws Exception {
        TestServer.port();
        // Port 0 lets the system pick a free port, read back below for the stored URL.
        dc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dc.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns an absent query into "null", so the contains checks below never
            // see null.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(path + "?" + query + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            JSONObject reply;
            // Branch order matters: the RPC-KEY and resource 903 refusals come before the general
            // computers and remote control branches that would otherwise match the same paths.
            if (path.endsWith("/som/computers") && query.contains("RPC-KEY")) {
                reply = new JSONObject().put("error_code", "10002").put("error_description", "Invalid API key");
            } else if (path.endsWith("/getAPIKeyForSDPUser")) {
                // Any user the key is fetched for is reported as not known to the endpoint server.
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("users", new JSONObject().put("MESSAGE", "Requested User is not in DesktopCentral")));
            } else if (path.endsWith("/som/computers")) {
                boolean live = query.contains("RPC-LIVE") || query.contains("RPC-BUSY");
                // Traced: RPC-BUSY is live with resource 903, RPC-LIVE is live with 901, and
                // anything else is 902 with live status 2.
                JSONObject computer = new JSONObject().put("domain_netbios_name", "CORP").put("resource_id", query.contains("RPC-BUSY") ? 903 : live ? 901 : 902).put("computer_live_status", live ? 1 : 2);
                // The name is upper-cased before the RPC-GONE check because the integration looks
                // a computer up by its lower-case name, as the unknown-computer test shows.
                reply = new JSONObject().put("message_response", new JSONObject().put("computers", query.toUpperCase().contains("RPC-GONE") ? new JSONArray() : new JSONArray().put(computer)));
            } else if (path.endsWith("/remotecontrol/computers/connect") && query.contains("resource_id=903")) {
                reply = new JSONObject().put("status", "error").put("error_description", "Another session is in progress");
            } else if (path.endsWith("/userManagement/users/getUsersforComputer")) {
                // The users are keyed by resource 901, the live computer's id.
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("users", new JSONObject().put("901",
                        new JSONArray().put(new JSONObject().put("resourceID", 7001).put("name", "ana")).put(new JSONObject().put("resourceID", 7002).put("name", "ben")))));
            } else if (path.endsWith("/sysmanager/computers/connect")) {
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("computers",
                        new JSONObject().put("system_manager_uri", "https://dc.localhost/sysmgr?resource=901")));
            } else if (path.endsWith("/remotecontrol/computers/connect")) {
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("computers",
                        new JSONObject().put("connection_uri", "https://dc.localhost/rds/901").put("connection_id", 4711)));
            } else {
                // Every other call, such as a wake, shutdown or hibernate, simply succeeds.
                reply = new JSONObject().put("status", "success");
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        dc.start();
        // Added only when missing, so the service row is not duplicated across runs.
        if (IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products") == null) {
            Row service = new Row("Services");
            service.set("SERVICENAME", "UEM Products");
            DataObject serviceDO = DataAccess.constructDataObject();
            serviceDO.addRow(service);
            DataAccess.add(serviceDO);
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + dc.getAddress().getPort());
    }

    @AfterAll
    static void stopDC() {
        dc.stop(0);
    }

    // "tech-key": the technician's key, as the tools page fetched it before.
    private static JSONObject tool(String action, String computer) throws Exception {
        // resourceId 1 is what the page sends; the tests show the integration uses the resource id
        // the lookup returns instead, e.g. 901 for RPC-LIVE.
        JSONObject html = new JSONObject().put("action", action).put("computerName", computer).put("requestId", "12").put("resourceId", 1);
        // A static field, set on each call so each call starts from the same key.
        DCIntegration.desktopCentralAPI = "tech-key";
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
        // Falls back to the whole call list, so a missing wake call shows what was called instead.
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
        // Five actions, five calls: each made only the computer lookup and stopped there because
        // the computer was not live.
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
    void systemManagerOpensInPlugInMode() throws Exception {
        JSONObject result = tool("system manager", "RPC-LIVE");
        // The server's system manager URI comes back with the plug-in flag appended.
        assertEquals("https://dc.localhost/sysmgr?resource=901&isPlugInMode=true", result.getString("sdp_status"), result.toString());
    }

    @Test
    void remoteControlGivesTheSessionUri() throws Exception {
        JSONObject result = tool("remotecontrol", "RPC-LIVE");
        assertEquals("success", result.getString("sdp_status"), result.toString());
        assertEquals("https://dc.localhost/rds/901", result.getString("rds_uri"));
        // The numeric connection id 4711 comes back as the string "4711".
        assertEquals("4711", result.getString("connection_id"));
    }

    // A computer the endpoint server does not know, neither by its full name nor in its domain.
    @Test
    void unknownComputerIsNotAvailable() throws Exception {
        calls.clear();
        JSONObject result = tool("remotecontrol", "RPC-GONE.corp.local");
        assertEquals("computernotavailable", result.getString("sdp_status"), result.toString());
        // The lookup is made with no domain ("-") and the lower-cased name with its domain part
        // dropped; the trailing & shows the name ends there.
        assertTrue(calls.stream().anyMatch(c -> c.contains("domainfilter=-") && c.contains("computernamefilter=rpc-gone&")), calls.toString());
    }

    @Test
    void refusedRemoteControlGivesTheServersReason() throws Exception {
        JSONObject result = tool("remotecontrol", "RPC-BUSY");
        assertEquals("failed", result.getString("sdp_status"), result.toString());
        // The error description from the refused connect is passed back as errorDesc.
        assertEquals("Another session is in progress", result.getString("errorDesc"));
    }

    @Test
    void chatUsersOfALiveComputerAreListed() throws Exception {
        JSONObject result = tool("getChatUsers", "RPC-LIVE");
        assertEquals("success", result.getString("sdp_status"), result.toString());
        JSONObject users = result.getJSONObject("computerList");
        assertEquals(2, users.length(), users.toString());
        // Users are keyed by name, each holding its resource id as a string, e.g. ben gives
        // "7002".
        assertEquals("7002", users.getJSONObject("ben").getString("userresourceId"), users.toString());
    }

    // A key the endpoint server refuses is fetched anew for the technician; one it does not know is told so.
    @Test
    void technicianUnknownToTheEndpointServerIsToldSo() throws Exception {
        calls.clear();
        JSONObject result = tool("lock", "RPC-KEY");
        assertEquals("adminusernot available", result.getString("sdp_status"), result.toString());
        // After the refusal the key is requested again for the signed-in administrator.
        assertTrue(calls.stream().anyMatch(c -> c.contains("/getAPIKeyForSDPUser?user=administrator")), calls.toString());
    }
}
