package com.calvodex.sdpod.v3api.workflow.action;

/**
 * Whether a notification recipient goes in the To or the Cc list.
 */
public enum NotificationAddressType {
    TO,
    CC
}
