/*
 * Checks how getUsersToNofity1 resolves an escalation target into user ids and mail addresses for
 * a request. One EscalateToMediator is built with two EscalateToN users and two SLAEscalation
 * rows: a plain SLA row, and an FR_SLA row marked to go to the ticket owner. The Hashtables
 * returned for the Request and Request_FR types are then compared with the expected maps.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HdNotificationUtilTest {

    /**
     * Builds a level 1 SLAEscalation row for the given target and type; toOwner sets
     * ESCTOTICKETOWNER.
     */
    private static Row escalation(Object escalateToId, String type, boolean toOwner) {
        Row row = new Row("SLAEscalation");
        row.set("ESCALATETOID", escalateToId);
        row.set("ESCALATION_TYPE", type);
        row.set("ESCTOTICKETOWNER", toOwner);
        row.set("LEVEL", 1L);
        return row;
    }

    @Test
    void firstResponseEscalationUsesItsOwnRow() throws Exception {
        // A new technician supplies a user id with a known address alongside the built-in users.
        long tina = TestServer.api("administrator", "POST", "technicians", new JSONObject().put("technician", new JSONObject().put("name", "Tina Tech").put("email_id", "tina@example.com"))).json().getJSONObject("technician").getLong("id");
        // The request's technician is user 2, the ticket owner that only the first-response
        // escalation adds.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Late reply").put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");

        // Escalate to the guest; the first-response escalation also goes to the request's owner.
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row mediator = new Row("EscalateToMediator");
        dob.addRow(mediator);
        Row user = new Row("EscalateToN");
        // The child rows copy the mediator's ESCALATETOID from the unsaved row, all rows are added
        // in one call, and the stored key is read back from the result.
        user.set("ESCALATETOID", mediator.get("ESCALATETOID"));
        user.set("USERID", 3L);
        dob.addRow(user);
        Row added = new Row("EscalateToN");
        added.set("ESCALATETOID", mediator.get("ESCALATETOID"));
        added.set("USERID", tina);
        dob.addRow(added);
        dob.addRow(escalation(mediator.get("ESCALATETOID"), "SLA", false));
        dob.addRow(escalation(mediator.get("ESCALATETOID"), "FR_SLA", true));
        dob = ResourcesUtil.getInstance().add(dob);
        Long escalateToId = (Long) dob.getFirstValue("EscalateToMediator", "ESCALATETOID");

        // Request uses the SLA row, which does not go to the owner, so only user 3 and the new
        // technician come back; Request_FR uses the FR_SLA row and adds user 2, the request's
        // technician.
        Hashtable resolution = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToId, id, "E-Mail", "Request");
        assertEquals(Map.of(3L, "guest@localhost", tina, "tina@example.com"), resolution);
        Hashtable firstResponse = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToId, id, "E-Mail", "Request_FR");
        assertEquals(Map.of(3L, "guest@localhost", 2L, "administrator@localhost", tina, "tina@example.com"), firstResponse);
    }
}
