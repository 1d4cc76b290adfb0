/*
 * Checks that an administrator can switch the bot off and on through ZiaBotUtil, and that a
 * transcript sent while the bot is off gets a reply containing "exit_bot".
 */
package com.calvodex.servicedesk.ziabot.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient.Reply;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZiaBotUtilTest {

    @Test
    void adminSwitchesTheBotOffAndOn() throws Exception {
        TestServer.port();
        // Starts from an enabled bot, so the assertions see the effect of the disable step.
        ZiaBotClient.enableBot();
        JSONObject hello = new JSONObject().put("transcript", new JSONObject().put("message", "Stop"));
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            ZiaBotUtil.updateZiaBotStatus("disable_bot");
            assertFalse(ZiaBotUtil.isZiaBotEnabled());
            Reply refused = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", hello, null);
            assertTrue(refused.body.contains("exit_bot"), refused.body);

            // Switched back on so the bot is enabled again for tests that run after this one.
            ZiaBotUtil.updateZiaBotStatus("enable_bot");
            assertTrue(ZiaBotUtil.isZiaBotEnabled());
        } finally {
            AuthUtil.flushCredentials();
        }
    }
}
