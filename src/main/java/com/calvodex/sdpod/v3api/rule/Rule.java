/*
 * Holds a tree of criteria made of Condition leaves and Group nodes, created through Builder, and
 * evaluates it against a VariableHolder. A Condition reads its field's value from the bindings,
 * resolves "$(field)" placeholders in its values, and hands both to an Operation. A Group folds
 * its children left to right by their logical operators. toJSON returns the source a node was
 * created with, so getCriteriaJSON gives back the input criteria rather than a rebuilt form when
 * sources were supplied.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed criteria expression. Evaluated against bindings it tells whether a record matches;
 * getCriteriaJSON gives back the criteria it was built from, for callers that turn it into a
 * query.
 */
public class Rule {

    /**
     * Null when the builder was given none, which evaluate and getCriteriaJSON treat as an empty
     * rule.
     */
    private Expression expression;

    private Rule(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * An empty rule (no expression) matches everything.
     */
    public boolean evaluate(VariableHolder bindings) {
        return expression == null || expression.evaluate(bindings);
    }

    public Object getCriteriaJSON() {
        return expression == null ? null : expression.toJSON();
    }

    @Override
    public String toString() {
        // Prints "null" for an empty rule.
        return String.valueOf(getCriteriaJSON());
    }

    /**
     * The only way to create a Rule, since its constructor is private; build may be called without
     * withExpression.
     */
    public static class Builder {
        private Expression expression;

        public Builder withExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }

    public abstract static class Expression {
        public abstract boolean evaluate(VariableHolder bindings);

        public abstract Object toJSON();
    }

    /**
     * One criterion: a field, a condition and the value(s) it is compared with. A value written
     * as "$(field)" is read from the bindings when evaluated.
     */
    public static class Condition extends Expression {
        /**
         * Matches a whole string such as "$(site)" and captures the inner name as the variable to
         * read.
         */
        private static final Pattern PLACEHOLDER = Pattern.compile("^\\$\\((.+)\\)$");

        private String field;
        private Operation operation;
        private List<Object> values;
        /**
         * Only returned by toJSON; evaluation uses field, operation and values.
         */
        private JSONObject source;

        public Condition(String field, Operation operation, List<Object> values, JSONObject source) {
            this.field = field;
            this.operation = operation;
            this.values = values;
            this.source = source;
        }

        public String getField() {
            return field;
        }

        public Operation getOperation() {
            return operation;
        }

        public List<Object> getValues() {
            return values;
        }

        /**
         * "previous_value", "is_changed" and "is_not_changed" read the value before the edit
         * ("old." + field); the changed ones compare it with the value now.
         */
        @Override
        public boolean evaluate(VariableHolder bindings) {
            Operation.Conditions condition = operation.getCondition();
            boolean changed = condition == Operation.Conditions.IS_CHANGED || condition == Operation.Conditions.IS_NOT_CHANGED;
            BaseType actual = bindings.getValue(new Variable(changed || condition == Operation.Conditions.PREVIOUS_VALUE ? "old." + field : field));
            List<Object> expected = new ArrayList<>();
            // For the changed conditions the current value goes first in the expected list, so
            // Operation compares old against new: old 2 and new 2 makes IS_NOT_CHANGED true.
            if (changed) {
                BaseType current = bindings.getValue(new Variable(field));
                expected.add(current == null ? null : current.getValue());
            }
            for (Object value : values) {
                Object resolved = value;
                if (value instanceof String) {
                    Matcher m = PLACEHOLDER.matcher((String) value);
                    if (m.matches()) {
                        BaseType other = bindings.getValue(new Variable(m.group(1)));
                        resolved = other == null ? null : other.getValue();
                    }
                } else if (value instanceof JSONObject && ((JSONObject) value).optString("id").matches("^\\$\\((.+)\\)$")) {
                    Matcher m = PLACEHOLDER.matcher(((JSONObject) value).optString("id"));
                    // The call is needed before group(1) can be read; the regex test above ensures
                    // it succeeds.
                    m.matches();
                    BaseType other = bindings.getValue(new Variable(m.group(1)));
                    resolved = other == null ? null : other.getValue();
                }
                // An unbound placeholder adds null, which the equality conditions match only
                // against a null actual or an empty array.
                expected.add(resolved);
            }
            return operation.evaluate(actual == null ? null : actual.getValue(), expected);
        }

        @Override
        public Object toJSON() {
            return source;
        }
    }

    /**
     * Expressions joined left to right by AND / OR, e.g. a AND b OR c reads as (a AND b) OR c.
     */
    public static class Group extends Expression {
        private List<Expression> expressions = new ArrayList<>();
        /**
         * Kept parallel to expressions: the operator at index i joins expression i to the result
         * so far, and the operator at index 0 is never read.
         */
        private List<String> logicalOperators = new ArrayList<>();
        private Object source;

        public Group(Object source) {
            this.source = source;
        }

        public void add(Expression expression, String logicalOperator) {
            expressions.add(expression);
            // A null operator defaults to AND, and others are trimmed and upper-cased so " or "
            // works; any text other than OR acts as AND.
            logicalOperators.add(logicalOperator == null ? "AND" : logicalOperator.trim().toUpperCase());
        }

        public List<Expression> getExpressions() {
            return expressions;
        }

        public List<String> getLogicalOperators() {
            return logicalOperators;
        }

        @Override
        public boolean evaluate(VariableHolder bindings) {
            if (expressions.isEmpty()) {
                return true;
            }
            // Java's || and && skip the right side, so with a OR b, b is not evaluated once a is
            // true.
            boolean result = expressions.get(0).evaluate(bindings);
            for (int i = 1; i < expressions.size(); i++) {
                if ("OR".equals(logicalOperators.get(i))) {
                    result = result || expressions.get(i).evaluate(bindings);
                } else {
                    result = result && expressions.get(i).evaluate(bindings);
                }
            }
            return result;
        }

        @Override
        public Object toJSON() {
            // A group created with a source returns it unchanged; otherwise the children's JSON is
            // collected in order.
            if (source != null) {
                return source;
            }
            JSONArray arr = new JSONArray();
            for (Expression expression : expressions) {
                arr.put(expression.toJSON());
            }
            return arr;
        }
    }
}
