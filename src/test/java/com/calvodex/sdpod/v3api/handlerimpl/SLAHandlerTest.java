/*
 * Creates one service SLA and one plain SLA through the SLA API, reads the SLA list, and compares
 * which of them carry a template count. It also requests the SLA allowed values for life cycle
 * rules, checking only the status.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SLAHandlerTest {

    @Test
    void serviceSlasCarryTheirTemplateCount() throws Exception {
        Response service = TestServer.api("administrator", "POST", "slas", new JSONObject().put("sla", new JSONObject().put("name", "Laptop delivery SLA").put("is_service_sla", true)));
        assertEquals(201, service.status, service.body);
        Response plain = TestServer.api("administrator", "POST", "slas", new JSONObject().put("sla", new JSONObject().put("name", "Outage SLA").put("is_service_sla", false)));
        assertEquals(201, plain.status, plain.body);

        Response list = TestServer.api("administrator", "GET", "slas", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        JSONArray slas = list.json().getJSONArray("slas");
        for (int i = 0; i < slas.length(); i++) {
            JSONObject sla = slas.getJSONObject(i);
            if ("Laptop delivery SLA".equals(sla.optString("name"))) {
                // Only the service SLA carries associated_templates_count, here the string "0"
                // because no template is associated to it.
                assertEquals("0", sla.getString("associated_templates_count"), list.body);
            } else if ("Outage SLA".equals(sla.optString("name"))) {
                // The plain SLA omits the field entirely, rather than reporting a zero count.
                assertFalse(sla.has("associated_templates_count"), list.body);
            }
        }
        // Without this check, a list that held neither SLA would let the loop pass without
        // asserting anything.
        assertTrue(list.body.contains("Laptop delivery SLA"), list.body);
    }

    // Life cycle rules offer the SLAs to the administrator, who configures them.
    @Test
    void slasAreOfferedForLifeCycleRules() throws Exception {
        // The request passes for = "rlc" in its input; only the 200 status is asserted.
        Response offered = TestServer.api("administrator", "GET", "requests/sla/allowed_values", new JSONObject().put("for", "rlc"));
        assertEquals(200, offered.status, offered.body);
    }
}
