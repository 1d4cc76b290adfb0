package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a mail that no special handler takes: it is processed as a request mail (a new request,
 * or a reply on the request it threads to).
 */
public class DefaultMailHandler
{
    private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
    private static DefaultMailHandler defaultHandler = new DefaultMailHandler();

    private DefaultMailHandler()
    {
    }

    public static DefaultMailHandler getInstance()
    {
        return defaultHandler;
    }

    public void handleMailObject(IncomingMail incomingMail) throws MailException
    {
        logger.log(Level.INFO, "DefaultMailHandler handing the mail with subject {0} to the request handler", incomingMail.subject);
        RequestMailHandler.getInstance().handleMailObject(incomingMail);
    }
}
