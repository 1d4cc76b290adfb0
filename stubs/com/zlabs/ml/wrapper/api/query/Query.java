// Stand-in for the outside ML platform's query: asks a stored model about texts; "wvcsnlp" by nearest neighbours, "fasttext" by naive Bayes label probabilities.
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Model;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {

    private Algorithm algorithm;

    private Query(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Query getQuery(Algorithm algorithm) {
        return new Query(algorithm);
    }

    public QueryResponse query(QueryParameters queryParameters, Object algorithmParameters, Storage storage) throws MLException {
        Model model = storage.getModel(queryParameters.getModelKey().getModelId());
        JSONArray results = new JSONArray();
        for (String text : queryParameters.getTexts()) {
            if (algorithmParameters instanceof WVCSNLPParameters) {
                WVCSNLPParameters params = (WVCSNLPParameters) algorithmParameters;
                String label = model.nearestLabel(text, params.getNearestNeighbours(), params.getDistanceThreshold());
                results.put(new JSONObject().put("Result", label != null ? label : "UNKNOWN"));
            } else if (algorithmParameters instanceof FasttextParameters) {
                int topK = ((FasttextParameters) algorithmParameters).getTopK();
                JSONArray topResults = new JSONArray();
                for (Map.Entry<String, Double> label : model.classify(text).entrySet()) {
                    if (topResults.length() == topK) {
                        break;
                    }
                    topResults.put(new JSONObject().put("label", label.getKey()).put("probability", label.getValue()));
                }
                String prediction = topResults.length() > 0 ? topResults.getJSONObject(0).getString("label") : "NO-PREDITCION";
                results.put(new JSONObject().put("predictionValue", prediction).put("topResults", topResults));
            } else {
                throw new MLException("Parameters " + algorithmParameters + " do not fit " + algorithm);
            }
        }
        return new QueryResponse(results);
    }
}
