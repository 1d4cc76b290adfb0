/*
 * Rewrites the stored CRITERIAJSON of a module's workflow rules when a user-defined field or one
 * of its values is deleted. Both handlers pass the field alias, and for a value delete the value,
 * to removeCriteria, which loads all WFRule rows of the module. Each rule whose criteria text
 * mentions the alias is parsed and pruned by the recursive clean. All rows then go back in a
 * single update.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflows of a module (changes): keeping their conditions consistent when a user-defined
 * field, or one of its values, is deleted.
 */
public class WorkflowUtil {

    private static Logger logger = Logger.getLogger(WorkflowUtil.class.getName());

    /**
     * One instance per module name, made on first request under the class lock; its module never
     * changes afterwards.
     */
    private static Map<String, WorkflowUtil> instances = new HashMap<String, WorkflowUtil>();

    private String module;

    private WorkflowUtil(String module) {
        this.module = module;
    }

    public static synchronized WorkflowUtil getInstance(String module) {
        return instances.computeIfAbsent(module, WorkflowUtil::new);
    }

    /** The rules of the module's workflows whose criteria name the field lose those conditions. */
    public void handleUDFDelete(Long udfId, String udfAlias) throws Exception {
        // A null value means every condition on the field is removed, whatever it compares with.
        removeCriteria(udfAlias, null);
    }

    /** The conditions comparing the field with the deleted value are removed. */
    public void handleUDFValueDelete(Long udfId, String udfAlias, Object value) throws Exception {
        removeCriteria(udfAlias, value);
    }

    private void removeCriteria(String field, Object value) throws Exception {
        Long moduleId = WorkflowModuleUtil.getModuleId(module);
        DataObject rules = DataAccess.get("WFRule", new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, QueryConstants.EQUAL));
        Iterator rows = rules.getRows("WFRule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String criteria = (String) row.get("CRITERIAJSON");
            // The text check is only a quick filter; a rule that merely mentions the alias
            // elsewhere is still parsed and written back.
            if (criteria == null || !criteria.contains(field)) {
                continue;
            }
            // Text starting with "[" is read as a list of conditions, anything else as one
            // condition object.
            Object parsed = criteria.trim().startsWith("[") ? new JSONArray(criteria) : new JSONObject(criteria);
            Object cleaned = clean(parsed, field, value);
            // Removing a top-level single condition leaves a null CRITERIAJSON, while an array
            // whose conditions are all removed is stored as "[]".
            row.set("CRITERIAJSON", cleaned == null ? null : cleaned.toString());
            rules.updateRow(row);
        }
        // One update after the loop writes every changed row together, even when no rule changed.
        DataAccess.update(rules);
    }

    private Object clean(Object criteria, String field, Object value) {
        if (criteria instanceof JSONArray) {
            JSONArray arr = (JSONArray) criteria;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                Object c = clean(arr.get(i), field, value);
                if (c != null) {
                    kept.put(c);
                }
            }
            return kept;
        }
        JSONObject obj = (JSONObject) criteria;
        String name = obj.optString("field", "");
        // A condition matches on the exact field name or a dotted name ending in it, e.g.
        // "udf_fields.udf_char1" matches alias "udf_char1".
        if (name.equals(field) || name.endsWith("." + field)) {
            if (value == null) {
                return null;
            }
            Object v = obj.opt("value");
            // Values are compared as strings, so a stored 3 matches a deleted "3"; a condition
            // without a value is kept.
            if (v != null && v.toString().equals(value.toString())) {
                return null;
            }
        }
        JSONArray children = obj.optJSONArray("children");
        if (children != null) {
            // Nested conditions are cleaned the same way; a condition whose children are all
            // removed stays with an empty children array.
            obj.put("children", clean(children, field, value));
        }
        return obj;
    }
}
