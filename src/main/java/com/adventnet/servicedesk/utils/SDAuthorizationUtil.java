package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks on the signed-in user's roles.
 */
public class SDAuthorizationUtil {

    private static Logger logger = Logger.getLogger(SDAuthorizationUtil.class.getName());

    // True when the user of the request holds the role (permission).
    public boolean isUserPermitted(HttpServletRequest request, String role) throws Exception {
        if (request != null && request.isUserInRole(role)) {
            return true;
        }
        boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole(role);
        logger.log(Level.FINE, "{0} permitted: {1}", new Object[]{role, permitted});
        return permitted;
    }
}
