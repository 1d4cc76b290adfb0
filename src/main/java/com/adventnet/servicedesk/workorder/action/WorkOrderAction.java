/*
 * Struts action that serves the pages for a single request (work order). It resolves the request
 * id and sends missing ids to a neighbour in the list, a merged parent or an archived copy. Then,
 * by the woMode parameter, it shows the record, a history diff, a purchase-request form or a
 * new-request form, quick-creates a request, splits a threaded conversation into a new request, or
 * deletes a conversation. execute reads parameters and the request's personality DataObject, fills
 * request attributes for the views, and returns an ActionForward, or null after writing the
 * response itself. The fields woUtil and changeView are assigned inside execute and read by
 * setRequestFormValues and checkOperationalTime, so those helpers depend on execute having run
 * first for the same call. validateRequestInput checks submitted parameters against template field
 * details, using the static maps and lists near the end.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function: Request Actions
 * 
 */
public class WorkOrderAction extends CommonAction {

    /**
     * Holds the WorkOrderUtil singleton. execute assigns it before any helper runs, and
     * setRequestFormValues, checkOperationalTime and the conversation steps call through it, so
     * those helpers need execute to have assigned it first.
     */
    private WorkOrderUtil woUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

    /**
     * Marks a loaded request whose ISPARENT is false: "UNAPPROVED" when the unapproved-requester
     * view applies, else "trashWO"; it is null for other requests. It is reassigned only when a
     * request id is present and its personality loads, so on other calls it keeps whatever the
     * last assignment left. setRequestFormValues reads it to switch every mode except restoreWO to
     * trashWO, and the view branch forwards to viewReq when it equals trashWO.
     */
    private String changeView = null;

    /**
     * Default Work Order Action
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Start time for the TIME_TAKEN values in the OPERATION:EXITING log lines. The first try
        // block resolves the id, may redirect to a template list and builds list navigation. Any
        // exception there is only logged, so processing goes on with whatever had been set by
        // then.
        long startTime = System.currentTimeMillis();
        // resolve the request id and the list navigation details
        try {
            // Id precedence is woID, then workOrderID, then mainReqID; each later one is read only
            // while id is still null. A value that is not a number, such as woID=abc, adds the
            // invalid-id failure message and returns the woListView forward at once.
            Long id = null;
            String woIdStr = request.getParameter("woID");
            if (woIdStr != null) {
                try {
                    id = new Long(woIdStr);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }
            if (id == null && request.getParameter("workOrderID") != null) {
                try {
                    id = new Long(request.getParameter("workOrderID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            } else if (id == null && request.getParameter("mainReqID") != null) {
                try {
                    id = new Long(request.getParameter("mainReqID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }
            // With autoWorkLog=true, the technician timer details for the current user and the
            // woID request are published as technicianTimerDetails, and the timer is then updated.
            // Both calls parse woID itself, not the resolved id, so a call that sent only
            // workOrderID or mainReqID throws here; the outer catch then logs it and skips the
            // rest of this block.
            if (request.getParameter("autoWorkLog") != null && request.getParameter("autoWorkLog").equals("true")) {
                Long techId = HdServiceDeskUtil.getInstance().getUserId();
                JSONObject technicianTimerDetails = TechnicianTimerUtil.getInstance().getWorklogDetails(Long.valueOf(woIdStr), techId);
                if (technicianTimerDetails != null) {
                    request.setAttribute("technicianTimerDetails", technicianTimerDetails);
                }
                TechnicianTimerUtil.getInstance().updateTechTimer(Long.valueOf(woIdStr), "", "true");
            }

            // Plain entry is sent to a template chooser when the default request template is
            // disabled. Plain entry means no reqTemplate, no fromModule, and a woMode outside the
            // six view, edit, approval, history, print and diff modes. The chooser is the merged
            // list when incidents and services are merged, else the incident list. For example,
            // woMode=newWO with no reqTemplate lands on incidentTemplateList in that setup.
            if (request.getParameter("reqTemplate") == null && request.getParameter("fromModule") == null
                    && (request.getParameter("woMode") == null
                            || (!request.getParameter("woMode").equalsIgnoreCase("viewWO") && !request.getParameter("woMode").equalsIgnoreCase("editWO")
                                && !request.getParameter("woMode").equalsIgnoreCase("viewWOApproval")
                                && !request.getParameter("woMode").equalsIgnoreCase("viewWOHistory")
                                && !request.getParameter("woMode").equalsIgnoreCase("printWO")
                                && !request.getParameter("woMode").equalsIgnoreCase("viewDetailsDiff")))) {
                if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled() && HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                    return mapping.findForward("mergedTemplateList");
                } else if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                    return mapping.findForward("incidentTemplateList");
                }
            }
            // NAV_DETAILS feeds the previous and next links on the details page. LIST is the id
            // list kept in the session per helpdesk, URL and PARAM build each link, and ID is the
            // resolved id, which may be null.
            HashMap navDetailsMap = new HashMap();
            ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
            String navURL = "/WorkOrder.do?woMode=viewWO";
            navDetailsMap.put("LIST", list);
            navDetailsMap.put("URL", navURL);
            navDetailsMap.put("PARAM", "woID");
            navDetailsMap.put("ID", id);
            request.setAttribute("NAV_DETAILS", navDetailsMap);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking is archived reqiest : {0}", request.getParameter("woID"));
            e.printStackTrace();
        }
        // Errors from the parent action's execute are printed and ignored, so the mode handling
        // below runs regardless.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String utype = HdServiceDeskUtil.getInstance().getUserType();
        // Set to 2 for requesters and 1 for any other user type; it is passed to storeAction
        // whenever an action is recorded.
        int userTypeInt = 1;
        if ("Requester".equalsIgnoreCase(utype)) {
            userTypeInt = 2;
        }

        woUtil = WorkOrderUtil.getInstance();
        ResourceBundle resBundle = ResourcesUtil.getInstance().getResourceBundle(request);
        WorkOrderForm woForm = (WorkOrderForm) form;

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        request.setAttribute("searchModule", "Request");
        String mode = request.getParameter("woMode");

        // woRequestMode stands in for woMode only when woMode is absent.
        if (mode == null) {
            String woRequestmode = request.getParameter("woRequestMode");
            if (woRequestmode != null) {
                mode = woRequestmode;
            }
        }

        // The history diff view needs diffID. Its HISTORYDIFFID leads to the owning history row
        // and that row's WORKORDERID; no match goes to the error page with the invalid-parameter
        // message. Users without access to that request are refused, and requesters are also
        // refused for any column other than FULLDESCRIPTION and RESOLUTION.
        if ("viewDetailsDiff".equals(mode)) {
            SDResourceBundle bundle = new SDResourceBundle(request);
            String diffID = request.getParameter("diffID");
            if (diffID != null) {
                Criteria diffCriteria = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), new Long(diffID), QueryConstants.EQUAL);
                Long woid = (Long) DBUtilities.getInstance().getResultObject("WorkOrderHistory", diffCriteria, "WORKORDERID");
                if (woid == null) {
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                String column_name = (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", diffCriteria, "COLUMNNAME");
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woid)
                        || ("Requester".equalsIgnoreCase(utype) && (!"FULLDESCRIPTION".equals(column_name) && !"RESOLUTION".equals(column_name)))) {
                    request.setAttribute("Auth-Error", true);
                    request.setAttribute("ErrorMsg", bundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/HomePage.do");
                    return mapping.findForward("AuthError");
                }
                // The diff row is fetched by primary key for its two values and column name. Its
                // parent history row then supplies the operation, owner and time, and the owner id
                // is turned into a display name.
                Row row = new Row("WorkOrderHistoryDiff");
                row.set("HISTORYDIFFID", new Long(diffID));
                DataObject diffDO = DataAccessUtil.getInstance().get("WorkOrderHistoryDiff", row);
                String currValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE");
                String prevValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "PREV_VALUE");
                String COLUMNNAME = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "COLUMNNAME");
                Long historyID = (Long) diffDO.getFirstValue("WorkOrderHistoryDiff", "HISTORYID");

                Hashtable hash = new Hashtable();

                Row histRow = new Row("WorkOrderHistory");
                histRow.set("HISTORYID", historyID);
                DataObject histDO = DataAccessUtil.getInstance().get("WorkOrderHistory", histRow);
                Long ownerID = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONOWNERID");
                String operation = (String) histDO.getFirstValue("WorkOrderHistory", "OPERATION");
                Long operationTime = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONTIME");
                String ownerName = WorkOrderUtil.getInstance().resolveColumnValue(bundle, "OWNERID", ownerID, request);

                hash.put("COLUMNNAME", RequestHistoryUtils.getInstance().getFieldName(bundle, COLUMNNAME, null));
                hash.put("OPERATIONOWNER", ownerName);
                hash.put("OPERATIONTIME", operationTime);
                // Any operation whose name contains worklog, in any letter case, is reported as
                // WORKLOG. For a worklog description update, a missing current value is shown as
                // an empty string.
                if (operation.toLowerCase().contains("worklog")) {
                    hash.put("OPERATION", "WORKLOG");
                    if (operation.equals("UPDATE_requestworklog") && COLUMNNAME.equals("Description")) {
                        if (currValue == null) {
                            currValue = "";
                        }
                    }
                } else {
                    hash.put("OPEARTION", operation);
                }
                // A previous value counts only when it is not null, not the text "null" and not
                // empty; isAdded is then false. If both values equal the history-in-file marker,
                // both texts are read through readHistoryFiles for the CURRENT and PREV sides;
                // otherwise the stored strings are shown. With no previous value the change is
                // treated as an addition: isAdded is true and only CURRENT_VALUE is set.
                if (prevValue != null && !"null".equals(prevValue) && !prevValue.isEmpty()) {
                    if ("#History_In_File#".equals(prevValue) && "#History_In_File#".equals(currValue)) {
                        request.setAttribute("isAdded", "false");
                        hash.put("CURRENT_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(Long.valueOf(diffID), "CURRENT", woid, COLUMNNAME));
                        hash.put("PREV_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(Long.valueOf(diffID), "PREV", woid, COLUMNNAME));
                    } else {
                        request.setAttribute("isAdded", "false");
                        hash.put("CURRENT_VALUE", currValue);
                        hash.put("PREV_VALUE", prevValue);
                    }
                } else {
                    request.setAttribute("isAdded", "true");
                    hash.put("CURRENT_VALUE", currValue);
                }

                request.setAttribute("Details", hash);
            }
            // Without diffID this still forwards to viewDetailsDiff, but no Details attribute is
            // set.
            return mapping.findForward("viewDetailsDiff");
        }
        String templatestatus = woForm.getReqTemplate();
        logger.log(Level.FINE, "templatestatus : {0}", templatestatus);
        String reqtemplate = request.getParameter("reqTemplate");

        logger.log(Level.FINE, "reqTemplate : {0}", reqtemplate);

        woForm.getwoMode();
        boolean reqTemplated = false;
        // Starts at 0 so the template comparison further down treats a request with no loaded
        // template as template 0. It is replaced from the personality once one loads.
        Long reqTmplId = new Long(0L);
        Boolean reqCat = false;
        Long templateServiceId = null;

        DataObject personalityDO = null;
        // The id for the personality lookup comes from the woID parameter, or from the form's
        // workOrderID when that parameter is missing or empty.
        String requestIDStr = request.getParameter("woID");
        if (requestIDStr == null || "".equals(requestIDStr)) {
            requestIDStr = woForm.getWorkOrderID();
        }
        if (requestIDStr != null && !"".equals(requestIDStr)) {
            String reqId = null;
            if (requestIDStr != null) {
                reqId = requestIDStr;
            } else {
                reqId = woForm.getWorkOrderID();
            }
            try {
                // Loading the personality is also the existence check: a missing id makes this
                // throw, and the catch below handles it by message. A loaded request with ISPARENT
                // false is shown as trash. The exception is when unapproved-requester info is
                // enabled and its requester's SDUser row has status UNAPPROVED; it then gets the
                // UNAPPROVED view and isTrash is not set.
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(reqId));
                boolean isUnapproveRequesterView = false;
                if (personalityDO != null && !personalityDO.isEmpty() && (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT") == false) {
                    if (ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo()) {
                        Long requesterId = (Long) personalityDO.getValue("WorkOrder", "REQUESTERID", (Criteria) null);
                        Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), requesterId, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", QueryConstants.EQUAL));
                        DataObject dobj = DataAccessUtil.getInstance().get("SDUser", crit);
                        if (dobj.containsTable("SDUser")) {
                            changeView = "UNAPPROVED";
                            isUnapproveRequesterView = true;
                        } else {
                            changeView = "trashWO";
                            request.setAttribute("isTrash", "Trash");
                        }
                    } else {
                        changeView = "trashWO";
                        request.setAttribute("isTrash", "Trash");
                    }
                } else {
                    changeView = null;
                }
                // Example: woMode=viewWO on a request with ISPARENT false and no unapproved
                // requester becomes trashWO. restoreWO and a null mode are left as they are.
                if (changeView != null && mode != null && !mode.equals("restoreWO") && !isUnapproveRequesterView) {
                    mode = "trashWO";
                }
                logger.log(Level.FINE, "mode is {0}", mode);
            } catch (Exception e) {
                String exMessage = e.getMessage();
                if (exMessage.equals("NO WORKORDER WITH ID " + reqId + " EXISTS")) {
                    // From list navigation, the missing id is looked up in the session list and
                    // its neighbour is chosen by navType: p for previous, n for next. If that
                    // neighbour is missing too, it is removed and the scan starts over; otherwise
                    // the missing id is removed and the list is stored back. Example: list [10,
                    // 11, 12] with 11 missing and navType n forwards to woID=12 and drops 11. When
                    // no neighbour is found, nextInQ stays 0 and the merge and archive checks
                    // follow.
                    if (request.getParameter("fromListView") != null) {
                        Long nextInQ = 0L;
                        ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                        String type = request.getParameter("navType");
                        for (int i = 0; i < list.size(); i++) {
                            Long curId = (Long) list.get(i);
                            if (reqId.toString().equals(curId.toString())) {
                                if (i > 0 && type.equals("p")) {
                                    nextInQ = (Long) list.get(i - 1);
                                }
                                if (i < (list.size() - 1) && type.equals("n")) {
                                    nextInQ = (Long) list.get(i + 1);
                                }
                                try {
                                    personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(nextInQ));
                                } catch (Exception exp) {
                                    String expMes = exp.getMessage();
                                    if (expMes.equals("NO WORKORDER WITH ID " + nextInQ + " EXISTS")) {
                                        // the next id does not exist either; drop it and scan again
                                        i = 0;
                                        list.remove(nextInQ);
                                        continue;
                                    }
                                }
                                list.remove(curId);
                                request.getSession().setAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk(), list);
                                break;
                            }
                        }
                        if (nextInQ > 0) {
                            // navType is URL-encoded because it is copied straight from the
                            // incoming parameter into the new path.
                            String newPath = "/WorkOrder.do?woMode=viewWO&fromListView=true&woID=" + nextInQ + "&navType=" + XSSEncoder.getInstance().encodeURL(type);
                            ActionForward af = new ActionForward(newPath);
                            return af;
                        }
                    }
                    logger.log(Level.INFO, "Request does not exist.  Going to check if the request : {0} got merged with another request.", reqId);
                    // A request merged into another is opened by redirecting the browser to the
                    // parent's view, with the current helpdesk as PORTALID.
                    Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(reqId));
                    if (parentWoId != null) {
                        request.removeAttribute("isTrash");
                        String newPath = "/WorkOrder.do?woMode=viewWO&woID=" + parentWoId + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                        logger.log(Level.INFO, "Request seem to be merged.  Going to open parent request : {0}", parentWoId);
                        ActionForward af = new ActionForward(newPath);
                        af.setRedirect(true);
                        return af;
                    }
                    // Check if the request is archived.
                    logger.log(Level.INFO, "Going to check if the request is archived : {0}", reqId);
                    // Archived requests are served by the archive action. These forwards are not
                    // redirects, so the browser keeps the original URL.
                    Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                    if (arcRequestId != null) {
                        logger.log(Level.INFO, "The request seem to be archived.  Hence going to open archive request id : {0}", arcRequestId);
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        ActionForward newAF = new ActionForward(arcWoPath);
                        return newAF;
                    }
                    logger.log(Level.INFO, "Going to check if the merged request is archived : {0}", reqId);
                    Long arcMergedRequestId = SDArchiveWOUtil.getInstance().getMergedArchivedRequest(new Long(reqId));
                    if (arcMergedRequestId != null) {
                        logger.log(Level.INFO, "The request seem to be merged & archived.  Hence going to open archive request id : {0}", arcMergedRequestId);
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcMergedRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        ActionForward newAF = new ActionForward(arcWoPath);
                        return newAF;
                    }
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                } else if (exMessage.startsWith("getWorkOrderPersonality >>> No rows found for the given workorder ID")) {
                    Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                    if (arcRequestId != null) {
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        ActionForward newAF = new ActionForward(arcWoPath);
                        return newAF;
                    }
                } else {
                    throw e;
                }
            }
        }
        // newPR opens the purchase-request form for a request. The user needs access to it and all
        // three of CreatePR, ModifyRequests and ModifyPR. setUserSiteDetails throws for a request
        // that is not from a catalog template, and because this step sits before the main try
        // block, that exception leaves execute.
        if ("newPR".equals(request.getParameter("woMode"))) {
            Long id = Long.valueOf(request.getParameter("woID"));
            if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(id, personalityDO)) {
                request.setAttribute("Auth-Error", true);
                request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                request.setAttribute("url", "/WOListView.do");
                return mapping.findForward("AuthError");
            }
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR")
                    && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")) {
                JSONObject json = ServiceCatalogUtil.getInstance().getRequestedAssetDetails(id);
                setUserSiteDetails(request, id);
                request.setAttribute("ASSET_DETAILS", json);
                return mapping.findForward("newPR");
            }
            return mapping.findForward("AuthError");
        }
        if (personalityDO != null && !personalityDO.isEmpty()) {
            // Template id, catalog flag and service id from the personality seed the template
            // checks below. A catalog template publishes serviceTemplate; any other template
            // publishes requestTemplate.
            reqTmplId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
            reqCat = (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            templateServiceId = (Long) personalityDO.getFirstValue("WorkOrder", "SERVICEID");
            Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
            if (reqCat) {
                request.setAttribute("serviceTemplate", reqTmplId);
                // autoApproval=yes is set when isAssignTechIfApprovedEnabled holds for the
                // template and requester, no owner is set yet, and an approval status exists that
                // is not 2.
                if (ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(reqTmplId, (Long) personalityDO.getFirstValue("WorkOrder", "REQUESTERID"))
                        && personalityDO.getFirstValue("WorkOrderStates", "OWNERID") == null
                        && (personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID") != null
                                && (Long) personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID") != 2L)) {
                    request.setAttribute("autoApproval", "yes");
                }
            } else {
                request.setAttribute("requestTemplate", reqTmplId);
            }
            // markFCR takes effect only for true or false in any letter case; any other value is
            // ignored. The user needs one of ResolvingRequest, ClosingRequest or
            // EditClosedRequest. The flag is then written only when it differs from ISFCR and the
            // status is not pending, and the success message depends on the new value. The
            // returned personality replaces the old one for the rest of the call.
            String reqFCRStatus = request.getParameter("markFCR");
            if (reqFCRStatus != null && ("true".equalsIgnoreCase(reqFCRStatus) || "false".equalsIgnoreCase(reqFCRStatus))) {
                Boolean fcrStatus = Boolean.valueOf(request.getParameter("markFCR"));
                Boolean oldFCRvalue = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ResolvingRequest")
                        && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ClosingRequest")
                        && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "EditClosedRequest")) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"), false);
                } else if (!fcrStatus.equals(oldFCRvalue) && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                    personalityDO = WorkOrderUtil.getInstance().updateFCRStatus(fcrStatus, personalityDO);
                    if (fcrStatus) {
                        request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrmarksuccessmsg"));
                    } else {
                        request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrunmarksuccessmsg"));
                    }
                }
            }
        }
        // Outside TemplatePreview, a positive reqTemplate that differs from the loaded template
        // (or any positive reqTemplate when none is loaded) sets reqTemplated. The service and
        // catalog flag are then re-read for the new template, which must be available to the user;
        // a lookup that throws counts as unavailable. Example: loaded template 5 with
        // reqTemplate=7 is checked, while reqTemplate=5 is not.
        if (!"TemplatePreview".equals(mode)) {
            if (reqtemplate != null && new Long(reqtemplate) > 0) {
                if (reqTmplId == 0 || !reqtemplate.equals(reqTmplId + "")) {
                    reqTemplated = true;
                    Long currentTemplateId = Long.valueOf(reqtemplate);
                    if (!currentTemplateId.equals(reqTmplId)) {
                        boolean validTemplate = false;
                        try {
                            templateServiceId = ServiceTemplateUtil.getInstance().getParentService(currentTemplateId);
                            reqCat = ServiceCatalogUtil.getInstance().isCatalogTemplate(currentTemplateId);
                            validTemplate = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(currentTemplateId);
                        } catch (Exception ex) {
                            validTemplate = false;
                        }
                        if (!validTemplate) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.template.notfound"), false);
                            return mapping.findForward("woListView");
                        }
                    }
                }
            }
        }

        // Filled only on the new-request path, where the template field details drive the form.
        ArrayList fieldDetails = null;
        try {
            String uType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
            // priorityArrayList is set whenever this point is reached. The priority matrix is also
            // loaded for a null mode, for newWO and for every mode other than viewWO,
            // TemplatePreview and updateWO.
            HdServiceDeskUtil.getAsArrayList(this.woUtil.priorityDefinition(), request, "priorityArrayList");

            if (mode != null && mode.equals("editWO")) {
                woForm.setUpdateWO(null);
            }
            if (mode != null && !mode.equals("newWO")) {
                if (mode.equals("viewWO") || "TemplatePreview".equals(mode) || "updateWO".equals(mode)) {

                } else {
                    HdServiceDeskUtil.getAsArrayList(this.woUtil.getPriorityMatrix(), request, "priMatrixArrayList");
                }
            } else {
                HdServiceDeskUtil.getAsArrayList(this.woUtil.getPriorityMatrix(), request, "priMatrixArrayList");
            }
            // With sites enabled, the site choice list is built. When a woID is viewed or the form
            // carries a workOrderID, the current site comes from the request's SITEID, or 0 when
            // that is empty; the personality is loaded first if it was not loaded already.
            // Technicians get getTechnicianSites for themselves and that site. Other users get
            // only their own site, or the organization-default label under key 0 when they have
            // none or it is -1.
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                request.setAttribute("ShowSite", "true");
                Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                Map sites = null;
                Long currentsiteId = null;
                if (request.getParameter("woID") != null && request.getParameter("woID") != "" && "viewWO".equals(mode)
                        || woForm.getWorkOrderID() != null) {
                    String workOrderId = null;
                    if (woForm.getWorkOrderID() != null) {
                        workOrderId = woForm.getWorkOrderID();
                    } else {
                        workOrderId = request.getParameter("woID");
                    }
                    if (personalityDO == null) {
                        personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workOrderId));
                    }
                    if (personalityDO.getFirstValue("WorkOrder", "SITEID") != null) {
                        currentsiteId = (Long) personalityDO.getFirstValue("WorkOrder", "SITEID");
                    } else {
                        currentsiteId = 0L;
                    }
                }

                if ("Technician".equals(uType)) {
                    sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID, currentsiteId);
                } else {
                    Long site = HdServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
                    sites = new Hashtable(1);
                    if (site != null && !site.equals(new Long(-1))) {
                        String siteName = (String) HdServiceDeskUtil.getInstance().getAllSite().get(site);
                        if (siteName != null) {
                            sites.put(site, siteName);
                        }
                    } else {
                        ResourceBundle bundle = (ResourceBundle) ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(loggedUserID));
                        sites.put(new Long(0), (bundle.getString("sdp.admin.org.technician.organizationdefault")));
                    }
                }
                logger.log(Level.FINE, "sites >>>>>> user: {0} {1}", new Object[] { loggedUserID, sites });
                HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", new Long(0));
            }

            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && utype.equals("Requester")) {
                // Requesters are shown all assets unless the SHOWWSOFREQINSS flag of DefaultConfigValue is set
                Criteria defaultConfigCrit = null;
                // A null criteria reads the whole DefaultConfigValue table, and only its first
                // row's SHOWWSOFREQINSS value is consulted.
                DataObject defaultConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue", defaultConfigCrit);
                if (defaultConfigDO.containsTable("DefaultConfigValue")) {
                    boolean showWSAssocToRq = (Boolean) defaultConfigDO.getFirstValue("DefaultConfigValue", "SHOWWSOFREQINSS");
                    if (!showWSAssocToRq) {
                        request.setAttribute("showAllAssets", "true");
                    }
                }
            }

            Vector udfVector = null;

            // For editWO the form's update flag is cleared, and the request's user-defined field
            // values are read from the table name that MDHSettings resolves for WorkOrder_Fields.
            if (mode != null && mode.equals("editWO")) {
                String woID = request.getParameter("woID");
                logger.log(Level.FINE, " edidWO woID {0}", woID);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", woForm.getUpdateWO());
                woForm.setUpdateWO(null);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", woForm.getUpdateWO());
                HdServiceDeskUtil sdu = HdServiceDeskUtil.getInstance();
                udfVector = sdu.getUDFWithValues(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), woID);
            }

            // Quick create and split both put isCategoryPredictionRestricted into the thread-local
            // info before any request is created.
            if ("quickReq".equalsIgnoreCase(mode) || "splitThdReq".equalsIgnoreCase(mode)) {
                MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted", true);
            }
            logger.log(Level.FINE, " f.getAddWO() : {0} f.getQuickReq() : {1}", new Object[] { woForm.getAddWO(), woForm.getQuickReq() });
            if ("quickReq".equalsIgnoreCase(mode)) {
                // Quick create is refused for a requester whose form carries an old work order id.
                // With a catalog template, the service catalog module must be enabled and, when
                // the template has a parent service, that service must be available to the user.
                if ("Requester".equals(utype) && (woForm.getOldWorkOrderID() != null)) {
                    return mapping.findForward("AuthError");
                }
                Long reqTemplateL = reqtemplate != null ? new Long(reqtemplate) : null;
                if (reqTemplateL != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateL)) {
                    if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                        return mapping.findForward("AuthError");
                    } else {
                        Long serviceId = ServiceTemplateUtil.getInstance().getParentService(reqTemplateL);
                        if (serviceId != null) {
                            boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(serviceId, reqTemplateL);
                            if (!canUseService) {
                                return mapping.findForward("AuthError");
                            }
                        }
                    }
                }

                // When Request_Security/Need_Validation is on, every mapped parameter is checked
                // against the template's field details, and any rejected names are appended to the
                // error text. Example: if technician and group were rejected, the message ends
                // with [technician, group].
                if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Security", "Need_Validation")) {
                    Vector invalidFields = validateRequestInput(request, mode, reqTemplateL, null, false);
                    if (invalidFields.size() > 0) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.admin.invalidparam") + "  " + invalidFields.toString());
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                }
                // actionName and subActionName label the ENTERING and EXITING logs and the stored
                // action. subActionName becomes Incident Quick Create when a description is
                // present.
                String actionName = "New Incident";
                boolean isSR = false;
                String subActionName = "New Web Incident";
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0}", actionName);
                // MS HTML comments are stripped, line breaks become <br /> and carriage returns
                // are dropped, so "a\r\nb" becomes "a<br />b". The cleaned text is written back to
                // the form for the creation call.
                String description = woForm.getDescription();
                if (description != null) {
                    description = StringUtil.getInstance().removeMSHtmlComment(description);
                }
                if ("quickReq".equalsIgnoreCase(mode) && description != null) {
                    logger.log(Level.INFO, " Quick create Request ");
                    description = description.replaceAll("\n", "<br />");
                    description = description.replaceAll("\r", "");
                    woForm.setDescription(description);
                    subActionName = "Incident Quick Create";
                }
                String reqName = woForm.getReqName();
                String reqIDStr = woForm.getReqID();
                // An empty requester id becomes null. checkForUser returns the requester id string
                // used from here on, and it also receives the form when isMSPOrSCP is true.
                Long reqID = reqIDStr.equals("") ? null : new Long(reqIDStr);
                Long siteId = null;
                ServiceDeskUtil.getInstance();
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    reqIDStr = WorkOrderUtil.getInstance().checkForUser(reqID, reqName, woForm);
                } else {
                    reqIDStr = WorkOrderUtil.getInstance().checkForUser(reqID, reqName);
                }
                // A technician may raise the request only for a requester that
                // validateAllowedRequesterForUser accepts; otherwise the not-in-site error page is
                // shown.
                String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
                if ("Technician".equals(userType)) {
                    boolean isValidRequester = woUtil.validateAllowedRequesterForUser(new Long(reqIDStr));
                    if (!isValidRequester) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.request.add.error.notinsite"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                }
                // For catalog templates the chosen service SLA is checked against the oboID user
                // when one is set, else the requester. A disallowed SLA is cleared on the form and
                // the creation still goes on.
                if (reqTemplateL != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateL)) {
                    Long userId = Long.valueOf(reqIDStr);
                    if (woForm.getOboID() != null && !"".equals(woForm.getOboID())) {
                        userId = Long.valueOf(woForm.getOboID());
                    }
                    validateServiceSLA(woForm, userId, request);
                }
                DataObject dObj = null;
                Long woID = null;
                try {
                    if ("quickReq".equalsIgnoreCase(mode)) {
                        // A created request is opened by redirect when the user can access it;
                        // otherwise the list opens with a message naming the id. A null id is
                        // turned into an exception so the catch below records the failure.
                        woID = WorkOrderAddAPIUtil.getInstance().createReqViaQuickCreate(request, reqIDStr);
                        if (woID != null) {
                            boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                            if (!canAccess) {
                                HdServiceDeskUtil.addSuccessMessageToSession(request, (new SDResourceBundle(request)).getString("sdp.request.failure.message", new Object[] { woID }));
                                return new ActionForward("/WOListView.do", true);
                            } else {
                                request.setAttribute("ADDOPERATION", "success");
                                String path = "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                logger.log(Level.FINE, "PATH = " + path);
                                ActionForward newAF = new ActionForward(path);
                                newAF.setRedirect(true);
                                return newAF;
                            }
                        } else {
                            request.setAttribute("ADDOPERATION", "failed");
                            throw new Exception("Exception occured while adding request via QuickCreate");
                        }
                    }
                } catch (Exception e) {
                    if (e instanceof ServiceDeskException && ((ServiceDeskException) e).getErrorCode() == 70001) {
                        request.setAttribute("operationState", "add_with_cancel_status_failure");
                    } else {
                        if (e instanceof SDPAPIException) {
                            int errorCode = ((SDPAPIException) e).getErrorCode();
                            JSONObject exceptionJson = (JSONObject) ((SDPAPIException) e).getDetails();
                            String failureMessage = exceptionJson.optString("message");
                            String failureField = "";

                            if (exceptionJson.optJSONArray("fields") != null) {
                                failureField = exceptionJson.optJSONArray("fields").toString();
                            }

                            String exceptionMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg");
                            String sysMessage = "";
                            String loggedInUserName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();

                            if (failureMessage != null) {
                                exceptionMsg = failureMessage;
                                if (failureField != null && !"".equals(failureField)) {
                                    exceptionMsg = exceptionMsg + " : " + failureField;
                                }
                                sysMessage = "Adding Request via PM task by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                            }

                            // For code 4510 or the life-cycle negate code, the system log text is
                            // reworded as a negate action.
                            if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
                                sysMessage = "Negate action : Adding Request by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                            }
                            if (errorCode == 4012) {
                                HdServiceDeskUtil.addFailureMessageToSession(request, XSSEncoder.getInstance().encodeHTML(exceptionMsg), false);
                                String path = "/WorkOrder.do?woMode=newWO&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                String requestTemplate = woForm.getReqTemplate();
                                if (requestTemplate != null && !requestTemplate.equals("")) {
                                    path += "&reqTemplate=" + requestTemplate;
                                    Long requestServiceId = woForm.getRequestServiceId();
                                    if (requestServiceId != null && requestServiceId > 0L) {
                                        path += "&requestServiceId=" + requestServiceId;
                                    }
                                }
                                response.sendRedirect(path);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
                                return null;
                            } else {
                                HdServiceDeskUtil.addFailureMessageToSession(request, XSSEncoder.getInstance().encodeHTML(exceptionMsg), false);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
                                String path = "/WOListView.do";
                                response.sendRedirect(path);
                                return null;
                            }
                        } else if (e instanceof ServiceDeskException) {
                            HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg"), false);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", "failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg"),
                                    1, 1);
                            String path = "/WOListView.do";
                            response.sendRedirect(path);
                            return null;
                        } else {
                            request.setAttribute("operationState", "failed");
                            logger.log(Level.SEVERE, " Exception while trying to add WorkOrder", e);
                        }
                    }
                }
                request.setAttribute("operationName", "addRequest");

                // woID holds an id here only when creation returned one and a later step threw. In
                // that case the form values are loaded and access is checked for viewWO before
                // redirecting to the view; in every other case the list view is shown.
                if (woID != null && setRequestFormValues(woID, request)) {
                    boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, dObj, "viewWO");
                    if (!canAccess) {
                        HdServiceDeskUtil.addSuccessMessageToSession(request, (new SDResourceBundle(request)).getString("sdp.request.failure.message", new Object[] { woID }));
                        return new ActionForward("/WOListView.do", true);
                    } else {
                        request.setAttribute("ADDOPERATION", "success");
                        String path = "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();

                        logger.log(Level.FINE, "PATH = " + path);
                        ActionForward newAF = new ActionForward(path);
                        newAF.setRedirect(true);

                        logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[] { actionName, subActionName, woID, (System.currentTimeMillis() - startTime) });
                        StoreActionsUtil.getInstance().storeAction(actionName, subActionName, userTypeInt);
                        return newAF;
                    }
                } else {
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},REMARKS:FAILURE,TIME_TAKEN:{3}ms",
                            new Object[] { actionName, subActionName, woID, (System.currentTimeMillis() - startTime) });
                    return mapping.findForward("woListView");
                }
            } else if ("editWO".equals(mode)) {
                // editWO only verifies that the user can access the request and shows the error
                // page if not. Otherwise it falls through to the final success forward, and a
                // lookup failure is only logged.
                Long woID = new Long(request.getParameter("woID"));
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[] { "Edit Request From Details Page", "Request Details Page", woID });
                logger.log(Level.INFO, "<< Editing Request ID:{0} >>", woID);
                String fromPage = null;
                fromPage = request.getParameter("fromPage");

                request.setAttribute("fromPage", fromPage);
                try {
                    Long reqID = null;
                    Long oboID = null;
                    WorkOrderUtil.TemplateChangeType templateConversionType = WorkOrderUtil.TemplateChangeType.NONE;
                    DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                    if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO)) {
                        request.setAttribute("Auth-Error", true);
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                    Object o = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get WorkOrder " + woID + "for edit operation", e);
                }
            } else if (mode == null || (!mode.equals("viewWO") && !mode.equals("trashWO") && !mode.equals("printWO") && !mode.equals("viewWOResolution") && !mode.equals("viewWOCost")
                    && !mode.equals("viewWOHistory") && !mode.equals("viewAssessmentHistory") && !mode.equals("viewWOApproval")) && (woForm.getEditPage() == null)) {
                if (mode != null && mode.equals("deleteConversation")) {
                    Boolean convDeleted = Boolean.valueOf(false);
                    Long woID = new Long(request.getParameter("mainReqID"));
                    // Deleting needs the DeleteRequests permission and access to mainReqID. The
                    // conversation's attachments and its stored description are removed before the
                    // Conversation row itself.
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteRequests") || ((woID != null) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID))) {
                        return mapping.findForward("AuthError");
                    } else {
                        logger.log(Level.INFO, " Delete Conversation ");
                        request.setAttribute("operationName", "deleteRequest");
                        try {
                            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3}",
                                    new Object[] { "Delete Conversation From Details Page", "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID") });
                            Long conversationID = new Long(request.getParameter("conversationID"));
                            Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL);
                            woUtil.deleteConversationAttachments(conversationID);
                            woUtil.deleteConversationaAsDesc(conversationID);
                            ResourcesUtil.getInstance().delete(criteria);
                            request.setAttribute("operationState", "success");
                            convDeleted = true;
                        } catch (Exception e) {
                            request.setAttribute("operationState", "failed");
                            logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                        }
                        // Form and purchase-order attributes for the main request are set first.
                        // The reply is then the plain text success or failed, written to the
                        // response, and null is returned so no view is rendered.
                        String mainReqID = request.getParameter("mainReqID");
                        if ((mainReqID != null) && !mainReqID.equals("")) {
                            setRequestFormValues(new Long(mainReqID), request);
                            setPOAssociateAttributes(request, new Long(mainReqID));
                            logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3},TIME_TAKEN:{4}ms",
                                    new Object[] { "Delete Conversation From Details Page", "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID"),
                                        (System.currentTimeMillis() - startTime) });
                            PrintWriter out = response.getWriter();
                            if (convDeleted.booleanValue()) {
                                out.print("success");
                            } else {
                                out.print("failed");
                            }
                            out.close();
                            return null;
                        } else {
                            logger.log(Level.INFO,
                                    "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3},REMARKS:FAILURE,TIME_TAKEN:{4}ms", new Object[] { "Delete Conversation From Details Page",
                                        "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID"), (System.currentTimeMillis() - startTime) });
                            return mapping.findForward("woListView");
                        }
                    }
                } else if (mode != null && mode.equals("splitThdReq")) {
                    // Splitting turns one reply of a threaded request, thdReqID, into a new
                    // request. Only technicians who hold CreateRequests and can access the parent
                    // may do it.
                    Long woID = new Long(request.getParameter("woID"));
                    Long thdReqID = new Long(request.getParameter("thdReqID"));
                    // Returns DO for parent request of Threaded Request
                    DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                    JSONObject errMsg = new JSONObject();
                    if (!ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") || !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")
                            || !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, parentWODO)) {
                        return mapping.findForward("AuthError");
                    } else {
                        boolean isTech = false;
                        boolean isGroup = false;
                        boolean isSite = false;
                        try { // Perform Split Operation on Threaded Request
                            // The new request takes the conversation's title, requester and
                            // description. A description stored as an attachment is read from that
                            // attachment, and in either case the HTML is cleaned.
                            HashMap conversationDetailsMap = WorkOrderUtil.getInstance().getConversationDetailsForID(thdReqID);
                            // Bean for the new request built from the conversation
                            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                            woBean.setSubject((String) conversationDetailsMap.get("TITLE"));
                            woBean.setRequesterID(Long.valueOf((String) conversationDetailsMap.get("REQUESTERID")));
                            String description = (String) conversationDetailsMap.get("DESCRIPTION");
                            Long descAttachmentId = (Long) conversationDetailsMap.get("ATTACHMENTID");
                            if (descAttachmentId != null) {
                                description = AttachmentUtil.getInstance().readDescriptionAsAttachment(descAttachmentId);
                            }
                            description = StringUtil.getInstance().getCleanHTML(description);
                            woBean.setDescription(description);
                            // Fetches site, technician and group of the parent request for the new request.
                            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            Join join_workorderstates = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
                            Join join_workorder_queue = new Join("WorkOrder", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
                            sql.addJoin(join_workorderstates);
                            sql.addJoin(join_workorder_queue);
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));

                            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                            sql.setCriteria(crit);
                            DataObject parentDO = DataAccessUtil.getInstance().get(sql);
                            DataObject duplicate_parentDO = parentDO;
                            DataObject dup_parentDO = parentDO;
                            // The site comes from the parent's WorkOrder row, the owner from
                            // WorkOrderStates, and the group from WorkOrder_Queue when such a row
                            // exists. Technician and group are copied only when the default
                            // template's add form has a technician or group field; the site is
                            // copied whenever the parent has one.
                            Row parentRow = parentDO.getFirstRow("WorkOrder");
                            Long parentSiteID = null;
                            parentSiteID = (Long) parentRow.get("SITEID");
                            Row parentRow1 = parentDO.getRow("WorkOrderStates");
                            Long parentTechID = null;
                            parentTechID = (Long) parentRow1.get("OWNERID");
                            Row parentRow2 = parentDO.getRow("WorkOrder_Queue");
                            Long parentGroupID = null;
                            if (parentDO.containsTable("WorkOrder_Queue")) {
                                parentGroupID = (Long) parentRow2.get("QUEUEID");
                            }

                            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(WOTemplateUtil.getInstance().getDefaultTemplateID(), "ADD_REQUEST",
                                    ServiceDeskUtil.getInstance().getUserType());

                            if (parentTechID != null && templateFields.has("technician")) {
                                woBean.setTechnicianID(parentTechID);
                            }
                            if (parentSiteID != null) {
                                woBean.setSiteID(parentSiteID);
                            }
                            if (parentGroupID != null && templateFields.has("group")) {
                                woBean.setGroupID(parentGroupID);
                            }

                            logger.log(Level.INFO, "Site: {0}, Group: {1}, Technician: {2}", new Object[] { woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID() });

                            // The new request's history gets a SPLIT entry by the current user.
                            // The transient object skips the life-cycle and template mandatory
                            // checks, marks the add as a split, and lists the description
                            // attachment for deletion, since its text now sits in the description.
                            DataObject splitReqHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                            long createdTime = System.currentTimeMillis();
                            Row splitReqHistoryRow = new Row("WorkOrderHistory");
                            splitReqHistoryRow.set("OPERATIONOWNERID", userID);
                            splitReqHistoryRow.set("OPERATION", "SPLIT");
                            splitReqHistoryRow.set("DESCRIPTION", "This request was split as a New request from Request ID " + woID.toString());
                            splitReqHistoryDO.addRow(splitReqHistoryRow);

                            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                            woTransObj.setSkipRLCMandatoryValidation(Boolean.TRUE);
                            woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
                            woTransObj.setHistoryDO(splitReqHistoryDO);
                            woTransObj.setIsFromSplitRequest(Boolean.TRUE);
                            if (descAttachmentId != null) {
                                woTransObj.addToDeleteAttachmentList(descAttachmentId);
                            }
                            HashMap transientObj = new HashMap();
                            transientObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                            // The conversation's TO and CC addresses carry over to the new
                            // request.
                            HashMap<String, JSONArray> recipientDetails = ConversationUtil.getInstance().getConversationRecipients(thdReqID);
                            woBean.setEmailCC(recipientDetails.get("CCADDRESS"));
                            woBean.setEmailTO(recipientDetails.get("TOADDRESS"));

                            Long splitupReqID = null;
                            // On success the new id and its created time are read from the request
                            // JSON. On FAILED the API error is kept in errMsg, and an exception
                            // sends control to the catch, which shows that message. Any other
                            // final status leaves splitupReqID null.
                            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, woBean, null, true, true, true, false, transientObj, false, Boolean.FALSE);
                            if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                                JSONObject resultJson = apiRequest.er.getResultJSON(EntityOperation.ADD).optJSONObject("request");
                                if (resultJson != null && resultJson.has("id")) {
                                    splitupReqID = resultJson.getLong("id");
                                    if (splitupReqID != null) {
                                        logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[] { EntityOperation.ADD, splitupReqID });
                                    }

                                    // one millisecond after the new request's creation time, so the history stays in order
                                    createdTime = resultJson.getJSONObject("created_time").getLong("value") + 1;
                                }
                            } else if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                                errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                                throw new Exception("API Add operation failed");
                            }

                            // Conversation attachments move to the new request and the
                            // conversation is then deleted. HASATTACHMENT is set on the new
                            // request only when something was moved.
                            boolean hasAttachments = WorkOrderUtil.getInstance().moveConversationAttachmentsToWorkorder(thdReqID, splitupReqID);
                            WorkOrderUtil.getInstance().deleteConversationDetails(thdReqID);

                            if (hasAttachments) {
                                UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
                                Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), splitupReqID, QueryConstants.EQUAL);
                                updateQuery.setCriteria(updateCriteria);
                                updateQuery.setUpdateColumn("HASATTACHMENT", true);
                                ResourcesUtil.getInstance().update(updateQuery);
                            }

                            // If the parent has no conversation replies left, its
                            // NOTIFICATIONSTATUS becomes NO_REPLY.
                            TreeMap replies = WorkOrderUtil.getInstance().getConversationDetails(woID, false);
                            if (replies.isEmpty()) {
                                Row parentWOStates = parentWODO.getFirstRow("WorkOrderStates");
                                parentWOStates.set("NOTIFICATIONSTATUS", "NO_REPLY");
                                parentWODO.updateRow(parentWOStates);
                                ResourcesUtil.getInstance().update(parentWODO);
                            }

                            // The parent gets a SPLITTEDFROM entry at createdTime. That is one
                            // millisecond after the new request's creation time when the API
                            // returned it, else the time captured before the add. Example: a new
                            // request created at 1000 gives the parent entry the time 1001.
                            DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                            Row parentWOHistory = new Row("WorkOrderHistory");
                            parentWOHistory.set("WORKORDERID", woID);
                            parentWOHistory.set("OPERATIONOWNERID", userID);
                            parentWOHistory.set("OPERATION", "SPLITTEDFROM");
                            parentWOHistory.set("DESCRIPTION", "New request created from this request, with Request ID " + splitupReqID.toString());
                            parentWOHistory.set("OPERATIONTIME", createdTime);
                            historyDO.addRow(parentWOHistory);
                            ResourcesUtil.getInstance().add(historyDO);

                            // The success message embeds an HTML link that opens the new request
                            // in a new browser window or tab.
                            String splitReqIdLink = "<b><a href=\"/WorkOrder.do?woMode=viewWO&woID=" + splitupReqID.toString() + "\" target=\"_blank\"> " + splitupReqID.toString() + "</a></b>";
                            HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.split.successmsge"), splitReqIdLink));
                            if (!setRequestFormValues(woID, request)) {
                                return mapping.findForward("woListView");
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, " Exception while trying to split threaded " + thdReqID + " request as new request", e);
                            // status_code comes from errMsg, which holds API details only when the
                            // add reported FAILED; for other failures it reads as 0. Negate codes
                            // show the API message alone, while other failures show the generic
                            // split error with the reason and field appended. Either text is
                            // HTML-encoded, written to the system log and shown as a failure
                            // message, and the parent is then reloaded.
                            String failureMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.spiliterrormsg");
                            int errorCode = errMsg.optInt("status_code");
                            String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                            String sysMessage = "Negate action : Spliting threaded Request as new Request by User : " + loggedInUserName + ".";

                            if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
                                failureMessage = errMsg.optString("message");
                                failureMessage = XSSEncoder.getInstance().encodeHTML(failureMessage);
                                sysMessage = sysMessage + failureMessage;
                                logger.log(Level.INFO, sysMessage);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, "Negate Action", 1, 1);
                                ServiceDeskUtil.addFailureMessage(request, failureMessage, false);
                            } else {

                                failureMessage = failureMessage + "<br /><br />";
                                failureMessage = failureMessage + "REASON :";
                                failureMessage = failureMessage + XSSEncoder.getInstance().encodeHTML(errMsg.optString("message"));
                                failureMessage = failureMessage + " : <b>";
                                failureMessage = failureMessage + XSSEncoder.getInstance().encodeHTML(errMsg.optString("field"));
                                failureMessage = failureMessage + "</b>";
                                sysMessage = sysMessage + failureMessage;
                                logger.log(Level.INFO, sysMessage);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, "Negate Action", 1, 1);
                                ServiceDeskUtil.addFailureMessage(request, failureMessage, false);
                            }
                            if (!setRequestFormValues(woID, request)) {
                                return mapping.findForward("woListView");
                            }
                        }
                        // Success and failure both end on the parent's details view with the
                        // purchase-order attributes set.
                        setPOAssociateAttributes(request, woID);
                        return mapping.findForward("viewReq");
                    }
                } else if ("TemplatePreview".equals(mode)) {
                    return mapping.findForward("templatePreview");
                } else {
                    // New-request form. A catalog template needs the service catalog module to be
                    // enabled.
                    boolean isServiceTemplate = false;
                    if (reqtemplate != null) {
                        isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.parseLong(reqtemplate));
                    }
                    if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && isServiceTemplate) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                        return mapping.findForward("AuthError");
                    }
                    String serviceIdStr = request.getParameter("requestServiceId");
                    String userType = ServiceDeskUtil.getInstance().getUserType();
                    Long serviceID = null;

                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}",
                            new Object[] { (serviceIdStr != null && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page" });
                    
                    if (reqtemplate != null) {
                        // A template that isRoboTemplate reports has its task disabled through
                        // disableRoboTask when checkRoboLicense fails.
                        if (RoboUtil.getInstance().isRoboTemplate(new Long(reqtemplate)) && !HdServiceDeskUtil.getInstance().checkRoboLicense()) {
                            RoboUtil.getInstance().disableRoboTask(reqtemplate);
                        }
                        // A catalog template publishes its service, name, resource view and
                        // resources, its cost when the user may view cost, and the SLA choices for
                        // the current user with no SLA selected yet.
                        if (isServiceTemplate) {
                            Long tempID = Long.parseLong(reqtemplate);
                            serviceID = WOTemplateUtil.getInstance().getParentService(tempID);
                            request.setAttribute("isCatalogTemplate", "true");
                            if (ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null)) {
                                request.setAttribute("templateCostInfo", ServiceTemplateUtil.getInstance().getTemplateCostDetails(tempID));
                            }
                            request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(tempID));
                            request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(tempID));
                            JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(tempID, null, false);
                            if (catResJson != null) {
                                request.setAttribute("SERVICE_RESOURCES", catResJson);
                            }
                            setServiceSLAAttributes(tempID, null, ServiceDeskUtil.getInstance().getUserId(), request);
                        } else {
                            Long reqTemp = new Long(reqtemplate);
                            // A requester may use a non-catalog template only when it is in
                            // templateDefinition or is the default template.
                            if ("Requester".equals(userType)) {
                                boolean checkForTemp = WorkOrderUtil.getInstance().templateDefinition().containsKey(reqTemp);
                                if (!checkForTemp) {
                                    if (!WOTemplateUtil.getInstance().getDefaultTemplateID().equals(reqTemp)) {
                                        return mapping.findForward("AuthError");
                                    }
                                }
                            }
                        }
                    }
                    logger.log(Level.INFO, " << NEW REQUEST >> ");
                    woForm.setRequestServiceId(serviceID);
                    // Without a template the default one is used, so from here on reqtemplate is
                    // not null.
                    if (reqtemplate == null) {
                        reqtemplate = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
                    }
                    // With a service, SERVICEID is put into SDPThreadLocal for the service field
                    // lookup; the finally block removes it when the call ends.
                    if (serviceID != null) {
                        HashMap locals = new HashMap();
                        locals.put("SERVICEID", serviceID);
                        SDPThreadLocal.set(locals);
                        fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                    } else {
                        fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                    }
                    request.setAttribute("serviceCategoryJson", ServiceCatalogUtil.getInstance().getTemplateListForRequest(Long.parseLong(reqtemplate), "all"));
                    request.setAttribute("selectedTemplate", Long.parseLong(reqtemplate));

                    // A technician's form may name the requester through reqID; otherwise the
                    // logged-in user is the subject of the form.
                    Long locUserID = null;
                    if (woForm.getReqID() != null && !woForm.getReqID().equals("") && utype.equals("Technician")) {
                        locUserID = new Long(woForm.getReqID());
                    } else {
                        locUserID = userID;
                    }
                    String qcTitle = null;
                    String qcDesc = null;
                    String fromModule = null;
                    String oldTitle = null;
                    String oldDescription = null;
                    // Requesters get their own name, department, contact number, email, job title
                    // and site in the form. For RecreateRequest, the old title and description are
                    // read from woID here but applied only after the template values, so the
                    // template defaults do not overwrite them.
                    if (utype.equals("Requester")) {
                        woForm.setReqID(locUserID.toString());
                        String userName = HdServiceDeskUtil.getInstance().getUserName(locUserID);
                        woForm.setReqName(userName);
                        woForm.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(locUserID));
                        woForm.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(locUserID));
                        woForm.setEmail(HdServiceDeskUtil.getInstance().getUserEMailID(locUserID));
                        woForm.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(locUserID));
                        Long userSite = HdServiceDeskUtil.getInstance().getRequesterSite(locUserID);
                        fromModule = request.getParameter("fromModule");
                        if ((fromModule != null) && fromModule.equalsIgnoreCase("RecreateRequest")) {
                            Long woId = Long.valueOf(request.getParameter("woID"));
                            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
                            if ((woDO != null) && woDO.containsTable("WorkOrder")) {
                                Row row1 = woDO.getFirstRow("WorkOrder");
                                oldTitle = (String) row1.get("TITLE");
                                if (woDO.containsTable("WorkOrderToDescription")) {
                                    oldDescription = (String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
                                }
                            }
                        }
                        if (userSite != null) {
                            woForm.setSiteID(userSite.toString());
                        }

                    } else if (utype.equals("Technician")) {
                        // For gotoNew, the quick-create name, title and description are kept and
                        // reapplied after the template values. Otherwise a reqID parameter that is
                        // non-empty and not 0 fills in the requester details; without one, the
                        // requester is blank with id 0.
                        if ("gotoNew".equals(mode)) {
                            String reqName = woForm.getReqName();
                            qcTitle = woForm.getTitle();
                            qcDesc = woForm.getDescription();
                            logger.log(Level.FINE, "in gotoNew {0}  {1}  {2}", new Object[] { reqName, qcTitle, qcDesc });
                            woForm.setReqName(reqName);
                            woForm.setTitle(qcTitle);
                            woForm.setDescription(qcDesc);
                            request.setAttribute("fromPage", "quickCreate");
                        } else {
                            String requesterId = request.getParameter("reqID");
                            if (requesterId != null && !requesterId.equals(userID) && !requesterId.isEmpty() && !"0".equals(requesterId)) {
                                Long reqID = new Long(requesterId);
                                woForm.setReqID(requesterId);
                                String userName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                                woForm.setReqName(userName);
                                woForm.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
                                woForm.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
                                woForm.setEmail(HdServiceDeskUtil.getInstance().getUserEMailID(reqID));
                                woForm.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
                                locUserID = reqID;
                            } else {
                                woForm.setReqName("");
                                locUserID = Long.valueOf(0);
                            }
                        }
                        // For technicians the form's reqID ends up as the chosen requester, or 0.
                        woForm.setReqID(locUserID.toString());
                    }
                    logger.log(Level.FINE, "check task for new request changed template {0}", reqtemplate);
                    // With no request id and selectAll true, every template task is listed as
                    // selected.
                    setTemplateTasks(reqtemplate, true, null, request);
                    woForm.setReqTemplate(reqtemplate);
                    // Template field values overwrite the form, which is why the recreated and
                    // quick-create text is set again after this call.
                    WOTemplateUtil.getInstance().setWorkorderFormValues(woForm, fieldDetails);

                    if ((fromModule != null) && fromModule.equalsIgnoreCase("RecreateRequest")) {
                        woForm.setDescription(oldDescription);
                        woForm.setTitle(oldTitle);
                    }

                    if ("gotoNew".equals(mode) && "Technician".equals(utype)) {
                        if (qcTitle != null && !"".equals(qcTitle)) {
                            woForm.setTitle(qcTitle);
                        }

                        if (qcDesc != null && !"".equals(qcDesc)) {
                            woForm.setDescription(qcDesc);
                        }
                    }
                    request.setAttribute("fieldDetails", fieldDetails);

                    // restrict the status choices to the start nodes of the request life cycle
                    Long statusDefaultValue = null;
                    // Only the first STATUSID field is changed. Its default status is parsed, and
                    // its choices become the statuses from statusDefinition that are also start
                    // nodes of the template's life cycle. Example: statuses {1, 2, 3} with start
                    // nodes [1, 3] leaves {1, 3}. A null start-node list keeps the choices
                    // unchanged.
                    for (int i = 0; i < fieldDetails.size(); i++) {
                        FieldDetail fieldDetail = (FieldDetail) fieldDetails.get(i);
                        if (fieldDetail.getName().equals("STATUSID")) {
                            statusDefaultValue = new Long(fieldDetail.getDefaultValue().toString());
                            ArrayList allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getStartNodes(new Long(reqtemplate));
                            if (allowedStatusesInRLC != null) {
                                Hashtable allowedStatuses = WorkOrderUtil.getInstance().statusDefinition(statusDefaultValue, false);
                                allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
                                fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
                            }
                            break;
                        }
                    }

                    // Mandatory flags follow the life cycle for the default status.
                    // statusDefaultValue stays null when the template has no STATUSID field.
                    RequestLifeCycleUtil.getInstance().setMandatoryInFDForNewRequest(new Long(reqtemplate), statusDefaultValue, fieldDetails);

                    // Service approvers and the stage-one approver list are published only for
                    // service requests whose form has an APPROVERS field.
                    if (serviceID != null) {
                        if (WOTemplateUtil.getInstance().isFieldPresent(fieldDetails, "APPROVERS")) {
                            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                            request.setAttribute("ServiceApprovers", serviceApproverList);
                            List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(Long.parseLong(reqtemplate), 1);
                            request.setAttribute("stageOneApproverList", stageOneApproverList);
                        }
                    }
                    request.setAttribute("WOForm", woForm);
                    request.setAttribute("RequestMode", "NewRequest");
                    request.setAttribute("serviceID", serviceID);
                    request.setAttribute("requestTemplateID", new Long(reqtemplate));
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[] {
                        (serviceIdStr != null && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page",
                        (System.currentTimeMillis() - startTime) });

                    return mapping.findForward("success");
                }
            } else {
                // View and edit-page branch. The id comes from the form when an edit page is set,
                // else from woID. The requestID attribute wins when updateRequester is true, and
                // the woID attribute is the last fallback. A non-numeric id goes to the list with
                // the invalid-id message.
                String updateRequester = (String) request.getAttribute("updateRequester");
                String woID = null;
                Long woIDinLong = 0L;
                if (woForm.getEditPage() != null) {
                    logger.log(Level.INFO, " getEditPage ");
                    woID = woForm.getWorkOrderID();
                } else {
                    woID = request.getParameter("woID");
                    logger.log(Level.INFO, " viewWO id:{0}", woID);
                }

                if ("true".equals(updateRequester)) {
                    woID = (String) request.getAttribute("requestID");
                }
                if (woID == null) {
                    logger.log(Level.FINE, "woID is null");
                    woID = (String) request.getAttribute("woID");
                }
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},WORKORDERID:{1}", new Object[] { "Request Details Page", woID });
                try {
                    woIDinLong = new Long(woID);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
                // Access is checked for the specific mode; for viewWO the error page hides its
                // back link.
                boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID), personalityDO, mode);
                if (!canAccess) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    if ("viewWO".equals(mode)) {
                        request.setAttribute("hide_goback", "true");
                    }
                    return mapping.findForward("AuthError");
                }

                request.setAttribute("accessPermission", canAccess);
                // viewWO and viewAssessmentHistory go on without loading form values here; other
                // modes must load them, or the list view is shown. For catalog requests, resources
                // and the resource view are published. When a service cost is stored and may be
                // seen, it replaces the first cost detail, or seeds [cost, ""] when the template
                // has none. Example: template details [50.0, x] with a stored cost of 75.0 become
                // [75.0, x].
                if (mode.equals("viewWO") || mode.equals("viewAssessmentHistory") || (setRequestFormValues(new Long(woID), request))) {
                    Row scatalogRow = personalityDO.getRow("WorkOrder");
                    Boolean scat = (Boolean) scatalogRow.get("IS_CATALOG_TEMPLATE");
                    if (scat) {
                        JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTmplId, new Long(woID), true);
                        if (catResJson != null) {
                            request.setAttribute("SERVICE_RESOURCES", catResJson);
                        }
                        request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTmplId));
                        if (scatalogRow.get("SERVICE_COST") != null && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(woIDinLong)) {
                            ArrayList costDetails = ServiceTemplateUtil.getInstance().getTemplateCostDetails(reqTmplId);
                            if (costDetails.isEmpty()) {
                                costDetails.add((Double) scatalogRow.get("SERVICE_COST"));
                                costDetails.add("");
                            } else {
                                costDetails.set(0, (Double) scatalogRow.get("SERVICE_COST"));
                            }
                            request.setAttribute("templateCostInfo", costDetails);
                        }
                    }
                } else {
                    logger.log(Level.INFO, "forwarding to list view");
                    return mapping.findForward("woListView");
                }

                Long user_id = HdServiceDeskUtil.getInstance().getUserId();
                // Opening the details page records the action, marks the request read when the
                // current user is its technician, and adds it to recent items unless they are
                // disabled.
                if (mode.equals("viewWO")) {
                    StoreActionsUtil.getInstance().storeAction("Request Details Page", null, userTypeInt);
                    markIsRead(personalityDO, user_id);
                    String titleStr = (String) personalityDO.getFirstRow("WorkOrder").get("TITLE");
                    boolean disableRecentItems = HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
                    if (!disableRecentItems) {
                        HdServiceDeskUtil.getInstance().updateRecentItemsList(personalityDO.getFirstRow("WorkOrder").get("WORKORDERID"), "Request", user_id, titleStr);
                    }
                }
                // For the view modes or an edit page, the form fields are cleared so later forms
                // start empty, and each mode then picks its view. viewWOHistory, viewWOCost and
                // the edit page fall through to the final success forward.
                if ((mode != null
                        && (mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("viewAssessmentHistory") || mode.equals("viewWOHistory") || mode.equals("viewWOCost")
                            || mode.equals("viewWOApproval")))
                        || (woForm.getEditPage() != null)) {
                    logger.log(Level.FINE, "in ViewWO");
                    woForm.setEditPage(null);
                    woForm.setReqID(null);
                    woForm.setReqName(null);
                    woForm.setWorkOrderID(null);
                    woForm.setTitle(null);
                    woForm.setDescription(null);

                    request.removeAttribute("model");
                    WorkOrderUtil.getInstance().isSurveryEnabled();
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms",
                            new Object[] { "View Workorder", "Request Details Page", woID, (System.currentTimeMillis() - startTime) });
                    if (mode.equals("viewWO")) {
                        request.setAttribute("personalityDO", personalityDO);
                        // Purchase-order attributes are set only for catalog-template requests.
                        // canEditRequest=false is set when a closed request may not be edited.
                        if (personalityDO != null && !personalityDO.isEmpty() && (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE")) {
                            setPOAssociateAttributes(request, new Long(woID));
                        }
                        if (!WorkOrderUtil.getInstance().isEditableIfClosed(personalityDO)) {
                            request.setAttribute("canEditRequest", "false");
                        }
                        return mapping.findForward("viewReq");
                    }
                    if (mode.equals("viewWOResolution")) {
                        return mapping.findForward("viewReqResolution");
                    }
                    if (mode.equals("viewAssessmentHistory")) {

                        JSONObject assessObj = WOAssessmentUtil.getInstance().getAllValueAsJsonObject(request);
                        request.setAttribute("assessDetails", assessObj);
                        return mapping.findForward("viewAssessmentHistory");
                    }
                    if (mode.equals("viewWOApproval")) {
                        if (!WorkOrderUtil.getInstance().isEditableIfClosed(personalityDO)) {
                            request.setAttribute("canEditRequest", "false");
                        }
                        return mapping.findForward("viewReqApproval");
                    }
                } else {
                    // Other modes, such as printWO and trashWO, render in print mode with the From
                    // parameter echoed back. A trash view goes to viewReq and the rest go to
                    // success.
                    request.removeAttribute("model");
                    String From_node = request.getParameter("From");
                    request.setAttribute("From", From_node);
                    request.setAttribute("printMode", "true");
                    if (changeView != null && changeView.equals("trashWO")) {
                        return mapping.findForward("viewReq");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the mode handling is logged, and the success forward is returned.
            // The finally block clears SDPThreadLocal on every exit from the main block, so values
            // put there do not stay on the thread.
            logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
        } finally {
            SDPThreadLocal.remove();
        }
        return mapping.findForward("success");
    }

    private void setPOAssociateAttributes(HttpServletRequest request, Long woID) throws Exception {

        // Association is offered only when isServiceDeskBuild holds and the ServiceCatalog module
        // is enabled, and it is allowed only with both ModifyRequests and ModifyPurchaseOrder.
        HdSDAuthorizationUtil sdAuthUtil = new HdSDAuthorizationUtil();
        boolean isAssociatePOEnabled = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        boolean isAllowedToAssociatePO = false;
        isAllowedToAssociatePO = isAssociatePOEnabled && (sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder"));
        boolean canReqtrViewPO = WorkOrderToPurchaseOrderUtil.getInstance().canUserViewAssociatedPO();
        request.setAttribute("ASS_PO_ENABLED", isAssociatePOEnabled);
        request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);

        // The map mixes associated POs with a purchaseStatus entry. That entry is removed before
        // counting, so one PO plus the status entry still gives hasAssociatedPOs true.
        Map<String, String> associatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
        boolean hasAssociatedPO = false;
        String purchaseStatus = null;
        if (associatedPOs != null) {
            purchaseStatus = associatedPOs.remove("purchaseStatus");
            hasAssociatedPO = associatedPOs.size() > 0;
        }
        request.setAttribute("hasAssociatedPOs", hasAssociatedPO);
        request.setAttribute("purchaseStatus", purchaseStatus);

        // ASSOCIATED_PR_COUNT is set only when positive, so views must treat a missing attribute
        // as zero.
        int associatedPRCount = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);
        // The PO menu shows when the user may view purchase orders and either may associate one or
        // already has one, or when canUserViewAssociatedPO holds and one is associated. Example:
        // no ViewPurchaseOrder permission, requester viewing allowed and one PO gives true.
        request.setAttribute("SHOW_PO_MENU", sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && (isAllowedToAssociatePO || hasAssociatedPO) || (canReqtrViewPO && hasAssociatedPO));  // POCentric and ReqCentric
        if (associatedPRCount > 0) {
            request.setAttribute("ASSOCIATED_PR_COUNT", associatedPRCount);
        }

        // The remaining PO entries are published as the ASSOCIATED_POS list.
        ServiceDeskUtil.getAsArrayList(associatedPOs, request, "ASSOCIATED_POS", false);
    }

    private boolean setRequestFormValues(Long woID, HttpServletRequest request) throws Exception {
        // Convenience form that lets the three-argument version load the personality itself.
        return setRequestFormValues(woID, request, (DataObject) null);
    }

    private boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject personalityDO) throws Exception {

        logger.log(Level.FINE, "in setRequestFormValues woID:{0}", woID);
        // The mode comes from woMode, not woRequestMode, and becomes trashWO through changeView as
        // in execute, so this relies on execute having set changeView for the same request.
        String mode = request.getParameter("woMode");
        if (changeView != null && mode != null && !mode.equals("restoreWO")) {
            mode = "trashWO";
        }
        boolean result = true;
        if (personalityDO == null) {
            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        }
        Long siteId = null;
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // No site is passed, so the operational-time check runs with a null site.
        checkOperationalTime(request, siteId);

        // Resolution and history modes return the loader's result at once. Approval and cost modes
        // load nothing and return true. Other modes load the full form, and printWO and trashWO
        // then add the resolution, history and work log.
        if (mode.equals("viewWOResolution") || mode.equals("viewWOHistory") || mode.equals("viewWOApproval") || mode.equals("viewWOCost")) {
            if (mode.equals("viewWOResolution")) {
                return this.woUtil.setReqResolutionForm(woID, request);
            }
            if (mode.equals("viewWOHistory")) {
                return this.woUtil.setReqHistory(woID, request);
            }
        } else {
            logger.log(Level.INFO, "setRequestFormValues woID is  {0}", woID);
            result = this.woUtil.setRequestFormValues(woID, request, personalityDO);
            logger.log(Level.FINE, "setRequestFormValues returning {0}", result);
        }

        if (mode != null && "printWO".equals(mode)) {
            this.woUtil.setReqResolutionForm(woID, request);
            this.woUtil.setReqHistory(woID, request);
            this.woUtil.setReqWorkLog(woID, request);
        }

        if (mode != null && "trashWO".equals(mode)) {
            this.woUtil.setReqResolutionForm(woID, request);
            this.woUtil.setReqHistory(woID, request);
            this.woUtil.setReqWorkLog(woID, request);
        }
        return result;
    }

    private void markIsRead(DataObject woDO, Long userID) throws Exception {// No I18N
        Row wosRow = woDO.getFirstRow("WorkOrderStates");// No I18N
        Long technicianID = (Long) wosRow.get("OWNERID");// No I18N
        Boolean isRead = (Boolean) wosRow.get("ISREAD");// No I18N
        // Only the request's owning technician marks it read. When ISREAD is false it is set to
        // true and saved, and a READ history diff from false to true is written.
        if (technicianID != null && technicianID.equals(userID) && !isRead.booleanValue()) {
            wosRow.set("ISREAD", new Boolean(true));// No I18N
            woDO.updateRow(wosRow);
            WorkOrderUtil.getInstance().update(woDO);
            WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, (Long) wosRow.get("WORKORDERID"), "READ", "ISREAD", "false", "true", null);

        }
    }

    private void checkOperationalTime(HttpServletRequest request, Long siteId) throws Exception {
        // isOper tells the view whether the current time passes woUtil's operational-time check
        // for the site.
        if (this.woUtil.checkOperationalTime(System.currentTimeMillis(), siteId)) {
            request.setAttribute("isOper", "true");
        } else {
            request.setAttribute("isOper", "false");
        }
    }

    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}", new Object[] { reqtemplate, woid });
        // Builds TaskList for a template: each entry is a Vector of task id, title and a "true" or
        // "false" selected flag. Nothing is set when the template has no TaskTemplateDetails rows.
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");
            request.setAttribute("TemplateTasksPresent", "true");
            DataObject woTTaskDO = null;
            // For an existing request, the WO_Template_Tasks rows for that request and template
            // record which tasks were chosen; tasksForTemplate is set when any exist.
            if (woid != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));

                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(reqtemplate), QueryConstants.EQUAL));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    request.setAttribute("tasksForTemplate", reqtemplate);
                }
            }
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();
            Row ttRow;
            while (iter.hasNext()) {
                Vector taskDetails = new Vector();
                ttRow = (Row) iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                // With no request, every task is selected. With a request that has saved choices,
                // a task is selected only if a row has its id as TEMPLATE_TASKID; without saved
                // choices, selectAll decides. Example: tasks 11 and 12 with one saved row for 12
                // give [11, title, false] and [12, title, true].
                if (woid == null) {
                    taskDetails.add("true");
                } else {
                    if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                        Row wttRow = woTTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), QueryConstants.EQUAL));
                        logger.log(Level.FINEST, "wttRow {0}", wttRow);
                        if (wttRow == null) {
                            taskDetails.add("false");
                        } else {
                            taskDetails.add("true");
                        }
                    } else if (selectAll) {
                        taskDetails.add("true");
                    } else {
                        taskDetails.add("false");
                    }
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            // Technicians see the tasks; other users see them only when the list is non-empty and
            // the template lets requesters view tasks.
            if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType())
                    || (!taskList.isEmpty() && TaskUtils.getInstance().getCanRequesterViewTasksConfig(new Long(reqtemplate)))) {
                request.setAttribute("ShowTemplateTasks", "true");

            }
        }
    }

    public void setWorkOrderTasks(Long woid, HttpServletRequest request) throws Exception {

        // Lists a request's own tasks, each marked selected, and sets TemplateTasksPresent even
        // when there are none. ShowTemplateTasks follows the user type or the request's task
        // scope.
        DataObject workOrderTasks = getWorkOrderTasks(woid);
        request.setAttribute("TemplateTasksPresent", "true");
        Iterator iter = workOrderTasks.getRows("TaskDetails");
        ArrayList taskList = new ArrayList();
        Row taskRow;
        while (iter.hasNext()) {
            Vector taskDetails = new Vector();
            taskRow = (Row) iter.next();
            taskDetails.add(taskRow.get("TASKID"));
            taskDetails.add(taskRow.get("TITLE"));
            taskDetails.add("true");
            taskList.add(taskDetails);
        }
        if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType()) || (TaskScopeUtils.getInstance().canRequesterViewTasks(woid))) {
            request.setAttribute("ShowTemplateTasks", "true");
        }
        request.setAttribute("TaskList", taskList);
    }

    private DataObject getWorkOrderTasks(Long requestid) throws Exception {
        if (requestid == null) {
            return null;
        }
        // The inner join keeps only tasks linked to the request through WorkOrderToTaskDetails; a
        // null id returns null before any query.
        SelectQuery sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    private void setUserSiteDetails(HttpServletRequest request, Long workOrderId) throws Exception {

        // One query with left joins fetches the request's requester, priority and site, restricted
        // to catalog-template requests. A request outside that gets a failure message and an
        // exception.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

        String[] requesterId = { "REQUESTERID" };
        String[] userId = { "USER_ID" };
        String[] workorderId = { "WORKORDERID" };
        String[] priorityId = { "PRIORITYID" };

        Join requester = new Join("WorkOrder", "AaaUser", requesterId, userId, Join.LEFT_JOIN);
        query.addJoin(requester);

        Join workorderObj = new Join("WorkOrder", "WorkOrderStates", workorderId, workorderId, Join.LEFT_JOIN);
        query.addJoin(workorderObj);

        Join priority = new Join("WorkOrderStates", "PriorityDefinition", priorityId, priorityId, Join.LEFT_JOIN);
        query.addJoin(priority);

        String[] siteId = { "SITEID" };
        String[] orgId = { "ORG_ID" };
        Join site = new Join("WorkOrder", "SDOrganization", siteId, orgId, Join.LEFT_JOIN);
        query.addJoin(site);

        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
        query.setCriteria(criteria);

        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("WorkOrder")) {
            Long woSiteId = null;
            if (dObject.containsTable("SDOrganization")) {
                Row siteRow = dObject.getFirstRow("SDOrganization");
                woSiteId = (Long) siteRow.get("ORG_ID");
                request.setAttribute("SR_SITE_ID", siteRow.get("ORG_ID"));
                request.setAttribute("SR_SITE_NAME", siteRow.get("NAME"));
            }
            // The requester is proposed only when the request has no site or the requester's own
            // site equals it.
            if (dObject.containsTable("AaaUser")) {
                Row requesterRow = dObject.getFirstRow("AaaUser");
                if (woSiteId != null) {
                    if ((ServiceDeskUtil.getInstance().getUserSite((Long) requesterRow.get("USER_ID"))).equals(woSiteId)) {
                        request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                        request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                    }
                } else {
                    request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                    request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                }
            }
            if (dObject.containsTable("PriorityDefinition")) {
                Row priorityRow = dObject.getFirstRow("PriorityDefinition");
                // The request's priority name is mapped to a purchase priority id; when there is
                // no match, PRPriorityID is left unset.
                Long PRPriorityID = new PurchaseRepository().getPriorityID((String) priorityRow.get("PRIORITYNAME"));
                if (PRPriorityID != null) {
                    request.setAttribute("PRPriorityID", PRPriorityID);
                }
            }
        } else {
            HdServiceDeskUtil
                    .addFailureMessage(request, (new SDResourceBundle(request)).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[] { workOrderId }), false);
            throw new Exception((new SDResourceBundle(request)).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[] { workOrderId }));
        }
    }

    private void appendIfNeeded(String text, int startIndex, StringBuffer target) {
        // Appends text from startIndex onward when text is longer than that index. Example:
        // "abcdef" with 2 appends "cdef", while "ab" with 2 appends nothing.
        if (text.length() > startIndex) {
            text = text.substring(startIndex);
            target.append(text);
        }
    }

    private void validateServiceSLA(WorkOrderForm woForm, Long userId, HttpServletRequest request) throws Exception {
        Long serviceSLA = woForm.getServiceSla();
        Long oldServiceSLA = woForm.getOldServiceSla();
        // Checked only when an SLA is chosen and it differs from the old one. Example: old 3 and
        // new 5, not allowed for the user, clears the SLA and queues a session failure message.
        if (serviceSLA != null && !serviceSLA.equals(oldServiceSLA)) {
            boolean isAllowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(userId, serviceSLA);
            if (!isAllowed) {
                woForm.setServiceSla(null);
                logger.log(Level.SEVERE, "SLA not set because it is beyond this Requester's/OBO user's scope.");
                SDResourceBundle bnd = new SDResourceBundle(request);
                ServiceDeskUtil.getInstance().addFailureMessageToSession(request, bnd.getString("srequest.sla.failure.msg"), false);
            }
        }
    }

    private void setServiceSLAAttributes(Long templateId, Long currentServiceSLA, Long userId, HttpServletRequest request) throws Exception {
        // Publishes whether the template has SLA associations, the ones the user may pick, and the
        // current SLA, which is null for a new request.
        Boolean hasSLAAssociations = ServiceTemplateUtil.getInstance().hasSLAAssociations(templateId);
        JSONArray serviceSlaAssociations = ServiceTemplateUtil.getInstance().getSlaAssociations(templateId, currentServiceSLA, userId);

        request.setAttribute("HAS_SERVICE_SLA_ASSOCIATIONS", hasSLAAssociations);
        request.setAttribute("Service_SLA_Associations", serviceSlaAssociations);
        request.setAttribute("Current_Service_SLA", currentServiceSLA);
    }

    private Vector validateRequestInput(HttpServletRequest request, String mode, Long templateId, String woId, boolean isTemplateIDChanged) throws Exception {
        // Returns the names of submitted parameters that the current field details do not permit.
        // For updateWO with a changed template, the new template's fields are checked and the
        // request's current fields act as a fallback. For updateWO without a change, the request's
        // own fields are used. Other modes use the template's fields for the user type.
        Vector invalidFields = new Vector();
        ArrayList oldFieldDetails = null;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        Map oldFieldDetailsMap = null;
        boolean isFromDB = false;
        boolean isFromTemplate = true;
        DataObject woDO = null;
        ArrayList fieldDetails;
        if ("updateWO".equalsIgnoreCase(mode)) {
            if (isTemplateIDChanged) {
                isFromDB = true;
                woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woId));
                Object templateIdObj = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
                oldFieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateIdObj, ServiceDeskUtil.getInstance().getUserType(), woId, "edit", woDO, false);
                oldFieldDetailsMap = convertArrayListToMap(oldFieldDetails);
                logger.log(Level.FINE, "The personality is:", woDO);
                logger.log(Level.FINE, "Security:The old field details map is:", oldFieldDetailsMap);
                fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);

            } else {
                isFromTemplate = false;
                isFromDB = true;
                woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woId));
                logger.log(Level.FINE, "The personality is:", woDO);
                Object templateIdObj = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
                fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateIdObj, ServiceDeskUtil.getInstance().getUserType(), woId, "edit", woDO, false);

            }
        } else {
            fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        }
        Map fieldDetailsMap = convertArrayListToMap(fieldDetails);
        logger.log(Level.FINE, "Security:The field details map is:", fieldDetailsMap);
        // Parameters are mapped through parameterToFieldMap. Any name containing UDF_ is its own
        // field, and a UDF name ending in _Value is skipped because it is read together with its
        // main parameter. A mapped name with no field detail stays invalid, and unmapped names are
        // not checked.
        Enumeration paramnames = request.getParameterNames();
        boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
        while (paramnames.hasMoreElements()) {
            String paramName = (String) paramnames.nextElement();
            String paramValue = request.getParameter(paramName);
            if (paramValue != null) {
                paramValue = paramValue.trim();
            }
            boolean isUDF = false;
            boolean isMultiSelect = false;
            logger.log(Level.FINE, "Security:The param name is:{0}:::for value is:{1}", new Object[] { paramName, paramValue });
            String formName = parameterToFieldMap.get(paramName);
            if (formName == null && paramName.indexOf("UDF_") != -1) {
                formName = paramName;
                isUDF = true;
                if (paramName.endsWith("_Value")) {
                    continue;
                }
            }
            boolean isValid = false;
            if (formName != null) {
                if (fieldDetailsMap.containsKey(formName)) {
                    FieldDetail fd = (FieldDetail) fieldDetailsMap.get(formName);
                    logger.log(Level.FINE, "checkeing :", fd);
                    if ("MultiSelect".equals(fd.getType()) || "CheckBox".equals(fd.getType())) {
                        paramValue = request.getParameter(paramName + "_Value");
                    }
                    isValid = isValidField(fd, paramValue, paramName, formName, isRequester);
                }
                logger.log(Level.FINE, "isValid: {0} ::for formName: {1}" + new Object[] { isValid, formName });
                // A value refused under the new template is accepted if the old field details
                // allow it.
                if (isTemplateIDChanged && !isValid && oldFieldDetailsMap.get(formName) != null) {
                    FieldDetail fd = (FieldDetail) oldFieldDetailsMap.get(formName);
                    if ("MultiSelect".equals(fd.getType()) || "CheckBox".equals(fd.getType())) {
                        paramValue = request.getParameter(paramName + "_Value");
                    }
                    logger.log(Level.FINE, "checking in isTemplateChanged for field:", fd);
                    isValid = isValidField(fd, paramValue, paramName, formName, isRequester);
                    logger.log(Level.FINE, "isValid: {0} ::for formName: {1} for template changed" + new Object[] { isValid, formName });

                }

                if (!isValid) {
                    logger.log(Level.FINE, "added to invalid fields");
                    invalidFields.add(paramName);
                }
            }
        }
        logger.log(Level.INFO, "Security :Requester tries to change the unauthorized fields " + invalidFields.toString());
        return invalidFields;
    }

    /**
     * Maps form parameter names to the field detail names used as keys in the field maps, for
     * example technician to TECHNICIANID.
     */
    public static HashMap<String, String> parameterToFieldMap = new HashMap();
    static {
        parameterToFieldMap.put("category", "CATEGORYID");
        parameterToFieldMap.put("subCategory", "SUBCATEGORYID");
        parameterToFieldMap.put("item", "ITEMID");
        parameterToFieldMap.put("status", "STATUSID");
        parameterToFieldMap.put("modeID", "MODEID");
        parameterToFieldMap.put("priority", "PRIORITYID");
        parameterToFieldMap.put("siteID", "SITEID");
        parameterToFieldMap.put("group", "GROUPID");
        parameterToFieldMap.put("level", "LEVELID");
        parameterToFieldMap.put("technician", "TECHNICIANID");
        parameterToFieldMap.put("requestType", "REQUESTTYPEID");
        parameterToFieldMap.put("impact", "IMPACTID");
        parameterToFieldMap.put("impactDetails", "IMPACTDETAILS");
        parameterToFieldMap.put("urgency", "URGENCYID");
        parameterToFieldMap.put("title", "TITLE");
        parameterToFieldMap.put("description", "DESCRIPTION");
        parameterToFieldMap.put("incidentService", "SERVICE");
        parameterToFieldMap.put("emailCC", "EMAILCC");

    }
    /**
     * Values accepted for a field with no position when the template gives that field no value.
     */
    private static ArrayList<String> ignorePatterList = new ArrayList();
    static {
        ignorePatterList.add("-");
        ignorePatterList.add("");
        ignorePatterList.add("null");
        ignorePatterList.add("-1");
        ignorePatterList.add("0");
    }

    /**
     * User-defined field types whose submitted values must be among the field's allowed values.
     */
    private static ArrayList<String> needToCheckUDFType = new ArrayList();
    static {
        needToCheckUDFType.add("Pick List");
        needToCheckUDFType.add("Radio");
        needToCheckUDFType.add("MultiSelect");
        needToCheckUDFType.add("CheckBox");
    }

    private boolean isValidSiteId(String siteIdStr) {
        boolean isValidSite = false;
        try {
            Long siteId = Long.valueOf(-1L);
            // An empty or missing site id is checked as 0. A non-numeric id or a failing lookup
            // gives false.
            if (siteIdStr != null && !"".equals(siteIdStr)) {
                siteId = Long.valueOf(siteIdStr);
            } else {
                siteId = Long.valueOf(0L);
            }
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            isValidSite = sites.containsKey(siteId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidSite;
    }

    private boolean isValidField(FieldDetail fd, String paramValue, String paramName, String formName, boolean isRequester) throws Exception {
        // The checks run in order. A MultiSelect or CheckBox with no value, and a Pick List with
        // 0, are accepted at once.
        String ftype = fd.getType();
        if ("MultiSelect".equals(ftype) || "CheckBox".equals(ftype)) {
            if (paramValue == null) {
                logger.log(Level.FINE, "returing as true cause paramvalue is null for multiselect for param", paramName);
                return true;
            }
        } else if ("Pick List".equals(ftype)) {
            if ("0".equals(paramValue)) {
                logger.log(Level.FINE, "returing as true cause paramvalue is \"0\" for Not assigned option ", paramName);
                return true;
            }
        }
        // choice type UDFs must hold one of their allowed values
        if (fd.getIsUDF() && needToCheckUDFType.contains(ftype) && !"".equals(paramValue) && paramValue != null && !"null".equals(paramValue)) {
            // A multi-value field splits on ";" and needs every part to be allowed. Example:
            // allowed [A, B, C] accepts "A;C" but not "A;D".
            List valueList = fd.getAllowedValues();
            boolean validField = false;
            if ("MultiSelect".equals(ftype) || "CheckBox".equals(ftype)) {
                List pList = new ArrayList(Arrays.asList(paramValue.split(";")));
                validField = valueList.containsAll(pList);
            } else {
                validField = valueList.contains(paramValue);
            }
            return validField;
        }
        // Priority is accepted with any value.
        if ("PRIORITYID".equals(fd.getName())) {
            return true;
        }
        boolean isValidField = true;
        Object templateObj = fd.getValue();
        logger.log(Level.FINE, "The fielddetails is:{0}  :", fd);
        String templateValueStr = null;
        if (templateObj != null) {
            templateValueStr = templateObj.toString();
        }
        logger.log(Level.FINE, "The value of template str is:", templateValueStr);
        if ("".equals(templateValueStr)) {
            templateValueStr = null;
        }
        // A field with no position (null or negative) must carry the template value. A missing
        // value is refused when the template has one, and with no template value only the
        // ignore-list values pass. Example: template value 4 with param 5 is refused; no template
        // value with param 0 passes.
        Integer pos = fd.getPosition();
        if (pos == null || pos.intValue() < 0) {
            logger.log(Level.FINE, "Security:The param name is:{0}:::for value is:{1}:with:{2}", new Object[] { paramName, paramValue, templateValueStr });
            if (paramValue == null && null != templateValueStr) {
                logger.log(Level.FINE, "marked as invalide field at 1");
                isValidField = false;
            } else if (templateValueStr == null && paramValue != null && !ignorePatterList.contains(paramValue)) {
                logger.log(Level.FINE, "marked as invalide field at 1");
                isValidField = false;
            } else if (templateValueStr != null && !paramValue.equals(templateValueStr)) {
                logger.log(Level.FINE, "marked as invalide field at 1");
                isValidField = false;
            }
        }
        // For technicians under restricted SDP_REQUEST access, a site that differs from the
        // template value is also refused when it is not among the user's sites. A valid site does
        // not undo an earlier refusal.
        if (!isRequester && "SITEID".equals(formName)) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                fd.getValue();
                if (paramValue == null && null != templateValueStr
                        || templateValueStr == null && paramValue != null && !ignorePatterList.contains(paramValue)
                        || templateValueStr != null && !paramValue.equals(templateValueStr)) {
                    boolean isValidSite = isValidSiteId(paramValue);
                    if (!isValidSite) {
                        logger.log(Level.FINE, "marked as invalide field at 2");
                        isValidField = false;
                    }
                }
            }
        }
        return isValidField;
    }

    public Map convertArrayListToMap(ArrayList fieldDetails) {
        // Keys field details by name; a later detail with the same name replaces the earlier one.
        Map fieldTypeMap = new HashMap();
        Iterator fdIter = fieldDetails.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();

            fieldTypeMap.put(fieldName, fd);
        }
        return fieldTypeMap;
    }
}
