package com.adventnet.servicedesk.mesolutions.sso;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SDPAuthenticationUtil {

    private static Logger logger = Logger.getLogger(SDPAuthenticationUtil.class.getName());


    private static SDPAuthenticationUtil instance = null;

    public static synchronized SDPAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new SDPAuthenticationUtil();
        }
        return instance;
    }

    // The sign-on tickets of the sessions, by session id.
    private static final ConcurrentHashMap<String, String> SESSION_TICKETS = new ConcurrentHashMap<String, String>();

    public void addSession(String sessionId, String ticketId) {
        SESSION_TICKETS.put(sessionId, ticketId);
    }

    // Forgets the session; the ticket it held, null when none.
    public String removeSession(String sessionId) {
        return sessionId == null ? null : SESSION_TICKETS.remove(sessionId);
    }
}
