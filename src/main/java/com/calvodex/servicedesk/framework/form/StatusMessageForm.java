package com.calvodex.servicedesk.framework.form;

import java.util.ArrayList;
import java.util.List;

/**
 * One status message shown after an operation: its type (success, warning, error), the resource
 * key of its text and the values put into that text.
 */
public class StatusMessageForm
{
    private String messageType = null;
    private String messageKey = null;
    private Object[] messageArgs = null;
    private List additionalInfo = null;
    private String message = null;

    public StatusMessageForm(String messageType, String messageKey, Object[] messageArgs)
    {
        this.messageType = messageType;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public Object[] getMessageArgs()
    {
        return messageArgs;
    }

    // Further details listed under the message (e.g. the tasks an operation could not complete).
    public List getAdditionalInfo()
    {
        return additionalInfo == null ? new ArrayList() : additionalInfo;
    }

    public void setAdditionalInfo(List additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }

    // The message text in the user's language, once resolved from the key.
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String toString()
    {
        return messageType + ":" + (message != null ? message : messageKey);
    }
}
