// Stand-in for the outside workflow builder's processor; the builder's workflows are not modelled, so no statement or closure rule runs.
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowProcessor {

    private static Logger logger = Logger.getLogger(WorkflowProcessor.class.getName());

    private static WorkflowProcessor processor = new WorkflowProcessor();

    public static WorkflowProcessor getInstance() {
        return processor;
    }

    // The status a closure rule moves the entity to; no closure rule is defined, so none.
    public Long closureRuleCheck(String module, Long entityId, EntityBeanObject bean) {
        logger.log(Level.FINE, "No closure rule for {0} {1}", new Object[]{module, entityId});
        return null;
    }

    // Runs the workflow's statements on the bean and returns it; there are no statements to run.
    public EntityBeanObject exectuteStatements(EntityBeanObject bean, boolean isStageOrWorkflowModified, boolean isStatusUpdated, boolean fromAPI) {
        logger.log(Level.FINE, "No workflow statements to run (stage/workflow modified: {0}, status updated: {1})", new Object[]{isStageOrWorkflowModified, isStatusUpdated});
        return bean;
    }
}
