// Stand-in for the outside ML platform's naive Bayes classifier query over a stored model.
package com.zlabs.ml.api.query;

import com.zlabs.ml.algo.classification.naivebayes.NBResult;
import com.zlabs.ml.algo.classification.naivebayes.QueryResult;
import com.zlabs.ml.wrapper.api.Model;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.exception.MLException;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

    private QueryParameters parameters;
    private Model model;

    public Query(QueryParameters parameters) {
        this.parameters = parameters;
    }

    // Loads the model the parameters name.
    public void getModelDetails() throws MLException {
        model = Storage.STRATUS.getModel(parameters.getModelId());
    }

    // Each label with its probability (NaN when probabilities were not asked for), most likely first.
    public QueryResult getQueryResult() throws MLException {
        if (model == null) {
            getModelDetails();
        }
        LinkedHashMap<String, NBResult> predictions = new LinkedHashMap<String, NBResult>();
        for (Map.Entry<String, Double> label : model.classify(parameters.getQueryString()).entrySet()) {
            double probability = parameters.isCalculateProbabilities() ? label.getValue() : Double.NaN;
            predictions.put(label.getKey(), new NBResult(label.getKey(), probability));
        }
        return new QueryResult(predictions);
    }
}
