/*
 * Tests WOTemplateUtil along two paths: SDAjaxServlet actions fetched over the test server as the
 * administrator, and direct calls on WOTemplateUtil.getInstance(). Each direct call sits between
 * TestLogin.signIn and a finally block that flushes the credentials and removes MDHThreadLocal, so
 * no login state is left on the thread for the next call. Templates, form fields, queues and rules
 * are seeded through DataAccess, as the template helper does, or through TestRows. Results are
 * checked in the JSON answer or by counting rows with TestRows.count. Template 1 is read but never
 * created here; the test server already holds it as the default.
 */
package com.adventnet.servicedesk.utils;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WOTemplateUtilTest {

    /**
     * Sends a GET to SDAjaxServlet as the administrator and reads params as key, value pairs:
     * ajax("action", "getResourceJson", "woID", "5") gives the map {action=getResourceJson,
     * woID=5}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated
     * key keeps its last value.
     */
    private static Response ajax(String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call("administrator", "GET", "/servlet/SDAjaxServlet", map);
    }

    // A request template with the given form fields, added through the persistence layer so the template caches see it.
    private static void template(long id, String name, String... fields) throws Exception {
        // All rows go into one DataObject, which a single DataAccess.add writes at the end.
        DataObject dobj = DataAccess.constructDataObject();
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATEID", id);
        template.set("TEMPLATENAME", name);
        template.set("STATUS", "ACTIVE");
        template.set("ISDELETED", Boolean.FALSE);
        dobj.addRow(template);
        // The RequestTemplate_Fields row gives the template a STATUSID of 1.
        Row defaults = new Row("RequestTemplate_Fields");
        defaults.set("TEMPLATEID", id);
        defaults.set("STATUSID", 1L);
        dobj.addRow(defaults);
        // Writes one Form_Customizer row per field under the form name "WorkOrder_" plus the
        // template name, with the field's array position as both requester and technician index.
        // Fields "status" and "mode" become rows at index 0 and 1, and with no fields only the two
        // template rows are written.
        for (int i = 0; i < fields.length; i++) {
            Row field = new Row("Form_Customizer");
            field.set("FORM_NAME", "WorkOrder_" + name);
            field.set("FIELD_NAME", fields[i]);
            field.set("INDEX_REQ", i);
            field.set("INDEX_TECH", i);
            field.set("VIEWABLE", Boolean.TRUE);
            dobj.addRow(field);
        }
        DataAccess.add(dobj);
    }

    @Test
    void resourcesNeedARequestOrATemplate() throws Exception {
        // With neither woID nor templateId the servlet still answers 200 and reports the failure
        // inside the JSON body.
        Response missing = ajax("action", "getResourceJson");
        assertEquals(200, missing.status, missing.body);
        assertEquals("failure", missing.json().getString("status"));
        assertEquals("woID is missing", missing.json().getString("message"));
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector bulb")));
        Map<String, String> params = new HashMap<>();
        params.put("action", "getResourceJson");
        params.put("woID", String.valueOf(request.json().getJSONObject("request").getLong("id")));
        // The guest asks for the resources of a request the administrator raised, and gets a
        // failure status.
        Response foreign = TestServer.call("guest", "GET", "/servlet/SDAjaxServlet", params);
        assertEquals("failure", foreign.json().getString("status"), foreign.body);
        Response own = ajax("action", "getResourceJson", "woID", params.get("woID"));
        // The owner's request has no resources, so the answer is an empty JSON object.
        assertEquals(0, own.json().length(), own.body);
        // a template with one resource asking one text question
        long resource = TestRows.add("CatalogResource", "UID", "TITLE", "Projector");
        long question = TestRows.add("Questions", "QUESTIONID", "QUESTION", "Which room?", "TYPE", "text", "REFERENCED", 0L);
        TestRows.addRow("Resource_Question", "UID", resource, "QUESTIONID", question, "CATRESID", resource);
        // Only a mapping row ties the resource to template id 96109; no RequestTemplate_List row
        // is added for it here.
        TestRows.addRow("ResourceTemplateMapping", "RESOURCEID", resource, "TEMPLATEID", 96109L);
        Response ofTemplate = ajax("action", "getResourceJson", "templateId", "96109");
        assertEquals(200, ofTemplate.status, ofTemplate.body);
        // Each question is keyed by its resource and question id, so resource 7 with question 12
        // is found under "RES_7_QUS_12".
        JSONObject asked = ofTemplate.json().getJSONObject("RES_" + resource + "_QUS_" + question);
        assertEquals(1, ofTemplate.json().length(), ofTemplate.body);
        assertEquals("RES_" + resource, asked.getString("ResourceID"), ofTemplate.body);
        assertEquals("text", asked.getString("TYPE"), ofTemplate.body);
        assertEquals("Which room?", asked.getString("TITLE"), ofTemplate.body);
    }

    @Test
    void requestRulesStayBehindTheAutomationLicence() throws Exception {
        // INCIDENT rules come back as an empty object even with module, template, user type and
        // mode all given.
        Response rules = ajax("action", "getTemplateRulesJson", "module", "INCIDENT", "templateId", "1", "sdUserType", "technician", "mode", "new");
        assertEquals(200, rules.status, rules.body);
        assertEquals("{}", rules.body.trim());
        Response noTemplate = ajax("action", "getTemplateRulesJson", "module", "INCIDENT");
        // the NumberFormatException ends in the servlet's catch: nothing is written
        assertEquals("", noTemplate.body.trim());
    }

    /**
     * Builds a technician rule for the onform_load event with no criteria or actions, applying to
     * all operations and to the one template given. Only the name, the enabled flag and the
     * template id change between calls.
     */
    private static JSONObject rule(String name, boolean enabled, long templateId) {
        return new JSONObject().put("RULENAME", name).put("RuleEvent", "onform_load").put("CRITERIAS", new JSONArray()).put("ACTIONS", new JSONArray())
                .put("ISENABLED", enabled).put("USERTYPE", "technician").put("OPERATIONTYPE", "all").put("TEMPLATEIDS", new JSONArray().put(templateId)).put("RULETYPE", 1);
    }

    @Test
    void changeFormRulesAreSavedAndOnlyEnabledOnesServed() throws Exception {
        TestLogin.signIn("administrator");
        try {
            WOTemplateUtil util = WOTemplateUtil.getInstance();
            // saveRuleData runs under the administrator's login, and a non-null result counts as
            // saved. One rule is enabled and one disabled, both on template 96103.
            assertTrue(util.saveRuleData(rule("Lock the risk field", true, 96103L), "96103", "CHANGE", "", null) != null);
            assertTrue(util.saveRuleData(rule("Hide the plan", false, 96103L), "96103", "CHANGE", "", null) != null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // Served rules are grouped under their event name. The disabled rule is missing from
        // onform_load, and no onform_submit key appears because neither rule uses that event.
        Response rules = ajax("action", "getTemplateRulesJson", "module", "CHANGE", "templateId", "96103", "sdUserType", "technician", "mode", "new");
        assertEquals(200, rules.status, rules.body);
        JSONArray onLoad = rules.json().getJSONArray("onform_load");
        assertEquals(1, onLoad.length(), rules.body);
        assertEquals("Lock the risk field", onLoad.getJSONObject(0).getString("RULENAME"));
        assertTrue(!rules.json().has("onform_submit"), rules.body);

        // a disabled rule is no longer served
        long ruleId = onLoad.getJSONObject(0).getLong("RULEID");
        TestLogin.signIn("administrator");
        try {
            // changeStatusRulesArray with false disables each listed rule id; here that is the one
            // rule that was still served.
            WOTemplateUtil.getInstance().changeStatusRulesArray(new String[] {String.valueOf(ruleId)}, false);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        Response disabled = ajax("action", "getTemplateRulesJson", "module", "CHANGE", "templateId", "96103", "sdUserType", "technician", "mode", "new");
        // With no enabled rule left, the answer is an empty object again.
        assertEquals("{}", disabled.body.trim());

        // the template's own rules go with the template
        TestLogin.signIn("administrator");
        try {
            WOTemplateUtil.getInstance().deleteTemplateRules("96103", "CHANGE");
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The template's rule mappings and the served rule's data rows must both be gone.
        assertEquals(0, count("SELECT COUNT(*) FROM RuleTemplatesMap WHERE TEMPLATEID = ?", 96103L));
        assertEquals(0, count("SELECT COUNT(*) FROM RuleData WHERE RULEID = ?", ruleId));
    }

    @Test
    void fieldJsonListsTheTemplateFields() throws Exception {
        // AllowedValues maps a status name to its id as a string, so "Open" gives "1".
        Response fields = ajax("action", "getFieldJson", "module", "INCIDENT", "templateId", "1");
        assertEquals(200, fields.status, fields.body);
        assertEquals("1", fields.json().getJSONObject("STATUS").getJSONObject("AllowedValues").getString("Open"), fields.body);
        assertEquals("multiselect", fields.json().getJSONObject("MODE").getString("TYPE"), fields.body);
    }

    // An item under a category and subcategory (Toner under Printer under Hardware) leaves the template fields listed.
    @Test
    void fieldJsonListsTheTemplateFieldsBesideAnItem() throws Exception {
        // The return value is unused; the call comes before any rows are written.
        TestServer.port();
        long category = TestRows.add("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", "Hardware 96104");
        long sub = TestRows.add("SubCategoryDefinition", "SUBCATEGORYID", "NAME", "Printer 96104", "CATEGORYID", category);
        TestRows.add("ItemDefinition", "ITEMID", "NAME", "Toner 96104", "SUBCATEGORYID", sub);
        // This is the same call as for plain template 1, and it must still give the STATUS field
        // once the item rows exist.
        Response fields = ajax("action", "getFieldJson", "module", "INCIDENT", "templateId", "1");
        assertEquals("1", fields.json().getJSONObject("STATUS").getJSONObject("AllowedValues").getString("Open"), fields.body);
    }

    @Test
    void switchingTemplatesDropsTheFieldsTheNewOneLacks() throws Exception {
        TestLogin.signIn("administrator");
        try {
            // Template 96102 lacks the "group" field that 96101 has; both share "status" and
            // "mode".
            template(96101L, "Printer fault 96101", "status", "group", "mode");
            template(96102L, "Printer fault 96102", "status", "mode");
            // The removed fields are those of the old template that the new one lacks: {status,
            // group, mode} minus {status, mode} leaves [group].
            ArrayList removed = WOTemplateUtil.getInstance().getRemovedTemplateFields(96101L, 96102L);
            assertEquals(Arrays.asList("group"), removed);
            assertEquals("Printer fault 96102", WOTemplateUtil.getInstance().getTemplateName(96102L));
            // The JSON form holds the id as the string "96102".
            assertEquals("96102", WOTemplateUtil.getInstance().getTemplateNameAsJSON(96102L).getString("id"));
            // An unknown template id gives null from both the name lookup and the JSON lookup.
            assertNull(WOTemplateUtil.getInstance().getTemplateName(96999L));
            assertNull(WOTemplateUtil.getInstance().getTemplateNameAsJSON(96999L));
            // The layout of default template 1 for the "new" form includes a "status" key.
            JSONObject layout = WOTemplateUtil.getInstance().getTemplateFieldsJSON(1L, 2L, "new");
            assertTrue(layout.has("status"), layout.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void requestsOfATemplateLoseTheFieldsItDropped() throws Exception {
        TestLogin.signIn("administrator");
        try {
            template(96104L, "Network fault 96104", "status", "group", "mode");
            // Queue 96105 is added so that the request can be given a group.
            DataObject group = DataAccess.constructDataObject();
            Row queue = new Row("QueueDefinition");
            queue.set("QUEUEID", 96105L);
            queue.set("QUEUENAME", "Network 96105");
            queue.set("ISDELETED", Boolean.FALSE);
            group.addRow(queue);
            DataAccess.add(group);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // The request takes template 96104, with group 96105 and mode 2 set.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Switch port dead")
                .put("template", new JSONObject().put("id", 96104)).put("group", new JSONObject().put("id", 96105)).put("mode", new JSONObject().put("id", 2))));
        assertEquals(201, added.status, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");
        // The group is stored as one WorkOrder_Queue row.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder_Queue WHERE WORKORDERID = ?", requestId));

        TestLogin.signIn("administrator");
        try {
            // Resetting "group" on this one request deletes its WorkOrder_Queue row; the third
            // argument is left null.
            WOTemplateUtil.getInstance().resetRemovedTemplateFields(new Long[] {requestId}, new ArrayList(Arrays.asList("group")), null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder_Queue WHERE WORKORDERID = ?", requestId));
        // Mode was not in the removed list, so MODEID 2 stays.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ? AND MODEID = 2", requestId));
    }

    // A failing lookup (here the mode, which a requester's form layout needs) gives an empty object, not an error.
    @Test
    void templateFieldsAreEmptyWhenALookupFails() throws Exception {
        TestServer.port();
        assertTrue(WOTemplateUtil.getInstance().getTemplateFieldsJSON(1L, 2L, "newWO").length() > 0);
        // With 3 and no layout, the same template gives exactly "{}" rather than throwing.
        assertEquals("{}", WOTemplateUtil.getInstance().getTemplateFieldsJSON(1L, 3L, null).toString());
    }

    @Test
    void templateLookUps() throws Exception {
        TestLogin.signIn("administrator");
        try {
            // Has no form fields, so only the template row and its default-field row are written.
            template(96106L, "Access card 96106");
            DataObject catalog = DataAccess.constructDataObject();
            // A catalog template with INACTIVE status and a parent service, with ISDELETED left
            // unset.
            Row item = new Row("RequestTemplate_List");
            item.set("TEMPLATEID", 96107L);
            item.set("TEMPLATENAME", "New laptop 96107");
            item.set("STATUS", "INACTIVE");
            item.set("IS_CATALOG_TEMPLATE", Boolean.TRUE);
            item.set("PARENT_SERVICE", 96108L);
            catalog.addRow(item);
            DataAccess.add(catalog);
            WOTemplateUtil util = WOTemplateUtil.getInstance();
            assertEquals(Long.valueOf(1L), util.getDefaultTemplateID());
            // The name lookup ignores case, so "ACCESS CARD 96106" finds "Access card 96106"; an
            // unknown name gives null.
            assertEquals(Long.valueOf(96106L), util.getTemplateId("ACCESS CARD 96106"));
            assertEquals(null, util.getTemplateId("No such template 96106"));
            assertTrue(util.isCatalogTemplate(96107L));
            // An INACTIVE status counts as disabled.
            assertTrue(util.isTemplateDisabled(96107L));
            // The String overload looks the template up by name; an ordinary template is not a
            // catalog one.
            assertTrue(!util.isCatalogTemplate("Access card 96106"));
            assertTrue(!util.isTemplateDeleted(96106L));
            assertTrue(!util.isTemplateDisabled(96106L));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void bulkEditOffersTheEditableFieldsInOrder() throws Exception {
        TestLogin.signIn("administrator");
        try {
            List<String> names = new ArrayList<>();
            // Each element of getWOBulkEditFields is cast to FieldDetail to read its column name.
            for (Object field : WOTemplateUtil.getInstance().getWOBulkEditFields()) {
                names.add(((FieldDetail) field).getName());
            }
            assertTrue(!names.contains("TITLE") && !names.contains("DESCRIPTION"), names.toString());
            // indexOf gives -1 for a missing name, so the first two checks also prove that
            // REQUESTTYPEID and STATUSID are offered. MODEID must also be present to sort after
            // URGENCYID.
            assertTrue(names.indexOf("REQUESTTYPEID") == 0 && names.indexOf("STATUSID") == 1 && names.indexOf("MODEID") > names.indexOf("URGENCYID"), names.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
