/*
 * Checks what a release gets when it is added through the API. Each test adds releases as
 * administrator and reads the response or the tables. A description in markup yields a plain-text
 * short description. Naming a service whose CI is set gives that CI a Release count of 1. A
 * subcategory is kept only when it belongs to the chosen category.
 */
package com.calvodex.servicedesk.release.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseSubmissionListenerTest {

    @Test
    void apiAddKeepsThePlainTextShortDescription() throws Exception {
        Response added = TestServer.api("administrator", "POST", "releases",
                new JSONObject().put("release", new JSONObject().put("title", "Billing 4.0").put("description", "<b>x</b>")));
        // The description "<b>x</b>" must give the short description "x", with the tags removed
        // and only the text kept.
        assertEquals("x", added.json().getJSONObject("release").getString("short_description"), added.body);
    }

    @Test
    void releaseAddCountsTheCIsOfItsServices() throws Exception {
        TestServer.port();
        DataObject service = DataAccess.constructDataObject();
        Row row = new Row("ServiceDefinition");
        // SERVICEID and CIID are both 93501. The service row is saved directly so the release
        // below can name it, and the count row is looked up by that CIID.
        row.set("SERVICEID", 93501L);
        row.set("CIID", 93501L);
        row.set("NAME", "Payroll service");
        service.addRow(row);
        DataAccess.add(service);
        Response added = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release",
                new JSONObject().put("title", "Payroll 7").put("services", new JSONArray().put(new JSONObject().put("id", 93501)))));
        // Status is checked first, so a failed add shows the response body rather than failing on
        // a missing count row.
        assertEquals("success", added.json().getJSONObject("response_status").getString("status"), added.body);
        // The criteria select the CI's count row for the module "Release" only.
        Criteria count = new Criteria(Column.getColumn("CI_ModuleCount", "CIID"), 93501L, 0).and(new Criteria(Column.getColumn("CI_ModuleCount", "MODULE"), "Release", 0));
        assertEquals(1L, ((Number) DataAccess.get("CI_ModuleCount", count).getFirstValue("CI_ModuleCount", "COUNT")).longValue());
    }

    // A subcategory of another category is dropped from a new release; one of its own category is kept.
    @Test
    void subcategoryOfAnotherCategoryIsDropped() throws Exception {
        TestServer.port();
        // TestRows.add returns the generated id, used to name the category in the requests below.
        long hardware = TestRows.add("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", "Release 905 hardware");
        long software = TestRows.add("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", "Release 905 software");
        // The drivers subcategory belongs to software, not hardware.
        long drivers = TestRows.add("SubCategoryDefinition", "SUBCATEGORYID", "NAME", "Release 905 drivers", "CATEGORYID", software);
        JSONObject dropped = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Firmware 1.2")
                .put("category", new JSONObject().put("id", hardware)).put("subcategory", new JSONObject().put("id", drivers)))).json().getJSONObject("release");
        // The category is kept even though its mismatched subcategory is dropped.
        assertEquals(hardware, dropped.getJSONObject("category").getLong("id"), dropped.toString());
        // The dropped subcategory comes back as null in the response.
        assertTrue(dropped.isNull("subcategory"), dropped.toString());
        JSONObject kept = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Firmware 1.3")
                .put("category", new JSONObject().put("id", software)).put("subcategory", new JSONObject().put("id", drivers)))).json().getJSONObject("release");
        // Paired with its own category, software, the same subcategory is kept.
        assertEquals(drivers, kept.getJSONObject("subcategory").getLong("id"), kept.toString());
    }
}
