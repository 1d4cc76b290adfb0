/*
 * For problem entities, this listener saves association placeholder values before a delete and
 * puts them into the workflow bindings, then sends mails after an add or edit is written. The
 * pre-DB step stores the values in the request's transient values under
 * ASSOCIATED_PLACEHOLDER_VALUES. getBindings reads that same key.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemWorkFlowListener extends WorkFlowListener {

    private static Logger logger = Logger.getLogger(ProblemWorkFlowListener.class.getName());

    /**
     * Reads the problem from the read-only old bean, since a delete has no new state, and saves
     * its association placeholder values before the database write; other event types save
     * nothing.
     */
    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception{
        if(event.getType().equals(EventType.DELETE)){
            Problem problemBean = (Problem) event.old_ro_beanobj;
            event.request.setTransientValue("ASSOCIATED_PLACEHOLDER_VALUES", ProblemAPIUtil.getInstance().fetchWFPlacholderValuesMapForProblemAssociations(problemBean.getProbelmID()));
        }
    }


    /**
     * The problem's own mails once its add or edit is written: created and assigned on add, assigned
     * on a technician change and closed on a move into Closed on edit.
     */
    @Override
    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
        // Runs the base post-DB flows first, so a failing mail below can't stop them.
        super.procedureTrailingToPostDBFlows(event);
        // a mail that can't be sent is logged; the problem's add or edit stands
        try {
            if (event.getType().equals(EventType.ADD)) {
                ProblemAPIUtil.getInstance().checkAndTriggerNotification(((Problem) event.new_beanobj).getProbelmID());
            } else if (event.getType().equals(EventType.UPDATE)) {
                // An edit passes both the old and new beans, so the check can see what changed; an
                // add passes only the new problem's ID.
                ProblemAPIUtil.getInstance().checkAndTriggerNotification((Problem) event.old_ro_beanobj, (Problem) event.new_beanobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending the notifications of problem " + ((Problem) event.new_beanobj).getProbelmID(), e);
        }
    }

    /**
     * Starts from the base bindings. On a delete with saved values, the same object goes under one
     * key in both the new and old entity objects. With nothing saved, the holder is returned
     * unchanged.
     */
    @Override
    protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
        EntityDOHolder problemDOHolder = super.getBindings(event, entityConfig, flowType);
        JSONObject problemWFAssociationPlaceHolders = (JSONObject) event.request.getTransientValue("ASSOCIATED_PLACEHOLDER_VALUES");
        if(event.getType().equals(EventType.DELETE) && problemWFAssociationPlaceHolders != null){
            JSONObject newEntityObj = problemDOHolder.getNewEntityObject();
            JSONObject oldEntityObj = problemDOHolder.getOldEntityObject();
            newEntityObj.put("ASSOCIATED_PLACEHOLDER_VALUES",problemWFAssociationPlaceHolders);
            oldEntityObj.put("ASSOCIATED_PLACEHOLDER_VALUES",problemWFAssociationPlaceHolders);
        }
        return problemDOHolder;
    }



}
