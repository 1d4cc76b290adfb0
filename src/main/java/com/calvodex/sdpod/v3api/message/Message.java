/*
 * Holds one response_status message: its type, status code, optional fields, text and extra
 * details. getMessageJSON renders it, merging the details with the standard keys.
 * getDefaultMessage gives the localized text for a status code, or null when the bundle has none.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message of a response_status: type, status code, the fields it is about and its text.
 */
public class Message {

    private static Logger logger = Logger.getLogger(Message.class.getName());

    private MessageType type;
    private int errorCode;
    private List<String> fields;
    private String message;
    private JSONObject details;

    public Message(MessageType type, int errorCode, List<String> fields, String message, JSONObject details) {
        this.type = type;
        this.errorCode = errorCode;
        this.fields = fields;
        this.message = message;
        this.details = details;
    }

    public Message(MessageType type, int errorCode, String message) {
        this(type, errorCode, null, message, null);
    }

    public Message(MessageType type, int errorCode, String message, String field) {
        // A single field is wrapped in a one-element list; a null field means no fields.
        this(type, errorCode, field == null ? null : java.util.Collections.singletonList(field), message, null);
    }

    public Message(MessageType type, String message) {
        // The status code is taken from the type itself.
        this(type, type.getStatusCode(), null, message, null);
    }

    public MessageType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getFields() {
        return fields;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getMessageJSON() {
        JSONObject obj = new JSONObject();
        try {
            // Detail keys are copied first, so the status_code and type written next replace
            // detail keys of the same name, while a detail "message" is kept over this message's
            // own text.
            if (details != null) {
                for (String key : details.keySet()) {
                    obj.put(key, details.get(key));
                }
            }
            obj.put("status_code", errorCode);
            // The lowercased enum name, for example FAILED gives "failed".
            obj.put("type", type.name().toLowerCase());
            if (fields != null && !fields.isEmpty()) {
                // One field is written as a "field" string and several as a "fields" array; a null
                // or empty list writes neither.
                if (fields.size() == 1) {
                    obj.put("field", fields.get(0));
                } else {
                    obj.put("fields", new JSONArray(fields));
                }
            }
            if (message != null && !obj.has("message")) {
                obj.put("message", message);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while building message JSON", e);
        }
        return obj;
    }

    /**
     * Text for a status code when the exception carries no message key of its own.
     */
    static String getDefaultMessage(int errorCode) {
        // Example: code 4001 looks up "sdp.api.v3.statuscode.4001"; if the lookup returns the key
        // unchanged, it counts as no text and null is returned.
        String key = "sdp.api.v3.statuscode." + errorCode;
        String msg = SDPAPIUtil.getI18NString(key);
        return key.equals(msg) ? null : msg;
    }
}
