/*
 * Runs problem workflow custom triggers when an entity nested under a problem changes.
 * beforeDBEvent stores a snapshot of the parent problem in the request as oldProblemBean.
 * afterDBEvent fetches the problem again and passes both snapshots to invokeWorkFlow as a post-DB
 * update of the problem. Both methods test the same condition, so the snapshot exists whenever
 * afterDBEvent reads it, and sub-requests and requests without a parent entity are skipped.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.logging.Logger;

public class ProblemSubEntityWorkFlowListener implements EntityListener {

    private static Logger logger = Logger.getLogger(ProblemSubEntityWorkFlowListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity() != null) {
            // The parent is read through its own handler by parent id, so this is the problem as
            // it stood before the change.
            EntityBeanObject oldProblemBean = ((PreDefaultEntityHandler) event.request.navigationInfo.getParentEntity().getHandlerInstance()).get(event.request.navigationInfo.getParentId());
            event.request.setTransientValue("oldProblemBean",  oldProblemBean);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity() != null) {
            EntityBeanObject newProblemBean = ((PreDefaultEntityHandler) event.request.navigationInfo.getParentEntity().getHandlerInstance()).get(event.request.navigationInfo.getParentId());
            EntityBeanObject oldProblemBean = (EntityBeanObject) event.request.getTransientValue("oldProblemBean");

            ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
            workflowRuleUtil.invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newProblemBean, oldProblemBean, EntityOperation.UPDATE, null);
        }
    }



}
