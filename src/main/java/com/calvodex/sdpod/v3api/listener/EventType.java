/*
 * Entity event kinds; getEventType matches an EntityOperation by name and throws
 * IllegalArgumentException when nothing matches.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;

public enum EventType {
    ADD, UPDATE, DELETE, GET;

    public static EventType getEventType(EntityOperation operation) {
        return EventType.valueOf(operation.name());
    }
}
