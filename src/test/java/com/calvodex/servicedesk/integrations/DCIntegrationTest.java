/*
 * Drives the DC integration's execute entry with action requests built as JSON. The requests run
 * over workstation rows written straight into the inventory tables. Tests that reach the endpoint
 * server also use an HttpServer on loopback whose address and API key are saved in the global
 * settings. Each test reads the JSON reply, and some also check what the loopback server received
 * or count the task rows stored against a request. Actions that need a technician run between a
 * sign-in and a finally block that flushes the credentials and clears MDHThreadLocal, and loopback
 * servers are stopped in finally blocks.
 */
package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DCIntegrationTest {

    /**
     * Adds one inventory workstation and returns its id. The OsInfo row copies WORKSTATIONID from
     * the SystemInfo row before either is stored, so both go into one DataObject linked by that
     * value. The id returned is read back from the DataObject that DataAccess.add returns.
     */
    private static long workstation(String name, String os) throws Exception {
        Row system = new Row("SystemInfo");
        system.set("WORKSTATIONNAME", name);
        Row osInfo = new Row("OsInfo");
        osInfo.set("WORKSTATIONID", system.get("WORKSTATIONID"));
        osInfo.set("OSNAME", os);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(system);
        dobj.addRow(osInfo);
        return (Long) DataAccess.add(dobj).getFirstValue("SystemInfo", "WORKSTATIONID");
    }

    // Workstations are looked up in the local inventory by name prefix and operating system.
    @Test
    void workstationsAreListedByNameAndOs() throws Exception {
        TestServer.port();
        long windowsPc = workstation("QPC-ALPHA", "Windows 11 Pro");
        workstation("QPC-BETA", "Mac OS 14");
        workstation("QLAPTOP-QPC", "Windows 10");

        // Three workstations contain QPC, but with searchString "QPC" and ostype "1" only
        // QPC-ALPHA is expected. QLAPTOP-QPC has QPC only inside its name, and QPC-BETA runs Mac
        // OS.
        JSONObject html = new JSONObject().put("action", "getWorkstationlist").put("searchString", "QPC").put("ostype", "1").put("requestId", "1");
        JSONObject result = new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html));
        // The list is a JSON object keyed by workstation id as a string, and each entry holds
        // WorkstationName.
        JSONObject list = result.getJSONObject("workstationlist");
        assertEquals(1, list.length(), result.toString());
        assertEquals("QPC-ALPHA", list.getJSONObject(String.valueOf(windowsPc)).getString("WorkstationName"), result.toString());
    }

    // Remote tools list the computers they work on: wake-on-LAN Windows only, the power actions
    // Windows and Mac, remote control every operating system.
    @Test
    void computersAreListedForTheToolsTheirSystemSupports() throws Exception {
        TestServer.port();
        long windows = workstation("QCMP-WIN", "Windows 10");
        long mac = workstation("QCMP-MAC", "Mac OS 14");
        long ubuntu = workstation("QCMP-LNX", "Ubuntu 22.04");
        // getComputers runs signed in as administrator, and the finally block clears the
        // credentials and MDHThreadLocal this thread holds.
        TestLogin.signIn("administrator");
        try {
            // All three names start with QCMP-, so only the tool decides the counts: 1 for
            // Wakeonlan, 2 for shutdown and 3 for Remotecontrol.
            JSONObject wake = computers("Wakeonlan");
            assertEquals(1, wake.length(), wake.toString());
            assertEquals("QCMP-WIN", wake.getJSONObject(String.valueOf(windows)).getString("ComputerName"));
            JSONObject shutdown = computers("shutdown");
            assertEquals(2, shutdown.length(), shutdown.toString());
            assertTrue(shutdown.has(String.valueOf(mac)), shutdown.toString());
            JSONObject remote = computers("Remotecontrol");
            assertEquals(3, remote.length(), remote.toString());
            assertTrue(remote.has(String.valueOf(ubuntu)), remote.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The computers mapped to a request are its assets, each found in the inventory by its name.
    @Test
    void computersMappedToARequestAreItsAssets() throws Exception {
        long pc = workstation("QMAP-PC", "Windows 10");
        // The request is created through the REST API so it has a stored id. The asset is then
        // given the same name as the workstation, which is what ties the two in the lookup.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "DC: remote help")))
                .json().getJSONObject("request").getLong("id");
        long asset = TestRows.add("Resources", "RESOURCEID", "RESOURCENAME", "QMAP-PC");
        TestRows.addRow("WorkOrderToAsset", "WORKORDERID", woId, "ASSETID", asset);

        JSONObject html = new JSONObject().put("action", "getComputersMapped").put("requestId", String.valueOf(woId));
        // The returned computerList is keyed by asset id, while its resourceId holds the inventory
        // workstation id found by name, here pc.
        JSONObject mapped = new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html)).getJSONObject("computerList");
        assertEquals(1, mapped.length(), mapped.toString());
        assertEquals("QMAP-PC", mapped.getJSONObject(String.valueOf(asset)).getString("ComputerName"));
        assertEquals(pc, mapped.getJSONObject(String.valueOf(asset)).getLong("resourceId"));
    }

    /**
     * Runs getComputers for one tool over names starting with QCMP-, with a fixed requestId of
     * "1", and returns only its computerList.
     */
    private static JSONObject computers(String toolAction) throws Exception {
        JSONObject html = new JSONObject().put("action", "getComputers").put("searchString", "QCMP-").put("toolAction", toolAction).put("requestId", "1");
        return new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html)).getJSONObject("computerList");
    }

    // The endpoint server on loopback, of build 100430: QPC-DEPLOY has its agent installed (22), QPC-NOAGENT not (21).
    private static HttpServer startDC(List<String> deployBodies) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when the URL setting
        // is saved.
        HttpServer dc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dc.createContext("/", exchange -> {
            // The body is URL-decoded so assertions can look for plain pairs such as templateid=77
            // and apiKey=dc-key.
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            // String.valueOf turns a missing query into the text "null", so the contains checks
            // below don't throw.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            JSONObject reply;
            // Replies are chosen in order. A ping gets the build number; a call to a path ending
            // in /configuration/deploytemplate is recorded and answered with collection 5501;
            // every other call is answered as a computer lookup.
            if (query.contains("action=ping")) {
                reply = new JSONObject().put("build_number", 100430);
            } else if (exchange.getRequestURI().getPath().endsWith("/configuration/deploytemplate")) {
                deployBodies.add(body);
                reply = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("deploytemplate", new JSONObject().put("colln_id", 5501).put("config_status", "In Progress")));
            } else {
                JSONObject computer = new JSONObject().put("domain_netbios_name", "CORP").put("os_name", "Windows 10")
                        .put("installation_status", query.contains("QPC-NOAGENT") ? 21 : 22);
                reply = new JSONObject().put("message_response", new JSONObject().put("computers", new org.json.JSONArray().put(computer)));
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        dc.start();
        // The service row is added only when it is absent, so calling startDC from several tests
        // stores it once.
        if (IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products") == null) {
            TestRows.addRow("Services", "SERVICENAME", "UEM Products");
        }
        // The URL is built from the address the server actually bound, so the integration's calls
        // land on this server.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://" + dc.getAddress().getAddress().getHostAddress() + ":" + dc.getAddress().getPort());
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_KEY", "UEM Products", "dc-key");
        return dc;
    }

    /**
     * Asks for template 77, named Wallpaper, on one workstation for the given request. The isclose
     * value "true" is what the test later finds as IS_CLOSE TRUE on the stored task.
     */
    private static JSONObject deploy(String workstation, long woId) throws Exception {
        return asAdministrator(new JSONObject().put("action", "TemplateAction").put("userName", "").put("workstation", workstation)
                .put("templateid", "77").put("template", "Wallpaper").put("isclose", "true").put("requestId", String.valueOf(woId)));
    }

    /**
     * Runs one DC action signed in as administrator. It clears the credentials and MDHThreadLocal
     * afterwards even when execute throws.
     */
    private static JSONObject asAdministrator(JSONObject html) throws Exception {
        TestLogin.signIn("administrator");
        try {
            return new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // Deploying a configuration template to a workstation records the task with the request and
    // the collection the endpoint server started; a workstation without the agent gets no task.
    @Test
    void configurationTemplateIsDeployedToAWorkstation() throws Exception {
        TestServer.port();
        // The list is synchronized because the server's handler adds to it on its own thread while
        // the test reads it.
        List<String> deployBodies = Collections.synchronizedList(new ArrayList<String>());
        HttpServer dc = startDC(deployBodies);
        try {
            long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "DC: set the wallpaper")))
                    .json().getJSONObject("request").getLong("id");
            JSONObject deployed = deploy("QPC-DEPLOY", woId);
            assertEquals("success", deployed.getString("sdp_status"), deployed.toString());
            // Exactly one deploy call reached the server, and it carried the template id, the
            // workstation name and the saved API key.
            assertEquals(1, deployBodies.size());
            assertTrue(deployBodies.get(0).contains("templateid=77") && deployBodies.get(0).contains("QPC-DEPLOY") && deployBodies.get(0).contains("apiKey=dc-key"), deployBodies.get(0));
            // The stored task is linked to the request, marked closed, and holds the collection id
            // 5501 that the server returned. A second detail row keeps the template name.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderToExternalTasks m JOIN ExternalTaskDetails d ON d.TASKID = m.TASKID"
                    + " WHERE m.IS_CLOSE = TRUE AND d.PARAMNAME = 'Collection ID' AND d.PARAMVALUE = '5501' AND m.WORKORDERID = ?", woId));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderToExternalTasks m JOIN ExternalTaskDetails d ON d.TASKID = m.TASKID"
                    + " WHERE d.PARAMNAME = 'Template Name' AND d.PARAMVALUE = 'Wallpaper' AND m.WORKORDERID = ?", woId));

            // In the second deploy on the same request, the lookup reports status 21. So no deploy
            // call is sent and no second task is stored, and the body count and the task count
            // both stay at 1.
            JSONObject noAgent = deploy("QPC-NOAGENT", woId);
            assertEquals("agentnotinstalled", noAgent.getString("sdp_status"), noAgent.toString());
            assertEquals(1, deployBodies.size());
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderToExternalTasks WHERE WORKORDERID = ?", woId));
        } finally {
            dc.stop(0);
        }
    }

    // The endpoint server's pages are reached at the URL the integration keeps.
    @Test
    void serverPagesAreReachedAtTheIntegratedURL() throws Exception {
        TestServer.port();
        HttpServer dc = startDC(new ArrayList<String>());
        try {
            // The expected URL is the saved URL, then a slash, then the page path given in the
            // StringBuffer.
            assertEquals(GlobalConfigUtil.getInstance().getGlobalConfigValue("URL", "UEM Products") + "/configurations.do?actionToCall=view",
                    new AeSdpBridgeImpl().getDCJumpToURL(null, null, new StringBuffer("configurations.do?actionToCall=view")).toString());
        } finally {
            dc.stop(0);
        }
    }

    // The computers of a request are offered for a tool once the endpoint server's build supports it.
    @Test
    void computersOfARequestAreOfferedByACompatibleServer() throws Exception {
        TestServer.port();
        // startDC answers the ping with build 100430, which this test expects to be enough for
        // both Remotecontrol and Wakeonlan.
        HttpServer dc = startDC(new ArrayList<String>());
        try {
            workstation("QFID-PC", "Windows 10");
            long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "DC: take over my PC")))
                    .json().getJSONObject("request").getLong("id");
            long asset = TestRows.add("Resources", "RESOURCEID", "RESOURCENAME", "QFID-PC");
            TestRows.addRow("WorkOrderToAsset", "WORKORDERID", woId, "ASSETID", asset);
            JSONObject offered = asAdministrator(new JSONObject().put("action", "getComputersforId").put("toolAction", "Remotecontrol").put("requestId", String.valueOf(woId)));
            // With one computer mapped, sdp_status is onlyone and workstationnames is keyed by
            // asset id.
            assertEquals("onlyone", offered.getString("sdp_status"), offered.toString());
            assertEquals("QFID-PC", offered.getJSONObject("workstationnames").getJSONObject(String.valueOf(asset)).getString("ComputerName"));
            // wake-on-LAN takes it as Windows by the system its inventory keeps
            JSONObject wake = asAdministrator(new JSONObject().put("action", "getComputersforId").put("toolAction", "Wakeonlan").put("requestId", String.valueOf(woId)));
            assertEquals("onlyone", wake.optString("sdp_status"), wake.toString());
        } finally {
            dc.stop(0);
        }
    }
}
