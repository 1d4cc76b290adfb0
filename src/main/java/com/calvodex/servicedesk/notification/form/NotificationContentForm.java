/*
 * Keeps one notification template as plain bean properties and fills its subject or content from a
 * record through reflection. Both composing methods share compose, which looks at the record's
 * public no-argument getters, invokes only those whose placeholder occurs in the text, and
 * substitutes their values case-insensitively.
 */
package com.calvodex.servicedesk.notification.form;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A notification template: whether it is on, its subject and content (with $Field placeholders),
 * how it goes out (mail / SMS) and to whom.
 */
public class NotificationContentForm {

    private static Logger logger = Logger.getLogger(NotificationContentForm.class.getName());

    private String module;
    private String formEmailProperty;
    private Long recipientUserID;
    private boolean isenabled;
    private String subject;
    private String content;
    private String notifyMode;
    private String notificationMessageID;
    private boolean isDuplicateAddressAllowed;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getFormEmailProperty() {
        return formEmailProperty;
    }

    public void setFormEmailProperty(String formEmailProperty) {
        this.formEmailProperty = formEmailProperty;
    }

    public Long getRecipientUserID() {
        return recipientUserID;
    }

    public void setRecipientUserID(Long recipientUserID) {
        this.recipientUserID = recipientUserID;
    }

    public boolean getIsenabled() {
        return isenabled;
    }

    public void setIsenabled(boolean isenabled) {
        this.isenabled = isenabled;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifyMode() {
        return notifyMode;
    }

    public void setNotifyMode(String notifyMode) {
        this.notifyMode = notifyMode;
    }

    public String getNotificationMessageID() {
        return notificationMessageID;
    }

    public void setNotificationMessageID(String notificationMessageID) {
        this.notificationMessageID = notificationMessageID;
    }

    public boolean getIsDuplicateAddressAllowed() {
        return isDuplicateAddressAllowed;
    }

    public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed) {
        this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
    }

    /** The subject with each $Property replaced by that property of the record given. */
    public String getComposedTitle(Object record) {
        return compose(subject, record);
    }

    /** The content with each $Property replaced by that property of the record given. */
    public String getComposedDescription(Object record) {
        return compose(content, record);
    }

    /**
     * A null text comes back as null, and a null record leaves the text unchanged, placeholders
     * included.
     */
    private String compose(String text, Object record) {
        if (text == null || record == null) {
            return text;
        }
        String composed = text;
        for (Method method : record.getClass().getMethods()) {
            String name = method.getName();
            // Only getX() style methods count: "is" getters, methods taking arguments, getClass
            // and a bare "get" are skipped.
            if (method.getParameterCount() != 0 || name.equals("getClass") || !(name.startsWith("get") && name.length() > 3)) {
                continue;
            }
            // The placeholder is the getter name without "get", e.g. getRequestId gives
            // "$RequestId".
            String placeholder = "$" + name.substring(3);
            // A case-insensitive presence check, so getters whose placeholder is absent are never
            // invoked.
            if (!composed.toLowerCase().contains(placeholder.toLowerCase())) {
                continue;
            }
            try {
                Object value = method.invoke(record);
                // Pattern.quote makes the "$" literal and (?i) ignores case; the trailing \b stops
                // "$Request" from matching inside "$RequestId", since 't' followed by 'I' is no
                // word boundary. quoteReplacement keeps "$" or "\" in values literal, and a null
                // value becomes an empty string.
                composed = composed.replaceAll("(?i)" + java.util.regex.Pattern.quote(placeholder) + "\\b", java.util.regex.Matcher.quoteReplacement(value == null ? "" : value.toString()));
            } catch (Exception e) {
                // A getter that throws is logged at FINE; its placeholder stays in the text and
                // the remaining getters are still tried.
                logger.log(Level.FINE, "Cannot read " + name, e);
            }
        }
        return composed;
    }
}
