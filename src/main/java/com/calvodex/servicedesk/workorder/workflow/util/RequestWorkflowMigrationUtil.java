/*
 * Converts request rules' stored select-query criteria into criteria JSON, and holds helpers
 * shared with the filter migration. queryIdCriteriaToJSONConversion loads rules without JSON and
 * fetches each rule's query through Rule_SelectQuery. It turns that query's Criteria tree into
 * JSON with toJSON, which names each comparator through conditionName. The other public methods
 * stand apart: one reads GlobalConfig flags marking a finished conversion, one renders a stack
 * trace as text, and one rewrites star-wildcard text conditions in converted JSON.
 */
package com.calvodex.servicedesk.workorder.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves request rules from their stored select query (Rule_SelectQuery) to criteria JSON
 * (RuleDefinition.CRITERIAJSON), and the helpers the filter migration shares with it.
 */
public class RequestWorkflowMigrationUtil {

    private static Logger logger = Logger.getLogger(RequestWorkflowMigrationUtil.class.getName());

    private static RequestWorkflowMigrationUtil instance = null;

    /**
     * Lazily creates the one shared instance; synchronized so two first callers cannot each build
     * one.
     */
    public static synchronized RequestWorkflowMigrationUtil getInstance() {
        if (instance == null) {
            instance = new RequestWorkflowMigrationUtil();
        }
        return instance;
    }

    /** Each rule with a stored query and no criteria JSON gets its criteria as JSON. */
    public void queryIdCriteriaToJSONConversion() throws Exception {
        // Only rules whose CRITERIAJSON matches null are loaded, so a rule given JSON by an
        // earlier run, even "[]", is not picked again.
        DataObject rules = DataAccess.get("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "CRITERIAJSON"), null, QueryConstants.EQUAL));
        Iterator it = rules.getRows("RuleDefinition");
        int converted = 0;
        while (it.hasNext()) {
            Row rule = (Row) it.next();
            DataObject queryDO = DataAccess.get("Rule_SelectQuery", new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), rule.get("RULEID"), QueryConstants.EQUAL));
            // A rule with no Rule_SelectQuery row, or a null QUERYID, is skipped and keeps a null
            // CRITERIAJSON.
            Object queryId = queryDO.isEmpty() ? null : queryDO.getFirstValue("Rule_SelectQuery", "QUERYID");
            if (queryId == null) {
                continue;
            }
            // A failure on one rule, including a QUERYID that is not a Long, is logged and the
            // loop goes on with that row unchanged.
            try {
                SelectQuery query = QueryUtil.getSelectQuery((Long) queryId);
                JSONArray criteria = new JSONArray();
                // A query without criteria still stores "[]"; otherwise the array holds the one
                // root node.
                if (query.getCriteria() != null) {
                    criteria.put(toJSON(query.getCriteria()));
                }
                rule.set("CRITERIAJSON", criteria.toString());
                rules.updateRow(rule);
                converted++;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot convert the criteria of rule " + rule.get("RULEID"), e);
            }
        }
        // Rows change only in the loaded DataObject until this single update writes them all.
        DataAccess.update(rules);
        logger.log(Level.INFO, "{0} rule criteria converted to JSON", converted);
    }

    /**
     * A node with both sides becomes {"children": [left, right]}, and only the right child carries
     * logical_operator, e.g. A AND B gives [A, B with "and"]. A leaf gets field as alias.column, a
     * condition and a values array that keeps nulls as JSON null.
     */
    private JSONObject toJSON(Criteria criteria) {
        JSONObject json = new JSONObject();
        if (criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
            JSONArray children = new JSONArray();
            children.put(toJSON(criteria.getLeftCriteria()));
            JSONObject right = toJSON(criteria.getRightCriteria());
            right.put("logical_operator", criteria.getOperator().trim().toLowerCase());
            children.put(right);
            json.put("children", children);
            return json;
        }
        Column column = criteria.getColumn();
        json.put("field", column.getTableAlias() + "." + column.getColumnName());
        json.put("condition", conditionName(criteria.getComparator(), criteria.isNegated()));
        JSONArray values = new JSONArray();
        for (Object value : Criteria.toList(criteria.getValue())) {
            values.put(value == null ? JSONObject.NULL : value);
        }
        json.put("values", values);
        return json;
    }

    /**
     * Comparators not listed, EQUAL among them, fall to "is". Negation swaps "is" and "is not",
     * drops a leading "not " and otherwise adds one, so negated LIKE gives "not contains" and
     * negated NOT_LIKE gives "contains".
     */
    private String conditionName(int comparator, boolean negated) {
        String name;
        switch (comparator) {
            case QueryConstants.NOT_EQUAL: name = "is not"; break;
            case QueryConstants.LIKE: name = "contains"; break;
            case QueryConstants.NOT_LIKE: name = "not contains"; break;
            case QueryConstants.GREATER_EQUAL: name = "greater or equal"; break;
            case QueryConstants.GREATER_THAN: name = "greater than"; break;
            case QueryConstants.LESS_EQUAL: name = "lesser or equal"; break;
            case QueryConstants.LESS_THAN: name = "lesser than"; break;
            case QueryConstants.IN: name = "is"; break;
            case QueryConstants.NOT_IN: name = "is not"; break;
            case QueryConstants.STARTS_WITH: name = "starts with"; break;
            case QueryConstants.ENDS_WITH: name = "ends with"; break;
            case QueryConstants.CONTAINS: name = "contains"; break;
            case QueryConstants.BETWEEN: name = "between"; break;
            default: name = "is";
        }
        if (negated) {
            name = name.startsWith("not ") ? name.substring(4) : name.equals("is") ? "is not" : name.equals("is not") ? "is" : "not " + name;
        }
        return name;
    }

    /**
     * The portal's filters were converted (its FilterQueryIdToCriteriaJsonConversion IS_COMPLETED
     * setting, which the filter conversion sets, is "true"); rules: CriteriaConversion RULE_PORTAL_<id>.
     */
    public Boolean isCriteriaConversionSuccessfulInGivenPortal(Long helpdeskId, boolean forFilters) throws Exception {
        // True only when the portal's IS_COMPLETED row exists and its PARAMVALUE parses as true,
        // ignoring case; no row gives false.
        if (forFilters) {
            Criteria criteria = GlobalConfigUtil.getInstance().getGlobalConfigCriteria("IS_COMPLETED", "FilterQueryIdToCriteriaJsonConversion")
                    .and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
            DataObject configDO = DataAccess.get("GlobalConfig", criteria);
            return !configDO.isEmpty() && Boolean.parseBoolean((String) configDO.getFirstValue("GlobalConfig", "PARAMVALUE"));
        }
        // Boolean.parseBoolean gives false for a null or non-"true" value, so the result is never
        // null.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("RULE_PORTAL_" + helpdeskId, "CriteriaConversion");
        return Boolean.parseBoolean(value);
    }

    public String getExceptionAsString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * An old "contains" value with * wildcards becomes the condition it meant: "abc*" starts with,
     * "*abc" ends with, "*abc*" contains; a negated one stays "not contains" (the only negated text
     * condition the filter migration knows); the stars go. A value without
     * stars keeps its condition, so a criterion converted once is not changed again.
     */
    public void populateStringConditionsBasedOnStarPos(JSONObject criteria, String condition) {
        boolean negated = condition != null && condition.startsWith("not");
        // Reads "values" when present, else "value"; a non-array becomes a one-item array, and a
        // missing value becomes "".
        Object raw = criteria.has("values") ? criteria.opt("values") : criteria.opt("value");
        JSONArray values = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray().put(raw == null ? "" : raw);
        String first = values.length() == 0 ? "" : String.valueOf(values.opt(0));
        boolean starts = first.startsWith("*");
        // The length check keeps a lone "*" from counting at both ends: it takes the ends-with
        // branch and strips to "".
        boolean ends = first.endsWith("*") && first.length() > 1;
        if (!starts && !ends) {
            return;
        }
        String newCondition = negated ? "not contains" : starts && ends ? "contains" : ends ? "starts with" : "ends with";
        JSONArray stripped = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            // Strips leading and trailing runs of stars from every value and leaves inner ones:
            // "**a*b*" becomes "a*b".
            stripped.put(String.valueOf(values.opt(i)).replaceAll("^\\*+|\\*+$", ""));
        }
        criteria.put("condition", newCondition);
        // Writes back to the key that was read; a single "value" gets the first stripped item.
        if (criteria.has("values")) {
            criteria.put("values", stripped);
        } else {
            criteria.put("value", stripped.length() == 0 ? "" : stripped.get(0));
        }
    }
}
