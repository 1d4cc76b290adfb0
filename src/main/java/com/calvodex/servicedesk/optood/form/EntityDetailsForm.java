/*
 * Holds the description of one entity in a migration run, as plain fields set and read through
 * accessors that do no checks. A string-keyed map lets code working on the same entity pass
 * arbitrary values to one another without new fields.
 */
package com.calvodex.servicedesk.optood.form;

import java.util.HashMap;
import java.util.Map;

/**
 * One entity of the migration: its name, table keys, where the migration stands and values its
 * handlers hand one another (transient values).
 */
public class EntityDetailsForm {

    private String entityName;
    private String parentEntityName;
    private String primaryKeyDefinition;
    private String foreignKeyDefinition;
    /**
     * The Long fields are null until set, so callers must check before unboxing.
     */
    private Long primaryKeyValue;
    private Long lastProcessedID;
    private Long taskTempKeyValue;
    /**
     * Both flags read false until they are set.
     */
    private boolean adminEntity;
    private boolean bulkOperation;
    private String apiFramework;
    /**
     * Created with the object and never replaced; it is an unsynchronized HashMap, so sharing one
     * form across threads needs outside locking.
     */
    private final Map<String, Object> transientValues = new HashMap<String, Object>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }

    public String getPrimaryKeyDefinition() {
        return primaryKeyDefinition;
    }

    public void setPrimaryKeyDefinition(String primaryKeyDefinition) {
        this.primaryKeyDefinition = primaryKeyDefinition;
    }

    public String getForeignKeyDefinition() {
        return foreignKeyDefinition;
    }

    public void setForeignKeyDefinition(String foreignKeyDefinition) {
        this.foreignKeyDefinition = foreignKeyDefinition;
    }

    public Long getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Long getLastProcessedID() {
        return lastProcessedID;
    }

    public void setLastProcessedID(Long lastProcessedID) {
        this.lastProcessedID = lastProcessedID;
    }

    public Long getTaskTempKeyValue() {
        return taskTempKeyValue;
    }

    public void setTaskTempKeyValue(Long taskTempKeyValue) {
        this.taskTempKeyValue = taskTempKeyValue;
    }

    public boolean isAdminEntity() {
        return adminEntity;
    }

    public void setAdminEntity(boolean adminEntity) {
        this.adminEntity = adminEntity;
    }

    public boolean isBulkOperation() {
        return bulkOperation;
    }

    public void setIsBulkOperation(boolean bulkOperation) {
        this.bulkOperation = bulkOperation;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public Object getTransientValue(String key) {
        // Returns null both for a key that was never set and for one set to null.
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        // Setting an existing key replaces the earlier value.
        transientValues.put(key, value);
    }
}
