/*
 * Handles the service desk's AJAX calls by dispatching on the action and module request
 * parameters. doGet serves lookups and read-only JSON: mapped record ids, suggestion details,
 * template and SLA data, reminders, language lists, log trees and widget HTML. doPost saves
 * settings, detaches records, changes conversation visibility and runs menu actions. In both
 * handlers the branches are tested in a fixed order, and a matching branch usually writes its own
 * body and returns; the few that do not return fall through to a final print of requestedId, which
 * starts at 0. The private helpers do the table lookups, id-list parsing, reminder listing,
 * recursive log-tree building and widget file streaming for those branches, and every exception
 * reaching a handler's outer catch is only printed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.SDBackupApproverUtil;
import com.calvodex.servicedesk.integrations.PmpIntegration;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state: the only field is the static logger, and everything else comes from
 * request parameters, the session and the utility singletons, so one servlet instance can serve
 * overlapping calls.
 */
public class SDAjaxServlet extends HttpServlet{
    
    /**
     * Shared by every call; FINE entries trace module, search and suggestion results, while INFO
     * marks completion and a few refusals.
     */
    private static Logger logger = Logger.getLogger(SDAjaxServlet.class.getName());

	/**
	 * Routes a GET call. The module block runs first: with search and action=getRequestedID it
	 * resolves a related record id into requestedId, and with from instead of search it serves
	 * solution or announcement suggestions and always returns. Each action branch is then checked
	 * in turn. If nothing returns earlier, the last lines print requestedId as plain text: the
	 * looked-up id, 0 when no lookup ran, or null when the lookup found no row.
	 */
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try{
            // text/xml is the type the fallback id print keeps; each JSON branch sets its own type
            // before writing.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String action       = request.getParameter("action");
            String module       = request.getParameter("module");
            String search       = request.getParameter("search");
            String from            = request.getParameter("from");
            String tokenValue = request.getParameter("tokenValue");
            // Starts at 0 so the fallback print still sends a number when no mapping lookup runs;
            // getMappedID and getOwnerID can replace it with null, which PrintWriter prints as the
            // text null.
            Long requestedId = 0L;
            // Needed by the suggestion branches, which write nothing when it is null.
            Long loggedInUser        = HdServiceDeskUtil.getInstance().getUserId();
            // A non-blank module with neither search nor from, or with search but another action,
            // drops through to the action branches below.
            if(module!=null && !module.trim().equals("")){
                logger.log(Level.FINE, "SDAjaxServlet>>> module :"+module);
                if(search!=null && !search.trim().equals("")){
                    logger.log(Level.FINE, "SDAjaxServlet>>> Search :"+search);
                    if(action != null && action.trim().equals("getRequestedID")){
                        logger.log(Level.FINE, "SDAjaxServlet>>> action :"+action);
                        // Change-linked lookups need the ChangeModule licence; without it a
                        // failure message from the resource bundle is written instead of an id.
                        if(("change".equalsIgnoreCase(module) || "causedbychange".equalsIgnoreCase(module)) && !HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                            PrintWriter out = response.getWriter();
                            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                            String message = bnd.getString("sdp.change.license.error");
                            // The body is a JavaScript-style literal with unquoted keys and
                            // single-quoted values, not strict JSON.
                            out.print("{status :'failure',msg:'" + message + "'}");
                            out.close();
                            return;
                        }

                        boolean canAccess = false;
                        // Access is checked before any mapping is read. The arc-prefixed modules
                        // go through SDArchiveWOUtil and all others through WorkOrderUtil; search
                        // must be a decimal long, since a NumberFormatException here reaches the
                        // outer catch and leaves the body empty.
                        if("arcproblem".equalsIgnoreCase(module) || "arcchange".equalsIgnoreCase(module) || "arccausedbychange".equalsIgnoreCase(module) || "arcwoproject".equalsIgnoreCase(module)){
                            canAccess = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
                        }
                        else {
                             canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
                        }
                        if(!canAccess)
                        {
                            // A refusal redirects instead of writing an id and stops before any
                            // mapping table is read.
                            response.sendRedirect("/jsp/AuthError.jsp");
                            return;
                        }
                        // Each module names a mapping table; getMappedID reads the rows whose
                        // WORKORDERID matches search and returns the other column of the first
                        // one. For example module=problem with search=42 returns the PROBLEMID
                        // mapped to request 42 in ProblemToIncidentMapping. A module not in this
                        // chain leaves requestedId at 0.
                        if(module.equalsIgnoreCase("change")){
                            requestedId =  getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
                        }
                        else if(module.equalsIgnoreCase("causedbychange")){
                            requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
                        }
                        else if(module.equalsIgnoreCase("problem")){    //No I18N
                            requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search); //No I18N
                        }
                        else if(module.equalsIgnoreCase("arcproblem")){    //No I18N
                            requestedId = getMappedID("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", search); //No I18N
                        }
                        else if(module.equalsIgnoreCase("arcchange")){    //No I18N
                            requestedId = getMappedID("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", search); //No I18N
                        }
                        else if(module.equalsIgnoreCase("arccausedbychange")){    //No I18N
                            requestedId = getMappedID("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", search); //No I18N
                        }
                        else if(module.equalsIgnoreCase("survey")){
                            requestedId = getMappedID("SurveyResponseRequestMapping", "WORKORDERID", "RESPONSEID", search);
                        }
                        else if(module.equalsIgnoreCase("request")){    //No I18N
                            // For module=request the answer is the OWNERID stored for the work
                            // order in WorkOrderStates, not an id from a mapping table.
                            requestedId = getOwnerID(search);
                        }
                        else if(module.equalsIgnoreCase("project")){    //NO I18N
                            requestedId = getMappedID("WOToProjects", "WORKORDERID", "PROJECTID", search); //NO I18N
                        }
                        else if(module.equalsIgnoreCase("arcwoproject")){    //NO I18N
                            requestedId = getMappedID("Arc_WOToProjects", "WORKORDERID", "PROJECTID", search); //NO I18N
                        }

                    }
                }
                else if(from!=null && !from.trim().equals("")){
                    // Reached when search is blank and from is set. solnids may be a bracketed
                    // list such as [3, 7] or a bare list such as 3,7; getIdsAsArrayList turns
                    // either into Long ids.
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getDetails")){
                        String solnids = request.getParameter("solnids");
                        logger.log(Level.FINE, "solnids: {0}",solnids);
                        if(solnids != null && !solnids.trim().equals("") && loggedInUser != null){
                            JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(solnids), loggedInUser);
                            logger.log(Level.FINE, details.toString());
                            response.setContentType("application/json");
                            response.getWriter().print(details);
                        }
                        return;
                    }
                    if(module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getDetails")){
                        String announceids = request.getParameter("announceids");
                        if(announceids != null && !announceids.trim().equals("")){
                            // The second argument is false here, while the POST getIds branch
                            // passes true whenever from is not submit.
                            JSONObject details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(getIdsAsArrayList(announceids), false);
                            logger.log(Level.FINE, details.toString());
                            response.setContentType("application/json");
                            response.getWriter().print(details);
                        }
                        return;
                    }
                    if((module.equalsIgnoreCase("solution") || module.equalsIgnoreCase("announcement")) && action.equalsIgnoreCase("noteTime")){
                        // Records currenttime with the module name through SuggestUtil and writes
                        // the boolean result as text; a missing or non-numeric currenttime throws
                        // before the call and reaches the outer catch.
                        Long currenttime = Long.parseLong(request.getParameter("currenttime"));
                        boolean result = SuggestUtil.getInstance().setRequestCancellationTime(currenttime, module);
                        logger.log(Level.FINE, "Time noted:{0}", Boolean.toString(result));
                        response.getWriter().write(Boolean.toString(result));
                        return;
                    }
                    // Any other from-based request ends here with an empty body, so it never
                    // reaches the action branches.
                    return;
                }
            }
            
            // Returns the content configured for SurveyLink_RequestClose_Notification, the same
            // notification that the POST saveRequestCloseNotification action overwrites.
            if("getSurveyContent".equals(action)){
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                out.print(NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestClose_Notification"));
                out.close();
                return;
            }
            // The view name is saved only if searchRequestFiltersAccess accepts it and it is not
            // TRASH in any case. It is then stored twice: as the account's REQUEST_VIEWNAME
            // preference and as a session attribute.
            if (action != null && action.equals("updateViewName")) {
                PrintWriter out = response.getWriter();
                String viewName = request.getParameter("REQUEST_VIEWNAME");
                JSONObject outputRes = new JSONObject();
                if(SDPAPIRequestUtil.getInstance().searchRequestFiltersAccess(viewName) && !"TRASH".equalsIgnoreCase(viewName)){
                    Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "REQUEST_VIEWNAME", viewName);
                    // The session key carries the helpdesk only outside the default helpdesk: for
                    // helpdesk 5 the attribute is REQUEST_VIEWNAME-5, for the default helpdesk
                    // plain REQUEST_VIEWNAME.
                    String helpdeskID = MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()) ? "" : "-"+MDHThreadLocal.getHelpdesk();
                    request.getSession().setAttribute("REQUEST_VIEWNAME"+helpdeskID, viewName);
                    outputRes.put("status", "success");
                    outputRes.put("message", "changed successfully");
                }
                else{
                    logger.log(Level.SEVERE, "Technician/User does not have permissions to view this request filter or invalid view name");    //No I18N
                    outputRes.put("status", "failure");
                    outputRes.put("message", "invalid view name");
                }
                response.setContentType("application/json");
                out.print(outputRes);
                out.close();
                return;
            }
            // Needs both module and a numeric templateId; without them, or when the lookup throws,
            // the body is an empty JSON object.
            if(action != null && action.equals("GetAllowedValues")){
                PrintWriter out = response.getWriter();
                JSONObject allowedValues = new JSONObject();
                String templateIdStr = request.getParameter("templateId");
                if(module!=null && templateIdStr!=null){
                    Long templateId = Long.parseLong(templateIdStr);
                    // The inner catch keeps a template lookup failure from reaching the outer
                    // handler, so the client still gets {} rather than an empty body.
                    try{
                        allowedValues = WOTemplateUtil.getInstance().getFieldJSON(module, templateId, request);
                    }catch(Exception ex){
                        logger.log(Level.SEVERE,"Exception occured while fetching allowed values for the request");
                        ex.printStackTrace();
                    }
                }
                response.setContentType("application/json");
                out.print(allowedValues);
                out.close();
                return;
            }
            // This action and the next two hand the whole request to WOTemplateUtil, which reads
            // its own parameters; the servlet only serializes the returned JSON.
            if (action != null && action.equals("getTemplateRulesJson")) {
                PrintWriter out = response.getWriter();
                JSONObject ruleJson = WOTemplateUtil.getInstance().getTemplateRulesAction(request);
                response.setContentType("application/json");
                out.print(ruleJson);
                out.close();
                return;
            }
            if (action != null && action.equals("getFieldJson")) {
                PrintWriter out = response.getWriter();
                JSONObject fieldJson = WOTemplateUtil.getInstance().getFieldJsonAction(request);
                response.setContentType("application/json");
                out.print(fieldJson);
                out.close();
                return;
            }
            if (action != null && action.equals("getResourceJson")) {
                PrintWriter out = response.getWriter();
                JSONObject fieldJson = WOTemplateUtil.getInstance().getResourcesJsonAction(request);
                response.setContentType("application/json");
                out.print(fieldJson);
                out.close();
                return;
            }
            // Authorizes by one of two routes. With templateId, the template's parent service must
            // be available to the user. Otherwise, with workOrderId, the user must be able to
            // access and modify that request, and its template id is used from then on. templateId
            // wins if both are sent; with neither, the unauthorised reply is sent.
            if("getServiceSLAAssociations".equals(action)){
                JSONArray slaAssociations = new JSONArray();
                boolean canUseService = false;
                boolean canEditRequest = false;
                String templateId = request.getParameter("templateId");
                String workOrderId = request.getParameter("workOrderId");
                if(templateId != null){
                    // A template with no parent service leaves canUseService false, which leads to
                    // the unauthorised reply.
                    Long serviceId = ServiceTemplateUtil.getInstance().getParentService(Long.valueOf(templateId));
                    if(serviceId != null){
                        canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(serviceId, Long.valueOf(templateId));
                    }
                }else if(workOrderId != null){
                    boolean canAccessRequest = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(workOrderId));
                    canEditRequest = canAccessRequest && HdServiceDeskUtil.getInstance().isUserCanModifyRequest(Long.valueOf(workOrderId));
                    if(canEditRequest){
                        // Overwrites templateId so the SLA lookup below runs against the request's
                        // own template.
                        templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderId).toString();
                    }
                }
                if(canUseService || canEditRequest){
                    if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);

                    // userId must be present and numeric; Long.valueOf throws otherwise and the
                    // outer catch leaves the body empty.
                    Long userId = Long.valueOf(request.getParameter("userId"));
                    Long currentAssnId = null;
                    String currentAssnIdStr = request.getParameter("currentSLAAssociationId");
                    // currentSLAAssociationId is optional: an absent or empty value passes null to
                    // getSlaAssociations.
                    if(currentAssnIdStr!=null && !"".equals(currentAssnIdStr)){
                        currentAssnId = Long.valueOf(currentAssnIdStr);
                    }
                    slaAssociations = ServiceTemplateUtil.getInstance().getSlaAssociations(Long.valueOf(templateId),currentAssnId,userId);
                }else{
                    // The failure object goes inside the array so the reply is a JSON array on
                    // both paths.
                    JSONObject returnJSONObj = new JSONObject();
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    returnJSONObj.put("status","failure");	//No I18N
                    returnJSONObj.put("message", bnd.getString("api.validation.unauthorised"));	//No I18N
                    slaAssociations.put(returnJSONObj);
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(slaAssociations);
                out.close();
                return;
            }
            // Passes resource_name to PmpIntegration and returns its JSON of RDP accounts
            // unchanged.
            if (action != null && action.equals("GetPmpRdpAccounts")) {
                PrintWriter out = response.getWriter();
                String resourceName = request.getParameter("resource_name");
                JSONObject responseJson =  PmpIntegration.getInstance().getResourceRDPAccounts(resourceName);
                response.setContentType("application/json");
                out.print(responseJson);
                out.close();
                return;
            }
            if (action != null && action.equals("GetPmpRemoteURL")) {
               // Without a data parameter the reply is empty. data is JSON object text holding
               // resource_id, account_id, reason and ticket_id; the ids are read with
               // get().toString(), so numbers and strings are both accepted.
               if(request.getParameter("data") != null){
                 String data = request.getParameter("data");
                 JSONObject dataJson = new JSONObject(data);
                 PrintWriter out = response.getWriter();
                 String resourceId = dataJson.get("resource_id").toString();
                 String accountId = dataJson.get("account_id").toString();
                 String reason = dataJson.getString("reason");
                 // reason is URL-decoded once more after JSON parsing, so it has to be URL-encoded
                 // inside the JSON: need%20access becomes need access. A % not followed by two hex
                 // digits makes decode throw into the outer catch.
                 reason = URLDecoder.decode(reason, "UTF-8");
                 String ticket = dataJson.get("ticket_id").toString();
                 JSONObject remoteURLJson = PmpIntegration.getInstance().getRemoteURL(resourceId,accountId,reason, ticket);
                 response.setContentType("application/json");
                 out.print(remoteURLJson);
                 out.close();
               }
               return;
            }
            // woID is a repeated parameter; every value is parsed to Long before the
            // MergingRequests permission is checked, so a non-numeric id ends in the outer catch
            // even for a permitted user.
            if(action != null && action.equals("ValidateWOMerge")){
                ArrayList woList = new ArrayList<>();
                String[] woParams = request.getParameterValues("woID");
                for(int i=0;i<woParams.length;i++)
                {
                    woList.add(Long.parseLong(woParams[i]));
                }
     
                JSONObject woJSON = new JSONObject();
                if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "MergingRequests")){
                    woJSON = WorkOrderUtil.getInstance().validateWOMerge(woList);
                }
                else{
                    woJSON.put("status","failure");
                    woJSON.put("message","unauthorised access");
                }
                response.setContentType("application/json");
                response.getWriter().print(woJSON);
                
                return;
            }
            if(action != null && action.equals("GetMySummary")) {
                PrintWriter out = response.getWriter();
                // The summary comes from HdServiceDeskUtil for the current user; the attachment
                // header only names the JSON download.
                JSONObject mySummaryDetails = HdServiceDeskUtil.getInstance().getMySummaryDetails();
                response.setContentType("application/json");
                response.setHeader("Content-disposition","attachment; filename=GetMySummary.json");
                out.print(mySummaryDetails);
                out.close();
                return;
            }
            if(action != null && action.equals("GetMyReminders")) {
                PrintWriter out = response.getWriter();
                // getMyReminderDetails returns null on failure, which prints as the text null.
                JSONObject myReminderDetails = getMyReminderDetails(request);
                response.setContentType("application/json");
                response.setHeader("Content-disposition","attachment; filename=GetMyReminders.json");
                out.print(myReminderDetails);
                out.close();
                return;
            }
            if(module != null &&  action != null && module.equals("timesheet")&& action.equals("getStartDates")){
                PrintWriter out = response.getWriter();
                ArrayList allowedDates = TimesheetUtil.getInstance().getAllowedStartDates();
                JSONObject returnObj = new JSONObject();
                JSONObject timesheetJson = new JSONObject();
                // Wraps the allowed start dates as {timesheet: {start_dates: {allowed_values:
                // [...]}}}.
                timesheetJson.put("start_dates",new JSONObject().put("allowed_values",allowedDates));
                returnObj.put("timesheet",timesheetJson);
                response.setContentType("application/json");
                out.print(returnObj);
                out.close();
                return;
            }
            if(action != null && action.equals("GetSSPImagesList")) {
                PrintWriter out = response.getWriter();
                // This is the same list that RemoveSSPImage in doPost checks a name against before
                // deleting.
                JSONObject sspImagesList = getSSPImagesList();
                response.setContentType("application/json");
                response.setHeader("Content-disposition","attachment; filename=GetSSPImagesList.json");
                out.print(sspImagesList);
                out.close();
                return;
            }
            // Registers this session as a viewer of the page named by module and moduleid and
            // returns the viewers list. Only technicians get any content; for other users
            // pageObject stays empty and {} is written.
            if("register_page_user".equals(action)){
                PrintWriter out = response.getWriter();
                JSONObject pageObject = new JSONObject();

                Long userID = HdServiceDeskUtil.getInstance().getUserId();
                try{
                    if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID))){
                        String moduleid = request.getParameter("moduleid");
                        String page_module = request.getParameter("module");
                        // Request pages need the RequestCollaboration licence; the refusal is a
                        // single-quoted literal, not strict JSON.
                        if("request".equalsIgnoreCase(page_module) && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration")){
                              response.setContentType("application/json");
                              out.print("{'status': 'failure' , 'message' : 'Under-licensed to perform this operation' }");
                              return;
                        }
                        // The access check applies only to request pages with a non-empty
                        // moduleid; other page modules are registered without it.
                        if(page_module != null && moduleid != null && "request".equalsIgnoreCase(page_module) && !"".equalsIgnoreCase(moduleid) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(moduleid)))
                        {    
                             response.sendRedirect("/jsp/AuthError.jsp");
                             return;
                        }    
                        HttpSession session = request.getSession();
                        // The user id and session id passed here are the same pair that
                        // remove_page_user in doPost passes to removePageUser.
                        JSONArray usersArray = NotificationUtil.getInstance().registerNewPageUser(moduleid, page_module, userID.toString(), session.getId());
                        pageObject.put("users",usersArray);

                        int usersLen = usersArray.length();
                        // Other viewers are sent a newPageUser message only when the returned
                        // array is non-empty.
                        if(usersLen > 0){
                            Message newUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID), 5000L, userID.toString(), page_module, "newPageUser", moduleid);
                            NotificationServlet.sendUserPageMessage(userID.toString(), newUserMessage, page_module, moduleid);
                        }	
                        // Set for every technician who gets past the checks above, whether or not
                        // other viewers were found.
                        session.setAttribute("isReqViewPageOpened", "true");

                        // Chat data is added only when collaborator chat is enabled and the users
                        // array is non-empty; moduleid must then be numeric.
                        if(ChatUtil.getInstance().isCollaboratorsChatEnabled() && usersLen > 0) {
                            JSONObject chatObj = ChatUtil.getInstance().getEntityChatJSON(new Long(moduleid),"collaborators_chat");
                            pageObject.put("chat",chatObj);
                        }
                        if(TechnicianSpaceUtil.getInstance().isTSEnabled())
                        {
                            // USER_NOTIFICATION_COUNT maps a user id to a JSON object holding
                            // notifCount. When that count is positive, this page's notifications
                            // are marked read and the remainder is returned: 7 unread with 3
                            // marked gives unread_count 4.
                            HashMap notifUserMap= (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
                            if(notifUserMap!=null)
                            {
                                JSONObject notifJSON=(JSONObject)notifUserMap.get(userID);
                                int count= notifJSON.getInt("notifCount");
                                if(count>0)
                                {
                                     // module and page_module were both read from the module
                                     // parameter, so they hold the same value here.
                                     int marked_as_read_count=TechnicianSpaceUtil.getInstance().markAllModeuleIdRead(Long.valueOf(moduleid),module);
                                    pageObject.put("unread_count",count-marked_as_read_count);
                                }
                            }
                        }
                    }
                }
                catch(Exception e){
                    // Failures inside this branch are only printed, so the pageObject built so far
                    // is still written.
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                out.print(pageObject);
                out.close();
                return;
            }
            // Lists the file names in custom/login whose extension, compared case-insensitively,
            // is jpg, jpeg, png, bmp or gif; bg.PNG is kept and notes.txt is not.
            if(action != null && action.equals("getCustomizeLoginPageImageList")) {
                File folder = new File(SDDataManager.getInstance().getRootDir()+"custom"+ File.separator +"login");
                File[] listOfFiles = folder.listFiles();
                JSONArray imageList = new JSONArray();
                for(int i=0; i< listOfFiles.length;i++){
                    String name = listOfFiles[i].getName();
                    // The extension is the text after the last dot; a name with no dot is compared
                    // whole, because lastIndexOf returns -1 and the substring starts at 0.
                    String contentType = name.substring(name.lastIndexOf('.') + 1);
                    if(contentType.equalsIgnoreCase("jpg") || contentType.equalsIgnoreCase("jpeg") || contentType.equalsIgnoreCase("png") || contentType.equalsIgnoreCase("bmp") || contentType.equalsIgnoreCase("gif")){
                            imageList.put(name);
                    }
                }
                response.setContentType("text/json"); //NO I18N
                PrintWriter out = response.getWriter();
                out.print(imageList);
                out.close();
                return;
            }
            // Only technicians reach this branch; for others the action matches nothing below and
            // the fallback prints 0. The broadcast's own helpdesk is loaded into MDHThreadLocal
            // first, so the v3 API GET runs in that helpdesk's context.
            if("get_broadcast_message".equals(action) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
            {
                JSONObject responseObj = new JSONObject();
                try
                {
                    String broadCastId = request.getParameter("broadcastid");
                    Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(new Long(broadCastId));
                    MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    // The broadcast id is parsed with new Long, so it must be numeric; any failure
                    // leaves responseObj empty and {} is written.
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("broadcast_message", new Long(broadCastId), EntityOperation.GET, null, null, false, null);
                    responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                }
                catch(Exception e)
                {
                   e.printStackTrace();
                }
                finally
                {
                    // Clears the helpdesk loaded above from the thread even when the API call
                    // fails.
                    MDHThreadLocal.remove();
                }
                PrintWriter out = response.getWriter();
                out.print(responseObj);
                out.close();
                return;
            }
            // An approver who has a backup approver configured counts as unavailable. Names are
            // comma-joined: for approverIds 11,12 where only 11 has backup 20 and user 20 has no
            // email, the unavailable list holds user 11's name and the no-email list holds user
            // 20's name.
            if("checkForApproverAvailability".equals(action)){
                String approverIdsStr = request.getParameter("approverIds");
                // approverIds must be present, and each comma-separated part must be a number with
                // no spaces.
                String[] approverIds = approverIdsStr.split(",");
                String unavailableApprovers = null, backupApproversNoEmail = null;
                for(int i=0;i<approverIds.length;i++){
                    Long backupApproverId = SDBackupApproverUtil.getInstance().getBackupApproverID(Long.valueOf(approverIds[i]));
                    if(backupApproverId!=null){
                        String approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverIds[i]));
                        unavailableApprovers = unavailableApprovers==null ? approverName : unavailableApprovers+", "+approverName;

                        String emailId = ServiceDeskUtil.getInstance().getUserEMailID(backupApproverId);
                        if(emailId==null || "".equals(emailId.trim())){
                            String backupApprover = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
                            backupApproversNoEmail = backupApproversNoEmail==null ? backupApprover : backupApproversNoEmail+", "+backupApprover;
                        }
                    }
                }
                JSONObject responseObject = new JSONObject();
                SDResourceBundle bnd = new SDResourceBundle(request);
                // is_approver_available is true only when no approver has a backup; the no-email
                // fields are added only when some backup lacks an email.
                if(unavailableApprovers==null){
                    responseObject.put("is_approver_available", true);
                }else{
                    responseObject.put("is_approver_available", false);
                    // The joined names are HTML-encoded before they are placed into the bundle
                    // message.
                    responseObject.put("unavailable_approvers_info", bnd.getString("sdp.backupapprover.approver.unavailable",new String[]{XSSEncoder.getInstance().encodeHTML(unavailableApprovers)}));
                }
                if(backupApproversNoEmail!=null){
                    responseObject.put("no_email_for_backup_approver", true);
                    responseObject.put("no_email_info", bnd.getString("sdp.approval.backup.approver.no.email.error",new String[]{XSSEncoder.getInstance().encodeHTML(backupApproversNoEmail)}));
                }
                // Sets the header directly with the charset included rather than through
                // setContentType.
                response.setHeader("Content-Type", "application/json;charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print(responseObject);
                out.close();
                return;
            }
            // Builds a tree of the server.home/logs directory and prints only its first entry, the
            // root node. If the root has no kept descendants, items stays empty, items.get(0)
            // throws and the outer catch leaves the body empty.
            if(action != null && "getLogsDirectoryFilesList".equals(action.trim())){
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                JSONArray items = new JSONArray();
                String serverHome = System.getProperty("server.home");
                File root = new File(serverHome+File.separator+"logs");
                // Starts with id 0 and an empty path, so the root gets id 0 and path /logs.
                getLogsDirectoryFilesList(root, items, 0, "");
                pw.println(items.get(0));
                pw.close();
                return;
            }

            // This branch has no return, so after getWidgetContent the remaining action checks and
            // the fallback print still run.
            if("getWidgetContent".equals(action)){
                getWidgetContent(request, response);
            }
            else if("getTechHomeJson".equals(action)) {
                getTechHomepageCustomization(request, response);
                return;
            }
            if("getSSPWidgetName".equals(action)){
                // The id parameter must be numeric; the widget name comes back as a JSON object
                // from SelfServiceUtil.
                JSONObject titleString = SelfServiceUtil.getInstance().fetchWidgetName(Long.parseLong(request.getParameter("id")));
                PrintWriter pw = response.getWriter();
                response.setContentType("application/json");//No I18N
                response.setHeader("Content-disposition","attachment; filename=getSSPWidgetName.json");//No I18N
                pw.println(titleString);
                pw.close();
                return;
            }
            if("getTourSettings".equals(action)){
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter(); //NO I18N
                // Reads the two SSP_Tour values that updateTourSettings in doPost writes.
                String flag = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour","tour_in_help"); //NO I18N
                String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour","waiting_time"); //NO I18N
                JSONObject returnJSONObj = new JSONObject();
                returnJSONObj.put("tour_in_help", flag); //No I18N
                returnJSONObj.put("waiting_time", waitingTime); //No I18N
                pw.println(returnJSONObj);
                pw.close();
                return;
            }     
            // Without localization only English (en_US) is offered. Otherwise the code-to-name map
            // is inverted, the names are sorted, and the codes are listed in the same order:
            // {fr_FR: French, en_US: English} gives sortedValues [English, French] and sortedKeys
            // [en_US, fr_FR].
            if("getLanguages".equals(action)){
                response.setContentType("application/json"); //NO I18N
                response.setCharacterEncoding("UTF-8"); //NO I18N
                PrintWriter pw = response.getWriter(); //NO I18N
                JSONObject selectedLanguages = new JSONObject();
                JSONObject languageToCode = new JSONObject();
                ArrayList<String> sortedValues = new ArrayList<String>();
                ArrayList<String> sortedKeys = new ArrayList<String>();
                if(ResourcesUtil.getInstance().isLocalizationSupported()){
                    selectedLanguages = new JSONObject(ServiceDeskUtil.getInstance().getSelectedLanguages());
                    JSONArray keys = selectedLanguages.names();
                    int keyslen =keys.length();
                    for(int i=0;i<keyslen;i++) {
                       String key = keys.getString(i);
                       // If two codes share a display name, languageToCode keeps the later code,
                       // and both sorted entries then map to that one code.
                       languageToCode.put(selectedLanguages.getString(key),key);
                       sortedValues.add(selectedLanguages.getString(key));
                    }
                    // Natural String order, so names starting with capitals sort before lower-case
                    // ones.
                    Collections.sort(sortedValues);
                    ArrayList<JSONObject> sortedJson = new ArrayList<JSONObject>();
                    for(String key  : sortedValues){
                        JSONObject obj = new JSONObject();
                        obj.put(languageToCode.getString(key), key);
                        sortedJson.add(obj);
                        sortedKeys.add(languageToCode.getString(key));
                    }
                }else {
                    sortedValues.add("English");
                    sortedKeys.add("en_US");
                    selectedLanguages.put("en_US", "English");
                }
                // ArrayList.toString writes the lists as [a, b] without quotes; org.json's lenient
                // parser accepts those unquoted values, and the reparsed object prints as ordinary
                // quoted JSON.
                pw.println(new JSONObject("{'sortedValues':"+sortedValues+",'sortedKeys':"+sortedKeys+",'languageJson':"+selectedLanguages+"}")); //NO I18N
                pw.close();
                return;
            }
            if("getResCheckBoxLimit".equals(action)){
               response.setContentType("application/json"); //NO I18N
               response.setCharacterEncoding("UTF-8"); //NO I18N
               PrintWriter pw = response.getWriter(); //NO I18N
               // Returns the CheckBox_Resource_Question value of MAX_OPTIONS_SELECTED, as a
               // string, under maxLimit.
               String maxLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED","CheckBox_Resource_Question"); //NO I18N
               JSONObject returnJSONObj = new JSONObject();
               returnJSONObj.put("maxLimit", maxLimit); //No I18N
               pw.println(returnJSONObj);
               pw.close();
               return;
            }
            // Fallback reply: the id from the getRequestedID branch, or 0.
            PrintWriter out = response.getWriter();
            out.print(requestedId);
            out.close();
            logger.log(Level.INFO, "SDAjaxSevlet process is completed");
        }catch(Exception e){
            // Exceptions are only printed; the client gets whatever was written before the
            // failure, often an empty body.
            e.printStackTrace();
        }
    }
    
    /**
     * Routes a POST call. Admin settings branches and from-based suggestion branches run first,
     * then the action branches in order. Most branches write and return;
     * mark_announcement_as_read, setRefreshFreqFromTaskList, detach, the non-Notes swapconverse
     * path and EXECUTE_MENU_ACTION do not, so they continue to the final print of requestedId,
     * which for detach is the mapped change, problem or project id.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        try{
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String action       = request.getParameter("action");
            String module       = request.getParameter("module");
            String search       = request.getParameter("search");
            String from            = request.getParameter("from");
            String tokenValue = request.getParameter("tokenValue");
            Long requestedId = 0L;
            Long loggedInUser        = HdServiceDeskUtil.getInstance().getUserId();
            if(module!=null && !module.trim().equals("")){
                logger.log(Level.FINE, "SDAjaxServlet>>> module :"+module);

                // Stores the URL-decoded token as AutoSuggestToken / ShowSuggestionsToRequesters
                // and writes true, or false when decoding or saving throws. The one-argument
                // URLDecoder.decode uses the platform default charset.
                if("admin".equalsIgnoreCase(module) && "saveAutoSuggestToken".equals(action.trim())){

                    boolean result = true;
                    try{
                        tokenValue=URLDecoder.decode(tokenValue);
                        logger.log(Level.FINE, "tokenValue: {0}",tokenValue);
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AutoSuggestToken","ShowSuggestionsToRequesters",tokenValue);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
                        result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;

                }
                if("admin".equalsIgnoreCase(module) && "savePrintPreviewSettings".equals(action)){
                    // Feature turned off via FeatureConfigurator: the action does nothing
                    if(!FeatureConfigurator.IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED){
                        return;
                    }
                    boolean result = true;
                    try{

                        // Every comma-separated name must be one of the listed sections, and one
                        // unknown name keeps anything from being saved. notes,history is accepted
                        // and notes,foo is not; an empty value splits into a single empty name and
                        // is rejected too; a missing parameter throws and also gives false.
                        String selectedSections=request.getParameter("selectedSections");
                        String sections[]=selectedSections.split(",");
                        String validSections[]={"request_details","requester_details","history","conversations","resolution","worklog","notes",
                            "approvals","checklists","share_request","time_analysis","cost_details"};
                        List<String> sectionsList = Arrays.asList(validSections);
                        for(int s=0;s<sections.length;s++){
                            if(!sectionsList.contains(sections[s])){ // Only known section names are accepted
                                logger.log(Level.SEVERE, "Error: Invalid data sent to savePrintPreviewSettings");
                                result=false;
                            }
                        }
                        if (result) {
                            // The accepted list is saved verbatim, in the order sent, as
                            // PrintPreview DEFAULT_VIEW, and the change is then written to the
                            // system log.
                            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("PrintPreview","DEFAULT_VIEW",selectedSections);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings", "Request print preview customization: " + selectedSections, "", 2, 2); //No I18N
                        }
                        
                    }
                    catch(Exception e){
    					e.printStackTrace();
                        result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;

                }
                if("admin".equalsIgnoreCase(module) && "saveApprovalPreviewSettings".equals(action)){
                    // Feature turned off via FeatureConfigurator: the action does nothing
                    if(!FeatureConfigurator.IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED){
                        return;
                    }
                    boolean result = true;
                    try{

                        // Same rules as the print-preview action above, against a shorter list of
                        // five sections, saved under ApprovalPreview.
                        String selectedSections=request.getParameter("selectedSections");
                        String sections[] = selectedSections.split(",");
                        String validSections[] = {"request_details","requester_details","conversations","share_request","cost_details"};
                        List<String> sectionsList = Arrays.asList(validSections);
                        for (int s=0;s<sections.length;s++) {
                            if(!sectionsList.contains(sections[s])){ // Only known section names are accepted
                                logger.log(Level.SEVERE, "Error: Invalid data sent to saveApprovalPreviewSettings");
                                result=false;
                            }
                        }
                        if (result) {
                            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("ApprovalPreview","DEFAULT_VIEW",selectedSections);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings", "Request approval preview customization: " + selectedSections, "", 2, 2); //No I18N
                        }
                       
                    }catch(Exception e){
                            e.printStackTrace();
                            result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;
                }

                if(from!=null && !from.trim().equals("")){
                    // Asks SuggestUtil for matches to searchstr, with 3 as the third argument. A
                    // reply equal to the text null leaves the body empty; with from=submit the ids
                    // are expanded into full details JSON, otherwise the id text is written as it
                    // is.
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getIds")){
                        String searchstr = request.getParameter("searchstr");
                        if(searchstr != null && !searchstr.trim().equals("") && loggedInUser != null){
                            String result = SuggestUtil.getInstance().getSolutionIds(from, searchstr, new Integer(3), loggedInUser);
                            logger.log(Level.FINE, result);
                            if(!result.equals("null")){
                                if(from.equalsIgnoreCase("submit")){
                                    JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(result), loggedInUser);
                                    logger.log(Level.FINE, details.toString());
                                    response.setContentType("application/json");
                                    response.getWriter().print(details);
                                    return;
                                }
                                response.getWriter().write(result);
                            }
                        }
                        return;
                    }

                    // An empty or null id list leaves the body empty; otherwise details are
                    // returned, with the flag false for from=submit and true for any other from.
                    if(module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getIds")){
                        String searchstr = request.getParameter("searchstr");
                        if(searchstr != null && !searchstr.trim().equals("") && loggedInUser != null){
                            ArrayList<Long> result = SuggestUtil.getInstance().getAnnouncementIds(searchstr, new Integer(3), loggedInUser);
                            logger.log(Level.FINE, "{0}", result);
                            if(result!=null && !result.isEmpty()){
                                JSONObject details;
                                if(from.equalsIgnoreCase("submit")){
                                    details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, false);
                                }
                                else {
                                    details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, true);
                                }
                                response.setContentType("application/json");
                                response.getWriter().print(details);
                                return;
                            }
                        }
                        return;
                    }
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getsolutionsettings")){
                        JSONObject details = SolutionUtil.getInstance().getSolutionSettingsAsJSON();
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                   }
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("savesolutionsettings")){
                        // solutionsettings must be JSON object text; it is trimmed and parsed
                        // before SolutionUtil saves it, and the util's reply is returned.
                        String solutionsettingsString = request.getParameter("solutionsettings");
                        JSONObject jObject  = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().saveSolutionSettings(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                   }
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionActive")){
                        // The solutionId parameter is parsed as JSON object text, not as a bare
                        // id, before being passed on; the expired action below reads it the same
                        // way.
                        String solutionsettingsString = request.getParameter("solutionId");
                        JSONObject jObject  = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().updateSolutionAsActive(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                   }
                    if(module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionExpired")){
                        String solutionsettingsString = request.getParameter("solutionId");
                        JSONObject jObject  = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().updateSolutionAsExpired(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                   }
                    // Any other from-based POST ends with an empty body.
                    return;
                }
         
                // approval_module=clarification selects the ApprovalClarificationReminder
                // notification, any other value ApprovalReminder. Content is saved only when the
                // decoded token is non-blank, but result stays true when it is blank; a missing
                // tokenValue or subjectVal makes decode throw and result false.
                if(module.equalsIgnoreCase("admin") && action!=null && action.trim().equals("saveApprovalReminderDesc"))
                {
                    boolean result = true;
                    try{
                        tokenValue=URLDecoder.decode(tokenValue);
                        String subject = URLDecoder.decode(request.getParameter("subjectVal")); //No I18N
                        String approval_module = request.getParameter("approval_module"); //No I18N
                        String notifType = "clarification".equals(approval_module) ? "ApprovalClarificationReminder" : "ApprovalReminder"; //No I18N
                        logger.log(Level.FINE, "tokenValue: {0}",tokenValue);
                        if(tokenValue != null && !"".equals(tokenValue.trim())){
                            NotificationFactory.getInstance().updateNotificationContent(notifType,subject,tokenValue);
                     }
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception occured while saving Approval Reminder description :: {0}", e);
                        result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));

                    return;
                }

                else if(module.equalsIgnoreCase("admin") && action!=null && action.trim().equals("saveApprovalTokenValue")){
                    
                    // Saves the decoded token under ApprovalEmailReplyAction for the category
                    // named by notifyType, then echoes the token HTML-attribute-encoded together
                    // with a status. If decoding throws, the raw parameter is echoed with status
                    // failure.
                    boolean result = true;
                   String status = "success"; //NO I18N
                    try{
                        tokenValue=URLDecoder.decode(tokenValue); //NO I18N
                        String notifyType = request.getParameter("notifyType"); //NO I18N
                        logger.log(Level.FINE, "tokenValue: {0}",tokenValue); //NO I18N
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue(notifyType,"ApprovalEmailReplyAction",tokenValue); //NO I18N
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
                        result=false;
                        status = "failure"; //NO I18N
                    }
                    JSONObject responseJSON = new JSONObject();
                    responseJSON.put("token", XSSEncoder.getInstance().encodeHTMLAttribute(tokenValue)); //NO I18N
                    responseJSON.put("status", status); //NO I18N

                    PrintWriter out = response.getWriter();
                    out.print(responseJSON);
                    out.close();
                    return;
                }else if(module.equalsIgnoreCase("admin") && action!=null && action.trim().equals("saveApprovalAcknowledgement")) {
                    // notificationtype chooses the notification whose subject and content are
                    // replaced, again only for a non-blank token. The system-log text differs for
                    // one specific notification type, and the log entry is written even when the
                    // token was blank.
                    boolean result = true;
                    try{
                        String notificaitontype = request.getParameter("notificationtype"); //No I18N
                        tokenValue=URLDecoder.decode(tokenValue);
                        String subject = URLDecoder.decode(request.getParameter("subjectVal")); //No I18N
                        logger.log(Level.FINE, "tokenValue: {0}",tokenValue);
                        if(tokenValue != null && !"".equals(tokenValue.trim())){
                            NotificationFactory.getInstance().updateNotificationContent(notificaitontype,subject,tokenValue);
                        }
                        String message = "Approval action acknowledgement template is updated";
                        if(notificaitontype.equalsIgnoreCase("ApprovalZiaActionAcknowledgement")){	//NO I18N
                            message = "Acknowledgement template when Zia couldn't predict is updated";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", message, "", 2, 2); //NO I18N
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception occured while saving Approval Action Acknowledgement :: {0}", e);
                        result=false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;
                }
             }    
            // PROBLEMID is a repeated parameter; the site restriction is checked for the whole
            // list in one call before anything is deleted. The reply starts as message failure,
            // becomes success only after deleteProblems returns, and carries error sitecheckfailed
            // when the check fails.
            if(action != null && action.trim().equals("deleteProblem")){

                JSONObject responseText = new JSONObject();
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");

                String[]  problemIds  = request.getParameterValues("PROBLEMID"); //No I18N
                responseText.put("message","failure");
                boolean validated = ProblemAndChangeUtil.getInstance().checkSiteRestrictionForList("Problem", problemIds);
                if(validated){
                    ProblemManagementUtil.getInstance().deleteProblems(problemIds);
                    responseText.put("message","success"); //NO I18N
                }
                else{
                    responseText.put("error","sitecheckfailed");
                }
                response.getWriter();
                response.getWriter().print(responseText.toString());
                return;
            }
            // Only SDAdmin or HelpdeskConfig users may set the ShowInvalidRequestRulesInfo header
            // flag to false; others are redirected. The success path writes no body.
            if(action != null &&  action.trim().equals("disable_ShowInvalidRequestRulesInfo")){
		logger.log(Level.INFO, "Going to disable global config for ShowInvalidRequestRulesInfo");
                try{
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("ShowInvalidRequestRulesInfo","header","false");
			}else{
				logger.log(Level.INFO, "User are not allowed to close invalid request rules info");
				response.sendRedirect("/jsp/AuthError.jsp");
				return;
			}
                }catch (Exception e){
			logger.log(Level.INFO, "Exception occurred while trying to update ShowInvalidRequestRulesInfo global config");
			e.printStackTrace();
		}
                return;
            }
            if(action != null && action.equals("portalCustomization")){
                // Restricted to SDOrgAdmin. portalType=publish deletes portalDraft.html and writes
                // the data to portalPublish.html; any other value writes portalDraft.html. The
                // write is then logged with the file size, path, user, module and client IP.
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                    response.sendRedirect("/jsp/AuthError.jsp"); // No I18N
                    return;
                }
                String data = request.getParameter("data");
                String portalFileName = "portalDraft.html";
                String portalType = request.getParameter("portalType");
                String rootPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"esm"+File.separator;
                if(portalType.equals("publish")) {
                    CommonUtil.getInstance().deleteFile(rootPath+portalFileName);
                    portalFileName = "portalPublish.html";
                }
                CommonUtil.getInstance().writeFile(rootPath+portalFileName, data);
                File portalFile = new File(rootPath+portalFileName);
                SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), portalFileName, portalFile.length(), rootPath, ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(request), true);
                response.setContentType("text/json"); //NO I18N
                return;
            }
            if(action != null && action.equals("loginCustomization")){
                String data = request.getParameter("data");
                String rootPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"login"+File.separator;
                // With an MSP licence, persistentAccountId must be numeric. A non-clean save for
                // an account other than the MSP organization writes only that account's file, e.g.
                // 7_custom.html for account 7. Otherwise Login.html and custom.html are
                // overwritten, and a clean save for such an account also deletes its own file.
                // Without an MSP licence both shared files are written.
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    Long accountId = new Long(request.getParameter("persistentAccountId"));
                    boolean isClean = Boolean.parseBoolean(request.getParameter("isClean"));
                    if(!isClean && accountId!=null && accountId>0 &&  !MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)){
                        CommonUtil.getInstance().writeFile(rootPath+accountId+"_custom.html", data);
                    }else{
                        CommonUtil.getInstance().writeFile(rootPath+"Login.html", data);
                        CommonUtil.getInstance().writeFile(rootPath+"custom.html", data);

                        // Overwriting MSP Org settings will delete the org specific customization settings
                        if(isClean && accountId!=null && accountId>0 && !MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)){
                            CommonUtil.getInstance().deleteFile(rootPath+accountId+"_custom.html");
                        }
                    }
                }else{
                    CommonUtil.getInstance().writeFile(rootPath+"custom.html", data);
                    CommonUtil.getInstance().writeFile(rootPath+"Login.html", data);
                }
                // Called after every write path, once the new login page is on disk.
                SDPSamlUtil.getInstance().checkSamlCssInCustomizedLoginPage();
                response.setContentType("text/json"); //NO I18N
                return;
            }
            if("organize_request_catalog".equalsIgnoreCase(action)){
                String categorySortIndexJSONStr = request.getParameter("categorySortOrder");
                String templateSortIndexJSONStr = request.getParameter("templateSortOrder");
                // serviceCategoryId is parsed before the try, so a missing or bad value reaches
                // the outer catch instead of the failure reply below.
                Long parentServiceId = Long.parseLong(request.getParameter("serviceCategoryId"));
                DataObject sortDO = null;
                JSONObject result = new JSONObject();
                try{
                    JSONObject categorySortIndexJSON = new JSONObject(categorySortIndexJSONStr);
                    JSONObject templateSortIndexJSON = new JSONObject(templateSortIndexJSONStr);
                    // An empty category order is turned into an exception so it gets the same 500
                    // and failure reply as any other error; templates are reordered under the
                    // service only when their order object is non-empty.
                    if(categorySortIndexJSON.length()==0){
                        throw new Exception("Invalid Input");
                    }
                    ServiceCatalogUtil.getInstance().reorderServiceCategories(categorySortIndexJSON);
                    if(templateSortIndexJSON.length()!=0){
                        ServiceCatalogUtil.getInstance().reorderTemplates(parentServiceId,templateSortIndexJSON);
                    }
                    result.put("status", "success");
                }catch(Exception e){
                    e.printStackTrace();
                    response.setStatus(500);
                    result.put("status", "failure");
                }
                response.setContentType("application/json");
                response.getWriter().print(result);
                return;
            }
            if("setRequestCancelStatus".equals(action)){
                boolean cancelStatusConfigCompleted = false;
                try{
                    // Runs only when getStatusID("Cancelled") returns null. useExistingStatusid
                    // takes precedence over createNewStatus: an existing status is converted only
                    // if it is not pending, getting INTERNALNAME Cancelled and ISDELETED false; a
                    // new status needs a non-blank statusName and is created non-pending without
                    // stopping the clock. The body is true only when one of these completed.
                    if((HdServiceDeskUtil.getInstance().getStatusID("Cancelled")==null)){
                        if(request.getParameter("useExistingStatusid") != null){
                            String statusIdStr = request.getParameter("useExistingStatusid");
                            // useExistingStatusid must be numeric; if no StatusDefinition row
                            // comes back, the flag stays false.
                            Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), Long.valueOf(Long.parseLong(statusIdStr)), 0);
                            DataObject staDO = DataAccessUtil.getInstance().get("StatusDefinition", criteria);
                            if (staDO.containsTable("StatusDefinition")) {
                                Row row = staDO.getFirstRow("StatusDefinition");
                                boolean isPending = (boolean) row.get("ISPENDING");
                                if(isPending == false){
                                    row.set("INTERNALNAME", "Cancelled");
                                    row.set("ISDELETED", false); //NO I18N
                                    staDO.updateRow(row);
                                    ResourcesUtil.getInstance().update(staDO);
                                    cancelStatusConfigCompleted = true;
                                }
                            }
                        }
                        else if(request.getParameter("createNewStatus") != null){
                            String status = request.getParameter("statusName"); //NO I18N
                            if(status != null && !"".equals(status.trim())){
                                DataObject statusDO = ResourcesUtil.getInstance().constructDataObject();
                                Row statusRow = new Row("StatusDefinition");    //NO I18N
                                statusRow.set("STATUSNAME",status);
                                statusRow.set("STATUSDESCRIPTION", request.getParameter("statusDescription"));
                                statusRow.set("STATUSCOLOR", request.getParameter("statusColor"));//NO I18N
                                statusRow.set("INTERNALNAME", "Cancelled"); //NO I18N
                                statusRow.set("ISPENDING", false); //NO I18N
                                statusRow.set("STATUSSTOPCLOCK", false); //NO I18N
                                statusDO.addRow(statusRow);
                                ResourcesUtil.getInstance().add(statusDO);
                                cancelStatusConfigCompleted = true;
                            }
                        }
                    }
                    // After a successful setup the CancelStatusConfigured flag is saved and the
                    // sample lifecycle files are swapped. Only when both exist is
                    // SampleRequestLifeCycle.json deleted and SampleRequestLifeCycle_New.json
                    // renamed to take its name; if the delete fails, the rename is skipped and
                    // both files stay.
                    if(cancelStatusConfigCompleted){
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CancelStatusConfigured","RequestFeatures","true");
                        File sampleFileWithoutCancelStatus = new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "SampleRequestLifeCycle.json");	//No I18N
                        File sampleFileWithCancelStatus = new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "SampleRequestLifeCycle_New.json");
                        if(sampleFileWithCancelStatus.exists() && sampleFileWithoutCancelStatus.exists()){
                            if(sampleFileWithoutCancelStatus.delete()){
                                logger.log(Level.INFO, "SampleRequestLifeCycle.json deleted sucessfully.");
                                File sampleFileWithCancelStatus1 = new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "SampleRequestLifeCycle.json");
                                if(sampleFileWithCancelStatus.renameTo(sampleFileWithCancelStatus1)){
                                    logger.log(Level.INFO, "SampleRequestLifeCycle_New.json renamed as SampleRequestLifeCycle.json");
                                }else{
                                    logger.log(Level.INFO, "unable to rename SampleRequestLifeCycle_New.json to SampleRequestLifeCycle.json");  //No I18N
                                }
                            }else{
                                logger.log(Level.INFO, "unable to delete SampleRequestLifeCycle.json");  //NO I18N
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    cancelStatusConfigCompleted = false;
                }

                response.getWriter().write(Boolean.toString(cancelStatusConfigCompleted));
                return;
            }
            if(action != null && "mark_announcement_as_read".equals(action.trim())){
                // Marks the notification read for the current user; with no return, the reply is
                // the fallback 0.
                Long dynamicNotifId = Long.parseLong(request.getParameter("dynamicNotifId"));
                TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId,ServiceDeskUtil.getInstance().getUserId());
            }           
            // Only SDAdmin users save the two SSP_Tour values, which are echoed back as given. For
            // other users the action matches nothing and 0 is printed.
            if("updateTourSettings".equals(action) &&  ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                String watingTime = request.getParameter("waiting_time"); //NO I18N
                String flag = request.getParameter("tour_in_help");  //NO I18N
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour","waiting_time",watingTime,"Saving waiting time to show tour again if skipped in milliseconds "); //No I18N
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour","tour_in_help",flag,"flag to show help tour option in profile settings "); //No I18N
                JSONObject returnJSONObj = new JSONObject();
                returnJSONObj.put("tour_in_help", flag); //No I18N
                returnJSONObj.put("waiting_time", watingTime); //No I18N

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                pw.println(returnJSONObj);
                pw.close();
                return;
            }
            if("update_tour_progress".equals(action)){
                PrintWriter out = response.getWriter();
                // ProductTourUtil reads its own parameters from the request and returns the
                // progress JSON.
                JSONObject progressObj = ProductTourUtil.getInstance().updateUserTourProgress(request);
                response.setContentType("application/json"); //NO I18N
                out.print(progressObj);
                out.close();
                return;
            }
            // Counterpart of register_page_user: removePageUser gets the same user id and session
            // id pair. When it returns 0, the other viewers are sent a removePageUser message; the
            // count is returned either way, or an empty object if something throws.
            if("remove_page_user".equals(action)){
                PrintWriter out = response.getWriter();
                JSONObject countObj = new JSONObject();
                try{
                    String moduleid = request.getParameter("moduleid");
                    String page_module = request.getParameter("module");
                    Long userID = HdServiceDeskUtil.getInstance().getUserId();
                    HttpSession session = request.getSession();
                    int count = NotificationUtil.getInstance().removePageUser(userID.toString(), session.getId(), page_module, moduleid);
                    if(count == 0){
                        Message removeUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID), 5000L, userID.toString(), page_module, "removePageUser", moduleid);
                        NotificationServlet.sendUserPageMessage(userID.toString(), removeUserMessage, page_module, moduleid);
                    }
                    countObj.put("count", count);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                response.setContentType("application/json"); //NO I18N
                out.print(countObj);
                out.close();
                return;
            }
            // Allowed only while showWORefreshTime is true. The refresh time is kept in the
            // session under refresh_ plus the helpdesk id, e.g. refresh_3, and as the REFRESH-TIME
            // user preference; with no return, the body is the fallback 0.
            if("setRefreshFreqFromTaskList".equals(action) && HdServiceDeskUtil.getInstance().showWORefreshTime()) {
                String refreshTime = request.getParameter("refreshTime");
                request.getSession().setAttribute("refresh_"+MDHThreadLocal.getHelpdesk(), refreshTime);
                ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "REFRESH-TIME", refreshTime);
                response.setContentType("application/json");
            }
            if("admin".equalsIgnoreCase(module) && "saveRequestCloseNotification".equals(action.trim())){
                String result = "true";
                try{
                    tokenValue=URLDecoder.decode(tokenValue);
                    logger.log(Level.FINE, "tokenValue: {0}",tokenValue);
                    tokenValue = tokenValue.replaceAll("http://", "");//NO I18N
                    NotificationFactory.getInstance().updateNotificationContent("SurveyLink_RequestClose_Notification", "Surveylink for request close notification template", tokenValue);
                }
                catch(Exception e){
                	logger.log(Level.SEVERE, "Exception occured while updating a $SurveyContent token content:: {0}", e);
                	result=e.getMessage();
                }
                response.getWriter().write(result);
                return;
            }
             // search is both the work order whose access is checked and, through
             // getParameterValues, the list of incidents to detach. The work order's mapping row
             // gives the change, problem or project id, and that id is what the fallback print
             // returns after a successful detach.
             if(action != null && action.trim().equals("detach")){
                logger.log(Level.INFO, "SDAjaxServlet>>> detach mappedId");
                String[] incidents =request.getParameterValues("search");
                if(search != null && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(search))))
                {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                // Failures inside the change dissociation call, like those in the causedbychange
                // and project paths, answer 401 with no body.
                if("change".equalsIgnoreCase(module)){
                    requestedId =  getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
                    try {
                        CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
                    }
                    catch (Exception ex)
                    {
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                }
                else if("causedbychange".equalsIgnoreCase(module)){
                    requestedId =  getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
                    try {
                        CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
                    }
                    catch (Exception ex)
                    {
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                }
                else if(module.equalsIgnoreCase("problem")){    //No I18N
                    requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search); //No I18N
                    // The problem path checks the problem's site restriction before dissociating;
                    // a failed check answers 401.
                    if(!ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", requestedId))
                    {
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(requestedId.toString(), incidents,ServiceDeskUtil.getInstance().getUserId());
                }
                else if(module.equalsIgnoreCase("project")){    //No I18N
                    logger.log(Level.FINE, "SDAjaxSevlet inside projecct module check and dissociation is completed{0}",search);
                    requestedId = getMappedID("WOToProjects", "WORKORDERID", "PROJECTID", search); //No I18N
                    logger.log(Level.FINE, "SDAjaxSevlet requestedId{0}",requestedId);
                    try {
                        // Projects detach only the request named by search, not the whole
                        // incidents list.
                        ProjectRequestAssociationUtil.getInstance().disassociateProjectToRequestInDB(requestedId, new Long[] {Long.valueOf(search)});
                    }
                    catch (Exception ex)
                    {
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                }
            }
            // Open only to technicians with ModifyRequests. type picks the record kind:
            // Notification uses NOTIFICATIONID, Notes goes through the v3 request_note API, and
            // any other type is updated directly by CONVERSATIONID.
            if(action != null && action.trim().equals("swapconverse") && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")){
                String columnName = "CONVERSATIONID"; //No I18N
                 logger.log(Level.FINE, "SDAjaxServlet>>> Swap Converse");
                 String tableName=request.getParameter("type");
                 String isPublic=request.getParameter("isPublic");
                 if(tableName.equalsIgnoreCase("Notification")) {
                     columnName = "NOTIFICATIONID";
                 }
                 else if (tableName.equalsIgnoreCase("Notes")){
                     JSONObject input = new JSONObject();
                     // isPublic is read with Boolean.valueOf, so anything other than true in any
                     // case hides the note from the requester.
                     input.put("show_to_requester", Boolean.valueOf(isPublic));
                     Entity woEnti = Entity.getByName("request");
                     // Builds the note's API path from woID and search: woID 100 and search 55
                     // give /requests/100/notes/55.
                     String urlPath = "/requests/" + request.getParameter("woID") + "/notes/" + search;
                     NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

                     APIRequest apirequest = SDPAPIUtil.invokeAPICall("request_note", new Long(search), EntityOperation.UPDATE,input, navInfo, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, null, false);             
                    if(SDPAPIUtil.isAPICallSuccessfull(apirequest))
                    {
                        // History is written only after the API call succeeds.
                        ConversationUtil.getInstance().createHistoryForConv(tableName, Boolean.parseBoolean(isPublic), new Long(search), request.getParameter("woID"));
                        JSONObject output = (JSONObject) apirequest.er.getData();
                        PrintWriter out = response.getWriter();
                        JSONObject obj = new JSONObject();
                        obj.put("status","success");  //No I18N
                        response.setContentType("application/json"); //NO I18N
                        out.print(obj);
                        out.close();
                        return;
                    }
                    else
                    {
                        // A status_code of 4002 is treated as a permission refusal, as the log
                        // line says, and redirects to the auth page; any other failure returns the
                        // API message with status failure.
                        JSONObject resultJSON = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apirequest);
                        if(resultJSON != null && resultJSON.has("status_code") && resultJSON.optString("status_code")!=null && !resultJSON.optString("status_code").equals(""))//No I18N
                        {
                            int statusCode = Integer.parseInt(resultJSON.optString("status_code"));//NO I18N
                            if(statusCode == 4002)//NO I18N
                            {
                                logger.log(Level.INFO, "User doesnot have permission to edit/delete notes");
                                response.sendRedirect("/jsp/AuthError.jsp");//NO I18N
                                return;
                            }
                        }
                        PrintWriter out = response.getWriter();
                        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                        JSONObject obj = new JSONObject();
                        obj.put("message",resultJSON.optString("message"));  //No I18N
                        obj.put("status","failure");
                        response.setContentType("application/json"); //NO I18N
                        out.print(obj);
                        out.close();
                        return;
                    }
                }
                 
                 // Non-note records are updated and their history written here; with no return,
                 // the reply is the fallback 0.
                 if(!tableName.equalsIgnoreCase("Notes")){
                    ConversationUtil.getInstance().updateSwapConverse(tableName, isPublic, columnName, search);
                    ConversationUtil.getInstance().createHistoryForConv(tableName, Boolean.parseBoolean(isPublic), new Long(search), request.getParameter("woID"));
                 }
            }
            if (action != null && action.equals("revokePmpAPIKey")) {
                PrintWriter out = response.getWriter();
                JSONObject revokeAPIResponse = PmpIntegration.getInstance().revokePmpAPIKey();
                response.setContentType("application/json");
                out.print(revokeAPIResponse);
                out.close();
                return;
            }
            if(action != null && action.equals("RemoveSSPImage")) {
                // When the helpdesk does not allow DB operations, a DataAccessException is thrown
                // and the outer catch leaves the reply empty.
                if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
                    logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                    throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
                }
                JSONObject result = new JSONObject();
                String imageName = request.getParameter("imageName");
                // Directory traversal characters are stripped first, and the name must then equal
                // one listed by getSSPImagesList; otherwise nothing is deleted and the reply is
                // {}.
                imageName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(imageName);
                JSONArray sspImages = getSSPImagesList().getJSONArray("ssp_images");
                // The loop stops at the first exact, case-sensitive match.
                for(int i=0; i<sspImages.length(); i++){
                     if(imageName.equals(sspImages.getString(i))){
                         // If getAllHelpdeskData finds any CreatorDashboard row for this criteria
                         // on STRUCTURE and the image name, the image is kept and the images.used
                         // message is returned instead.
                         Criteria imageCri = new Criteria(Column.getColumn("CreatorDashboard","STRUCTURE"), imageName, 12, false);
                         DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData("CreatorDashboard", imageCri);
                         if(dobj.containsTable("CreatorDashboard")){
                             result.put("failure", new JSONObject().put("message",ResourcesUtil.getInstance().getResourceBundle(request).getString("zc.settings.builder.images.used")));
                         } else {
                             // The delete path is relative to the working directory,
                             // ../custom/widgets/SSP/images/ plus the name, and success holds
                             // FileAccessAPI's boolean.
                             boolean isSuccess = FileAccessAPI.getInstance().deleteFile(".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator + "images"+ File.separator+imageName);
                             result.put("success", isSuccess);
                         }
                         break;
                     }
                }
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-disposition","attachment; filename=RemoveSSPImage.json");
                out.print(result);
                out.close();
                return;
           }
            // Runs only for technicians. The menu must appear in the allowed menus for the
            // request's template, the user must have access, isAllowedMenu must accept it, and the
            // request must not be in the trash; failing any of these gives the autherror message
            // with result failure.
            if("EXECUTE_MENU_ACTION".equals(action) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                 if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
                     response.sendError(HttpServletResponse.SC_FORBIDDEN);
                 }

                 Long requestID = Long.parseLong(request.getParameter("woid"));
                 Long menuID = Long.parseLong(request.getParameter("menuid"));
                 // The request's template is the context passed to getAllowedMenus, so which menus
                 // are allowed depends on it.
                 Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID.toString());
                 HashMap additionalProps = new HashMap();
                 additionalProps.put("TEMPLATEID", templateId);
                 JSONObject allowedMenusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProps);
                 JSONObject menuJSON = RequestActionExecutionUtil.getInstance().getMenuDetails(menuID);
                 JSONObject responseJSON = new JSONObject();

                 if(!allowedMenusJSON.has(menuID.toString()) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID) || !RequestActionExecutionUtil.getInstance().isAllowedMenu(menuJSON, requestID.toString()) || WorkOrderUtil.getInstance().isTrashRequest(requestID)) {
                    responseJSON.put("message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"));
                    responseJSON.put("result","failure");
                 }
                 else
                 {
                     menuJSON.put("module", "Request");
                     menuJSON.put("itemid", requestID);
                     // The action's reply has operation removed, message rewritten as a string and
                     // result lower-cased, so SUCCESS becomes success.
                     responseJSON = ActionExecutionUtil.getInstance().invokeAction(menuJSON);
                     responseJSON.remove("operation");
                     String message = responseJSON.get("message").toString();
                     responseJSON.put("message",message);
                     responseJSON.put("result", responseJSON.get("result").toString().toLowerCase());
                     logger.log(Level.INFO, "MENU_ACTION response : {0}",responseJSON);
                 }
                 PrintWriter out = response.getWriter();
                 response.setContentType("application/json"); //NO I18N
                 response.setHeader("Content-disposition","attachment; filename=response.json");

                 out.print(responseJSON);
                 out.close();
            }
             // Fallback reply: 0, or the mapped id left by detach.
             PrintWriter out = response.getWriter();
            out.print(requestedId);
            out.close();
            logger.log(Level.INFO, "SDAjaxSevlet process is completed");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the rows of tableName whose mapColumn matches search and returns reqColumn of the
     * first one as a Long, or null when no row comes back. The value goes through toString before
     * parsing, so any numeric column type works. Used by getRequestedID in doGet and by detach in
     * doPost, always with WORKORDERID as mapColumn.
     */
    private Long  getMappedID(String tableName, String mapColumn, String reqColumn, String search) throws Exception{
        logger.log(Level.INFO,"Inside getting the "+reqColumn+" for "+mapColumn+" from "+tableName);
        DataObject mappedFieldsDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, mapColumn), search, 0));
        if(mappedFieldsDO.containsTable(tableName)){ 
            Row rowMappedField = mappedFieldsDO.getFirstRow(tableName);
            return new Long(rowMappedField.get(reqColumn).toString());
        }
        return null;
    }
    
     /**
      * Selects WORKORDERID and OWNERID from WorkOrderStates for the given work order and returns
      * OWNERID of the first row, or null when no row comes back. The cast requires OWNERID to be
      * returned as a Long.
      */
     private Long getOwnerID(String workorderID) throws Exception {        
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID, 0);
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        DataObject woDO = DataAccessUtil.getInstance().get(sqi);
        if(woDO.containsTable("WorkOrderStates")){
            Iterator iter = woDO.getRows("WorkOrderStates");
            if(iter.hasNext()){
                Row row = (Row)iter.next();
                Long ownerID = (Long)row.get("OWNERID");
                return ownerID;
            }
        }
        return null;
    }

    /**
     * Accepts a list with both brackets or with none: [12, 7] and 12,7 both give [12, 7]. A
     * bracket on one side only is not stripped and makes parsing fail, as does an empty string;
     * the doGet callers check for blank input first.
     */
    private ArrayList getIdsAsArrayList(String ids){
        if(ids.startsWith("[") && ids.endsWith("]")){
            ids = ids.substring(1, ids.length()-1);
        }
        // Each piece is trimmed before Long.parseLong, so spaces after commas are accepted.
        String[] ids1 = ids.split(",");
        Long[] ids2 = new Long[ids1.length];
        for(int i=0;i<ids1.length;i++){
            ids2[i] = Long.parseLong(ids1[i].trim());
        }
        return new ArrayList(Arrays.asList(ids2));
    }

    /**
     * Builds the reminders JSON for the current user from at most 25 TaskTable rows, sorted by
     * TASKSTATUS then TASKDATE, each paired with the flag at the same position in oo. Returns null
     * on any failure.
     */
    private JSONObject getMyReminderDetails(HttpServletRequest request)
    {
        Vector reminderVec = new Vector();
        Vector cc=new Vector();
        Vector oo=new Vector();
        JSONObject json = new JSONObject();
        int maxUserRecords = 25;
        try{
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            Long sdUserId = HdServiceDeskUtil.getInstance().getUserId();
            Criteria cr1 = new Criteria(Column.getColumn("TaskTable", "USERID"), sdUserId, 0); //NO I18N
            cc.addElement("TASKSTATUS");  //No I18N
            cc.addElement("TASKDATE"); //NO I18N
            oo.addElement(Boolean.FALSE);
            oo.addElement(Boolean.TRUE);
            reminderVec = DBUtilities.getInstance().getResultAsVectorOfHashtable("TaskTable", cr1, cc, oo, maxUserRecords);
            int reminderCount=0;
            ArrayList reminderList = new ArrayList();
           
            for(int i=0; i < reminderVec.size(); i++){
               Hashtable reminderDetails = (Hashtable)reminderVec.elementAt(i);
               // Change and Release reminders are dropped unless ChangeModule is enabled; the
               // 25-row limit applies before this filter, so reminderCount can be below 25 even
               // when the user has more reminders.
               if(!Arrays.asList("Change", "Release").contains((String)reminderDetails.get("MODULE")) || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){ //No I18N
                   String remText = (String)reminderDetails.get("TASKTEXT");
                   Long remDate = (Long)reminderDetails.get("TASKDATE");
                   String remStat = (String)reminderDetails.get("TASKSTATUS");
                   Long remId = (Long)reminderDetails.get("TASKID");
                   String remIdStr = remId.toString();
                   // The date is formatted for the current user, with the sdp.common.na text as
                   // the fallback.
                   String rd =SDUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),new Long(remDate),bnd.getString("sdp.common.na"));
                   JSONObject reminderObj = new JSONObject();
                   reminderObj.put("remText",remText);  //NO I18N
                   reminderObj.put("remIdStr",remIdStr);    //NO I18N
                   reminderObj.put("remStat",remStat);  //NO I18N
                   reminderObj.put("rd",rd);    //NO I18N
                   reminderList.add(reminderObj);
                   reminderCount++;
               }
           }
            json.put("reminders",reminderList);  //NO I18N
            json.put("reminderCount",reminderCount);  //NO I18N
            return json;
        }catch(Exception ex){
            logger.log(Level.INFO, "Exception while getting my Reminder details" +ex.getMessage());
            ex.getMessage();
            ex.printStackTrace();
        }
        return null;
    }

        /**
         * Adds node to items as a tree entry and returns the running id counter. Files count only
         * with a txt, xml, log, zip, props or json ending; a directory counts only if it keeps at
         * least one entry, and any WEB-INF directory is skipped with its contents. path grows by
         * /name per level, so logs/server/a.log gets /logs/server/a.log.
         */
        private int getLogsDirectoryFilesList(File node, JSONArray items, int index,String path) throws Exception {
            String fileName= node.getName();
            path+="/"+fileName;
            if(fileName.endsWith(".txt") || fileName.endsWith(".xml") || fileName.endsWith(".log") || fileName.endsWith(".zip") || fileName.endsWith(".props") || fileName.endsWith(".json") || node.isDirectory()) {
                JSONObject leaf = new JSONObject();
                leaf.put("id", index);
                // The display text is HTML-encoded, while tooltip and the path content stay raw.
                leaf.put("text", XSSEncoder.getInstance().encodeHTML(fileName));
                leaf.put("tooltip", fileName);
                JSONObject userdata = new JSONObject();
                userdata.put("name", "path");
                userdata.put("content", path);
                leaf.put("userdata", new JSONArray().put(userdata));
                if (node.isDirectory()) {
                    if(fileName.equals("WEB-INF")) {
                        return index;
                    }
                    String[] subNote = node.list();
                    JSONArray childNode =new JSONArray();
                    for (String filename : subNote) {
                        // Each child gets the next id before the call, and the returned counter
                        // carries on to the next sibling; skipped entries still use up a number,
                        // so ids rise in visit order with gaps.
                        index = getLogsDirectoryFilesList(new File(node, filename),childNode, ++index,path);
                    }
                    // The item array and child count are set before deciding whether to keep the
                    // directory; only a kept directory advances the counter once more.
                    leaf.put("item", childNode);
                    leaf.put("child",childNode.length());
                    if(childNode.length()>0) {
                        items.put(leaf);
                        index++;
                    }
                }else {
                    // Files whose name contains zrmeinteglog_ are kept only for the current
                    // helpdesk: with helpdesk 3 the name must contain zrmeinteglog_-3_.
                    if((fileName.contains("zrmeinteglog_") && !fileName.contains("zrmeinteglog_"+(-1*MDHThreadLocal.getHelpdesk()) + "_"))){
                        return index;
                    }
                    items.put(leaf);
                }
            }
            return index;
    }

    /**
     * Writes a widget's HTML file into the response. SSP_SEARCH builds a search-widget path from
     * the theme; ids containing a dash are upload entries in SelfServiceUtil.fileWidgetAccessIds,
     * readable only by the uploading user; other ids are looked up in the cached
     * ExternalWidgetDetail rows and checked by view type. The resulting path must start with
     * /custom/widgets/ and end in .html or .htm before it is read.
     */
    private void getWidgetContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isValidReq = false;
        String viewType = "";
        String widgetUrl = "";
        String widgetId = request.getParameter("id");
        boolean isDefaultHelpDesk = MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk());
        if("SSP_SEARCH".equals(widgetId)){
            String themeName = request.getParameter("themeName");
            String isPublished = request.getParameter("isPublished");
            String portalId = "";
            if(isPublished !=null){
                // isPublished true gives published_ plus the theme, false gives the theme plus
                // _draft; outside the IT helpdesk and the default helpdesk the folder also gets
                // the helpdesk id. Theme blue, published, helpdesk 4 gives
                // /custom/widgets/SSP/search_widget_4/published_blue.html. Without isPublished the
                // theme name is used as sent.
                themeName = Boolean.valueOf(isPublished)?"published_"+themeName:themeName+"_draft";
                if(!MDHSettings.getInstance().isITHelpdesk() && !isDefaultHelpDesk){
                    portalId = "_"+MDHThreadLocal.getHelpdesk().toString();
                }
            }
            widgetUrl = "/custom/widgets/SSP/search_widget"+portalId+"/"+themeName+".html";
        }else {
            if (widgetId.indexOf("-") != -1) {
                if (SelfServiceUtil.fileWidgetAccessIds.has(widgetId)) {
                    JSONObject accessDetails = SelfServiceUtil.fileWidgetAccessIds.getJSONObject(widgetId);
                    String fileUploadedUserId = accessDetails.getString("userId");
                    String loggedInUserId = ServiceDeskUtil.getInstance().getUserId().toString();
                    // The uploader and the current user are compared by the string form of their
                    // ids.
                    if (loggedInUserId.equals(fileUploadedUserId)) {
                        widgetUrl = accessDetails.getString("filePath");
                        isValidReq = true;
                    }
                }
                // An unknown upload id, or another user's upload, redirects to the auth page.
                if (!isValidReq) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            } else {
                // URLINFO holds a JSON object whose url is the widget file, and VIEWNAME decides
                // who may read it below; an unknown id leaves viewType empty.
                DataObject dobj = SelfServiceUtil.getInstance().getSSPDataObjectFromCache();
                Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, 0, false);
                Iterator itr = dobj.getRows("ExternalWidgetDetail", viewCriteria);
                if (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String urlInfo = (String) r.get("URLINFO");
                    viewType = (String) r.get("VIEWNAME");
                    widgetUrl = new JSONObject(urlInfo).getString("url");
                }
            }
            if(!isValidReq){
                // tech_published widgets need a technician; ssp_published and ssp_html_snippet
                // need a requester or SDAdmin; ssp_draft needs SDAdmin; any other view type is
                // treated as a dashboard view id, which must be in the user's permitted views.
                if("tech_published".equals(viewType)){
                    if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                        isValidReq = true;
                    }
                } else if ("ssp_published".equals(viewType) || "ssp_html_snippet".equals(viewType)) {
                    if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        isValidReq = true;
                    }
                } else if ("ssp_draft".equals(viewType)) {
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        isValidReq = true;
                    }
                } else {
                    if (viewType.startsWith("DashboardView_"))     //No I18N
                    {
                        // DashboardView_12 is reduced to 12 before the permitted-view check.
                        viewType = viewType.replace("DashboardView_", "");    //No I18N
                    }
                    List<String> allViewIds = ManagerialDashBoardUtil.getInstance().getUserPermittedAllViewIdList();
                    if (allViewIds.contains(viewType)) {
                        isValidReq = true;
                    }
                }
            }
            if(!isValidReq){
                // A denied view answers 400 with no body.
                response.setStatus(400);
                return;
            }
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
            // A path that fails this check throws into the catch below, so the client gets 404
            // just as for a missing file.
            if(!widgetUrl.startsWith("/custom/widgets/") || (!widgetUrl.endsWith(".html") && !widgetUrl.endsWith(".htm"))){
                throw new Exception("Invalid File Acess "+widgetUrl);
            }
            // The file is read relative to the working directory by prefixing .., using the
            // platform default charset, and copied line by line, so line endings become println's
            // separator.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(".." + widgetUrl)));
            try {
                String str;
                while ((str = in.readLine()) != null) {
                    out.println(str);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception fnf) {
            fnf.printStackTrace();
            response.setStatus(404);
        }
    }

    /**
     * Lists every file under custom/widgets/SSP/images through the recursive listing, keeps only
     * base names, and returns them under ssp_images. Files with the same name in different
     * subfolders appear more than once.
     */
    private JSONObject getSSPImagesList() throws Exception {
        FileAccessAPI fileAccess = FileAccessAPI.getInstance();
        ArrayList<String> imagesList = fileAccess.getFilesListWithRecursion(SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"widgets"+File.separator+"SSP" + File.separator + "images", null);
        JSONArray fileNames = new JSONArray();
        for ( String filePath : imagesList) {
            fileNames.put(fileAccess.getFileName(filePath));
        }
        JSONObject result = new JSONObject();
        result.put("ssp_images",fileNames);
        return result;
     }

    private void getTechHomepageCustomization(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Only technicians get a reply, the tech_published widget info for the current user as
        // JSON; other users get an empty body, since the getTechHomeJson caller returns right
        // after this call.
        boolean isAdmin = HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("technician");

        if(isAdmin) {
            SelfServiceUtil ssu = SelfServiceUtil.getInstance();
            long sdUserId = ServiceDeskUtil.getInstance().getUserId();
            String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "tech_published");
            PrintWriter pw = response.getWriter();
            response.setContentType("application/json");
            pw.println(widgetDetailsJSONString);
            pw.close();
        } 
    }
}
