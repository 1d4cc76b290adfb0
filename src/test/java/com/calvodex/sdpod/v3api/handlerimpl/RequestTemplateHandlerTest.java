/*
 * Exercises the request template endpoints end to end through the in-process test server. A
 * template is seeded either as rows written straight to the database or by a POST, then read back
 * over the API, used to raise requests, and looked up through the requests' template lookup. Each
 * test builds its own rows and gives them distinct names, so the tests share only the server and
 * database and need no order between them. The listed helper scans a lookup's values for an id,
 * and every lookup assertion relies on it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestTemplateHandlerTest {

    @Test
    void serviceTemplateWithoutImageShowsTheServiceIcon() throws Exception {
        // Called before rows are written directly through DataAccess. The test that goes only
        // through the API does not call it.
        TestServer.port();
        DataObject dobj = DataAccess.constructDataObject();
        Row template = new Row("RequestTemplate_List");
        // The nanoTime suffix keeps the name apart from templates that earlier runs left in the
        // same database.
        template.set("TEMPLATENAME", "Laptop request " + System.nanoTime());
        template.set("STATUS", "ACTIVE");
        template.set("IS_CATALOG_TEMPLATE", true);
        // The generated service id becomes the template's parent service, and the response must
        // echo it back as service_category.id.
        Long category = com.adventnet.servicedesk.server.TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Laptops " + System.nanoTime());
        template.set("PARENT_SERVICE", category);
        dobj.addRow(template);
        // The object that add returns is reassigned to dobj, so the generated TEMPLATEID is read
        // from what the persistence layer gave back.
        dobj = DataAccess.add(dobj);
        Long id = (Long) dobj.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        DataObject custom = DataAccess.constructDataObject();
        Row customization = new Row("Template_Customization");
        customization.set("TEMPLATEID", id);
        // The customization's image is blank and it has no layouts, so the assertion below expects
        // the catalog template's image to fall back to the service default icon path.
        customization.set("CUSTOM_JSON", new JSONObject().put("image", "").put("layouts", new org.json.JSONArray()).toString());
        custom.addRow(customization);
        DataAccess.add(custom);

        // Each assertion passes the response body as its message, so a failure prints what the
        // server sent.
        Response response = TestServer.api("administrator", "GET", "request_templates/" + id, null);
        assertEquals(200, response.status, response.body);
        JSONObject got = response.json().getJSONObject("request_template");
        assertEquals("/custom/templateicons/service-default.svg", got.getString("image"), response.body);
        // This follows from IS_CATALOG_TEMPLATE being set to true on the row above.
        assertEquals(true, got.getBoolean("is_service_template"), response.body);
        // read with its service category
        assertEquals(category.longValue(), got.getJSONObject("service_category").getLong("id"), response.body);
    }

    // A template added over the API carries its field defaults row, so a request can be raised on it,
    // and without a status it is active, so the request lookup offers it.
    @Test
    void templateAddedOverTheAPITakesRequests() throws Exception {
        // Only a name is posted. The generated id is taken from the created template in the
        // response, and no status is sent.
        long id = TestServer.api("administrator", "POST", "request_templates", new JSONObject().put("request_template", new JSONObject().put("name", "Projector fault 89720")))
                .json().getJSONObject("request_template").getLong("id");
        // The request names the template by id alone. A 201 that carries the same template id back
        // shows the template accepts requests.
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject()
                .put("subject", "Projector flickers").put("template", new JSONObject().put("id", id))));
        assertEquals(201, request.status, request.body);
        assertEquals(id, request.json().getJSONObject("request").getJSONObject("template").getLong("id"), request.body);
        // the request's template, read under the request; and a template read under a maintenance
        Response under = TestServer.api("administrator", "GET", "requests/" + request.json().getJSONObject("request").getLong("id") + "/request_templates/" + id, null);
        assertEquals("Projector fault 89720", under.json().getJSONObject("request_template").getString("name"), under.body);
        // The maintenance is created with only a subject, just to give a parent for the nested
        // template read below.
        long maintenance = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "Projector check")))
                .json().getJSONObject("request_maintenance").getLong("id");
        Response underMaintenance = TestServer.api("administrator", "GET", "request_maintenances/" + maintenance + "/request_templates/" + id, null);
        assertEquals("Projector fault 89720", underMaintenance.json().getJSONObject("request_template").getString("name"), underMaintenance.body);
        // The lookup asks for up to 100 values in a single page, and listed checks only that page.
        Response lookup = TestServer.api("administrator", "GET", "requests/template/allowed_values", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertTrue(listed(lookup.json().getJSONArray("template"), id), lookup.body);
        // the new-request page on it starts the request at the template's default status, Open
        Response page = TestServer.call("administrator", "GET", "/WorkOrder.do", java.util.Map.of("reqTemplate", String.valueOf(id)));
        // Both markers must appear in the rendered page: the mode shows a new request is being
        // built, and the status value must be 1.
        assertTrue(page.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>") && page.body.contains("<dt>status</dt><dd>1</dd>"), page.body);
    }

    /**
     * Linear scan that returns true on the first value whose id equals the given one, and false
     * for an empty array. A value without an id makes getLong throw rather than return false.
     */
    private static boolean listed(JSONArray values, long id) {
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getLong("id") == id) {
                return true;
            }
        }
        return false;
    }

    // A technician loses the requester layout and the approval/task configurations; a requester
    // sees only the request fields of his layout. The request lookup offers active templates only.
    @Test
    void templateIsTrimmedPerUserAndLookupOffersActiveTemplates() throws Exception {
        TestServer.port();
        // TestRows.add takes column and value pairs and returns the generated key.
        // IS_CATALOG_TEMPLATE false makes this a plain template.
        long id = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Access card " + System.nanoTime(), "STATUS", "ACTIVE", "IS_CATALOG_TEMPLATE", false);
        JSONObject subject = new JSONObject().put("name", "subject");
        // The same subject object goes into both layouts. Only the technician layout also holds
        // priority, and the request defaults fill both fields, so the requester view below can
        // drop priority but keep subject.
        JSONObject custom = new JSONObject()
                .put("layouts", new JSONArray()
                        .put(new JSONObject().put("name", "technician_layout").put("sections", new JSONArray().put(new JSONObject().put("fields", new JSONArray().put(subject).put(new JSONObject().put("name", "priority"))))))
                        .put(new JSONObject().put("name", "requester_layout").put("sections", new JSONArray().put(new JSONObject().put("fields", new JSONArray().put(subject))))))
                .put("approval_configurations", new JSONObject().put("level", 1))
                .put("task_configurations", new JSONObject().put("tasks", 1))
                .put("request", new JSONObject().put("subject", "Card").put("priority", new JSONObject().put("name", "High")));
        TestRows.addRow("Template_Customization", "TEMPLATEID", id, "CUSTOM_JSON", custom.toString());

        // Read as the administrator, which the assertions treat as the technician view: one layout
        // left, and no approval or task configurations.
        Response technician = TestServer.api("administrator", "GET", "request_templates/" + id, null);
        JSONObject forTechnician = technician.json().getJSONObject("request_template");
        assertEquals(1, forTechnician.getJSONArray("layouts").length(), technician.body);
        assertEquals("technician_layout", forTechnician.getJSONArray("layouts").getJSONObject(0).getString("name"));
        assertFalse(forTechnician.has("approval_configurations") || forTechnician.has("task_configurations"), technician.body);
        // Priority survives here because the technician layout lists it.
        assertTrue(forTechnician.getJSONObject("request").has("priority"), technician.body);

        // The guest reads as a requester. Its layout lists only subject, so the default subject
        // "Card" remains and priority is removed.
        Response requester = TestServer.api("guest", "GET", "request_templates/" + id, null);
        JSONObject forRequester = requester.json().getJSONObject("request_template").getJSONObject("request");
        assertEquals("Card", forRequester.getString("subject"), requester.body);
        assertFalse(forRequester.has("priority"), requester.body);

        // An inactive template is seeded next to the active one, so each lookup must include the
        // first and exclude this one.
        long inactive = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Old badge " + System.nanoTime(), "STATUS", "INACTIVE", "IS_CATALOG_TEMPLATE", false);
        // putOpt skips a null value, so the first pass sends no context key at all, and the second
        // pass sends list_view_filter. Both must filter by status in the same way.
        for (String context : new String[] {null, "list_view_filter"}) {
            JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 100)).putOpt("context", context);
            Response lookup = TestServer.api("administrator", "GET", "requests/template/allowed_values", input);
            JSONArray values = lookup.json().getJSONArray("template");
            assertTrue(listed(values, id) && !listed(values, inactive), lookup.body);
        }
    }
}
