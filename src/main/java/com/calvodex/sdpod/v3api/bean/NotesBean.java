/*
 * Typed accessors over a note's JSON keys. Setters write JSON null for a Java null, so the key
 * stays present with an explicit null instead of being dropped. Every setter goes through the
 * bean's put, so set keys are tracked when tracking is on.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A note of a request, change, release or other module.
 */
public class NotesBean extends EntityBeanObject {

    public JSONArray getAttachments() {
        // Anything other than an array, including a missing key or JSON null, reads as null.
        Object value = opt("attachments");
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public void setAttachments(JSONArray attachments) {
        put("attachments", attachments == null ? JSONObject.NULL : attachments);
    }

    public String getDescription() {
        // JSON null or a missing key gives null rather than the empty string optString would
        // return.
        return isNull("description") ? null : optString("description");
    }

    public void setDescription(String description) {
        put("description", description == null ? JSONObject.NULL : description);
    }

    public void setImages(JSONArray images) {
        put("images", images == null ? JSONObject.NULL : images);
    }

    /**
     * A note is public (shown to requesters) only when "show_to_requester" is true.
     */
    public boolean isPublic() {
        return optBoolean("show_to_requester", false);
    }

    public void setIsPublic(boolean isPublic) {
        put("show_to_requester", isPublic);
    }

    public void setAddedBy(Long userID) {
        // A user is written as a reference object with a string id: setAddedBy(42L) stores {"id":
        // "42"}.
        put("added_by", userID == null ? JSONObject.NULL : new JSONObject().put("id", userID.toString()));
    }

    public void setLastUpdatedBy(Long userID) {
        put("last_updated_by", userID == null ? JSONObject.NULL : new JSONObject().put("id", userID.toString()));
    }

    public void setMarkFirstResponse(Boolean markFirstResponse) {
        put("mark_first_response", markFirstResponse == null ? JSONObject.NULL : markFirstResponse);
    }

    public void setAddToLinkedRequests(Boolean addToLinkedRequests) {
        put("add_to_linked_requests", addToLinkedRequests == null ? JSONObject.NULL : addToLinkedRequests);
    }
}
