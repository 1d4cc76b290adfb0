/*
 * Holds one form field's data and layout as a mutable, serializable bean, and offers two orderings
 * for lists of fields. The constructors copy the name into formName. Most setters store their
 * value as given, but those for editable, viewable and mandatory take a Boolean and store false
 * for null. clone gives the copy its own allowedValues list, while other object values stay
 * shared.
 */
package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One field of a form: its name, label, type, value and the value shown, the values allowed, and
 * where and how it is laid out (position, row, column, span, editable, mandatory ...).
 */
public class FieldDetail implements Cloneable, Serializable {

    private static Logger logger = Logger.getLogger(FieldDetail.class.getName());

    // Fields by position, those with no position last.
    public static final Comparator FIELD_POSITION_ASC = new Comparator() {
        public int compare(Object first, Object second) {
            Integer p1 = ((FieldDetail) first).getPosition();
            Integer p2 = ((FieldDetail) second).getPosition();
            // Null positions go last: positions 3, null, 1 sort as 1, 3, null; two nulls compare
            // equal, so a stable sort keeps their order.
            if (p1 == null || p2 == null) {
                return p1 == null ? (p2 == null ? 0 : 1) : -1;
            }
            return p1.compareTo(p2);
        }
    };

    // System fields before additional fields, each kind by position.
    public static final Comparator UDF_FIELD_TYPE_ASC = new Comparator() {
        public int compare(Object first, Object second) {
            // Additional fields are those flagged isUDF; isServiceUDF plays no part here.
            boolean udf1 = ((FieldDetail) first).getIsUDF();
            boolean udf2 = ((FieldDetail) second).getIsUDF();
            if (udf1 != udf2) {
                // System fields come first, so an additional field at position 1 still follows a
                // system field at position 9.
                return udf1 ? 1 : -1;
            }
            // Within the same kind, fields go by position, with nulls last.
            return FIELD_POSITION_ASC.compare(first, second);
        }
    };

    private String name = null;
    private String displayName = null;
    private String type = null;
    private String majorType = null;
    private String formName = null;
    private Object value = null;
    /**
     * The text shown for the field, kept apart from the stored value.
     */
    private String displayValue = null;
    private Object defaultValue = null;
    private ArrayList allowedValues = null;
    /**
     * Held as a plain Object and, unlike allowedValues, left shared by clone.
     */
    private Object listValues = null;
    private Long columnAliasId = null;
    private Integer position = null;
    private Integer rowIndex = null;
    private Integer columnIndex = null;
    private Integer tabIndex = null;
    /**
     * A span of one column by default; a new field is editable, viewable and enabled until told
     * otherwise.
     */
    private int colspan = 1;
    private boolean editable = true;
    private boolean viewable = true;
    private boolean enabled = true;
    private boolean mandatory = false;
    private boolean isUDF = false;
    private boolean isServiceUDF = false;
    /**
     * Boolean objects, so unlike the primitive flags a setter can make them null.
     */
    private Boolean isPIIField = Boolean.FALSE;
    private Boolean isCommonUdf = Boolean.FALSE;

    public FieldDetail() {
    }

    public FieldDetail(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        // formName starts as the name and changes only through setFormName.
        this.formName = name;
    }

    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean editable) {
        this.name = name;
        this.displayName = displayName;
        this.formName = name;
        this.value = value;
        this.displayValue = displayValue;
        this.editable = editable;
    }

    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean editable, String type, ArrayList allowedValues) {
        // Chains to the five-argument constructor, so formName is set here too.
        this(name, displayName, value, displayValue, editable);
        this.type = type;
        this.allowedValues = allowedValues;
    }

    public Object clone() {
        try {
            // Shallow copy: value, defaultValue and listValues stay shared; only the allowedValues
            // list is renewed, and it still holds the same elements.
            FieldDetail copy = (FieldDetail) super.clone();
            if (allowedValues != null) {
                copy.allowedValues = new ArrayList(allowedValues);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, "FieldDetail could not be copied", e);
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMajorType() {
        return majorType;
    }

    public void setMajorType(String majorType) {
        this.majorType = majorType;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ArrayList getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(ArrayList allowedValues) {
        this.allowedValues = allowedValues;
    }

    public Object getListValues() {
        return listValues;
    }

    public void setListValues(Object listValues) {
        this.listValues = listValues;
    }

    public Long getColumnAliasId() {
        return columnAliasId;
    }

    public void setColumnAliasId(Long columnAliasId) {
        this.columnAliasId = columnAliasId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Integer getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Integer getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        // Null becomes false, although a new field starts editable.
        this.editable = Boolean.TRUE.equals(editable);
    }

    public boolean getViewable() {
        return viewable;
    }

    public void setViewable(Boolean viewable) {
        // Null becomes false, as it does for editable.
        this.viewable = Boolean.TRUE.equals(viewable);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Takes a primitive, unlike the editable, viewable and mandatory setters.
        this.enabled = enabled;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        // Null becomes false, the same as the default.
        this.mandatory = Boolean.TRUE.equals(mandatory);
    }

    public boolean getIsUDF() {
        return isUDF;
    }

    public void setIsUDF(boolean isUDF) {
        this.isUDF = isUDF;
    }

    public boolean getIsServiceUDF() {
        return isServiceUDF;
    }

    public void setIsServiceUDF(boolean isServiceUDF) {
        this.isServiceUDF = isServiceUDF;
    }

    public Boolean getIsPIIField() {
        return isPIIField;
    }

    public void setIsPIIField(Boolean isPIIField) {
        this.isPIIField = isPIIField;
    }

    /**
     * Bean property is_common_udf, backed by isCommonUdf.
     */
    public Boolean getIs_common_udf() {
        return isCommonUdf;
    }

    public void setIs_common_udf(Boolean isCommonUdf) {
        this.isCommonUdf = isCommonUdf;
    }

    public String toString() {
        // Shows only the name and value, not the shown text or the layout.
        return "FieldDetail[" + name + "=" + value + "]";
    }
}
