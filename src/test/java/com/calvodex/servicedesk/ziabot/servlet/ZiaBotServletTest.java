/*
 * Drives the bot's transcript endpoints over HTTP through ZiaBotClient, and checks status codes,
 * reply bodies and row counts read through MailServerOnLoopback. The first test checks what
 * happens while the bot is off, then turns it on and checks that "Stop" cancels the current action
 * and greets again. The second checks that a guest asking for a technician opens exactly one new
 * chat. Each conversation starts with a GET whose cookie the later POSTs carry.
 */
package com.calvodex.servicedesk.ziabot.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient.Reply;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZiaBotServletTest {

    @Test
    void disabledBotRefusesThenStopRestartsTheConversation() throws Exception {
        TestServer.port();
        JSONObject stop = new JSONObject().put("transcript", new JSONObject().put("message", "Stop"));
        // The disabled checks run only if the bot is still off at this point; if it is already on,
        // the test goes straight to the enabled part. While off, the GET is refused with 400 and a
        // failure status, yet the POST still answers 200 with an exit_bot reply, even with no
        // cookie.
        if (!ZiaBotUtil.isZiaBotEnabled()) {
            TestServer.Response disabledGet = TestServer.call("administrator", "GET", "/api/v3/zia_skills/sessions/2/sample_sentences", new HashMap<String, String>());
            assertEquals(400, disabledGet.status, disabledGet.body);
            assertEquals("failure", disabledGet.json().getString("status"));
            Reply disabledPost = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", stop, null);
            assertEquals(200, disabledPost.status);
            assertTrue(disabledPost.body.contains("exit_bot"), disabledPost.body);
        }
        ZiaBotClient.enableBot();

        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        assertEquals(200, opened.status, opened.body);
        assertTrue(new JSONObject(opened.body).has("transcript"), opened.body);
        // The reply must both cancel the action and greet again, so both strings are looked for in
        // the transcript object of the reply.
        Reply stopped = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", stop, opened.cookie);
        assertEquals(200, stopped.status, stopped.body);
        String messages = new JSONObject(stopped.body).getJSONObject("transcript").toString();
        assertTrue(messages.contains("action_cancellation") && messages.contains("Hello, what do you need?"), stopped.body);
    }

    // A requester asks for a technician: the conversation moves to a new chat for the technicians.
    @Test
    void requesterIsHandedToATechnician() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        Reply opened = ZiaBotClient.send("guest", "GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        assertEquals(200, opened.status, opened.body);
        // Chats are counted before the hand-off, so the assertion checks a rise of exactly one
        // whatever chats earlier tests left behind.
        long chats = MailServerOnLoopback.count("SELECT COUNT(*) FROM Chat WHERE ID > ?", 0L);
        // Guest calls go to session 3 with their own cookie; the default calls in these tests use
        // session 2.
        Reply handed = ZiaBotClient.send("guest", "POST", "/api/v3/zia_skills/sessions/3/transcript",
                new JSONObject().put("transcript", new JSONObject().put("message", "Need technician assistance")), opened.cookie);
        assertEquals(200, handed.status, handed.body);
        assertTrue(handed.body.contains("transferred_to_tech"), handed.body);
        assertEquals(chats + 1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Chat WHERE ID > ?", 0L), handed.body);
    }
}
