/*
 * Tests the request timer endpoints, and the timer rules beside them, through the test server. The
 * tests cover validation on add, the per-template and overall timer limits read from the Timer
 * settings, the separation of timers from business rules that share ids or tables, and whether a
 * timer actually schedules on a new request. Tests that seed workflow tables with raw SQL use
 * fixed ids and remove rows in finally blocks, and the limit test restores the settings and thread
 * state it changed. startedTimers is the shared path for the scheduling tests: add a timer on
 * template 1, give it one stage, raise a request, and count the TimerSchedule rows for that timer.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestTimerHandlerTest {

    @Test
    void timerNeedsAssociatedTemplates() throws Exception {
        // The timer is posted with a name but no associated_templates. The first message must
        // carry code 4012 and name that field.
        Response added = TestServer.api("administrator", "POST", "request_timers", new JSONObject().put("request_timer", new JSONObject().put("name", "Vendor wait")));
        JSONObject message = added.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4012, message.getInt("status_code"), added.body);
        assertEquals("associated_templates", message.getString("field"), added.body);
    }

    /**
     * Wraps a single template id as associated_templates.templates. The response is returned
     * without any assertion, so the limit tests can read the failure message.
     */
    private static Response addTimer(String name, long templateId) throws Exception {
        JSONObject templates = new JSONObject().put("templates", new JSONArray().put(new JSONObject().put("id", templateId)));
        return TestServer.api("administrator", "POST", "request_timers", new JSONObject().put("request_timer", new JSONObject().put("name", name).put("associated_templates", templates)));
    }

    /**
     * Returns the first entry of response_status.messages. org.json throws if the response has no
     * response_status or the array is empty.
     */
    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    // The limits are read from the Timer settings: timers per template, then timers in all.
    @Test
    void timersAreAddedWithinTheirLimits() throws Exception {
        // Adds a timer on template 1 before any limit is lowered. This existing timer is what the
        // per-template limit check below runs into.
        Response added = addTimer("Awaiting parts", 1);
        assertEquals(201, added.status, added.body);
        assertEquals(1, added.json().getJSONObject("request_timer").getJSONObject("associated_templates").getJSONArray("templates").getJSONObject(0).getLong("id"), added.body);
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", new JSONArray().put("printer")));
        // The PUT carries only criteria, so the edit must be accepted without repeating the name
        // or templates.
        Response edited = TestServer.api("administrator", "PUT", "request_timers/" + added.json().getJSONObject("request_timer").getLong("id"), new JSONObject().put("request_timer", new JSONObject().put("criteria", criteria)));
        assertEquals(200, edited.status, edited.body);
        // the form's template picker lists the templates through the link the metainfo gives
        String href = TestServer.api("administrator", "GET", "request_timers/metainfo", null).json().getJSONObject("metainfo").getJSONObject("fields")
                .getJSONObject("associated_templates").getJSONObject("fields").getJSONObject("templates").getString("href");
        // The path drops the leading character and everything from '?' on, and the offset 11 is
        // the length of "input_data=", so the rest parses as the JSON input. For example,
        // "/x?input_data={}" gives path "x" and input {}. An href without '?' makes substring
        // throw.
        Response templates = TestServer.api("administrator", "GET", href.substring(1, href.indexOf('?')), new JSONObject(href.substring(href.indexOf("input_data=") + 11)));
        assertEquals(200, templates.status, templates.body);

        // Signs in on this thread before writing global settings. The finally block undoes this
        // with flushCredentials and MDHThreadLocal.remove.
        TestLogin.signIn("administrator");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        try {
            // With a per-template limit of 1, template 1 already holds the timer added above, so a
            // second timer on it must be refused.
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "1");
            Response perTemplate = addTimer("Awaiting vendor", 1);
            assertEquals("A template may have at most 1 timers.", message(perTemplate).getString("message"), perTemplate.body);
            // Raised back to 20 so that the next add can fail only on the overall limit.
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "20");

            config.addOrUpdateGlobalConfig("Max_Timer_Limit", "Timer", "1");
            // Template 2 is used so the per-template limit cannot be the cause. With a total of 1
            // and at least one timer already stored, the add must be refused with the request-wide
            // message.
            Response overLimit = addTimer("Awaiting user", 2);
            assertEquals("A request may have at most 1 timers.", message(overLimit).getString("message"), overLimit.body);
        } finally {
            // Settings are stored persistently, so both are restored even when an assertion above
            // fails. The values 20 and 100 are what the test puts back.
            config.addOrUpdateGlobalConfig("TimerTemplateAssociationLimit", "Timer", "20");
            config.addOrUpdateGlobalConfig("Max_Timer_Limit", "Timer", "100");
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // A timer and a business rule of the same id: the timer is read and deleted without the
    // rule's events and actions.
    @Test
    void businessRuleKeepsItsActionsWhenATimerIsDeleted() throws Exception {
        TestServer.port();
        try {
            // A business rule group and rule are seeded under id 99670, the same id the timer rows
            // below use, so any lookup by id alone would mix the two.
            MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99670, 'Timer neighbours', 1, 1, 'business_rules', 'incident_request')");
            MailServerOnLoopback.update("INSERT INTO WFRule (RULEID, NAME, GROUPID, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99670, 'Urgent on VIP', 99670, 1, 'business_rules', 'incident_request')");
            MailServerOnLoopback.update("INSERT INTO WFRuleEvent (RULEID, EVENT) VALUES (99670, 'CREATE')");
            MailServerOnLoopback.update("INSERT INTO WFAction (ACTIONID, ACTION_TYPE, NAME) VALUES (99670, 'FIELD_UPDATE', 'Make urgent')");
            MailServerOnLoopback.update("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ACTION_ORDER) VALUES (99670, 99670, 1)");
            // The timer rows reuse 99670, and FOR_ALL_TEMPLATES lets the timer exist without
            // template rows.
            MailServerOnLoopback.update("INSERT INTO TimerAction (TIMERID, NAME, MODULEID) VALUES (99670, 'Chase the vendor', 1)");
            MailServerOnLoopback.update("INSERT INTO RequestTimerAction (TIMERID, FOR_ALL_TEMPLATES) VALUES (99670, TRUE)");

            Response timer = TestServer.api("administrator", "GET", "request_timers/99670", null);
            // The timer's read must not pick up the rule's action row of the same id.
            assertEquals(false, timer.json().getJSONObject("request_timer").has("actions"), timer.body);
            Response deleted = TestServer.api("administrator", "DELETE", "request_timers/99670", null);
            assertEquals(200, deleted.status, deleted.body);
            // After the timer delete, the rule must still list its action and its single CREATE
            // event.
            Response rule = TestServer.api("administrator", "GET", "request_business_rules/99670", null);
            assertEquals("Make urgent", rule.json().getJSONObject("request_business_rule").getJSONArray("actions").getJSONObject(0).getString("name"), rule.body);
            assertEquals(1, rule.json().getJSONObject("request_business_rule").getJSONArray("events").length(), rule.body);
        } finally {
            // Runs even when an assertion fails, removing the group, the action and the timer row
            // by their fixed id.
            MailServerOnLoopback.update("DELETE FROM WFGroup WHERE ID = 99670");
            MailServerOnLoopback.update("DELETE FROM WFAction WHERE ACTIONID = 99670");
            MailServerOnLoopback.update("DELETE FROM TimerAction WHERE TIMERID = 99670");
        }
    }

    // Timer rules are the request's timer-stage rules: a business rule is neither listed, read nor deleted as one, and a new one is stored as such.
    @Test
    void timerRulesKeepToTheirOwnKind() throws Exception {
        TestServer.port();
        try {
            MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99672, 'Fax rules 99672', 1, 1, 'business_rules', 'incident_request')");
            MailServerOnLoopback.update("INSERT INTO WFRule (RULEID, NAME, GROUPID, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99672, 'Fax rule', 99672, 1, 'business_rules', 'incident_request')");
            // The business rule is seeded as RULE_TYPE business_rules. Listing, reading and
            // deleting as a timer rule must all skip it.
            Response listed = TestServer.api("administrator", "GET", "request_timer_rules", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
            assertEquals(false, listed.body.contains("\"Fax rule\""), listed.body);
            assertNotEquals(200, TestServer.api("administrator", "GET", "request_timer_rules/99672", null).status);
            // The delete's response is not checked. The row count that follows is what proves the
            // rule survived.
            TestServer.api("administrator", "DELETE", "request_timer_rules/99672", null);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFRule WHERE RULEID = ?", 99672L));

            // The new rule is posted with only a name. The count below checks it was stored under
            // MODULEID 1 with a RULE_TYPE that starts with timer_stage_.
            Response added = TestServer.api("administrator", "POST", "request_timer_rules", new JSONObject().put("request_timer_rule", new JSONObject().put("name", "Chase after a day 99672")));
            assertEquals(201, added.status, added.body);
            long id = added.json().getJSONObject("request_timer_rule").getLong("id");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFRule WHERE MODULEID = 1 AND RULE_TYPE LIKE 'timer_stage_%' AND RULEID = ?", id));
        } finally {
            // The rule is removed by its name because its id is generated. This runs even if the
            // add failed.
            MailServerOnLoopback.update("DELETE FROM WFRule WHERE NAME = ?", "Chase after a day 99672");
            MailServerOnLoopback.update("DELETE FROM WFGroup WHERE ID = 99672");
        }
    }

    // A timer of the default template with one stage (a day on) starts on a new request its start criteria, over the request's fields, hold for.
    private static long startedTimers(JSONObject timer, String subject) throws Exception {
        // Mutates the given timer object by adding template 1. The stage is inserted by SQL after
        // the timer exists, with a one-day initial delay. The count is read inside try, so its
        // value is taken before the finally block deletes the schedule rows. Each call adds a new
        // timer, so the count covers only this call's timer.
        TestServer.port();
        timer.put("associated_templates", new JSONObject().put("templates", new JSONArray().put(new JSONObject().put("id", 1))));
        Response added = TestServer.api("administrator", "POST", "request_timers", new JSONObject().put("request_timer", timer));
        assertEquals(201, added.status, added.body);
        long timerId = added.json().getJSONObject("request_timer").getLong("id");
        try {
            MailServerOnLoopback.update("INSERT INTO TimerStages (TIMERID, STAGE_NAME, STAGE_ORDER, INITIAL_DELAY_CONFIG) VALUES (?, 'Chase', 1, '{\"days\":1}')", timerId);
            Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
            assertEquals(201, request.status, request.body);
            return TestRows.count("SELECT COUNT(*) FROM TimerSchedule WHERE TIMER_ID = ?", timerId);
        } finally {
            // Removes this call's schedule and timer rows, so repeated calls and reruns start from
            // none.
            MailServerOnLoopback.update("DELETE FROM TimerSchedule WHERE TIMER_ID = ?", timerId);
            MailServerOnLoopback.update("DELETE FROM TimerAction WHERE TIMERID = ?", timerId);
        }
    }

    @Test
    void timerAddedOverTheApiStartsOnANewRequest() throws Exception {
        // With no criteria, the timer must start on any new request, giving exactly one schedule
        // row.
        assertEquals(1, startedTimers(new JSONObject().put("name", "Chase after a day"), "Printer is jammed"));
    }

    @Test
    void timerStartsWhenItsCriteriaHold() throws Exception {
        // The same criteria serve both calls. The expected 1 for "Printer is jammed" means
        // contains matched "printer" there despite the capital letter, and "Mouse is lost" has no
        // match, giving 0.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", new JSONArray().put("printer")));
        assertEquals(1, startedTimers(new JSONObject().put("name", "Chase the printer").put("criteria", criteria), "Printer is jammed"));
        assertEquals(0, startedTimers(new JSONObject().put("name", "Chase the printer").put("criteria", criteria), "Mouse is lost"));
    }
}
