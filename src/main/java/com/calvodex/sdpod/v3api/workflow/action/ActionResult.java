package com.calvodex.sdpod.v3api.workflow.action;

import java.util.HashMap;

/**
 * The outcome of one workflow action: whether it failed, the JSON it returned (an external
 * action's result, a notification's recipients), a message, and details history reads.
 */
public class ActionResult {

    public boolean isActionFailed = false;

    public org.json.JSONObject actionResultJSON = null;

    public String actionResultMessage = null;

    public HashMap<String, Object> additionalInfo = new HashMap<>();

    public ActionResult() {
    }

    public ActionResult(boolean isActionFailed, String actionResultMessage) {
        this.isActionFailed = isActionFailed;
        this.actionResultMessage = actionResultMessage;
    }

    @Override
    public String toString() {
        return "ActionResult[failed=" + isActionFailed + ", message=" + actionResultMessage + ", result=" + actionResultJSON + ", info=" + additionalInfo.keySet() + "]";
    }
}
