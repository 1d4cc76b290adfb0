/*
 * Runs ApprovalReminderTask directly with a TaskContext and checks its effects on an in-process
 * GreenMail SMTP server. The server starts once for the class and stops after the last test. Every
 * test except the first seeds a request, an approval level, an approval, an ApprovalReminder row
 * due a minute ago and the GlobalConfig switches for helpdesk 1. It then runs the task and deletes
 * the switches in finally, so tests that run later find reminders switched off. Results are read
 * back as the mails received and the REMINDER_COUNT of the reminder row.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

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
import com.adventnet.taskengine.TaskContext;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApprovalReminderTaskTest {

    /**
     * One server is shared by all tests, so received messages build up across tests unless they
     * are purged. Tests therefore compare counts or purge before they look at a message.
     */
    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    /**
     * Reads the row back from the database, so it shows what the task wrote rather than a row
     * object the test built.
     */
    private static Row first(String table, String column, Object value) throws Exception {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }

    /**
     * Passes the query and its single bound value to MailServerOnLoopback.count.
     */
    private static long count(String sql, Object value) throws Exception {
        return MailServerOnLoopback.count(sql, value);
    }

    @Test
    void withNoPortalEnabledOnlyTheRunIsLogged() throws Exception {
        // The log row is counted before the run as well as after, since earlier runs on the same
        // database may already have logged this message.
        long logged = count("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Approval Reminder Schedule Completed successfully");
        int sent = greenMail.getReceivedMessages().length;
        // No GlobalConfig switch is set in this test, so the task must log its completion once and
        // send no mail.
        new ApprovalReminderTask().executeTask(new TaskContext("ApprovalReminderSchedule", null, null));
        assertEquals(logged + 1, count("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Approval Reminder Schedule Completed successfully"));
        // The mail count is compared with its value before the run rather than with zero, because
        // the shared server may already hold mail from other tests.
        assertEquals(sent, greenMail.getReceivedMessages().length);
    }

    @Test
    void pendingClarificationRemindsTheUserAskedOnce() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Which licence tier? 99640")));
        long woId = added.json().getJSONObject("request").getLong("id");
        // Moves the request to helpdesk 1, the helpdesk for which the GlobalConfig switch below is
        // written.
        MailServerOnLoopback.update("UPDATE WorkOrder SET HELPDESKID = 1 WHERE WORKORDERID = ?", woId);
        // The same status id 5 is set on the request states, the level and the approval.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET APPR_STATUSID = 5 WHERE WORKORDERID = ?", woId);
        // The approver asked the guest to clarify; the level and the approval wait for the answer.
        Long levelId = (Long) TestRows.addRow("ApprovalLevel", "NAME", "Level 1", "LEVEL", 1, "STATUS_ID", 5L, "IS_DELETED", false).get("ID");
        TestRows.addRow("Request_ApprovalLevel", "ENTITYID", woId, "LEVELID", levelId);
        Long approvalId = (Long) TestRows.addRow("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId, "STATUSID", 5L, "APPROVERID", 2L, "ISDELETED", false).get("APPROVALID");
        // Clarification 99640 is unresolved and addressed to user 3, who must receive the reminder
        // at guest@localhost.
        TestRows.addRow("ApprovalClarification", "COMMENTID", 99640L, "APPROVALID", approvalId, "IS_RESOLVED", false);
        TestRows.addRow("Clarification_To_User", "COMMENTID", 99640L, "USER_ID", 3L);
        // The reminder came due a minute ago and none has been sent yet, so the run must send one
        // and raise REMINDER_COUNT from 0 to 1.
        TestRows.addRow("ApprovalReminder", "APPROVALID", approvalId, "CLARIFICATIONID", 99640L, "APPR_REMIND_TIME", System.currentTimeMillis() - 60000L, "REMINDER_COUNT", 0L);
        // Only the ApprovalClarificationReminder switch is enabled, not the approval reminder
        // switch.
        Row enabled = TestRows.addRow("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalClarificationReminder", "PARAMETER", "Enabled", "PARAMVALUE", "true");
        // Purging here makes the first received message below this run's reminder.
        greenMail.purgeEmailFromAllMailboxes();
        try {
            new ApprovalReminderTask().executeTask(new TaskContext("ApprovalReminderSchedule", null, null));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), enabled.get("GLOBALCONFIGID"), 0));
        }

        // Waits up to 10 seconds for one message, because delivery may finish after executeTask
        // returns.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Reminder: clarifications are waiting for you", mail.getSubject());
        assertEquals("guest@localhost", mail.getAllRecipients()[0].toString());
        assertEquals(1L, ((Number) first("ApprovalReminder", "APPROVALID", approvalId).get("REMINDER_COUNT")).longValue());
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    void approvalAtTheReminderLimitIsNotRemindedAgain() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Second monitor 99645")));
        long woId = added.json().getJSONObject("request").getLong("id");
        MailServerOnLoopback.update("UPDATE WorkOrder SET HELPDESKID = 1 WHERE WORKORDERID = ?", woId);
        // The approval stays at status 2 on the request, the level and the approval.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET APPR_STATUSID = 2 WHERE WORKORDERID = ?", woId);
        Long levelId = (Long) TestRows.addRow("ApprovalLevel", "NAME", "Level 1", "LEVEL", 1, "STATUS_ID", 2L, "IS_DELETED", false).get("ID");
        TestRows.addRow("Request_ApprovalLevel", "ENTITYID", woId, "LEVELID", levelId);
        Long approvalId = (Long) TestRows.addRow("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId, "STATUSID", 2L, "APPROVERID", 2L, "ISDELETED", false).get("APPROVALID");
        // Three reminders have already been sent, which equals the limit of 3 configured below.
        TestRows.addRow("ApprovalReminder", "APPROVALID", approvalId, "APPR_REMIND_TIME", System.currentTimeMillis() - 60000L, "REMINDER_COUNT", 3L);
        // Enables approval reminders and sets a notification limit of 3. With REMINDER_COUNT
        // already at 3, the task must not send another reminder.
        Row[] config = {
            TestRows.addRow("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "Enabled", "PARAMVALUE", "true"),
            TestRows.addRow("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "NotificationLimitEnabled", "PARAMVALUE", "true"),
            TestRows.addRow("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "NotificationLimit", "PARAMVALUE", "3") };
        try {
            new ApprovalReminderTask().executeTask(new TaskContext("ApprovalReminderSchedule", null, null));
        } finally {
            // All three switches are deleted and the mailboxes purged even if the task throws.
            for (Row row : config) {
                DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), row.get("GLOBALCONFIGID"), 0));
            }
            greenMail.purgeEmailFromAllMailboxes();
        }
        // REMINDER_COUNT is still 3, so no further reminder was recorded.
        assertEquals(3L, ((Number) first("ApprovalReminder", "APPROVALID", approvalId).get("REMINDER_COUNT")).longValue());
    }

    @Test
    void pendingApproverIsRemindedOnce() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Licence for the design tool")));
        long woId = added.json().getJSONObject("request").getLong("id");
        // Sets approval status 2 on the request by reading WorkOrderStates, changing the row and
        // writing the data object back through DataAccess.
        DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
        Row statesRow = states.getFirstRow("WorkOrderStates");
        statesRow.set("APPR_STATUSID", 2L);
        states.updateRow(statesRow);
        DataAccess.update(states);
        // A pending first level with the administrator as its approver, due for a reminder.
        Long levelId = (Long) TestRows.addRow("ApprovalLevel", "NAME", "Level 1", "LEVEL", 1, "STATUS_ID", 2L, "IS_DELETED", false).get("ID");
        TestRows.addRow("Request_ApprovalLevel", "ENTITYID", woId, "LEVELID", levelId);
        Long approvalId = (Long) TestRows.addRow("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId, "STATUSID", 2L, "APPROVERID", 2L, "ISDELETED", false).get("APPROVALID");
        // the reminder row as the program writes it when the approval is sent, due a minute ago
        ApprovalReminderUtil.getInstance().updateApprovalRemindTime(approvalId, 1L);
        // Overwrites the due time that the call above wrote with one a minute in the past, so the
        // run finds the reminder due.
        MailServerOnLoopback.update("UPDATE ApprovalReminder SET APPR_REMIND_TIME = ? WHERE APPROVALID = ?", System.currentTimeMillis() - 60000L, approvalId);
        Row enabled = TestRows.addRow("GlobalConfig", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "Enabled", "PARAMVALUE", "true");
        try {
            new ApprovalReminderTask().executeTask(new TaskContext("ApprovalReminderSchedule", null, null));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), enabled.get("GLOBALCONFIGID"), 0));
        }

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Reminder: approvals are waiting for you", mail.getSubject());
        // Approver 2 must be reached at administrator@localhost.
        assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
        // After the single run, REMINDER_COUNT must read 1.
        assertEquals(1L, ((Number) first("ApprovalReminder", "APPROVALID", approvalId).get("REMINDER_COUNT")).longValue());
    }
}

