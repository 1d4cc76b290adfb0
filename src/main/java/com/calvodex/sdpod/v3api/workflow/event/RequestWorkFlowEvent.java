/*
 * Lists the workflow events a request can raise, each tied to the entity operation it arises from;
 * trash moves and restores also carry a convenience operation name, which the other constants
 * leave null.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

public enum RequestWorkFlowEvent implements WorkFlowEvent {
    CREATED(EntityOperation.ADD),
    EDITED(EntityOperation.UPDATE),
    DELETED(EntityOperation.DELETE),
    MOVED_TO_TRASH(EntityOperation.DELETE, "move_to_trash"),
    REPLY_RECEIVED(EntityOperation.ADD),
    APPROVAL_APPROVED(EntityOperation.UPDATE),
    APPROVAL_REJECTED(EntityOperation.UPDATE),

    RESTORE_FROM_TRASH(EntityOperation.UPDATE, "restore_from_trash");

    private EntityOperation entityOperation = null;
    private String convenienceOperationName = null;

    RequestWorkFlowEvent(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    RequestWorkFlowEvent(EntityOperation entityOperation, String convenienceOperationName) {
        this.entityOperation = entityOperation;
        this.convenienceOperationName = convenienceOperationName;
    }

    /**
     * Upper-cases the input, so "created" maps to CREATED; a name with no matching constant throws
     * IllegalArgumentException.
     */
    public static WorkFlowEvent getValueForString(String value) {
        return RequestWorkFlowEvent.valueOf(value.toUpperCase());
    }

    @Override
    public Stack<String> getModuleInfoForEvent() {
        // Builds a new stack on each call holding "request" as its only element.
        Stack<String> stack = new Stack<String>() {{
            push("request");
        }};
        return stack;
    }

    public String getWorkFlowEventAsString() {
        return this.toString();
    }

    public EntityOperation getEntityOperation() {
        return entityOperation;
    }

    public String getConvenienceOperationName() {
        return convenienceOperationName;
    }
}
