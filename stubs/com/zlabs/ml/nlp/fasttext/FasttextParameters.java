// Stand-in for the outside ML platform's text classifier parameters (topK: how many labels to give).
package com.zlabs.ml.nlp.fasttext;

import org.json.JSONObject;

public class FasttextParameters {

    private int topK;

    public FasttextParameters(JSONObject params) {
        this.topK = Integer.parseInt(params.optString("topK", "1"));
    }

    public int getTopK() {
        return topK;
    }
}
