package com.calvodex.servicedesk.sdpapi;

/**
 * A refused call of the older (v2) API: its message tells the caller why.
 */
public class SDPAPIException extends Exception {

    public SDPAPIException(String message) {
        super(message);
    }
}
