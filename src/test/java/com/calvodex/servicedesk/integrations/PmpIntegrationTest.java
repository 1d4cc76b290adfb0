/*
 * Runs the PMP integration's execute entry for each action, as a signed-in user, against the
 * server PmpServerOnLoopback starts, and checks the JSON the integration returns. The requests the
 * server received are read from PmpServerOnLoopback.calls. That list is static and never cleared,
 * so checks use its last entry, or its size before and after an action.
 */
package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PmpIntegrationTest {

    /**
     * Signs in as the given login for one execute call and clears the credentials and
     * MDHThreadLocal in finally, even if execute throws.
     */
    private static JSONObject run(String login, JSONObject htmlData) throws Exception {
        TestLogin.signIn(login);
        try {
            return new PmpIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, htmlData));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void technicianSearchesResourcesAndGetsARemoteSessionToken() throws Exception {
        HttpServer pmp = PmpServerOnLoopback.start();
        try {
            JSONObject found = run("administrator", new JSONObject().put("action", "searchResources").put("search_key", "db01"));
            // server_url is the host and port without the protocol, matching the settings that
            // start() saved.
            assertEquals("127.0.0.1:" + pmp.getAddress().getPort(), found.getString("server_url"), found.toString());
            assertEquals(1, found.getJSONObject("operation").getJSONArray("Details").length(), found.toString());
            assertEquals("db01", found.getJSONObject("operation").getJSONArray("Details").getJSONObject(0).getString("RESOURCE NAME"));
            // The last recorded call is the search, and it carries the signed-in login as
            // APP_USERNAME.
            String call = PmpServerOnLoopback.calls.get(PmpServerOnLoopback.calls.size() - 1);
            assertTrue(call.contains("APP_USERNAME=administrator"), call);

            // The server builds the token as otp-301- plus ACCOUNTID, so otp-301-7 shows that both
            // ids reached it.
            JSONObject otp = run("administrator", new JSONObject().put("action", "getOTP").put("resource_id", "301").put("account_id", "7").put("reason", "disk%20full").put("ticket_id", "42"));
            assertEquals("success", otp.getString("status"), otp.toString());
            assertEquals("otp-301-7", otp.getString("remote_otp"), otp.toString());
            // Resource 999 gets the server's Resource not found failure, which the reply passes on
            // as status failed with that message.
            JSONObject missing = run("administrator", new JSONObject().put("action", "getRemoteURL").put("resource_id", "999").put("account_id", "7"));
            assertEquals("failed", missing.getString("status"), missing.toString());
            assertEquals("Resource not found", missing.getString("message"), missing.toString());
        } finally {
            pmp.stop(0);
        }
    }

    @Test
    void technicianListsResourcesThenAccountsThenReadsAPassword() throws Exception {
        HttpServer pmp = PmpServerOnLoopback.start();
        try {
            JSONObject all = run("administrator", new JSONObject().put("action", "getAllResources"));
            // If no search value reaches the server, optString gives "", which both db01 and web01
            // contain, so both resources come back.
            assertEquals(2, all.getJSONObject("operation").getJSONArray("Details").length(), all.toString());
            JSONObject accounts = run("administrator", new JSONObject().put("action", "getAccountsForResource").put("resource_id", "301"));
            assertEquals("7", accounts.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST").getJSONObject(0).getString("ACCOUNT ID"), accounts.toString());
            // Only the password path branch produces pw-301-7-, and it appends TICKETID from
            // INPUT_DATA, so the value 42 shows the ticket id was sent there.
            JSONObject password = run("administrator", new JSONObject().put("action", "getPasswordForAccount").put("resource_id", "301").put("account_id", "7").put("ticket_id", "42"));
            assertEquals("pw-301-7-42", password.getJSONObject("operation").getJSONObject("Details").getString("PASSWORD"), password.toString());
        } finally {
            pmp.stop(0);
        }
    }

    @Test
    void requesterAndUnknownActionAreRefused() throws Exception {
        HttpServer pmp = PmpServerOnLoopback.start();
        try {
            // Because calls is shared across tests, its size is taken first, to check that neither
            // action below adds a call.
            int before = PmpServerOnLoopback.calls.size();
            JSONObject requester = run("guest", new JSONObject().put("action", "searchResources").put("search_key", "db01"));
            assertEquals("failed", requester.getString("status"), requester.toString());
            assertEquals("User doesn't have enough permission", requester.getString("reason"), requester.toString());
            JSONObject unknown = run("administrator", new JSONObject().put("action", "deleteResource"));
            // An unknown action gets a reply with status failed and no other key.
            assertEquals("{\"status\":\"failed\"}", unknown.toString());
            // Neither reached the PMP server.
            assertEquals(before, PmpServerOnLoopback.calls.size());
            assertFalse(unknown.has("server_url"));
        } finally {
            pmp.stop(0);
        }
    }
}
