/*
 * Tests the request business rule endpoints end to end. Rules are added, read, edited and deleted
 * as administrator through TestServer.api. Their effects are checked either in the database
 * through MailServerOnLoopback, or by adding a request and reading the field a rule's action sets.
 * Three tests seed a rule group (and two also a notification template) with fixed ids by SQL and
 * remove them in a finally block. The others create a rule group through the API and give the rule
 * a subject criterion unique to the test. The message helper reads the first message of a refused
 * call, whose status code and field the tests compare.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestBusinessRuleHandlerTest {

    /**
     * Reads response_status.messages[0]; if that path is absent the org.json getters throw a
     * JSONException, so a call that succeeds where a refusal is expected fails the test.
     */
    private static JSONObject message(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void ruleListNeedsGroupCriterion() throws Exception {
        // The search criteria filter by name only, with no criterion on group.
        JSONObject listInfo = new JSONObject().put("search_criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is").put("value", "x")));
        Response listed = TestServer.api("administrator", "GET", "request_business_rules", new JSONObject().put("list_info", listInfo));
        // Code 4012 is expected, with the message naming group as the field.
        assertEquals(4012, message(listed).getInt("status_code"), listed.body);
        assertEquals("group", message(listed).getString("field"), listed.body);
    }

    // A rule that mails through its own notification template: the template goes when the rule is deleted.
    @Test
    void ruleIsAddedReadAndDeletedWithItsNotificationTemplate() throws Exception {
        // port() is called before the SQL below; its result is dropped.
        TestServer.port();
        // The finally block removes the seeded group and template whatever the assertions do;
        // after a passing run the template row is already gone and its delete matches no row.
        try {
            // Group 99660 is seeded straight into WFGroup with module type incident_request and
            // mapped to site 1; template 99661 is seeded in NotificationContent as a BusinessRule
            // notification of the Request module.
            MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99660, 'Round trip 99660', 1, 1, 'business_rules', 'incident_request')");
            MailServerOnLoopback.update("INSERT INTO WFRuleSiteToGroupMapping (GROUPID, SITEID) VALUES (99660, 1)");
            MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, SUBJECT, CONTENT, ISENABLED, MODULE, NOTIFICATIONTYPE) VALUES (99661, 'BR mail 99661', 'New: $Subject', 'A request came in', TRUE, 'Request', 'BusinessRule')");
            // The action refers to the seeded template and to one user recipient, both by ids
            // given as strings.
            JSONObject action = new JSONObject().put("type", "notification").put("name", "Mail the admin")
                    .put("notification_action", new JSONObject().put("notification_template", new JSONObject().put("id", "99661")).put("recipients", new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", "2")))));
            JSONObject rule = new JSONObject().put("name", "Mail on new 99660").put("module_type", "incident_request").put("group", new JSONObject().put("id", "99660"))
                    .put("events", new JSONArray().put("created")).put("actions", new JSONArray().put(action));

            // The rule is sent wrapped in a request_business_rule object; on any status but 201
            // the body is printed.
            Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
            assertEquals(201, added.status, added.body);
            // The id is read with get().toString(), so it works whether the response gives it as a
            // number or a string.
            String id = added.json().getJSONObject("request_business_rule").get("id").toString();
            // the add's system log row names the rule's events
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE ?", "%Name - Mail on new 99660%Execute During - created , Skip%"));

            Response read = TestServer.api("administrator", "GET", "request_business_rules/" + id, null);
            assertEquals(200, read.status, read.body);
            JSONObject got = read.json().getJSONObject("request_business_rule");
            assertEquals("Mail on new 99660", got.getString("name"), read.body);
            // The template id is compared as text, the same string that was sent.
            assertEquals("99661", got.getJSONArray("actions").getJSONObject(0).getJSONObject("notification_action").getJSONObject("notification_template").get("id").toString(), read.body);

            Response deleted = TestServer.api("administrator", "DELETE", "request_business_rules/" + id, null);
            assertEquals(200, deleted.status, deleted.body);
            // After the delete, neither the rule's row nor the template it used is left.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFRule WHERE RULEID = ?", Long.valueOf(id)));
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", 99661L));
        } finally {
            MailServerOnLoopback.update("DELETE FROM WFGroup WHERE ID = 99660");
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 99661");
        }
    }

    // A template still used by another rule's action stays when one of the rules is deleted.
    @Test
    void sharedNotificationTemplateStaysWithTheOtherRule() throws Exception {
        TestServer.port();
        try {
            MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99662, 'Shared mail 99662', 1, 1, 'business_rules', 'incident_request')");
            MailServerOnLoopback.update("INSERT INTO WFRuleSiteToGroupMapping (GROUPID, SITEID) VALUES (99662, 1)");
            MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, SUBJECT, CONTENT, ISENABLED, MODULE, NOTIFICATIONTYPE) VALUES (99663, 'BR mail 99663', 'New: $Subject', 'A request came in', TRUE, 'Request', 'BusinessRule')");
            // Two rules, Shared mail 0 and Shared mail 1, are added to the same group, each with
            // an action on template 99663.
            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                // These actions give no name and no recipients; the add is still expected to
                // return 201.
                JSONObject action = new JSONObject().put("type", "notification").put("notification_action", new JSONObject().put("notification_template", new JSONObject().put("id", "99663")));
                JSONObject rule = new JSONObject().put("name", "Shared mail " + i).put("module_type", "incident_request").put("group", new JSONObject().put("id", "99662"))
                        .put("events", new JSONArray().put("create")).put("actions", new JSONArray().put(action));
                Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
                assertEquals(201, added.status, added.body);
                ids[i] = added.json().getJSONObject("request_business_rule").get("id").toString();
            }

            // Deleting the first rule leaves the template (count 1) because the second rule still
            // uses it; deleting the second removes it (count 0).
            assertEquals(200, TestServer.api("administrator", "DELETE", "request_business_rules/" + ids[0], null).status);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", 99663L));
            assertEquals(200, TestServer.api("administrator", "DELETE", "request_business_rules/" + ids[1], null).status);
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", 99663L));
        } finally {
            MailServerOnLoopback.update("DELETE FROM WFGroup WHERE ID = 99662");
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 99663");
        }
    }

    // An action's notification template is looked up when the rule is added: one that does not exist is refused.
    @Test
    void notificationTemplateOfAnActionMustExist() throws Exception {
        TestServer.port();
        try {
            MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99664, 'No template 99664', 1, 1, 'business_rules', 'incident_request')");
            // Template id 987654 is none of the ids this class seeds, so the lookup on add finds
            // nothing.
            JSONObject action = new JSONObject().put("type", "notification").put("notification_action", new JSONObject().put("notification_template", new JSONObject().put("id", "987654")));
            JSONObject rule = new JSONObject().put("name", "Mail nobody 99664").put("module_type", "incident_request").put("group", new JSONObject().put("id", "99664"))
                    .put("events", new JSONArray().put("create")).put("actions", new JSONArray().put(action));
            Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
            assertEquals(4001, message(added).getInt("status_code"), added.body);
            // The message's field is the dotted path to the action's template.
            assertEquals("notification_action.notification_template", message(added).getString("field"), added.body);
            // No rule row exists in the group, so the refused add stored nothing.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFRule WHERE GROUPID = ?", 99664L));
        } finally {
            MailServerOnLoopback.update("DELETE FROM WFGroup WHERE ID = 99664");
        }
    }

    // Each placeholder of a field update's text takes its field's text.
    @Test
    void fieldUpdateTextTakesEachPlaceholder() throws Exception {
        // The group is added through the API for site 1, and its id is read back from the
        // response.
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Texts 99666").put("module_type", "incident_request").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request_business_rule_group").getLong("id");
        // Each $(name) placeholder is replaced with that field's text: for subject Mouse 99666 and
        // description Left button the value becomes Mouse 99666: Left button.
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "$(subject): $(description)");
        // The rule runs only on requests whose subject is Mouse 99666, which the request added
        // below has.
        JSONObject rule = new JSONObject().put("name", "Texts 99666").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Mouse 99666"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        // Only the 201 is checked; the rule's id is not needed later.
        assertEquals(201, TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule)).status);
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mouse 99666")
                .put("description", "Left button").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        // optString gives the empty string when impact_details is absent, so a rule that did not
        // run fails on the compared value rather than with an exception.
        assertEquals("Mouse 99666: Left button", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details"));
    }

    // A rule's sub_rules action is read back with its sub-rules; a rule edited with the actions as read keeps running them.
    @Test
    void subRulesOfAnActionAreReadBack() throws Exception {
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Subs 99667").put("module_type", "incident_request").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request_business_rule_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Set by the sub-rule");
        // The sub-rule has no events or criteria of its own; the test reaches it through the
        // parent's sub_rules action.
        JSONObject sub = new JSONObject().put("name", "Sub 99667").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response subAdded = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", sub));
        assertEquals(201, subAdded.status, subAdded.body);
        String subId = subAdded.json().getJSONObject("request_business_rule").get("id").toString();
        // The sub-rule flag is set by SQL on the row the API added, before the parent refers to
        // it.
        MailServerOnLoopback.update("UPDATE WFRule SET IS_SUBRULE = TRUE WHERE RULEID = " + subId);
        JSONObject rule = new JSONObject().put("name", "Subs 99667").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Screen 99667"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "sub_rules").put("sub_rules", new JSONArray().put(new JSONObject().put("id", subId)))));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);
        String id = added.json().getJSONObject("request_business_rule").get("id").toString();

        Response read = TestServer.api("administrator", "GET", "request_business_rules/" + id, null);
        // The first action of the rule as read is taken; its sub_rules array must hold the
        // sub-rule's id as text.
        JSONObject action = read.json().getJSONObject("request_business_rule").getJSONArray("actions").getJSONObject(0);
        assertEquals(subId, action.getJSONArray("sub_rules").getJSONObject(0).get("id").toString(), read.body);
        // The edit sends only the type and the sub_rules array as read back, so the rule is
        // rebuilt from the read format.
        JSONObject rebuilt = new JSONObject().put("type", action.getString("type")).put("sub_rules", action.getJSONArray("sub_rules"));
        Response edited = TestServer.api("administrator", "PUT", "request_business_rules/" + id, new JSONObject().put("request_business_rule", new JSONObject().put("actions", new JSONArray().put(rebuilt))));
        assertEquals(200, edited.status, edited.body);
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Screen 99667")
                .put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        // The request matches the parent's criterion; the value from the sub-rule's field update
        // shows the edited parent still runs it.
        assertEquals("Set by the sub-rule", TestServer.api("administrator", "GET", "requests/" + requestId, null).json().getJSONObject("request").optString("impact_details"));
    }

    // A rule of a service request group runs on service requests only, also when the rule names no module type.
    @Test
    void ruleOfAServiceGroupLeavesIncidents() throws Exception {
        // The group's module type is service_request, while the rule built next names no module
        // type.
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Services 99670").put("module_type", "service_request").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request_business_rule_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Service rule 99670");
        JSONObject rule = new JSONObject().put("name", "Services 99670").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Mouse 99670"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);
        // The request gives only a subject and a site, and its subject matches the rule's
        // criterion; the empty impact_details expected shows the rule did not run on it.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mouse 99670")
                .put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        assertEquals("", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details"));
    }

    // A script action that can't be started is recorded as failed in the request's history, as one that ends badly is.
    @Test
    void scriptThatCannotStartIsAFailedAction() throws Exception {
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Scripts 99669").put("module_type", "incident_request").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request_business_rule_group").getLong("id");
        JSONObject rule = new JSONObject().put("name", "Scripts 99669").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Router 99669"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "script").put("name", "Ping vendor").put("script_action", new JSONObject().put("script", "no_such_script_99669.py"))));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Router 99669")
                .put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        // The history is read after the request is added, since the rule's event is created.
        Response history = TestServer.api("administrator", "GET", "requests/" + id + "/history", null);
        // This is a text search of the whole history body for the action's operation name.
        assertTrue(history.body.contains("WORKFLOW_EXTERNAL_ACTION"), history.body);
    }

    // A criterion on a field of a lookup ("priority.name") holds for a request that gives the lookup by its id alone.
    @Test
    void criterionOnTheNameOfALookupGivenById() throws Exception {
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Names 99668").put("module_type", "incident_request").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request_business_rule_group").getLong("id");
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "High one 99668");
        // The two criteria are joined by and, so the rule needs both the priority name High and
        // the subject Printer 99668.
        JSONObject rule = new JSONObject().put("name", "Names 99668").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "priority.name").put("condition", "is").put("values", new JSONArray().put("High")))
                        .put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Printer 99668")).put("logical_operator", "and")))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);
        String[] impacts = new String[2];
        // Priority ids 3 and 4 go to impacts[0] and impacts[1]; each request gives its priority by
        // id alone, with no name.
        for (int priority = 3; priority <= 4; priority++) {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer 99668")
                    .put("priority", new JSONObject().put("id", priority)).put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
            impacts[priority - 3] = TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details");
        }
        // Only the request with priority id 4 is expected to match the name High; the one with id
        // 3 keeps an empty impact_details.
        assertEquals("", impacts[0]);
        assertEquals("High one 99668", impacts[1]);
    }

    @Test
    void metainfoNeedsModuleType() throws Exception {
        // The metainfo is asked for with no module_type, so the call is refused with code 4001
        // naming that field.
        Response meta = TestServer.api("administrator", "GET", "request_business_rules/metainfo", null);
        assertEquals(4001, message(meta).getInt("status_code"), meta.body);
        assertEquals("module_type", message(meta).getString("field"), meta.body);
    }
}
