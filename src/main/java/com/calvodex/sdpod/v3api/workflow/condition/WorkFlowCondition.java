package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONObject;

/**
 * Whether a rule applies to the record: its criteria hold on the record. A rule set to run on
 * the first match applies on an edit only when the criteria did not hold before it.
 */
public class WorkFlowCondition {

    protected Rule rule;

    protected boolean executeOnFirstMatch = false;

    protected WorkFlowCondition() {
    }

    public WorkFlowCondition(Rule rule, boolean executeOnFirstMatch) {
        this.rule = rule;
        this.executeOnFirstMatch = executeOnFirstMatch;
    }

    public Rule getRule() {
        return rule;
    }

    public boolean isExecuteOnFirstMatch() {
        return executeOnFirstMatch;
    }

    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        if (rule == null || !rule.evaluate(bindings)) {
            return false;
        }
        if (executeOnFirstMatch && workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && bindings instanceof EntityDOHolder) {
            EntityDOHolder holder = (EntityDOHolder) bindings;
            if (holder.getOldEntityObject() != null) {
                EntityDOHolder before = new EntityDOHolder(holder.getEntity(), null, (JSONObject) holder.getOldEntityObject());
                return !rule.evaluate(before);
            }
        }
        return true;
    }
}
