package com.calvodex.sdpod.v3api.message;

/**
 * Status of an entity operation, as written in response_status.
 */
public enum MessageType {
    SUCCESS(2000), FAILED(4000), WARNING(3000), INFO(2000);

    private int statusCode;

    MessageType(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return name().toLowerCase();
    }
}
