/*
 * Builds the task list of one request. It takes the general task select query, gives it the scope
 * criteria for the request id under the module name "request", and runs it through the custom view
 * manager. The resulting table model is rendered as HTML and handed to the success page through
 * the request attribute viewHTML.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.table.web.TableViewRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The tasks of a request (requestId) the user may see, shown as the ShowTaskDetails list.
 */
public class TasksForRequestAction extends CommonAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        // requestId is required: Long.valueOf throws NumberFormatException when it is missing or
        // not a number, before any query runs.
        Long requestId = Long.valueOf(request.getParameter("requestId"));
        SelectQueryImpl query = TaskUtils.getInstance().getTaskSelectQuery();
        query.setCriteria(TaskScopeUtils.getInstance().getTaskListCriteria("request", requestId, null));
        CVTableModel model = ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
        // The view name ShowTaskDetails selects the table layout. The HTML is passed to the page
        // as an attribute rather than written to the response here.
        request.setAttribute("viewHTML", TableViewRenderer.renderTable(new ViewContext("ShowTaskDetails", request, new TableViewModel(model))));
        return mapping.findForward("success");
    }
}
