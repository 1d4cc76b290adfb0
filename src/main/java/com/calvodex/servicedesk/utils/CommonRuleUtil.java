/*
 * Turns a list of JSON condition lines into a stored rule and reads them back.
 * saveCommonRuleSelectQuery maps each line's field, condition and value to a Criteria, chains the
 * lines in order into a select query over WorkOrder ids, adds that query to the caller's data
 * object and links it with a row that also keeps the raw JSON. getCommonRuleJSON reads that JSON
 * back by module from the same kind of data object. The shared instance is created lazily and
 * holds no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The condition of a module's rule (the survey's, for instance) on requests: kept as a select query
 * on WorkOrder (CommonRule_SelectQuery: MODULENAME, QUERYID) and as the criteria given (CRITERIA,
 * JSON), each line {"field": "Table.COLUMN", "condition": is / is not / contains / greater than /
 * lesser than, "value": .., "relation": AND / OR}.
 */
public class CommonRuleUtil {

    private static Logger logger = Logger.getLogger(CommonRuleUtil.class.getName());

    private static CommonRuleUtil instance = null;

    public static synchronized CommonRuleUtil getInstance() {
        if (instance == null) {
            instance = new CommonRuleUtil();
        }
        return instance;
    }

    /** The module's rule joins the data object: its query and its CommonRule_SelectQuery row. */
    public DataObject saveCommonRuleSelectQuery(JSONArray criteriaJSON, String module, DataObject ruleDO) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria criteria = null;
        for (int i = 0; i < criteriaJSON.length(); i++) {
            JSONObject line = criteriaJSON.getJSONObject(i);
            String field = line.getString("field");
            // The split is at the first dot: "Priority.NAME" gives table Priority and column NAME,
            // and a field with no dot is a WorkOrder column.
            String table = field.contains(".") ? field.substring(0, field.indexOf('.')) : "WorkOrder";
            String column = field.contains(".") ? field.substring(field.indexOf('.') + 1) : field;
            // The condition is lowercased, so "Is Not" matches; a missing or unknown condition
            // falls through to EQUAL.
            String condition = line.optString("condition", "is").toLowerCase();
            int comparator = "is not".equals(condition) ? QueryConstants.NOT_EQUAL : "contains".equals(condition) ? QueryConstants.CONTAINS
                    : "greater than".equals(condition) ? QueryConstants.GREATER_THAN : "lesser than".equals(condition) ? QueryConstants.LESS_THAN : QueryConstants.EQUAL;
            Object value = line.opt("value");
            // Any array value turns the comparator into NOT_IN after "is not", and into IN after
            // every other condition, including contains and greater than.
            if (value instanceof JSONArray) {
                comparator = comparator == QueryConstants.NOT_EQUAL ? QueryConstants.NOT_IN : QueryConstants.IN;
                value = ((JSONArray) value).toList().toArray();
            }
            Criteria lineCriteria = new Criteria(Column.getColumn(table, column), value, comparator, false);
            // Each later line's relation joins it to everything built so far, so the first line's
            // relation is never read; lines a, b (OR), c (AND) give (a or b) and c.
            criteria = criteria == null ? lineCriteria : "OR".equalsIgnoreCase(line.optString("relation", "AND")) ? criteria.or(lineCriteria) : criteria.and(lineCriteria);
        }
        // With an empty array the loop never runs, and criteria is still null here.
        query.setCriteria(criteria);
        Row queryRow = QueryUtil.addSelectQueryIntoDO(query, ruleDO);
        Row ruleRow = new Row("CommonRule_SelectQuery");
        ruleRow.set("MODULENAME", module);
        // The QUERYID of the row the query was stored under is what ties the module's row to its
        // query.
        ruleRow.set("QUERYID", queryRow.get("QUERYID"));
        // The JSON is kept as given, so getCommonRuleJSON returns the lines without rebuilding
        // them from the query.
        ruleRow.set("CRITERIA", criteriaJSON.toString());
        ruleDO.addRow(ruleRow);
        return ruleDO;
    }

    /** The criteria lines of the module's rule as saved. */
    public JSONArray getCommonRuleJSON(String module, DataObject ruleDO, HttpServletRequest request) throws Exception {
        // The row is looked up only inside the given data object; the database is not queried
        // here.
        Row row = ruleDO.getRow("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), module, QueryConstants.EQUAL));
        Object criteria = row == null ? null : row.get("CRITERIA");
        // A missing row or a null CRITERIA gives an empty array instead of an error.
        return criteria == null ? new JSONArray() : new JSONArray(criteria.toString());
    }
}
