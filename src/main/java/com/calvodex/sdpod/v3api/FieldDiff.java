/*
 * Holds one field's or column's value before and after an operation as a mutable pair. The name is
 * fixed at construction while either value can be replaced later, and toString renders the pair on
 * one line.
 */
package com.calvodex.sdpod.v3api;

import java.util.logging.Logger;

/**
 * The old and new value of one field (or column) changed by an operation.
 */
public class FieldDiff {

    private static Logger logger = Logger.getLogger(FieldDiff.class.getName());

    private String fieldOrColName;
    private Object oldValue;
    private Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @Override
    public String toString() {
        // A null value prints as the text null, e.g. status: null -> Open.
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
