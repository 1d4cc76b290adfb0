/*
 * Maps a condition string to one of the Conditions constants and matches a value read from the
 * bindings against a list of expected values. evaluate normalizes the actual value once, then
 * sends it by condition to matchesAny for equality-style checks, textMatchesAny for text checks,
 * or compare for ordering and ranges. These routes share normalize, which flattens JSON null, bare
 * value-wrapped objects and collections. They also share valueEquals and compareNumbers, which
 * treat numbers and numeric strings alike before falling back to case-insensitive text.
 */
package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One comparison of a criterion: its condition and how a value read from the bindings is matched
 * against the criterion's value(s).
 */
public class Operation {

    /**
     * Each constant carries the key written in criteria; getKey and toString give it back, and
     * getCondition maps keys, names and aliases to a constant.
     */
    public enum Conditions {
        IS("is"),
        IS_NOT("is not"),
        LIKE("like"),
        NOTLIKE("not like"),
        SW("starts with"),
        EW("ends with"),
        GT("greater than"),
        GTE("greater or equal"),
        LT("lesser than"),
        LTE("lesser or equal"),
        IN("in"),
        NOTIN("not in"),
        BETWEEN("between"),
        NOT_BETWEEN("not between"),
        PREVIOUS_VALUE("previous_value"),
        IS_CHANGED("is_changed"),
        IS_NOT_CHANGED("is_not_changed");

        private String key;

        Conditions(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Accepts the key, the constant name and the short forms the callers write, in any case:
         * "=", "eq", "!=", "contains", "gt", "GTE", "LT", "in".
         */
        public static Conditions getCondition(String condition) {
            if (condition == null) {
                return null;
            }
            // Trimming and lowering first lets " Greater Than " find GT by its key and "gte" find
            // GTE by its name, since names are matched ignoring case.
            String cond = condition.trim().toLowerCase();
            for (Conditions c : values()) {
                if (c.key.equals(cond) || c.name().equalsIgnoreCase(cond)) {
                    return c;
                }
            }
            // Only strings that are neither a key nor a constant name reach the aliases. Date
            // words map to the ordering conditions, so "on or before" behaves as LTE, and unknown
            // text yields null.
            switch (cond) {
                case "=":
                case "==":
                case "eq":
                case "equals":
                    return IS;
                case "!=":
                case "<>":
                case "ne":
                case "not equals":
                    return IS_NOT;
                case "contains":
                    return LIKE;
                case "not contains":
                    return NOTLIKE;
                case ">":
                    return GT;
                case ">=":
                    return GTE;
                case "<":
                    return LT;
                case "<=":
                    return LTE;
                case "after":
                    return GT;
                case "before":
                    return LT;
                case "on or after":
                    return GTE;
                case "on or before":
                    return LTE;
                case "on":
                    return IS;
                case "not on":
                    return IS_NOT;
                default:
                    return null;
            }
        }
    }

    /**
     * The String constructor rejects unknown text, so built that way this is never null; the enum
     * constructor stores whatever it is given.
     */
    private Conditions condition;

    public Operation(Conditions condition) {
        this.condition = condition;
    }

    public Operation(String condition) {
        this.condition = Conditions.getCondition(condition);
        // For example "approx" throws here rather than leaving an Operation whose condition
        // evaluate would have to switch on.
        if (this.condition == null) {
            throw new IllegalArgumentException("Unknown condition : " + condition);
        }
    }

    public Conditions getCondition() {
        return condition;
    }

    /**
     * Matches the actual value against the expected ones. Several expected values match when any
     * one does ("is", "like", ...) and fail when any one does for the negated conditions. A
     * multi-valued actual (an array) matches "is" when any of its elements does.
     */
    public boolean evaluate(Object actual, List<Object> expected) {
        // Normalizing once here means a wrapped value such as {"value": 5} is compared as 5 in
        // every branch below.
        actual = normalize(actual);
        switch (condition) {
            case IS:
            case IN:
            case PREVIOUS_VALUE:
            // These are plain equality here; Condition.evaluate decides which values are compared,
            // passing the value before the edit as actual.
            case IS_NOT_CHANGED:
                return matchesAny(actual, expected);
            case IS_NOT:
            case NOTIN:
            case IS_CHANGED:
                // The negation of matchesAny: IS_CHANGED with old 3 and new 4 finds no match and
                // so returns true, while IS_NOT on a null actual with no expected values returns
                // false.
                return !matchesAny(actual, expected);
            case LIKE:
            case SW:
            case EW:
                return textMatchesAny(actual, expected);
            case NOTLIKE:
                return !textMatchesAny(actual, expected);
            case GT:
            case GTE:
            case LT:
            case LTE: {
                // Only the first expected value is used for ordering, and a missing side or an
                // incomparable pair gives false instead of an exception.
                if (actual == null || expected.isEmpty() || expected.get(0) == null) {
                    return false;
                }
                Integer cmp = compare(actual, expected.get(0));
                if (cmp == null) {
                    return false;
                }
                // For example, actual "10" against expected 9: both read as numbers, cmp is 1, so
                // GT and GTE hold while LT and LTE fail.
                return condition == Conditions.GT ? cmp > 0 : condition == Conditions.GTE ? cmp >= 0 : condition == Conditions.LT ? cmp < 0 : cmp <= 0;
            }
            case BETWEEN:
            case NOT_BETWEEN: {
                boolean between = false;
                // Bounds are inclusive: with expected [5, 10], actual 5 and 10 are between and 11
                // is not. Fewer than two values or an incomparable bound leaves between false, so
                // NOT_BETWEEN then holds.
                if (actual != null && expected.size() >= 2) {
                    Integer lower = compare(actual, expected.get(0));
                    Integer upper = compare(actual, expected.get(1));
                    between = lower != null && upper != null && lower >= 0 && upper <= 0;
                }
                return condition == Conditions.BETWEEN ? between : !between;
            }
            default:
                return false;
        }
    }

    /**
     * With no expected values, only a null actual matches. An array actual matches when any
     * element equals any expected value, and an empty array matches a null expected value.
     */
    private boolean matchesAny(Object actual, List<Object> expected) {
        if (expected.isEmpty()) {
            return actual == null;
        }
        for (Object exp : expected) {
            exp = normalize(exp);
            if (actual instanceof JSONArray) {
                JSONArray arr = (JSONArray) actual;
                if (exp == null && arr.length() == 0) {
                    return true;
                }
                for (int i = 0; i < arr.length(); i++) {
                    if (valueEquals(normalize(arr.opt(i)), exp)) {
                        return true;
                    }
                }
            } else if (valueEquals(actual, exp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares display text without regard to case, so {"name":"Network"} contains "net". Null
     * expected values are skipped, and a null actual never matches, so NOTLIKE on null returns
     * true.
     */
    private boolean textMatchesAny(Object actual, List<Object> expected) {
        if (actual == null) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        if (actual instanceof JSONArray) {
            JSONArray arr = (JSONArray) actual;
            for (int i = 0; i < arr.length(); i++) {
                texts.add(displayText(normalize(arr.opt(i))));
            }
        } else {
            texts.add(displayText(actual));
        }
        for (Object exp : expected) {
            exp = normalize(exp);
            if (exp == null) {
                continue;
            }
            String expText = displayText(exp).toLowerCase();
            for (String text : texts) {
                if (text == null) {
                    continue;
                }
                String lower = text.toLowerCase();
                // The condition picks the test for each text, and one matching pair of text and
                // expected value is enough.
                if ((condition == Conditions.SW && lower.startsWith(expText)) || (condition == Conditions.EW && lower.endsWith(expText))
                        || ((condition == Conditions.LIKE || condition == Conditions.NOTLIKE) && lower.contains(expText))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * JSON null reads as null; a date/time object reads as its "value".
     */
    static Object normalize(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // Objects with an id or a name are references and stay whole; only a bare {"value":
            // ...} is unwrapped, repeatedly if nested.
            if (obj.has("value") && !obj.has("id") && !obj.has("name")) {
                return normalize(obj.opt("value"));
            }
        }
        // A Java collection becomes a JSONArray so the array branches in matchesAny and
        // textMatchesAny handle lists too.
        if (value instanceof Collection) {
            return new JSONArray((Collection) value);
        }
        return value;
    }

    /**
     * A reference reads as its name, else its id; any other value uses toString, and null stays
     * null.
     */
    private static String displayText(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            if (obj.has("name") && !obj.isNull("name")) {
                return obj.optString("name");
            }
            if (obj.has("id") && !obj.isNull("id")) {
                return obj.get("id").toString();
            }
        }
        return value == null ? null : value.toString();
    }

    /**
     * References match on id, or on name when only one side has the id; text matches without
     * regard to case; numbers by value.
     */
    private static boolean valueEquals(Object actual, Object expected) {
        if (actual == null || expected == null) {
            // A null side matches only when actual is null and expected is null or has empty text.
            return actual == null && (expected == null || "".equals(expected.toString()));
        }
        if (actual instanceof JSONObject && expected instanceof JSONObject) {
            JSONObject a = (JSONObject) actual, e = (JSONObject) expected;
            if (a.has("id") && e.has("id") && !a.isNull("id") && !e.isNull("id")) {
                return a.get("id").toString().equals(e.get("id").toString());
            }
            // Names are compared without regard to case only when one side lacks a usable id.
            if (a.has("name") && e.has("name")) {
                return a.optString("name").equalsIgnoreCase(e.optString("name"));
            }
            // similar compares the two objects' entries as a whole.
            return a.similar(e);
        }
        if (actual instanceof JSONObject) {
            JSONObject a = (JSONObject) actual;
            String exp = expected.toString();
            // A reference against plain text matches on its id exactly or on its name without
            // regard to case, so {"id":7,"name":"High"} equals both "7" and "high".
            return (a.has("id") && !a.isNull("id") && a.get("id").toString().equals(exp))
                    || (a.has("name") && !a.isNull("name") && a.optString("name").equalsIgnoreCase(exp));
        }
        if (expected instanceof JSONObject) {
            // Swapping the sides sends a reference on the expected side through the branch above.
            return valueEquals(expected, actual);
        }
        // Numbers and numeric strings compare by value, so "5.0" equals 5.
        Integer cmp = compareNumbers(actual, expected);
        if (cmp != null) {
            return cmp == 0;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return actual.toString().equalsIgnoreCase(expected.toString());
        }
        // Everything else, booleans included, compares as text ignoring case, so "TRUE" equals
        // true.
        return actual.toString().equalsIgnoreCase(expected.toString());
    }

    private static Integer compare(Object actual, Object expected) {
        expected = normalize(expected);
        if (actual == null || expected == null) {
            return null;
        }
        Integer cmp = compareNumbers(actual, expected);
        if (cmp != null) {
            return cmp;
        }
        // When either side is not numeric, display texts are compared ignoring case, so "apple"
        // sorts before "Banana".
        return displayText(actual).compareToIgnoreCase(displayText(expected));
    }

    private static Integer compareNumbers(Object actual, Object expected) {
        BigDecimal a = toNumber(actual), e = toNumber(expected);
        return a == null || e == null ? null : a.compareTo(e);
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            // Going through toString keeps a double such as 0.1 as it prints, not as its binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Only plain decimals count, such as "12" or "-3.5"; "1e3", "+4" or "1,000" are
            // treated as text.
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return condition.getKey();
    }
}
