/*
 * Tests the self-service portal action over HTTP: saving, removing and publishing a dashboard
 * draft, the header preference, and HTML snippet widgets. The widget tests also cover how removal
 * treats a widget still placed on a dashboard and how a retired help desk blocks saving. Every
 * call goes through a helper that turns alternating name and value arguments into request
 * parameters. Results are checked in the response body and, where the action writes to the
 * database, by reading tables directly. Tests that seed or change rows with SQL first put shared
 * state back in finally where later tests depend on it.
 */
package com.adventnet.servicedesk.home.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SelfServiceActionTest {

    /**
     * A layout config whose only new external widget, dummy1, is a URL widget; the draft tests
     * look for its URL in the dashboard to tell draft content from published content.
     */
    private static final String CONFIG = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{\"dummy1\":[0,0,2,2]},\"DefaultWidgets\":{}},"
            + "\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{\"dummy1\":{\"type\":\"URL\",\"url\":\"https://intranet.example/draft\",\"title\":\"Draft news\"}},"
            + "\"RemovedExtUrlInfo\":[]},\"properties\":{}}";

    private static Response selfService(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/SelfService.do", map);
    }

    /**
     * Reads the stored URLINFO JSON of one widget; if no row matches, rs.next() is false and
     * getString throws, which fails the test.
     */
    private static JSONObject urlInfo(long widgetId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT URLINFO FROM ExternalWidgetDetail WHERE EXTWIDGETID = ?")) {
            ps.setLong(1, widgetId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return new JSONObject(rs.getString(1));
            }
        }
    }

    @Test
    void saveDraftNeedsPost() throws Exception {
        // The same save sent as a GET is refused with 400 and the not-authorised message.
        Response res = selfService("administrator", "GET", "action", "saveDraft", "new_config", CONFIG);
        assertEquals(400, res.status);
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    @Test
    void draftIsShownUntilRemoved() throws Exception {
        Response saved = selfService("administrator", "POST", "action", "saveDraft", "new_config", CONFIG);
        // The draft is now what getDashboard serves, flagged isFromDraft, until removeDraft drops
        // it and the published layout, without the draft URL, returns.
        assertEquals(200, saved.status, saved.body);
        Response draft = selfService("administrator", "GET", "action", "getDashboard");
        assertTrue(draft.body.contains("<dt>isFromDraft</dt><dd>true</dd>"), draft.body);
        assertTrue(draft.body.contains("https://intranet.example/draft"), draft.body);

        Response removed = selfService("administrator", "POST", "action", "removeDraft");
        assertEquals(200, removed.status, removed.body);
        Response published = selfService("administrator", "GET", "action", "getDashboard");
        assertTrue(published.body.contains("<dt>isFromDraft</dt><dd>false</dd>"), published.body);
        assertTrue(!published.body.contains("https://intranet.example/draft"), published.body);
    }

    @Test
    void headerPreferenceIsSaved() throws Exception {
        // The action echoes the preference back as JSON and stores it as the
        // ZC_PAGE_HEADER_ENABLED value under HOMEPAGE_CONFIG.
        Response res = selfService("administrator", "POST", "action", "saveHeaderPreferenceZC", "needHeader", "true");
        assertEquals("{\"needHeader\":\"true\"}", res.body.trim());
        assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_PAGE_HEADER_ENABLED", "HOMEPAGE_CONFIG"));
    }

    @Test
    void removingWidgetNeedsItsId() throws Exception {
        // Without an id parameter the removal fails with 500 and names the missing widget ID.
        Response res = selfService("administrator", "POST", "action", "removeHTMlWidgetContent");
        assertEquals(500, res.status);
        assertTrue(res.body.contains("widget ID is null"), res.body);
    }
    @Test
    void widgetInUseOnADashboardIsKept() throws Exception {
        TestServer.port();
        // The new widget id is one past the current maximum, or 1 on an empty table, so the insert
        // needs no sequence; it is then read back as the largest snippet-view id.
        MailServerOnLoopback.update("INSERT INTO ExternalWidgetDetail (EXTWIDGETID, USERID, VIEWNAME, URLINFO) SELECT COALESCE(MAX(EXTWIDGETID), 0) + 1, 2, 'ssp_html_snippet', '{}' FROM ExternalWidgetDetail");
        long widgetId = MailServerOnLoopback.count("SELECT MAX(EXTWIDGETID) FROM ExternalWidgetDetail WHERE VIEWNAME = ?", "ssp_html_snippet");
        // A Portal dashboard whose structure names the widget id, which is what makes the widget
        // count as in use.
        MailServerOnLoopback.update("INSERT INTO CreatorDashboard (ID, PAGENAME, STRUCTURE) SELECT COALESCE(MAX(ID), 0) + 1, 'Portal', ? FROM CreatorDashboard", "{widgetsId=\"" + widgetId + "\"}");

        // With verifyIsUsed, a widget that a dashboard names is kept and isDeleted is false; the
        // second call, without that flag, deletes the row anyway.
        Response kept = selfService("administrator", "POST", "action", "removeHTMlWidgetContent", "id", String.valueOf(widgetId), "verifyIsUsed", "true");
        assertEquals("{\"isDeleted\":false}", kept.body.trim());
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ExternalWidgetDetail WHERE EXTWIDGETID = ?", widgetId));

        Response removed = selfService("administrator", "POST", "action", "removeHTMlWidgetContent", "id", String.valueOf(widgetId));
        assertTrue(removed.body.contains("\"isDeleted\":true"), removed.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM ExternalWidgetDetail WHERE EXTWIDGETID = ?", widgetId));
    }

    @Test
    void publishedLayoutIsShownAndTheDraftDropped() throws Exception {
        String config = CONFIG.replace("https://intranet.example/draft", "https://intranet.example/published88905");
        selfService("administrator", "POST", "action", "saveDraft", "new_config", config);
        // Publishing answers with the mapping of external widget ids, and the dashboard then shows
        // the published URL with isFromDraft false.
        Response published = selfService("administrator", "POST", "action", "publishDraft", "new_config", config);
        assertEquals(200, published.status, published.body);
        assertTrue(published.body.contains("\"externalWidgetsIDMapping\""), published.body);
        Response shown = selfService("administrator", "GET", "action", "getDashboard");
        assertTrue(shown.body.contains("<dt>isFromDraft</dt><dd>false</dd>"), shown.body);
        assertTrue(shown.body.contains("https://intranet.example/published88905"), shown.body);
    }

    // A saved snippet is an "Attach" widget of the snippet view; only published "Attach" widgets are listed.
    @Test
    void htmlWidgetIsSavedReplacedAndOnlyPublishedOnesListed() throws Exception {
        Response saved = selfService("administrator", "POST", "action", "saveHTMlWidgetContent", "html_content", "<b>Canteen menu 88907</b>");
        // The save answers with the new widget's id, and its URLINFO names an .html file.
        long widgetId = new JSONObject(saved.body).getLong("widgetId");
        String first = urlInfo(widgetId).getString("filename");
        assertTrue(first.endsWith(".html"), first);
        // A two-millisecond pause comes before the replacement, whose stored filename must differ
        // from the first one.
        Thread.sleep(2);
        Response replaced = selfService("administrator", "POST", "action", "saveHTMlWidgetContent", "html_content", "<b>New menu</b>", "id", String.valueOf(widgetId));
        assertEquals(200, replaced.status, replaced.body);
        String second = urlInfo(widgetId).getString("filename");
        assertTrue(second.endsWith(".html") && !second.equals(first), second);

        // the builder registers an uploaded file under a one-time id before the widget entry names it
        SelfServiceUtil.fileWidgetAccessIds.put("upload-88907", new JSONObject().put("filePath", "/custom/widgets/SSP/menu88907.html").put("userId", "2"));
        // The entry refers to the upload only by its one-time id; the listed widget then carries
        // the registered file's name.
        Response entry = selfService("administrator", "POST", "action", "externalWidgetEntryZC", "dummyId", "upload-88907", "title", "Menu 88907");
        long publishedId = new JSONObject(entry.body).getLong("widgetId");
        JSONObject all = new JSONObject(selfService("administrator", "GET", "action", "getAllwidgets").body);
        assertEquals("menu88907.html", all.getJSONObject(String.valueOf(publishedId)).getString("filename"));
        // The snippet saved earlier is absent from getAllwidgets, while the published entry is
        // listed.
        assertTrue(!all.has(String.valueOf(widgetId)), all.toString());
    }

    @Test
    void retiredHelpdeskSavesNoWidget() throws Exception {
        TestServer.port();
        // Setting help desk 1 to status 2 makes the save fail with DB_OPERATIONS_NOT_ALLOWED;
        // finally sets it back to 1 so later tests can write.
        MailServerOnLoopback.update("UPDATE HelpDeskDetails SET STATUSID = 2 WHERE ID = 1");
        try {
            Response res = selfService("administrator", "POST", "action", "saveHTMlWidgetContent", "html_content", "<b>Closed</b>");
            assertEquals(500, res.status, res.body);
            assertTrue(res.body.contains("DB_OPERATIONS_NOT_ALLOWED"), res.body);
        } finally {
            MailServerOnLoopback.update("UPDATE HelpDeskDetails SET STATUSID = 1 WHERE ID = 1");
        }
    }
}
