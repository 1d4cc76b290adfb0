// Stand-in for the outside ML platform's naive Bayes query result: the results by label, most likely first.
package com.zlabs.ml.algo.classification.naivebayes;

import java.util.LinkedHashMap;

public class QueryResult {

    private LinkedHashMap<String, NBResult> predictionMap;

    public QueryResult(LinkedHashMap<String, NBResult> predictionMap) {
        this.predictionMap = predictionMap;
    }

    public LinkedHashMap<String, NBResult> getPredictionMap() {
        return predictionMap;
    }
}
