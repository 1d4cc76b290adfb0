/*
 * Tests SLA maintenance by posting the SLA admin page as administrator, then reads the database
 * and the REST request API to check how SLAs are stored, ordered, deleted and applied. Some SLA
 * and escalation rows are seeded straight into the tables, and ids are read back with MAX queries
 * by name. All tests share one database, so several give their SLA an ORDERID of 0, -1 or -2 to
 * put it ahead of SLAs left by other tests. Tests that change shared state, such as a site holiday
 * or other SLAs' ISDELETED flag, undo it in a finally block.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SLADefActionTest {

    /**
     * Builds the form from alternating name and value pairs. A later duplicate name replaces an
     * earlier one, which is what lets slaForm's defaults be overridden.
     */
    private static Response sla(String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call("administrator", method, "/SLADef.do", map);
    }

    /**
     * Inserts an SLA due in 4 hours at the given ORDERID, together with its criteria query row and
     * one level-1 escalation, and returns the new SLAID.
     */
    private static long newSLA(String name, long order) throws Exception {
        TestServer.port();
        // The id is computed in the same INSERT ... SELECT as MAX + 1, so an empty table gives 1,
        // and a table whose largest SLAID is 7 gives 8.
        MailServerOnLoopback.update("INSERT INTO SLADefinition (SLAID, SLANAME, COMMENTS, DUEBYDAYS, DUEBYHOURS, DUEBYMINUTES, ORDERID) SELECT COALESCE(MAX(SLAID), 0) + 1, ?, 'test sla', 0, 4, 0, ? FROM SLADefinition", name, order);
        // Read back by name with MAX, so a name reused across runs yields the row just added.
        long id = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", name);
        // an SLA as the admin page saves it: its criteria query and an escalation level
        MailServerOnLoopback.update("INSERT INTO SLA_SelectQuery (SLAID, QUERYID) VALUES (?, NULL)", id);
        MailServerOnLoopback.update("INSERT INTO EscalateToMediator (ESCALATETOID) SELECT COALESCE(MAX(ESCALATETOID), 0) + 1 FROM EscalateToMediator");
        // Reads the largest ESCALATETOID, which is the mediator row inserted just above.
        long escalateTo = MailServerOnLoopback.count("SELECT MAX(ESCALATETOID) FROM EscalateToMediator WHERE 1 = ?", 1);
        // The escalation is level 1 with zero delay, tied both to the new SLA and to the mediator
        // just made.
        MailServerOnLoopback.update("INSERT INTO SLAEscalation (ESCALATIONID, SLAID, ESCALATETOID, LEVEL, ESCAFTERDAYS, ESCAFTERHOURS, ESCAFTERMINUTES) SELECT COALESCE(MAX(ESCALATIONID), 0) + 1, ?, ?, 1, 0, 0, 0 FROM SLAEscalation", id, escalateTo);
        return id;
    }

    private static long orderOf(long slaId) throws Exception {
        return MailServerOnLoopback.count("SELECT ORDERID FROM SLADefinition WHERE SLAID = ?", slaId);
    }

    @Test
    void addNeedsPost() throws Exception {
        Response res = sla("GET", "addButton", "Save", "slaName", "Via GET");
        // A GET carrying the save button is refused. No row under the name proves nothing was
        // stored.
        assertTrue(res.body.contains("Not authorised"), res.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM SLADefinition WHERE SLANAME = ?", "Via GET"));
    }

    @Test
    void unusedSLAIsDeleted() throws Exception {
        long id = newSLA("Unused SLA", 90);
        Response res = sla("POST", "mode", "delete", "slaID", String.valueOf(id));
        // An SLA that no request references is removed outright with STATUS 200. Compare
        // slaOfARequestIsOnlyMarkedDeleted, where a referenced SLA gets 300.
        assertEquals("<result><STATUS>200</STATUS><MESSAGE>Sla deletedsuccess</MESSAGE></result>", res.body.trim());
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM SLADefinition WHERE SLAID = ?", id));
    }

    @Test
    void slasAreReorderedAsPosted() throws Exception {
        long a = newSLA("Order A", 91);
        long b = newSLA("Order B", 92);
        long c = newSLA("Order C", 93);
        // colList gives the SLA ids in their new order. The position in the list becomes ORDERID
        // from 1 up, replacing the 91 to 93 set by newSLA.
        Response res = sla("POST", "mode", "order", "saveOrder", "Save", "colList", c + "," + a + "," + b);
        assertEquals(200, res.status, res.body);
        assertEquals(1, orderOf(c));
        assertEquals(2, orderOf(a));
        assertEquals(3, orderOf(b));
    }

    /**
     * Returns a full SLA form: due 8 hours, zero on the fr* fields, no actions, and zeroed
     * escalation delays for indexes 0 to 4. The extra pairs go last, so through sla's map they
     * override these defaults; "dueByHours", "2" replaces the "8".
     */
    private static String[] slaForm(String... more) {
        List<String> params = new ArrayList<>(List.of("dueByDays", "0", "dueByHours", "8", "dueByMinutes", "0",
                "frDueByDays", "0", "frDueByHours", "0", "frDueByMinutes", "0", "comments", "from the admin page", "actionValues", "[]"));
        for (int i = 0; i < 5; i++) {
            params.addAll(List.of("escalateAfterDays" + i, "0", "escalateAfterHours" + i, "0", "escalateAfterMinutes" + i, "0"));
        }
        params.addAll(List.of(more));
        return params.toArray(new String[0]);
    }

    @Test
    void slaIsAddedShownAndUpdated() throws Exception {
        // rowVal1 carries one criterion row. It is checked on the edit page below.
        Response added = sla("POST", slaForm("addButton", "Save", "slaName", "Gold 88906", "rowVal1", "4,2,3"));
        assertEquals(200, added.status, added.body);
        long id = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", "Gold 88906");
        assertTrue(id > 0, added.body);
        // The 8 comes from slaForm's default dueByHours, as nothing here overrides it.
        assertEquals(8, MailServerOnLoopback.count("SELECT DUEBYHOURS FROM SLADefinition WHERE SLAID = ?", id));

        Response shown = sla("GET", "mode", "edit", "id", String.valueOf(id));
        assertTrue(shown.body.contains("Gold 88906"), shown.body);
        // its priority criterion (an IN of the priorities) is read back
        assertFalse(shown.body.contains("defaulterror"), shown.body);

        // The update names the row by slaID and renames it. Its dueByHours of 2 overrides the form
        // default, and the query below checks both changes on the same row.
        Response updated = sla("POST", slaForm("updateButton", "Save", "slaID", String.valueOf(id), "slaName", "Platinum 88906", "dueByHours", "2"));
        assertEquals(200, updated.status, updated.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SLADefinition WHERE SLAID = ? AND SLANAME = 'Platinum 88906' AND DUEBYHOURS = 2", id));
    }

    // The page stores an SLA without a chosen site as the default site's; a request added without a site is of it.
    @Test
    void slaOfTheDefaultSiteAppliesToARequestWithoutASite() throws Exception {
        TestServer.port();
        // TestRows.add returns the new priority's id, and the SLA's criterion row below ends with
        // that id.
        long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Urgent 88908");
        sla("POST", slaForm("addButton", "Save", "slaName", "Urgent 88908", "rowVal1", "4," + priority));
        long id = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", "Urgent 88908");
        // ahead of the other tests' SLAs, which every request meets
        MailServerOnLoopback.update("UPDATE SLADefinition SET ORDERID = 0 WHERE SLAID = ?", id);
        JSONObject request = new JSONObject().put("subject", "Urgent 88908").put("priority", new JSONObject().put("id", priority));
        // The request gives a priority but no site. The SLA saved without a siteID must still
        // match it, and the response must carry the SLA id and a computed due time.
        JSONObject added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request");
        assertEquals(id, added.getJSONObject("sla").getLong("id"), added.toString());
        assertTrue(added.optJSONObject("due_by_time") != null, added.toString());
    }

    // A request takes the first ordered SLA it meets, again on an edit: never a service SLA, nor one added without an order ahead of it.
    @Test
    void requestTakesTheFirstOrderedSLAItMeets() throws Exception {
        TestServer.port();
        long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Bronze 88910");
        sla("POST", slaForm("addButton", "Save", "slaName", "Bronze 88910", "rowVal1", "4," + priority));
        long bronze = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", "Bronze 88910");
        // ORDERID -1 puts this SLA ahead of the ones at 0 and above.
        MailServerOnLoopback.update("UPDATE SLADefinition SET ORDERID = -1 WHERE SLAID = ?", bronze);
        // A service SLA and one added through the API with no order are created after the ordered
        // one. The request below must still get the ordered SLA.
        TestServer.api("administrator", "POST", "slas", new JSONObject().put("sla", new JSONObject().put("name", "Service 88910").put("is_service_sla", true)));
        TestServer.api("administrator", "POST", "slas", new JSONObject().put("sla", new JSONObject().put("name", "Unordered 88910").put("is_service_sla", false)));
        JSONObject request = new JSONObject().put("subject", "screen flicker").put("priority", new JSONObject().put("id", priority));
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        assertEquals(bronze, MailServerOnLoopback.count("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", id));

        // Priority 1 no longer meets the criterion. COALESCE turns a cleared SLAID into 0, so the
        // check holds whether the SLA is cleared or replaced.
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("id", 1))));
        assertFalse(bronze == MailServerOnLoopback.count("SELECT COALESCE(SLAID, 0) FROM WorkOrder WHERE WORKORDERID = ?", id));
    }

    // The due time and the escalations are counted in the site's working days, without its holiday.
    @Test
    void dueTimesOfARequestPassOverAHolidayOfItsSite() throws Exception {
        TestServer.port();
        // Tomorrow, formatted in US English to match the date form the holiday page takes, so the
        // holiday falls inside the request's first day.
        String tomorrow = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        TestServer.call("administrator", "POST", "/HolidayDef.do", Map.of("mode", "add", "date", tomorrow, "description", "Holiday 88909", "siteID", "1"));
        long holiday = MailServerOnLoopback.count("SELECT MAX(HOLIDAYDEFINITIONID) FROM HolidayDefinition WHERE DESCRIPTION = ?", "Holiday 88909");
        // The finally block deletes the holiday again, so later requests in the shared database
        // are not shifted by it.
        try {
            long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Holiday 88909");
            // The SLA is due in one day. Escalation index 1 is switched on with escalateBefore1,
            // one day ahead of the due time, and notifies the list given.
            sla("POST", slaForm("addButton", "Save", "slaName", "Holiday 88909", "siteID", "1", "rowVal1", "4," + priority, "dueByDays", "1", "dueByHours", "0",
                    "checkbox1", "on", "escalateBefore1", "escbefore", "escalateAfterDays1", "1", "notifyList1", "technicians_2,-1"));
            // ORDERID 0 puts this SLA ahead of the other tests' SLAs, which every request meets.
            MailServerOnLoopback.update("UPDATE SLADefinition SET ORDERID = 0 WHERE SLANAME = ?", "Holiday 88909");
            JSONObject request = new JSONObject().put("subject", "Holiday 88909").put("site", new JSONObject().put("id", 1)).put("priority", new JSONObject().put("id", priority));
            JSONObject added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request");
            long created = added.getJSONObject("created_time").getLong("value");
            // a day's work from now ends a day after the holiday
            assertEquals(created + 2 * 86400000L, added.getJSONObject("due_by_time").getLong("value"), added.toString());
            // and the escalation a day before that goes back over it, to now
            assertEquals(created, MailServerOnLoopback.count("SELECT r.ESCALATIONTIME FROM RequestSLAEscalations r JOIN SLAEscalation e ON e.ESCALATIONID = r.ESCALATIONID WHERE e.LEVEL = 1 AND e.ESCALATION_TYPE = 'SLA' AND r.ITEMID = ?", added.getLong("id")));
            // put on hold and back, it keeps one row per escalation, the one already due taken as sent
            long escalations = MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ITEMID = ?", added.getLong("id"));
            // Putting the request on hold and then back to Open recomputes its escalations. The
            // counts below check that no duplicate rows appear and that the level-1 row is still
            // marked as sent.
            for (String status : new String[] {"On Hold", "Open"}) {
                TestServer.api("administrator", "PUT", "requests/" + added.getLong("id"), new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", status))));
            }
            assertEquals(escalations, MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ITEMID = ?", added.getLong("id")));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestSLAEscalations r JOIN SLAEscalation e ON e.ESCALATIONID = r.ESCALATIONID WHERE e.LEVEL = 1 AND r.ALREADYSENT AND r.ITEMID = ?", added.getLong("id")));
        } finally {
            TestServer.call("administrator", "POST", "/HolidayDef.do", Map.of("mode", "delete", "holidayID", String.valueOf(holiday)));
        }
    }

    // An edit that gives the request another SLA drops the old one's escalations and, the new one having none, its first-response due time.
    @Test
    void editToAnotherSLADropsTheOldSLAsEscalationsAndResponseDue() throws Exception {
        TestServer.port();
        long pa = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "PA 88930");
        long pb = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "PB 88930");
        // SA is due in 4 hours with an fr* due of 1 hour and one escalation at index 0, 10 minutes
        // after. SB is due in one day and sets neither fr* due time nor escalation.
        sla("POST", slaForm("addButton", "Save", "slaName", "SA 88930", "rowVal1", "4," + pa, "dueByHours", "4", "frDueByHours", "1",
                "checkbox0", "on", "escalateAfterMinutes0", "10", "notifyList0", "technicians_2,-1"));
        sla("POST", slaForm("addButton", "Save", "slaName", "SB 88930", "rowVal1", "4," + pb, "dueByDays", "1", "dueByHours", "0"));
        // Both SLAs go to ORDERID -2, ahead of those used by other tests, so only each one's
        // priority decides which applies.
        MailServerOnLoopback.update("UPDATE SLADefinition SET ORDERID = -2 WHERE SLANAME IN ('SA 88930', 'SB 88930')");
        long sb = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", "SB 88930");
        JSONObject request = new JSONObject().put("subject", "SA 88930").put("priority", new JSONObject().put("id", pa));
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        // The request meets SA through priority pa and gets SA's single escalation row.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ITEMID = ?", id));

        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("id", pb))));
        assertEquals(sb, MailServerOnLoopback.count("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", id), edited.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ITEMID = ?", id));
        // After moving to SB, the old escalation rows are gone and FR_DUETIME is -1, since SB sets
        // no fr* due time.
        assertEquals(-1, MailServerOnLoopback.count("SELECT FR_DUETIME FROM WorkOrder WHERE WORKORDERID = ?", id));
        // a response due time given with an edit that keeps the SLA stays
        long due = System.currentTimeMillis() + 86400000L;
        // The same priority pb keeps SB. The first_response_due_by_time given in milliseconds must
        // then be stored as it is.
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("id", pb))
                .put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(due)))));
        assertEquals(due, MailServerOnLoopback.count("SELECT FR_DUETIME FROM WorkOrder WHERE WORKORDERID = ?", id));
    }

    @Test
    void slaOfARequestIsOnlyMarkedDeleted() throws Exception {
        long id = newSLA("Referenced 88907", 94);
        // A plain request is created, then tied to the SLA directly in WorkOrder, so the SLA
        // counts as in use.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Under SLA 88907")));
        long woId = added.json().getJSONObject("request").getLong("id");
        MailServerOnLoopback.update("UPDATE WorkOrder SET SLAID = ? WHERE WORKORDERID = ?", id, woId);
        Response res = sla("POST", "mode", "delete", "slaID", String.valueOf(id));
        // Deleting an SLA in use answers STATUS 300 and keeps the row with ISDELETED set, instead
        // of removing it.
        assertTrue(res.body.contains("<STATUS>300</STATUS>"), res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SLADefinition WHERE SLAID = ? AND ISDELETED = TRUE", id));
    }

    // An edit that leaves the request no SLA keeps the due time given with it.
    @Test
    void dueTimeGivenWithAnEditThatDropsTheSLAIsKept() throws Exception {
        TestServer.port();
        long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Silver 88920");
        sla("POST", slaForm("addButton", "Save", "slaName", "Silver 88920", "rowVal1", "4," + priority, "dueByDays", "1", "dueByHours", "0"));
        long silver = MailServerOnLoopback.count("SELECT MAX(SLAID) FROM SLADefinition WHERE SLANAME = ?", "Silver 88920");
        // the other tests' SLAs, which every request meets, are set aside meanwhile
        List<Long> others = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT SLAID FROM SLADefinition WHERE ISDELETED = FALSE AND SLAID <> ?")) {
            ps.setLong(1, silver);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    others.add(rs.getLong(1));
                }
            }
        }
        try {
            for (long other : others) {
                MailServerOnLoopback.update("UPDATE SLADefinition SET ISDELETED = TRUE WHERE SLAID = ?", other);
            }
            JSONObject request = new JSONObject().put("subject", "Silver 88920").put("priority", new JSONObject().put("id", priority));
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
            assertEquals(silver, MailServerOnLoopback.count("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", id));

            long due = System.currentTimeMillis() + 5 * 86400000L;
            // Priority 1 meets no remaining SLA, so the edit leaves the request without one. The
            // due and first-response times sent with it, 5 days ahead and one hour before that,
            // must be stored as given.
            Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("id", 1))
                    .put("due_by_time", new JSONObject().put("value", String.valueOf(due))).put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(due - 3600000L)))));
            assertEquals(0, MailServerOnLoopback.count("SELECT COALESCE(SLAID, 0) FROM WorkOrder WHERE WORKORDERID = ?", id), edited.body);
            assertEquals(due, MailServerOnLoopback.count("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", id), edited.body);
            assertEquals(due - 3600000L, MailServerOnLoopback.count("SELECT FR_DUETIME FROM WorkOrder WHERE WORKORDERID = ?", id), edited.body);
        } finally {
            for (long other : others) {
                MailServerOnLoopback.update("UPDATE SLADefinition SET ISDELETED = FALSE WHERE SLAID = ?", other);
            }
        }
    }
}
