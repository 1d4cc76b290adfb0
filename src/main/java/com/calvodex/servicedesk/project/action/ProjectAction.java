/*
 * Serves the RecentUpdates action of the project pages. After the base action runs,
 * ProjectHistoryUtils supplies the forward name, and the request is sent there. Any other
 * submitaction ends with a null forward.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The project pages (ProjectAction.do): the recent updates of the user's projects (submitaction
 * RecentUpdates, range), the page ProjectHistoryUtils.getRecentUpdtesMap names as its "view more"
 * link. The other project pages are not in the tree.
 */
public class ProjectAction extends CommonAction {

    private static Logger logger = Logger.getLogger(ProjectAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        // The base action runs first for its side effects, and its forward is not used.
        super.execute(mapping, form, req, response);
        SDRequestWrapper request = new SDRequestWrapper(req);
        String submitAction = request.getParameter("submitaction");
        logger.log(Level.FINE, "Project action {0}", submitAction);
        if (!"RecentUpdates".equals(submitAction)) {
            // A null ActionForward tells Struts the response is already handled, so other actions
            // render nothing from here.
            return null;
        }
        // This default forward is kept when listing fails, so the page still opens after the error
        // is passed to handleServiceDeskException.
        String returnTo = "RecentUpdates";
        try {
            returnTo = ProjectHistoryUtils.getInstance().getRecentUpdtesMap(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Recent updates of the projects not listed", e);
            MessageUtil.getInstance().handleServiceDeskException(request, e);
        }
        return mapping.findForward(returnTo);
    }
}
