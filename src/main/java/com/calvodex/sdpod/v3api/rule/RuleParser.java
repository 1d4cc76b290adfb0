/*
 * Turns criteria JSON, or text holding it, into Rule trees, and builds and merges criteria JSON
 * for callers. Parsing optionally runs a RuleValidator over each top-level criterion first, then
 * recurses through children: objects become a Condition, a Group or nothing, and arrays become a
 * Group. The reverse helpers map persistence comparator numbers to condition keys and place values
 * where getValues reads them back.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds rules from criteria in the API's form: {"field", "condition", "value" or "values",
 * "logical_operator", "children"}, or an array of such objects.
 */
public class RuleParser {

    private RuleParser() {
    }

    public static Rule getRule(JSONObject criteria, RuleValidator validator) throws Exception {
        if (validator != null) {
            // Validation runs on the raw JSON before any expression is built.
            validator.validateCriteria(criteria);
        }
        return new Rule.Builder().withExpression(fromJSONObject(criteria)).build();
    }

    public static Rule getRule(JSONObject criteria) throws Exception {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONArray criteria, RuleValidator validator) throws Exception {
        if (validator != null) {
            // Each top-level object is validated on its own; getJSONObject throws when an element
            // is not an object.
            for (int i = 0; i < criteria.length(); i++) {
                validator.validateCriteria(criteria.getJSONObject(i));
            }
        }
        return new Rule.Builder().withExpression(fromJSONArray(criteria)).build();
    }

    /**
     * Criteria held as text (a JSON object or array), as rules store them.
     */
    public static Rule getRule(String criteria, RuleValidator validator) throws Exception {
        // Blank text or the literal "null" yields a rule with no expression, which matches
        // everything.
        if (criteria == null || criteria.trim().isEmpty() || "null".equals(criteria.trim())) {
            return new Rule.Builder().build();
        }
        String trimmed = criteria.trim();
        // The first non-blank character chooses array or object parsing; malformed text throws
        // from the JSON constructor.
        return trimmed.startsWith("[") ? getRule(new JSONArray(trimmed), validator) : getRule(new JSONObject(trimmed), validator);
    }

    /**
     * A criterion with children is the criterion itself joined with each child by the child's
     * logical operator; one without a field is only its children.
     */
    public static Rule.Expression fromJSONObject(JSONObject criteria) {
        // Null or empty criteria give no expression, and callers leave such children out.
        if (criteria == null || criteria.length() == 0) {
            return null;
        }
        Rule.Expression own = null;
        if (criteria.has("field") && !criteria.isNull("field")) {
            // A missing condition defaults to "is"; an unknown one throws from the Operation
            // constructor.
            own = new Rule.Condition(criteria.getString("field"), new Operation(criteria.optString("condition", "is")), getValues(criteria), criteria);
        }
        JSONArray children = criteria.optJSONArray("children");
        if (children == null || children.length() == 0) {
            // With no children the result is the bare Condition, or null when there is no field
            // either.
            return own;
        }
        Rule.Group group = new Rule.Group(criteria);
        // The own condition leads the group, so the first child's logical_operator joins it: a
        // criterion on a with child b marked OR evaluates a OR b. Without a field the first child
        // leads and its operator is ignored.
        if (own != null) {
            group.add(own, "AND");
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            Rule.Expression childExp = fromJSONObject(child);
            if (childExp != null) {
                // Children without a logical_operator join with AND.
                group.add(childExp, child.optString("logical_operator", "AND"));
            }
        }
        return group;
    }

    public static Rule.Expression fromJSONArray(JSONArray criteria) {
        // The array itself is the group's source, so toJSON returns it as given.
        Rule.Group group = new Rule.Group(criteria);
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject crit = criteria.getJSONObject(i);
            Rule.Expression exp = fromJSONObject(crit);
            if (exp != null) {
                group.add(exp, crit.optString("logical_operator", "AND"));
            }
        }
        return group;
    }

    private static List<Object> getValues(JSONObject criteria) {
        List<Object> values = new ArrayList<>();
        // "values" wins when it is an array; otherwise "value" is used, split into elements when
        // it is an array.
        if (criteria.has("values") && criteria.opt("values") instanceof JSONArray) {
            JSONArray arr = criteria.getJSONArray("values");
            for (int i = 0; i < arr.length(); i++) {
                values.add(arr.opt(i));
            }
        } else if (criteria.has("value")) {
            Object value = criteria.opt("value");
            if (value instanceof JSONArray) {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    values.add(arr.opt(i));
                }
            } else {
                // JSON null is stored as a Java null element, so the list is [null] rather than
                // empty, which matters for an empty multi-valued actual.
                values.add(JSONObject.NULL.equals(value) ? null : value);
            }
        }
        return values;
    }

    /**
     * A criterion for a persistence comparator number (QueryConstants): 0 is, 1 is not, 2 like,
     * 3 not like, 4 greater or equal, 5 greater than, 6 lesser or equal, 7 lesser than, 8 in,
     * 9 not in, 10 starts with, 11 ends with, 12 contains, 13 not contains, 14 between, 15 not
     * between. An array or collection value goes under "values".
     */
    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        // Comparator numbers map to keys through getConditionKey; an unknown number throws and no
        // criterion is returned.
        criteria.put("condition", getConditionKey(comparator));
        Object converted = toJSONValue(value);
        // Collections and Java arrays become JSONArrays under "values", so getValues reads each
        // element back.
        if (converted instanceof JSONArray) {
            criteria.put("values", converted);
        } else {
            criteria.put("value", converted);
        }
        return criteria;
    }

    private static Object toJSONValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection) value);
        }
        // Reflection lets primitive arrays such as int[] be copied too.
        if (value.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                arr.put(Array.get(value, i));
            }
            return arr;
        }
        return value;
    }

    public static String getConditionKey(int comparator) {
        switch (comparator) {
            // "in" maps to "is" and "not in" to "is not", as evaluate handles each pair the same
            // way over a list of values; contains and not contains likewise map to like and not
            // like.
            case 0:
            case 8:
                return Operation.Conditions.IS.getKey();
            case 1:
            case 9:
                return Operation.Conditions.IS_NOT.getKey();
            case 2:
            case 12:
                return Operation.Conditions.LIKE.getKey();
            case 3:
            case 13:
                return Operation.Conditions.NOTLIKE.getKey();
            case 4:
                return Operation.Conditions.GTE.getKey();
            case 5:
                return Operation.Conditions.GT.getKey();
            case 6:
                return Operation.Conditions.LTE.getKey();
            case 7:
                return Operation.Conditions.LT.getKey();
            case 10:
                return Operation.Conditions.SW.getKey();
            case 11:
                return Operation.Conditions.EW.getKey();
            case 14:
                return Operation.Conditions.BETWEEN.getKey();
            case 15:
                return Operation.Conditions.NOT_BETWEEN.getKey();
            default:
                throw new IllegalArgumentException("Unknown comparator : " + comparator);
        }
    }

    /**
     * The first criterion with the second appended to its children under the given operator
     * ("AND" / "OR"); the first object is copied, not changed.
     */
    public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator) {
        JSONObject combined = new JSONObject(first.toString());
        JSONArray children = combined.optJSONArray("children");
        if (children == null) {
            children = new JSONArray();
        }
        // The second criterion is copied through its text as well, so setting its operator leaves
        // the caller's object unchanged.
        JSONObject child = new JSONObject(second.toString());
        // Trimmed only, as Group.add uppercases it when parsed; a null operator throws here.
        child.put("logical_operator", logicalOperator.trim());
        // Appended after any existing children, so when parsed it joins last: the first
        // criterion's whole tree, then the operator, then the second.
        children.put(child);
        combined.put("children", children);
        return combined;
    }
}
