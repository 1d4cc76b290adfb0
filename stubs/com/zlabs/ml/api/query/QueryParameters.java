// Stand-in for the outside ML platform's classifier query parameters: the model and the text to classify.
package com.zlabs.ml.api.query;

public class QueryParameters {

    private String modelId;
    private boolean calculateProbabilities;
    private String queryString;

    public QueryParameters(String modelId) {
        this.modelId = modelId;
    }

    public QueryParameters enableCalculateProbabilities(boolean calculateProbabilities) {
        this.calculateProbabilities = calculateProbabilities;
        return this;
    }

    public QueryParameters setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isCalculateProbabilities() {
        return calculateProbabilities;
    }

    public String getQueryString() {
        return queryString;
    }
}
