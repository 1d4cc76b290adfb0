/*
 * Collects the Message objects of one entity operation, plus an optional entity id, and builds the
 * response_status JSON from them. Localized keys and exceptions are turned into messages. A single
 * FAILED message makes the whole status failed with code 4000; otherwise it is success with 2000.
 * Plain success messages that carry no text are left out of the response unless getMessagesJSON is
 * asked to include them.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one entity operation; the worst message type is the final status.
 */
public class EntityMessages {

    private static Logger logger = Logger.getLogger(EntityMessages.class.getName());

    /**
     * Kept in the order added, and the JSON arrays list them in that order.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Written as "id" in the response status only when non-null.
     */
    private Long entityId;

    public EntityMessages() {
    }

    public EntityMessages(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns the list itself, not a copy, so callers who change it change what the response
     * shows.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public void addMessageObj(Message msg) {
        messages.add(msg);
    }

    public void addSuccessMessage() {
        // Has no text, so getResponseStatus skips it.
        messages.add(new Message(MessageType.SUCCESS, null));
    }

    public void addLocalizedSuccessMessage(String key) {
        addLocalizedMesasge(MessageType.SUCCESS, key);
    }

    public void addLocalizedMesasge(MessageType type, String key) {
        addLocalizedMesasge(type, key, null);
    }

    public void addLocalizedMesasge(MessageType type, String key, Object[] args) {
        String text = args == null ? SDPAPIUtil.getI18NString(key) : SDPAPIUtil.getI18NString(key, args);
        // A FAILED message always gets 4000 whatever its type's own code; any other type uses its
        // type's status code.
        messages.add(new Message(type, type == MessageType.FAILED ? 4000 : type.getStatusCode(), null, text, null));
    }

    /**
     * Adds a failed message for the exception: the code and fields of an SDPAPIException, or 4004
     * (internal error) for any other.
     */
    public void addFailure(Exception e) {
        if (e instanceof SDPAPIException) {
            SDPAPIException ex = (SDPAPIException) e;
            String text = null;
            // With a message key, the text is localized with the exception's arguments if there
            // are any; without a key, the default text for the error code is used, and that may be
            // null.
            if (ex.getMessageKey() != null) {
                Object[] args = ex.getMessageArgs();
                text = args == null ? SDPAPIUtil.getI18NString(ex.getMessageKey()) : SDPAPIUtil.getI18NString(ex.getMessageKey(), args);
            } else {
                text = Message.getDefaultMessage(ex.getErrorCode());
            }
            messages.add(new Message(MessageType.FAILED, ex.getErrorCode(), ex.getFields(), text, ex.getDetails()));
        } else {
            // A non-API exception is logged with its stack trace, and the response gets only the
            // generic 4004 text.
            logger.log(Level.SEVERE, "Exception in API operation", e);
            messages.add(new Message(MessageType.FAILED, 4004, null, Message.getDefaultMessage(4004), null));
        }
    }

    /** The response_status of these messages, as the operation's response writes it. */
    public JSONObject getMessagesJSON(com.calvodex.sdpod.v3api.EntityOperation operation, boolean includeSuccess) {
        JSONObject status = getResponseStatus();
        // The full list, plain successes included, is written only when the status has no messages
        // yet. For example, a lone SUCCESS with null text gives one message with type "success";
        // if any message has text, plain successes stay omitted.
        if (includeSuccess && !status.has("messages")) {
            JSONArray msgs = new JSONArray();
            for (Message msg : messages) {
                msgs.put(msg.getMessageJSON());
            }
            status.put("messages", msgs);
        }
        return status;
    }

    public MessageType getFinalStatus() {
        MessageType status = MessageType.SUCCESS;
        for (Message msg : messages) {
            // Returns at the first FAILED message; every other type leaves the result at SUCCESS.
            if (msg.getType() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return status;
    }

    /**
     * The response_status object: overall status code and status, and the messages that say more
     * than a plain success.
     */
    public JSONObject getResponseStatus() {
        JSONObject status = new JSONObject();
        try {
            MessageType finalStatus = getFinalStatus();
            status.put("status_code", finalStatus == MessageType.FAILED ? 4000 : 2000);
            status.put("status", finalStatus == MessageType.FAILED ? "failed" : "success");
            JSONArray msgs = new JSONArray();
            for (Message msg : messages) {
                // A success without text adds nothing, so it is not listed.
                if (msg.getType() == MessageType.SUCCESS && msg.getMessage() == null) {
                    continue;
                }
                msgs.put(msg.getMessageJSON());
            }
            // The key is set only when something is listed; getMessagesJSON relies on its absence
            // to decide whether to list every message.
            if (msgs.length() > 0) {
                status.put("messages", msgs);
            }
            if (entityId != null) {
                status.put("id", entityId);
            }
        } catch (Exception e) {
            // On an error, the object built so far is returned.
            logger.log(Level.SEVERE, "Exception while building response status", e);
        }
        return status;
    }
}
