/*
 * Checks request maintenances through the v3 API on the test server. It covers how the list
 * filters each maintenance's raised requests by month and year, how reading one maintenance gives
 * the request its schedule raised, and when the task engine first runs a schedule counted in
 * months or weeks. Tests build their data over the API, and some rows (a request's creation time,
 * its PMTaskToWorkOrder link) are written straight into the database. The eventsOf helper returns
 * the request_events listed for one maintenance in a month. The firstRunOf helper saves a
 * maintenance and reads its first run from the scheduler's log records.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestSchedules;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestMaintenanceTransformerTest {

    /**
     * Lists up to 100 maintenances for one month and year, asking only for subject and
     * request_events, and returns the events of the maintenance with the given id. A maintenance
     * that is not among those rows fails the test with the listing's body in the message.
     */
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

    /**
     * A request is back-dated and linked to a maintenance by hand, so the month filter has a fixed
     * creation time to match, whatever the day the test runs.
     */
    @Test
    void listGivesTheRequestsCreatedInTheMonthAsked() throws Exception {
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "Monthly patching")));
        long maintenanceId = saved.json().getJSONObject("request_maintenance").getLong("id");
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Patching for March")))
                .json().getJSONObject("request").getLong("id");
        // the request the schedule raised on 10 March 2024 (months count from 0)
        long created = new GregorianCalendar(2024, 2, 10, 12, 0).getTimeInMillis();
        // The creation time and the PMTaskToWorkOrder link are written in one connection: the link
        // row is what ties the request to the maintenance as one it raised.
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

        // The filter counts months from 0 as Calendar does: month 2 of 2024 is March, when the
        // request was dated, so it gives one event, and month 3 (April) gives none.
        JSONArray march = eventsOf(maintenanceId, 2, 2024);
        assertEquals(1, march.length(), march.toString());
        assertEquals(0, eventsOf(maintenanceId, 3, 2024).length());
    }

    // The maintenance's schedule (first run tomorrow) raises its request with the template tasks it
    // chose: reading the maintenance gives this month's request.
    @Test
    void readingOneMaintenanceGivesTheRequestItsScheduleRaised() throws Exception {
        TestServer.port();
        // The template has two task templates, laptop at index 1 and account at index 2, and the
        // maintenance below chooses only account, so its request should get one task of the two.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATEID", 96173L, "TEMPLATENAME", "Starter kit 96173", "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        long laptop = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Order the laptop", "ENTITY", "request");
        long account = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Open the account", "ENTITY", "request");
        TestRows.addRow("RequestTaskTemplate", "REQTEMPLATEID", template, "TEMPLATEID", laptop, "TASKINDEX", 1L, "HASPROPERTIES", false);
        TestRows.addRow("RequestTaskTemplate", "REQTEMPLATEID", template, "TEMPLATEID", account, "TASKINDEX", 2L, "HASPROPERTIES", false);
        // A start a day ahead keeps the schedule from coming due during the test; each run is
        // instead forced by name.
        JSONObject scheduler = new JSONObject().put("time_period", 1).put("unit_of_time", "days")
                .put("start_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 24 * 3600 * 1000L)));
        Response saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "Daily backup check").put("scheduler", scheduler)
                .put("priority", new JSONObject().put("id", 4)).put("template", new JSONObject().put("id", template)).put("request_template_task_ids", new JSONArray().put(account))));
        assertEquals(201, saved.status, saved.body);
        long maintenanceId = saved.json().getJSONObject("request_maintenance").getLong("id");
        // The schedule is named "ScheduledRequest_" followed by the maintenance id, and this runs
        // it at once.
        TestSchedules.run("ScheduledRequest_" + maintenanceId);

        Response read = TestServer.api("administrator", "GET", "request_maintenances/" + maintenanceId, null);
        JSONArray events = read.json().getJSONObject("request_maintenance").getJSONArray("request_events");
        assertEquals(1, events.length(), read.body);
        JSONObject request = TestServer.api("administrator", "GET", "requests/" + events.getJSONObject(0).getString("id"), null).json().getJSONObject("request");
        assertEquals("Daily backup check", request.getString("subject"));
        // Priority id 4 was given to the maintenance and reads back as High on the request, so the
        // maintenance's priority is carried into what it raises.
        assertEquals("High", request.getJSONObject("priority").getString("name"), request.toString());
        // One task row, and one WO_Template_Tasks row pointing at the account template task: of
        // the template's two tasks, only the chosen one was copied.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", request.getLong("id")));
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WO_Template_Tasks WHERE TEMPLATE_TASKID = " + account + " AND WORKORDERID = ?", request.getLong("id")));
        // the request's history tells which maintenance raised it
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistoryDiff WHERE COLUMNNAME = 'PM_CREATE' AND CURRENT_VALUE = ?", String.valueOf(maintenanceId)));
        // with no task chosen, the next request has none: one row for the second request, one for the first's task
        Response edited = TestServer.api("administrator", "PUT", "request_maintenances/" + maintenanceId, new JSONObject().put("request_maintenance", new JSONObject().put("request_template_task_ids", new JSONArray())));
        assertEquals(200, edited.status, edited.body);
        TestSchedules.run("ScheduledRequest_" + maintenanceId);
        // The LEFT JOIN keeps a request with no task as one row, so any extra task on either
        // request would lift the count above 2.
        assertEquals(2, TestRows.count("SELECT COUNT(*) FROM PMTaskToWorkOrder LEFT JOIN WorkOrderToTaskDetails ON WorkOrderToTaskDetails.WORKORDERID = PMTaskToWorkOrder.WORKORDERID WHERE SWORKORDERID = ?", maintenanceId));
    }

    // The first run the task engine gives the schedule of a maintenance saved with this period, as it logs it.
    private static Date firstRunOf(int timePeriod, String unit, Calendar start) throws Exception {
        // Collects every record the scheduler's logger publishes while the maintenance is saved.
        // The records are searched only after the save returns.
        List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        // The handler only stores records: there is nothing to flush or close.
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        JSONObject scheduler = new JSONObject().put("time_period", timePeriod).put("unit_of_time", unit)
                .put("start_date", new JSONObject().put("value", String.valueOf(start.getTimeInMillis())));
        TestServer.port();
        // The level is raised to INFO so the schedule's record reaches the handler. The finally
        // block removes the handler and sets the level back to null (inherit from the parent),
        // even when the save throws, so later tests are neither captured nor logged at a changed
        // level.
        Logger schedulerLog = Logger.getLogger(Scheduler.class.getName());
        schedulerLog.setLevel(Level.INFO);
        schedulerLog.addHandler(capture);
        Response saved;
        try {
            saved = TestServer.api("administrator", "POST", "request_maintenances", new JSONObject().put("request_maintenance", new JSONObject().put("subject", "UPS test every " + timePeriod + " " + unit).put("scheduler", scheduler)));
        } finally {
            schedulerLog.removeHandler(capture);
            schedulerLog.setLevel(null);
        }
        assertEquals(201, saved.status, saved.body);
        String scheduleName = "ScheduledRequest_" + saved.json().getJSONObject("request_maintenance").getLong("id");
        // The record for this maintenance has the schedule name as its second parameter and the
        // run time as its third. Records without parameters are skipped, and none matching fails
        // the test.
        for (LogRecord record : records) {
            if (record.getParameters() != null && scheduleName.equals(record.getParameters()[1])) {
                return (Date) record.getParameters()[2];
            }
        }
        throw new AssertionError("not scheduled: " + scheduleName);
    }

    // A maintenance every 3 months or every week is saved; started an hour ago, its next run falls 3
    // calendar months (a month has no fixed length), or 7 days, after its start.
    @Test
    void maintenanceInMonthsOrWeeksRunsOnePeriodAfterItsStart() throws Exception {
        // Starting an hour ago puts the start in the past, so the first run is one whole period
        // after the start and not the start itself.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar quarter = (Calendar) start.clone();
        // Calendar adds calendar months and clamps to the month's end: a start on 30 November
        // gives 28 or 29 February, which no fixed number of days would give in every year.
        quarter.add(Calendar.MONTH, 3);
        assertEquals(quarter.getTime(), firstRunOf(3, "months", start));
        // A week is a fixed 7 × 24 × 3600 × 1000 = 604,800,000 ms after the start.
        assertEquals(new Date(start.getTimeInMillis() + 7 * 24 * 3600 * 1000L), firstRunOf(1, "weeks", start));
    }
}
