package com.calvodex.sdpod.v3api.rule;

/**
 * The bindings a rule is evaluated against.
 */
public interface VariableHolder {

    BaseType getValue(Variable variable);
}
