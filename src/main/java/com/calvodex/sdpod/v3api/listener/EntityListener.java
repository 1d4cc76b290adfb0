package com.calvodex.sdpod.v3api.listener;

/**
 * Called by the entity's handler around the write of an add, edit or delete.
 */
public interface EntityListener {

    default void beforeDBEvent(EntityEvent event) throws Exception {
    }

    default void afterDBEvent(EntityEvent event) throws Exception {
    }

    /** Whether a delete that failed still sends its notifications; not by default. */
    default boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
