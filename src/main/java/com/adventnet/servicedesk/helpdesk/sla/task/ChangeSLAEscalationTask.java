package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs on ChangeSLAEscalationSchedule: closed changes leave the escalation pipeline, changes past their
// scheduled end are marked overdue, and the escalations now due are notified.
public class ChangeSLAEscalationTask implements Task {

    private static Logger logger = Logger.getLogger(ChangeSLAEscalationTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "executing task ChangeSLAEscalation : {0}", taskContext.getScheduleName());
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        Long escStartTime = System.currentTimeMillis();
        cmUtil.clearClosedChangesFromPipeline();
        cmUtil.checkAndMarkOverdueForAllChanges(escStartTime);

        DataObject pipelineDO = DataAccessUtil.getInstance().get("ChangeSLAEscPipeline", new Criteria(Column.getColumn("ChangeSLAEscPipeline", "ESCALATIONTIME"), escStartTime, QueryConstants.LESS_EQUAL));
        if (pipelineDO.isEmpty()) {
            return;
        }
        List<Long> handledIds = cmUtil.sendAllEscalationNotifications(pipelineDO);
        // The handled escalations leave the pipeline; the history rows the notifications added to it
        // are saved with it.
        if (!handledIds.isEmpty()) {
            pipelineDO.deleteRows("ChangeSLAEscPipeline", new Criteria(Column.getColumn("ChangeSLAEscPipeline", "ID"), handledIds.toArray(), QueryConstants.IN));
        }
        ResourcesUtil.getInstance().update(pipelineDO);
    }
}
