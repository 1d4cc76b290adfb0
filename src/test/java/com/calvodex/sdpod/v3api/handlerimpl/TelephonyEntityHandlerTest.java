/*
 * Calls the telephony endpoints as the administrator. Each of the three call operations must be
 * refused with status code 4002 while telephony is not enabled, and the service list must hold a
 * single entry named Telephony.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelephonyEntityHandlerTest {

    @Test
    void callIsRefusedWhileTelephonyIsNotEnabled() throws Exception {
        Response call = TestServer.api("administrator", "PUT", "telephonies/make_call", new JSONObject().put("caller", "101").put("callee", "202"));
        JSONObject message = call.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4002, message.getInt("status_code"), call.body);
        assertEquals("Telephony is not enabled.", message.getString("message"));
        // dropping and picking up a call are refused the same way
        for (String op : new String[] {"drop_call", "pick_call"}) {
            // Only the status code is checked for these two operations; the message text is
            // asserted once, for make_call.
            Response other = TestServer.api("administrator", "PUT", "telephonies/" + op, new JSONObject().put("caller", "101").put("callee", "202"));
            assertEquals(4002, other.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), other.body);
        }
    }

    // The list holds the Telephony service alone.
    @Test
    void listHoldsTheTelephonyService() throws Exception {
        Response list = TestServer.api("administrator", "GET", "telephonies", null);
        assertEquals(200, list.status, list.body);
        JSONArray services = list.json().getJSONArray("telephonies");
        // Exactly one service is expected, so a second entry fails here before the name is read.
        assertEquals(1, services.length(), list.body);
        assertEquals("Telephony", services.getJSONObject(0).getString("name"));
    }
}
