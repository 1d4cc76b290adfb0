/*
 * Represents a user-defined field that belongs to the same entity as its holder field and keeps
 * that holder and its own id. It always reports itself as dynamic, and counts as a collection when
 * its definition says so, defaulting to true for multi-select fields.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A field defined at run time (a user-defined field), held under a UDF holder field.
 */
public class DynamicField extends Field {

    private static Logger logger = Logger.getLogger(DynamicField.class.getName());

    private Field udfHolder;
    private Long id;

    public DynamicField(Field udfHolder, JSONObject fieldJson, Long id) {
        super(udfHolder.getEntity(), fieldJson);
        this.udfHolder = udfHolder;
        this.id = id;
    }

    public Field getUDFHolder() {
        return udfHolder;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    @Override
    public boolean isCollection() {
        return definition.optBoolean("collection", fieldType == FieldType.MULTI_SELECT);
    }
}
