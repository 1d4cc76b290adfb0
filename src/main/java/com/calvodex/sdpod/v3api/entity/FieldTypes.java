/*
 * Turns a value from request JSON into the Java value stored in a field's column. The choice is
 * made first by whether the field refers to another entity, then by its FieldType. Both Java null
 * and JSON null give null. Reference fields and time types end as Long. Text that does not parse
 * as the expected number or boolean raises NumberFormatException.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts a field's JSON value to the value stored in its column.
 */
public class FieldTypes {

    private static Logger logger = Logger.getLogger(FieldTypes.class.getName());

    public static Object valueOf(Field field, Object jsonValue) throws Exception {
        // JSONObject.NULL is treated like Java null, so an explicit null in the request clears the
        // column.
        if (jsonValue == null || JSONObject.NULL.equals(jsonValue)) {
            return null;
        }
        // Checked before the type switch: any field with a ref is stored as a Long id, whatever
        // its declared type.
        if (field.getRefEntityName() != null) {
            if (jsonValue instanceof JSONObject) {
                JSONObject ref = (JSONObject) jsonValue;
                Object id = ref.opt("id");
                // {"id": 5} or {"id": "5"} gives 5L; an object without an id, such as {"name":
                // "x"}, gives null.
                return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
            }
            String str = jsonValue.toString();
            // A bare 12 or "12" gives 12L, "" gives null, and "abc" throws NumberFormatException.
            return str.isEmpty() ? null : Long.valueOf(str);
        }
        switch (field.getFieldType()) {
            case LONG:
                if (jsonValue instanceof JSONObject) {
                    // an object given for a plain id column (e.g. {"id": ..}) stores its id
                    Object id = ((JSONObject) jsonValue).opt("id");
                    return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
                }
                // Numbers are truncated by longValue (3.7 gives 3), and strings are trimmed first
                // (" 42 " gives 42).
                return jsonValue instanceof Number ? Long.valueOf(((Number) jsonValue).longValue()) : Long.valueOf(jsonValue.toString().trim());
            case INTEGER:
                // intValue keeps only the low 32 bits of larger numbers.
                return jsonValue instanceof Number ? Integer.valueOf(((Number) jsonValue).intValue()) : Integer.valueOf(jsonValue.toString().trim());
            case DOUBLE:
                return jsonValue instanceof Number ? Double.valueOf(((Number) jsonValue).doubleValue()) : Double.valueOf(jsonValue.toString().trim());
            case BOOLEAN:
                if (jsonValue instanceof Boolean) {
                    return jsonValue;
                }
                String b = jsonValue.toString().trim();
                // Only "true" or "false", in any case, is accepted; "yes" throws
                // NumberFormatException carrying the text.
                if (!"true".equalsIgnoreCase(b) && !"false".equalsIgnoreCase(b)) {
                    throw new NumberFormatException(b);
                }
                return Boolean.valueOf(b);
            case DATE:
            case DATETIME:
            case TIMEDIFF:
                Object value = jsonValue;
                // Accepts the {value, display_value} object that FieldType.getValueToDisplay
                // produces, taking its value member.
                if (jsonValue instanceof JSONObject) {
                    value = ((JSONObject) jsonValue).opt("value");
                }
                // An empty string, or an object without a value member, gives null.
                if (value == null || JSONObject.NULL.equals(value) || "".equals(value.toString())) {
                    return null;
                }
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
            case MULTI_SELECT:
                if (jsonValue instanceof JSONArray) {
                    JSONArray arr = (JSONArray) jsonValue;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < arr.length(); i++) {
                        // ["a","b"] gives "a;b", and an empty array gives null.
                        sb.append(i > 0 ? ";" : "").append(arr.get(i).toString());
                    }
                    return sb.length() == 0 ? null : sb.toString();
                }
                // A non-array is stored as its text without splitting.
                return jsonValue.toString();
            case ARRAY:
                // A single value is wrapped, so 5 is stored as "[5]".
                return jsonValue instanceof JSONArray ? jsonValue.toString() : new JSONArray().put(jsonValue).toString();
            case OBJECT:
                if (field.getDefinition().has("value_key") && jsonValue instanceof JSONObject) {
                    // the column holds one member of the object (e.g. a resolution's content)
                    Object member = ((JSONObject) jsonValue).opt(field.getDefinition().getString("value_key"));
                    return member == null || JSONObject.NULL.equals(member) ? null : member.toString();
                }
                // Used when there is no value_key, or when the value is not an object: the whole
                // value's text is stored.
                return jsonValue.toString();
            default:
                // STRING, HTML, EMAIL and the other remaining types, including ENTITY without a
                // ref, are stored as text.
                return jsonValue.toString();
        }
    }
}
