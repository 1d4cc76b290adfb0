/*
 * Holds one entity's metadata built from its JSON definition, and builds its fields and serving
 * objects lazily. The constructor reads the names and the joined-table maps. Fields are built on
 * first access through loadFieldsIfNeeded, which copies the parent's fields first when the
 * definition extends another entity, then lays the entity's own fields over them. Other entities
 * are looked up by name or path through EntityMetaDataHolder, so the parent is resolved each time
 * it is needed. Handler, transformer, validator and listener instances are created once by
 * reflection and cached, under the object's lock.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API as defined in conf/v3api-entities.json: name, plural path, table and id
 * column, fields, and the handler, transformer, validator and listener classes that serve it.
 */
public class Entity {

    private static Logger logger = Logger.getLogger(Entity.class.getName());

    private String name;
    private String pluralName;
    private String tableName;
    private String idColumn;
    private String parentName;
    private JSONObject definition;
    /**
     * Insertion-ordered, so field order follows the definition: inherited fields first, and a
     * synthesized id field at the very front.
     */
    private LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
    /**
     * Maps each joined table name to the column in that table that holds the entity's id.
     */
    private LinkedHashMap<String, String> joinTables = new LinkedHashMap<String, String>();
    // joined tables met on another of the entity's columns than its id, and those only read with it
    private HashMap<String, String> joinColumns = new HashMap<String, String>();
    private List<String> readOnlyTables = new ArrayList<String>();
    // link tables (link): the joined table and key column whose new row a link row ties the record to
    private HashMap<String, String> linkedColumns = new HashMap<String, String>();

    /**
     * Created on first request and cached by the synchronized getters below; each stays null until
     * it has been created successfully.
     */
    private APIHandler handler;
    private EntityTransformer transformer;
    private DefaultEntityValidator validator;
    private List<EntityListener> listeners;

    /**
     * A definition without "name" makes getString throw JSONException. "plural" defaults to the
     * name plus "s", so "site" gives "sites" and the path "/sites".
     */
    Entity(JSONObject def) {
        this.definition = def;
        this.name = def.getString("name");
        this.pluralName = def.optString("plural", name + "s");
        this.tableName = def.optString("table", null);
        this.idColumn = def.optString("id_column", null);
        this.parentName = def.optString("extends", null);
        JSONArray tables = def.optJSONArray("tables");
        if (tables != null) {
            for (int i = 0; i < tables.length(); i++) {
                JSONObject t = tables.getJSONObject(i);
                // A table without its own column defaults to id_column as read here, which is null
                // for an entity that takes its table and id from a parent.
                joinTables.put(t.getString("name"), t.optString("column", idColumn));
                if (t.has("join_column")) {
                    joinColumns.put(t.getString("name"), t.getString("join_column"));
                }
                if (t.optBoolean("read_only")) {
                    readOnlyTables.add(t.getString("name"));
                }
                if (t.has("link")) {
                    linkedColumns.put(t.getString("name"), t.getString("link"));
                }
            }
        }
    }

    /**
     * If the named parent cannot be found, the entity loads only its own fields. The parent's
     * fields are loaded first so that they exist to be copied.
     */
    void loadFields() {
        if (parentName != null && getParent() != null) {
            Entity parent = getParent();
            parent.loadFieldsIfNeeded();
            for (Field f : parent.fields.values()) {
                // Each inherited field is rebuilt from the parent field's definition but bound to
                // this entity.
                fields.put(f.getName(), new Field(this, f.getDefinition()));
            }
            // An entity with no table of its own takes the parent's table and id column, so its
            // rows live in the parent's table.
            if (tableName == null) {
                tableName = parent.tableName;
                idColumn = parent.idColumn;
            }
            // Join tables are shared only when both entities use the same main table, and
            // putIfAbsent keeps this entity's own mapping for a table that both define.
            if (tableName != null && tableName.equals(parent.tableName)) {
                // the parent's joined tables (e.g. base_task's TaskDescription) hold fields inherited here
                parent.joinTables.forEach(joinTables::putIfAbsent);
                parent.joinColumns.forEach(joinColumns::putIfAbsent);
                readOnlyTables.addAll(parent.readOnlyTables);
            }
        }
        JSONArray defs = definition.optJSONArray("fields");
        if (defs != null) {
            for (int i = 0; i < defs.length(); i++) {
                JSONObject fd = defs.getJSONObject(i);
                // Writes the default table into the field's definition JSON itself, so the
                // definition read later carries it.
                if (!fd.has("table") && tableName != null) {
                    fd.put("table", tableName);
                }
                // An own field with the same name as an inherited field replaces it but keeps the
                // inherited position in the LinkedHashMap; new names go at the end.
                fields.put(fd.getString("name"), new Field(this, fd));
            }
        }
        // A definition with id_column but no "id" field gets a non-editable LONG identifier field.
        // It is placed in a new map so that it comes first, under the name "id" that
        // getIdentifierField looks up.
        if (idColumn != null && !fields.containsKey("id")) {
            JSONObject idDef = new JSONObject().put("name", "id").put("table", tableName).put("column", idColumn).put("type", "LONG").put("identifier", true).put("editable", false);
            LinkedHashMap<String, Field> ordered = new LinkedHashMap<String, Field>();
            ordered.put("id", new Field(this, idDef));
            ordered.putAll(fields);
            fields = ordered;
        }
        // Set only after loading completes. loadFields itself does not check the flag, so a direct
        // second call rebuilds over the existing map.
        fieldsLoaded = true;
    }

    private boolean fieldsLoaded = false;

    private void loadFieldsIfNeeded() {
        if (!fieldsLoaded) {
            loadFields();
        }
    }

    public static Entity getByName(String name) {
        return EntityMetaDataHolder.getEntity(name);
    }

    public static Entity getByPath(String path) {
        return EntityMetaDataHolder.getEntityByPath(path);
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    /** The key of one record in input and output JSON: the entity's name unless the definition names another (json_key). */
    public String getJsonKey() {
        return definition.optString("json_key", name);
    }

    public String getPath() {
        return "/" + pluralName;
    }

    public String getType() {
        // Defaults to the name when the definition gives no type.
        return definition.optString("type", name);
    }

    // an entity extending another keeps its table, also before its fields are loaded
    public String getTableName() {
        // Walks up the extends chain, so an entity whose parent also has no table asks the
        // grandparent.
        return tableName == null && getParent() != null ? getParent().getTableName() : tableName;
    }

    public String getIdColumn() {
        // Uses the same parent fallback as getTableName, so the answer is right even before
        // loadFields copies the id column.
        return idColumn == null && getParent() != null ? getParent().getIdColumn() : idColumn;
    }

    /** Tables joined to the entity's own table, each with its column holding the entity's id. */
    public Map<String, String> getJoinTables() {
        return joinTables;
    }

    /** The entity's own column a joined table is met on: the id unless the definition names another (join_column). */
    public String getJoinColumn(String table) {
        return joinColumns.containsKey(table) ? joinColumns.get(table) : getIdColumn();
    }

    /** A joined table of another record (read_only): read with the entity, never written or deleted with it. */
    public boolean isReadOnlyTable(String table) {
        return readOnlyTables.contains(table);
    }

    /** Link tables with the "table.column" each ties the record to (a user's AaaUserContactInfo to AaaContactInfo.CONTACTINFO_ID). */
    public Map<String, String> getLinkedColumns() {
        return linkedColumns;
    }

    /**
     * Reads the tableName field directly, without the parent fallback of getTableName, so for an
     * entity that inherits its table the main table appears only once fields are loaded. Join
     * tables follow in definition order.
     */
    public List<String> getAllTables() {
        List<String> tables = new ArrayList<String>();
        if (tableName != null) {
            tables.add(tableName);
        }
        tables.addAll(joinTables.keySet());
        return tables;
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public Entity getParent() {
        // Resolved by name on every call instead of being held, so the parent is whatever
        // EntityMetaDataHolder returns at that moment.
        return parentName == null ? null : getByName(parentName);
    }

    /**
     * Compares by identity and counts the entity itself, so isDescendantOf(this) is true; null
     * gives false.
     */
    public boolean isDescendantOf(Entity other) {
        if (other == null) {
            return false;
        }
        Entity e = this;
        while (e != null) {
            if (e == other) {
                return true;
            }
            e = e.getParent();
        }
        return false;
    }

    public Collection<Field> getFields() {
        loadFieldsIfNeeded();
        return fields.values();
    }

    public Map<String, Field> getFieldMap() {
        loadFieldsIfNeeded();
        return fields;
    }

    public Field getFieldByName(String fieldName) {
        loadFieldsIfNeeded();
        return fields.get(fieldName);
    }

    public Field getIdentifierField() {
        return getFieldByName("id");
    }

    public boolean isRelationEntity() {
        return definition.optBoolean("relation", false);
    }

    public boolean isStandaloneCRUD() {
        return definition.optBoolean("standalone", true);
    }

    public boolean isFieldNameInHistoryDiff() {
        return definition.optBoolean("field_name_in_history_diff", true);
    }

    public boolean isHistoryNeeded() {
        return definition.has("history_table");
    }

    public boolean isSubEntityHistoryNeeded() {
        // Defaults to whether the entity has a history table.
        return definition.optBoolean("sub_entity_history", isHistoryNeeded());
    }

    public String getHistoryTable() {
        return definition.optString("history_table", null);
    }

    public String getHistoryDiffTable() {
        return definition.optString("history_diff_table", null);
    }

    public String getHistoryFKCol() {
        // Falls back to the idColumn field as it stands, without the parent lookup that
        // getIdColumn does.
        return definition.optString("history_fk_column", idColumn);
    }

    public boolean isSysLogEnabled() {
        return definition.has("syslog_module");
    }

    public String getSysLogModule() {
        // The default name applies only when syslog_module is absent, which is also when
        // isSysLogEnabled is false.
        return definition.optString("syslog_module", name);
    }

    public String getListviewPersonalityName() {
        return definition.optString("listview_personality", null);
    }

    /** The roles allowed for an operation ("get", "add", "edit", "delete"), or null when open to all. */
    public JSONArray getRoles(String operation) {
        JSONObject roles = definition.optJSONObject("roles");
        return roles == null ? null : roles.optJSONArray(operation);
    }

    public Integer getErrorCode(String key) {
        JSONObject codes = definition.optJSONObject("error_codes");
        if (codes != null && codes.has(key)) {
            // getInt throws JSONException when the configured code is not a number; any key that
            // is not configured gives 4001.
            return codes.getInt(key);
        }
        return 4001;
    }

    public int getMaxRowCount() {
        return definition.optInt("max_row_count", 100);
    }

    public JSONObject getZiaScope() {
        return definition.optJSONObject("zia_scope");
    }

    public EntityBeanObject getNewBeanObject() {
        String beanClass = definition.optString("bean", null);
        if (beanClass != null) {
            try {
                // A failure to load or build the class, including a class that is not an
                // EntityBeanObject, is logged and a plain EntityBeanObject is returned, so a bean
                // always comes back.
                return (EntityBeanObject) Class.forName(beanClass).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot create bean " + beanClass + " for entity " + name, e);
            }
        }
        return new EntityBeanObject();
    }

    public synchronized APIHandler getHandlerInstance() {
        if (handler == null) {
            // If creation fails, newInstance returns null, nothing is cached and the next call
            // tries again.
            handler = (APIHandler) newInstance(definition.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler"), true);
        }
        return handler;
    }

    public synchronized EntityTransformer getTransformerInstance() {
        if (transformer == null) {
            transformer = (EntityTransformer) newInstance(definition.optString("transformer", "com.calvodex.sdpod.v3api.handler.EntityTransformer"), true);
        }
        return transformer;
    }

    public synchronized DefaultEntityValidator getValidatorInstance() {
        if (validator == null) {
            validator = (DefaultEntityValidator) newInstance(definition.optString("validator", "com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator"), true);
        }
        return validator;
    }

    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<EntityListener>();
            JSONArray names = definition.optJSONArray("listeners");
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    // Listeners are built without the Entity argument. A listener that cannot be
                    // created is left out, and the list is kept as built for all later calls.
                    Object listener = newInstance(names.getString(i), false);
                    if (listener != null) {
                        listeners.add((EntityListener) listener);
                    }
                }
            }
        }
        return listeners;
    }

    /**
     * Creates a handler, transformer, validator or listener: with an Entity argument when the class
     * has such a constructor, else with none.
     */
    private Object newInstance(String className, boolean withEntity) {
        try {
            Class<?> cls = Class.forName(className);
            // Attempts run in this order: a public constructor taking Entity, then a public static
            // getInstance method, then the no-argument constructor.
            if (withEntity) {
                try {
                    return cls.getConstructor(Entity.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    // falls through to the no-argument constructor
                }
            }
            try {
                // invoke(null) suits only a static getInstance; a non-static one makes invoke
                // throw, and the outer catch logs that and returns null.
                return cls.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                // getDeclaredConstructor also finds a no-argument constructor that is not public.
                return cls.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot create " + className + " for entity " + name, e);
            return null;
        }
    }

    /** Entities whose definitions place them under this one (child paths). */
    public Set<String> getChildEntityNames() {
        Set<String> children = new LinkedHashSet<String>();
        // The set drops duplicates and keeps field order, so a child named by two fields is listed
        // once, at the position of its first field.
        for (Field f : getFields()) {
            if (f.isChildEntity() && f.getRefEntityName() != null) {
                children.add(f.getRefEntityName());
            }
        }
        return children;
    }

    @Override
    public String toString() {
        // Gives the entity name alone.
        return name;
    }
}
