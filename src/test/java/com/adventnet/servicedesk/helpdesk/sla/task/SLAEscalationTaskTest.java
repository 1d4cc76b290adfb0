/*
 * Runs SLAEscalationTask directly and checks what it records on requests. That covers overdue
 * flags and violation history for due times that have passed, and OLA violations only for a
 * request's current group. It also covers escalation mails, priority changes, and the one-time
 * storing of escalations for requests that have none. Requests are created through the REST API
 * and then given due times through DataAccess. Escalation setups build an SLA, its recipient rows
 * and one level-1 escalation with TestRows. runTwice switches ENABLESLAESC on only around its two
 * runs and off again in finally.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SLAEscalationTaskTest {

    /**
     * Creates a request through the API, then overwrites its resolution and first-response due
     * times and sets RESPONDEDTIME to 0, so the task judges the request by these values. Callers
     * pass 0 for frDue when only the resolution due time is being tested.
     */
    private static long addRequest(String subject, long dueBy, long frDue) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        DataObject wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0));
        Row row = wo.getFirstRow("WorkOrder");
        row.set("DUEBYTIME", dueBy);
        row.set("FR_DUETIME", frDue);
        row.set("RESPONDEDTIME", 0L);
        wo.updateRow(row);
        DataAccess.update(wo);
        return id;
    }

    private static Row states(long id) throws Exception {
        return DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, 0)).getFirstRow("WorkOrderStates");
    }

    /**
     * Returns true when at least one history row of the request has the given operation.
     */
    private static boolean hasHistory(long id, String operation) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), operation, 0));
        return !DataAccess.get("WorkOrderHistory", crit).isEmpty();
    }

    @Test
    void pendingRequestPastDueIsMarkedOverdue() throws Exception {
        // One hour in the past, used for both due times, so both the SLA and the first-response
        // violation are expected.
        long past = System.currentTimeMillis() - 3600000L;
        long overdue = addRequest("Server room too warm", past, past);
        // Due a day ahead with no first-response due time, so this request must be neither flagged
        // overdue nor given violation history.
        long notDue = addRequest("Projector bulb", System.currentTimeMillis() + 86400000L, 0L);

        new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));

        assertEquals(Boolean.TRUE, states(overdue).get("ISOVERDUE"));
        assertTrue(hasHistory(overdue, "SLA_VIOLATION"));
        assertEquals(Boolean.TRUE, states(overdue).get("IS_FR_OVERDUE"));
        assertTrue(hasHistory(overdue, "FR_SLA_VIOLATION"));
        assertEquals(Boolean.FALSE, states(notDue).get("ISOVERDUE"));
        assertFalse(hasHistory(notDue, "SLA_VIOLATION"));

        // an edit that moves its due times into the future leaves it overdue no longer
        String tomorrow = String.valueOf(System.currentTimeMillis() + 86400000L);
        // The due times are sent as millisecond strings inside value objects. After this edit,
        // both overdue flags must read false again.
        TestServer.api("administrator", "PUT", "requests/" + overdue, new JSONObject().put("request", new JSONObject()
                .put("due_by_time", new JSONObject().put("value", tomorrow)).put("first_response_due_by_time", new JSONObject().put("value", tomorrow))));
        assertEquals(Boolean.FALSE, states(overdue).get("ISOVERDUE"));
        assertEquals(Boolean.FALSE, states(overdue).get("IS_FR_OVERDUE"));
    }

    /**
     * A VIOLATION_TIME a minute in the past makes the OLA row due, and currentGroup sets
     * IS_CURRENT_GROUP.
     */
    private static Row addOLAInfo(long woId, long groupId, boolean currentGroup) throws Exception {
        return TestRows.addRow("WO_Group_OLA_Info", "WORKORDERID", woId, "QUEUEID", groupId, "IS_CURRENT_GROUP", currentGroup, "IS_VIOLATED", false,
                "VIOLATION_TIME", System.currentTimeMillis() - 60000L);
    }

    /**
     * Reads the OLA row again by its key, so the test sees the task's change.
     */
    private static Row olaInfo(Row added) throws Exception {
        return DataAccess.get("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "OLAINFOID"), added.get("OLAINFOID"), 0)).getFirstRow("WO_Group_OLA_Info");
    }

    @Test
    void groupPastItsOLAIsMarkedViolated() throws Exception {
        Response group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Network OLA team")));
        long groupId = group.json().getJSONObject("support_group").getLong("id");
        long future = System.currentTimeMillis() + 86400000L;
        // Both requests are due a day ahead with no first-response due time, so no SLA violation
        // is mixed into the OLA check.
        long current = addRequest("Switch port dead", future, 0L);
        long former = addRequest("Wi-Fi slow", future, 0L);
        // Both OLA rows belong to the same group and are both due. Only the row marked as the
        // current group must become violated.
        Row currentInfo = addOLAInfo(current, groupId, true);
        Row formerInfo = addOLAInfo(former, groupId, false);

        new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));

        assertEquals(Boolean.TRUE, olaInfo(currentInfo).get("IS_VIOLATED"));
        assertTrue(hasHistory(current, "OLA_VIOLATION"));
        assertEquals(Boolean.FALSE, olaInfo(formerInfo).get("IS_VIOLATED"));
        assertFalse(hasHistory(former, "OLA_VIOLATION"));
    }

    /**
     * The %d is replaced by the request id, which lets sentTo find the mails sent for one request.
     */
    private static final String ESCALATION_SUBJECT = "Request ##%d## is past its due time";

    // A request past its due times whose SLA escalates (type SLA or FR_SLA, level 1) to the user,
    // and to the request's technician when toOwner.
    private static long escalatingRequest(String subject, String type, long userId, boolean toOwner) throws Exception {
        long past = System.currentTimeMillis() - 3600000L;
        // Both due times are an hour in the past and the escalation waits 1 hour, so escalation
        // falls due at about the moment of creation: (now − 3600000) + 3600000 = now.
        long id = requestOnEscalatingSLA(subject, type, userId, toOwner, past);
        // Stores the escalations for the request's SLA, read back from WorkOrder, from the past
        // due times, so runTwice finds them due.
        WorkOrderUtil.getInstance().populateRequestEscalations(id, (Long) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0))
                .getFirstValue("WorkOrder", "SLAID"), past, past, 1L, false, Boolean.FALSE, Boolean.TRUE);
        return id;
    }

    // The request has no escalations stored yet (as one from before the escalations were stored).
    private static long requestOnEscalatingSLA(String subject, String type, long userId, boolean toOwner, long due) throws Exception {
        // Starts the loopback mail server before any escalation mail can be sent.
        MailServerOnLoopback.start();
        // The nanoTime suffix gives each call's SLA a name of its own.
        long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Escalating SLA " + System.nanoTime(), "SITEID", 1L);
        // The recipients form a chain: a mediator row, one EscalateToN row naming userId, and the
        // SLAEscalation that points at the mediator.
        long escalateToId = TestRows.add("EscalateToMediator", "ESCALATETOID");
        TestRows.add("EscalateToN", "ESCALATETONID", "ESCALATETOID", escalateToId, "USERID", userId);
        // An active level-1 escalation of the given type that fires 0 days, 1 hour and 0 minutes
        // after the due time.
        TestRows.add("SLAEscalation", "ESCALATIONID", "SLAID", slaId, "ESCALATETOID", escalateToId, "ESCALATION_TYPE", type, "LEVEL", 1L,
                "STATUS", true, "ESCTOTICKETOWNER", toOwner, "ESCAFTERDAYS", 0L, "ESCAFTERHOURS", 1L, "ESCAFTERMINUTES", 0L);
        long id = addRequest(subject, due, due);
        DataObject wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0));
        Row row = wo.getFirstRow("WorkOrder");
        // SLAID is set after creation through DataAccess, so only this column changes on the
        // request.
        row.set("SLAID", slaId);
        wo.updateRow(row);
        DataAccess.update(wo);
        return id;
    }

    private static void enableSLAEscalation(boolean enabled) throws Exception {
        // Null criteria reads DefaultConfigValue without a filter, and only its first row is
        // changed.
        DataObject config = DataAccess.get("DefaultConfigValue", (Criteria) null);
        Row row = config.getFirstRow("DefaultConfigValue");
        row.set("ENABLESLAESC", enabled);
        config.updateRow(row);
        DataAccess.update(config);
    }

    // With SLA escalation on: the first run after start-up may only store the escalations of
    // older requests; the second finds nothing left to send.
    private static void runTwice() throws Exception {
        enableSLAEscalation(true);
        try {
            new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));
            new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));
        } finally {
            enableSLAEscalation(false);
        }
    }

    /**
     * Returns the first matching history row. The tests use it where exactly one row is expected.
     */
    private static Row history(long id, String operation) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), operation, 0));
        return DataAccess.get("WorkOrderHistory", crit).getFirstRow("WorkOrderHistory");
    }

    @Test
    void overdueRequestIsEscalatedToTheTechnicianOnce() throws Exception {
        // Type SLA escalating to user 2 only, with the owner flag off.
        long id = escalatingRequest("Backup job failing", "SLA", 2L, false);

        runTwice();

        // After two runs the request is escalated, and only one mail has reached
        // administrator@localhost, not one per run.
        assertEquals(Boolean.TRUE, states(id).get("ISESCALATED"));
        assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", String.format(ESCALATION_SUBJECT, id)).size());
        Row history = history(id, "SLA");
        // The history row is attributed to user 1, and its DESCRIPTION is JSON holding the level
        // and the ids of the users mailed.
        assertEquals(1L, history.get("OPERATIONOWNERID"));
        JSONObject description = new JSONObject((String) history.get("DESCRIPTION"));
        assertEquals(1, description.getInt("LEVEL"));
        assertEquals("[2]", description.getJSONArray("MAILUSERID").toString());
    }

    @Test
    void escalationRaisesThePriorityOfTheRequest() throws Exception {
        long id = escalatingRequest("Mail server down", "SLA", 2L, false);
        // Reads the id of the escalation that escalatingRequest stored and attaches a priority
        // change to 4 to that escalation.
        long escalationId = (Long) DataAccess.get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), id, 0))
                .getFirstValue("RequestSLAEscalations", "ESCALATIONID");
        TestRows.add("SLA_WOStates", "ID", "ESCALATIONID", escalationId, "PRIORITYID", 4L);

        runTwice();

        // Running the escalation must set the request's priority to 4.
        assertEquals(4L, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, 0)).getFirstValue("WorkOrderStates", "PRIORITYID"));
    }

    @Test
    void firstRunStoresTheEscalationsOfOlderRequests() throws Exception {
        // Due a day ahead, so nothing is due and only the storing of escalations is under test.
        long due = System.currentTimeMillis() + 86400000L;
        long id = requestOnEscalatingSLA("Printer queue stuck", "SLA", 2L, false, due);
        // Marks the migration as not done, so the run must store escalations for requests without
        // them and then set the flag to "true".
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Migration_Completed", "Request_SLA_Escalation", "false");

        new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));

        assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation"));
        Row stored = DataAccess.get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), id, 0)).getFirstRow("RequestSLAEscalations");
        assertEquals(Boolean.FALSE, stored.get("ALREADYSENT"));
        // The escalation time must be at least the due time plus the SLA's 1 hour. For a due time
        // of now plus 24 hours, that means at least now plus 25 hours. ALREADYSENT stays false
        // because the escalation is not yet due.
        assertTrue((Long) stored.get("ESCALATIONTIME") >= due + 3600000L, String.valueOf(stored.get("ESCALATIONTIME")));
    }

    @Test
    void firstResponseEscalationAlsoReachesTheOwnerButLeavesTheRequestUnescalated() throws Exception {
        // FR_SLA escalation to user 3 with the owner flag on. The request is then assigned to
        // technician 2, so the owner gets the mail as well.
        long id = escalatingRequest("No answer yet", "FR_SLA", 3L, true);
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id + "/assign", new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 2)))).status);

        runTwice();

        // Exactly one mail each reaches the owner, user 2 at administrator@localhost, and the
        // listed user, user 3 at guest@localhost.
        assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", String.format(ESCALATION_SUBJECT, id)).size());
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", String.format(ESCALATION_SUBJECT, id)).size());
        assertEquals(1L, history(id, "FR_SLA").get("OPERATIONOWNERID"));
        // A first-response escalation must leave ISESCALATED false, unlike the SLA escalation in
        // overdueRequestIsEscalatedToTheTechnicianOnce.
        assertEquals(Boolean.FALSE, states(id).get("ISESCALATED"));
    }
}
