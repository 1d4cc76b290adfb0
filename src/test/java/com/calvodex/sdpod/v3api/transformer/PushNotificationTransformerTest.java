/*
 * Reads push notifications through the API and checks what the transformer puts in them: the link
 * a task notice carries, and the description text of announcement and mail-fetching notices. Each
 * test makes its notice a different way. The first inserts a row with SQL, the second adds an
 * announcement over the API, and the third calls the mail module's tech-space notifier. Each test
 * then fetches or filters push_notifications to find its notice.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PushNotificationTransformerTest {

    @Test
    void taskNoticeLinksToTheTask() throws Exception {
        // A request and a task under it, both created over the API, give a real task id for the
        // notice.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Task notice"))).json().getJSONObject("request").getLong("id");
        long taskId = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Swap the toner")))
                .json().getJSONObject("task").getLong("id");
        // The notice row is inserted directly with the fixed id 92002, module Task, and the task's
        // id as MODULEID, so the GET below can address it by that id.
        MailServerOnLoopback.update("INSERT INTO DynamicNotifications (DYNAMICNOTIFICATIONID, MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME, OWNERID) VALUES (?, 'Task', ?, 'task_assigned', ?, 2)",
                92002L, taskId, System.currentTimeMillis());
        Response read = TestServer.api("administrator", "GET", "push_notifications/92002", null);
        JSONObject notice = read.json().getJSONObject("push_notification");
        // endsWith checks only that base_url ends in /tasks/ followed by the task id, leaving the
        // part before it unchecked.
        assertEquals(true, notice.getString("base_url").endsWith("/tasks/" + taskId), read.body);
    }

    // The notice an announcement leaves in the technicians' feed is listed with the text of its type.
    @Test
    void announcementNoticeIsListed() throws Exception {
        // A public announcement that started a second ago, built the same way as in the
        // announcement listener tests.
        JSONObject announcement = new JSONObject().put("title", "Lift out of service 92003").put("content", "<p>Use the stairs</p>").put("is_public", true)
                .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() - 1000)));
        long id = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).json().getJSONObject("announcement").getLong("id");
        // Two criteria, module ANNOUNCEMENT and module_id equal to the new id, narrow the list to
        // the notices of this one announcement.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "module").put("condition", "is").put("value", "ANNOUNCEMENT"))
                .put(new JSONObject().put("field", "module_id").put("condition", "is").put("value", id));
        Response listed = TestServer.api("administrator", "GET", "push_notifications", new JSONObject().put("list_info", new JSONObject().put("search_criteria", criteria)));
        assertEquals(200, listed.status, listed.body);
        JSONObject notice = listed.json().getJSONArray("push_notifications").getJSONObject(0);
        assertEquals("A new announcement was published.", notice.getString("description"), listed.body);
    }

    // The notice mail fetching leaves when it cannot reach the mail server is listed with the text of its type, in its portal.
    @Test
    void mailFetchingNoticeIsListed() throws Exception {
        TestServer.port();
        // Raises the mail-fetching notice by its key. The list below filters only on module
        // MAIL_FETCHING and reads the first match.
        MailAPI.getInstance().notifyTechSpace("mailfetching-connectivity-issue");
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "module").put("condition", "is").put("value", "MAIL_FETCHING"));
        Response listed = TestServer.api("administrator", "GET", "push_notifications", new JSONObject().put("list_info", new JSONObject().put("search_criteria", criteria)));
        assertEquals(200, listed.status, listed.body);
        JSONObject notice = listed.json().getJSONArray("push_notifications").getJSONObject(0);
        assertEquals("Mails are not being fetched: the mail server could not be reached.", notice.getString("description"), listed.body);
        // The notice carries no base_url, but it does carry portal_id.
        assertEquals(false, notice.has("base_url"), listed.body);
        assertEquals(true, notice.has("portal_id"), listed.body);
    }
}
