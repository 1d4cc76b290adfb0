/*
 * Maps each convenience operation on a request to its URL segment, the JSON key of its response
 * data, and the entity operations it accepts. getOperation resolves a URL segment to a constant,
 * optionally filtering by operation through isSupported.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Arrays;
import java.util.List;

/**
 * The convenience operations of a request, reached as /requests/{id}/{operation}: their URL name,
 * the key of their data in the response, and the HTTP operations they take.
 */
public enum WOConvenienceOperations {
    CLOSE("close", "request", EntityOperation.UPDATE),
    ASSIGN("assign", "request", EntityOperation.UPDATE),
    PICKUP("pickup", "request", EntityOperation.UPDATE),
    MOVE("move", "request", EntityOperation.UPDATE),
    MERGE_REQUESTS("merge_requests", "request", EntityOperation.UPDATE),
    TAG("tag", "request", EntityOperation.UPDATE),
    EXECUTE_TRANSITION("execute_transition", "request", EntityOperation.UPDATE),
    CANCEL("cancel", "request", EntityOperation.UPDATE),
    REQUEST_FOR_CANCEL("request_for_cancel", "request", EntityOperation.UPDATE),
    REVOKE_CANCEL_REQUESTED("revoke_cancel_requested", "request", EntityOperation.UPDATE),
    REOPEN("reopen", "request", EntityOperation.UPDATE),
    /**
     * LINK_REQUESTS is the only constant that accepts DELETE, and the only one declared with three
     * operations.
     */
    LINK_REQUESTS("link_requests", "link_requests", EntityOperation.ADD, EntityOperation.GET, EntityOperation.DELETE),
    RESOLUTIONS("resolutions", "resolution", EntityOperation.ADD, EntityOperation.GET),
    SUBMIT_FOR_APPROVAL("submit_for_approval", "request", EntityOperation.ADD),
    GET_APPROVAL_NOTIFICATION_CONTENT("get_approval_notification_content", "notification", EntityOperation.GET),
    NEWFORM("newform", "newform", EntityOperation.GET),
    QUESTION_ALLOWED_VALUES("question_allowed_values", "question_allowed_values", EntityOperation.GET),
    STATUS_MANDATORY_FIELDS("status_mandatory_fields", "status_mandatory_fields", EntityOperation.GET),
    GET_DESCRIPTION("get_description", "request", EntityOperation.GET),
    GET_TRANSITIONS("get_transitions", "transitions", EntityOperation.GET),
    GET_CONNECTED_STATUSES("get_connected_statuses", "statuses", EntityOperation.GET),
    GET_SLA_ESCALATIONS("get_sla_escalations", "sla_escalations", EntityOperation.GET),
    ASSOCIATE_CHECKLISTS("associate_checklists", "checklists", EntityOperation.ADD);

    private String urlString;
    private String jsonKeyString;
    private List<EntityOperation> operations;

    WOConvenienceOperations(String urlString, String jsonKeyString, EntityOperation... operations) {
        this.urlString = urlString;
        this.jsonKeyString = jsonKeyString;
        // Arrays.asList wraps the varargs array in a fixed-size list, so each constant's supported
        // set is fixed once the enum is loaded.
        this.operations = Arrays.asList(operations);
    }

    public String getURLString() {
        return urlString;
    }

    public String getJSONKeyString() {
        return jsonKeyString;
    }

    /**
     * The check uses List.contains, so it passes only for an operation named in the constant's
     * declaration.
     */
    public boolean isSupported(EntityOperation operation) {
        return operations.contains(operation);
    }

    /** The operation of the URL name, when it takes the HTTP operation; null otherwise. */
    public static WOConvenienceOperations getOperation(String name, String param, EntityOperation operation) {
        // A null name returns null straight away, without scanning the constants.
        if (name == null) {
            return null;
        }
        // The constants are scanned in declaration order and the first match is returned. Since
        // every urlString is distinct, at most one constant can match.
        for (WOConvenienceOperations op : values()) {
            // The name is matched ignoring case, and a null operation skips the support check. For
            // example, "Resolutions" with DELETE returns null, because RESOLUTIONS accepts only
            // ADD and GET, while "Resolutions" with null returns RESOLUTIONS.
            if (op.urlString.equalsIgnoreCase(name) && (operation == null || op.isSupported(operation))) {
                return op;
            }
        }
        return null;
    }
}
