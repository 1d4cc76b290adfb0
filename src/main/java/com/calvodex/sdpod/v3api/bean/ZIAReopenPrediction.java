/*
 * Builds the JSON of a reopen prediction through setters. The request and the performing user are
 * stored as objects {"id": "<id as text>"}, the user under the key "sender". Java null stores JSON
 * null, and the action date is a plain number.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A reopen prediction made by Zia for a reply to a closed request.
 */
public class ZIAReopenPrediction extends EntityBeanObject {

    public void setRequest(Long requestId) {
        put("request", requestId == null ? JSONObject.NULL : new JSONObject().put("id", requestId.toString()));
    }

    public void setMailContent(String content) {
        put("mail_content", content == null ? JSONObject.NULL : content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction == null ? JSONObject.NULL : prediction);
    }

    public void setActionDate(long actionDate) {
        put("action_date", actionDate);
    }

    public void setPerformedBy(Long userId) {
        put("sender", userId == null ? JSONObject.NULL : new JSONObject().put("id", userId.toString()));
    }
}
