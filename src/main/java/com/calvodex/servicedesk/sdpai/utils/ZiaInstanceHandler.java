package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import org.json.JSONObject;

/**
 * One Zia action's model: trained on its dataset, asked for predictions.
 */
public interface ZiaInstanceHandler {

    /** Trains a model; its id, or null when no model came of it. */
    String trainData(TrainingParameter trParams) throws Exception;

    JSONObject queryData(QueryParameter queryParameter) throws Exception;
}
