/*
 * Checks that announcements added or edited through the REST API produce a mail job. The test
 * waits until exactly one mail with the expected subject reaches the expected address on the
 * loopback mail server. The add test names its address on the add. The edit test names its address
 * only on the edit, so the second mail can come only from the edit's values.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MailNotificationJobExecutorTest {

    @Test
    void announcementIsMailedToItsAddressesByTheJob() throws Exception {
        // The mail server is started before the API call, so the job's mail is captured.
        MailServerOnLoopback.start();
        // AnnouncementListener queues the mail job with the bean, email_ids and all.
        JSONObject announcement = new JSONObject().put("title", "Canteen closed 97006").put("content", "<p>Bring lunch.</p>").put("is_public", false)
                .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 86400000L)))
                .put("email_ids", new JSONArray().put("staff@localhost"));
        // The from_date value is set 86400000 ms (24 hours) ahead.
        Response added = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
        assertEquals(201, added.status, added.body);
        // JobWait.mail fails unless exactly one mail with this subject reaches this address.
        JobWait.mail("staff@localhost", "Canteen closed 97006");
    }

    @Test
    void editedAnnouncementIsMailedToTheAddressesOfTheEdit() throws Exception {
        MailServerOnLoopback.start();
        // This add carries no email_ids, so the only address in play comes from the edit below.
        JSONObject announcement = new JSONObject().put("title", "Lift service 98004").put("content", "<p>Use the stairs.</p>").put("is_public", false)
                .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 86400000L)));
        Response added = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("announcement").getLong("id");
        // Both the title and the recipients change here. The subject awaited below is the edited
        // title, so the mail must be built from the edit.
        JSONObject edit = new JSONObject().put("title", "Lift service 98004 moved").put("email_ids", new JSONArray().put("porters98@localhost"));
        Response edited = TestServer.api("administrator", "PUT", "announcements/" + id, new JSONObject().put("announcement", edit));
        assertEquals(200, edited.status, edited.body);
        JobWait.mail("porters98@localhost", "Lift service 98004 moved");
    }
}
