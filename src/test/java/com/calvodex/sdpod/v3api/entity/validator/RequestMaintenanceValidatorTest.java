/*
 * Drives the request_maintenances API as administrator to check how a maintenance's group,
 * technician, site and status are checked and stored. The first test creates a group row directly
 * with the persistence API, then checks that pairing it with technician 2 is refused, that either
 * one alone is saved, and that a group can be cleared by sending JSON null. The other two tests
 * check that site -1 is stored as no site, and that a missing status reads back as Open while a
 * status given by name is kept.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMaintenanceValidatorTest {

    @Test
    void technicianOutsideTheGroupIsRefused() throws Exception {
        // Its return value is discarded; it is called before the direct DataAccess writes below,
        // which the tests that only use TestServer.api do not make.
        TestServer.port();
        DataObject dobj = DataAccess.constructDataObject();
        Row group = new Row("QueueDefinition");
        // The nanoTime suffix gives each run a queue name of its own.
        group.set("QUEUENAME", "Backups " + System.nanoTime());
        group.set("SITEID", 1L);
        dobj.addRow(group);
        // DataAccess.add returns the stored data object, and the generated QUEUEID is read from
        // that returned object, not from the one built above.
        dobj = DataAccess.add(dobj);
        Long groupId = (Long) dobj.getFirstValue("QueueDefinition", "QUEUEID");

        // The group was just created and no member was added to it, so technician 2 cannot be in
        // it.
        JSONObject maintenance = new JSONObject().put("subject", "Weekly backup check")
                .put("group", new JSONObject().put("id", groupId)).put("technician", new JSONObject().put("id", 2));
        Response response = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", maintenance));
        JSONObject message = response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // The refusal comes back inside response_status with status code 4001, and its exact
        // message text is checked on the next line.
        assertEquals(4001, message.getInt("status_code"), response.body);
        assertEquals("The technician is not in the group.", message.optString("message"), response.body);

        // The same technician without any group is saved with HTTP 201, so the refusal above comes
        // from the pairing and not from the technician alone.
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance",
                new JSONObject().put("subject", "Weekly backup check").put("technician", new JSONObject().put("id", 2))));
        assertEquals(201, saved.status, saved.body);
        // a group may be taken off again
        saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance",
                new JSONObject().put("subject", "Weekly backup check").put("group", new JSONObject().put("id", groupId))));
        // Sending JSON null for group on an edit clears it, and the edit's response then carries
        // group as null.
        Response cleared = TestServer.api("administrator", "PUT", "request_maintenances/" + saved.json().getJSONObject("request_maintenance").getLong("id"),
                new JSONObject().put("request_maintenance", new JSONObject().put("group", JSONObject.NULL)));
        assertTrue(cleared.json().getJSONObject("request_maintenance").isNull("group"), cleared.body);
    }

    @Test
    void siteMinusOneMeansNoSite() throws Exception {
        // Site id -1 is accepted on add with HTTP 201.
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance",
                new JSONObject().put("subject", "Quarterly UPS test").put("site", new JSONObject().put("id", -1))));
        assertEquals(201, saved.status, saved.body);
        long id = saved.json().getJSONObject("request_maintenance").getLong("id");
        // A separate GET reads what was stored rather than what the add returned; its site is
        // null.
        Response read = TestServer.api("administrator", "GET", "request_maintenances/" + id, null);
        assertTrue(read.json().getJSONObject("request_maintenance").isNull("site"), read.body);
    }

    @Test
    void statusDefaultsToOpen() throws Exception {
        // Only a subject is given, so the status must come from a default.
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance",
                new JSONObject().put("subject", "Monthly patch check")));
        long id = saved.json().getJSONObject("request_maintenance").getLong("id");
        // Reading back by id shows the stored status name, Open.
        Response read = TestServer.api("administrator", "GET", "request_maintenances/" + id, null);
        assertEquals("Open", read.json().getJSONObject("request_maintenance").getJSONObject("status").getString("name"), read.body);
        // a status given by its name is kept
        Response onHold = TestServer.api("administrator", "PUT", "request_maintenances/" + id, new JSONObject().put("request_maintenance",
                new JSONObject().put("status", new JSONObject().put("name", "On Hold"))));
        // The status was sent by name only, with no id, and the edit's response shows it as On
        // Hold.
        assertEquals("On Hold", onHold.json().getJSONObject("request_maintenance").getJSONObject("status").getString("name"), onHold.body);
    }
}
