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
import com.adventnet.taskengine.TaskContext;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SLAEscalationTaskTest {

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

    private static boolean hasHistory(long id, String operation) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), operation, 0));
        return !DataAccess.get("WorkOrderHistory", crit).isEmpty();
    }

    @Test
    void pendingRequestPastDueIsMarkedOverdue() throws Exception {
        long past = System.currentTimeMillis() - 3600000L;
        long overdue = addRequest("Server room too warm", past, past);
        long notDue = addRequest("Projector bulb", System.currentTimeMillis() + 86400000L, 0L);

        new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));

        assertEquals(Boolean.TRUE, states(overdue).get("ISOVERDUE"));
        assertTrue(hasHistory(overdue, "SLA_VIOLATION"));
        assertEquals(Boolean.TRUE, states(overdue).get("IS_FR_OVERDUE"));
        assertTrue(hasHistory(overdue, "FR_SLA_VIOLATION"));
        assertEquals(Boolean.FALSE, states(notDue).get("ISOVERDUE"));
        assertFalse(hasHistory(notDue, "SLA_VIOLATION"));
    }

    private static Row addOLAInfo(long woId, long groupId, boolean currentGroup) throws Exception {
        return TestRows.addRow("WO_Group_OLA_Info", "WORKORDERID", woId, "QUEUEID", groupId, "IS_CURRENT_GROUP", currentGroup, "IS_VIOLATED", false,
                "VIOLATION_TIME", System.currentTimeMillis() - 60000L);
    }

    private static Row olaInfo(Row added) throws Exception {
        return DataAccess.get("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "OLAINFOID"), added.get("OLAINFOID"), 0)).getFirstRow("WO_Group_OLA_Info");
    }

    @Test
    void groupPastItsOLAIsMarkedViolated() throws Exception {
        Response group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Network OLA team")));
        long groupId = group.json().getJSONObject("support_group").getLong("id");
        long future = System.currentTimeMillis() + 86400000L;
        long current = addRequest("Switch port dead", future, 0L);
        long former = addRequest("Wi-Fi slow", future, 0L);
        Row currentInfo = addOLAInfo(current, groupId, true);
        Row formerInfo = addOLAInfo(former, groupId, false);

        new SLAEscalationTask().executeTask(new TaskContext("SLAEscalationSchedule", null, null));

        assertEquals(Boolean.TRUE, olaInfo(currentInfo).get("IS_VIOLATED"));
        assertTrue(hasHistory(current, "OLA_VIOLATION"));
        assertEquals(Boolean.FALSE, olaInfo(formerInfo).get("IS_VIOLATED"));
        assertFalse(hasHistory(former, "OLA_VIOLATION"));
    }
}
