package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Failure while handling a fetched mail. It tells the fetching run whether to stop, whether to
 * write a system log entry (with the log's type and action), and which mail it was about.
 */
public class MailException extends Exception
{
    private boolean stopMailFetching = true;
    private boolean populateSystemLog = true;
    public IncomingMail incomingMail = null;
    public int type = 1;
    public int action = 1;

    public MailException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MailException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog)
    {
        super(message, cause);
        this.stopMailFetching = stopMailFetching;
        this.populateSystemLog = populateSystemLog;
    }

    public MailException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog, IncomingMail incomingMail, int type, int action)
    {
        this(message, cause, stopMailFetching, populateSystemLog);
        this.incomingMail = incomingMail;
        this.type = type;
        this.action = action;
    }

    public boolean isStopMailFetching()
    {
        return stopMailFetching;
    }

    public boolean doPopulateSystemLog()
    {
        return populateSystemLog;
    }

    // A copy with another message, keeping the cause and the flags.
    public MailException clone(String message)
    {
        return new MailException(message, getCause(), stopMailFetching, populateSystemLog, incomingMail, type, action);
    }
}
