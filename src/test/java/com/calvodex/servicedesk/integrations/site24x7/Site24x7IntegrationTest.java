/*
 * Tests Site24x7Integration.execute against a loopback HTTP server that answers the Site24x7 calls
 * the integration makes. site24x7() starts that server, makes sure a "Site24x7 Integration"
 * service row exists, stores a configuration pointing at the server, and asserts that Site24x7API
 * loads it. Site24x7APITest reuses site24x7() and feeds log entries through LOGS. run() builds the
 * ExecutorData of a menu click on a request. The tests cover unknown or missing actions, matching
 * request assets to monitors by IP, sending only matching monitors, detecting a run already in
 * progress, and the note produced when Site24x7 refuses an execution.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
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
import org.junit.jupiter.api.Test;

class Site24x7IntegrationTest {

    @Test
    void unknownOrMissingActionFails() throws Exception {
        // The returned port is unused. The call is made only for the test server setup it
        // performs.
        TestServer.port();
        // "x" matches no action the integration handles. As the assertions show, the answer puts
        // "failure" under message and the reason under result.
        JSONObject unknown = new Site24x7Integration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject().put("action", "x")));
        assertEquals("failure", unknown.getString("message"), unknown.toString());
        assertEquals("Unknown action", unknown.getString("result"), unknown.toString());

        // Here the html JSON has no action key at all.
        JSONObject missing = new Site24x7Integration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, new JSONObject()));
        assertEquals("Action is null", missing.getString("result"), missing.toString());
    }

    // Site24x7 on loopback: a valid token, automation 9001 (a server action) and 9002, monitors m1 (127.0.0.9) and
    // m2 (127.0.0.8); executing 9001 is taken, executing 9002 is refused. The payloads of the executions are kept.
    // Logs the server gives for yesterday and for today (Site24x7APITest).
    static final JSONArray LOGS = new JSONArray();

    static HttpServer site24x7(List<JSONObject> executed) throws Exception {
        // Port 0 lets the system choose a free port, which is later read back into the configured
        // URL. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single handler serves every path and dispatches on the path's ending.
        // "/it_automation/logs" and "/it_automation/execute" do not end with "/it_automation", so
        // they fall through to their own branches. Any other path gets a bare success reply.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject reply = new JSONObject().put("message", "success");
            if (path.endsWith("/is_valid_authtoken")) {
                reply.put("data", new JSONObject().put("is_valid", true));
            } else if (path.endsWith("/it_automation")) {
                reply.put("data", new JSONArray().put(new JSONObject().put("action_id", 9001).put("action_type", 2).put("action_name", "Restart"))
                        .put(new JSONObject().put("action_id", 9002).put("action_type", 1).put("action_name", "Clear cache")));
            } else if (path.endsWith("/server_monitors")) {
                reply.put("data", new JSONObject().put("server_list", new JSONArray().put(new JSONObject().put("id", "m1").put("ip", "127.0.0.9"))
                        .put(new JSONObject().put("id", "m2").put("ip", "127.0.0.8"))));
            } else if (path.endsWith("/it_automation/logs")) {
                reply.put("data", LOGS);
            } else if (path.endsWith("/it_automation/execute")) {
                // The body is recorded before the reply is built, so a test can see which
                // destination_monitors were sent, even for a refused action.
                JSONObject payload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                executed.add(payload);
                // Only automation 9001 gets data back, with a test_action_time of 5. Any other id
                // gets a reply holding just "Action refused", with no success message and no data.
                reply = payload.getLong("action_id") == 9001 ? reply.put("data", new JSONObject().put("test_action_time", 5)) : new JSONObject().put("message", "Action refused");
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            // Status 200 is sent even for a refusal, so the integration can tell a refusal only
            // from the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The service row is added only when none exists, so repeated calls across tests reuse the
        // same service id.
        if (IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration") == null) {
            TestRows.addRow("Services", "SERVICENAME", "Site24x7 Integration");
        }
        Long serviceId = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
        // The configuration is stored as a global config under "<serviceId>:requestData" in
        // category IntegrationActions. Its url sends every API call to the loopback server.
        JSONObject config = new JSONObject().put("url_params", new JSONObject().put("client_id", "c").put("client_secret", "s").put("refresh_token", "r")
                .put("access_token", "a").put("data_center", "local")).put("request_params", new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort()));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(serviceId + ":requestData", "IntegrationActions", config.toString());
        // If loading or integration failed, the tests after this would not be talking to this
        // server at all.
        assertTrue(Site24x7API.loadSite24x7Configuration());
        assertTrue(Site24x7API.isIntegrated());
        return server;
    }

    /**
     * Builds a menu click as user 1 on the given menu and work order. selected holds the monitor
     * ids picked in the asset dialog and is sent as assetSelectedID.
     */
    private static JSONObject run(String action, long menuId, long woId, JSONArray selected) throws Exception {
        HashMap props = new HashMap();
        props.put("MENUID", menuId);
        props.put("USERID", 1L);
        JSONObject html = new JSONObject().put("action", action).put("WORKORDERID", woId).put("assetSelectedID", selected);
        return new Site24x7Integration().execute(new ExecutorData(props, new JSONObject(), null, html));
    }

    @Test
    void assetsMatchingAMonitorAreOfferedAndTheActionRunsOnTheSelectedOnes() throws Exception {
        TestServer.port();
        // Synchronized because HttpServer's threads add to the list while the test thread reads
        // it.
        List<JSONObject> executed = Collections.synchronizedList(new ArrayList<JSONObject>());
        HttpServer server = site24x7(executed);
        try {
            long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Web farm down")))
                    .json().getJSONObject("request").getLong("id");
            long web1 = TestRows.add("Resources", "RESOURCEID", "RESOURCENAME", "web1");
            long web2 = TestRows.add("Resources", "RESOURCEID", "RESOURCENAME", "web2");
            TestRows.addRow("NetworkInfo", "WORKSTATIONID", web1, "IPADDRESS", "127.0.0.9");
            TestRows.addRow("NetworkInfo", "WORKSTATIONID", web2, "IPADDRESS", "127.0.0.7");
            TestRows.addRow("WorkOrderToAsset", "WORKORDERID", woId, "ASSETID", web1);
            TestRows.addRow("WorkOrderToAsset", "WORKORDERID", woId, "ASSETID", web2);
            // INTERNAL_NAME and THIRDPARTY_APP_ID tie each menu to its automation: 9001 is
            // executed and 9002 is refused.
            long restart = TestRows.add("MenuAction", "MENUID", "NAME", "Restart", "MODULE", "Request", "INTERNAL_NAME", "site24x7_action_9001", "THIRDPARTY_APP_ID", 9001L);
            long clear = TestRows.add("MenuAction", "MENUID", "NAME", "Clear cache", "MODULE", "Request", "INTERNAL_NAME", "site24x7_action_9002", "THIRDPARTY_APP_ID", 9002L);

            // Only web1's IP is a monitor's.
            JSONObject assets = run("fetchAssets", restart, woId, new JSONArray());
            assertEquals("success", assets.getString("message"), assets.toString());
            assertEquals(1, assets.getJSONArray("assetList").length(), assets.toString());
            assertEquals("m1", assets.getJSONArray("assetList").getJSONObject(0).getString("site24x7MonitorId"), assets.toString());

            // m2 is selected but not on the request's assets: only m1 goes to Site24x7; a second run while the first is pending is in progress.
            JSONObject started = run("executeMenuAction", restart, woId, new JSONArray().put("m1").put("m2"));
            assertEquals("success", started.getString("message"), started.toString());
            assertEquals("INITIATED", started.getString("reason"), started.toString());
            // A run that starts carries no operation. The refusal below shows that a failure
            // carries an ADD_NOTE operation.
            assertFalse(started.has("operation"), started.toString());
            assertEquals("[\"m1\"]", executed.get(0).getJSONArray("destination_monitors").toString());
            // The first run is still INITIATED, so a second click on the same request and menu is
            // reported as IN_PROGRESS.
            JSONObject again = run("executeMenuAction", restart, woId, new JSONArray());
            assertEquals("IN_PROGRESS", again.getString("reason"), again.toString());

            JSONObject refused = run("executeMenuAction", clear, woId, new JSONArray());
            assertEquals("failure", refused.getString("message"), refused.toString());
            JSONObject note = refused.getJSONArray("operation").getJSONObject(0);
            assertEquals("ADD_NOTE", note.getString("OPERATIONNAME"), refused.toString());
            // The note text sits in the first INPUT_DATA entry under notes.notestext and must name
            // the refused menu.
            String noteText = note.getJSONArray("INPUT_DATA").getJSONObject(0).getJSONObject("notes").getString("notestext");
            assertTrue(noteText.contains("Clear cache"), noteText);
        } finally {
            server.stop(0);
        }
    }
}
