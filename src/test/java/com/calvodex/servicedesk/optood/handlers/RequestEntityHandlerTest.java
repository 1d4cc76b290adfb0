/*
 * Checks that the pre-migration validation reports a request whose draft has a malformed CC
 * address, and leaves out a request whose draft addresses are well formed. The helper creates a
 * request through the API as administrator. It then saves a Drafts row and a Drafts_Notification
 * row that ties the draft to that request's work order id. The test reads getPreValidationResults
 * and checks every entry by its entity_id.
 */
package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestEntityHandlerTest {

    private static long requestWithDraft(String subject, String to, String cc) throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)))
                .json().getJSONObject("request").getLong("id");
        Row draft = new Row("Drafts");
        draft.set("SUBJECT", "Re: " + subject);
        draft.set("TOADDRESS", to);
        draft.set("CC", cc);
        Row notification = new Row("Drafts_Notification");
        // The notification links the draft to the request through the draft's DRAFTID and the work
        // order id. Both rows are then added together in one data object.
        notification.set("DRAFTID", draft.get("DRAFTID"));
        notification.set("WORKORDERID", woId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(draft);
        dobj.addRow(notification);
        DataAccess.add(dobj);
        return woId;
    }

    @Test
    void draftsWithABadCcAddressAreReportedBeforeMigration() throws Exception {
        TestLogin.signIn("administrator");
        long bad = requestWithDraft("Draft to a bad copy", "user@example.com", "bad@");
        // This draft's CC holds two comma-separated addresses, one under a two-part domain.
        // Neither address may cause a report.
        long good = requestWithDraft("Draft to good copies", "user@example.com", "boss@example.com, team@example.co.uk");

        JSONArray results = new RequestEntityHandler().getPreValidationResults();
        int badEntries = 0;
        for (int i = 0; i < results.length(); i++) {
            JSONObject entry = results.getJSONObject(i);
            long woId = entry.getLong("entity_id");
            // Every entry is compared with the good request, so any report of it fails the test
            // and shows the full results.
            assertEquals(false, woId == good, results.toString());
            if (woId == bad) {
                badEntries++;
                assertEquals("OD accepts only the valid mail address for TO/CC fields in drafts", entry.getString("message"));
                assertEquals("Draft to a bad copy", entry.getString("entity_title"));
            }
        }
        // Exactly one entry must name the bad request. Zero means the bad CC was missed, and two
        // means it was reported twice.
        assertEquals(1, badEntries, results.toString());
    }
}
