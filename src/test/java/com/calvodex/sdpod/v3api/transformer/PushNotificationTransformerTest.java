package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PushNotificationTransformerTest {

    @Test
    void purchaseRequestNoticeShowsItsDisplayId() throws Exception {
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO DynamicNotifications (DYNAMICNOTIFICATIONID, MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME, OWNERID, DESCRIPTION) VALUES (?, 'PurchaseRequest', ?, 'PR_Approved', ?, 2, 'common.approved')",
                92001L, 92005L, System.currentTimeMillis());
        Response read = TestServer.api("administrator", "GET", "push_notifications/92001", null);
        JSONObject notice = read.json().getJSONObject("push_notification");
        assertEquals("Approved ##PurchaseRequest-92005##", notice.getString("description"), read.body);
        assertEquals(false, notice.has("base_url"), read.body);
        assertEquals(true, notice.has("portal_id"), read.body);
    }

    @Test
    void taskNoticeLinksToTheTask() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Task notice"))).json().getJSONObject("request").getLong("id");
        long taskId = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Swap the toner")))
                .json().getJSONObject("task").getLong("id");
        MailServerOnLoopback.update("INSERT INTO DynamicNotifications (DYNAMICNOTIFICATIONID, MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME, OWNERID, DESCRIPTION) VALUES (?, 'Task', ?, 'task_assigned', ?, 2, 'common.approved')",
                92002L, taskId, System.currentTimeMillis());
        Response read = TestServer.api("administrator", "GET", "push_notifications/92002", null);
        JSONObject notice = read.json().getJSONObject("push_notification");
        assertEquals("Approved ##Task-" + taskId + "##", notice.getString("description"), read.body);
        assertEquals(true, notice.getString("base_url").endsWith("/tasks/" + taskId), read.body);
    }
}
