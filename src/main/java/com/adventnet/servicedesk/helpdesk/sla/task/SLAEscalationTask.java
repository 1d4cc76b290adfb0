/*
 * Each run makes three calls on the shared SLAEscalation instance in a fixed order; the task keeps
 * no state of its own.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on SLAEscalationSchedule: overdue marking and SLA escalations, unpicked group requests, OLA violations.
public class SLAEscalationTask implements Task {

    private static Logger logger = Logger.getLogger(SLAEscalationTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task SLAEscalation : {0}", taskContext.getScheduleName());
        SLAEscalation slaEscalation = SLAEscalation.getInstance();
        // An exception here propagates out of executeTask, so the unpicked-request and OLA checks
        // are skipped for that run.
        slaEscalation.checkOverDueAndEscalations();
        slaEscalation.checkForUnpickedQueueRequest();
        slaEscalation.markOLAViolation();
    }
}
