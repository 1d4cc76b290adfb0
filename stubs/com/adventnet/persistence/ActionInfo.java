// Stand-in for the outside persistence framework: one operation a DataObject recorded on a row.
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private int operation;
    private Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    /** INSERT, UPDATE or DELETE. */
    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    public String toString() {
        return (operation == INSERT ? "INSERT " : operation == UPDATE ? "UPDATE " : "DELETE ") + value;
    }
}
