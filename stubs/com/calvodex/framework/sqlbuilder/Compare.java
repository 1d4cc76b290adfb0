// Stand-in for the outside SQL builder's comparison: field, value and comparator (the persistence layer's comparator numbers).
package com.calvodex.framework.sqlbuilder;

public class Compare {

    private String field;
    private Object value;
    private int comparator;

    public Compare(String field, Object value, int comparator) {
        this.field = field;
        this.value = value;
        this.comparator = comparator;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
