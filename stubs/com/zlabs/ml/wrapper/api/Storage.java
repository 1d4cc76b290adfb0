// Stand-in for the outside ML platform's model storage: models kept in memory by model id.
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.exception.MLException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum Storage {
    STRATUS;

    private Map<String, Model> models = new ConcurrentHashMap<String, Model>();

    public void putModel(String modelId, Model model) {
        models.put(modelId, model);
    }

    public Model getModel(String modelId) throws MLException {
        Model model = modelId != null ? models.get(modelId) : null;
        if (model == null) {
            throw new MLException("No model " + modelId + " in " + name());
        }
        return model;
    }

    public Iterable<Model> getModels() {
        return models.values();
    }
}
