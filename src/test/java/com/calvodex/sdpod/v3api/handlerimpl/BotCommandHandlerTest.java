/*
 * Tests bot command handling through the v3 API. The first test adds a command for service 1 by
 * calling SDPAPIUtil.invokeAPICall directly. It then runs disable, enable, a rename and a delete
 * through TestServer.api, and reads is_enabled back after each toggle. The second test posts two
 * commands that must be refused: one sent without a configuration, and one for service 2.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BotCommandHandlerTest {

    @Test
    void commandIsAddedDisabledAndEnabled() throws Exception {
        TestServer.port();
        // the integration's own commands are added internally (msTeams is seeded as service 1)
        APIRequest added = SDPAPIUtil.invokeAPICall("bot_command", null, EntityOperation.ADD, new JSONObject().put("bot_command", new JSONObject().put("name", "status").put("internal_name", "status").put("service_id", 1).put("description", "Status")), null, true, null);
        // er.getData() is cast to JSONObject to read the new id, because the direct call gives no
        // HTTP response to parse.
        long id = ((JSONObject) added.er.getData()).getLong("id");

        // The disable and enable paths take no body, and their effect is checked by reading the
        // command back.
        Response disabled = TestServer.api("administrator", "PUT", "bot_commands/" + id + "/disable", null);
        assertEquals("success", disabled.json().getJSONObject("response_status").getString("status"), disabled.body);
        assertEquals(false, TestServer.api("administrator", "GET", "bot_commands/" + id, null).json().getJSONObject("bot_command").getBoolean("is_enabled"));
        TestServer.api("administrator", "PUT", "bot_commands/" + id + "/enable", null);
        assertEquals(true, TestServer.api("administrator", "GET", "bot_commands/" + id, null).json().getJSONObject("bot_command").getBoolean("is_enabled"));

        // a name with a single quote is refused on the name field
        Response quoted = TestServer.api("administrator", "PUT", "bot_commands/" + id, new JSONObject().put("bot_command", new JSONObject().put("name", "o'clock")));
        // Only the first message is read; it must carry 4001 and name the name field.
        JSONObject quotedMessage = quoted.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, quotedMessage.getInt("status_code"), quoted.body);
        assertEquals("name", quotedMessage.getString("field"), quoted.body);

        // only custom msTeams commands may be deleted
        Response deleted = TestServer.api("administrator", "DELETE", "bot_commands/" + id, null);
        // This command was added through the internal call above, so the delete is refused with
        // 4002.
        assertEquals(4002, deleted.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), deleted.body);
    }

    @Test
    void invalidCommandsAreRefused() throws Exception {
        // No configuration object is sent, and the refusal must name the configuration field.
        Response noConfiguration = TestServer.api("administrator", "POST", "bot_commands", new JSONObject().put("bot_command", new JSONObject().put("name", "tickets").put("service_id", 1)));
        assertEquals("configuration", noConfiguration.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), noConfiguration.body);
        // Telephony (service 2) has no bot commands
        Response otherService = TestServer.api("administrator", "POST", "bot_commands", new JSONObject().put("bot_command", new JSONObject().put("name", "call").put("service_id", 2)));
        // Only the status code is checked here, not the field the refusal names.
        assertEquals(4001, otherService.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), otherService.body);
    }
}
