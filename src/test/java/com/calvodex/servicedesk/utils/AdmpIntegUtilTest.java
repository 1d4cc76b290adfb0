/*
 * Checks AdmpIntegUtil against local stub HTTP servers. The helper pointAt writes the protocol,
 * server and port settings that send its requests to loopback. The first test expects
 * getDomainsList to return null when nothing listens on the port, and the domain list once a stub
 * answers. The second test records each posted form by path and returns a fixed reply per path. It
 * checks the path and form of each user and group action, and that an array reply to a create
 * comes back with its first object readable. Last, it saves a ticket for user 1 and expects
 * getAuthInfo, given the stub's error code for that ticket, to delete the saved data and return
 * sdp_status "server_down".
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdmpIntegUtilTest {

    /**
     * All three values are stored under the same integration category and are rewritten for each
     * stub, since every stub gets its own port.
     */
    private static void pointAt(int port) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("protocol", "ADManager Plus", "http");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("server", "ADManager Plus", "127.0.0.1");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("port", "ADManager Plus", String.valueOf(port));
    }

    @Test
    void domainsAreListedByTheAdmpServerAndNullWhenItIsDown() throws Exception {
        TestServer.port();
        int closedPort;
        // Binding to port 0 takes a free loopback port, and closing the socket at once leaves a
        // port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);
        // With nothing listening, the lookup is expected to give null rather than throw.
        assertNull(AdmpIntegUtil.getInstance().getDomainsList());

        HttpServer admp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served, and it answers with a domain list only when the form asks for
        // methodToCall=domainList; any other form gets an empty object.
        admp.createContext("/MobileAPI/MobileLogin", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (form.contains("methodToCall=domainList") ? "{\"domainList\":[\"corp.local\"]}" : "{}").getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        admp.start();
        try {
            pointAt(admp.getAddress().getPort());
            JSONObject domains = AdmpIntegUtil.getInstance().getDomainsList();
            assertEquals("corp.local", domains.getJSONArray("domainList").getString(0), String.valueOf(domains));
        } finally {
            // Stopping with a delay of 0 frees the port at once.
            admp.stop(0);
        }
    }

    // Each user action posts to its own ADMP path; a single-object reply to a create is wrapped in an array; an expired
    // ticket (00000007) drops the ticket kept for the user before a new one is asked for.
    @Test
    void userActionsAndGroupsGoToTheirAdmpPathsAndAnExpiredTicketIsDropped() throws Exception {
        TestServer.port();
        // A concurrent map is used because the handler runs on the server's threads, and each path
        // keeps only its latest form.
        Map<String, String> forms = new ConcurrentHashMap<String, String>();
        HttpServer admp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        admp.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Forms are URL-decoded so the checks below can match raw JSON, quotes and the
            // password as typed.
            forms.put(path, URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // CreateBulkUser gets a single object, ADGroupList an object with a group list,
            // GetAuthInfo the error code, and any other path a one-element array.
            String reply = path.endsWith("/CreateBulkUser") ? "{\"status\":\"created\"}"
                    : path.endsWith("/ADGroupList") ? "{\"groupList\":[\"Sales\"]}"
                    : path.endsWith("/GetAuthInfo") ? "{\"ERROR_CODE\":\"00000007\"}" : "[{\"status\":\"done\"}]";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        admp.start();
        try {
            pointAt(admp.getAddress().getPort());
            AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();
            JSONArray users = new JSONArray().put(new JSONObject().put("sAMAccountName", "ann"));

            // The stub answers this create with a single object, so reading index 0 of the result
            // shows it was put into an array.
            JSONArray created = admpUtil.createADUser("tok", new JSONObject().put("firstName", "Ann"), "corp.local", new JSONObject());
            assertEquals("created", created.getJSONObject(0).getString("status"), created.toString());
            // The user object travels as a one-element JSON array in the inputFormat field.
            assertTrue(forms.get("/RestAPI/CreateBulkUser").contains("inputFormat=[{\"firstName\":\"Ann\"}]"), forms.toString());

            assertEquals("done", admpUtil.resetADUserPassword("tok", users, "N3w!pass", "true", "corp.local").getJSONObject(0).getString("status"));
            // The form must carry the password as given and the must-change flag in quotes.
            assertTrue(forms.get("/MobileAPI/ResetPwd").contains("pwd=N3w!pass&mustChangePassword=\"true\""), forms.toString());
            assertEquals("done", admpUtil.unlockADUser("tok", users, "corp.local").getJSONObject(0).getString("status"));
            assertTrue(forms.get("/MobileAPI/UnlockUser").contains("ann"), forms.toString());
            // The last argument ends up in the form as searchText, as the check below shows.
            assertEquals("Sales", admpUtil.getADGroupsList("tok", "corp.local", "10", "false", "0", "Sa").getJSONArray("groupList").getString(0));
            assertTrue(forms.get("/MobileAPI/ADGroupList").contains("searchText=Sa"), forms.toString());

            // A Services row is added only when none exists, so saving field data has a service ID
            // to use.
            if (IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus") == null) {
                TestRows.addRow("Services", "SERVICENAME", "ADManager Plus");
            }
            // The ticket "old" is stored for user "1", the same ticket and user passed to
            // getAuthInfo below.
            IntegrationUtil.getInstance().saveFieldsData(IntegrationUtil.getInstance().getServiceID("ADManager Plus"), "user", "1", "{\"AuthTicket\":\"old\"}");
            JSONObject authInfo = admpUtil.getAuthInfo("old", 1L, false, false);
            // The stored fields for user 1 must be gone after the stub's error reply.
            assertNull(IntegrationUtil.getInstance().getFieldsData("ADManager Plus", "user", "1"));
            assertEquals("server_down", authInfo.getString("sdp_status"), authInfo.toString());
        } finally {
            admp.stop(0);
        }
    }
}
