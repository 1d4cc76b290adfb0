/*
 * Drives the request custom trigger and trigger group endpoints end to end through TestServer.api
 * calls made under named logins. It checks both the JSON replies and the workflow rows underneath,
 * which it reads through MailServerOnLoopback. A trigger refers to its group by id, so each test
 * creates its group first and then its triggers. The tests then cover creation, validation
 * failures, cascading between triggers, change-based criteria, group ordering, access to metainfo
 * and list filtering. Some rows are inserted straight into the database before the API is called.
 * Names carry numeric suffixes, and the row counts made by name rely on no other row sharing them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestCustomTriggerHandlerTest {

    @Test
    void triggerListNeedsGroupCriterion() throws Exception {
        // The criteria filter on the trigger name alone. With no criterion on the group, the list
        // is refused and the first message carries code 4012 with field "group".
        JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", "x"));
        Response listed = TestServer.api("administrator", "GET", "request_custom_triggers", new JSONObject().put("list_info", listInfo));
        // Errors are read from response_status.messages in the JSON body, not from the HTTP
        // status, and only the first message is checked.
        JSONObject message = listed.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // Passing the body as the assertion message prints the whole reply when the check fails.
        assertEquals(4012, message.getInt("status_code"), listed.body);
        assertEquals("group", message.getString("field"), listed.body);
    }

    @Test
    void triggerAndItsGroupAreAddedReadEditedAndDeleted() throws Exception {
        // The group is made for site 1 and module type incident_request, the same module type the
        // trigger below declares.
        Response group = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Printer triggers").put("module_type", "incident_request").put("site", new JSONObject().put("id", 1))));
        assertEquals(201, group.status, group.body);
        // The id from the create reply is what the trigger's group reference points at.
        long groupId = group.json().getJSONObject("request_custom_trigger_group").getLong("id");
        // The rename sends only the name, and its reply already carries the new name, so no
        // separate read of the group is needed.
        Response renamed = TestServer.api("administrator", "PUT", "request_custom_trigger_groups/" + groupId, new JSONObject().put("request_custom_trigger_group", new JSONObject().put("name", "Printer rules")));
        assertEquals("Printer rules", renamed.json().getJSONObject("request_custom_trigger_group").getString("name"), renamed.body);

        // The trigger fires on create when the subject is exactly "Toner out" and sets the
        // description. execute_in_schedule is true so that the stored action row can be found by
        // that flag in the count further down.
        JSONObject trigger = new JSONObject().put("name", "Toner out").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("create"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Toner out"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("execute_in_schedule", true)
                        .put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "description").put("value", "Order toner")))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);
        // The id returned for a trigger is the RULEID used in the WFRule_Action_Map join below.
        long id = added.json().getJSONObject("request_custom_trigger").getLong("id");
        // The edit sends only a new name. Its reply is not checked; the read that follows shows
        // the result.
        TestServer.api("administrator", "PUT", "request_custom_triggers/" + id, new JSONObject().put("request_custom_trigger", new JSONObject().put("name", "Toner empty")));
        Response read = TestServer.api("administrator", "GET", "request_custom_triggers/" + id, null);
        assertEquals("Toner empty", read.json().getJSONObject("request_custom_trigger").getString("name"), read.body);
        // After a name-only edit the trigger still points at groupId.
        assertEquals(groupId, read.json().getJSONObject("request_custom_trigger").getJSONObject("group").getLong("id"), read.body);
        // a rename keeps the stored actions as they are
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFAction a JOIN WFRule_Action_Map m ON m.ACTIONID = a.ACTIONID WHERE m.RULEID = ? AND a.EXECUTE_IN_SCHEDULE", id));

        // The trigger goes before its group, so the group is empty when it is deleted. Both
        // deletes are checked only for HTTP 200.
        assertEquals(200, TestServer.api("administrator", "DELETE", "request_custom_triggers/" + id, null).status);
        assertEquals(200, TestServer.api("administrator", "DELETE", "request_custom_trigger_groups/" + groupId, null).status);
        // WFGroup is counted directly to show that the group's row itself is gone.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFGroup WHERE ID = ?", groupId));
    }

    // A trigger's events and actions are written with it: a failed add stores nothing, a failed edit keeps the old actions.
    @Test
    void failedSaveLeavesTheTriggerAsItWas() throws Exception {
        // Only the group's id is kept. The group has the same module type as the trigger.
        long groupId = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Fan triggers 88210").put("module_type", "incident_request"))).json().getJSONObject("request_custom_trigger_group").getLong("id");
        // This trigger is stored successfully and stays for the whole test. At the end, a new
        // request with subject "Fan noise 88210" proves its action is still the original one.
        JSONObject trigger = new JSONObject().put("name", "Fan noise 88210").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Fan noise 88210"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "impact_details").put("value", "Replace the fan")))));
        long id = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger)).json().getJSONObject("request_custom_trigger").getLong("id");
        // A field update action with a value but no field name, used for both a refused add and a
        // refused edit.
        JSONArray nameless = new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(new JSONObject().put("value", "x"))));

        // JSONObject.put changes trigger in place and returns it. The payload therefore now
        // carries the name "Fan noise 88211" together with the nameless actions, and the reply is
        // 4004.
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger.put("name", "Fan noise 88211").put("actions", nameless)));
        assertEquals(4004, added.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.body);
        // No "id" key anywhere in the body means no record came back.
        assertEquals(false, added.body.contains("\"id\""), added.body);
        // This count by name is meaningful only because no other WFRule row has this name.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WFRule WHERE NAME = ?", "Fan noise 88211"));
        JSONArray unknown = new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "no_such_field").put("value", "x"))));
        // trigger still holds the name "Fan noise 88211" from the step above; only its actions are
        // swapped. An action naming a field that does not exist answers 4001, not 4004.
        Response unknownField = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger.put("actions", unknown)));
        assertEquals(4001, unknownField.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), unknownField.body);
        // The edit sends nothing but the nameless actions to the stored trigger and is refused
        // with 4004, like the add.
        Response edited = TestServer.api("administrator", "PUT", "request_custom_triggers/" + id, new JSONObject().put("request_custom_trigger", new JSONObject().put("actions", nameless)));
        assertEquals(4004, edited.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), edited.body);
        // A new request matching the stored trigger's subject still gets "Replace the fan" in
        // impact_details, so the refused edit left the old action in place.
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Fan noise 88210"))).json().getJSONObject("request").getLong("id");
        assertEquals("Replace the fan", TestServer.api("administrator", "GET", "requests/" + requestId, null).json().getJSONObject("request").optString("impact_details"));
    }

    // A matched trigger that cascades lets the next matching one of its group run; one added without the flag does not cascade.
    @Test
    void cascadingTriggerLetsTheNextOneRun() throws Exception {
        long groupId = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Laptop triggers 88240").put("module_type", "incident_request"))).json().getJSONObject("request_custom_trigger_group").getLong("id");
        // Two triggers go into one group in this order: priority first, flagged to cascade, then
        // impact, without the flag.
        for (String field : new String[] { "priority", "impact" }) {
            // The priority update sets id 4 and the impact update id 2. Both ids are read back
            // from the request at the end.
            JSONObject update = new JSONObject().put("name", field).put("value", new JSONObject().put("id", "priority".equals(field) ? 4 : 2));
            JSONObject trigger = new JSONObject().put("name", "Laptop " + field + " 88240").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("created"))
                    .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Laptop 88240"))))
                    .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update)))).put("is_cascade", "priority".equals(field) ? Boolean.TRUE : null);
            Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
            // The reply reports is_cascade true for the priority trigger and false for the one
            // sent without the key.
            assertEquals("priority".equals(field), added.json().getJSONObject("request_custom_trigger").getBoolean("is_cascade"), added.body);
        }
        // This request matches the subject criterion of both triggers.
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop 88240"))).json().getJSONObject("request").getLong("id");
        JSONObject request = TestServer.api("administrator", "GET", "requests/" + requestId, null).json().getJSONObject("request");
        // Both updates landed: priority id "4" from the first trigger and impact id "2" from the
        // second, which ran after the cascading first one. The ids come back as strings.
        assertEquals("4", request.getJSONObject("priority").getString("id"), request.toString());
        assertEquals("2", request.getJSONObject("impact").getString("id"), request.toString());
    }

    // "is_changed" and "previous_value" read the request as it was before the edit: a change of priority from Low fires, a change of the description alone does not.
    @Test
    void priorityChangeFiresTheTriggerOnIt() throws Exception {
        long groupId = TestServer.api("administrator", "POST", "request_custom_trigger_groups", new JSONObject().put("request_custom_trigger_group",
                new JSONObject().put("name", "Scanner triggers 88260").put("module_type", "incident_request"))).json().getJSONObject("request_custom_trigger_group").getLong("id");
        // Three criteria joined with "and": the subject matches, the priority changed in this
        // edit, and the priority was Low before it. is_changed is given an empty values array.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Scanner 88260")))
                .put(new JSONObject().put("field", "priority").put("condition", "is_changed").put("values", new JSONArray()).put("logical_operator", "and"))
                .put(new JSONObject().put("field", "priority").put("condition", "previous_value").put("values", new JSONArray().put(new JSONObject().put("name", "Low"))).put("logical_operator", "and"));
        // The trigger listens only to the edited event, so creating the request below leaves
        // impact_details untouched.
        JSONObject trigger = new JSONObject().put("name", "Scanner 88260").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId)).put("events", new JSONArray().put("edited")).put("criteria", criteria)
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "impact_details").put("value", "Priority raised")))));
        Response added = TestServer.api("administrator", "POST", "request_custom_triggers", new JSONObject().put("request_custom_trigger", trigger));
        assertEquals(201, added.status, added.body);
        // The request starts at priority Low so that previous_value can match on a later edit.
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Scanner 88260").put("priority", new JSONObject().put("name", "Low"))))
                .json().getJSONObject("request").getLong("id");
        // Editing only the description leaves the priority unchanged, so is_changed fails and
        // impact_details stays empty. optString gives "" for a missing key.
        TestServer.api("administrator", "PUT", "requests/" + requestId, new JSONObject().put("request", new JSONObject().put("description", "Paper jam")));
        assertEquals("", TestServer.api("administrator", "GET", "requests/" + requestId, null).json().getJSONObject("request").optString("impact_details"));
        // Going from Low to High meets all three criteria on this edit, and the action writes
        // impact_details.
        TestServer.api("administrator", "PUT", "requests/" + requestId, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("name", "High"))));
        assertEquals("Priority raised", TestServer.api("administrator", "GET", "requests/" + requestId, null).json().getJSONObject("request").optString("impact_details"));
    }

    // A new group comes after the last group of its own kind: a problem trigger group between takes no place.
    @Test
    void groupOrderCountsGroupsOfItsOwnKind() throws Exception {
        // Worked case: if this request group gets order n, the problem group added next does not
        // advance the request sequence, and the next request group gets n + 1.
        long first = addGroup("request_custom_trigger_group", "Order 88250");
        addGroup("problem_custom_trigger_group", "Order 88251");
        assertEquals(first + 1, addGroup("request_custom_trigger_group", "Order 88252"));
    }

    /**
     * Posts a group of the given entity and returns its order field. The entity name serves as
     * path stem, body key and reply key: "request_custom_trigger_group" posts to
     * "request_custom_trigger_groups" inside a "request_custom_trigger_group" object.
     */
    private static long addGroup(String entity, String name) throws Exception {
        Response added = TestServer.api("administrator", "POST", entity + "s", new JSONObject().put(entity, new JSONObject().put("name", name).put("module_type", "incident_request")));
        // Any status other than 201 fails here, before the reply's group object is read.
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject(entity).getLong("order");
    }

    // metainfo and allowed values of triggers and groups need CommonRequestConfig besides SDAdmin
    @Test
    void metainfoNeedsCommonRequestConfig() throws Exception {
        TestServer.port();
        // One number keys every inserted row: the user, SD user, portal user, technician, login
        // and account all use 90530. The login name triggertech905 is the name passed to
        // TestServer.api below.
        long id = 90530L;
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'triggertech905')", id);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'triggertech905', 'ACTIVE', FALSE)", id);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", id, id);
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, 'triggertech905', '-')", id, id);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        // The account is given role 1 alone. With that role, both metainfo paths answer 4002,
        // while the administrator gets 200.
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, 1)", id);

        // The trigger and the group metainfo paths get the same pair of checks.
        for (String path : new String[] { "request_custom_triggers/metainfo", "request_custom_trigger_groups/metainfo" }) {
            Response denied = TestServer.api("triggertech905", "GET", path, null);
            assertEquals(4002, denied.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), denied.body);
            Response allowed = TestServer.api("administrator", "GET", path, null);
            assertEquals(200, allowed.status, allowed.body);
        }
    }

    // A business rule and its group are listed neither among the problem triggers nor among the
    // request trigger groups.
    @Test
    void workflowListsHoldTheirOwnKindOnly() throws Exception {
        TestServer.port();
        // This group has rule type business_rules but the same module type and site as request
        // trigger groups, so only its rule type sets it apart from them.
        MailServerOnLoopback.update("INSERT INTO WFGroup (ID, NAME, GROUP_ORDER, MODULEID, RULE_TYPE, MODULE_TYPE) VALUES (99680, 'VIP rules 99680', 1, 1, 'business_rules', 'incident_request')");
        MailServerOnLoopback.update("INSERT INTO WFRuleSiteToGroupMapping (GROUPID, SITEID) VALUES (99680, 1)");
        // A rule in that group, with its criteria stored as JSON text in CRITERIAJSON.
        MailServerOnLoopback.update("INSERT INTO WFRule (RULEID, NAME, GROUPID, MODULEID, RULE_TYPE, MODULE_TYPE, CRITERIAJSON) VALUES (99680, 'VIP 99680', 99680, 1, 'business_rules', 'incident_request', ?)",
                "[{\"field\":\"subject\",\"condition\":\"is\",\"values\":[\"VIP\"]}]");

        // The unfiltered problem trigger list must not show the business rule by name.
        Response problemTriggers = TestServer.api("administrator", "GET", "problem_custom_triggers", null);
        assertEquals(200, problemTriggers.status, problemTriggers.body);
        assertEquals(false, problemTriggers.body.contains("VIP 99680"), problemTriggers.body);
        // These criteria match the inserted group on module type and site 1. If the list still
        // leaves the group out, its rule type alone excluded it.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "module_type").put("condition", "is").put("value", "incident_request"))
                .put(new JSONObject().put("field", "site").put("condition", "is").put("value", "1"));
        Response groups = TestServer.api("administrator", "GET", "request_custom_trigger_groups", new JSONObject().put("list_info", new JSONObject().put("search_criteria", criteria)));
        assertEquals(200, groups.status, groups.body);
        assertEquals(false, groups.body.contains("VIP rules 99680"), groups.body);
    }
}
