package com.adventnet.servicedesk.archive.action;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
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
        if ("viewWO".equals(request.getParameter("woMode"))) {
            query = queryUtil.getDetailViewQuery(Long.valueOf(request.getParameter("woID")), null);
        } else {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            query = queryUtil.getListViewQuery(userId, ServiceDeskUtil.getInstance().getUserType(userId), request.getParameter("viewName"),
                    request.getParameter("globalViewName"), request.getParameter("searchText"), false);
        }
        // Each archived request found, as its column values.
        ArrayList arcRequests = new ArrayList();
        if (query != null) {
            CVTableModel model = ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                arcRequests.add(model.getRow(i));
            }
        }
        logger.log(Level.FINE, "Archived requests found : {0}", arcRequests.size());
        request.setAttribute("arcRequests", arcRequests);
        return mapping.findForward("success");
    }
}
