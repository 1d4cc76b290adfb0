/*
 * Holds one outgoing mail as a fixed snapshot of an OutgoingMailBuilder: the constructor copies
 * each builder field once, so setter calls made on that builder afterwards do not change a mail
 * already built.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail to be sent, as built by OutgoingMailBuilder and handed to the notification sender.
 */
public class OutgoingMail
{
    public final String title;
    public final String description;
    public final String toAddress;
    public final String ccAddress;
    public final String inReplyTo;
    public final String contentType;
    public final boolean systemNotification;

    /**
     * Package-private, so mails come from OutgoingMailBuilder.build(); unset fields keep the
     * builder's defaults: empty title and description, null addresses and reply id, text/plain,
     * and not a system notification.
     */
    OutgoingMail(OutgoingMailBuilder builder)
    {
        this.title = builder.title;
        this.description = builder.description;
        this.toAddress = builder.toAddress;
        this.ccAddress = builder.ccAddress;
        this.inReplyTo = builder.inReplyTo;
        this.contentType = builder.contentType;
        this.systemNotification = builder.systemNotification;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public String getCcAddress()
    {
        return ccAddress;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public String getContentType()
    {
        return contentType;
    }

    public boolean isSystemNotification()
    {
        return systemNotification;
    }
}
