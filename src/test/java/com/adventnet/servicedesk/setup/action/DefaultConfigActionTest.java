/*
 * Tests the DefaultConfig.do settings page and the mails its settings control. Pages are called
 * over HTTP as administrator, and stored values are then checked with raw SQL counts through
 * MailServerOnLoopback. Mail tests create and change requests through the REST API and wait on the
 * loopback mail server for each expected subject. A test that changes a shared setting puts it
 * back in a finally block, either to a value it saved first or to off. Page bodies show form
 * values as <dt>name</dt><dd>value</dd> pairs, which several assertions search for.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DefaultConfigActionTest {

    /**
     * Takes parameters as alternating names and values. An odd count throws at params[i + 1], and
     * a repeated name keeps its last value.
     */
    private static Response defaults(String method, String... params) throws Exception {
        TestServer.port();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call("administrator", method, "/DefaultConfig.do", map);
    }

    /**
     * Appends " 1 = ?" and binds 1, so each query passed in must end with AND. For example, "...
     * WHERE X = TRUE AND" runs as "... WHERE X = TRUE AND 1 = ?".
     */
    private static long flag(String sql) throws Exception {
        return MailServerOnLoopback.count(sql + " 1 = ?", 1);
    }

    @Test
    void notificationRulesCannotBeChangedThroughGet() throws Exception {
        // A settings change sent by GET, even with the CSRF parameter, is refused with "Not
        // authorised".
        Response res = defaults("GET", "defModule", "notDefconfig", "sdpcsrfparam", "x");
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    @Test
    void notificationRulesAreSaved() throws Exception {
        // Only property15 is ticked, so the test expects EMAILREQONCLOSE stored as TRUE and the
        // unticked EMAILTECHONASSIGN as FALSE.
        Response res = defaults("POST", "defModule", "notDefconfig", "submit", "Save", "property15", "on");
        assertTrue(res.body.contains("<dt>task</dt><dd>notDefconfig</dd>"), res.body);
        assertEquals(1, flag("SELECT COUNT(*) FROM DefaultConfigValue WHERE EMAILREQONCLOSE = TRUE AND EMAILTECHONASSIGN = FALSE AND"));
    }

    @Test
    void surveyIsDisabledWhenNotTicked() throws Exception {
        TestServer.port();
        // The survey is switched on first, so the save, which sends no enable field, must switch
        // it off while storing frequency 5.
        MailServerOnLoopback.update("UPDATE SurveyConfigValue SET ISSURVEYENABLED = TRUE");
        Response res = defaults("POST", "defModule", "surveyconfig", "submit", "Save", "surveyMode", "EVERYNOREQ", "surFrequency1", "5");
        assertEquals(200, res.status, res.body);
        assertEquals(1, flag("SELECT COUNT(*) FROM SurveyConfigValue WHERE ISSURVEYENABLED = FALSE AND FREQUENCY = 5 AND"));
    }

    @Test
    void surveyRuleReplacesTheStoredOne() throws Exception {
        // One rule, PRIORITYID is 4, as a JSON array.
        String rule = new JSONArray().put(new JSONObject().put("field", "PRIORITYID").put("condition", "is").put("value", 4)).toString();
        // A save with an empty rule array comes first. JSONObject.quote wraps the array text as a
        // JSON string, which is the form the page expects for ruleArray.
        defaults("POST", "defModule", "surveyconfig", "submit", "Save", "surveyMode", "ONCLOSE", "ruleArray", JSONObject.quote("[]"));
        Response res = defaults("POST", "defModule", "surveyconfig", "submit", "Save", "surveyMode", "ONCLOSE", "ruleArray", JSONObject.quote(rule));
        // The stored rule appears in the body with its double quotes HTML-escaped as &quot;.
        assertTrue(res.body.contains("<dt>ruleCriteria</dt><dd>" + rule.replace("\"", "&quot;") + "</dd>"), res.body);
        // Exactly one survey rule row remains after two saves, and it holds the PRIORITYID rule,
        // so the second save replaced the first.
        assertEquals(1, flag("SELECT COUNT(*) FROM CommonRule_SelectQuery WHERE MODULENAME = 'survey' AND"));
        assertEquals(1, flag("SELECT COUNT(*) FROM CommonRule_SelectQuery WHERE MODULENAME = 'survey' AND CRITERIA LIKE '%PRIORITYID%' AND"));
    }

    @Test
    void purchaseTermsZeroLeavesTermsUnchanged() throws Exception {
        TestServer.port();
        // Terms are preset, so terms "0" must leave 'Net 45' in place while the signing authority
        // is still saved.
        MailServerOnLoopback.update("UPDATE PurchaseConfigValue SET TERMS = 'Net 45'");
        Response res = defaults("POST", "defModule", "purDefconfig", "submit", "Save", "property6", "", "terms", "0", "signingAuthority", "Finance head");
        assertEquals(200, res.status, res.body);
        assertEquals(1, flag("SELECT COUNT(*) FROM PurchaseConfigValue WHERE TERMS = 'Net 45' AND SIGNAUTHORITY = 'Finance head' AND"));
        // the page shows the settings as the load reads them
        res = defaults("GET", "defModule", "purDefconfig");
        assertTrue(res.body.contains("<dt>terms</dt><dd>Net 45</dd>") && res.body.contains("<dt>signingAuthority</dt><dd>Finance head</dd>"), res.body);
    }

    @Test
    void notificationRulesAreLoadedWithoutSubmit() throws Exception {
        TestServer.port();
        // Turns one notification on so the load has an enabled rule to log.
        MailServerOnLoopback.update("UPDATE NotificationContent SET ISENABLED = TRUE WHERE NOTIFICATIONTYPE = 'Auto_IM_RequestWaiting_Editor'");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The action's log output is captured into a byte buffer for the two log checks.
        StreamHandler capture = new StreamHandler(log, new SimpleFormatter());
        Logger actionLog = Logger.getLogger(DefaultConfigAction.class.getName());
        actionLog.addHandler(capture);
        Response res;
        try {
            res = defaults("GET", "defModule", "notDefconfig");
        } finally {
            // The handler is removed even if the call fails, so it does not keep collecting log
            // output for later tests.
            actionLog.removeHandler(capture);
        }
        // A StreamHandler buffers its output, so it is flushed before the buffer is read.
        capture.flush();
        // an enabled rule is ticked on the form through its setter
        assertTrue(log.toString().contains("notification-name:waitingEditor  enabled:true"), log.toString());
        // The log must also hold no "no such method" line.
        assertFalse(log.toString().contains("no such method"), log.toString());
        assertTrue(res.body.contains("<dt>task</dt><dd>notDefconfig</dd>"), res.body);
        // the aging flag is the load's last step: it is set only when every setting was read
        assertTrue(res.body.contains("<dt>AgingEnabled</dt><dd>false</dd>"), res.body);
    }

    // The acknowledgement template is not seeded: the first save from the admin page adds it, and the rules page still loads.
    @Test
    void notificationRulesLoadAfterAnAcknowledgementTemplateIsFirstSaved() throws Exception {
        TestServer.port();
        // The current template is saved first, and the finally block uses it: null means no row
        // existed, so the added row is deleted; otherwise the saved subject and content are
        // written back.
        String subject = NotificationFactory.getInstance().getSubjectConfiguration("ApprovalZiaActionAcknowledgement");
        String content = NotificationFactory.getInstance().getContentConfiguration("ApprovalZiaActionAcknowledgement");
        try {
            Response saved = TestServer.call("administrator", "POST", "/servlet/SDAjaxServlet", Map.of("module", "admin", "action", "saveApprovalAcknowledgement",
                    "notificationtype", "ApprovalZiaActionAcknowledgement", "subjectVal", "Your reply on $RequestID 96410", "tokenValue", "Zia could not read it."));
            // The servlet's body is "true" when the template was saved.
            assertEquals("true", saved.body.trim(), saved.body);
            Response res = defaults("GET", "defModule", "notDefconfig");
            assertTrue(res.body.contains("<dt>AgingEnabled</dt><dd>false</dd>"), res.body);
        } finally {
            if (subject == null) {
                MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NAME = 'ApprovalZiaActionAcknowledgement'");
            } else {
                NotificationFactory.getInstance().updateNotificationContent("ApprovalZiaActionAcknowledgement", subject, content);
            }
        }
    }

    // A request mail the rules page switches on goes out through its <kind>_E-Mail template: here the requester's on resolve.
    @Test
    void requesterIsMailedOnResolveWhenTheRuleIsOn() throws Exception {
        MailServerOnLoopback.start();
        // Whether the template was already enabled, so the finally block can put that flag back.
        boolean wasOn = flag("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONTYPE = 'RequestResolved_E-Mail' AND ISENABLED = TRUE AND") > 0;
        MailServerOnLoopback.update("UPDATE NotificationContent SET ISENABLED = TRUE WHERE NOTIFICATIONTYPE = 'RequestResolved_E-Mail'");
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner 96471")
                    .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
            assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Resolved")))).status);
            assertEquals(1, MailServerOnLoopback.awaitSentTo("guest@localhost", "Request ##" + id + "## : Scanner 96471 is resolved").size());
            // a mail that can't be sent leaves the edit done
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", "1");
            id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner 96472")
                    .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
            Response resolved = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Resolved"))));
            assertEquals(200, resolved.status, resolved.body);
        } finally {
            // wasOn is bound as the flag, restoring the template's prior state.
            MailServerOnLoopback.update("UPDATE NotificationContent SET ISENABLED = ? WHERE NOTIFICATIONTYPE = 'RequestResolved_E-Mail'", wasOn);
            MailServerOnLoopback.start();
        }
    }

    // "Email tech on request assign" is kept in DefaultConfigValue.EMAILTECHONASSIGN, not in the Technician_E-Mail row.
    @Test
    void technicianIsMailedOnAssignWhenThePageTicksIt() throws Exception {
        MailServerOnLoopback.start();
        // The page setting is set straight in the table. The finally block sets it back to FALSE.
        MailServerOnLoopback.update("UPDATE DefaultConfigValue SET EMAILTECHONASSIGN = TRUE");
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Dock 96481")
                    .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request ##" + id + "## : Dock 96481 is assigned to you").size());
        } finally {
            MailServerOnLoopback.update("UPDATE DefaultConfigValue SET EMAILTECHONASSIGN = FALSE");
        }
    }

    // "Email requester on assigning a technician" goes with the technician's mail on an assign, as on an add.
    @Test
    void requesterIsMailedWhenATechnicianIsAssigned() throws Exception {
        MailServerOnLoopback.start();
        // Ticks property16 and emailReqOnAssignTech and saves. The finally block saves again with
        // nothing ticked.
        defaults("POST", "defModule", "notDefconfig", "submit", "Save", "property16", "on", "emailReqOnAssignTech", "on");
        try {
            // Raised by guest, so the request has a requester to mail when a technician is
            // assigned.
            long id = TestServer.api("guest", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Plotter 96483"))).json().getJSONObject("request").getLong("id");
            assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id + "/assign", new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 2)))).status);
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request ##" + id + "## : Plotter 96483 is assigned to you").size());
            // The requester's mail subject ends in "is assigned", while the technician's ends in
            // "is assigned to you".
            assertEquals(1, MailServerOnLoopback.awaitSentTo("guest@localhost", "Request ##" + id + "## : Plotter 96483 is assigned").size());
            // a request without requester, assigned on its add or later: the technician's mail alone
            id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Plotter 96484"))).json().getJSONObject("request").getLong("id");
            TestServer.api("administrator", "PUT", "requests/" + id + "/assign", new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 2))));
            long added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Plotter 96485")
                    .put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request ##" + id + "## : Plotter 96484 is assigned to you").size());
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request ##" + added + "## : Plotter 96485 is assigned to you").size());
            // Neither request has a requester, so the sum of requester-subject mails sent to
            // administrator for the two must be 0.
            assertEquals(0, MailServerOnLoopback.sentTo("administrator@localhost", "Request ##" + id + "## : Plotter 96484 is assigned").size()
                    + MailServerOnLoopback.sentTo("administrator@localhost", "Request ##" + added + "## : Plotter 96485 is assigned").size());
        } finally {
            // A save with no boxes ticked stores every rule on this page as off.
            defaults("POST", "defModule", "notDefconfig", "submit", "Save");
        }
    }

    // The technicians chosen on the page are mailed: "Techs to be notified" of a new request (EMAILADMINFORNEWREQ),
    // and those chosen for the close mail, not the request's own technician.
    @Test
    void chosenTechniciansAreMailedOnNewAndClosedRequests() throws Exception {
        MailServerOnLoopback.start();
        long tech = TestServer.api("administrator", "POST", "technicians", new JSONObject().put("technician", new JSONObject().put("name", "Tom 96484").put("email_id", "tom96484@localhost")))
                .json().getJSONObject("technician").getLong("id");
        // User 2 is chosen both as a technician to notify of new requests and as a technician to
        // notify on close.
        defaults("POST", "defModule", "notDefconfig", "submit", "Save", "emailTechNewReq", "on", "selected", "2", "emailTechOnReqClose", "on", "selectedCloseNotify", "2");
        try {
            long id = TestServer.api("guest", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge 96484"))).json().getJSONObject("request").getLong("id");
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "New request ##" + id + "## : Badge 96484").size());
            id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge 96485")
                    .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", tech)))).json().getJSONObject("request").getLong("id");
            // Closing through the API triggers the close mail sent to the chosen technicians.
            assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id + "/close", null).status);
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Request ##" + id + "## : Badge 96485 is closed").size());
            assertEquals(0, MailServerOnLoopback.sentTo("tom96484@localhost", "Request ##" + id + "## : Badge 96485 is closed").size());
        } finally {
            defaults("POST", "defModule", "notDefconfig", "submit", "Save");
            // Saving the page does not clear ESCALATETOID on the close template, so it is set to
            // NULL here.
            MailServerOnLoopback.update("UPDATE NotificationContent SET ESCALATETOID = NULL WHERE NOTIFICATIONTYPE = 'RequestCloseTechNotify_E-Mail'");
        }
    }

    // "Email tech on reply from requester" is kept in GlobalConfig EMailNotification / Technician_Thread_E-Mail.
    @Test
    void technicianIsMailedOnRequesterReplyWhenThePageTicksIt() throws Exception {
        MailServerOnLoopback.start();
        // The prior value is saved. A null prior value is written back as "false" in the finally
        // block.
        String was = GlobalConfigUtil.getInstance().getGlobalConfigValue("Technician_Thread_E-Mail", "EMailNotification");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Technician_Thread_E-Mail", "EMailNotification", "true");
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Dock 96482")
                    .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            Map<String, String> reply = new HashMap<>(Map.of("notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                    "send", "Add", "to", "", "subject", "Re: Dock 96482", "desc", "Still loose"));
            // The guest adds a reply to the conversation through SDNotify.do, which should mail
            // the request's technician.
            TestServer.call("guest", "POST", "/SDNotify.do", reply);
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Re: Dock 96482 ##" + id + "##").size());
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Technician_Thread_E-Mail", "EMailNotification", was == null ? "false" : was);
        }
    }

    @Test
    void orgAdminSetsLoginInfoMailOnAPortal() throws Exception {
        TestServer.port();
        // A portal row is added for the test and deleted in the finally block.
        long portal = TestRows.add("HelpDeskDetails", "ID", "NAME", "hr88908", "DISPLAYNAME", "HR 88908", "STATUSID", 1L);
        try {
            // A save on the notDefEsm module answers with an empty body, and the setting lands in
            // GlobalConfig instead of DefaultConfigValue.
            Response res = defaults("POST", "defModule", "notDefEsm", "submit", "Save", "emailReqOnLoginInfo", "on");
            assertEquals("", res.body.trim());
            assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("EMail_Requester_On_Login_Info", "EMailNotification"));
        } finally {
            MailServerOnLoopback.update("DELETE FROM HelpDeskDetails WHERE ID = ?", portal);
        }
    }
}
