/*
 * Drives the request business-rule group endpoints through TestServer.api as the administrator,
 * checking the JSON replies and, through MailServerOnLoopback.count, rows in the database. The
 * list and criterion helpers build list_info searches and read back the first response_status
 * message. addGroup posts an incident_request group for a site and returns the order it was given.
 * The tests cover the criteria a group list demands, order numbering within a site, refusal of a
 * problem custom trigger group's id on this path, and a siteless group whose rule fires on a
 * request without a site.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestBusinessRuleGroupHandlerTest {

    /**
     * Sends list_info as the GET input and returns only the first entry of
     * response_status.messages, so callers assert on that message's status_code and field; a reply
     * with no messages makes getJSONArray or getJSONObject(0) throw.
     */
    private static JSONObject list(JSONObject listInfo) throws Exception {
        Response listed = TestServer.api("administrator", "GET", "request_business_rule_groups", new JSONObject().put("list_info", listInfo));
        return listed.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    /**
     * Builds one criterion with the fixed condition is and a single value key; value is an Object,
     * so an int such as site 1 or a string such as incident_request is sent as given.
     */
    private static JSONObject criterion(String field, Object value) {
        return new JSONObject().put("field", field).put("condition", "is").put("value", value);
    }

    @Test
    void groupListNeedsModuleTypeAndSite() throws Exception {
        // Each of the three calls leaves something out and expects 4012 naming it: with no
        // search_criteria the field is search_criteria, with only a site criterion it is
        // module_type, with only a module_type criterion it is site.
        JSONObject none = list(new JSONObject().put("row_count", 10));
        assertEquals(4012, none.getInt("status_code"), none.toString());
        assertEquals("search_criteria", none.getString("field"), none.toString());

        JSONObject noModule = list(new JSONObject().put("search_criteria", new JSONArray().put(criterion("site", 1))));
        assertEquals(4012, noModule.getInt("status_code"), noModule.toString());
        assertEquals("module_type", noModule.getString("field"), noModule.toString());

        JSONObject noSite = list(new JSONObject().put("search_criteria", new JSONArray().put(criterion("module_type", "incident_request"))));
        assertEquals(4012, noSite.getInt("status_code"), noSite.toString());
        assertEquals("site", noSite.getString("field"), noSite.toString());
    }

    // A group's site id may be sent as a number or as a string; each new group of the site comes next in order.
    @Test
    void groupTakesTheNextOrderOfItsSiteWithANumericOrStringSiteId() throws Exception {
        // Worked case: if the first group of site 1 gets order 7, the second, sent with the string
        // "1", must get 8, so the string id counts toward the same site.
        long first = addGroup("Order rules 86300", 1);
        long second = addGroup("Order rules 86301", "1");
        assertEquals(first + 1, second);
    }

    // A group of another kind (a problem custom trigger group) is no business-rule group to read, edit or delete by id;
    // its add is in the system log.
    @Test
    void groupOfAnotherKindIsNotReadEditedOrDeleted() throws Exception {
        Response added = TestServer.api("administrator", "POST", "problem_custom_trigger_groups", new JSONObject().put("problem_custom_trigger_group", new JSONObject().put("name", "Disk problems 86302")));
        String path = "request_business_rule_groups/" + added.json().getJSONObject("problem_custom_trigger_group").getString("id");
        // The pattern has % around the name part, and exactly one ErrorLog row may match the add.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE ?", "New Problem Custom Trigger Group Created. %Name - Disk problems 86302%"));
        // GET, PUT and DELETE on the other kind's id each answer HTTP 404; the PUT is refused
        // although it carries a rename body.
        assertEquals(404, TestServer.api("administrator", "GET", path, null).status);
        assertEquals(404, TestServer.api("administrator", "PUT", path, new JSONObject().put("request_business_rule_group", new JSONObject().put("name", "Disk rules 86302"))).status);
        assertEquals(404, TestServer.api("administrator", "DELETE", path, null).status);
    }

    // A group with no site holds the rules of the requests that have none.
    @Test
    void groupWithNoSiteRunsItsRulesOnARequestWithNoSite() throws Exception {
        // JSONObject.NULL sends an explicit JSON null for site; putting a Java null would drop the
        // key instead.
        Response group = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", "No site 86310").put("module_type", "incident_request").put("site", JSONObject.NULL)));
        assertEquals(201, group.status, group.body);
        JSONObject update = new JSONObject().put("name", "impact_details").put("value", "Siteless 86310");
        JSONObject rule = new JSONObject().put("name", "No site 86310").put("module_type", "incident_request").put("events", new JSONArray().put("created"))
                .put("group", new JSONObject().put("id", group.json().getJSONObject("request_business_rule_group").get("id")))
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("values", new JSONArray().put("No site 86310"))))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "field_update").put("field_update_actions", new JSONArray().put(update))));
        assertEquals(201, TestServer.api("administrator", "POST", "request_business_rules", new JSONObject().put("request_business_rule", rule)).status);
        // The request is posted with a subject only and no site; optString gives an empty string
        // if the rule never set impact_details.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "No site 86310"))).json().getJSONObject("request").getLong("id");
        assertEquals("Siteless 86310", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").optString("impact_details"));
    }

    /**
     * siteId is an Object, so the same helper sends the id as a JSON number or a JSON string; a
     * non-201 reply fails with its body before the order is read.
     */
    private static long addGroup(String name, Object siteId) throws Exception {
        Response added = TestServer.api("administrator", "POST", "request_business_rule_groups", new JSONObject().put("request_business_rule_group",
                new JSONObject().put("name", name).put("module_type", "incident_request").put("site", new JSONObject().put("id", siteId))));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request_business_rule_group").getLong("order");
    }
}
