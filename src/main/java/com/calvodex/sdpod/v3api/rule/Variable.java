package com.calvodex.sdpod.v3api.rule;

/**
 * A named value a rule reads from its bindings, e.g. "status.name" or "old.priority.id".
 */
public class Variable {

    private String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
