/*
 * Lists archived requests or shows one. When woMode is viewWO it builds a detail query for woID.
 * Otherwise it builds a list query for the current user and user type, with the view, global view
 * and search parameters. It runs the query through the custom view manager and copies each result
 * row into arcRequests for the success page.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ArchivedRequestHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Archived requests: woMode=viewWO with woID shows one archived request (within the user's scope),
 * otherwise the archived request list of the filter view (viewName), the global view
 * (globalViewName) or the search (searchText).
 */
public class SDArchiveWorkOrderAction extends CommonAction {

    private static Logger logger = Logger.getLogger(SDArchiveWorkOrderAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        SDArchiveQueryUtil queryUtil = SDArchiveQueryUtil.getInstance();
        SelectQuery query = null;
        // woMode is tested here to pick the query and again below for the description, so both
        // steps take the same branch.
        if ("viewWO".equals(request.getParameter("woMode"))) {
            // woID must be numeric, or Long.valueOf throws NumberFormatException.
            query = queryUtil.getDetailViewQuery(Long.valueOf(request.getParameter("woID")), null);
        } else {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            query = queryUtil.getListViewQuery(userId, ServiceDeskUtil.getInstance().getUserType(userId), request.getParameter("viewName"),
                    request.getParameter("globalViewName"), request.getParameter("searchText"), false);
        }
        // Each archived request found, as its column values.
        ArrayList arcRequests = new ArrayList();
        // A null query leaves arcRequests empty, so the page gets an empty list rather than no
        // attribute.
        if (query != null) {
            CVTableModel model = ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                arcRequests.add(model.getRow(i));
            }
        }
        // Only the first row gets the description, and only when the detail query found a row; an
        // empty result skips the archive read.
        if ("viewWO".equals(request.getParameter("woMode")) && !arcRequests.isEmpty()) {
            // the archive keeps the description in a file, read back as the archived request's API reads it
            ((Map) arcRequests.get(0)).put("DESCRIPTION", ((ArchivedRequestHandler) Entity.getByName("archive_request").getHandlerInstance())
                    .getEntityDO(Long.valueOf(request.getParameter("woID"))).getFirstValue("Arc_WorkOrder", "DESCRIPTION"));
        }
        logger.log(Level.FINE, "Archived requests found : {0}", arcRequests.size());
        request.setAttribute("arcRequests", arcRequests);
        return mapping.findForward("success");
    }
}
