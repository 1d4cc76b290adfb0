package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * The operations every entity offers besides add, get, edit and delete, reached as convenience
 * operations in the path (e.g. /requests/metainfo, /requests/{id}/move_to_trash).
 */
public abstract class PreDefaultEntityHandler extends EntityHandler {

    public enum DefaultOperations {
        METAINFO("metainfo"),
        ALLOWED_VALUES("allowed_values"),
        ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"),
        MOVE_TO_TRASH("move_to_trash"),
        RESTORE_FROM_TRASH("restore_from_trash"),
        TOTAL_COUNT("_total_count"),
        HISTORY("history"),
        LINKS("_links");

        private String urlName;

        DefaultOperations(String urlName) {
            this.urlName = urlName;
        }

        public String getURLName() {
            return urlName;
        }

        /** The operation a convenience operation name stands for, or null when it is none of these. */
        public static DefaultOperations getOperation(String name) {
            if (name == null) {
                return null;
            }
            for (DefaultOperations op : values()) {
                if (op.urlName.equalsIgnoreCase(name) || op.name().equalsIgnoreCase(name)) {
                    return op;
                }
            }
            if ("total_count".equalsIgnoreCase(name)) {
                return TOTAL_COUNT;
            }
            return null;
        }
    }

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /** The full record of the id as a bean, read without checks. */
    public abstract EntityBeanObject get(Long id) throws Exception;

    /** The record's bean from a DataObject of it already read. */
    public abstract EntityBeanObject get(Long id, com.adventnet.persistence.DataObject dobj) throws Exception;

    /** A child's edit recorded in this entity's history. */
    protected abstract void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, java.util.List<com.calvodex.sdpod.v3api.FieldDiff> differingValues,
            com.adventnet.persistence.DataObject newdo, java.util.Map<String, Long> entityIDMap, org.json.JSONObject additionalInfo) throws Exception;

    /**
     * The entity a record refers to, for entities whose records stand for other entities (rules
     * and templates name theirs in "module" or "entity"); this entity otherwise.
     */
    public Entity getRefferedEntity(EntityBeanObject bean) {
        if (bean != null) {
            for (String key : new String[] { "module", "entity", "module_type" }) {
                Object value = bean.opt(key);
                String name = null;
                if (value instanceof String) {
                    name = (String) value;
                } else if (value instanceof org.json.JSONObject) {
                    name = ((org.json.JSONObject) value).optString("name", null);
                }
                if (name != null && Entity.getByName(name) != null) {
                    return Entity.getByName(name);
                }
            }
        }
        // a rule or rule group entity refers to the module its rules are for
        java.util.Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
        if (config.isPresent() && Entity.getByName(config.get().getModule()) != null) {
            return Entity.getByName(config.get().getModule());
        }
        return entity;
    }
}
