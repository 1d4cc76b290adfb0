// Stand-in for the outside ML platform's model key: the algorithm and the id of a stored model.
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

public class ModelKey {

    private Algorithm algorithm;
    private String space;
    private String modelId;

    public ModelKey(Algorithm algorithm, String space, String modelId) {
        this.algorithm = algorithm;
        this.space = space;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getModelId() {
        return modelId;
    }
}
