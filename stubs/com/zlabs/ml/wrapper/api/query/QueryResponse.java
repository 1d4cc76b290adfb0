// Stand-in for the outside ML platform's query response: one JSON result per text queried.
package com.zlabs.ml.wrapper.api.query;

import org.json.JSONArray;

public class QueryResponse {

    private JSONArray results;

    public QueryResponse(JSONArray results) {
        this.results = results;
    }

    public JSONArray toJSON() {
        return results;
    }
}
