/*
 * Turns list_info into a JSON attribute on a request wrapper, marks the call as wanting JSON, and
 * lets RequestHistoryUtils choose the forward name from that wrapper.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * The history of a request (requestid) as JSON, in the order list_info asks for (sort_order A:
 * oldest first, else newest first).
 */
public class RequestHistoryAction extends CommonAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        SDRequestWrapper sdRequest = new SDRequestWrapper(request);
        String listInfo = request.getParameter("list_info");
        // Without list_info the default is sort_order D, which is newest first; a value that is
        // given must be valid JSON, or the JSONObject constructor throws.
        sdRequest.setAttribute("list_info", listInfo != null ? new JSONObject(listInfo) : new JSONObject().put("sort_order", "D"));
        // Both attributes are set on the wrapper, and the wrapper is what viewRequestHistory
        // receives.
        sdRequest.setAttribute("getAsJson", "true");
        return mapping.findForward(RequestHistoryUtils.getInstance().viewRequestHistory(sdRequest));
    }
}
