/*
 * Stores the template and work order ids as bare numbers, not nested id objects; null stores JSON
 * null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A template Zia suggested for a request.
 */
public class ZIAWOSuggestion extends EntityBeanObject {

    public void setTemplate(Long templateId) {
        put("template", templateId == null ? org.json.JSONObject.NULL : (Object) templateId);
    }

    public void setWorkorder(Long workOrderId) {
        put("workorder", workOrderId == null ? org.json.JSONObject.NULL : (Object) workOrderId);
    }
}
