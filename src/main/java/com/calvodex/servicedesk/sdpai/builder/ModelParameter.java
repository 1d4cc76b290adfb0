/*
 * Mutable holder for one model record, filled through chained setters and read by
 * ZIAModelDAO.createModel and updateModel, which copy its getters into AI_ZIAModel columns. No
 * setter checks its value, so any field left unset reaches those columns as null.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * A trained model to record: its module, id, algorithm, the training it came from, the user and
 * the operation (create or update). Setters return the parameter, so calls chain.
 */
public class ModelParameter {

    /**
     * In ZIAModelDAO.updateModel this picks whose newest enabled model row is rewritten.
     */
    private Long moduleId;
    private String modelId;
    private Long userId;
    /**
     * Stored as TRAININGID and read back as training_id by ZIAModelDAO.getActiveModel.
     */
    private Long trainingId;
    private String operation;
    /**
     * Written to ACTIONNAME only when a row is created; updateModel leaves a stored action as it
     * was.
     */
    private String actionName;
    private String algorithm;

    public Long getModuleId() {
        return moduleId;
    }

    public ModelParameter setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public String getModelId() {
        return modelId;
    }

    public ModelParameter setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ModelParameter setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public Long getTrainingId() {
        return trainingId;
    }

    public ModelParameter setTrainingId(Long trainingId) {
        this.trainingId = trainingId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public ModelParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public ModelParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public ModelParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }
}
