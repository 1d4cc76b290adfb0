/*
 * Sets up a two-stage timer action on a request, with two schedules on its first stage: one due a
 * second ago and one due an hour ahead. It then runs the TimerSchedule scheduled task and waits
 * until the due schedule moves to the second stage. The due schedule must still be running, with
 * its next time about one day ahead. The later schedule must be left untouched. The finally block
 * deletes the timer's schedules and the timer action.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestSchedules;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TimerActionJobExecutorScheduleTest {

    private static long schedule(long timerId, long stageId, long time, long moduleId, long woId) throws Exception {
        // The new schedule row has RUNNING_STATUS 1, the timer workflow type, IS_ENTITY_TRASHED
        // false and the default helpdesk. START_TIME is now, and the value update returns is used
        // as its SCHEDULE_ID.
        long scheduleId = MailServerOnLoopback.update("INSERT INTO TimerSchedule (TIMER_ID, STAGE_ID, SCHEDULE_TIME, START_TIME, RUNNING_STATUS, WORKFLOW_TYPE, IS_ENTITY_TRASHED, MODULE_ID, HELPDESKID) VALUES (?, ?, ?, ?, 1, ?, FALSE, ?, ?)",
                timerId, stageId, time, System.currentTimeMillis(), WorkFlowConfig.WorkFlowType.TIMER.getId(), moduleId, MDHSettings.getInstance().getDefaultHelpdeskId());
        // The schedule is linked to the request through WorkOrderTimerSchedule.
        MailServerOnLoopback.update("INSERT INTO WorkOrderTimerSchedule (SCHEDULE_ID, ENTITY_ID) VALUES (?, ?)", scheduleId, woId);
        return scheduleId;
    }

    // A two-stage timer on a request: on the timer schedule's run the due first stage runs and the
    // schedule moves on to the second, a day later.
    @Test
    void dueScheduleIsQueuedAndMovesToTheNextStage() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Vendor has not answered 89030")))
                .json().getJSONObject("request").getLong("id");
        long moduleId = WorkFlowRuleUtil.getModuleId("request");
        long timerId = MailServerOnLoopback.update("INSERT INTO TimerAction (NAME, MODULEID, IS_ENABLED) VALUES ('Chase the vendor 89030', ?, TRUE)", moduleId);
        // Limited to templates it has none of, so other requests do not start it.
        MailServerOnLoopback.update("INSERT INTO RequestTimerAction (TIMERID, FOR_ALL_TEMPLATES) VALUES (?, FALSE)", timerId);
        // The first stage has a zero delay. The second stage's delay of one day sets the next
        // SCHEDULE_TIME checked below.
        long first = MailServerOnLoopback.update("INSERT INTO TimerStages (TIMERID, STAGE_NAME, STAGE_ORDER, INITIAL_DELAY_CONFIG) VALUES (?, 'Remind', 1, '{\"value\":0}')", timerId);
        long second = MailServerOnLoopback.update("INSERT INTO TimerStages (TIMERID, STAGE_NAME, STAGE_ORDER, INITIAL_DELAY_CONFIG) VALUES (?, 'Escalate', 2, '{\"days\":1}')", timerId);
        long due = schedule(timerId, first, System.currentTimeMillis() - 1000, moduleId, woId);
        // This schedule is due in 3600000 ms (one hour), so a run now must skip it.
        long notYet = schedule(timerId, first, System.currentTimeMillis() + 3600000L, moduleId, woId);
        try {
            TestSchedules.run("TimerSchedule");
            // count returns the STAGE_ID value here, which is compared with the second stage's id.
            JobWait.until(() -> MailServerOnLoopback.count("SELECT STAGE_ID FROM TimerSchedule WHERE SCHEDULE_ID = ?", due) == second);
            assertEquals(1, MailServerOnLoopback.count("SELECT RUNNING_STATUS FROM TimerSchedule WHERE SCHEDULE_ID = ?", due));
            // 23 × 3600000 = 82800000 ms. A one-day delay of 86400000 ms clears this bound,
            // leaving an hour of slack for the time the run takes.
            assertTrue(MailServerOnLoopback.count("SELECT SCHEDULE_TIME FROM TimerSchedule WHERE SCHEDULE_ID = ?", due) > System.currentTimeMillis() + 23 * 3600000L);
            // The schedule not yet due is neither fetched nor run.
            assertEquals(1, MailServerOnLoopback.count("SELECT RUNNING_STATUS FROM TimerSchedule WHERE SCHEDULE_ID = ?", notYet));
            assertEquals(first, MailServerOnLoopback.count("SELECT STAGE_ID FROM TimerSchedule WHERE SCHEDULE_ID = ?", notYet));
        } finally {
            MailServerOnLoopback.update("DELETE FROM TimerSchedule WHERE TIMER_ID = ?", timerId);
            MailServerOnLoopback.update("DELETE FROM TimerAction WHERE TIMERID = ?", timerId);
        }
    }
}
