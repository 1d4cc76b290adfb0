/*
 * Holds what is recorded for one Zia suggestion on a request: the request, its requester,
 * technician and category, the suggested template, the prediction JSON, and three lists of
 * discarded and applied suggestions.
 */
package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What Zia suggested for a request, to record: the request and its people, the prediction (action
 * to {"id"}), and the suggestions users discarded or applied.
 */
public class ZIASuggestion {

    private final Long workOrderId;
    private final Long requesterId;
    private final Long technicianId;
    private final Long categoryId;
    private final Long templateId;
    /**
     * The object passed in is kept as is, so later changes to it by the caller show here too.
     */
    private final JSONObject prediction;
    /**
     * The three lists start empty and their getters hand out these same arrays, so callers fill
     * them in place.
     */
    private final JSONArray userDiscardList = new JSONArray();
    private final JSONArray userAppliedList = new JSONArray();
    private final JSONArray ziaAppliedList = new JSONArray();

    public ZIASuggestion(Long workOrderId, Long requesterId, Long technicianId, Long categoryId, Long templateId, JSONObject prediction) {
        this.workOrderId = workOrderId;
        this.requesterId = requesterId;
        this.technicianId = technicianId;
        this.categoryId = categoryId;
        this.templateId = templateId;
        this.prediction = prediction;
    }

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public Long getTechnicianId() {
        return technicianId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public JSONObject getPrediction() {
        return prediction;
    }

    public JSONArray getUserDiscardList() {
        return userDiscardList;
    }

    public JSONArray getUserAppliedList() {
        return userAppliedList;
    }

    public JSONArray getZiaAppliedList() {
        return ziaAppliedList;
    }
}
