/*
 * Checks RequestNotesAPIUtil.addNotes on a request created over the API. The note it returns is
 * read back with its description and as shown to the requester, and the request's technician gets
 * one mail about it. A note posted over the API that mentions a user id with no user is refused
 * with code 4001. The loopback mail server is started first so that sent mail can be counted.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestNotesAPIUtilTest {

    // The note is public, and its technician is told of it by mail.
    @Test
    void noteIsAddedPublicly() throws Exception {
        MailServerOnLoopback.start();
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Toner empty")
                .put("technician", new JSONObject().put("id", 2))));
        long id = added.json().getJSONObject("request").getLong("id");

        // The note is added as the system user, with the string flags "true" and "on"; the read
        // below shows it came out visible to the requester.
        Long noteId = RequestNotesAPIUtil.getInstance().addNotes(id, "Closed by mail", ServiceDeskUtil.getInstance().getSystemUser(), "true", "on");
        assertNotNull(noteId);

        Response note = TestServer.api("administrator", "GET", "requests/" + id + "/notes/" + noteId, null);
        JSONObject read = note.json().getJSONObject("note");
        assertEquals("Closed by mail", read.getString("description"), note.body);
        assertTrue(read.getBoolean("show_to_requester"), note.body);
        // Technician id 2 was set on the request, and the mail to administrator@localhost carries
        // the request id between double hashes in its subject.
        assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Note added to request ##" + id + "##").size());

        // a note mentioning a user who does not exist is refused, as the request's comments are
        Response mention = TestServer.api("administrator", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject()
                .put("description", "ask <span data-mention-type=\"user\" data-mention-id=\"99999\">@ghost</span>")));
        // The refusal comes back in the first message of response_status with status code 4001.
        assertEquals(4001, mention.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), mention.body);
    }
}
