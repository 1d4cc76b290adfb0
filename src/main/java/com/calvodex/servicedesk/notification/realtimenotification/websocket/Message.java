package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A message pushed to a user's open pages: its content (text or JSON text), how long it stays up
 * (ms, 0 until closed), who it is from, the channel it goes on (request, GeneralNotifications ...),
 * its kind and the record it is about.
 */
public class Message {

    private final String content;
    private final long timeout;
    private final String sender;
    private final String channel;
    private final String type;
    private final String entityId;
    private final long createdTime = System.currentTimeMillis();

    public Message(String content, Long timeout, Object sender, String channel, String type, Object entityId) {
        this.content = content;
        this.timeout = timeout == null ? 0L : timeout;
        this.sender = sender == null ? null : sender.toString();
        this.channel = channel;
        this.type = type;
        this.entityId = entityId == null ? null : entityId.toString();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public String toString() {
        return new JSONObject().put("message", content).put("timeout", timeout).put("from", sender == null ? JSONObject.NULL : sender)
                .put("channel", channel).put("type", type).put("entity_id", entityId == null ? JSONObject.NULL : entityId).put("time", createdTime).toString();
    }
}
