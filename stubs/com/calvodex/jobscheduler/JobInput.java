// Stand-in for the outside job scheduler's job input: the JSON a job is queued with.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {

    private JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input != null ? input : new JSONObject();
    }

    public JSONObject toJSONObject() {
        return input;
    }

    public String toString() {
        return input.toString();
    }
}
