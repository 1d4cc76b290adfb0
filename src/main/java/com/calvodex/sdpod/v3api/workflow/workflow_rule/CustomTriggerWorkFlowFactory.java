/*
 * Narrows the shared rule run to custom triggers. The rule type is custom_triggers, and a rule
 * applies only when one of its stored events matches an event of the current operation. Unlike
 * business rules, a trigger with no stored events never applies.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Custom triggers: run after the record is written, each only on the events it is set for
 * (CREATED, EDITED, DELETED, REPLY_RECEIVED, ...).
 */
public class CustomTriggerWorkFlowFactory extends WorkFlowRuleFactory {

    /**
     * Event names for this run, filled on the first getEventNames call and reused for every later
     * rule check.
     */
    private List<String> eventNames;

    public CustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    @Override
    protected String getRuleType() {
        return "custom_triggers";
    }

    @Override
    protected boolean isRuleApplicableForEvents(Long ruleId) throws Exception {
        List<String> ruleEvents = WorkFlowRuleUtil.getInstance(baseEntityName).get().getRuleEvents(ruleId);
        // Names are compared ignoring case. An empty rule event list or an empty operation event
        // list leaves both loops without a match, so the result is false.
        for (String event : getEventNames()) {
            for (String ruleEvent : ruleEvents) {
                if (ruleEvent.equalsIgnoreCase(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected List<String> getEventNames() throws Exception {
        // Null marks the names as not yet computed. An operation with no default events caches an
        // empty list, which is not recomputed.
        if (eventNames == null) {
            eventNames = new ArrayList<>();
            WorkFlowEventFactory eventFactory = WorkFlowEventFactory.getInstance(workFlowExecutionIO.workFlowConfig);
            String convenienceOperationName = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() ? workFlowExecutionIO.getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() : null;
            Optional internalEvent = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() ? workFlowExecutionIO.getWorkFlowOperationInfo().get().getEntityInternalEvent() : Optional.empty();
            Optional<List<WorkFlowEvent>> events = eventFactory.getDefaultWorkFlowEventsForOperation(workFlowExecutionIO.bindings, workFlowExecutionIO.entityOperation, convenienceOperationName, workFlowExecutionIO.workFlowType, internalEvent);
            if (events.isPresent()) {
                for (WorkFlowEvent event : events.get()) {
                    eventNames.add(event.getWorkFlowEventAsString());
                }
            }
        }
        return eventNames;
    }
}
