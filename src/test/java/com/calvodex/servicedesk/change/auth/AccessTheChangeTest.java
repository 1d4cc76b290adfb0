/*
 * Checks that associating incidents with a change raises that change's incident count. The change
 * row is written straight through DataAccess as the system user, the two incidents are requests
 * created over the REST API as administrator, and AccessTheChange is asked for the count before
 * and after the association.
 */
package com.calvodex.servicedesk.change.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AccessTheChangeTest {

    /**
     * Creates a request over the API and returns its id as a string, the form
     * associateIncidentsToChange takes; any status other than 201 fails the test with the response
     * body.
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
        Row change = new Row("ChangeDetails");
        change.set("TITLE", "Replace core switch");
        change.set("TECHNICIANID", systemUser);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(change);
        // The DataObject returned by add carries the CHANGEID the database generated for the new
        // row.
        Long changeId = (Long) DataAccess.add(dobj).getFirstValue("ChangeDetails", "CHANGEID");
        String[] requests = {newRequest("Network drops"), newRequest("No network on floor 2")};

        AccessTheChange access = AccessTheChange.getInstance();
        long before = access.getIncidentsCount(changeId);
        access.associateIncidentsToChange(changeId.toString(), requests, systemUser);
        assertEquals(before + 2, (long) access.getIncidentsCount(changeId));
    }
}
