package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON detail view of one request and attaches the extra sections a caller asks for
 * through "includes", with each section gated by the kind of caller.
 */
public class WorkOrderAPIUtil {
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    // Builds the detail response of a request and adds the optional sections named in the includes.
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form) {
        // Starts empty, so if anything throws before the main GET completes, the caller gets an
        // empty object.
        JSONObject responseObj = new JSONObject();
        JSONObject input = form.getAPIInputData();
        String entityName = "request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input " + input);
        boolean isTech = false;
        boolean isSystemUser = false;

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation = false;
            // A null API user means the call runs as the system user with validation skipped.
            // isTech then stays false, so of the user-gated includes only "conversations" can be
            // served.
            if (userId == null) {
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser = true;
                skipValidation = true;
            }
            else {
                isTech = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }

            Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            // request may be null for internal calls. When both parameters are present,
            // APPROVAL_KEY wins and the preview flag is left unset.
            if (request != null) {
                if (request.getParameter("APPROVAL_KEY") != null) {
                    woTransientObj.setFromApproval(true);
                } else if (request.getParameter("nmi_preview") != null) {
                    woTransientObj.setNMIPreview(true);
                }
            }

            // This one map is passed to the main GET and to every include call, so later calls see
            // what is put into it afterwards.
            HashMap transientMap = new HashMap();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);

            // performing get request operation
            EntityLocator.getEntityHandler(Entity.getByName(entityName));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, null, null, (Boolean)Boolean.TRUE, (Boolean) skipValidation, (Boolean)Boolean.FALSE, userId, (Boolean)Boolean.FALSE, transientMap, (Boolean)Boolean.FALSE);
            responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            // On a failed GET the response is returned as is, with no includes and no
            // current_time.
            if (responseObj.has("response_status")) {  // if response contains failed status
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.FINE, "RequestAPI::getRequestDetails :Error Occured " + responseObj);
                    return responseObj;
                }
            }

            // The old data object and bean are set only after a successful GET, so only the
            // include calls below can see them.
            woTransientObj.setOldDataObject(woDO);
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());

            // The bundle goes into both the transient map and the thread local, so include calls
            // reach it either way.
            SDResourceBundle bnd = new SDResourceBundle(request);
            transientMap.put("SDResourceBundle", bnd);
            MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);

            // extracting status details of a request
            JSONObject requestGet = responseObj.getJSONObject("request");
            // Replaces the status from the GET with a bean that adds stop_timer, in_progress,
            // internal_name and deleted from the status definitions. This is skipped when those
            // definitions are unavailable.
            if (requestGet.has("status")) {
                JSONObject statusObjRes = requestGet.getJSONObject("status");
                EntityBeanObject statusObj = EntityBeanObject.getNewBeanObject(Entity.getByName("status"), statusObjRes);
                Long statusId = statusObj.getLong("id");
                DataObject statDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                if (statDO != null && statDO.containsTable("StatusDefinition")) {
                    Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0));
                    statusObj.put("stop_timer", (Boolean) row.get("STATUSSTOPCLOCK"));
                    statusObj.put("in_progress", (Boolean) row.get("ISPENDING"));
                    statusObj.put("internal_name", (String) row.get("INTERNALNAME"));
                    statusObj.put("deleted", (Boolean) row.get("ISDELETED"));
                    requestGet.put("status", statusObj);
                }
            }

            // Includes in the input JSON take precedence over the "includes" request parameter.
            // The parameter must be a JSON array string such as ["metainfo","summary"]. A
            // malformed one throws into the outer catch, which returns the bare GET response
            // without includes or current_time.
            JSONArray inputArr = new JSONArray();
            if (input.has("includes")) {
                inputArr = input.getJSONArray("includes"); // if includes are specified in input
            }
            else {
                // If request is not null, the includes are taken from the request parameter.
                if(request != null) {
                    String include = request.getParameter("includes");
                    if (include != null) {
                        inputArr = new JSONArray(include);
                    }
                }
            }
            logger.log(Level.FINE, "RequestAPI::getRequestDetails :InputArr " + inputArr);

            // Runs after the includes are read and before any include is added, so it sees only
            // the base GET response.
            if(ServiceDeskUtil.isMSPLicense()){
                handleTemplateResponseForMSP(responseObj);
            }

            // if includes params contains any value, then perform it respectively
            if (inputArr != null) {
                // Each key is matched against every branch below. Unknown keys add nothing, and a
                // repeated key is fetched again and overwrites the earlier value.
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // Errors are caught per key, so one failing include is logged and skipped
                    // without losing the others.
                    try {
                        if ("metainfo".equals(key)) {
                            // Reassigns apiRequest, and the transitions branch later reads
                            // entityId and userId from it. Those values come from whichever call
                            // last assigned apiRequest: the main GET, or a metainfo or
                            // requester_detail include earlier in the list.
                            apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, "metainfo", null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.FALSE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                            JSONObject data = (JSONObject) apiRequest.er.getData();
                            if (data.has("fields")) {
                                responseObj.put("metainfo", data.get("fields"));
                            }
                        }
                        else if ("request_template".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "request_template_request");
                            parent.put("id", woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
                            if (templateDetails.has("request_templates")) {
                                JSONArray tempArray = templateDetails.getJSONArray("request_templates");
                                // Only the first template in the returned array is kept.
                                responseObj.put("request_template", tempArray.get(0));
                            }
                        }
                        else if ("priority_matrices".equals(key)) {
                            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            // Asks for a single listing of up to 100 priority matrices.
                            listInfo.put("list_info",new JSONObject().put("row_count", 100));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo,null,(Boolean)Boolean.TRUE,userId, (Boolean) Boolean.FALSE, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(priorityJSON.has("priority_matrices")){
                                responseObj.put("priority_matrices", priorityJSON.getJSONArray("priority_matrices"));
                            }
                        }
                        else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model",(Boolean)Boolean.TRUE,userId, (Boolean) Boolean.FALSE, null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(csiJSON.has("csi_model")){
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        }
                        else if ("requester_detail".equals(key)) {
                            // The requester comes from the data object passed in, not from the GET
                            // response. Two calls follow: the user record, then its metainfo.
                            Long requesterId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
                            apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, null, null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.TRUE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                            JSONObject userData =  apiRequest.er.getResultJSON(EntityOperation.GET);
                            // requester_detail is added only when the user GET returned a "user"
                            // section.
                            if (userData.has("user")) {
                                JSONObject reqstrData = new JSONObject();
                                apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, null, "metainfo", null, (Boolean)Boolean.TRUE, (Boolean) Boolean.TRUE, (Boolean)Boolean.TRUE, userId, (Boolean) Boolean.FALSE, transientMap, (Boolean) Boolean.FALSE);
                                JSONObject metainfoData = (JSONObject) apiRequest.result.er.getData();
                                reqstrData.put("metainfo", metainfoData);
                                reqstrData.put("requester",userData.get("user"));
                                responseObj.put("requester_detail", reqstrData);
                            }
                        }

                        // System users get only the conversations section here. All other callers
                        // go to the branch below instead.
                        if (isSystemUser) {

                            if ("conversations".equals(key)) { // perfoming getall conversation operation
                                transientMap.put("approvalKey", input.optString("approvalKey"));
                                JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, skipValidation, userId, transientMap, false);
                                responseObj.put("conversations", publicAllConvArray);
                            }
                        }
                        else {
                            // _links, associations, nav details, summary, portal settings and
                            // status are served to any non-system caller, technician or not.
                            if ("_links".equals(key)) {
                                JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO, (WorkOrder) requestGet);
                                responseObj.put("_links", requestLinks);
                            }
                            else if ("request_associations".equals(key)) {
                                JSONObject reqAssoJson = new JSONObject();
                                JSONArray reqAssociation = new JSONArray();
                                Row woRow = woDO.getRow("WorkOrder");
                                // Each association flag is read from the WorkOrder row. Entries
                                // are appended in the fixed order: initiated change, caused-by
                                // change, problem, project. If no flag is set, an empty array is
                                // returned.
                                if ((Boolean) woRow.get("HASCHANGE")) {
                                    reqAssoJson = getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                    reqAssoJson = getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASPROBLEM")) {
                                    reqAssoJson = getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                if ((Boolean) woRow.get("HASPROJECT")) {
                                    reqAssoJson = getReqAssoDetails("project", "request_project_association", woId, userId, transientMap);
                                    reqAssociation.put(reqAssoJson);
                                }
                                responseObj.put("request_associations", reqAssociation);
                            }
                            else if ("nav_details".equals(key)) {
                                HashMap navDetailsMap = new HashMap();
                                // Reads the caller's HTTP session, so this include relies on
                                // request being non-null. The list is stored per helpdesk under
                                // "WOID_LIST_" plus the helpdesk value.
                                ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                                String navURL = "/WorkOrder.do?woMode=viewWO";
                                navDetailsMap.put("LIST", list);
                                navDetailsMap.put("URL", navURL);
                                navDetailsMap.put("PARAM", "woID");
                                navDetailsMap.put("ID", woId);
                                responseObj.put("nav_details", navDetailsMap);
                            }
                            else if ("summary".equals(key)) {
                                JSONObject responseJSON = getDetailJSON("summary", "requests", woId, userId);
                                responseObj.put("summary", responseJSON.get("request_summary"));
                            }
                            else if ("self_service_portal".equals(key)) {
                                HashMap parent = new HashMap();
                                parent.put("entity", "self_service_portal_settings");
                                LinkedList inputLinkedList = new LinkedList();
                                inputLinkedList.add(parent);
                                JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                                if (output.has("self_service_portal_settings")) {
                                    JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                    // Only the first portal settings entry is kept.
                                    responseObj.put("self_service_portal", portalArray.get(0));
                                }
                            } else if ("status".equals(key)) {
                                NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woId+"/status");
                                responseObj.put("status",getStatusAllowedValues(navInfo,transientMap,null));
                            }
                        }

                        // This block is independent of the one above, so a technician also gets
                        // those sections. Its keys do not overlap with theirs.
                        if (isTech) {
                            if ("custom_menus".equals(key)) {
                                JSONArray menus = LinksAPIUtil.getInstance().getRequestMenuDetails(woId, isTech, userId, woDO);
                                responseObj.put("custom_menus", menus);
                            }
                            else if ("asset_list".equals(key)) {
                                JSONObject assetDetails = RequestSummaryUtil.getInstance().getAssetDetails(request, woId);
                                if (assetDetails.has("asset_list")) {
                                    responseObj.put("asset_list", assetDetails.get("asset_list"));
                                }
                                if (assetDetails.has("toolsAllowed")) {
                                    responseObj.put("toolsAllowed", assetDetails.get("toolsAllowed"));
                                }
                            }
                            else if ("dependency".equals(key)) {
                                JSONObject baseReq = responseObj.getJSONObject("request");
                                // getBoolean throws when has_dependency is absent, and the per-key
                                // catch then skips this include.
                                Boolean hasDependency= baseReq.getBoolean("has_dependency");
                                // Reports true only when all of these hold: the caller has the
                                // ModifyRequests role, the request has dependencies, and at least
                                // one dependency request is still pending. Otherwise it reports
                                // false.
                                if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)){
                                    responseObj.put("has_pending_dependency",true);
                                }else{
                                    responseObj.put("has_pending_dependency",false);
                                }
                            }
                            else if ("timer_getall".equals(key)) {
                                // Timers are returned only while the request's current status
                                // counts as pending. Otherwise the key is left out entirely.
                                if (woDO.containsTable("WorkOrderStates")) {
                                    Row wosRow = woDO.getRow("WorkOrderStates");
                                    Long statusID = (Long) wosRow.get("STATUSID");
                                    Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                    if (isPending) {
                                        JSONObject responseJSON = getDetailJSON("worklog_timers", "requests", woId, userId);
                                        if (responseJSON.has("worklog_timers")) {
                                            JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                            responseObj.put("timer_getall", timerArr);
                                        }
                                    }
                                }
                            }
                            else if (WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) {

                                // Transitions are added only when the AutomationBundle module is enabled
                                if (ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                                    // Transitions need all three: the AutomationBundle module, a
                                    // lifecycle row for this request, and a non-null lifecycle id.
                                    // If any is missing, the key is left out.
                                    if (woDO.containsTable("WorkOrderToLifecycle")) { //For getting transitions if WorkOrderToLifecycle table present
                                        Row woToLCRow = woDO.getRow("WorkOrderToLifecycle");  //getting WorkOrderToLifecycle table row of the request
                                        Long lifeCycleID = (Long) woToLCRow.get("LIFECYCLEID");  //Getting lifeCycleID using woTolifecycle row
                                        if (lifeCycleID != null) { //Fetching transitions only when a lifecycle is set
                                            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", apiRequest.entityId,
                                                    EntityOperation.GET, null, null,
                                                    WOConvenienceOperations.GET_TRANSITIONS.getURLString(),
                                                    true, apiRequest.userId, true, transientMap);
                                            JSONObject[] getTransitionsOutput = (JSONObject[]) newRequest.er.getData();
                                            responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(),
                                                    getTransitionsOutput);
                                        }
                                    }
                                }
                            }

                            else if ("refresh_frequency".equals(key)) {
                                Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                String refreshTime = HdServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "REFRESH-TIME");
                                // A user without a stored REFRESH-TIME preference gets "0".
                                if (refreshTime == null) {
                                    refreshTime = "0";
                                }
                                responseObj.put("refresh_frequency", refreshTime);
                            }
                            else if ("sort_info".equals(key)) {
                                Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                // The cache key is the portal view name, then "_PERSVIEW_", then
                                // the account id. For view name "V" and account 42, the key is
                                // "V_PERSVIEW_42".
                                String persViewName = MDHSettings.getInstance().getPortalViewName("RequestsView")+"_PERSVIEW_"+accountId;
                                JSONObject sortInfoJson = (JSONObject)CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO",persViewName);
                                if(sortInfoJson == null) {
                                    // Second check under the lock, so concurrent callers sharing
                                    // this instance query the view tables only once per key. The
                                    // lock is on this instance, so separate instances do not
                                    // exclude each other.
                                    synchronized (this) {
                                        sortInfoJson = (JSONObject)CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO",persViewName);
                                        if (sortInfoJson == null) {
                                            SelectQuery viewConfigQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
                                            viewConfigQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                                            Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), persViewName, 0);
                                            viewConfigQuery.setCriteria(cr);
                                            DataObject dObj = (DataObject) ResourcesUtil.getInstance().get(viewConfigQuery);
                                            ArrayList tableNames = new ArrayList();
                                            // Registers the cached entry against the
                                            // ACTableViewConfig table.
                                            tableNames.add("ACTableViewConfig");
                                            if(dObj.containsTable("ViewConfiguration")){
                                                Long viewname_no = (Long)dObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
                                                SelectQuery query = new SelectQueryImpl(new Table("ACTableViewConfig"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "NAME"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "SORTCOLUMN"));
                                                query.addSelectColumn(new Column("ACTableViewConfig", "SORTORDER"));
                                                cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewname_no, 0);
                                                query.setCriteria(cr);
                                                dObj = (DataObject) ResourcesUtil.getInstance().get(query);
                                                String sortField = (String)dObj.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
                                                String sortOrder = (String)dObj.getFirstValue("ACTableViewConfig", "SORTORDER");
                                                logger.log(Level.FINE,"RequestAPI::getRequestDetails sortColumn "+sortField+"sortOrder : "+sortOrder);
                                                if(sortField != null){
                                                    // The stored sort column is a client-side view name
                                                    // and is mapped to the matching API key. The order
                                                    // is lower-cased before it is put in the result.
                                                    sortField = getRequestViewClientToApiKey(sortField);
                                                    sortInfoJson = getSortInfoJson(sortField, sortOrder.toLowerCase());
                                                }
                                            }
                                            // With no saved view or no sort column, the default is
                                            // id descending, and this default is cached too.
                                            if(sortInfoJson == null){
                                                sortInfoJson = getSortInfoJson("id", "desc");
                                            }
                                            CacheUtil.addToLRUCache("PERSVIEW_SORT_INFO", persViewName, sortInfoJson,tableNames);
                                        }
                                    }
                                }
                                responseObj.put("sort_info", sortInfoJson);
                            }
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, "Error while fetching details for request " + key);
                        ex.printStackTrace();
                    }
                }
            }
            // Added only on the success path, after all includes.
            responseObj.put("current_time", System.currentTimeMillis());
            logger.log(Level.FINE, "RequestAPI::getRequestDetails : " + responseObj);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }
        return responseObj;
    }

}
