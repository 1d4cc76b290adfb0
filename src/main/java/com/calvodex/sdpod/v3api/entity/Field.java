package com.calvodex.sdpod.v3api.entity;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One field of an entity, as defined in conf/v3api-entities.json: its name, where it is stored
 * (table and column), its type, and for a lookup the entity it refers to.
 */
public class Field {

    private static Logger logger = Logger.getLogger(Field.class.getName());

    protected String name;
    protected Entity entity;
    protected String tableName;
    protected String columnName;
    protected FieldType fieldType;
    protected String refEntityName;
    protected String parentColumn;
    protected String displayKey;
    protected JSONObject definition;

    public Field(Entity entity, JSONObject def) {
        this.entity = entity;
        this.definition = def;
        this.name = def.getString("name");
        this.refEntityName = def.optString("ref", null);
        this.tableName = def.optString("table", entity.getTableName());
        this.columnName = def.optString("column", null);
        String mapping = def.optString("relational_mapping", null);
        if (mapping != null && mapping.indexOf('.') > 0) {
            this.tableName = mapping.substring(0, mapping.indexOf('.'));
            this.columnName = mapping.substring(mapping.indexOf('.') + 1);
        }
        this.parentColumn = def.optString("parent_column", null);
        this.displayKey = def.optString("display_key", null);
        String type = def.optString("type", null);
        if (type == null) {
            type = refEntityName != null ? "ENTITY" : "STRING";
        }
        this.fieldType = FieldType.getType(type);
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public FieldType getType() {
        return fieldType;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public Entity getRefEntity() {
        return refEntityName == null ? null : Entity.getByName(refEntityName);
    }

    /** Column holding this entity's id in the child entity's rows (child entities only). */
    public String getParentColumn() {
        return parentColumn == null || parentColumn.indexOf('.') < 0 ? parentColumn : parentColumn.substring(parentColumn.indexOf('.') + 1);
    }

    /** Column of a mapping table that holds the child's id (the child's id column by default). */
    public String getChildColumn() {
        Entity ref = getRefEntity();
        return definition.optString("child_column", ref == null ? null : ref.getIdColumn());
    }

    /** Table of that column: the child's own table unless the definition names another. */
    public String getParentTable() {
        if (parentColumn != null && parentColumn.indexOf('.') > 0) {
            return parentColumn.substring(0, parentColumn.indexOf('.'));
        }
        Entity ref = getRefEntity();
        return ref == null ? null : ref.getTableName();
    }

    public String getDisplayKey() {
        return displayKey != null ? displayKey : "sdp.api.v3.field." + entity.getName() + "." + name;
    }

    public String getDisplayValue() {
        return definition.optString("display_name", name);
    }

    public JSONObject getDefinition() {
        return definition;
    }

    /** The name of one record of this collection field (e.g. "note" for "notes"). */
    public String getSingularFieldName() {
        if (definition.has("singular")) {
            return definition.getString("singular");
        }
        if (name.endsWith("ies")) {
            return name.substring(0, name.length() - 3) + "y";
        }
        if (name.endsWith("s") && !name.endsWith("ss")) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }

    public boolean isRefField() {
        return refEntityName != null;
    }

    public boolean isCollection() {
        return definition.optBoolean("collection", false);
    }

    /** A child entity reached under this entity's path (e.g. /requests/{id}/notes). */
    public boolean isChildEntity() {
        return definition.optBoolean("child", false);
    }

    public boolean isEditable() {
        return definition.optBoolean("editable", (columnName != null || isMultiRef()) && !isIdentifier());
    }

    public boolean isMandatory() {
        return definition.optBoolean("mandatory", false);
    }

    public boolean isInternal() {
        return definition.optBoolean("internal", false);
    }

    public boolean isPartialField() {
        return definition.optBoolean("partial", false) || isIdentifier();
    }

    public boolean isDefaultFieldInListView() {
        return definition.optBoolean("list_view", true);
    }

    public boolean isSelectable() {
        return definition.optBoolean("selectable", columnName != null);
    }

    public boolean isHtml() {
        return fieldType == FieldType.HTML || definition.optBoolean("html", false);
    }

    public boolean isUDFFieldHolder() {
        return definition.optBoolean("udf_holder", false);
    }

    public boolean isGroupHolder() {
        return definition.optBoolean("group_holder", false);
    }

    /** The group holder field whose object holds this field's value (e.g. "associated_templates"), or null. */
    public String getGroupName() {
        return definition.optString("group", null);
    }

    /** A list of lookups kept in a mapping table (mapping_table: mapping_column the record's id, mapping_ref_column the lookup's). */
    public boolean isMultiRef() {
        return definition.has("mapping_table");
    }

    public String getMappingTable() {
        return definition.optString("mapping_table", null);
    }

    public String getMappingColumn() {
        return definition.optString("mapping_column", entity.getIdColumn());
    }

    public String getMappingRefColumn() {
        Entity ref = getRefEntity();
        return definition.optString("mapping_ref_column", ref == null ? null : ref.getIdColumn());
    }

    public boolean isDynamicField() {
        return false;
    }

    public boolean isStandaloneCRUD() {
        Entity ref = getRefEntity();
        return ref != null && isChildEntity() && ref.isStandaloneCRUD();
    }

    public boolean isIdentifier() {
        return definition.optBoolean("identifier", false);
    }

    public boolean isEncrypted() {
        return definition.optBoolean("encrypted", false);
    }

    public Integer getMaxLength() {
        return definition.has("max_length") ? definition.optInt("max_length") : null;
    }

    @Override
    public String toString() {
        return entity.getName() + "." + name;
    }
}
