package com.calvodex.sdpod.v3api.bean;

/**
 * The input and output of a Zia action: the request it is for and what was predicted.
 */
public class SDPAIEntity extends EntityBeanObject {

    public Long getTemplate() {
        return isNull("template") ? null : optLong("template");
    }

    public Long getWorkOrder() {
        return isNull("workorder") ? null : optLong("workorder");
    }

    public void setWorkOrder(Long workOrderId) {
        put("workorder", workOrderId == null ? org.json.JSONObject.NULL : (Object) workOrderId);
    }

    public void setActionName(String actionName) {
        put("action_name", actionName);
    }

    public void setSubject(String subject) {
        put("subject", subject == null ? org.json.JSONObject.NULL : subject);
    }

    public void setContent(String content) {
        put("content", content == null ? org.json.JSONObject.NULL : content);
    }

    public Long getCategory() {
        return isNull("category") ? null : optLong("category");
    }

    /**
     * What may be suggested for the request, e.g. {"canDoSuggestion": true}.
     */
    public org.json.JSONObject getZiaScope() {
        return optJSONObject("zia_scope");
    }
}
