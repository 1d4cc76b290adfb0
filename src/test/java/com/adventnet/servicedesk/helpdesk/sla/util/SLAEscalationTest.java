/*
 * Tests the SLA escalation sweeps end to end: requests are added through the server's REST API,
 * while groups, SLAs, OLAs and escalation rules are inserted straight into tables. Time is moved
 * on by back-dating stored timestamps. The sweeps on the SLAEscalation singleton are then called
 * directly, and their effects are read from a loopback SMTP server or from the database. Two
 * pieces of static state are shared by all tests: greenMail, started once before any test and
 * stopped after all of them, and groups, which collects the queues whose escalation rules are
 * deleted at the end. The unpicked-request notification setting is switched on before all tests,
 * and the test that switches it off turns it back on in a finally block.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SLAEscalationTest {

    /**
     * Every reminder sent during any test is kept here, so reminderFor has to pick out a request's
     * mail by its id.
     */
    private static GreenMail greenMail;

    /**
     * Filled by unpickedRequest; stopMailServer deletes the QueueEscalation rows of these queues
     * so that no later sweep fires their zero-delay rules.
     */
    private static final List<Long> groups = new ArrayList<Long>();

    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
        // The admin's notification rules may have been saved with this one off.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_UnpickedReqInQ", "EMailNotification", "true");
    }

    @AfterAll
    static void stopMailServer() throws Exception {
        // The groups of these tests remind no one once the tests are over.
        for (Long queueId : groups) {
            // Bound in order to the single ? of the delete.
            ArrayList<Object> params = new ArrayList<Object>();
            params.add(queueId);
            RelationalAPI.getInstance().executeUpdate("DELETE FROM QueueEscalation WHERE QUEUEID = ?", params);
        }
        greenMail.stop();
    }

    // A new request in a group that reminds the administrator of requests nobody picked up.
    private static long unpickedRequest(String subject) throws Exception {
        // Adding System.nanoTime gives repeated calls different group names.
        long queueId = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Unpicked " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
        groups.add(queueId);
        // Escalation chain: a mediator row, then a target row that names user 2 to be reminded,
        // then the rule that ties the queue to the mediator.
        long escalateToId = TestRows.add("EscalateToMediator", "ESCALATETOID");
        TestRows.add("EscalateToN", "ESCALATETONID", "ESCALATETOID", escalateToId, "USERID", 2L);
        // Zero days, hours and minutes make the rule due as soon as the request exists, so a sweep
        // run right after the POST can fire it.
        TestRows.add("QueueEscalation", "QUEUEESCALATIONID", "QUEUEID", queueId, "CATEGORY", "NOTIFY_UNPICK_REQ_IN_QUEUE", "ESCALATETOID", escalateToId,
                "ESCAFTERDAYS", 0L, "ESCAFTERHOURS", 0L, "ESCAFTERMINUTES", 0L);
        // Only a subject and a group are given and no technician, so the request stays unpicked.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("group", new JSONObject().put("id", queueId))));
        // The response body becomes the failure message.
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Polls every 200 ms until waitMillis has passed, because the reminder may arrive after the
     * sweep returns. It returns the first received mail whose subject holds both "##id##" and "not
     * picked up", or null. The do-while scans at least once, even when waitMillis is 0.
     */
    private static MimeMessage reminderFor(long id, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            for (MimeMessage mail : greenMail.getReceivedMessages()) {
                // The ## delimiters keep request 12 from matching the subject of request 123.
                if (mail.getSubject().contains("##" + id + "##") && mail.getSubject().contains("not picked up")) {
                    return mail;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    void groupIsRemindedOfUnpickedRequest() throws Exception {
        long id = unpickedRequest("Nobody took this");
        // Runs the sweep directly instead of waiting for its scheduled run.
        SLAEscalation.getInstance().checkForUnpickedQueueRequest();
        MimeMessage mail = reminderFor(id, 10000);
        assertTrue(mail != null, "no reminder for request " + id);
        // User 2 was made the target of the rule in unpickedRequest.
        assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
    }

    // A request of a new group, under an SLA whose OLA gives the group a minute.
    private static JSONObject requestUnderAMinuteOLA(String subject) throws Exception {
        long queueId = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "OLA " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
        // Resolution due in 4 hours; the OLA row below hangs off this SLA's id.
        long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "OLA " + queueId, "DUEBYHOURS", 4L, "ORDERID", 99L, "SITEID", 1L);
        // GROUPSET maps queue id to the group's time; this test class reads 1 as one minute, as
        // the 60000 ms check below shows.
        TestRows.addRow("OLADefinition", "SLAID", slaId, "GROUPSET", "{\"" + queueId + "\":1}");
        // Returns a request body, not a created request, so callers can POST it several times.
        return new JSONObject().put("subject", subject).put("sla", new JSONObject().put("id", slaId)).put("group", new JSONObject().put("id", queueId));
    }

    // A group's OLA of a minute on the request's SLA falls due then; a sweep after it marks it violated.
    @Test
    void requestPastItsGroupsOLAIsMarkedViolated() throws Exception {
        JSONObject request = requestUnderAMinuteOLA("Past the OLA");
        long queueId = request.getJSONObject("group").getLong("id");
        JSONObject added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request");
        long id = added.getLong("id");
        // Violation time must be assignment time plus 60000 ms, the group's one minute.
        assertEquals(MailServerOnLoopback.count("SELECT ASSIGNED_TIME + 60000 FROM WO_Group_OLA_Info WHERE WORKORDERID = ?", id), MailServerOnLoopback.count("SELECT VIOLATION_TIME FROM WO_Group_OLA_Info WHERE WORKORDERID = ?", id));
        // The API's ola_due_by_time reports the stored violation time.
        assertEquals(MailServerOnLoopback.count("SELECT VIOLATION_TIME FROM WO_Group_OLA_Info WHERE WORKORDERID = ?", id), added.getJSONObject("ola_due_by_time").getLong("value"), added.toString());
        // more than one page of the sweep (25) past the group's OLA
        for (int i = 0; i < 25; i++) {
            // Adds 25 more requests under the same OLA, 26 in all, so one page of 25 cannot cover
            // them.
            TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request));
        }
        // a minute on
        MailServerOnLoopback.update("UPDATE WO_Group_OLA_Info SET ASSIGNED_TIME = ASSIGNED_TIME - 60000, VIOLATION_TIME = VIOLATION_TIME - 60000 WHERE QUEUEID = ?", queueId);
        SLAEscalation.getInstance().markOLAViolation();
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'OLA_VIOLATION' AND WORKORDERID = ?", id));
        // All 26 requests being marked shows that the sweep went past its first page.
        assertEquals(26, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WO_Group_OLA_Info o ON o.WORKORDERID = h.WORKORDERID WHERE h.OPERATION = 'OLA_VIOLATION' AND o.QUEUEID = ?", queueId));
        // The request's OLA state, and not only its history, turns to Violated.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates s JOIN OLAStatusDefinition o ON o.STATUS_ID = s.OLA_STATUS WHERE o.STATUS_NAME = 'Violated' AND s.WORKORDERID = ?", id));
    }

    // A request moved to a group of 600 minutes runs on that group's clock, not on the minute of the group it left.
    @Test
    void requestMovedToAnotherGroupRunsOnItsOLA() throws Exception {
        long left = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "OLA left " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
        long joined = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "OLA joined " + System.nanoTime(), "ISDELETED", false, "SITEID", 1L);
        long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "OLA " + left, "DUEBYHOURS", 4L, "ORDERID", 99L, "SITEID", 1L);
        // The request starts in the 1-minute group and moves to the 600-minute one.
        TestRows.addRow("OLADefinition", "SLAID", slaId, "GROUPSET", "{\"" + left + "\":1,\"" + joined + "\":600}");
        JSONObject request = new JSONObject().put("subject", "Moved on").put("sla", new JSONObject().put("id", slaId)).put("group", new JSONObject().put("id", left));
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        JSONObject moved = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("group", new JSONObject().put("id", joined)))).json().getJSONObject("request");
        // The due time reported after the move comes from the row flagged IS_CURRENT_GROUP, not
        // from the row of the group it left.
        assertEquals(MailServerOnLoopback.count("SELECT VIOLATION_TIME FROM WO_Group_OLA_Info WHERE IS_CURRENT_GROUP AND WORKORDERID = ?", id), moved.getJSONObject("ola_due_by_time").getLong("value"), moved.toString());
        // Back-dating by 61 s puts the old group's minute in the past but leaves the new group's
        // 600 minutes far off; a violation here would mean the sweep read the old row.
        MailServerOnLoopback.update("UPDATE WO_Group_OLA_Info SET ASSIGNED_TIME = ASSIGNED_TIME - 61000, VIOLATION_TIME = VIOLATION_TIME - 61000 WHERE WORKORDERID = ?", id);
        SLAEscalation.getInstance().markOLAViolation();
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'OLA_VIOLATION' AND WORKORDERID = ?", id));
    }

    // A request taken out of its group stops that group's OLA clock: nothing due, no violation after it.
    @Test
    void requestLeavingItsGroupStopsItsOLA() throws Exception {
        JSONObject request = requestUnderAMinuteOLA("Out of the group");
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        // JSONObject.NULL sends an explicit JSON null, which clears the group; leaving the key out
        // would not change it.
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("group", JSONObject.NULL)));
        assertEquals(200, edited.status, edited.body);
        assertTrue(edited.json().getJSONObject("request").isNull("ola_due_by_time"), edited.body);
        // The left group's row is back-dated past its minute, yet no violation may follow.
        MailServerOnLoopback.update("UPDATE WO_Group_OLA_Info SET ASSIGNED_TIME = ASSIGNED_TIME - 61000, VIOLATION_TIME = VIOLATION_TIME - 61000 WHERE WORKORDERID = ?", id);
        SLAEscalation.getInstance().markOLAViolation();
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'OLA_VIOLATION' AND WORKORDERID = ?", id));
    }

    @Test
    void noReminderWhenTheNotificationIsDisabled() throws Exception {
        long id = unpickedRequest("Still nobody");
        // Switched off only after the request exists, so the setting matters only to the sweep;
        // the finally block restores it because the setting is global.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_UnpickedReqInQ", "EMailNotification", "false");
        try {
            SLAEscalation.getInstance().checkForUnpickedQueueRequest();
            // Absence can be shown only by waiting; 3 s keeps the test short.
            assertTrue(reminderFor(id, 3000) == null);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_UnpickedReqInQ", "EMailNotification", "true");
        }
    }

    // Held an hour (its stop back-dated by that) and back: the due times move later by the hour on hold
    // (weekends and holidays counted, so the day of the run does not matter).
    @Test
    void holdAndBackByAnEditStopsAndStartsTheClock() throws Exception {
        // Response due in 1 hour and resolution in 4; the OVERRIDE flags make every hour count, so
        // weekends and holidays do not shift the result.
        long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Held " + System.nanoTime(), "DUEBYHOURS", 4L, "IS_FR_ENABLED", true, "FR_DUEBYHOURS", 1L,
                "OVERRIDEHOLIDAYS", true, "OVERRIDEWEEKENDS", true, "ORDERID", 99L, "SITEID", 1L);
        JSONObject request = new JSONObject().put("subject", "Held by an edit").put("sla", new JSONObject().put("id", slaId));
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
        long due = MailServerOnLoopback.count("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", id);
        long frDue = MailServerOnLoopback.count("SELECT FR_DUETIME FROM WorkOrder WHERE WORKORDERID = ?", id);
        // Order matters: the hold must come first so the reopen ends the stopped period.
        for (String status : new String[] {"On Hold", "Open"}) {
            Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", status))));
            assertEquals(200, edited.status, edited.body);
            if ("On Hold".equals(status)) {
                // Runs between the two edits: moving the STOPTIMER time back by 3600000 ms makes
                // the reopen see a hold of about an hour.
                MailServerOnLoopback.update("UPDATE WorkOrderHistory SET OPERATIONTIME = OPERATIONTIME - 3600000 WHERE OPERATION = 'STOPTIMER' AND WORKORDERID = ?", id);
            }
        }
        // Exactly one stop and one start, so no edit added an extra timer event.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'STOPTIMER' AND WORKORDERID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'STARTTIMER' AND WORKORDERID = ?", id));
        long moved = MailServerOnLoopback.count("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", id) - due;
        long frMoved = MailServerOnLoopback.count("SELECT FR_DUETIME FROM WorkOrder WHERE WORKORDERID = ?", id) - frDue;
        // The lower bound is the hour on hold; up to a minute more allows for the real time that
        // passes between the two edits.
        assertTrue(moved >= 3600000 && moved < 3660000, "due time moved by " + moved);
        assertTrue(frMoved >= 3600000 && frMoved < 3660000, "response due time moved by " + frMoved);
    }
}
