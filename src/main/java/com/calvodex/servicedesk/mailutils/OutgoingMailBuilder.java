package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail step by step; a mail is plain text unless a content type is set.
 */
public class OutgoingMailBuilder
{
    String title = "";
    String description = "";
    String toAddress = null;
    String ccAddress = null;
    String inReplyTo = null;
    String contentType = "text/plain";
    boolean systemNotification = false;

    public OutgoingMailBuilder setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress)
    {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress)
    {
        this.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String inReplyTo)
    {
        this.inReplyTo = inReplyTo;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType)
    {
        this.contentType = contentType;
        return this;
    }

    // A system notification goes out from the default (system) sender address.
    public OutgoingMailBuilder setSystemNotification(boolean systemNotification)
    {
        this.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMail build()
    {
        return new OutgoingMail(this);
    }
}
