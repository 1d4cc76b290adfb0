/*
 * Builds the list query from the filter view, the global view and the user's view values, runs it
 * through the custom view manager, and renders the resulting model as HTML into the viewHTML
 * attribute. The same model is then scanned for its WOID column, and those ids, in row order,
 * replace the session list before the success forward.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.table.web.TableViewRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The request list: the requests of the filter view (viewName, All_Requests by default) and the
 * global view (globalViewName), shown as the portal's RequestsView. The listed request ids are kept
 * in the session for the previous/next links of a request's page.
 */
public class WOListViewAction extends CommonAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        String viewName = request.getParameter("viewName") != null ? request.getParameter("viewName") : "All_Requests";
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // globalViewName is passed exactly as read, so it may be null; the null third argument and
        // the user's view values also go to getSelectQuery unchanged.
        SelectQuery query = HdSelectQueryUtil.getInstance().getSelectQuery(request.getParameter("globalViewName"), viewName, null, WorkOrderUtil.getInstance().getViewValues(userId), request);
        CVTableModel model = ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
        ViewContext viewContext = new ViewContext(MDHSettings.getInstance().getPortalViewName("RequestsView"), request, new TableViewModel(model));
        request.setAttribute("viewHTML", TableViewRenderer.renderTable(viewContext));
        ArrayList woIds = new ArrayList();
        // Only the first column named WOID is read, and the loop then stops; if there is no such
        // column, or no rows, an empty list is still stored.
        for (int column = 0; column < model.getColumnCount(); column++) {
            if ("WOID".equals(model.getColumnName(column))) {
                for (int row = 0; row < model.getRowCount(); row++) {
                    woIds.add(model.getValueAt(row, column));
                }
                break;
            }
        }
        // The key ends with the current helpdesk from MDHThreadLocal, so each helpdesk keeps its
        // own list within one session, and each new listing replaces the previous one.
        request.getSession().setAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk(), woIds);
        return mapping.findForward("success");
    }
}
