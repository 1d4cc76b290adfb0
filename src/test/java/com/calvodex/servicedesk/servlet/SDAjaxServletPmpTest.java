/*
 * Checks the servlet's PMP actions against a stub server that PmpServerOnLoopback.start opens on
 * loopback. The administrator first fetches a remote session token for resource 301 and account 7.
 * A guest is then refused the API key revoke, and the administrator's revoke succeeds. The stub's
 * calls list is read last, after the revoke, so the order of requests matters to that final check.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.integrations.PmpServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletPmpTest {

    /**
     * Reads the varargs as name, value pairs into a form map. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps only its last
     * value.
     */
    private static Response ajax(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/servlet/SDAjaxServlet", map);
    }

    @Test
    void remoteSessionTokenIsFetchedAndOnlyAnAdminRevokesTheKey() throws Exception {
        HttpServer pmp = PmpServerOnLoopback.start();
        try {
            // The reason is sent already percent-encoded, and the whole JSON object travels as the
            // single data parameter.
            String data = new JSONObject().put("resource_id", "301").put("account_id", "7").put("reason", "disk%20full").put("ticket_id", "42").toString();
            Response remote = ajax("administrator", "GET", "action", "GetPmpRemoteURL", "data", data);
            assertEquals("success", remote.json().getString("status"), remote.body);
            assertEquals("otp-301-7", remote.json().getString("remote_otp"), remote.body);

            // The guest's refusal comes back as a normal JSON body with status failed, not as an
            // HTTP error, so its reason text can be compared.
            Response refused = ajax("guest", "POST", "action", "revokePmpAPIKey");
            assertEquals("failed", refused.json().getString("status"), refused.body);
            assertEquals("User doesn't have enough permission", refused.json().getString("reason"), refused.body);
            Response revoked = ajax("administrator", "POST", "action", "revokePmpAPIKey");
            assertEquals("Success", revoked.json().getJSONObject("operation").getJSONObject("result").getString("status"), revoked.body);
            // Only the newest recorded call is inspected, so the administrator's revoke must be
            // the last request the stub saw.
            String call = PmpServerOnLoopback.calls.get(PmpServerOnLoopback.calls.size() - 1);
            assertEquals(true, call.contains("OPERATION_NAME=DELETE_APPDETAILS"), call);
        } finally {
            // Stopped with no delay in finally, so the loopback port is released even when an
            // assertion fails.
            pmp.stop(0);
        }
    }
}
