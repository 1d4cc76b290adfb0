/*
 * Answers a GET for one request with XML built by RequestOperationUtil. It parses the workOrderID
 * parameter as a Long and loads that work order's personality DataObject through WorkOrderUtil. If
 * either step throws, it writes the failure status and exception message through generateXMLOutput
 * and returns. Otherwise generateGetDetails fills the same ordered map, which
 * generateXMLOutputForView then writes.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request's details as XML (an operation element with its status, message and details) for the
 * request of workOrderID; a request that can't be read gives the failure and its reason.
 */
public class RequestOperationServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(RequestOperationServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            RequestOperationUtil util = RequestOperationUtil.getInstance();
            String woId = request.getParameter(RequestOperationUtil.STRING_WORKORDERID);
            // A LinkedHashMap keeps insertion order, so on failure the status entry comes before
            // the message entry in the map handed to the writer.
            LinkedHashMap hashOutput = new LinkedHashMap();
            DataObject personalityDO = null;
            try {
                // A missing or non-numeric workOrderID makes Long.valueOf throw
                // NumberFormatException, which lands in the failure branch just like a failed
                // lookup.
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(woId));
            } catch (Exception e) {
                logger.log(Level.INFO, "No request to show for {0} : {1}", new Object[] {woId, e.getMessage()});
                hashOutput.put(RequestOperationUtil.STRING_OPERATIONSTATUS, RequestOperationUtil.STRING_FAILURE);
                hashOutput.put(RequestOperationUtil.STRING_MESSAGE, e.getMessage());
                util.generateXMLOutput(request, response, hashOutput);
                // Returning here keeps the null personalityDO from reaching generateGetDetails.
                return;
            }
            util.generateGetDetails(personalityDO, hashOutput, woId);
            util.generateXMLOutputForView(request, response, hashOutput);
        } catch (Exception e) {
            // Everything else, including an exception from either XML writer, is wrapped so the
            // container sees a ServletException.
            throw new ServletException(e);
        }
    }
}
