/*
 * Adjusts a request rule row before the parent custom-trigger factory builds its condition. When a
 * rule is set to execute on first match and is bound to the approval-approved, reply-received or
 * approval-rejected event, the flag is cleared on the row itself. The parent then sees the rule as
 * not first-match.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

public class RequestCustomTriggerWorkFlowFactory extends CustomTriggerWorkFlowFactory {
    public RequestCustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    @Override
    protected WorkFlowCondition constructCriteriaForRuleDetail(Row ruleRow) throws Exception {
        Boolean evaluateOnFirstMatch = (Boolean)ruleRow.get("EXECUTE_ON_FIRST_MATCH");
        if (evaluateOnFirstMatch) {
            ArrayList<String> eventNames = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.baseEntityName).get()).getRuleEvents(ruleRow.getLong("RULEID"));
            // Event names are compared without regard to case, and a match on any one of the three
            // events is enough.
            if (eventNames.stream().anyMatch(eventName -> "approval_approved".equalsIgnoreCase(eventName)) || eventNames.stream().anyMatch(eventName -> "reply_received".equalsIgnoreCase(eventName)) || eventNames.stream().anyMatch(eventName -> "approval_rejected".equalsIgnoreCase(eventName))  ) {
                // This changes the row object that was passed in, so the caller holding this row
                // also sees the cleared flag.
                ruleRow.set("EXECUTE_ON_FIRST_MATCH", Boolean.FALSE);
            }
        }
        return super.constructCriteriaForRuleDetail(ruleRow);
    }
}
