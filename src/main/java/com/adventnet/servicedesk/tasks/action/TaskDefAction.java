/*
 * Routes one Struts request of the task pages by its submitaction parameter to a task, dependency
 * or template helper, and turns the name a helper gives back into a forward of the mapping. The
 * dependency branches and the template-adding branch do not use their helpers' results, so they
 * keep the default forward name TaskList. The template-selection branch returns no forward at all,
 * because its helper writes the response itself. Only a failure while adding tasks from templates
 * is caught here, logged and turned into a user message; any other exception leaves execute.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUiUtils;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The task pages (TaskDefAction.do): the task history (submitaction ViewHistory), assigning the
 * checked tasks, their dependencies, tasks from task templates and a template's values for the
 * task form; every other submitaction (add, view, update, delete, close, trigger ...) goes to
 * TaskUtils.commonExecute. The forward is the name the operation returns.
 */
public class TaskDefAction extends CommonAction {

    private static Logger logger = Logger.getLogger(TaskDefAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, req, response);
        SDRequestWrapper request = new SDRequestWrapper(req);
        // submitaction may be absent; a null value matches none of the equals checks and so falls
        // through to commonExecute.
        String submitAction = request.getParameter("submitaction");
        String returnTo = "TaskList";
        logger.log(Level.FINE, "Task action {0}", submitAction);
        if ("ViewHistory".equals(submitAction)) {
            returnTo = TaskUtils.getInstance().getTaskHistory(request);
        } else if ("assignTask".equals(submitAction)) {
            returnTo = TaskUtils.getInstance().assignTask(request);
        } else if ("markDependency".equals(submitAction)) {
            // TASKID and associatedEntityID must be numeric. new Long throws NumberFormatException
            // on a missing or non-numeric value, and that exception propagates out of execute.
            TaskDependencyUtils.getInstance().markDependencyApi(request, new Long(request.getParameter("TASKID")), request.getParameter("module"), new Long(request.getParameter("associatedEntityID")));
        } else if ("deleteDependency".equals(submitAction)) {
            TaskDependencyUtils.getInstance().deleteDependencyApi(request, new Long(request.getParameter("TASKID")), request.getParameter("module"));
        } else if ("selectTaskTemplate".equals(submitAction)) {
            TemplateTaskUiUtils.getInstance().selectTaskTemplate(request, response);
            // A null ActionForward tells Struts the response is already written, so findForward
            // below is never reached for this branch.
            return null;
        } else if ("addTasksFromTaskTemplates".equals(submitAction)) {
            try {
                // Gets the raw servlet request rather than the wrapper used by every other branch.
                TemplateTaskUiUtils.getInstance().addTasksFromTaskTemplates(req);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Tasks not added from the task templates", e);
                MessageUtil.getInstance().handleServiceDeskException(request, e);
            }
        } else {
            returnTo = TaskUtils.commonExecute(request);
        }
        return mapping.findForward(returnTo);
    }
}
