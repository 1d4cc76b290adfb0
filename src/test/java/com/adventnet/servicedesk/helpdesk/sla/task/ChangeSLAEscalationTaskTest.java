/*
 * Runs the change SLA escalation task the way the task engine would, through ScheduledTask, over
 * three changes on one SLA. Each change has one pipeline row for the same escalation. The open
 * change whose escalation fell due a minute ago is marked overdue, leaves the pipeline and gets no
 * notification history. The closed change is dropped from the pipeline, and the open change whose
 * escalation is an hour away stays.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.junit.jupiter.api.Test;

class ChangeSLAEscalationTaskTest {

    /**
     * This counts the pipeline rows still queued for one change.
     */
    private static long pipelined(long changeId) throws Exception {
        return MailServerOnLoopback.count("SELECT COUNT(*) FROM ChangeSLAEscPipeline WHERE ITEMID = ?", changeId);
    }

    @Test
    void dueEscalationsAreHandledAndClosedChangesLeaveThePipeline() throws Exception {
        MailServerOnLoopback.start();
        // update's return value is used as the new row's key: here the SLA id, and below each
        // change id.
        long slaId = MailServerOnLoopback.update("INSERT INTO SLADefinition (SLANAME) VALUES ('Change SLA 97012')");
        long now = System.currentTimeMillis();
        // WFSTATUSID 6 is an open status, 8 Close/Completed.
        long late = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE, SLAID, SCHEDULEDENDTIME, ISOVERDUE, WFSTATUSID) VALUES ('Patch the core switch 97012', ?, ?, FALSE, 6)", slaId, now - 3600000L);
        long closed = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE, SLAID, SCHEDULEDENDTIME, ISOVERDUE, WFSTATUSID) VALUES ('Retire the fax server 97012', ?, ?, FALSE, 8)", slaId, now + 3600000L);
        long later = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE, SLAID, SCHEDULEDENDTIME, ISOVERDUE, WFSTATUSID) VALUES ('Move the print server 97012', ?, ?, FALSE, 6)", slaId, now + 7200000L);
        // Escalation 97012 names no roles, so its notification reaches nobody and counts as handled.
        MailServerOnLoopback.update("INSERT INTO ChangeSLAEscPipeline (ITEMID, ESCALATIONID, ESCALATIONTIME) VALUES (?, 97012, ?)", late, now - 60000L);
        // The closed change's escalation is still a minute away, so its removal from the pipeline
        // comes from its status and not from being due.
        MailServerOnLoopback.update("INSERT INTO ChangeSLAEscPipeline (ITEMID, ESCALATIONID, ESCALATIONTIME) VALUES (?, 97012, ?)", closed, now + 60000L);
        MailServerOnLoopback.update("INSERT INTO ChangeSLAEscPipeline (ITEMID, ESCALATIONID, ESCALATIONTIME) VALUES (?, 97012, ?)", later, now + 3600000L);

        ScheduledTask.run("ChangeSLAEscalationTemplate", "ChangeSLAEscalationSchedule");

        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ChangeDetails WHERE ISOVERDUE = TRUE AND CHANGEID = ?", late));
        assertEquals(0, pipelined(late));
        // No history row with an SLA_ESC_NOTIF_ diff column is recorded for the late change.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM ChangeHistory WHERE CHANGEID = ? AND HISTORYID IN (SELECT HISTORYID FROM ChangeHistoryDiff WHERE COLUMNNAME LIKE 'SLA_ESC_NOTIF_%')", late));
        assertEquals(0, pipelined(closed));
        // The pipeline row due in an hour is left untouched.
        assertEquals(1, pipelined(later));
    }
}
