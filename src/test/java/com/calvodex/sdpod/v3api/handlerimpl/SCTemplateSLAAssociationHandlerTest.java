/*
 * Tests service template SLA associations through the test server. The tests cover creating
 * associations, validating a request's service_sla against its template, how a request's SLA and
 * due time follow the association on create, edit and template change, and the lookups read by the
 * association and request forms. Each test seeds its own service SLAs, and sometimes service
 * templates, through TestRows, then checks results in the JSON or in WorkOrder columns read with
 * TestRows.count. Seeded template ids are relied on: 1 acts as an incident template that takes no
 * association, and 2 as a service template.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SCTemplateSLAAssociationHandlerTest {

    /**
     * Returns the first entry of response_status.messages. org.json throws when the response
     * carries none.
     */
    private static JSONObject firstMessage(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void requestMayTakeOnlyAnSLAOfItsOwnTemplate() throws Exception {
        TestServer.port();
        // The SLA is marked as a service SLA, the kind every association in these tests links.
        Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Hardware within a day", "ISSERVICESLA", true);

        // an SLA association of the service template Default Service Item (2)
        Response added = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", 2)).put("is_default_sla", true)));
        assertEquals(201, added.status, added.body);
        long associationId = added.json().getJSONObject("service_template_sla_association").getLong("id");

        // The association belongs to template 2, but the request names template 1, so the test
        // expects code 4001 on service_sla.
        Response otherTemplate = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Keyboard for Bo")
                .put("template", new JSONObject().put("id", 1)).put("service_sla", new JSONObject().put("id", associationId))));
        assertEquals(4001, firstMessage(otherTemplate).getInt("status_code"), otherTemplate.body);
        assertEquals("service_sla", firstMessage(otherTemplate).getString("field"), otherTemplate.body);

        // Without a template, the association cannot be checked against one, and the test expects
        // code 4012 naming template.
        Response noTemplate = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mouse for Bo")
                .put("service_sla", new JSONObject().put("id", associationId))));
        assertEquals(4012, firstMessage(noTemplate).getInt("status_code"), noTemplate.body);
        assertEquals("template", firstMessage(noTemplate).getString("field"), noTemplate.body);
    }

    // A service request takes its SLA from the SLA association it is given, else from its template's default one.
    @Test
    void serviceRequestTakesTheSLAOfItsAssociation() throws Exception {
        TestServer.port();
        // The template is seeded as rows rather than posted, so its fields row with a default
        // status is added by hand before requests are raised on it.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Monitor 88911", "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", true,
                "PARENT_SERVICE", TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Monitors 88911"));
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Monitor within a day", "ISSERVICESLA", true, "ORDERID", -1L);
        // another service SLA, first by order
        TestRows.add("SLADefinition", "SLAID", "SLANAME", "Monitor within an hour", "ISSERVICESLA", true, "ORDERID", -2L);
        // The association marks the -1 SLA as default. The -2 SLA comes first by order, so a
        // request ending on slaId shows that the association, not the order, chose the SLA.
        long associationId = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", template)).put("is_default_sla", true)))
                .json().getJSONObject("service_template_sla_association").getLong("id");

        // without one, the template's default association
        Response byDefault = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Screen for Bo")
                .put("template", new JSONObject().put("id", template))));
        // TestRows.count is used here to read a single numeric column, not only a COUNT. With no
        // service_sla sent, SERVICE_SLA must equal the default association's id.
        assertEquals(associationId, TestRows.count("SELECT SERVICE_SLA FROM WorkOrder WHERE WORKORDERID = ?", byDefault.json().getJSONObject("request").getLong("id")), byDefault.body);

        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor for Bo")
                .put("template", new JSONObject().put("id", template)).put("service_sla", new JSONObject().put("id", associationId))));
        assertEquals(201, added.status, added.body);
        // Naming the association directly must also set the request's SLAID to the associated SLA.
        assertEquals(slaId, TestRows.count("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", added.json().getJSONObject("request").getLong("id")));

        // an edit naming another association takes its SLA
        Long otherSla = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Monitor within a week", "ISSERVICESLA", true, "ORDERID", -3L, "DUEBYDAYS", 7L);
        // A second, non-default association on the same template, whose SLA is due in 7 days. It
        // is used only by the edit below.
        long otherAssociation = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                new JSONObject().put("sla", new JSONObject().put("id", otherSla)).put("template", new JSONObject().put("id", template)).put("is_default_sla", false)))
                .json().getJSONObject("service_template_sla_association").getLong("id");
        long requestId = added.json().getJSONObject("request").getLong("id");
        // The edit sends only service_sla, and SLAID must switch to the other association's SLA.
        Response edited = TestServer.api("administrator", "PUT", "requests/" + requestId, new JSONObject().put("request", new JSONObject().put("service_sla", new JSONObject().put("id", otherAssociation))));
        assertEquals(200, edited.status, edited.body);
        assertEquals(otherSla, TestRows.count("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", requestId), edited.body);
        // naming the association it has keeps a due time given earlier
        TestServer.api("administrator", "PUT", "requests/" + requestId, new JSONObject().put("request", new JSONObject().put("due_by_time", new JSONObject().put("value", "1893456000000"))));
        TestServer.api("administrator", "PUT", "requests/" + requestId, new JSONObject().put("request", new JSONObject().put("service_sla", new JSONObject().put("id", otherAssociation))));
        // Naming the association the request already has must leave the due time set just before
        // unchanged, instead of deriving a new one.
        assertEquals(1893456000000L, TestRows.count("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", requestId));
    }

    // A request's service_sla lookup offers the associations, each with its SLA as a record.
    @Test
    void requestLookupOffersTheAssociationsWithTheirSLA() throws Exception {
        TestServer.port();
        Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Printers within two days", "ISSERVICESLA", true);
        long associationId = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", 2))))
                .json().getJSONObject("service_template_sla_association").getLong("id");

        // With up to 100 values in one page, slaName stays null if the association is absent, and
        // the assertion fails showing the body.
        Response lookup = TestServer.api("administrator", "GET", "requests/service_sla/allowed_values", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertEquals(200, lookup.status, lookup.body);
        JSONArray values = lookup.json().getJSONArray("service_sla");
        String slaName = null;
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getLong("id") == associationId) {
                slaName = values.getJSONObject(i).getJSONObject("sla").getString("name");
            }
        }
        assertEquals("Printers within two days", slaName, lookup.body);
    }

    // The association form reads a template's associations, the SLAs not yet associated to it and, under an SLA, its template lookup.
    @Test
    void associationsAreReadUnderTheirTemplateAndSLA() throws Exception {
        TestServer.port();
        Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Scanners within a day", "ISSERVICESLA", true);
        TestRows.add("SLADefinition", "SLAID", "SLANAME", "Scanners within a week", "ISSERVICESLA", true);
        long associationId = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", 2))))
                .json().getJSONObject("service_template_sla_association").getLong("id");
        Response listed = TestServer.api("administrator", "GET", "request_templates/2/service_template_sla_associations", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        // Both the quoted and the unquoted forms of the id are accepted, so the check holds
        // whether the id is serialized as a string or a number.
        assertEquals(true, listed.body.contains("\"id\":\"" + associationId + "\"") || listed.body.contains("\"id\":" + associationId), listed.body);
        // The SLA lookup under template 2 must offer the unassociated week SLA and hide the day
        // SLA already linked to the template.
        Response slas = TestServer.api("administrator", "GET", "request_templates/2/service_template_sla_associations/sla/allowed_values", null);
        assertEquals(true, slas.body.contains("Scanners within a week") && !slas.body.contains("Scanners within a day"), slas.body);
        // Only the status is checked for the template lookup read under the SLA.
        Response templates = TestServer.api("administrator", "GET", "slas/" + slaId + "/service_template_sla_associations/template/allowed_values", null);
        assertEquals(200, templates.status, templates.body);
        // the new-association form's lookups, under no template or SLA: every service SLA, service templates only
        Response allSlas = TestServer.api("administrator", "GET", "service_template_sla_associations/sla/allowed_values", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertEquals(true, allSlas.body.contains("Scanners within a day") && allSlas.body.contains("Scanners within a week"), allSlas.body);
        Response allTemplates = TestServer.api("administrator", "GET", "service_template_sla_associations/template/allowed_values", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        assertEquals(200, allTemplates.status, allTemplates.body);
        // Default Request must not appear in the template lookup, which offers service templates
        // only.
        assertEquals(false, allTemplates.body.contains("Default Request"), allTemplates.body);
    }

    @Test
    void newDefaultSLAOfATemplateReplacesTheOldDefault() throws Exception {
        TestServer.port();
        Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Software within a week", "ISSERVICESLA", true);
        // The same object is reused for both posts, and the template key is removed from it before
        // the second one.
        JSONObject association = new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", 2)).put("is_default_sla", true);

        long first = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association", association))
                .json().getJSONObject("service_template_sla_association").getLong("id");
        // the second under its template's address, the template taken from there
        association.remove("template");
        // The second post is made under the template's path with no template in the body. It is
        // also marked default, so the first must lose the default mark.
        long second = TestServer.api("administrator", "POST", "request_templates/2/service_template_sla_associations", new JSONObject().put("service_template_sla_association", association))
                .json().getJSONObject("service_template_sla_association").getLong("id");

        // Reads up to 100 associations in one page. Both new ids must be in it, because seen must
        // reach 2.
        Response list = TestServer.api("administrator", "GET", "service_template_sla_associations", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        JSONArray rows = list.json().getJSONArray("service_template_sla_associations");
        int seen = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("id") == first || row.getLong("id") == second) {
                // is_default_sla must be true for the second association and false for the first,
                // and neither has user groups.
                assertEquals(row.getLong("id") == second, row.getBoolean("is_default_sla"), list.body);
                assertEquals("0", row.getString("user_groups_count"), list.body);
                seen++;
            }
        }
        assertEquals(2, seen, list.body);
    }

    // A service request moved to another template takes that template's default association, none for an incident template.
    @Test
    void serviceRequestMovesToAnotherTemplate() throws Exception {
        TestServer.port();
        // Each of the two service templates gets its own service, fields row, SLA and default
        // association. The index is appended to the names, so the first template is "Tablet 55300"
        // and the second "Tablet 55301".
        long[] templates = new long[2];
        long[] associations = new long[2];
        for (int i = 0; i < 2; i++) {
            templates[i] = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Tablet 5530" + i, "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", true,
                    "PARENT_SERVICE", TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Tablets 5530" + i));
            TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", templates[i], "STATUSID", 1L);
            Long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Tablet within " + (i + 1) + " days", "ISSERVICESLA", true);
            associations[i] = TestServer.api("administrator", "POST", "service_template_sla_associations", new JSONObject().put("service_template_sla_association",
                    new JSONObject().put("sla", new JSONObject().put("id", slaId)).put("template", new JSONObject().put("id", templates[i])).put("is_default_sla", true)))
                    .json().getJSONObject("service_template_sla_association").getLong("id");
        }
        // The request starts on the first service template, so it begins with that template's
        // default association.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Tablet for Bo")
                .put("template", new JSONObject().put("id", templates[0])))).json().getJSONObject("request").getLong("id");

        // Moving to the second service template must switch SERVICE_SLA to that template's default
        // association.
        Response toService = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("template", new JSONObject().put("id", templates[1]))));
        assertEquals(200, toService.status, toService.body);
        assertEquals(associations[1], TestRows.count("SELECT SERVICE_SLA FROM WorkOrder WHERE WORKORDERID = ?", id), toService.body);

        // Moving to template 1 must clear the association.
        Response toIncident = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("template", new JSONObject().put("id", 1))));
        assertEquals(200, toIncident.status, toIncident.body);
        // no association, nor the service SLA it gave
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM WorkOrder w LEFT JOIN SLADefinition s ON s.SLAID = w.SLAID WHERE w.WORKORDERID = ? AND (w.SERVICE_SLA IS NOT NULL OR s.ISSERVICESLA)", id), toIncident.body);
    }
}
