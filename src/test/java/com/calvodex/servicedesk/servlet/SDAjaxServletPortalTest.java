/*
 * Exercises the servlet's portal and home-page actions end to end through TestServer, partly by
 * editing the database and the server home's folders directly. Images and portal pages are written
 * under the folder that serverHome resolves, and each test deletes its files in finally so reruns
 * start clean. Rows go in through MailServerOnLoopback, and its update returns the generated key
 * for use in later inserts. Access is checked by calling the same action as the administrator and
 * as guest and comparing status codes or bodies.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletPortalTest {

    /**
     * Pairs the varargs as name, value into a map. An odd count throws on the last name, and a
     * repeated name keeps only its last value; ajax fixes the path to the servlet.
     */
    private static Response call(String login, String method, String path, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, path, map);
    }

    private static Response ajax(String login, String method, String... params) throws Exception {
        return call(login, method, "/servlet/SDAjaxServlet", params);
    }

    // The server home, the parent of the working folder (bin), as where the product is installed.
    private static Path serverHome() {
        return Paths.get(SDDataManager.getInstance().getRootDir());
    }

    @Test
    void technicianHomeIsThePublishedLayout() throws Exception {
        // The published layout adds one new external URL widget, w89004, with its size and
        // placement in diminfo and its address and title in urlinfo.
        String config = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{\"w89004\":[0,0,2,2]},\"DefaultWidgets\":{}},"
                + "\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{\"w89004\":{\"type\":\"URL\",\"url\":\"https://intranet.example/89004\",\"title\":\"Canteen\"}},"
                + "\"RemovedExtUrlInfo\":[]},\"properties\":{}}";
        // Publishing goes through HomePage.do rather than the servlet, so the servlet only has to
        // serve back what was stored.
        assertEquals(200, call("administrator", "POST", "/HomePage.do", "action", "publishDraft", "new_config", config).status);
        Response home = ajax("administrator", "GET", "action", "getTechHomeJson");
        assertTrue(home.json().getJSONObject("urlinfo").toString().contains("https://intranet.example/89004"), home.body);
        // A guest gets an empty body rather than an error status, so the comparison is on the
        // trimmed text.
        assertEquals("", ajax("guest", "GET", "action", "getTechHomeJson").body.trim());
    }

    @Test
    void announcementIsMarkedAsRead() throws Exception {
        // The returned port is discarded; the call is made only for its side effect before the
        // direct inserts.
        TestServer.port();
        // The generated key of the notification row becomes the DYNAMICNOTIFICATIONID of the user
        // mapping below.
        long notificationId = MailServerOnLoopback.update("INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TIME, NOTIFY_TYPE, OWNERID) VALUES ('Announcement', 89005, ?, 'Announcement', 2)", System.currentTimeMillis());
        MailServerOnLoopback.update("INSERT INTO UserNotifications (USERID, DYNAMICNOTIFICATIONID) VALUES (2, ?)", notificationId);
        ajax("administrator", "POST", "action", "mark_announcement_as_read", "dynamicNotifId", String.valueOf(notificationId));
        // Counts every mapping row of the notification, not only user 2's, so the single row
        // inserted must have been removed.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ?", notificationId));
    }

    @Test
    void portalImageIsListedAndRemovedUnlessADashboardUsesIt() throws Exception {
        Path images = serverHome().resolve("custom/widgets/SSP/images");
        Files.createDirectories(images);
        Path free = Files.write(images.resolve("free89006.png"), new byte[] {1});
        Path used = Files.write(images.resolve("used89006.png"), new byte[] {1});
        // A dashboard whose STRUCTURE names used89006.png as its background is what must make that
        // image count as in use.
        MailServerOnLoopback.update("INSERT INTO CreatorDashboard (STRUCTURE) VALUES ('{\"background\":\"used89006.png\"}')");
        try {
            String list = ajax("administrator", "GET", "action", "GetSSPImagesList").json().getJSONArray("ssp_images").toString();
            assertTrue(list.contains("free89006.png") && list.contains("used89006.png"), list);

            // free89006.png is named in no dashboard, so its removal reports success and the file
            // disappears from disk.
            Response removed = ajax("administrator", "POST", "action", "RemoveSSPImage", "imageName", "free89006.png");
            assertTrue(removed.json().getBoolean("success"), removed.body);
            assertFalse(Files.exists(free));

            // The refusal is reported by a failure key in the JSON, and the file stays in place.
            Response refused = ajax("administrator", "POST", "action", "RemoveSSPImage", "imageName", "used89006.png");
            assertTrue(refused.json().has("failure"), refused.body);
            assertTrue(Files.exists(used));
        } finally {
            // Both files are deleted here because a failed assertion can leave either one behind;
            // the dashboard row is not removed.
            Files.deleteIfExists(free);
            Files.deleteIfExists(used);
        }
    }

    @Test
    void portalDraftIsPublishedByTheOrganisationAdminOnly() throws Exception {
        Path esm = serverHome().resolve("custom/esm");
        try {
            // A guest is redirected with 302, and no draft file may appear on disk.
            assertEquals(302, ajax("guest", "POST", "action", "portalCustomization", "data", "<div>draft 89007</div>", "portalType", "draft").status);
            assertFalse(Files.exists(esm.resolve("portalDraft.html")));
            assertEquals(200, ajax("administrator", "POST", "action", "portalCustomization", "data", "<div>draft 89007</div>", "portalType", "draft").status);
            assertEquals("<div>draft 89007</div>", new String(Files.readAllBytes(esm.resolve("portalDraft.html")), StandardCharsets.UTF_8).trim());
            // Publishing must both delete the draft file and write the published one, which the
            // next two assertions check in that order.
            ajax("administrator", "POST", "action", "portalCustomization", "data", "<div>published 89007</div>", "portalType", "publish");
            assertFalse(Files.exists(esm.resolve("portalDraft.html")));
            assertEquals("<div>published 89007</div>", new String(Files.readAllBytes(esm.resolve("portalPublish.html")), StandardCharsets.UTF_8).trim());
        } finally {
            // Cleanup ignores files that were never written, since an early failure can stop the
            // test before either exists.
            Files.deleteIfExists(esm.resolve("portalDraft.html"));
            Files.deleteIfExists(esm.resolve("portalPublish.html"));
        }
    }
}
