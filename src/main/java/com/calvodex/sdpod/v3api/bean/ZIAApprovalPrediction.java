/*
 * Builds the JSON of an approval prediction through setters only. Linked records go through
 * setReference, which stores either JSON null or an object {"id": "<id as text>"}, while the
 * approval id is stored as a bare number.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An approval prediction made by Zia for an approval of a request, change, release or purchase.
 */
public class ZIAApprovalPrediction extends EntityBeanObject {

    private void setReference(String key, Long id) {
        // Example: setRequest(42L) stores {"id":"42"} under "request"; null stores JSON null, so
        // the key stays present.
        put(key, id == null ? JSONObject.NULL : new JSONObject().put("id", id.toString()));
    }

    public void setApprovalId(Long approvalId) {
        put("approval_id", approvalId == null ? JSONObject.NULL : approvalId);
    }

    public void setModule(String module) {
        put("module", module);
    }

    public void setRequest(Long requestId) {
        setReference("request", requestId);
    }

    public void setChange(Long changeId) {
        setReference("change", changeId);
    }

    public void setRelease(Long releaseId) {
        setReference("release", releaseId);
    }

    public void setPurchaseorder(Long purchaseOrderId) {
        setReference("purchaseorder", purchaseOrderId);
    }

    public void setPurchaserequest(Long purchaseRequestId) {
        setReference("purchaserequest", purchaseRequestId);
    }

    public void setMailContent(String content) {
        put("mail_content", content == null ? JSONObject.NULL : content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction == null ? JSONObject.NULL : prediction);
    }

    public void setActionDate(long actionDate) {
        // The primitive long is stored as a JSON number and cannot be null.
        put("action_date", actionDate);
    }
}
