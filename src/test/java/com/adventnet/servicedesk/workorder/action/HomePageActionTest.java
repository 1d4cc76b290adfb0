/*
 * Drives /HomePage.do as the guest or the administrator and checks the rendered body for marker
 * text. Changes that show only in the database are checked by counting rows with
 * MailServerOnLoopback.count. The tests cover the home tab, starting a chat both refused and
 * accepted, publishing the technician home layout, listing announcements, and the redirect that an
 * extra role causes.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HomePageActionTest {

    /**
     * Pairs params into keys and values like the other helpers, and takes the HTTP method so that
     * a test can either GET or POST.
     */
    private static Response home(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/HomePage.do", map);
    }

    @Test
    void homePageShowsHomeTab() throws Exception {
        Response res = home("guest", "GET");
        assertEquals(200, res.status);
        assertTrue(res.body.contains("<p>Home</p>"), res.body);
    }

    @Test
    void technicianCannotStartRequesterChat() throws Exception {
        Response res = home("administrator", "POST", "action", "start_chat", "content", "hello");
        assertTrue(res.body.contains("<dt>chat_error</dt><dd>Operation autherror</dd>"), res.body);
    }

    @Test
    void onlyAdminPublishesTechnicianHome() throws Exception {
        // A draft holding one new external widget, dummy1, with dimensions [0,0,2,2] and a URL
        // link titled News.
        String config = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{\"dummy1\":[0,0,2,2]},\"DefaultWidgets\":{}},"
                + "\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{\"dummy1\":{\"type\":\"URL\",\"url\":\"https://intranet.example/news\",\"title\":\"News\"}},"
                + "\"RemovedExtUrlInfo\":[]},\"properties\":{}}";
        // The count is taken first so the test can show that the refused publish changes nothing.
        long before = MailServerOnLoopback.count("SELECT COUNT(*) FROM WidgetDimensionDetail WHERE VIEWNAME = ?", "tech_published");
        Response denied = home("guest", "POST", "action", "publishDraft", "new_config", config);
        assertEquals("", denied.body.trim());
        assertEquals(before, MailServerOnLoopback.count("SELECT COUNT(*) FROM WidgetDimensionDetail WHERE VIEWNAME = ?", "tech_published"));
        Response res = home("administrator", "POST", "action", "publishDraft", "new_config", config);
        assertEquals(200, res.status, res.body);
        assertTrue(res.body.contains("dummy1"), res.body);
        // After the administrator's publish, one tech_published row is present.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WidgetDimensionDetail WHERE VIEWNAME = ?", "tech_published"));
    }
    @Test
    void requesterStartsAChatAboutHisRequest() throws Exception {
        // The administrator raises the request for requester 3, and the guest then starts a chat
        // on it. An empty chat_error means none occurred.
        JSONObject request = new JSONObject().put("subject", "Chat about VPN").put("requester", new JSONObject().put("id", 3));
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        Response res = home("guest", "POST", "action", "start_chat", "request_id", String.valueOf(id));
        assertTrue(res.body.contains("<dt>chat_error</dt><dd></dd>"), res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ChatRequestMap WHERE REQUESTID = ?", id));
    }

    @Test
    void requesterHomeListsOnlyPublicAnnouncements() throws Exception {
        // One public and one private announcement share the number 51207, so the checks match only
        // this test's titles.
        for (boolean isPublic : new boolean[] { true, false }) {
            JSONObject announcement = new JSONObject().put("title", (isPublic ? "Canteen open " : "Server move ") + "51207").put("content", "x").put("is_public", isPublic);
            assertEquals(201, TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).status);
        }
        Response res = home("guest", "GET");
        assertTrue(res.body.contains("<li>Canteen open 51207</li>"), res.body);
        assertFalse(res.body.contains("Server move 51207"), res.body);
    }

    @Test
    void salesRepIsSentToTheRequestList() throws Exception {
        TestServer.port();
        // Role 4 is given to account 2 for this one call, and the finally block deletes the row so
        // later tests do not see it.
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 4)");
        try {
            Response res = home("guest", "GET");
            assertEquals(302, res.status, res.body);
        } finally {
            MailServerOnLoopback.update("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 2 AND ROLE_ID = 4");
        }
    }
}
