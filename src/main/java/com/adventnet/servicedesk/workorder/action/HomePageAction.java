/*
 * Struts action that prepares the home page and handles two inline actions. Sales-rep users are
 * redirected to the request list before anything else; other users get the tab title,
 * announcements for non-technicians, and view_type checks that return AuthError when the feature
 * behind that view is switched off. "publishDraft" writes the saved configuration's id straight
 * into the response and returns null, while "start_chat" opens a requester chat and reports
 * problems only through the chat_error request attribute. Every path that does not return early
 * forwards to "success".
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class HomePageAction extends Action {
    
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception {
        if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            // The true flag makes this a client redirect, and it happens before any request
            // attribute is set.
            return new ActionForward("/WOListView.do",true);//No I18N
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString(
            "sdp.header.home"));//No I18N
        // A failure while loading announcements is printed and ignored, so the home page still
        // renders.
        try {
            if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome", "2", request); //No I18N
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Each view_type needs its feature flag; a request naming a disabled view ends at
        // AuthError before any action handling.
        if (request.getParameter("view_type") != null && "backupapprover".equals(request.getParameter("view_type")) && !FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED)//No i18N
        {
            return mapping.findForward("AuthError");//NO I18N
        }
        if (request.getParameter("view_type") != null && "resource".equals(request.getParameter("view_type")) && !FeatureConfigurator.IS_RESOURCE_MANAGEMENT_ENABLED)//NO I18N
        {
            return mapping.findForward("AuthError");//NO I18N
        }
        // Only users with SDAdmin permission save the configuration under "tech_published" and get
        // a system-log entry; both branches return null, so an unpermitted caller receives an
        // empty response and no forward.
        if ("publishDraft".equals(request.getParameter("action"))) {//No I18N
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                SelfServiceUtil ssu = SelfServiceUtil.getInstance();
                String dummyVsActualId = ssu.saveConfiguration(request, "tech_published", request.getParameter("new_config"));//No I18N
                ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
                sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName() + " published configuration to technician home page", "", 2, 2);//No I18N
                PrintWriter pw = response.getWriter();
                response.setContentType("application/json");//No I18N
                // The body is the string returned by saveConfiguration, printed unchanged.
                pw.println(dummyVsActualId);
                pw.close();
            }
            return null;
        }
        String action = request.getParameter("action");
        if ("start_chat".equals(action)) { // NO I18N
            String chat_error = null;
            String userType = ServiceDeskUtil.getInstance().getUserType();
            // Only requesters may start a chat; any other user type gets the auth-error text in
            // chat_error.
            if ("Requester".equals(userType)) {
                String content = request.getParameter("content");
                if (content != null) {
                    content = content.trim();
                }
                
                Long workorderId = null;
                if (request.getParameter("request_id") != null) {
                    workorderId = Long.parseLong(request.getParameter("request_id"));
                }
                
                // A request_id replaces whatever content was typed: id 42 with title "Printer
                // down" gives "#42 - Printer down", and a missing title leaves "#42 - ".
                if (workorderId != null) {
                    
                    String title = (String)DBUtilities.getInstance().getResultObject("WorkOrder",
                                                                                     new Criteria(Column.getColumn("WorkOrder",
                                                                                                                   "WORKORDERID"),
                                                                                                  workorderId,
                                                                                                  0),
                                                                                     "TITLE");
                    content = "#" + workorderId + " - ";
                    if (title != null) {
                        content += title;
                    }
                }
                
                // content is null only when neither content nor request_id was sent; typed
                // whitespace trims to an empty string, which is not null and is still sent as the
                // message.
                if (content != null) {
                    Long group_Id = null;
                    if (request.getParameter("group_id") != null) {
                        group_Id = Long.parseLong(request.getParameter("group_id"));
                    }
                    String sessionId = request.getSession().getId();
                    // group and request are added only when supplied, while message is always
                    // present.
                    JSONObject inputObj = new JSONObject();
                    if (group_Id != null) {
                        inputObj.put("group", group_Id); // No I18N
                    }
                    if (workorderId != null) {
                        inputObj.put("request", workorderId); // No I18N
                    }
                    inputObj.put("message", content); // no i18N 
                    // The chat starts for the current user's id and this session's id; a "result"
                    // of "error" means operationMesg holds a resource key, which is translated for
                    // the user.
                    JSONObject chatObj = ChatUtil.getInstance().startRequesterChat(HdServiceDeskUtil.getInstance().getUserId(),
                                                                                   inputObj, sessionId, null);
                    String status = chatObj.getString("result");
                    if ("error".equals(status)) {
                        chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString(chatObj.getString("operationMesg"));
                    }
                } else {
                    request.setAttribute("chat_error",
                                         MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.mandatory.notfound"),
                                                              "content"));
                }
            } else {
                chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror");

            }
            // Setting the attribute only when non-null keeps the mandatory-field message stored
            // above from being overwritten.
            if (chat_error != null) {
                request.setAttribute("chat_error", chat_error);
            }
        }
        return mapping.findForward("success");
    }
}
