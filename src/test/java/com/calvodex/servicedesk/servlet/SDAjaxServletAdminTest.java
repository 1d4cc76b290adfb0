/*
 * Drives admin actions of the AJAX servlet as the administrator and checks what each stores. These
 * are notification and survey texts, approval preview sections, catalog sort order, the cancelled
 * status, the language list and a check-box limit. Results are read back from global config,
 * NotificationFactory or the database as well as from the servlet's reply. Tests that change
 * shared settings put them back in finally blocks.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletAdminTest {

    /**
     * Pairs name and value arguments into a form map; a repeated name keeps its last value, and an
     * odd count fails on params[i + 1].
     */
    private static Response ajax(String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call("administrator", method, "/servlet/SDAjaxServlet", map);
    }

    @Test
    void notificationTemplatesAreSaved() throws Exception {
        // The servlet answers with the text true on success; trim removes surrounding whitespace
        // before the comparison.
        assertEquals("true", ajax("POST", "module", "admin", "action", "saveAutoSuggestToken", "tokenValue", "Solutions for 89010").body.trim());
        // The saved token is read back through global config, unchanged.
        assertEquals("Solutions for 89010", GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken", "ShowSuggestionsToRequesters"));

        // The current subject and content are kept first, so the finally block can put them back.
        String subject = NotificationFactory.getInstance().getSubjectConfiguration("ApprovalActionAcknowledgement");
        String content = NotificationFactory.getInstance().getContentConfiguration("ApprovalActionAcknowledgement");
        try {
            assertEquals("true", ajax("POST", "module", "admin", "action", "saveApprovalAcknowledgement", "notificationtype", "ApprovalActionAcknowledgement",
                    "subjectVal", "Your action on $RequestID 89010", "tokenValue", "We noted your answer.").body.trim());
            assertEquals("Your action on $RequestID 89010", NotificationFactory.getInstance().getSubjectConfiguration("ApprovalActionAcknowledgement"));
            assertEquals("We noted your answer.", NotificationFactory.getInstance().getContentConfiguration("ApprovalActionAcknowledgement"));
        } finally {
            // the acknowledgements of other tests go out with the template they find
            if (subject == null) {
                MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NAME = 'ApprovalActionAcknowledgement'");
            } else {
                NotificationFactory.getInstance().updateNotificationContent("ApprovalActionAcknowledgement", subject, content);
            }
        }

        // The survey link is kept without its scheme, and read back as it is kept.
        assertEquals("true", ajax("POST", "module", "admin", "action", "saveRequestCloseNotification", "tokenValue", "Rate us: http://survey.example/89010").body.trim());
        // Read back with GET, the stored text gives the link as survey.example/89010.
        assertEquals("Rate us: survey.example/89010", ajax("GET", "action", "getSurveyContent").body.trim());
    }

    @Test
    void approvalPreviewTakesOnlyItsSections() throws Exception {
        // History is a print preview section, not an approval preview one.
        assertEquals("false", ajax("POST", "module", "admin", "action", "saveApprovalPreviewSettings", "selectedSections", "request_details,history").body.trim());
        // The rejected save stores nothing. This one, using only approval preview sections, is
        // stored exactly as given.
        assertEquals("true", ajax("POST", "module", "admin", "action", "saveApprovalPreviewSettings", "selectedSections", "request_details,cost_details").body.trim());
        assertEquals("request_details,cost_details", GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_VIEW", "ApprovalPreview"));
    }

    @Test
    void catalogOrderIsStoredAndListsFollowIt() throws Exception {
        // The returned values are used as the new rows' IDs; both templates are catalog templates
        // under the new category.
        long category = MailServerOnLoopback.update("INSERT INTO ServiceDefinition (NAME) VALUES ('Facilities 89011')");
        long first = MailServerOnLoopback.update("INSERT INTO RequestTemplate_List (TEMPLATENAME, PARENT_SERVICE, IS_CATALOG_TEMPLATE) VALUES ('Desk move 89011', ?, TRUE)", category);
        long second = MailServerOnLoopback.update("INSERT INTO RequestTemplate_List (TEMPLATENAME, PARENT_SERVICE, IS_CATALOG_TEMPLATE) VALUES ('Aircon 89011', ?, TRUE)", category);
        try {
            // Sort orders are sent as JSON text mapping IDs, written as strings, to positions: the
            // category to 4, the first template to 1 and the second to 2.
            Response ordered = ajax("POST", "action", "organize_request_catalog", "categorySortOrder", new JSONObject().put(String.valueOf(category), 4).toString(),
                    "templateSortOrder", new JSONObject().put(String.valueOf(first), 1).put(String.valueOf(second), 2).toString(), "serviceCategoryId", String.valueOf(category));
            assertEquals("success", ordered.json().getString("status"), ordered.body);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ServiceDefinition WHERE SORT_INDEX = 4 AND SERVICEID = ?", category));
            // count returns the single value selected, here SORT_INDEX itself, which must be 2.
            assertEquals(2, MailServerOnLoopback.count("SELECT SORT_INDEX FROM RequestTemplate_List WHERE TEMPLATEID = ?", second));

            // With the order set, templates are listed by it.
            JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("search_criteria",
                    new JSONObject().put("field", "service_category.id").put("condition", "is").put("value", category)));
            // The v3 list is filtered to the new category with room for 100 rows, so the order
            // checked is that of its two templates.
            Response list = TestServer.api("administrator", "GET", "request_templates", listInfo);
            assertEquals(200, list.status, list.body);
            assertEquals("Desk move 89011", list.json().getJSONArray("request_templates").getJSONObject(0).getString("name"), list.body);
            assertEquals("Aircon 89011", list.json().getJSONArray("request_templates").getJSONObject(1).getString("name"), list.body);
        } finally {
            // Clears the stored order even when an assertion fails.
            ServiceCatalogUtil.getInstance().resetReorderData();
        }
    }

    // Without a "Cancelled" status an existing closed-kind status is made it; a pending one may not be.
    @Test
    void existingStatusIsSetUpAsCancelled() throws Exception {
        long pending = MailServerOnLoopback.update("INSERT INTO StatusDefinition (STATUSNAME, INTERNALNAME, ISPENDING) VALUES ('Waiting 89012', 'Waiting 89012', TRUE)");
        long withdrawn = MailServerOnLoopback.update("INSERT INTO StatusDefinition (STATUSNAME, INTERNALNAME, ISPENDING) VALUES ('Withdrawn 89012', 'Withdrawn 89012', FALSE)");
        // Marking the existing Cancelled status deleted leaves none, which this setup needs.
        // finally undoes that first, then removes the two inserted statuses.
        MailServerOnLoopback.update("UPDATE StatusDefinition SET ISDELETED = TRUE WHERE STATUSNAME = 'Cancelled'");
        try {
            // The pending status is refused with false.
            assertEquals("false", ajax("POST", "action", "setRequestCancelStatus", "useExistingStatusid", String.valueOf(pending)).body.trim());
            assertEquals("true", ajax("POST", "action", "setRequestCancelStatus", "useExistingStatusid", String.valueOf(withdrawn)).body.trim());
            // The accepted status keeps its ID and takes Cancelled as its internal name.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM StatusDefinition WHERE INTERNALNAME = 'Cancelled' AND STATUSID = ?", withdrawn));
            // A global flag records that a cancel status is configured.
            assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("CancelStatusConfigured", "RequestFeatures"));
        } finally {
            MailServerOnLoopback.update("UPDATE StatusDefinition SET ISDELETED = FALSE WHERE STATUSNAME = 'Cancelled'");
            MailServerOnLoopback.update("DELETE FROM StatusDefinition WHERE STATUSID = ?", withdrawn);
            MailServerOnLoopback.update("DELETE FROM StatusDefinition WHERE STATUSID = ?", pending);
        }
    }

    @Test
    void languagesAndCheckBoxLimitAreGiven() throws Exception {
        // No localisation here: English alone.
        JSONObject languages = ajax("GET", "action", "getLanguages").json();
        // sortedKeys is compared as JSON text, so exactly one key, en_US, passes.
        assertEquals("[\"en_US\"]", languages.getJSONArray("sortedKeys").toString(), languages.toString());
        assertEquals("English", languages.getJSONObject("languageJson").getString("en_US"), languages.toString());

        // The limit is stored as the text 12 and comes back as the string maxLimit.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MAX_OPTIONS_SELECTED", "CheckBox_Resource_Question", "12");
        assertEquals("12", ajax("GET", "action", "getResCheckBoxLimit").json().getString("maxLimit"));
    }
}
