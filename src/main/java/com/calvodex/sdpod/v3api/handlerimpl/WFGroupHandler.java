package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.APIRequest;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler of groups of workflow rules, kept in order.
 */
public class WFGroupHandler extends AdminEntityHandler {

    private static Logger logger = Logger.getLogger(WFGroupHandler.class.getName());

    public WFGroupHandler(Entity entity) {
        super(entity);
    }

    /** The groups whose order an organize call changes: those of the map (group id to order). */
    protected Criteria getCriteriaForOrderValidation(HashMap<Long, Long> groupOrderMap, DataObject obj, RuleConfig ruleConfig) throws Exception {
        if (groupOrderMap == null || groupOrderMap.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), groupOrderMap.keySet().toArray(), QueryConstants.IN);
    }

    /** The order a new group takes: after the last one of the entity's module and workflow type. */
    protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception {
        Field orderField = entity.getFieldByName("order");
        if (orderField == null || orderField.getColumnName() == null) {
            return 1L;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(orderField.getTableName()));
        query.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
        applyRuleConfigScope(entity, query, "WFGroup");
        List<Object> max = RelationalAPI.getInstance().getFirstColumnValues(query);
        return max.isEmpty() || max.get(0) == null ? 1L : ((Number) max.get(0)).longValue() + 1;
    }

    /** A list holds the groups of the entity's own module and workflow type only. */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        applyRuleConfigScope(entity, query, "WFGroup");
    }

    /** Keeps the query to the rows of the table (WFGroup, WFRule) of the entity's module and workflow type. */
    static void applyRuleConfigScope(Entity entity, SelectQuery query, String table) {
        Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
        if (config.isPresent()) {
            query.setCriteria(andCriteria(query.getCriteria(), new Criteria(Column.getColumn(table, "MODULEID"), WorkFlowRuleUtil.getModuleId(config.get().getModule()), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "RULE_TYPE"), getRuleType(config.get()), QueryConstants.EQUAL))));
        }
    }

    /** A new group carries its module and workflow type, and comes after the last group. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
        if (config.isPresent() && bean != null) {
            // the group's module and rule type come from the rule configuration of the entity
            String ruleType = getRuleType(config.get());
            Long moduleId = WorkFlowRuleUtil.getModuleId(config.get().getModule());
            if (entity.getFieldByName("module") != null && moduleId != null) {
                bean.put("module", new JSONObject().put("id", moduleId));
            }
            if (entity.getFieldByName("type") != null && ruleType != null) {
                bean.put("type", ruleType);
            }
        }
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getRow("WFGroup");
        if (row != null) {
            if (config.isPresent()) {
                row.set("MODULEID", WorkFlowRuleUtil.getModuleId(config.get().getModule()));
                row.set("RULE_TYPE", getRuleType(config.get()));
            }
            if (row.get("GROUP_ORDER") == null) {
                row.set("GROUP_ORDER", getNextGroupOrderID(apiRequest.inputData.getCurrentBeanObject(), dobj));
            }
            dobj.updateRow(row);
        }
        return dobj;
    }

    /** The RULE_TYPE value of the configuration's workflow type. */
    public static String getRuleType(RuleConfig config) {
        WorkFlowConfig.WorkFlowType type = config.getWorkFlowType();
        if (type == null) {
            return null;
        }
        return type == WorkFlowConfig.WorkFlowType.BUSINESS_RULES ? "business_rules" : type == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER ? "custom_triggers" : type.name().toLowerCase();
    }
}
