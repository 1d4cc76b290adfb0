/*
 * Mutable holder for one training run, built in AIConfigUtil.addDefaultAITraining and passed to
 * ZiaOperationHandler.trainData. Each setter assigns one field and returns this, and no value is
 * checked. Most fields are references that read null until set. initialTraining is a primitive
 * that reads false by default. rowCount and lastRecord are stored as Long but set through
 * primitive long parameters, so once set they can no longer be cleared to null.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import java.util.List;

import org.json.JSONObject;

/**
 * What a training run works on: the module and action, create or update, the algorithm, the
 * dataset (corpus file, or approved/rejected entries as positive and negative JSON) and the
 * record range it covers. Setters return the parameter, so calls chain.
 */
public class TrainingParameter {

    /**
     * In addDefaultAITraining this comes from AIModuleDAO.getModule, which returns null when no
     * AI_Module row matches the id.
     */
    private AIModule aimodule;
    private String operation;
    private TrainingJob job;
    private String modelID;
    private Long userID;
    private String actionName;
    private String algorithm;
    private String corpusPath;
    private String stopWordsPath;
    /**
     * Defaults to false; addDefaultAITraining sets it true for a module's first training.
     */
    private boolean initialTraining;
    /**
     * Reads null until setRowCount is called, since the field is boxed while the setter takes a
     * primitive.
     */
    private Long rowCount;
    private Long firstRecord;
    private Long lastRecord;
    /**
     * Holds the positive side of an approved/rejected dataset; negativeJSON holds the other side,
     * and each is null until its setter runs.
     */
    private JSONObject positiveJSON;
    private JSONObject negativeJSON;
    /**
     * A raw List, so the element type is not fixed here and readers must cast each element
     * themselves.
     */
    private List dataList;

    public AIModule getAimodule() {
        return aimodule;
    }

    public TrainingParameter setAimodule(AIModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public TrainingParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public TrainingJob getJob() {
        return job;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public TrainingParameter setModelID(String modelID) {
        this.modelID = modelID;
        return this;
    }

    public Long getUserID() {
        return userID;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public TrainingParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public String getCorpusPath() {
        return corpusPath;
    }

    public TrainingParameter setCorpusPath(String corpusPath) {
        this.corpusPath = corpusPath;
        return this;
    }

    public String getStopWordsPath() {
        return stopWordsPath;
    }

    public TrainingParameter setStopWordsPath(String stopWordsPath) {
        this.stopWordsPath = stopWordsPath;
        return this;
    }

    public boolean isInitialTraining() {
        return initialTraining;
    }

    public TrainingParameter setInitialTraining(boolean initialTraining) {
        this.initialTraining = initialTraining;
        return this;
    }

    public Long getRowCount() {
        return rowCount;
    }

    /**
     * The primitive argument is autoboxed into the Long field; passing a null Long here throws
     * NullPointerException while unboxing the argument.
     */
    public TrainingParameter setRowCount(long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public Long getFirstRecord() {
        return firstRecord;
    }

    /**
     * Unlike setLastRecord, this takes a boxed Long, so firstRecord can be reset to null after
     * being set.
     */
    public TrainingParameter setFirstRecord(Long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public Long getLastRecord() {
        return lastRecord;
    }

    public TrainingParameter setLastRecord(long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    public JSONObject getPositiveJSON() {
        return positiveJSON;
    }

    public TrainingParameter setPositiveJSON(JSONObject positiveJSON) {
        this.positiveJSON = positiveJSON;
        return this;
    }

    public JSONObject getNegativeJSON() {
        return negativeJSON;
    }

    public TrainingParameter setNegativeJSON(JSONObject negativeJSON) {
        this.negativeJSON = negativeJSON;
        return this;
    }

    public List getDataList() {
        return dataList;
    }

    public TrainingParameter setDataList(List dataList) {
        this.dataList = dataList;
        return this;
    }
}
