/*
 * Tests how AccessTheChange links requests to a change. The incident count rises by the number of
 * requests linked. Linking with the type "causedbychange" sets a second WorkOrder flag, and
 * dissociating with that type clears it while HASCHANGE stays set. Changes are added straight
 * through DataAccess with a technician set; requests are made over the REST API by newRequest.
 */
package com.calvodex.servicedesk.change.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AccessTheChangeTest {

    /**
     * Fails the test unless the API answers 201, and returns the new request's id as a string, the
     * form the associate methods take in their array.
     */
    private static String newRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").get("id").toString();
    }

    // What CmClientUtilServlet's associateIncidents command does behind its change-module licence check.
    @Test
    void incidentsAreAssociatedAndCounted() throws Exception {
        TestServer.port();
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        // A bare ChangeDetails row with a title and a technician; the generated key is read from
        // the DataObject that DataAccess.add returns.
        Row change = new Row("ChangeDetails");
        change.set("TITLE", "Replace core switch");
        change.set("TECHNICIANID", systemUser);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(change);
        Long changeId = (Long) DataAccess.add(dobj).getFirstValue("ChangeDetails", "CHANGEID");
        String[] requests = {newRequest("Network drops"), newRequest("No network on floor 2")};

        AccessTheChange access = AccessTheChange.getInstance();
        // Counted before linking, so the check holds whatever incidents the change already had.
        long before = access.getIncidentsCount(changeId);
        // The three-argument form, with no link type.
        access.associateIncidentsToChange(changeId.toString(), requests, systemUser);
        assertEquals(before + 2, (long) access.getIncidentsCount(changeId));
    }

    /**
     * Reads one boolean column of the request's WorkOrder row; the cast unboxes it, so a null
     * column throws NullPointerException.
     */
    private static boolean flag(String column, String woId) throws Exception {
        return (Boolean) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(woId), QueryConstants.EQUAL)).getFirstValue("WorkOrder", column);
    }

    // a request linked to a change, as one that started it or one it caused, carries the flag the request's views read; unlinking clears it
    @Test
    void linkedRequestsCarryTheirChangeFlags() throws Exception {
        TestServer.port();
        Long userId = TestLogin.signIn("administrator");
        Row change = new Row("ChangeDetails");
        change.set("TITLE", "Replace edge router");
        change.set("TECHNICIANID", userId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(change);
        String changeId = DataAccess.add(dobj).getFirstValue("ChangeDetails", "CHANGEID").toString();
        String[] request = {newRequest("Router reboots")};

        AccessTheChange access = AccessTheChange.getInstance();
        // The null type sets HASCHANGE; the second call with "causedbychange" adds
        // HASCAUSEDBYCHANGE to the same request.
        access.associateIncidentsToChange(changeId, request, userId, null);
        access.associateIncidentsToChange(changeId, request, userId, "causedbychange");
        assertTrue(flag("HASCHANGE", request[0]) && flag("HASCAUSEDBYCHANGE", request[0]));
        // Only the causedbychange link is removed, so HASCHANGE must stay set.
        access.dissociateIncidentsFromChange(changeId, request, userId, "causedbychange");
        assertTrue(flag("HASCHANGE", request[0]));
        assertFalse(flag("HASCAUSEDBYCHANGE", request[0]));
    }
}
