/*
 * Carries a numeric error code, the fields a failure is about, and optionally a message key with
 * arguments and a details object, from which a failure status can be built. The code-only
 * constructors use the code as the exception message and the message-key ones use the key; every
 * other constructor chains to one of these two. Fields collect in a list that starts empty and
 * drops null entries.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A failed v3 API operation: a status code (4001 invalid value, 4002 unauthorised, 4004 internal,
 * 4007 invalid operation or URL, 4012 mandatory missing, 4018 limit, ...), the fields it is about,
 * and optionally a message key with its arguments and extra details for the response.
 */
public class SDPAPIException extends Exception {

    private int errorCode;
    private String messageKey;
    private Object messageArgs;
    /**
     * Starts empty, so getFields never returns null.
     */
    private List<String> fields = new ArrayList<String>();
    private JSONObject details;

    public SDPAPIException(int errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public SDPAPIException(int errorCode, String field) {
        this(errorCode);
        addField(field);
    }

    public SDPAPIException(int errorCode, List<String> fields) {
        this(errorCode);
        // A null list leaves fields empty rather than failing.
        if (fields != null) {
            this.fields.addAll(fields);
        }
    }

    public SDPAPIException(int errorCode, JSONObject details) {
        this(errorCode);
        this.details = details;
    }

    public SDPAPIException(int errorCode, String field, JSONObject details) {
        this(errorCode, field);
        this.details = details;
    }

    public SDPAPIException(String messageKey, int errorCode) {
        super(messageKey);
        this.messageKey = messageKey;
        this.errorCode = errorCode;
    }

    public SDPAPIException(String messageKey, int errorCode, String field) {
        this(messageKey, errorCode);
        addField(field);
    }

    public SDPAPIException(String messageKey, int errorCode, List<String> fields) {
        this(messageKey, errorCode);
        if (fields != null) {
            this.fields.addAll(fields);
        }
    }

    public SDPAPIException(String messageKey, Object messageArgs, int errorCode, String field) {
        this(messageKey, errorCode, field);
        this.messageArgs = messageArgs;
    }

    public SDPAPIException(String messageKey, Object messageArgs, int errorCode, List fields) {
        // The raw list is cast without a check, so its entries are taken to be strings.
        this(messageKey, errorCode, (List<String>) fields);
        this.messageArgs = messageArgs;
    }

    private void addField(String field) {
        if (field != null) {
            fields.add(field);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Arguments for the message key, as an array (a single value becomes a one-element array).
     */
    public Object[] getMessageArgs() {
        // e.g. the String "subject" gives a one-element array holding it, while an Object[] is
        // returned as that same array; null stays null so callers can tell when there are no
        // arguments.
        if (messageArgs == null) {
            return null;
        }
        if (messageArgs instanceof Object[]) {
            return (Object[]) messageArgs;
        }
        return new Object[] { messageArgs };
    }

    public List<String> getFields() {
        return fields;
    }

    public JSONObject getDetails() {
        return details;
    }
}
