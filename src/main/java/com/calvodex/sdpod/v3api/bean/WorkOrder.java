/*
 * Wraps a request's JSON so callers read and write it through typed accessors. Every getter goes
 * through getValue, which turns a missing key or a JSON null into Java null, and then through a
 * typed converter. References read the nested "id" through getReferEntityID. Times and numbers
 * accept either a plain value or an object with a "value" key, and flags parse text. Setters store
 * JSON null for Java null, so a cleared field stays in the JSON. Nested sections (resolution,
 * closure info, UDF fields, service SLA) are changed in place on the stored objects, and each
 * section is created on its first write.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request fields are JSON values. References are nested objects with an "id", times are objects
 * whose "value" holds the milliseconds.
 */
public class WorkOrder extends EntityBeanObject {

    /**
     * Shared by all instances and used only in setReferEntityID, to record a failure while
     * building a reference.
     */
    private static Logger logger = Logger.getLogger(WorkOrder.class.getName());

    /**
     * A missing key and a JSON null both give null.
     */
    private Object getValue(String attributeName) {
        Object value = opt(attributeName);
        // Both checks are needed: opt gives Java null for a missing key but JSONObject.NULL for a
        // key holding null, and every typed reader below relies on seeing plain Java null in
        // either case.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Java null becomes JSONObject.NULL, so the key stays in the JSON with an explicit null, which
     * getValue reads back as null.
     */
    public void setValue(String attributeName, Object value) {
        put(attributeName, value == null ? JSONObject.NULL : value);
    }

    private String getStringValue(String attributeName) {
        Object value = getValue(attributeName);
        // Any non-null value is turned into text with toString, so the number 42 reads as "42" and
        // a nested object reads as its JSON text.
        return value != null ? value.toString() : null;
    }

    private Long getLongValue(String attributeName) {
        Object value = getValue(attributeName);
        // Accepts two shapes: a plain number or numeric string, and a time object like {"value":
        // "1500"}, whose "value" is unwrapped first.
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        // An empty string counts as no value. Any other text must parse as a long, so "12.5" or
        // "abc" makes Long.valueOf throw NumberFormatException. Example: {"value":"1500"} gives
        // 1500, 42 gives 42, and {"value":""} gives null.
        if (value == null || JSONObject.NULL.equals(value) || value.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.toString());
    }

    private Double getDoubleValue(String attributeName) {
        Object value = getValue(attributeName);
        // Uses the same unwrapping as getLongValue, so a cost given as 12.5, "12.5" or {"value":
        // "12.5"} reads as 12.5 each time; text that is not a number throws NumberFormatException.
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        if (value == null || JSONObject.NULL.equals(value) || value.toString().isEmpty()) {
            return null;
        }
        return Double.valueOf(value.toString());
    }

    /**
     * Absent flags read as false.
     */
    private boolean getBooleanValue(String attributeName) {
        Object value = getValue(attributeName);
        // Boolean.parseBoolean ignores case and gives false for anything but "true", so "TRUE"
        // reads as true while "yes" or 1 reads as false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private Boolean getBooleanObject(String attributeName) {
        // Unlike getBooleanValue, this keeps the absent case apart: null when the key is missing
        // or JSON null, otherwise true only for text equal to "true" in any case.
        Object value = getValue(attributeName);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    private JSONArray getArrayValue(String attributeName) {
        Object value = getValue(attributeName);
        // A value of another type, such as a single object where an array was expected, reads as
        // null instead of failing.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private JSONObject getObjectValue(String attributeName) {
        Object value = getValue(attributeName);
        // The setters below that edit nested sections store a new object only when none is found,
        // and otherwise write into the object returned here, so they rely on it being the stored
        // object.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Times are stored as {"value": millis}; null stores an explicit JSON null.
     */
    private void setTimeValue(String attributeName, Long time) {
        if (time == null) {
            put(attributeName, JSONObject.NULL);
        } else {
            // The millis are stored as text inside a "value" object, so 1500 becomes
            // {"value":"1500"}. getLongValue unwraps and parses this same shape, so a time that
            // was set reads back as the same Long.
            put(attributeName, new JSONObject().put("value", time.toString()));
        }
    }

    /**
     * Reads the nested object's "id"; an id of 0 reads as no reference.
     */
    public Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        // An absent object, an absent id and a JSON null id all give null before any number is
        // read.
        if (beanObject == null || !beanObject.has("id") || beanObject.isNull("id")) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        if (Long.valueOf(0L).equals(returnLong)) {
            returnLong = null;
        }
        return returnLong;
    }

    /**
     * A null id stores JSONObject.NULL. If building the reference fails, the error is logged and
     * the old value stays.
     */
    public void setReferEntityID(String attributeName, String entity, Long id) {
        // Clearing stores JSON null and does not remove the key, so the key stays present and
        // holds null.
        if (id == null) {
            put(attributeName, JSONObject.NULL);
        } else {
            try {
                // The entity argument names the referenced entity type, which can differ from the
                // key: requester, created_by and submitted_by all point at "user", and the
                // template points at "request_template". The built object replaces any earlier
                // value whole.
                put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                // Only the exception message is logged, without the key or the stack trace, and
                // the method returns normally either way.
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    public Long getWorkOrderID() {
        // The id is read through getLongValue, so a plain number and a numeric string both work;
        // references, by contrast, read a nested "id".
        return getLongValue("id");
    }

    public void setWorkOrderID(Long workOrderID) {
        setValue("id", workOrderID);
    }

    public String getSubject() {
        return getStringValue("subject");
    }

    public void setSubject(String subject) {
        setValue("subject", subject);
    }

    public String getDescription() {
        return getStringValue("description");
    }

    public void setDescription(String description) {
        setValue("description", description);
    }

    public void setShortDescription(String shortDescription) {
        setValue("short_description", shortDescription);
    }

    public void setDescriptionImages(JSONArray images) {
        setValue("description_images", images);
    }

    public String getImpactDetails() {
        return getStringValue("impact_details");
    }

    public void setImpactDetails(String impactDetails) {
        setValue("impact_details", impactDetails);
    }

    public Long getTemplateID() {
        return getReferEntityID("template");
    }

    public void setTemplateID(Long templateID) {
        setReferEntityID("template", "request_template", templateID);
    }

    public Long getSiteID() {
        return getReferEntityID("site");
    }

    public void setSiteID(Long siteID) {
        setReferEntityID("site", "site", siteID);
    }

    public Long getRequesterID() {
        return getReferEntityID("requester");
    }

    public void setRequesterID(Long requesterID) {
        setReferEntityID("requester", "user", requesterID);
    }

    public Long getTechnicianID() {
        return getReferEntityID("technician");
    }

    public void setTechnicianID(Long technicianID) {
        setReferEntityID("technician", "technician", technicianID);
    }

    public Long getGroupID() {
        return getReferEntityID("group");
    }

    public void setGroupID(Long groupID) {
        setReferEntityID("group", "group", groupID);
    }

    public Long getStatusID() {
        return getReferEntityID("status");
    }

    public void setStatusID(Long statusID) {
        setReferEntityID("status", "status", statusID);
    }

    public Long getCategoryID() {
        return getReferEntityID("category");
    }

    public void setCategoryID(Long categoryID) {
        setReferEntityID("category", "category", categoryID);
    }

    public Long getSubCategoryID() {
        return getReferEntityID("subcategory");
    }

    public void setSubCategoryID(Long subCategoryID) {
        setReferEntityID("subcategory", "subcategory", subCategoryID);
    }

    public Long getItemID() {
        return getReferEntityID("item");
    }

    public void setItemID(Long itemID) {
        setReferEntityID("item", "item", itemID);
    }

    public Long getPriorityID() {
        return getReferEntityID("priority");
    }

    public void setPriorityID(Long priorityID) {
        setReferEntityID("priority", "priority", priorityID);
    }

    public Long getUrgencyID() {
        return getReferEntityID("urgency");
    }

    public Long getImpactID() {
        return getReferEntityID("impact");
    }

    public void setLevelID(Long levelID) {
        setReferEntityID("level", "level", levelID);
    }

    public Long getModeID() {
        return getReferEntityID("mode");
    }

    public void setModeID(Long modeID) {
        setReferEntityID("mode", "mode", modeID);
    }

    public Long getSLAId() {
        return getReferEntityID("sla");
    }

    public Long getServiceCategoryID() {
        return getReferEntityID("service_category");
    }

    public void setServiceCategoryID(Long serviceCategoryID) {
        setReferEntityID("service_category", "service_category", serviceCategoryID);
    }

    public Long getOBOUserId() {
        return getReferEntityID("on_behalf_of");
    }

    public Long getEditorID() {
        return getReferEntityID("editor");
    }

    public void setCreatedByID(Long createdByID) {
        setReferEntityID("created_by", "user", createdByID);
    }

    public EntityBeanObject getSubmittedBy() {
        // Returns the whole nested object, not just its id.
        return getEntityBeanObject("submitted_by");
    }

    public void setSubmittedByID(Long submittedByID) {
        setReferEntityID("submitted_by", "user", submittedByID);
    }

    public Long getLinkedRequestID() {
        return getReferEntityID("linked_request");
    }

    public Boolean getAddToLinkedRequest() {
        // Null when the flag is absent, so callers can tell "not given" apart from false.
        return getBooleanObject("add_to_linked_request");
    }

    public Long getCurrentTransitionID() {
        EntityBeanObject lifeCycle = getEntityBeanObject("current_transition");
        // Unlike getReferEntityID, this returns an id of 0 as 0 and does not turn it into null.
        return lifeCycle == null || lifeCycle.isNull("id") ? null : lifeCycle.optLong("id");
    }

    /**
     * The SLA of a service request, held in "service_sla".
     */
    public ServiceSLA getServiceSLA() {
        JSONObject serviceSLA = getObjectValue("service_sla");
        // The wrapper keeps a reference to the stored service_sla object and does not copy it.
        return serviceSLA == null ? null : new ServiceSLA(serviceSLA);
    }

    public void setServiceSLAId(Long slaID) {
        // Replaces the whole service_sla value with a new reference object. Anything else held
        // there, such as the update_comments read by getServiceSlaUpdateComments, is kept only if
        // the built object carries it.
        setReferEntityID("service_sla", "service_template_sla_association", slaID);
    }

    public String getServiceSlaUpdateComments() {
        JSONObject serviceSLA = getObjectValue("service_sla");
        // Reads from the same service_sla object as getServiceSLA; gives null when the section or
        // the comment is absent.
        return serviceSLA == null || serviceSLA.isNull("update_comments") ? null : serviceSLA.optString("update_comments");
    }

    public boolean getIsServiceRequest() {
        return getBooleanValue("is_service_request");
    }

    public void setIsServiceRequest(boolean isServiceRequest) {
        // Stored as a JSON boolean; getIsServiceRequest would also accept the text "true".
        put("is_service_request", isServiceRequest);
    }

    public void setDepartmentID(Long departmentID) {
        setReferEntityID("department", "department", departmentID);
    }

    public boolean getIsTrashed() {
        return getBooleanValue("is_trashed");
    }

    public void setIsTrashed(boolean isTrashed) {
        put("is_trashed", isTrashed);
    }

    public boolean getIsFCR() {
        return getBooleanValue("is_fcr");
    }

    public boolean getIsRead() {
        return getBooleanValue("is_read");
    }

    public boolean getIsCancelRequested() {
        return getBooleanValue("cancel_requested");
    }

    public void setIsCancelRequestedIsPending(boolean isPending) {
        put("cancel_requested_is_pending", isPending);
    }

    public boolean getHasNotes() {
        return getBooleanValue("has_notes");
    }

    public void setHasNotes(boolean hasNotes) {
        put("has_notes", hasNotes);
    }

    public boolean getHasAttachments() {
        return getBooleanValue("has_attachments");
    }

    public boolean getHasResolutionAttachments() {
        return getBooleanValue("has_resolution_attachments");
    }

    public boolean getHasLinkedRequests() {
        return getBooleanValue("has_linked_requests");
    }

    public boolean getHasDependency() {
        return getBooleanValue("has_dependency");
    }

    public void setHasConversation(boolean hasConversation) {
        put("has_conversation", hasConversation);
    }

    public Boolean getIsActiveRequest() {
        return getBooleanObject("is_active_request");
    }

    public void setIsUnknownRequest(boolean isUnknown) {
        put("is_unknown_request", isUnknown);
    }

    public void setIsEditingCompleted(Boolean isEditingCompleted) {
        // Takes a Boolean so the flag can be cleared: null stores JSON null.
        setValue("is_editing_completed", isEditingCompleted);
    }

    public void setIsCurrentOLAViolated(Boolean isViolated) {
        setValue("is_current_ola_violated", isViolated);
    }

    public void setRequester_Ack_Resolution(boolean ack) {
        // getClosureInfo returns the stored object, so setting the flag on it changes the work
        // order. A new section is created only when closure_info is absent, JSON null or not an
        // object, and a non-object value is replaced.
        JSONObject closureInfo = getClosureInfo();
        if (closureInfo == null) {
            closureInfo = new JSONObject();
            put("closure_info", closureInfo);
        }
        closureInfo.put("requester_ack_resolution", ack);
    }

    public JSONObject getClosureInfo() {
        return getObjectValue("closure_info");
    }

    /**
     * Editing status of a service request, 0 when not set.
     */
    public Integer getEditingStatus() {
        Object value = getValue("editing_status");
        // Any other stored value must be whole-number text: "2" gives 2, while 2.5 or "draft"
        // makes Integer.valueOf throw NumberFormatException.
        return value == null ? 0 : Integer.valueOf(value.toString());
    }

    public void setEditingStatus(int editingStatus) {
        // Stored as a JSON number; getEditingStatus reads it back through its text form.
        put("editing_status", editingStatus);
    }

    /**
     * The id of the request's approval status. A request without approvals (approval_status absent
     * or null) answers 0, which no approval status has, so callers may compare without a null check.
     */
    public Long getApprovalStatus() {
        // Goes through getReferEntityID, so a stored id of 0 also comes out as 0 here.
        Long statusId = getReferEntityID("approval_status");
        return statusId == null ? Long.valueOf(0L) : statusId;
    }

    public String getNotificationStatus() {
        return getStringValue("notification_status");
    }

    public String getStatusChangeComments() {
        return getStringValue("status_change_comments");
    }

    public void setStatusChangeComments(String comments) {
        setValue("status_change_comments", comments);
    }

    public String getUpdateReason() {
        return getStringValue("update_reason");
    }

    public void setUpdateReason(String updateReason) {
        setValue("update_reason", updateReason);
    }

    public String getCallBackURL() {
        return getStringValue("callback_url");
    }

    public void setCallBackURL(String callBackURL) {
        setValue("callback_url", callBackURL);
    }

    public JSONObject getNoteComments() {
        return getObjectValue("note_comments");
    }

    public JSONObject getStatusColor() {
        return getObjectValue("status_color");
    }

    public void setStatusColor(JSONObject color) {
        setValue("status_color", color);
    }

    public JSONObject getPriorityColor() {
        return getObjectValue("priority_color");
    }

    public void setPriorityColor(JSONObject color) {
        setValue("priority_color", color);
    }

    /**
     * The resolution's content text.
     */
    public String getResolution() {
        JSONObject resolution = getObjectValue("resolution");
        if (resolution == null || resolution.isNull("content")) {
            return null;
        }
        // optString gives the text form of content that is not a string, and an empty string is
        // returned as it is; only missing or null content gives null.
        return resolution.optString("content");
    }

    /**
     * Shared by the three resolution setters, so content, attachments and images all land in one
     * resolution object. When there is none, an empty object is created and stored, which also
     * replaces a value that is not an object.
     */
    private JSONObject getOrCreateResolution() {
        JSONObject resolution = getObjectValue("resolution");
        if (resolution == null) {
            resolution = new JSONObject();
            put("resolution", resolution);
        }
        return resolution;
    }

    public void setResolutionContent(String content) {
        // Clearing stores JSON null inside resolution instead of removing the key, so
        // getResolution then returns null.
        getOrCreateResolution().put("content", content == null ? JSONObject.NULL : content);
    }

    public JSONArray getResolutionAttachments() {
        JSONObject resolution = getObjectValue("resolution");
        // optJSONArray gives null both when attachments are absent and when they hold something
        // other than an array, such as the JSON null stored by setResolutionAttachments(null).
        return resolution == null ? null : resolution.optJSONArray("attachments");
    }

    public void setResolutionAttachments(JSONArray attachments) {
        getOrCreateResolution().put("attachments", attachments == null ? JSONObject.NULL : attachments);
    }

    public JSONArray getResolutionImages() {
        JSONObject resolution = getObjectValue("resolution");
        return resolution == null ? null : resolution.optJSONArray("resolution_images");
    }

    public void setResolutionImages(JSONArray images) {
        getOrCreateResolution().put("resolution_images", images == null ? JSONObject.NULL : images);
    }

    public JSONArray getAttachments() {
        return getArrayValue("attachments");
    }

    public void setAttachments(JSONArray attachments) {
        setValue("attachments", attachments);
    }

    public JSONArray getAssets() {
        return getArrayValue("assets");
    }

    public void setAssets(JSONArray assets) {
        setValue("assets", assets);
    }

    public JSONArray getSpaces() {
        return getArrayValue("spaces");
    }

    public JSONObject getPrimaryAsset() {
        return getObjectValue("primary_asset");
    }

    public void setPrimaryAsset(JSONObject asset) {
        setValue("primary_asset", asset);
    }

    public JSONArray getEmailIdsToNotify() {
        return getArrayValue("email_ids_to_notify");
    }

    public void setEmailIdsToNotify(JSONArray emailIds) {
        setValue("email_ids_to_notify", emailIds);
    }

    public JSONArray getEmailTO() {
        return getArrayValue("email_to");
    }

    public void setEmailTO(JSONArray emailTo) {
        setValue("email_to", emailTo);
    }

    public JSONArray getEmailCC() {
        return getArrayValue("email_cc");
    }

    public void setEmailCC(JSONArray emailCc) {
        setValue("email_cc", emailCc);
    }

    public void setRequestTemplateTaskIds(JSONArray taskIds) {
        setValue("request_template_task_ids", taskIds);
    }

    public Double getServiceCost() {
        return getDoubleValue("service_cost");
    }

    public void setServiceCost(Double serviceCost) {
        setValue("service_cost", serviceCost);
    }

    public Double getTotalCost() {
        return getDoubleValue("total_cost");
    }

    public Long getCreatedTime() {
        return getLongValue("created_time");
    }

    public void setCreatedTime(Long time) {
        setTimeValue("created_time", time);
    }

    public Long getDueByTime() {
        // Reads the "value" of the time object; a due time stored as a bare number works too.
        return getLongValue("due_by_time");
    }

    public void setDueByTime(Long time) {
        setTimeValue("due_by_time", time);
    }

    public Long getFRDueByTime() {
        return getLongValue("first_response_due_by_time");
    }

    public void setFRDueByTime(Long time) {
        setTimeValue("first_response_due_by_time", time);
    }

    public Long getOLADueTime() {
        return getLongValue("ola_due_by_time");
    }

    public Long getRespondedTime() {
        return getLongValue("responded_time");
    }

    public void setRespondedTime(Long time) {
        setTimeValue("responded_time", time);
    }

    public Long getResolvedTime() {
        return getLongValue("resolved_time");
    }

    public void setResolvedTime(Long time) {
        setTimeValue("resolved_time", time);
    }

    public Long getCompletedTime() {
        return getLongValue("completed_time");
    }

    public void setCompletedTime(Long time) {
        setTimeValue("completed_time", time);
    }

    public void setAssignedTime(long time) {
        // The primitive long is boxed, so this setter can never store a null assigned time.
        setTimeValue("assigned_time", time);
    }

    public void setDeletedBy(JSONObject deletedBy) {
        setValue("deleted_by", deletedBy);
    }

    public void setDeletedOn(JSONObject deletedOn) {
        setValue("deleted_on", deletedOn);
    }

    public Long getTimeSpentOnReq() {
        return getLongValue("time_elapsed");
    }

    public void setTimeSpentOnReq(Long time) {
        setTimeValue("time_elapsed", time);
    }

    public Long getResponseTimeElapsed() {
        return getLongValue("response_time_elapsed");
    }

    public void setResponseTimeElapsed(Long time) {
        setTimeValue("response_time_elapsed", time);
    }

    public Long getTotalUnassignedTime() {
        return getLongValue("unassigned_time");
    }

    public Long getAgeAfterViolation() {
        return getLongValue("age_after_violation");
    }

    public Long getAgeAfterSLAResponseViolation() {
        return getLongValue("age_after_response_violation");
    }

    public Long getOnHoldTime() {
        return getLongValue("onhold_time");
    }

    public void setOnHoldTime(Long time) {
        setTimeValue("onhold_time", time);
    }

    public JSONObject getUDFFieldSection() {
        return getObjectValue("udf_fields");
    }

    public Object getUDFFieldValue(String udfName) {
        JSONObject udfFields = getUDFFieldSection();
        // isNull is true both for a missing name and for a stored JSON null, so both give null;
        // any other value, including a nested object or array, is returned as stored.
        if (udfFields == null || udfFields.isNull(udfName)) {
            return null;
        }
        return udfFields.opt(udfName);
    }

    public void setUDFFieldValue(String udfName, Object value) {
        JSONObject udfFields = getUDFFieldSection();
        // The udf_fields section is created and stored on the first write. A null value is stored
        // as JSON null, so the field is kept as cleared and not dropped.
        if (udfFields == null) {
            udfFields = new JSONObject();
            put("udf_fields", udfFields);
        }
        udfFields.put(udfName, value == null ? JSONObject.NULL : value);
    }

    /**
     * The service SLA held in "service_sla": its "sla" reference.
     */
    public static class ServiceSLA {
        /**
         * The service_sla object the wrapper was built from, shared with the work order.
         */
        private JSONObject serviceSLA;

        ServiceSLA(JSONObject serviceSLA) {
            this.serviceSLA = serviceSLA;
        }

        public SLABean getSLA() {
            // optJSONObject gives null for a missing sla or for one that is not an object.
            JSONObject sla = serviceSLA.optJSONObject("sla");
            if (sla == null) {
                return null;
            }
            // An sla that is already an SLABean is returned as it is. Otherwise a new SLABean is
            // filled from the plain object with merge.
            SLABean slaBean = sla instanceof SLABean ? (SLABean) sla : new SLABean();
            if (slaBean != sla) {
                slaBean.merge(sla);
            }
            return slaBean;
        }

        @Override
        public String toString() {
            // Gives the JSON text of the wrapped service_sla object.
            return serviceSLA.toString();
        }
    }
}
