/*
 * Prepares each request its subclasses handle. It puts the current user's id, name and type, and
 * whether sites are enabled, from ServiceDeskUtil into request attributes. It then moves any of
 * four status messages from the session into the request. Subclasses call it first and ignore its
 * result.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the help desk's Struts actions: puts the signed-in user's details the pages read in the
 * request, and carries the messages an earlier request left in the session into this one.
 */
public class CommonAction extends Action {

    private static Logger logger = Logger.getLogger(CommonAction.class.getName());

    private static final String[] SESSION_MESSAGES = {"operation_success", "operation_failed", "operation_warning", "operation_info"};

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        request.setAttribute("userID", userId);
        request.setAttribute("userName", sdUtil.getUserName(userId));
        request.setAttribute("userType", sdUtil.getUserType(userId));
        request.setAttribute("isSiteEnabled", Boolean.valueOf(sdUtil.isSiteEnabled()));
        // getSession(false) never creates a session, so a request without one skips the message
        // transfer.
        if (request.getSession(false) != null) {
            for (String name : SESSION_MESSAGES) {
                Object message = request.getSession(false).getAttribute(name);
                // A message already set on this request is kept and the session copy is left
                // alone; otherwise the session copy moves over and is removed, so it shows on one
                // page only.
                if (message != null && request.getAttribute(name) == null) {
                    request.setAttribute(name, message);
                    request.getSession(false).removeAttribute(name);
                }
            }
        }
        logger.log(Level.FINE, "Common details set for {0}", mapping.getPath());
        // Returns no forward, so each subclass picks its own page.
        return null;
    }
}
