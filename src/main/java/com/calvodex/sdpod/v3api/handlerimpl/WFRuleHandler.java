/*
 * Stores, lists and reads workflow rules through the generic admin handler, keeping each rule's
 * events and actions in their own tables. On write, convertToDO stamps the rule row with its
 * module, its rule type, its sub-rule flag and, if no order is given, an order one past the
 * current maximum. writeMultiRefFields then replaces the event rows and the action rows: each
 * action, its mapping row and its field-update, notification, negate, external and sub-rule rows.
 * convertToJSON rebuilds events and ordered actions from those tables, and handleDelete clears
 * them before the base delete. Lists and order lookups are both narrowed by
 * WFGroupHandler.applyRuleConfigScope, and event names are stored upper case and returned lower
 * case.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler of workflow rules (business rules, custom triggers, timer rules): rules are kept in
 * order within their group, and their criteria are checked against the module's fields.
 */
public class WFRuleHandler extends AdminEntityHandler {

    /**
     * Used only to record a failure while writing the problem module's system log.
     */
    private static Logger logger = Logger.getLogger(WFRuleHandler.class.getName());

    public WFRuleHandler(Entity entity) {
        super(entity);
    }

    /** The validator of the rule's criteria over the fields of the module it is for. */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        // The entity whose fields the criteria are checked against is resolved from the current
        // bean through getRefferedEntity, and the bean itself goes to the validator too.
        return new EntityRuleValidator(getRefferedEntity(currentBean), currentBean);
    }

    /** The order a new rule takes: after the last rule of its group, of the entity's module and workflow type. */
    public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
        // With no order field mapped to a column there is nothing to take a maximum of, so a rule
        // gets the first order, 1.
        Field orderField = entity.getFieldByName("order");
        if (orderField == null || orderField.getColumnName() == null) {
            return 1L;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(orderField.getTableName()));
        // Selects the MAX of the order column, so one value comes back for the whole filtered set.
        query.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
        Field groupField = entity.getFieldByName("group");
        // A null bean, or one without a rule group, leaves the query unfiltered by group, so the
        // order continues after the highest rule in the whole scoped table.
        JSONObject group = inputBean == null ? null : inputBean.getRuleGroup();
        if (groupField != null && groupField.getColumnName() != null && group != null && group.has("id")) {
            // The group id may arrive as a number or as a string: toString then Long.valueOf turns
            // both 12 and "12" into 12L, and a non-numeric id throws NumberFormatException.
            query.setCriteria(new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), Long.valueOf(group.get("id").toString()), QueryConstants.EQUAL));
        }
        // Narrows to the entity's module and workflow type, the same scope applyEntityScope uses,
        // so rules of other modules don't raise the order.
        WFGroupHandler.applyRuleConfigScope(entity, query, "WFRule");
        List<Object> max = RelationalAPI.getInstance().getFirstColumnValues(query);
        // An empty match yields a null MAX and the order starts at 1; otherwise it is max plus
        // one, e.g. a highest order of 7 in the group gives 8. Casting to Number accepts any
        // numeric type the query returns.
        return max.isEmpty() || max.get(0) == null ? 1L : ((Number) max.get(0)).longValue() + 1;
    }

    /** The input of the metainfo call of the module's entity made for a rule's field or action. */
    public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception {
        JSONObject input = new JSONObject();
        // The for and action_type keys are added only when given, so the metainfo call sees just
        // what the caller set; the enum name is lower-cased, as ACTION becomes action.
        if (forMeta != null) {
            input.put("for", forMeta);
        }
        if (type != null) {
            input.put("action_type", type.name().toLowerCase());
        }
        return input;
    }

    // ------------------------------------------------------------------ storage of events and actions

    /** The rule's row carries its module, its workflow type and whether it is a sub-rule. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The base conversion builds the rows from the request first; this method only adds the
        // rule-specific columns.
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getRow("WFRule");
        // Without a WFRule row there is nothing to stamp, and the data object is returned as the
        // base built it.
        if (row != null) {
            EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
            fillRuleType(row, bean);
            // An order the caller gave is kept; only a missing one is computed, and only for a
            // rule bean, since getNextRuleOrderID reads its group.
            if (row.get("RULE_ORDER") == null && bean instanceof WFRuleBean) {
                row.set("RULE_ORDER", getNextRuleOrderID((WFRuleBean) bean));
            }
            // Puts the changed row back into the data object so the values set above are part of
            // what is returned.
            dobj.updateRow(row);
        }
        return dobj;
    }

    protected void fillRuleType(Row row, EntityBeanObject bean) {
        Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
        // An entity name with no rule configuration leaves MODULEID and RULE_TYPE unset.
        if (config.isPresent()) {
            row.set("MODULEID", WorkFlowRuleUtil.getModuleId(config.get().getModule()));
            // RULE_TYPE is set only when the configuration names a workflow type.
            if (config.get().getWorkFlowType() != null) {
                row.set("RULE_TYPE", WFGroupHandler.getRuleType(config.get()));
            }
        }
        // IS_SUBRULE is always set: false for any bean that is not a WFRuleBean.
        row.set("IS_SUBRULE", bean instanceof WFRuleBean && ((WFRuleBean) bean).isSubRule());
    }

    /** A list holds the rules of the entity's own module and workflow type only. */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        // Applied after the base scope, so a list holds only rules of this entity's module and
        // workflow type.
        WFGroupHandler.applyRuleConfigScope(entity, query, "WFRule");
    }

    /** A rule is searched by its events through its WFRuleEvent rows, which keep the names upper case. */
    @Override
    protected Criteria getCriteriaForCondition(String fieldName, Operation.Conditions condition, Object value) throws Exception {
        // Every field but events is handled by the base criteria.
        if (!"events".equals(fieldName)) {
            return super.getCriteriaForCondition(fieldName, condition, value);
        }
        List<String> names = new java.util.ArrayList<String>();
        // A single value is wrapped in an array so one event and a list are handled alike; each
        // item is an object with a name or plain text, e.g. [{"name":"create"},"edit"] gives
        // CREATE and EDIT.
        for (Object event : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
            // Upper-casing matches how writeMultiRefFields stores names; an object without a name
            // throws from getString.
            names.add((event instanceof JSONObject ? ((JSONObject) event).getString("name") : event.toString()).toUpperCase());
        }
        SelectQuery events = new SelectQueryImpl(Table.getTable("WFRuleEvent"));
        events.addSelectColumn(Column.getColumn("WFRuleEvent", "RULEID"));
        // The subquery selects the id of each rule that has any of the named events.
        events.setCriteria(new Criteria(Column.getColumn("WFRuleEvent", "EVENT"), names.toArray(), QueryConstants.IN));
        // IS_NOT and NOTIN negate; every other condition is treated as IN, so a rule matches when
        // it has at least one of the names.
        boolean negated = condition == Operation.Conditions.IS_NOT || condition == Operation.Conditions.NOTIN;
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn("RULEID", events), negated ? QueryConstants.NOT_IN : QueryConstants.IN);
    }

    /** A problem rule's add, edit and delete are logged as the problem rules word them. */
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
        // Rules outside the problem module, or entities with no rule configuration, take the base
        // system log.
        if (!config.isPresent() || !"problem".equals(config.get().getModule())) {
            super.populateSystemLog(resultJSON, operation, fieldDiff);
        } else if (entity.isSysLogEnabled()) {
            try {
                ProblemWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, entity.getSysLogModule());
            } catch (Exception e) {
                // The error is logged and not rethrown, so a log failure does not propagate out of
                // this method.
                logger.log(Level.SEVERE, "Cannot write the system log of " + entity.getName(), e);
            }
        }
    }

    /** The rule's events and actions given (all of them on add) replace those stored, in the rule's own write. */
    @Override
    protected void writeMultiRefFields(Long ruleId, EntityBeanObject input, Map<String, FieldDiff> diff, boolean adding) throws Exception {
        // The base handles the other multi-reference fields first.
        super.writeMultiRefFields(ruleId, input, diff, adding);
        JSONArray events = input.optJSONArray("events");
        JSONArray actions = input.optJSONArray("actions");
        // Events are replaced on add, or on edit only when the diff lists them; a missing events
        // key leaves stored rows untouched, while an empty array clears them all.
        if (events != null && (adding || diff.containsKey("events"))) {
            // Deleting the old rows first stops earlier events from staying beside the new list.
            DataAccess.delete(new Criteria(Column.getColumn("WFRuleEvent", "RULEID"), ruleId, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.constructDataObject();
            for (int i = 0; i < events.length(); i++) {
                Object event = events.get(i);
                String name = event instanceof JSONObject ? ((JSONObject) event).getString("name") : event.toString();
                Row row = new Row("WFRuleEvent");
                row.set("RULEID", ruleId);
                // Stored upper case, e.g. create becomes CREATE, which getCriteriaForCondition and
                // convertToJSON rely on.
                row.set("EVENT", name.toUpperCase());
                dobj.addRow(row);
            }
            DataAccess.add(dobj);
        }
        if (actions != null && (adding || diff.containsKey("actions"))) {
            // Same rule as for events; deleteActions removes the old actions and every dependent
            // row before the new ones are added.
            deleteActions(ruleId);
            DataObject dobj = DataAccess.constructDataObject();
            for (int i = 0; i < actions.length(); i++) {
                // i + 1 gives ACTION_ORDER from 1 in input order, e.g. the third action gets 3,
                // which convertToJSON sorts by.
                addActionRows(dobj, ruleId, actions.getJSONObject(i), i + 1);
            }
            // All new action rows go in through a single add call.
            DataAccess.add(dobj);
        }
    }

    private void addActionRows(DataObject dobj, Long ruleId, JSONObject action, int order) throws Exception {
        Row actionRow = new Row("WFAction");
        // A missing type becomes the empty string.
        String type = action.optString("type", "").toUpperCase();
        actionRow.set("ACTION_TYPE", type);
        // The name defaults to the lower-cased type, e.g. type notification with no name is named
        // notification.
        actionRow.set("NAME", action.optString("name", type.toLowerCase()));
        actionRow.set("IS_ACTIVE", action.optBoolean("is_active", true));
        actionRow.set("EXECUTE_IN_SCHEDULE", action.optBoolean("execute_in_schedule", false));
        dobj.addRow(actionRow);
        // Each dependent row below refers to this id, linking it to the action row in the same
        // data object.
        Object actionId = actionRow.get("ACTIONID");
        Row map = new Row("WFRule_Action_Map");
        map.set("RULEID", ruleId);
        map.set("ACTIONID", actionId);
        map.set("ACTION_ORDER", order);
        dobj.addRow(map);
        JSONArray updates = action.optJSONArray("field_update_actions");
        if (updates != null) {
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                Row row = new Row("WFFieldUpdateAction");
                row.set("ACTIONID", actionId);
                row.set("FIELD_NAME", update.getString("name"));
                Object value = update.opt("value");
                // Absent values and JSON null are both stored as null; anything else is stored as
                // its text, so objects and arrays keep their JSON form, which readAction parses
                // back.
                row.set("FIELD_VALUE", value == null || JSONObject.NULL.equals(value) ? null : value.toString());
                // Field updates override by default.
                row.set("IS_OVERRIDE", update.optBoolean("is_override", true));
                dobj.addRow(row);
            }
        }
        JSONObject notification = action.optJSONObject("notification_action");
        if (notification != null) {
            Row row = new Row("WFNotificationAction");
            row.set("ACTIONID", actionId);
            JSONObject template = notification.optJSONObject("notification_template");
            // The template id may be a number or a string; no template stores a null content id.
            row.set("NOTIFICATIONCONTENTID", template == null ? null : Long.valueOf(template.get("id").toString()));
            // Mode defaults to E_MAIL, and recipients are stored as JSON text that readAction
            // reads back as an object.
            row.set("NOTIFY_MODE", notification.optString("mode", "E_MAIL"));
            row.set("RECIPIENTS", notification.has("recipients") ? notification.get("recipients").toString() : null);
            dobj.addRow(row);
        }
        JSONObject negate = action.optJSONObject("negate_action");
        if (negate != null) {
            Row row = new Row("WFNegateAction");
            row.set("ACTIONID", actionId);
            row.set("MESSAGE", negate.optString("message", null));
            dobj.addRow(row);
        }
        // Each of the three keys present adds its own WFExternalAction row for the same action.
        for (String key : new String[] { "script_action", "custom_function_action", "webhook_action" }) {
            JSONObject external = action.optJSONObject(key);
            if (external != null) {
                Row row = new Row("WFExternalAction");
                row.set("ACTIONID", actionId);
                // Takes script when present; otherwise id, except for a custom function; otherwise
                // executor or null. E.g. {"id":"9"} under webhook_action stores 9, while under
                // custom_function_action it falls through to executor.
                row.set("EXECUTOR", external.has("script") ? external.getString("script") : external.has("id") && !"custom_function_action".equals(key) ? external.get("id").toString() : external.optString("executor", null));
                if ("custom_function_action".equals(key) && external.has("id")) {
                    // A custom function's id goes to its own column instead of EXECUTOR.
                    row.set("CUSTOM_FUNCTION_ID", Long.valueOf(external.get("id").toString()));
                }
                dobj.addRow(row);
            }
        }
        JSONArray subRules = action.optJSONArray("sub_rules");
        if (subRules != null) {
            for (int i = 0; i < subRules.length(); i++) {
                Row row = new Row("WFActionSubRule");
                row.set("ACTIONID", actionId);
                // Each sub-rule is referenced by its id, given as a number or string.
                row.set("SUBRULEID", Long.valueOf(subRules.getJSONObject(i).get("id").toString()));
                dobj.addRow(row);
            }
        }
    }

    private void deleteActions(Long ruleId) throws Exception {
        // Action ids are collected before the mapping rows go, since afterwards they could not be
        // found by rule.
        DataObject maps = DataAccess.get("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.EQUAL));
        Iterator rows = maps.getRows("WFRule_Action_Map");
        java.util.List<Object> actionIds = new java.util.ArrayList<Object>();
        while (rows.hasNext()) {
            actionIds.add(((Row) rows.next()).get("ACTIONID"));
        }
        DataAccess.delete(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.EQUAL));
        // With no mapped actions there is nothing further to delete.
        if (!actionIds.isEmpty()) {
            // Dependent rows are deleted before the WFAction rows they refer to.
            for (String table : new String[] { "WFFieldUpdateAction", "WFNotificationAction", "WFNegateAction", "WFExternalAction", "WFActionSubRule" }) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
            }
            DataAccess.delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
        }
    }

    /** The rule's events and actions are read back with it. */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // With no rule id in the data object, the bean is returned without events or actions.
        Object ruleId = dobj.getFirstValue(entity.getTableName(), entity.getIdColumn());
        if (ruleId == null) {
            return bean;
        }
        JSONArray events = new JSONArray();
        Iterator rows = DataAccess.get("WFRuleEvent", new Criteria(Column.getColumn("WFRuleEvent", "RULEID"), ruleId, QueryConstants.EQUAL)).getRows("WFRuleEvent");
        while (rows.hasNext()) {
            // Stored upper case, returned lower case; display_name repeats the name.
            String event = String.valueOf(((Row) rows.next()).get("EVENT")).toLowerCase();
            events.put(new JSONObject().put("name", event).put("display_name", event));
        }
        bean.put("events", events);
        JSONArray actions = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
        query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
        // Mapping rows are joined to their actions so one query gives both.
        query.addJoin(new com.adventnet.ds.query.Join("WFRule_Action_Map", "WFAction", new String[] { "ACTIONID" }, new String[] { "ACTIONID" }, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WFAction", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.EQUAL));
        // Ascending ACTION_ORDER returns actions in the order writeMultiRefFields gave them.
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("WFRule_Action_Map", "ACTION_ORDER"), true));
        DataObject actionDO = DataAccess.get(query);
        Iterator actionRows = actionDO.getRows("WFAction");
        while (actionRows.hasNext()) {
            Row row = (Row) actionRows.next();
            // Each joined action row becomes one action object through readAction.
            actions.put(readAction(row));
        }
        bean.put("actions", actions);
        return bean;
    }

    // An action as read back is an action bean, as the rule handlers (the delete of a rule's notification templates) take it.
    private JSONObject readAction(Row actionRow) throws Exception {
        Object actionId = actionRow.get("ACTIONID");
        // Built as a WFActionBean so callers receive an action bean.
        JSONObject action = new WFActionBean();
        action.put("id", actionId.toString());
        action.put("type", String.valueOf(actionRow.get("ACTION_TYPE")).toLowerCase());
        action.put("name", actionRow.get("NAME"));
        // A null IS_ACTIVE counts as active; only a stored false gives false.
        action.put("is_active", !Boolean.FALSE.equals(actionRow.get("IS_ACTIVE")));
        Criteria byAction = null;
        JSONArray updates = new JSONArray();
        Iterator rows = DataAccess.get("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionId, QueryConstants.EQUAL)).getRows("WFFieldUpdateAction");
        while (rows.hasNext()) {
            Row r = (Row) rows.next();
            Object value = r.get("FIELD_VALUE");
            // Text starting with { or [ is parsed back into JSON, reversing the toString in
            // addActionRows, e.g. [1,2] returns an array and high returns high; null becomes JSON
            // null.
            Object parsed = value == null ? JSONObject.NULL : value.toString().startsWith("{") ? new JSONObject(value.toString()) : value.toString().startsWith("[") ? new JSONArray(value.toString()) : value;
            updates.put(new JSONObject().put("name", r.get("FIELD_NAME")).put("value", parsed).put("is_override", !Boolean.FALSE.equals(r.get("IS_OVERRIDE"))));
        }
        // field_update_actions is present only when at least one row exists.
        if (updates.length() > 0) {
            action.put("field_update_actions", updates);
        }
        // Only the first notification row of the action is read.
        Row notification = DataAccess.get("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionId, QueryConstants.EQUAL)).getFirstRow("WFNotificationAction");
        if (notification != null) {
            JSONObject n = new JSONObject();
            Object contentId = notification.get("NOTIFICATIONCONTENTID");
            n.put("notification_template", contentId == null ? JSONObject.NULL : new JSONObject().put("id", contentId.toString()));
            n.put("mode", notification.get("NOTIFY_MODE"));
            Object recipients = notification.get("RECIPIENTS");
            // Recipients are parsed as a JSON object.
            n.put("recipients", recipients == null ? JSONObject.NULL : new JSONObject(recipients.toString()));
            action.put("notification_action", n);
        }
        Row negate = DataAccess.get("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"), actionId, QueryConstants.EQUAL)).getFirstRow("WFNegateAction");
        if (negate != null) {
            action.put("negate_action", new JSONObject().put("message", negate.get("MESSAGE")));
        }
        Row external = DataAccess.get("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"), actionId, QueryConstants.EQUAL)).getFirstRow("WFExternalAction");
        if (external != null) {
            // The key returned depends on the action type, not on which key was written:
            // custom_function reads CUSTOM_FUNCTION_ID, webhook reads EXECUTOR as an id, and any
            // other type returns EXECUTOR as a script.
            String type = action.getString("type");
            if ("custom_function".equals(type)) {
                action.put("custom_function_action", new JSONObject().put("id", String.valueOf(external.get("CUSTOM_FUNCTION_ID"))));
            } else if ("webhook".equals(type)) {
                action.put("webhook_action", new JSONObject().put("id", external.get("EXECUTOR")));
            } else {
                action.put("script_action", new JSONObject().put("script", external.get("EXECUTOR")));
            }
        }
        JSONArray subRules = new JSONArray();
        rows = DataAccess.get("WFActionSubRule", new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionId, QueryConstants.EQUAL)).getRows("WFActionSubRule");
        while (rows.hasNext()) {
            subRules.put(new JSONObject().put("id", String.valueOf(((Row) rows.next()).get("SUBRULEID"))));
        }
        // sub_rules is present only when at least one sub-rule row exists.
        if (subRules.length() > 0) {
            action.put("sub_rules", subRules);
        }
        return action;
    }

    /** A deleted rule takes its events and actions with it. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws com.adventnet.persistence.DataAccessException, Exception {
        // The rule id comes from the request; its event and action rows are deleted before the
        // base deletes the rule itself.
        Long ruleId = apiRequest.inputData.getCurrentEntityID();
        DataAccess.delete(new Criteria(Column.getColumn("WFRuleEvent", "RULEID"), ruleId, QueryConstants.EQUAL));
        deleteActions(ruleId);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
