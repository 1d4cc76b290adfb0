// Stand-in for the outside ML platform's word-vector clustering input: the JSON with the method and the queryList (a JSON array as text).
package com.zlabs.ml.algo.clustering.WVCS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSData {

    private JSONObject data;

    public WVCSData(JSONObject data) {
        this.data = data;
    }

    public List<String> getTexts() {
        List<String> texts = new ArrayList<String>();
        JSONArray queryList = new JSONArray(data.optString("queryList", "[]"));
        for (int i = 0; i < queryList.length(); i++) {
            texts.add(queryList.optString(i));
        }
        return texts;
    }
}
