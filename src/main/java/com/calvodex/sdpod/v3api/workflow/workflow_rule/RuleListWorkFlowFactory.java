/*
 * Runs a fixed list of rules chosen by id, instead of the module's groups. One query fetches the
 * listed rules, and execute runs them in RULE_ORDER outside any group. Every rule passes the event
 * check, and a matching rule never ends the list. Sub-rule lookups still use the shared query, and
 * a STOP_PROCESSING action still ends the run.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.List;

/**
 * Rules given by id (a timer stage's or a life cycle transition's), run in their order whatever
 * their group.
 */
public class RuleListWorkFlowFactory extends WorkFlowRuleFactory {

    /**
     * Ids of the rules to run, as given to the constructor.
     */
    private List<Long> ruleIds;

    public RuleListWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO, List<Long> ruleIds) {
        super(workFlowExecutionIO);
        this.ruleIds = ruleIds;
    }

    @Override
    protected String getRuleType() {
        return "rule_list";
    }

    @Override
    protected boolean isRuleApplicableForEvents(Long ruleId) throws Exception {
        return true;
    }

    @Override
    protected SelectQuery getRuleListQuery(Boolean forSubRule, Long actionId) throws Exception {
        // Sub-rule queries defer to the shared form, keyed by action id.
        if (Boolean.TRUE.equals(forSubRule)) {
            return super.getRuleListQuery(forSubRule, actionId);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
        query.addSelectColumn(Column.getColumn("WFRule", "*"));
        // Only RULEID and IS_ENABLED are tested. Module, rule type, group and IS_SUBRULE are not,
        // so the listed rules run whatever their group. modifyWorkFlowRuleListSelectQuery is not
        // applied to this query.
        query.setCriteria(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0).or(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), null, 0))));
        query.addSortColumn(new SortColumn(Column.getColumn("WFRule", "RULE_ORDER"), true));
        return query;
    }

    /**
     * Every listed rule whose criteria hold runs.
     */
    @Override
    protected boolean stopsAfterMatchedRule(Row ruleRow) {
        return false;
    }

    @Override
    public void execute() throws Exception {
        // Unlike the base execute, no group operation is pushed; the rules run directly under the
        // current operation info.
        DataObject ruleDO = DataAccessUtil.getInstance().get(getRuleListQuery(false, null));
        if (ruleDO == null || !ruleDO.containsTable("WFRule")) {
            return;
        }
        java.util.List<Row> rules = new java.util.ArrayList<>();
        java.util.Iterator iterator = ruleDO.getRows("WFRule");
        while (iterator.hasNext()) {
            rules.add((Row) iterator.next());
        }
        runRuleList(rules);
    }
}
