package com.calvodex.servicedesk.sdpai.builder;

/**
 * A prediction to ask for: the action, the model and algorithm that answer it, and the text asked
 * about. Setters return the parameter, so calls chain.
 */
public class QueryParameter {

    private String actionName;
    private String algorithm;
    private String modelID;
    private Object queryData;
    private String queryString;

    public String getActionName() {
        return actionName;
    }

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public QueryParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public QueryParameter setModelID(String modelID) {
        this.modelID = modelID;
        return this;
    }

    public Object getQueryData() {
        return queryData;
    }

    public QueryParameter setQueryData(Object queryData) {
        this.queryData = queryData;
        return this;
    }

    public String getQueryString() {
        return queryString;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }
}
