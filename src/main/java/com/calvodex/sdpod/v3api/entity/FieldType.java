package com.calvodex.sdpod.v3api.entity;

/**
 * Value types of entity fields, named as in the entity definitions file.
 */
public enum FieldType {
    STRING, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, TIMEDIFF, HTML, EMAIL, ENTITY, MULTI_SELECT, ARRAY, OBJECT;

    /** The type's name as the API writes it in metainfo (e.g. "date", "multi_select"). */
    public String getTypeAsStr() {
        return name().toLowerCase();
    }

    /** A value of the type as the API shows it: for times, {value, display_value} (a time difference also in hours and minutes); others as they are. */
    public Object getValueToDisplay(Long value, Field field) {
        if (value == null) {
            return org.json.JSONObject.NULL;
        }
        switch (this) {
            case DATE:
                return com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getDateObject(value);
            case DATETIME:
                return com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getDateTimeObject(value);
            case TIMEDIFF:
                long minutes = value / 60000;
                return new org.json.JSONObject().put("value", value.toString()).put("display_value", String.format("%02d:%02d hrs", minutes / 60, minutes % 60))
                        .put("hours", String.valueOf(minutes / 60)).put("minutes", String.valueOf(minutes % 60));
            default:
                return value;
        }
    }

    public static boolean isDate(FieldType type) {
        return type == DATE || type == DATETIME;
    }

    public static FieldType getType(String name) {
        if (name == null) {
            return STRING;
        }
        String upper = name.trim().toUpperCase().replace(' ', '_').replace('-', '_');
        for (FieldType type : values()) {
            if (type.name().equals(upper)) {
                return type;
            }
        }
        if (upper.equals("MULTISELECT") || upper.equals("MULTI_SELECT_FIELD")) {
            return MULTI_SELECT;
        }
        if (upper.equals("NUMERIC") || upper.equals("BIGINT")) {
            return LONG;
        }
        if (upper.equals("INT")) {
            return INTEGER;
        }
        if (upper.equals("DECIMAL")) {
            return DOUBLE;
        }
        return STRING;
    }
}
