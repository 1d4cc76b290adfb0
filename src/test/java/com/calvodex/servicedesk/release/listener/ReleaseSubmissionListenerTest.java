package com.calvodex.servicedesk.release.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
        assertEquals("x", added.json().getJSONObject("release").getString("short_description"), added.body);
    }

    @Test
    void releaseAddCountsTheCIsOfItsServices() throws Exception {
        TestServer.port();
        DataObject service = DataAccess.constructDataObject();
        Row row = new Row("ServiceDefinition");
        row.set("SERVICEID", 93501L);
        row.set("CIID", 93501L);
        row.set("NAME", "Payroll service");
        service.addRow(row);
        DataAccess.add(service);
        Response added = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release",
                new JSONObject().put("title", "Payroll 7").put("services", new JSONArray().put(new JSONObject().put("id", 93501)))));
        assertEquals("success", added.json().getJSONObject("response_status").getString("status"), added.body);
        Criteria count = new Criteria(Column.getColumn("CI_ModuleCount", "CIID"), 93501L, 0).and(new Criteria(Column.getColumn("CI_ModuleCount", "MODULE"), "Release", 0));
        assertEquals(1L, ((Number) DataAccess.get("CI_ModuleCount", count).getFirstValue("CI_ModuleCount", "COUNT")).longValue());
    }
}
