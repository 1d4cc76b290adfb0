/*
 * Wraps a value so that JSON null and Java null read alike, keeping its runtime class (null for no
 * value) and the optional field it came from.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * A value read from the bindings, with its Java type and, when known, the field it came from.
 */
public class BaseType {

    private Object value;

    private Class type;

    private Field field;

    protected BaseType(Object value, Field field) {
        // JSONObject.NULL becomes null here, so isNull and getType treat a JSON null as no value.
        this.value = JSONObject.NULL.equals(value) ? null : value;
        this.type = this.value == null ? null : this.value.getClass();
        this.field = field;
    }

    public static BaseType getBaseType(Object value) {
        return new BaseType(value, null);
    }

    public static BaseType getBaseType(Object value, Field field) {
        return new BaseType(value, field);
    }

    public Object getValue() {
        return value;
    }

    public Class getType() {
        return type;
    }

    public Field getField() {
        return field;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
