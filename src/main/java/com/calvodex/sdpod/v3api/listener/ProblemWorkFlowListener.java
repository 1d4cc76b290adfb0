/*
 * Adds problem association placeholder values to the workflow bindings for problem deletes.
 * procedureTrailingToPreDBFlows stores them in the request as ASSOCIATED_PLACEHOLDER_VALUES.
 * getBindings later copies them into the new and old entity objects built by the parent class, and
 * adds nothing when no value was stored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemWorkFlowListener extends WorkFlowListener {

    private static Logger logger = Logger.getLogger(ProblemWorkFlowListener.class.getName());

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception{
        if(event.getType().equals(EventType.DELETE)){
            Problem problemBean = (Problem) event.old_ro_beanobj;
            // The values are fetched by the problem id taken from the read-only copy of the
            // deleted problem.
            event.request.setTransientValue("ASSOCIATED_PLACEHOLDER_VALUES", ProblemAPIUtil.getInstance().fetchWFPlacholderValuesMapForProblemAssociations(problemBean.getProbelmID()));
        }
    }


    @Override
    protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
        EntityDOHolder problemDOHolder = super.getBindings(event, entityConfig, flowType);
        JSONObject problemWFAssociationPlaceHolders = (JSONObject) event.request.getTransientValue("ASSOCIATED_PLACEHOLDER_VALUES");
        // Non-delete events and deletes without stored values keep the parent class's bindings
        // unchanged; on a delete, the same JSONObject instance goes into both objects.
        if(event.getType().equals(EventType.DELETE) && problemWFAssociationPlaceHolders != null){
            JSONObject newEntityObj = problemDOHolder.getNewEntityObject();
            JSONObject oldEntityObj = problemDOHolder.getOldEntityObject();
            newEntityObj.put("ASSOCIATED_PLACEHOLDER_VALUES",problemWFAssociationPlaceHolders);
            oldEntityObj.put("ASSOCIATED_PLACEHOLDER_VALUES",problemWFAssociationPlaceHolders);
        }
        return problemDOHolder;
    }



}
