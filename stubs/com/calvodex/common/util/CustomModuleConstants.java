// Stand-in for the outside custom-module library's constants: the kinds of additional (user-defined) field.
package com.calvodex.common.util;

public class CustomModuleConstants {

    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "udf_sline", "string", false),
        MULTI_LINE("Multi Line", "udf_mline", "string", false),
        PICK_LIST("Pick List", "udf_pick", "string", true),
        RADIO("Radio", "udf_pick", "string", true),
        MULTI_SELECT("MultiSelect", "udf_multiselect", "multi_select", true),
        CHECKBOX("CheckBox", "udf_multiselect", "multi_select", true),
        NUMERIC("Numeric", "udf_long", "long", false),
        DATE_TIME("Date/Time", "udf_date", "datetime", false),
        DECIMAL("Decimal", "udf_decimal", "double", false);

        private String displayType;
        private String apiName;
        private String apiType;
        private boolean selectable;

        CustomFieldType(String displayType, String apiName, String apiType, boolean selectable) {
            this.displayType = displayType;
            this.apiName = apiName;
            this.apiType = apiType;
            this.selectable = selectable;
        }

        // The kind whose display type starts the given field type ("Numeric Field", "Date/Time Field",
        // "Pick List", ...); any other text is a single-line field.
        public static CustomFieldType getFieldType(String fieldType) {
            if (fieldType != null) {
                for (CustomFieldType type : values()) {
                    if (fieldType.startsWith(type.displayType)) {
                        return type;
                    }
                }
            }
            return SINGLE_LINE;
        }

        public String getApiName() {
            return apiName;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }
}
