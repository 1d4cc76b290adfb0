// Stand-in for the outside ML platform's query parameters: the model and the texts to query.
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;

import java.util.List;

public class QueryParameters {

    private ModelKey modelKey;
    private List<String> texts;

    public QueryParameters(ModelKey modelKey, SimpleTextData data) {
        this.modelKey = modelKey;
        this.texts = data.getTexts();
    }

    public QueryParameters(ModelKey modelKey, WVCSData data) {
        this.modelKey = modelKey;
        this.texts = data.getTexts();
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public List<String> getTexts() {
        return texts;
    }
}
