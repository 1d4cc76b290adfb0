/*
 * Narrows the base rule factory's business rules by module type and by event. The module type from
 * getModuleType goes into both the cache key and the rule query, so each module type keeps its own
 * cached list. isRuleApplicableForEvents compares a rule's stored events with the event names that
 * getEventNames derives from the current operation.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Business rules: run before the record is written, on add and edit. Rules stored for a module
 * type (e.g. service or incident requests) apply only to records of that type, rules without one
 * to all; a rule limited to events (CREATED / EDITED) applies only on those.
 */
public class BusinessRuleWorkFlowFactory extends WorkFlowRuleFactory {

    public BusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    @Override
    protected String getRuleType() {
        return "business_rules";
    }

    /**
     * The module type whose rules apply to the record; null when the module has none.
     */
    protected String getModuleType() throws Exception {
        // Here it is always null, so the query and the cache key stay as the base factory builds
        // them.
        return null;
    }

    @Override
    protected String getDynamicCacheKey() throws Exception {
        String moduleType = getModuleType();
        // For example, a base key K and module type incident give K_incident; a null type leaves K
        // unchanged.
        return super.getDynamicCacheKey() + (moduleType != null ? "_" + moduleType : "");
    }

    @Override
    protected SelectQuery getRuleListQuery(Boolean forSubRule, Long actionId) throws Exception {
        SelectQuery query = super.getRuleListQuery(forSubRule, actionId);
        String moduleType = getModuleType();
        // Sub-rule queries are left as they are. Top-level rules must have, both on the rule and
        // on its group, either the record's MODULE_TYPE or none.
        if (!Boolean.TRUE.equals(forSubRule) && moduleType != null) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), moduleType, 0).or(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), null, 0)))
                    // and the rule's group, of one module type
                    .and(new Criteria(Column.getColumn("WFGroup", "MODULE_TYPE"), moduleType, 0).or(new Criteria(Column.getColumn("WFGroup", "MODULE_TYPE"), null, 0))));
        }
        return query;
    }

    @Override
    protected boolean isRuleApplicableForEvents(Long ruleId) throws Exception {
        List<String> ruleEvents = WorkFlowRuleUtil.getInstance(baseEntityName).get().getRuleEvents(ruleId);
        // A rule with no stored events applies to every operation.
        if (ruleEvents.isEmpty()) {
            return true;
        }
        // One case-insensitive match is enough, e.g. a stored "created" matches an event
        // "CREATED".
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
        List<String> names = new ArrayList<>();
        WorkFlowEventFactory eventFactory = WorkFlowEventFactory.getInstance(workFlowExecutionIO.workFlowConfig);
        // Without operation info, the convenience operation name is null and the internal event is
        // empty.
        String convenienceOperationName = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() ? workFlowExecutionIO.getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() : null;
        Optional internalEvent = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() ? workFlowExecutionIO.getWorkFlowOperationInfo().get().getEntityInternalEvent() : Optional.empty();
        Optional<List<WorkFlowEvent>> events = eventFactory.getDefaultWorkFlowEventsForOperation(workFlowExecutionIO.bindings, workFlowExecutionIO.entityOperation, convenienceOperationName, workFlowExecutionIO.workFlowType, internalEvent);
        // When no default events come back, the list is empty, so a rule limited to events applies
        // to none of them.
        if (events.isPresent()) {
            for (WorkFlowEvent event : events.get()) {
                names.add(event.getWorkFlowEventAsString());
            }
        }
        return names;
    }
}
