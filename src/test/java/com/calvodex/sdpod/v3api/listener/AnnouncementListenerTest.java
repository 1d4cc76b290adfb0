/*
 * Checks, through the announcements API, which new announcements reach a requester's open page as
 * live messages, and that an announcement keeps its type. Each live-message test opens the test
 * server, registers a page session for user 3, drains waiting messages with pushed(), adds
 * announcements as the administrator through add or announce, and then compares the pushed()
 * counts. The session is removed in finally. Every announcement built here starts one second
 * before it is sent.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AnnouncementListenerTest {

    // How many live messages were waiting; they are cleared.
    private static int pushed() {
        // Because it both counts and clears, each assertion sees only the messages raised since
        // the previous call.
        return NotificationServlet.removeExpiredMessages(-60000L);
    }

    // An announcement from a second ago, to all or to none of the requesters.
    private static JSONObject announcement(String title, boolean isPublic) {
        // from_date is sent as an object holding epoch milliseconds as a string, now minus 1000.
        // has_user_group false means no user_groups list is sent.
        return new JSONObject().put("title", title).put("content", "<p>" + title + "</p>").put("is_public", isPublic)
                .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() - 1000)));
    }

    private static Response add(JSONObject announcement) throws Exception {
        // Posts as the administrator with the body wrapped under the announcement key. Any status
        // other than 201 fails with the response body as the message, so callers can read the
        // created record from the returned response.
        Response added = TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement));
        assertEquals(201, added.status, added.body);
        return added;
    }

    private static void announce(String title, boolean isPublic) throws Exception {
        Response added = add(announcement(title, isPublic));
        // Also checks that the stored title comes back unchanged in the response.
        assertEquals(title, added.json().getJSONObject("announcement").getString("title"), added.body);
    }

    @Test
    void publicAnnouncementIsPushedToTheLoggedInRequester() throws Exception {
        TestServer.port();
        // Registers user 3 with session guest-session on page home. The removePageUser call in
        // finally takes the same values in a different order.
        NotificationUtil.getInstance().registerNewPageUser("1", "home", "3", "guest-session");
        try {
            // Drains messages left by earlier work, so the next count covers only the first
            // announcement.
            pushed();
            announce("Mail server down tonight", false);
            // A non-public announcement yields no message for the registered requester.
            assertEquals(0, pushed());
            announce("Office closed on Friday", true);
            // A public one yields exactly one.
            assertEquals(1, pushed());
            // one added without its start starts now
            JSONObject undated = announcement("Lift fixed", true);
            undated.remove("from_date");
            add(undated);
            assertEquals(1, pushed());
            // and one whose start is given as a plain value
            add(announcement("Lift serviced", true).put("from_date", String.valueOf(System.currentTimeMillis() - 1000)));
            assertEquals(1, pushed());
        } finally {
            // Runs even when an assertion fails, so the registered page user does not stay behind
            // for other tests.
            NotificationUtil.getInstance().removePageUser("3", "guest-session", "home", "1");
        }
    }

    // An announcement for a user group is pushed to the logged-in requester of the group.
    @Test
    void groupAnnouncementIsPushedToTheGroupsRequester() throws Exception {
        TestServer.port();
        // Creates group Floor 2 and makes user 3, the registered requester, its only member.
        long group = TestRows.add("UserGroupDefinition", "GROUPID", "NAME", "Floor 2");
        TestRows.addRow("UserGroupMembers", "GROUPID", group, "USERID", 3L);
        NotificationUtil.getInstance().registerNewPageUser("1", "home", "3", "guest-session");
        try {
            pushed();
            // has_user_group true, with user_groups listing the group by id, targets the group's
            // members.
            add(announcement("Floor 2 lift", true).put("has_user_group", true).put("user_groups", new JSONArray().put(new JSONObject().put("id", group))));
            assertEquals(1, pushed());
        } finally {
            NotificationUtil.getInstance().removePageUser("3", "guest-session", "home", "1");
        }
    }

    // An announcement keeps its type, which is read back.
    @Test
    void announcementKeepsItsType() throws Exception {
        TestServer.port();
        long type = TestRows.add("AnnouncementType", "ANNOUNCEMENTTYPEID", "NAME", "Planned outage");
        // Only the type's id is sent. Reading back must return the type with its name filled in,
        // which covers both the stored link and the name lookup.
        long id = add(announcement("Network work", false).put("announcement_type", new JSONObject().put("id", type))).json().getJSONObject("announcement").getLong("id");
        Response read = TestServer.api("administrator", "GET", "announcements/" + id, null);
        assertEquals("Planned outage", read.json().getJSONObject("announcement").getJSONObject("announcement_type").getString("name"), read.body);
    }
}
