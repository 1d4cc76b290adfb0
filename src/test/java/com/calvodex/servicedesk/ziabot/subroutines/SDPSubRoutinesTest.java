package com.calvodex.servicedesk.ziabot.subroutines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient.Reply;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPSubRoutinesTest {

    @Test
    void issueWithNoKnowledgeHitsBecomesARequest() throws Exception {
        TestServer.port();
        ZiaBotClient.loadBot();
        ZiaBotClient.enableBot();
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        // A new conversation starts at the bot's first node.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);

        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "raise")), opened.cookie);
        String issue = new JSONObject().put("subject", "Zia bot: VPN down").put("description", "").toString();
        Reply answered = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", issue)), opened.cookie);
        assertEquals(200, answered.status, answered.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Zia bot: VPN down"), answered.body);
        assertTrue(answered.body.contains("link_details") || answered.body.contains("\"module\":\"request\""), answered.body);
    }

    @Test
    void technicianPicksUpARequestThroughTheBot() throws Exception {
        TestServer.port();
        ZiaBotClient.loadBot();
        ZiaBotClient.enableBot();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: pick me").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "pickup")), opened.cookie);

        Reply picked = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        assertEquals(200, picked.status, picked.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = 2 AND WORKORDERID = ?", woId), picked.body);

        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        Reply invalid = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "pickup")), opened.cookie);
        Reply notANumber = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "twelve")), opened.cookie);
        assertEquals(200, notANumber.status, invalid.body + notANumber.body);
        // A request id that is not a number is asked for again.
        assertTrue(notANumber.body.contains("Id retry"), notANumber.body);
    }

    @Test
    void requestSummaryIsShown() throws Exception {
        TestServer.port();
        ZiaBotClient.loadBot();
        ZiaBotClient.enableBot();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: show me")))
                .json().getJSONObject("request").getLong("id");
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "summary")), opened.cookie);

        Reply summary = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        assertEquals(200, summary.status, summary.body);
        assertTrue(summary.body.contains("Zia bot: show me"), summary.body);
        assertTrue(summary.body.contains("woID=" + woId), summary.body);
    }
}
