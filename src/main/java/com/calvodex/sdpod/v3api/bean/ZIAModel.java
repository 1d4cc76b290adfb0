/*
 * Reads the model id, or gives null when isNull reports the key as null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A trained Zia model.
 */
public class ZIAModel extends EntityBeanObject {

    public String getModelId() {
        return isNull("model_id") ? null : optString("model_id");
    }
}
