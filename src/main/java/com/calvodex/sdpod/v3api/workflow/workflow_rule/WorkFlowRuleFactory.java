/*
 * Selects a module's stored rules of one rule type and runs them against the record held in
 * WorkFlowExecutionIO. execute fetches the groups with their rules in one query, and for each
 * group runRules checks every rule's events and criteria. On a match, runRules pushes the rule on
 * the operation info and fires its actions in ACTION_ORDER through fireRuleActions.
 * getActionDetail turns each stored action into a detail bound to the dispatcher class the
 * workflow config gives for its type. One stopProcessing flag is shared by all these loops and by
 * sub-rule runs.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateDetail;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a module's rules of one workflow type and runs them on the record: groups in order,
 * rules in order within a group. A rule whose criteria hold has its actions fired in order; the
 * group then goes on to its next rule only if the rule cascades. SUB_RULES actions run the
 * listed sub-rules the same way; STOP_PROCESSING ends the run.
 */
public abstract class WorkFlowRuleFactory {

    private static Logger logger = Logger.getLogger(WorkFlowRuleFactory.class.getName());

    /**
     * Holds the record, bindings, workflow config, operation and invocation type that every rule
     * check and action reads.
     */
    protected WorkFlowExecutionIO workFlowExecutionIO;

    protected String baseEntityName;

    /**
     * Set by a STOP_PROCESSING action and checked before each group, rule and action, including
     * those of sub-rules. It is private and only ever set to true, so an instance stays stopped
     * once it is set.
     */
    private boolean stopProcessing = false;

    public WorkFlowRuleFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.baseEntityName = workFlowExecutionIO.baseEntityName;
    }

    /**
     * The rule type stored in WFRule.RULE_TYPE / WFGroup.RULE_TYPE for this factory's rules.
     */
    protected abstract String getRuleType();

    /**
     * Whether a rule set to run on the given events applies to this run.
     */
    protected abstract boolean isRuleApplicableForEvents(Long ruleId) throws Exception;

    /**
     * Identifies the set of rules this run picks, e.g. per module type and site.
     */
    protected String getDynamicCacheKey() throws Exception {
        // Example: base entity request with type custom_triggers gives _request_custom_triggers.
        // In this class the key appears only in the execute log line.
        return "_" + baseEntityName + "_" + getRuleType();
    }

    /**
     * Lets a module narrow the rule query (e.g. to the record's site).
     */
    protected SelectQuery modifyWorkFlowRuleListSelectQuery(SelectQuery ruleSelectQuery, Boolean forSubRule, Long actionId) throws Exception {
        // The default returns the query unchanged. It is called last, on both top-level and
        // sub-rule queries.
        return ruleSelectQuery;
    }

    /**
     * The condition of a rule row: its stored criteria, run on first match when set so.
     */
    protected WorkFlowCondition constructCriteriaForRuleDetail(Row ruleRow) throws Exception {
        String criteriaJSON = (String) ruleRow.get("CRITERIAJSON");
        Rule rule;
        // Absent or blank criteria text, or the literal text null, gives a rule built with no
        // criteria.
        if (criteriaJSON == null || criteriaJSON.trim().isEmpty() || "null".equals(criteriaJSON.trim())) {
            rule = new Rule.Builder().build();
        } else {
            String trimmed = criteriaJSON.trim();
            // Text starting with [ is a criteria array. Any other text is read as one criteria
            // object and wrapped in a one-element array, so the module's modifyRuleCriteria and
            // the parser always get an array.
            JSONArray criteria = trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONArray().put(new JSONObject(trimmed));
            WorkFlowRuleUtil ruleUtil = WorkFlowRuleUtil.getInstance(baseEntityName).get();
            rule = RuleParser.getRule(ruleUtil.modifyRuleCriteria(criteria), null);
        }
        // EXECUTE_ON_FIRST_MATCH counts only when stored as true; null and false both give false.
        return new WorkFlowCondition(rule, Boolean.TRUE.equals(ruleRow.get("EXECUTE_ON_FIRST_MATCH")));
    }

    protected SelectQuery getRuleListQuery(Boolean forSubRule, Long actionId) throws Exception {
        // Top-level form: WFGroup joined to WFRule on ID and GROUPID. It is limited to the
        // module's id and this rule type, with rule and group IS_ENABLED true or null and
        // IS_SUBRULE false or null.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFGroup"));
        query.addJoin(new Join("WFGroup", "WFRule", new String[]{"ID"}, new String[]{"GROUPID"}, 2));
        query.addSelectColumn(Column.getColumn("WFGroup", "*"));
        query.addSelectColumn(Column.getColumn("WFRule", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "MODULEID"), WorkFlowRuleUtil.getModuleId(baseEntityName), 0)
                .and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), getRuleType(), 0))
                .and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0).or(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), null, 0)));
        // The sub-rule form replaces both the query and the criteria, so the module and rule-type
        // criteria built above never reach sub-rules. Only the action id and IS_ENABLED are
        // tested.
        if (Boolean.TRUE.equals(forSubRule)) {
            query = new SelectQueryImpl(Table.getTable("WFRule"));
            query.addSelectColumn(Column.getColumn("WFRule", "*"));
            query.addJoin(new Join("WFRule", "WFActionSubRule", new String[]{"RULEID"}, new String[]{"SUBRULEID"}, 2));
            query.addSelectColumn(Column.getColumn("WFActionSubRule", "*"));
            criteria = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionId, 0)
                    .and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0).or(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), null, 0)));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), Boolean.FALSE, 0).or(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), null, 0)))
                    .and(new Criteria(Column.getColumn("WFGroup", "IS_ENABLED"), Boolean.TRUE, 0).or(new Criteria(Column.getColumn("WFGroup", "IS_ENABLED"), null, 0)));
            // Groups are sorted by GROUP_ORDER before rules by RULE_ORDER; the sub-rule form has
            // only the RULE_ORDER sort.
            query.addSortColumn(new SortColumn(Column.getColumn("WFGroup", "GROUP_ORDER"), true));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("WFRule", "RULE_ORDER"), true));
        return modifyWorkFlowRuleListSelectQuery(query, forSubRule, actionId);
    }

    /**
     * Runs the rules on the record.
     */
    public void execute() throws Exception {
        logger.log(Level.FINE, "Running {0} rules {1} for {2}", new Object[]{getRuleType(), getDynamicCacheKey(), workFlowExecutionIO.entityID});
        DataObject ruleDO = DataAccessUtil.getInstance().get(getRuleListQuery(false, null));
        // No WFRule rows means no enabled rule for this module and type, so nothing runs and no
        // operation info is created.
        if (ruleDO == null || !ruleDO.containsTable("WFRule")) {
            return;
        }
        // This operation info is shared by every group, rule and sub-rule of the run; each is
        // pushed on it while it runs.
        WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getOrCreateWorkFlowOperationInfo();
        List<Row> groups = new ArrayList<>();
        if (ruleDO.containsTable("WFGroup")) {
            Iterator groupRows = ruleDO.getRows("WFGroup");
            while (groupRows.hasNext()) {
                groups.add((Row) groupRows.next());
            }
        }
        // Sorted again in memory with compareOrder, so a group with a null GROUP_ORDER runs last.
        groups.sort((a, b) -> compareOrder(a.get("GROUP_ORDER"), b.get("GROUP_ORDER")));
        for (Row group : groups) {
            if (stopProcessing) {
                break;
            }
            WorkFlowOperationInfo.OperationDetail groupDetail = new WorkFlowOperationInfo.OperationDetail(workFlowExecutionIO.workFlowType, WorkFlowConfig.ActionType.RULE_LIST.name(), (String) group.get("NAME"), group.getLong("ID"));
            // Each group is pushed as a RULE_LIST operation and popped in finally, so the stack
            // stays balanced even when a rule or action throws.
            operationInfo.pushOperation(groupDetail);
            try {
                // Picks this group's rules out of the joined result by GROUPID.
                List<Row> rules = getRows(ruleDO, "WFRule", "GROUPID", group.getLong("ID"));
                runRules(rules, operationInfo);
            } finally {
                operationInfo.popOperation();
            }
        }
    }

    /**
     * Runs a list of rules outside any group (e.g. a timer stage's rules).
     */
    protected void runRuleList(List<Row> rules) throws Exception {
        // Rules given here run under the current operation info with no group pushed.
        runRules(rules, workFlowExecutionIO.getOrCreateWorkFlowOperationInfo());
    }

    private void runRules(List<Row> rules, WorkFlowOperationInfo operationInfo) throws Exception {
        // Sorts the caller's list in place by RULE_ORDER, with nulls last.
        rules.sort((a, b) -> compareOrder(a.get("RULE_ORDER"), b.get("RULE_ORDER")));
        for (Row ruleRow : rules) {
            if (stopProcessing) {
                return;
            }
            Long ruleId = ruleRow.getLong("RULEID");
            // The event check comes before the criteria, so a rule not set for this operation
            // never has its criteria evaluated.
            if (!isRuleApplicableForEvents(ruleId)) {
                continue;
            }
            WorkFlowCondition condition = constructCriteriaForRuleDetail(ruleRow);
            if (!condition.evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings)) {
                continue;
            }
            WorkFlowOperationInfo.OperationDetail ruleDetail = new WorkFlowOperationInfo.OperationDetail(workFlowExecutionIO.workFlowType, WorkFlowConfig.ActionType.RULE.name(), (String) ruleRow.get("NAME"), ruleId);
            // The rule is pushed before noteExecutedRule and its actions, so everything they
            // record sits under this rule. The finally block pops the rule even when an action
            // throws.
            operationInfo.pushOperation(ruleDetail);
            noteExecutedRule(operationInfo, (String) ruleRow.get("NAME"));
            try {
                operationInfo.markCurrentOperationApplied();
                fireRuleActions(ruleId, operationInfo);
            } finally {
                operationInfo.popOperation();
            }
            // This check runs after the actions, so a STOP_PROCESSING action has already ended the
            // run through the flag. Inside a sub-rule run, returning here ends only that sub-rule
            // list, and the parent rule goes on with its next action.
            if (stopsAfterMatchedRule(ruleRow)) {
                return;
            }
        }
    }

    /**
     * In a group the first matching rule ends the group unless it cascades to the next rule.
     */
    protected boolean stopsAfterMatchedRule(Row ruleRow) {
        // Example: IS_CASCADE true with CASCADE_TO_NEXT_GROUP unset goes on to the next rule.
        // IS_CASCADE true with CASCADE_TO_NEXT_GROUP true, or IS_CASCADE null, ends the list after
        // this rule.
        boolean cascade = Boolean.TRUE.equals(ruleRow.get("IS_CASCADE")) && !Boolean.TRUE.equals(ruleRow.get("CASCADE_TO_NEXT_GROUP"));
        return !cascade;
    }

    /**
     * A life cycle's history names the rule its actions came from: the running rule's name goes
     * into the transition's ACTION_INFO_JSON.
     */
    private void noteExecutedRule(WorkFlowOperationInfo operationInfo, String ruleName) {
        // Only life cycle runs record the rule name; other workflow types return at once.
        if (workFlowExecutionIO.workFlowType != WorkFlowConfig.WorkFlowType.LIFE_CYCLE) {
            return;
        }
        org.json.JSONObject additionalInfo = operationInfo.getWorkFlowAdditionalInfo();
        org.json.JSONObject actionInfo = additionalInfo == null ? null : additionalInfo.optJSONObject("ACTION_INFO_JSON");
        // Nothing is written when the additional info or its ACTION_INFO_JSON object is absent.
        // Each matched rule overwrites the name, so the last one remains. A null name is stored as
        // JSONObject.NULL so the key is still written.
        if (actionInfo != null) {
            actionInfo.put("EXECUTED_RULE_NAME", ruleName == null ? org.json.JSONObject.NULL : ruleName);
        }
    }

    private void fireRuleActions(Long ruleId, WorkFlowOperationInfo operationInfo) throws Exception {
        // One query per matched rule, joining its action maps to the actions.
        SelectQuery actionQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
        actionQuery.addJoin(new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 2));
        actionQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
        actionQuery.addSelectColumn(Column.getColumn("WFAction", "*"));
        actionQuery.setCriteria(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 0));
        DataObject actionDO = DataAccessUtil.getInstance().get(actionQuery);
        if (actionDO == null || !actionDO.containsTable("WFAction")) {
            return;
        }
        // The map rows give the order; the action row for each map is then found by ACTIONID.
        List<Row> maps = getRows(actionDO, "WFRule_Action_Map", null, null);
        maps.sort((a, b) -> compareOrder(a.get("ACTION_ORDER"), b.get("ACTION_ORDER")));
        for (Row map : maps) {
            if (stopProcessing) {
                return;
            }
            Long actionId = map.getLong("ACTIONID");
            List<Row> actionRows = getRows(actionDO, "WFAction", "ACTIONID", actionId);
            // The action is skipped when it has no row or IS_ACTIVE is stored as false; a null
            // IS_ACTIVE counts as active.
            if (actionRows.isEmpty() || Boolean.FALSE.equals(actionRows.get(0).get("IS_ACTIVE"))) {
                continue;
            }
            Row actionRow = actionRows.get(0);
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString((String) actionRow.get("ACTION_TYPE"));
            // Sets the shared flag and returns. The rest of this rule's actions, the remaining
            // rules and groups, and any enclosing rule's later actions are all skipped.
            if (actionType == WorkFlowConfig.ActionType.STOP_PROCESSING) {
                stopProcessing = true;
                return;
            }
            if (actionType == WorkFlowConfig.ActionType.SUB_RULES) {
                // Sub-rules come from the sub-rule form of the query, keyed by this action id.
                // They run through runRules under the same operation info, with the same event,
                // criteria and cascade checks as top-level rules.
                DataObject subRuleDO = DataAccessUtil.getInstance().get(getRuleListQuery(true, actionId));
                if (subRuleDO != null && subRuleDO.containsTable("WFRule")) {
                    runRules(getRows(subRuleDO, "WFRule", null, null), operationInfo);
                }
                continue;
            }
            // An empty detail is skipped without error. This covers an unknown or unsupported type
            // and a notification with no row.
            Optional<ActionDetail> detail = getActionDetail(actionType, actionRow);
            if (detail.isPresent()) {
                detail.get().fire(workFlowExecutionIO);
            }
        }
    }

    /**
     * The detail of a stored action, with the dispatcher the workflow configures for its type;
     * empty when the workflow does not support that type.
     */
    protected Optional<ActionDetail> getActionDetail(WorkFlowConfig.ActionType actionType, Row actionRow) throws Exception {
        if (actionType == null) {
            return Optional.empty();
        }
        // A type without a dispatcher class in the workflow config is dropped here, before any
        // per-type table is read.
        Optional<Class> dispatcherClass = workFlowExecutionIO.workFlowConfig.getActionDispatcherClass(actionType);
        if (!dispatcherClass.isPresent()) {
            return Optional.empty();
        }
        Long actionId = actionRow.getLong("ACTIONID");
        String actionName = (String) actionRow.get("NAME");
        boolean executeInSchedule = Boolean.TRUE.equals(actionRow.get("EXECUTE_IN_SCHEDULE"));
        switch (actionType) {
            case FIELD_UPDATE: {
                FieldUpdateDetail detail = new FieldUpdateDetail(baseEntityName, dispatcherClass.get());
                detail.setActionInfo(actionId, actionName, "WFFieldUpdateAction");
                // Each field update row of the action adds one field value. If any row has
                // IS_OVERRIDE true, the whole detail overrides.
                for (Row row : getActionRows("WFFieldUpdateAction", actionId)) {
                    Object value = row.get("FIELD_VALUE");
                    // a reference stored as {"id":..} is handed on as its id, the form the
                    // dispatchers match a group with its technician in
                    if (value instanceof String && ((String) value).startsWith("{") && new JSONObject((String) value).has("id")) {
                        // Example: brace text with an id of 12 and a name is handed on as the
                        // string 12. Brace text without an id key passes through unchanged.
                        value = new JSONObject((String) value).get("id").toString();
                    }
                    detail.addFieldValue((String) row.get("FIELD_NAME"), value);
                    if (Boolean.TRUE.equals(row.get("IS_OVERRIDE"))) {
                        detail.setOverride(true);
                    }
                }
                return Optional.of(detail);
            }
            case NOTIFICATION: {
                // Only the first WFNotificationAction row is read; with no row, the notification
                // is not fired.
                List<Row> rows = getActionRows("WFNotificationAction", actionId);
                if (rows.isEmpty()) {
                    return Optional.empty();
                }
                Row row = rows.get(0);
                WorkFlowNotificationActionDispatcher.NotificationActionDetail detail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(baseEntityName, dispatcherClass.get());
                detail.setNotificationDetails(actionId, actionName, "WFNotificationAction", WorkFlowConfig.NotificationModeType.getValueForString((String) row.get("NOTIFY_MODE")), row.getLong("NOTIFICATIONCONTENTID"));
                String recipients = (String) row.get("RECIPIENTS");
                if (recipients != null && !recipients.trim().isEmpty()) {
                    // The recipients JSON holds optional to and cc objects. A missing one becomes
                    // an empty object, so its users, placeholders, org roles and emails all come
                    // out null.
                    JSONObject recipientsJSON = new JSONObject(recipients);
                    JSONObject to = recipientsJSON.optJSONObject("to") == null ? new JSONObject() : recipientsJSON.getJSONObject("to");
                    JSONObject cc = recipientsJSON.optJSONObject("cc") == null ? new JSONObject() : recipientsJSON.getJSONObject("cc");
                    detail.setUserList(toLongList(to.optJSONArray("users")), toLongList(cc.optJSONArray("users")));
                    detail.setPlaceHolderList(toLongList(to.optJSONArray("placeholders")), toLongList(cc.optJSONArray("placeholders")));
                    detail.setOrgRolesList(toLongList(to.optJSONArray("org_roles")), toLongList(cc.optJSONArray("org_roles")));
                    detail.setToAddress(joinEmails(to.optJSONArray("emails")));
                    detail.setCCAddress(joinEmails(cc.optJSONArray("emails")));
                }
                detail.setExecuteInSchedule(executeInSchedule);
                return Optional.of(detail);
            }
            case NEGATE: {
                NegateActionDispatcher.NegateActionDetail detail = new NegateActionDispatcher.NegateActionDetail(baseEntityName);
                detail.setActionInfo(actionId, actionName, "WFNegateAction");
                List<Row> rows = getActionRows("WFNegateAction", actionId);
                // Without a WFNegateAction row, the action's name serves as the reason.
                detail.setNegateReason(rows.isEmpty() ? actionName : (String) rows.get(0).get("MESSAGE"));
                detail.setActionDispatcherClass(dispatcherClass.get());
                return Optional.of(detail);
            }
            case SCRIPT:
            case EXECUTE_CLASS:
            case CUSTOM_FUNCTION:
            case WEBHOOK: {
                ExternalActionDispatcher.ExternalActionDetail detail = new ExternalActionDispatcher.ExternalActionDetail(baseEntityName, actionType, dispatcherClass.get());
                List<Row> rows = getActionRows("WFExternalAction", actionId);
                // The executor and custom function id come from the first WFExternalAction row;
                // with no row, both are null.
                String executor = rows.isEmpty() ? null : (String) rows.get(0).get("EXECUTOR");
                Long customFunctionId = rows.isEmpty() ? null : rows.get(0).getLong("CUSTOM_FUNCTION_ID");
                // Custom function actions carry their function id; script, class and webhook
                // actions carry the executor instead.
                if (actionType == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
                    detail.setCustomFunctionActionDetail(actionId, actionName, "WFExternalAction", customFunctionId);
                } else {
                    detail.setScriptActionDetail(actionId, actionName, "WFExternalAction", executor);
                }
                WorkFlowConfig config = workFlowExecutionIO.workFlowConfig;
                // Each return operation supported for the invocation type is registered under its
                // name, and again under its alias when it has one. An operation with no dispatcher
                // class is left out.
                for (WorkFlowConfig.ExternalActionReturnOperationType returnOperation : config.getSupportedExternalReturnOperations(workFlowExecutionIO.invocationType)) {
                    Class returnDispatcher = config.getExternalActionReturnOperationDispatcherClass(returnOperation, workFlowExecutionIO.invocationType);
                    if (returnDispatcher == null) {
                        continue;
                    }
                    detail.addReturnOperationDetail(returnOperation.name(), returnDispatcher.getName());
                    if (returnOperation.hasAlias()) {
                        detail.addReturnOperationDetail(returnOperation.getAlias(), returnDispatcher.getName());
                    }
                }
                return Optional.of(detail);
            }
            // Any other action type gives no detail.
            default:
                return Optional.empty();
        }
    }

    private List<Row> getActionRows(String table, Long actionId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "ACTIONID"), actionId, 0));
        // A null result gives an immutable empty list, which callers only read.
        return dataObject == null ? Collections.emptyList() : getRows(dataObject, table, null, null);
    }

    private static List<Row> getRows(DataObject dataObject, String table, String column, Long value) throws Exception {
        List<Row> rows = new ArrayList<>();
        if (!dataObject.containsTable(table)) {
            return rows;
        }
        Iterator iterator = dataObject.getRows(table);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // When a column is given, value must be non-null, and rows holding any other value in
            // that column are left out. Without a column, every row of the table is returned.
            if (column == null || value.equals(row.getLong(column))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int compareOrder(Object a, Object b) {
        // An order may be any value whose text parses as a long. Null maps to Long.MAX_VALUE so it
        // sorts last; for example, 2, null and 1 sort as 1, 2, null. Text that is not a number
        // throws NumberFormatException.
        long x = a == null ? Long.MAX_VALUE : Long.parseLong(a.toString());
        long y = b == null ? Long.MAX_VALUE : Long.parseLong(b.toString());
        return Long.compare(x, y);
    }

    private static List toLongList(JSONArray arr) {
        // A null array gives null rather than an empty list, and the notification detail receives
        // it as is.
        if (arr == null) {
            return null;
        }
        List list = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            // Each entry is read through its text, so the number 12 and the string 12 both become
            // 12L.
            list.add(Long.valueOf(arr.get(i).toString()));
        }
        return list;
    }

    private static String joinEmails(JSONArray arr) {
        // Null or empty gives null rather than an empty string. Otherwise the entries are joined
        // with commas and no spaces.
        if (arr == null || arr.length() == 0) {
            return null;
        }
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            emails.add(arr.get(i).toString());
        }
        return String.join(",", emails);
    }
}
