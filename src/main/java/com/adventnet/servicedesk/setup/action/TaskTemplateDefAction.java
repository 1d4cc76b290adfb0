/*
 * Routes one Struts request for task templates by its submitaction parameter, after CommonAction's
 * setup has run. The trigger-tasks update is handled here and goes to the listTaskTemplate
 * forward. Every other value, null included, goes to commonExecute, and the name it returns picks
 * the forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.tasks.TemplateTaskUiUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The task templates' admin page (TaskTemplateDef.do): a request template's task trigger options
 * (submitaction updateRequestTemplateTriggerTasks); every other submitaction (add, view, update,
 * delete, dependencies ...) goes to TemplateTaskUtils.commonExecute, whose result is the forward.
 */
public class TaskTemplateDefAction extends CommonAction {

    private static Logger logger = Logger.getLogger(TaskTemplateDefAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        // The parent's setup runs first, and the forward it returns is discarded.
        super.execute(mapping, form, req, response);
        // Both branches receive this wrapper, not the raw request.
        SDRequestWrapper request = new SDRequestWrapper(req);
        String submitAction = request.getParameter("submitaction");
        logger.log(Level.FINE, "Task template action {0}", submitAction);
        // Comparing from the constant side means a missing submitaction falls through to
        // commonExecute instead of throwing.
        if ("updateRequestTemplateTriggerTasks".equals(submitAction)) {
            TemplateTaskUiUtils.getInstance().updateRequestTemplateTriggerTasks(request);
            return mapping.findForward("listTaskTemplate");
        }
        // Struts' findForward returns null when the returned name matches no forward in the
        // mapping.
        return mapping.findForward(TemplateTaskUtils.getInstance().commonExecute(request));
    }
}
