package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMaintenanceTransformerTest {

    private static JSONArray eventsOf(long maintenanceId, int month, int year) throws Exception {
        JSONObject listInfo = new JSONObject().put("row_count", 100).put("filter_by", new JSONObject().put("month", month).put("year", year))
                .put("fields_required", new JSONArray().put("subject").put("request_events"));
        Response list = TestServer.api("administrator", "GET", "request_maintenances", new JSONObject().put("list_info", listInfo));
        JSONArray rows = list.json().getJSONArray("request_maintenances");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") == maintenanceId) {
                return rows.getJSONObject(i).getJSONArray("request_events");
            }
        }
        throw new AssertionError("maintenance not listed: " + list.body);
    }

    @Test
    void listGivesTheRequestsCreatedInTheMonthAsked() throws Exception {
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "Monthly patching")));
        long maintenanceId = saved.json().getJSONObject("request_maintenance").getLong("id");
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Patching for March")))
                .json().getJSONObject("request").getLong("id");
        // the request the schedule raised on 10 March 2024 (months count from 0)
        long created = new GregorianCalendar(2024, 2, 10, 12, 0).getTimeInMillis();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrder SET CREATEDTIME = ? WHERE WORKORDERID = ?")) {
                ps.setLong(1, created);
                ps.setLong(2, woId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO PMTaskToWorkOrder (SWORKORDERID, WORKORDERID) VALUES (?, ?)")) {
                ps.setLong(1, maintenanceId);
                ps.setLong(2, woId);
                ps.executeUpdate();
            }
        }

        JSONArray march = eventsOf(maintenanceId, 2, 2024);
        assertEquals(1, march.length(), march.toString());
        assertEquals(0, eventsOf(maintenanceId, 3, 2024).length());
    }

    @Test
    void readingOneMaintenanceGivesThisMonthsRequests() throws Exception {
        long maintenanceId = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "Daily backup check")))
                .json().getJSONObject("request_maintenance").getLong("id");
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Backup check today")))
                .json().getJSONObject("request").getLong("id");
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO PMTaskToWorkOrder (SWORKORDERID, WORKORDERID) VALUES (?, ?)")) {
            ps.setLong(1, maintenanceId);
            ps.setLong(2, woId);
            ps.executeUpdate();
        }

        Response read = TestServer.api("administrator", "GET", "request_maintenances/" + maintenanceId, null);
        assertEquals(1, read.json().getJSONObject("request_maintenance").getJSONArray("request_events").length(), read.body);
    }
}
