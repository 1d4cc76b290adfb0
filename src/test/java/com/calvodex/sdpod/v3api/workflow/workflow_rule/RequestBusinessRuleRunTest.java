/*
 * Runs request business rules end to end through the HTTP API and the loopback mail server. Each
 * test creates a rule group for site 1 and one or more rules, each with an event, a subject
 * criterion and field-update or notification actions. It then adds or edits a request whose
 * subject matches and reads the result back. The tests cover a field update plus mail on add, the
 * pairing of group and technician on edit, and the refusal of a rule that changes the site.
 * assignRule and addAndEdit build the edit case.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestBusinessRuleRunTest {

    // A business rule runs inside the request's own add: its field update is saved with the request
    // and its mail goes to the requester and to the members of the request's group (seeded placeholders 2 and 6).
    @Test
    void ruleOnAddUpdatesAFieldAndMailsTheRequesterAndTheGroup() throws Exception {
        // Mail capture starts before any rule can send.
        MailServerOnLoopback.start();
        // The template's subject "Fax jammed 88002" differs from the request subject, so the mail
        // found later comes from this template and not from the request.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, SUBJECT, CONTENT, ISENABLED, MODULE, NOTIFICATIONTYPE) VALUES (88002, 'BR mail 88002', 'Fax jammed 88002', 'A fax request came in', TRUE, 'Request', 'BusinessRule')");
        // A new queue containing technician 2; the request is put in this group so placeholder 6
        // has a member to mail.
        long queue = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Fax desk 88000", "SITEID", 1L);
        TestRows.add("Queue_Technician", "QUEUEID", "QUEUEID", queue, "TECHNICIANID", 2L);
        Response group = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Fax rules 88000").put("module_type", "incident_request").put("site", new JSONObject().put("id", "1"))));
        assertEquals(201, group.status, group.body);
        long groupId = group.json().getJSONObject("request_business_rule_group").getLong("id");

        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Fax line down");
        JSONObject notification = new JSONObject().put("notification_template", new JSONObject().put("id", 88002)).put("mode", "E_MAIL")
                .put("recipients", new JSONObject().put("to", new JSONObject().put("placeholders", new JSONArray().put(2).put(6))));
        // The rule fires only on created and only for the exact subject "Fax jammed 88000", with a
        // field update and a notification as its two actions.
        JSONObject rule = new JSONObject().put("name", "Fax 88000").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Fax jammed 88000"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update)))
                        .put(new JSONObject().put("type", "notification").put("notification_action", notification)));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);

        // Requester 3, site 1 and the new queue are set so the rule group's site and both
        // placeholders resolve.
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Fax jammed 88000")
                .put("requester", new JSONObject().put("id", 3)).put("site", new JSONObject().put("id", 1)).put("group", new JSONObject().put("id", queue))));
        assertEquals(201, request.status, request.body);
        long id = request.json().getJSONObject("request").getLong("id");
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        // optString gives an empty string when the field is missing, so if the rule did not run
        // the test fails here with the body shown.
        assertEquals("Fax line down", read.json().getJSONObject("request").optString("impact_details"), read.body);
        // one mail to both, a copy in each mailbox
        List<MimeMessage> mails = MailServerOnLoopback.sentTo("guest@localhost", "Fax jammed 88002");
        // Two captured copies with this subject are expected; the recipient list below shows both
        // addresses are on the first copy.
        assertEquals(2, mails.size());
        // The order is fixed: guest@localhost from placeholder 2, then administrator@localhost,
        // the group's technician, as getAllRecipients returns them.
        assertEquals("[guest@localhost, administrator@localhost]", Arrays.asList(mails.get(0).getAllRecipients()).toString());
    }

    // On edit a rule's group and technician are applied together only where the technician is in the group,
    // whether the rule gives them as {"id":..} or as a plain id.
    @Test
    void ruleOnEditSetsTheGroupOnlyWithATechnicianOfIt() throws Exception {
        // No mail server is started here; only the request's group and technician are checked.
        TestServer.port();
        // Phone desk has technician 2; Empty desk gets no technician row at all.
        long desk = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Phone desk 88010", "SITEID", 1L);
        TestRows.add("Queue_Technician", "QUEUEID", "QUEUEID", desk, "TECHNICIANID", 2L);
        long empty = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Empty desk 88010", "SITEID", 1L);
        Response group = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Phone rules 88010").put("module_type", "incident_request").put("site", new JSONObject().put("id", "1"))));
        long groupId = group.json().getJSONObject("request_business_rule_group").getLong("id");
        // Dead gets the group and technician as {"id": "..."} objects and uses Phone desk, which
        // contains technician 2.
        assignRule(groupId, "Phone dead 88010", new JSONObject().put("id", String.valueOf(desk)), new JSONObject().put("id", "2"));
        // Noisy gets plain id strings and uses Empty desk, which does not contain technician 2.
        assignRule(groupId, "Phone noisy 88010", String.valueOf(empty), "2");

        // The rules fire on edited, so each request is added with a non-matching subject and then
        // edited to the matching one.
        long dead = addAndEdit("Phone dead 88010");
        long noisy = addAndEdit("Phone noisy 88010");
        JSONObject assigned = TestServer.api("administrator", "GET", "requests/" + dead, null).json().getJSONObject("request");
        // Technician 2 is in Phone desk, so both fields are applied.
        assertEquals(desk, assigned.getJSONObject("group").getLong("id"), assigned.toString());
        assertEquals(2, assigned.getJSONObject("technician").getLong("id"), assigned.toString());
        JSONObject techOnly = TestServer.api("administrator", "GET", "requests/" + noisy, null).json().getJSONObject("request");
        // Technician 2 is not in Empty desk: the technician is still set but the group stays
        // empty.
        assertTrue(techOnly.isNull("group"), techOnly.toString());
        assertEquals(2, techOnly.getJSONObject("technician").getLong("id"), techOnly.toString());
    }

    // A rule that moves a new request to another site refuses the add, with the text of its reason.
    @Test
    void ruleThatChangesTheSiteRefusesTheRequest() throws Exception {
        // A second site is created so the rule has a site other than 1 to move the request to.
        long branch = TestServer.api("administrator", "POST", "sites", new JSONObject().put("site", new JSONObject().put("name", "Branch office 88020")))
                .json().getJSONObject("site").getLong("id");
        long groupId = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "Site rules 88020").put("module_type", "incident_request").put("site", new JSONObject().put("id", "1"))))
                .json().getJSONObject("request_business_rule_group").getLong("id");
        // The field update's value is the branch site's id, as a string inside an object.
        JSONObject update = new JSONObject().put("name", "site").put("value", new JSONObject().put("id", String.valueOf(branch)));
        JSONObject rule = new JSONObject().put("name", "Move 88020").put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("created"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("Move me 88020"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        assertEquals(201, TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule)).status);

        // The request is added in site 1 with the matching subject; the rule's site change makes
        // the whole add fail, not just the action.
        Response refused = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Move me 88020").put("site", new JSONObject().put("id", 1))));
        JSONObject message = refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // 4001 comes with the rule's reason text as the message.
        assertEquals(4001, message.getInt("status_code"), refused.body);
        assertEquals("The site of the request cannot be changed by a business rule.", message.getString("message"));
    }

    /**
     * queue and technician are typed Object so the same helper can send either {"id":..} objects
     * or plain strings. Both updates go into one field_update action on the edited event.
     */
    private static void assignRule(long groupId, String subject, Object queue, Object technician) throws Exception {
        JSONArray updates = new JSONArray().put(new JSONObject().put("name", "group").put("value", queue))
                .put(new JSONObject().put("name", "technician").put("value", technician));
        JSONObject rule = new JSONObject().put("name", subject).put("module_type", "incident_request").put("group", new JSONObject().put("id", groupId))
                .put("events", new JSONArray().put("edited"))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put(subject))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", updates)));
        Response added = TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule));
        assertEquals(201, added.status, added.body);
    }

    private static long addAndEdit(String subject) throws Exception {
        // The add uses the subject without "88010", so "Phone dead 88010" becomes "Phone dead "
        // and the rule's criterion first matches on the edit.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject.replace("88010", "")).put("site", new JSONObject().put("id", 1))))
                .json().getJSONObject("request").getLong("id");
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", subject)));
        // The edit must return 200 before the caller reads the rule's updates back.
        assertEquals(200, edited.status, edited.body);
        return id;
    }
}
