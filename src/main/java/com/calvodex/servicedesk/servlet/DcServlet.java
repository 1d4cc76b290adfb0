/*
 * Handles GET and POST alike. The taskId parameter selects the task's stored ExternalTaskDetails
 * rows. Every other parameter either updates the row with the same PARAMNAME or adds a new row
 * built by DCIntegration.addTaskDetails. The whole data object is then written back in one update,
 * and only after that is the notification sent. Any failure is logged and rethrown as a
 * ServletException.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.integrations.DCIntegration;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The callback the desktop-management server calls when a configuration deployed for a request
 * (DCIntegration.deployConfig: DcServlet?taskId=) changes: the other parameters it sends become the
 * task's details, and the request's owner is mailed them.
 */
public class DcServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(DcServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // A missing or non-numeric taskId throws here and ends as a ServletException before
            // anything is read or written.
            Long taskId = Long.valueOf(request.getParameter("taskId"));
            DataObject detailsDO = DataAccessUtil.getInstance().get("ExternalTaskDetails", new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL));
            Enumeration names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // taskId only picks the task and is not stored as a detail.
                if ("taskId".equals(name)) {
                    continue;
                }
                Row detail = detailsDO.getRow("ExternalTaskDetails", new Criteria(Column.getColumn("ExternalTaskDetails", "PARAMNAME"), name, QueryConstants.EQUAL));
                if (detail != null) {
                    // getParameter gives the first value of a repeated parameter.
                    detail.set("PARAMVALUE", request.getParameter(name));
                    detailsDO.updateRow(detail);
                } else {
                    detailsDO.addRow(DCIntegration.addTaskDetails(taskId, name, request.getParameter(name)));
                }
            }
            // The rows above are only changed in memory; this single call stores both the updates
            // and the additions.
            ResourcesUtil.getInstance().update(detailsDO);
            // Sent after the update, so it runs only when the details were stored.
            WorkOrderOperationUtil.getInstance().sendDCUpdateNotification(taskId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the task " + request.getParameter("taskId"), e);
            throw new ServletException(e);
        }
    }
}
