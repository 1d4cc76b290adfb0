/*
 * Handles the leave page. After the common request setup it asks LeaveUtil whether the caller may
 * change leave and sends anyone else to the AuthError forward. Otherwise it adds, updates or
 * cancels a leave according to submitaction and returns to leavePage.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.util.LeaveUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A technician's leave: submitaction addLeave, updateLeave or cancelLeave (LEAVEID) with the leave
 * page's fields, done by the technician or by an administrator, site administrator or
 * co-ordinator.
 */
public class LeaveAction extends CommonAction {

    private static Logger logger = Logger.getLogger(LeaveAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        LeaveUtil leaveUtil = LeaveUtil.getInstance();
        if (!leaveUtil.isAuthorizedForLeaveOperations(request)) {
            return mapping.findForward("AuthError");
        }
        String submitAction = request.getParameter("submitaction");
        // Any other or missing submitaction changes nothing and still shows the leave page.
        if ("addLeave".equals(submitAction)) {
            leaveUtil.addLeave(request);
        } else if ("updateLeave".equals(submitAction)) {
            // LEAVEID must be numeric; if it is missing or not a number, Long.valueOf throws
            // NumberFormatException out of execute.
            leaveUtil.updateLeave(Long.valueOf(request.getParameter("LEAVEID")), request);
        } else if ("cancelLeave".equals(submitAction)) {
            leaveUtil.cancelLeave(Long.valueOf(request.getParameter("LEAVEID")));
        }
        logger.log(Level.FINE, "Leave operation {0} done", submitAction);
        return mapping.findForward("leavePage");
    }
}
