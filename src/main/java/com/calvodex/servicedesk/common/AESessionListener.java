package com.calvodex.servicedesk.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Base of the application's session listener, registered in web.xml; the subclass does the
 * clean-up when a session ends.
 */
public class AESessionListener implements HttpSessionListener
{
    private static Logger logger = Logger.getLogger(AESessionListener.class.getName());

    public void sessionCreated(HttpSessionEvent se)
    {
        logger.log(Level.FINE, "Session created : {0}", se.getSession().getId());
    }

    public void sessionDestroyed(HttpSessionEvent se)
    {
        logger.log(Level.FINE, "Session destroyed : {0}", se.getSession().getId());
    }
}
