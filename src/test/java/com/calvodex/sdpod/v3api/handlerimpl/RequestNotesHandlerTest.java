/*
 * Exercises request notes through TestServer.api: who may read, add, edit and delete a note, and
 * how notes reach history, linked requests, attachments, mention mails and the first response
 * time. Each test creates its requests as administrator and adds notes through the note helper or
 * direct posts. It then checks the replies and rows counted with TestRows or MailServerOnLoopback.
 * The user helper builds users with chosen roles by inserting rows straight into the user, login
 * and role tables, and a role inserted mid-test is in force on the next API call. Refusals are
 * read through statusCode from the reply's JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestNotesHandlerTest {

    /**
     * Reads the first message's status_code. getJSONObject throws when response_status is absent,
     * so this is only usable where an error message is expected.
     */
    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void requesterCannotEditNotesNorReadPrivateOnes() throws Exception {
        // The request is raised for requester id 3. The "guest" calls below act as that requester,
        // who may add a note of his own at the end.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "VPN keeps dropping").put("requester", new JSONObject().put("id", 3))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        // A private note: show_to_requester false keeps it from the requester.
        Response note = TestServer.api("administrator", "POST", "requests/" + id + "/notes",
                new JSONObject().put("note", new JSONObject().put("description", "Checking the concentrator").put("show_to_requester", false)));
        assertEquals(201, note.status, note.body);
        long noteId = note.json().getJSONObject("note").getLong("id");

        Response edited = TestServer.api("guest", "PUT", "requests/" + id + "/notes/" + noteId,
                new JSONObject().put("note", new JSONObject().put("description", "mine now")));
        // Even the request's own requester gets 4002 when editing the administrator's note.
        assertEquals(4002, statusCode(edited), edited.body);

        Response read = TestServer.api("guest", "GET", "requests/" + id + "/notes/" + noteId, null);
        // Reading the private note directly is refused with the same code.
        assertEquals(4002, statusCode(read), read.body);
        // nor in the history, which gives him the request's creation alone, as the history page does
        Response history = TestServer.api("guest", "GET", "requests/" + id + "/history", null);
        // Guest's history has exactly one entry, while the administrator's history does contain
        // the note text.
        assertEquals(1, history.json().getJSONArray("history").length(), history.body);
        assertTrue(TestServer.api("administrator", "GET", "requests/" + id + "/history", null).body.contains("Checking the concentrator"));
        // the requester writes notes on his request
        Response own = TestServer.api("guest", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("description", "Drops at noon")));
        // Adding his own note succeeds with 201, so the refusals above do not bar the requester
        // from notes as a whole.
        assertEquals(201, own.status, own.body);
    }

    /**
     * Posts a note as the given login and returns its id; isPublic is sent as show_to_requester.
     * The reply is not checked, so a refusal shows up as a JSON exception when the note object is
     * read.
     */
    private static long note(String login, long requestId, String text, boolean isPublic) throws Exception {
        Response note = TestServer.api(login, "POST", "requests/" + requestId + "/notes",
                new JSONObject().put("note", new JSONObject().put("description", text).put("show_to_requester", isPublic)));
        return note.json().getJSONObject("note").getLong("id");
    }

    // A user of the default site with the given roles; a technician when asked.
    private static void user(long id, String login, boolean technician, long... roles) throws Exception {
        // The same number keys the user, SD user, portal user, site mapping, technician, login and
        // account rows, and the login name is also the first name.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, login);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, login);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", id, id);
        // Only a technician gets a PortalTechnicians row; a requester built here has none.
        if (technician) {
            MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", id, id);
        }
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", id, id, login);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        // Each role is attached to the account, whose id equals the user id.
        for (long role : roles) {
            MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", id, role);
        }
    }

    // The requester lists only public notes; a technician deletes own notes with EditDeleteOwnNotes
    // and others' with DeletingOthersNotes.
    @Test
    void notesAreListedAndDeletedByRight() throws Exception {
        TestServer.port();
        // The requester holds roles 10 and 11, the technician those plus 12. Neither has 22 or 23
        // yet.
        user(90521L, "noterequester905", false, 10, 11);
        user(90520L, "notetech905", true, 10, 11, 12);
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Shared drive full").put("requester", new JSONObject().put("id", 90521))));
        long id = added.json().getJSONObject("request").getLong("id");
        long publicNote = note("administrator", id, "Cleaning up old files", true);
        long privateNote = note("administrator", id, "Quota raised by hand", false);
        // The administrator sees both notes, the public one and the private one.
        assertEquals(2, TestServer.api("administrator", "GET", "requests/" + id + "/notes", null).json().getJSONArray("notes").length());
        Response requesterList = TestServer.api("noterequester905", "GET", "requests/" + id + "/notes", null);
        assertEquals(200, requesterList.status, requesterList.body);
        // The requester's list has only the public note, confirmed by its id.
        assertEquals(1, requesterList.json().getJSONArray("notes").length(), requesterList.body);
        assertEquals(publicNote, requesterList.json().getJSONArray("notes").getJSONObject(0).getLong("id"));

        // A private note written by the technician himself.
        long ownNote = note("notetech905", id, "Asked the user to archive mail", false);
        String notes = "requests/" + id + "/notes/";
        // Without role 22 the technician cannot delete even his own note.
        assertEquals(4002, statusCode(TestServer.api("notetech905", "DELETE", notes + ownNote, null)));
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, 22)", 90520L);
        // Once role 22 is inserted, the same delete returns 200 with no new sign-in in between.
        assertEquals(200, TestServer.api("notetech905", "DELETE", notes + ownNote, null).status);
        // Role 22 does not reach the administrator's private note; only after role 23 is inserted
        // does that delete pass.
        assertEquals(4002, statusCode(TestServer.api("notetech905", "DELETE", notes + privateNote, null)));
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, 23)", 90520L);
        assertEquals(200, TestServer.api("notetech905", "DELETE", notes + privateNote, null).status);
        // Three notes were written and two deleted, so the administrator's list holds just the
        // public one.
        assertEquals(1, TestServer.api("administrator", "GET", "requests/" + id + "/notes", null).json().getJSONArray("notes").length());
    }

    // An edited note goes into its request's history with its old and new text, a deleted one too; the
    // request's last note gone, the request has notes no more.
    @Test
    void noteEditAndDeleteAreInTheRequestHistory() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop battery swells")))
                .json().getJSONObject("request").getLong("id");
        long noteId = note("administrator", id, "Battery ordered", false);
        // The edit records one UPDATE history row on the request, whose NOTE diff goes from
        // "Battery ordered" to "Battery fitted".
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id + "/notes/" + noteId,
                new JSONObject().put("note", new JSONObject().put("description", "Battery fitted")));
        assertEquals(200, edited.status, edited.body);
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'UPDATE' AND d.COLUMNNAME = 'NOTE' AND d.PREV_VALUE = 'Battery ordered' AND d.CURRENT_VALUE = 'Battery fitted'", id));
        // SHOWNOTESTOTECH on the request's WorkOrderStates row is true while the request has a
        // note.
        String hasNotes = "SELECT COUNT(*) FROM WorkOrderStates WHERE SHOWNOTESTOTECH = TRUE AND WORKORDERID = ?";
        assertEquals(1, TestRows.count(hasNotes, id));
        assertEquals(200, TestServer.api("administrator", "DELETE", "requests/" + id + "/notes/" + noteId, null).status);
        // The DELETE diff carries the note's last text, "Battery fitted", not its first one.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'DELETE' AND d.COLUMNNAME = 'NOTE' AND d.CURRENT_VALUE = 'Battery fitted'", id));
        // With its only note gone, the request's flag is cleared.
        assertEquals(0, TestRows.count(hasNotes, id));
    }

    // A technician's note with add_to_linked_requests is copied to the requests linked to its request.
    @Test
    void noteIsCopiedToTheLinkedRequests() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Print queue stuck")))
                .json().getJSONObject("request").getLong("id");
        long other = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Print queue stuck again")))
                .json().getJSONObject("request").getLong("id");
        // Linking other to id before the note is added gives the note a request to be copied to.
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests", new JSONObject().put("link_requests",
                new org.json.JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)))));
        Response note = TestServer.api("administrator", "POST", "requests/" + id + "/notes",
                new JSONObject().put("note", new JSONObject().put("description", "Spooler restarted").put("add_to_linked_requests", true)));
        assertEquals(201, note.status, note.body);
        Response copies = TestServer.api("administrator", "GET", "requests/" + other + "/notes", null);
        // The linked request's first note holds the same description as the original.
        assertEquals("Spooler restarted", copies.json().getJSONArray("notes").getJSONObject(0).getString("description"), copies.body);
    }

    // A note added with a file uploaded to its request keeps it as its attachment, and the request's
    // history names the file for the note.
    @Test
    void noteKeepsAnUploadedAttachment() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail client crashes")))
                .json().getJSONObject("request").getLong("id");
        long linked = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail client crashes too")))
                .json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests", new JSONObject().put("link_requests",
                new org.json.JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", linked)))));
        // The file is uploaded to the request, not to a note. The note takes it up by attachment
        // id below.
        Response uploaded = TestServer.upload("administrator", "requests/" + id + "/upload", "crash.log", "segfault at start");
        assertEquals(200, uploaded.status, uploaded.body);
        // The attachment id is read as a string from the request's attachment list, which holds
        // just this one file.
        String attachmentId = TestServer.api("administrator", "GET", "requests/" + id + "/attachments", null).json().getJSONArray("attachments").getJSONObject(0).getString("id");
        Response note = TestServer.api("administrator", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("description", "see log")
                .put("add_to_linked_requests", true).put("attachments", new org.json.JSONArray().put(new JSONObject().put("id", attachmentId)))));
        assertEquals(201, note.status, note.body);
        long noteId = note.json().getJSONObject("note").getLong("id");
        Response read = TestServer.api("administrator", "GET", "requests/" + id + "/notes/" + noteId, null);
        assertEquals("crash.log", read.json().getJSONObject("note").getJSONArray("attachments").getJSONObject(0).getString("name"), read.body);
        // The request's history gets one NOTES_ATT_ADD entry whose diff names crash.log.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'NOTES_ATT_ADD' AND d.COLUMNNAME = 'NOTES_ATTACHMENT' AND d.CURRENT_VALUE = 'crash.log'", id));
        // the note's copy on the linked request has the file too, in its history
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'NOTES_ATT_ADD' AND WORKORDERID = ?", linked));
        // an edit naming no attachments removes the note's file, in its history; naming one again adds it back
        Response removed = TestServer.api("administrator", "PUT", "requests/" + id + "/notes/" + noteId, new JSONObject().put("note", new JSONObject().put("attachments", new org.json.JSONArray())));
        assertEquals(200, removed.status, removed.body);
        read = TestServer.api("administrator", "GET", "requests/" + id + "/notes/" + noteId, null);
        // The attachments key may be absent once the list is empty, so a null optJSONArray counts
        // as zero.
        assertEquals(0, read.json().getJSONObject("note").optJSONArray("attachments") == null ? 0 : read.json().getJSONObject("note").getJSONArray("attachments").length(), read.body);
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ?"
                + " AND h.OPERATION = 'NOTES_ATT_DELETE' AND d.CURRENT_VALUE = 'crash.log'", id));
        // Naming the same attachment id again attaches the file once more.
        TestServer.api("administrator", "PUT", "requests/" + id + "/notes/" + noteId, new JSONObject().put("note", new JSONObject().put("attachments", new org.json.JSONArray().put(new JSONObject().put("id", attachmentId)))));
        read = TestServer.api("administrator", "GET", "requests/" + id + "/notes/" + noteId, null);
        assertEquals("crash.log", read.json().getJSONObject("note").getJSONArray("attachments").getJSONObject(0).getString("name"), read.body);
        // Two NOTES_ATT_ADD entries are on the request: the first add and this one, with the
        // delete in between.
        assertEquals(2, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'NOTES_ATT_ADD' AND WORKORDERID = ?", id));
    }

    // The request's technician, mentioned in a note, gets the mention mail, linked to the request; an
    // edit that keeps the mention mails him no more.
    @Test
    void mentionedTechnicianIsMailed() throws Exception {
        // Started before any note is added, since sentTo later reads the mails it received.
        MailServerOnLoopback.start();
        // on, as seeded (the notification rules page's save turns off the switches it is not given)
        MailServerOnLoopback.update("UPDATE NotificationContent SET ISENABLED = TRUE WHERE NOTIFICATIONTYPE = 'Request_Notes_Mention'");
        user(90537L, "mentiontech905", true, 10, 11, 12);
        // The mention mail goes to this address, and sentTo looks the mails up by it.
        MailServerOnLoopback.update("INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (?, 'mentiontech905@localhost')", 90537L);
        // Both requests are assigned to the technician who is mentioned.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector flickers")
                .put("technician", new JSONObject().put("id", 90537))))
                .json().getJSONObject("request").getLong("id");
        long linked = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector flickers too")
                .put("technician", new JSONObject().put("id", 90537))))
                .json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests", new JSONObject().put("link_requests",
                new org.json.JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", linked)))));
        // The mention is a span whose data-mention-id, 90537, is the technician's user id.
        String text = "<span data-mention-type=\"user\" data-mention-id=\"90537\">@mentiontech905</span> please swap the cable";
        // copied to the linked request too: a mail for each request, each naming its own
        long noteId = TestServer.api("administrator", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("description", text)
                .put("add_to_linked_requests", true))).json().getJSONObject("note").getLong("id");
        // Each subject names its own request id between "##", and each request gets exactly one
        // mail.
        assertEquals(1, MailServerOnLoopback.sentTo("mentiontech905@localhost", "You are mentioned in a note of request ##" + linked + "##").size());
        assertEquals(1, MailServerOnLoopback.sentTo("mentiontech905@localhost", "You are mentioned in a note of request ##" + id + "##").size());
        // One Notify_WorkOrder row ties the mention notification to the original request.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM Notify_WorkOrder w JOIN Notification n ON n.NOTIFICATIONID = w.NOTIFICATIONID"
                + " WHERE n.NOTIFICATIONTYPE = 'Request_Notes_Mention' AND w.WORKORDERID = ?", id));
        // The edit keeps the mention and only appends text. The mail count for the request stays
        // at 1, so no second mail goes out.
        TestServer.api("administrator", "PUT", "requests/" + id + "/notes/" + noteId, new JSONObject().put("note", new JSONObject().put("description", text + " today")));
        assertEquals(1, MailServerOnLoopback.sentTo("mentiontech905@localhost", "You are mentioned in a note of request ##" + id + "##").size());
        // and the notice in his technician space, once too
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM UserNotifications u JOIN DynamicNotifications d ON d.DYNAMICNOTIFICATIONID = u.DYNAMICNOTIFICATIONID"
                + " WHERE u.USERID = 90537 AND d.NOTIFY_TYPE = 'request-notes-mention' AND d.MODULE = 'Request' AND d.MODULEID = ?", id));
        // a note that mentions only its author adds no notice
        note("administrator", id, "<span data-mention-type=\"user\" data-mention-id=\"2\">@administrator</span> reminder", false);
        // The request still has only one mention notice after the self-mention note.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM DynamicNotifications WHERE NOTIFY_TYPE = 'request-notes-mention' AND MODULEID = ?", id));
    }

    // A technician's note marked as the first response sets the request's responded time.
    @Test
    void noteMarksTheFirstResponse() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor dead")))
                .json().getJSONObject("request").getLong("id");
        // The note's reply is not checked; the WorkOrder row is.
        TestServer.api("administrator", "POST", "requests/" + id + "/notes", new JSONObject().put("note", new JSONObject().put("description", "On my way").put("mark_first_response", true)));
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrder WHERE RESPONDEDTIME > 0 AND WORKORDERID = ?", id));
    }

    // A note is read and edited under its own request only; under another request's address it is not found.
    @Test
    void noteIsReachedUnderItsOwnRequestOnly() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge reader offline")))
                .json().getJSONObject("request").getLong("id");
        // A public note belonging to request id.
        long noteId = note("administrator", id, "Reader rebooted", true);
        long guests = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Cannot print labels").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // guest is the requester of the second request. Reading the note through that request's
        // path still answers 4007, because the note is not one of that request's notes.
        Response read = TestServer.api("guest", "GET", "requests/" + guests + "/notes/" + noteId, null);
        assertEquals(4007, statusCode(read), read.body);
        Response edited = TestServer.api("administrator", "PUT", "requests/" + guests + "/notes/" + noteId,
                new JSONObject().put("note", new JSONObject().put("description", "Reader replaced")));
        // Even the administrator gets 4007 when editing through the wrong request.
        assertEquals(4007, statusCode(edited), edited.body);
        Response own = TestServer.api("administrator", "GET", "requests/" + id + "/notes/" + noteId, null);
        // Read through its own request, the text is still "Reader rebooted", so the refused edit
        // wrote nothing.
        assertEquals("Reader rebooted", own.json().getJSONObject("note").getString("description"), own.body);
        // The same edit under the right path succeeds with 200.
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id + "/notes/" + noteId,
                new JSONObject().put("note", new JSONObject().put("description", "Reader replaced"))).status);
    }
}
