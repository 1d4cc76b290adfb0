/*
 * Checks the archive_requests API: the guest user is refused the list with status code 4002 while
 * the administrator gets it, and an archived request is read with its description from a file and
 * deleted together with its files and its row. The second test seeds the archive tables with raw
 * SQL and writes the description and mail files under the server root's archive folders, in the
 * range folder that holds ids 90510 and 90511, before it calls GET and then DELETE.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class ArchivedRequestHandlerTest {

    @Test
    void archivedRequestsAreForSDAdminOnly() throws Exception {
        // The guest's refusal is checked through the status code in the response_status messages,
        // not through the HTTP status.
        Response denied = TestServer.api("guest", "GET", "archive_requests", null);
        assertEquals(4002, denied.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), denied.body);

        // The administrator gets HTTP 200 and a body with an archive_requests key; the list's
        // content is not checked.
        Response list = TestServer.api("administrator", "GET", "archive_requests", null);
        assertEquals(200, list.status, list.body);
        assertTrue(list.json().has("archive_requests"), list.body);
    }

    // An archived request keeps its description in a file, which goes with the request.
    @Test
    void archivedRequestIsReadFromItsFileAndDeletedWithIt() throws Exception {
        // Its return value is unused; it is called before the direct table writes made through
        // MailServerOnLoopback.update.
        TestServer.port();
        // The row's DESCRIPTION column holds text other than the description the test expects,
        // which comes from the file written below; EMAIL_CC holds two addresses joined by a comma.
        MailServerOnLoopback.update("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, DESCRIPTION, EMAIL_CC, REQUESTERID, CREATEDTIME) VALUES (90510, 'Old printer', 'moved to file', 'a@x.org,b@x.org', 3, 1000)");
        // The description file is found by id under the root's archive/arcDescription folder, in
        // the range folder 90001_91000 that contains 90510, and is named after the id with .html.
        File folder = new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + "90001_91000");
        // mkdirs creates any missing parent folders and returns false without error if they
        // already exist.
        folder.mkdirs();
        File description = new File(folder, "90510.html");
        // The content has a newline before the closing tag, and the description the test expects
        // has it removed.
        Files.writeString(description.toPath(), "<p>Paper jam\n</p>");
        // and a mail of it, in a file of its own
        MailServerOnLoopback.update("INSERT INTO Arc_Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (90511, 90510)");
        // The mail of notification 90511 goes under arcNotification in the same range folder and
        // is named after the notification id.
        File mails = new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification" + File.separator + "90001_91000");
        mails.mkdirs();
        File mail = new File(mails, "90511.html");
        Files.writeString(mail.toPath(), "<p>Reply</p>");

        Response read = TestServer.api("administrator", "GET", "archive_requests/90510", null);
        JSONObject request = read.json().getJSONObject("archive_request");
        // The description comes from the file, with its newline removed, not from the row's
        // DESCRIPTION text.
        assertEquals("<p>Paper jam</p>", request.getString("description"), read.body);
        // EMAIL_CC is returned split into a JSON array in its stored order; comparing the string
        // forms checks order and content together.
        assertEquals(new JSONArray().put("a@x.org").put("b@x.org").toString(), request.getJSONArray("email_ids_to_notify").toString());

        // Deleting the request must remove both files and the Arc_WorkOrder row, each checked in
        // turn below.
        Response deleted = TestServer.api("administrator", "DELETE", "archive_requests/90510", null);
        assertEquals(200, deleted.status, deleted.body);
        assertFalse(description.exists());
        assertFalse(mail.exists());
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Arc_WorkOrder WHERE WORKORDERID = ?", 90510L));
    }
}
