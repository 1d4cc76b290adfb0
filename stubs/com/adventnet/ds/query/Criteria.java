// Stand-in for the outside persistence framework: a condition of a query.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A condition on a column (comparator numbers in QueryConstants), or two criteria joined by AND /
 * OR. It becomes SQL, and also evaluates on rows held in memory (DataObject.getRows(table,
 * criteria)).
 */
public class Criteria implements Serializable, Cloneable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private String criteriaString;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negated;

    /** A criteria selecting every row, for the caller to replace. */
    public Criteria() {
    }

    /** A criteria given as SQL text (as toString() gives it). */
    public Criteria(String criteriaString, boolean caseSensitive) {
        this.criteriaString = criteriaString;
        this.caseSensitive = caseSensitive;
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.leftCriteria = left;
        this.rightCriteria = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, " AND ");
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, " OR ");
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** " AND " or " OR " for a joined criteria, null for a single condition. */
    public String getOperator() {
        return operator;
    }

    /** The SQL text of a criteria made from text, else null. */
    public String getCriteriaString() {
        return criteriaString;
    }

    public boolean isNegated() {
        return negated;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the row satisfies this criteria; columns of other tables than the row's are taken as unset. */
    public boolean matches(Row row) {
        boolean result;
        if (criteriaString != null) {
            result = RelationalAPI.getInstance().evaluate(criteriaString, row);
        } else if (column == null && operator == null) {
            result = true;
        } else if (operator != null) {
            boolean left = leftCriteria.matches(row);
            if (operator.trim().equals("AND")) {
                result = left && rightCriteria.matches(row);
            } else {
                result = left || rightCriteria.matches(row);
            }
        } else {
            result = compare(valueOf(row, column), value instanceof Column && !(value instanceof DerivedColumn) ? valueOf(row, (Column) value) : value);
        }
        return negated ? !result : result;
    }

    private static Object valueOf(Row row, Column col) {
        if (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(row.getTableName())
                && !col.getTableAlias().equalsIgnoreCase(row.getOriginalTableName())) {
            return null;
        }
        return row.hasColumn(col.getColumnName()) ? row.get(col.getColumnName()) : null;
    }

    private boolean compare(Object actual, Object expected) {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : (isList(expected) ? in(actual, expected) : equal(actual, expected));
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : (isList(expected) ? !in(actual, expected) : !equal(actual, expected));
            case QueryConstants.IN:
                return in(actual, expected);
            case QueryConstants.NOT_IN:
                return actual != null && !in(actual, expected);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && order(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && order(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && order(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && order(actual, expected) < 0;
            case QueryConstants.BETWEEN: {
                List<Object> bounds = toList(expected);
                return actual != null && order(actual, bounds.get(0)) >= 0 && order(actual, bounds.get(1)) <= 0;
            }
            default:
                return actual != null && like(String.valueOf(actual), expected);
        }
    }

    private boolean like(String actual, Object expected) {
        String pattern = String.valueOf(expected);
        String regex;
        switch (comparator) {
            case QueryConstants.STARTS_WITH:
                regex = Pattern.quote(pattern) + ".*";
                break;
            case QueryConstants.ENDS_WITH:
                regex = ".*" + Pattern.quote(pattern);
                break;
            case QueryConstants.CONTAINS:
                regex = ".*" + Pattern.quote(pattern) + ".*";
                break;
            default:
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pattern.length(); i++) {
                    char ch = pattern.charAt(i);
                    if (ch == '\\' && i + 1 < pattern.length()) {
                        sb.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
                    } else if (ch == '*') {
                        sb.append(".*");
                    } else {
                        sb.append(Pattern.quote(String.valueOf(ch)));
                    }
                }
                regex = sb.toString();
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        boolean found = Pattern.compile(regex, flags).matcher(actual).matches();
        return comparator == QueryConstants.NOT_LIKE ? !found : found;
    }

    private boolean in(Object actual, Object expected) {
        if (actual == null) {
            return false;
        }
        for (Object v : toList(expected)) {
            if (equal(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        if (actual.getClass() == expected.getClass() && !(actual instanceof String)) {
            return actual.equals(expected);
        }
        String a = text(actual);
        String e = text(expected);
        return caseSensitive && !(actual instanceof Boolean || expected instanceof Boolean) ? a.equals(e) : a.equalsIgnoreCase(e);
    }

    private int order(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        if ((actual instanceof Number) != (expected instanceof Number)) {
            try {
                return new BigDecimal(text(actual)).compareTo(new BigDecimal(text(expected)));
            } catch (NumberFormatException e) {
                // not numbers: compared as text below
            }
        }
        return caseSensitive ? text(actual).compareTo(text(expected)) : text(actual).compareToIgnoreCase(text(expected));
    }

    private static String text(Object o) {
        return o instanceof Date ? String.valueOf(((Date) o).getTime()) : String.valueOf(o);
    }

    private static boolean isList(Object value) {
        return value instanceof Collection || (value != null && value.getClass().isArray()) || value instanceof DerivedColumn;
    }

    /** The values of an array, a collection or a sub-query (DerivedColumn). */
    public static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection) {
            list.addAll((Collection) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof DerivedColumn) {
            list.addAll(RelationalAPI.getInstance().getFirstColumnValues(((DerivedColumn) value).getSubQuery()));
        } else {
            list.add(value);
        }
        return list;
    }

    public String toString() {
        return RelationalAPI.getInstance().getCriteriaString(this);
    }
}
