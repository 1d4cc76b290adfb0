package com.adventnet.servicedesk.helpdesk.approval.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApprovalReminderTaskTest {

    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() throws Exception {
        TestServer.port();
        greenMail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        greenMail.start();
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    private static Row add(String table, Object... columnValues) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow(table);
    }

    private static Row first(String table, String column, Object value) throws Exception {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }

    @Test
    void pendingApproverIsRemindedOnce() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Licence for the design tool")));
        long woId = added.json().getJSONObject("request").getLong("id");
        DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
        Row statesRow = states.getFirstRow("WorkOrderStates");
        statesRow.set("APPR_STATUSID", 2L);
        states.updateRow(statesRow);
        DataAccess.update(states);
        // The request of the default portal (the request API leaves HELPDESKID unset).
        DataObject request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        Row requestRow = request.getFirstRow("WorkOrder");
        requestRow.set("HELPDESKID", 1L);
        request.updateRow(requestRow);
        DataAccess.update(request);
        // A pending first level with the administrator as its approver, due for a reminder.
        Long levelId = (Long) add("ApprovalLevel", "NAME", "Level 1", "LEVEL", 1, "STATUS_ID", 2L, "IS_DELETED", false).get("ID");
        add("Request_ApprovalLevel", "ENTITYID", woId, "LEVELID", levelId);
        Long approvalId = (Long) add("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId, "STATUSID", 2L, "APPROVERID", 2L, "ISDELETED", false).get("APPROVALID");
        add("ApprovalReminder", "APPROVALID", approvalId, "APPR_REMIND_TIME", System.currentTimeMillis() - 60000L, "REMINDER_COUNT", 0L);
        Row enabled = add("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "Enabled", "PARAMVALUE", "true");
        try {
            new ApprovalReminderTask().executeTask(new TaskContext("ApprovalReminderSchedule", null, null));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), enabled.get("GLOBALCONFIGID"), 0));
        }

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Reminder: approvals are waiting for you", mail.getSubject());
        assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
        assertEquals(1L, ((Number) first("ApprovalReminder", "APPROVALID", approvalId).get("REMINDER_COUNT")).longValue());
    }
}

