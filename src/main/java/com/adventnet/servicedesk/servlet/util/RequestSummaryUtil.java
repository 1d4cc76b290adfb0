/*
 * Assembles the JSON fragments of a request's detail view: counts of its tasks, notes, links,
 * dependencies and purchase items, the change, problem and project it is tied to, its linked
 * requests, its assets with remote-access options, and a check of request ids through the list
 * API. Most methods either write one key into a caller-supplied resultJson or return a JSONObject,
 * so a caller builds the response by calling several of them. Two inputs drive the choices. The
 * first is the current user's type from the shared ServiceDeskUtil, since technicians see more.
 * The second is a set of Boolean flags in personalityDO, read through hasEntity, which decide
 * whether each association is fetched at all.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance, which creates one shared instance lazily. Building an instance
 * stores the ServiceDeskUtil instance in the static sdUtil, which populateRequestSummary and
 * getWOAssociatedChanges read without fetching it again.
 */
public class RequestSummaryUtil {

    /**
     * Set on the first getInstance call and returned unchanged by every later call.
     */
    private static RequestSummaryUtil reqSummaryUtil = null;
    /**
     * Static and shared by all instances; the constructor sets it and getWOAssociation refreshes
     * it before use.
     */
    private static ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(RequestSummaryUtil.class.getName());

    /**
     * Keys of the nested request_summary object that populateRequestSummary fills.
     */
    public static final String TASK_COMPLETED_COUNT = "task_completed_count";
    public static final String TASK_TOTAL_COUNT = "task_total_count";
    public static final String PURCHASE_ORDER_COUNT = "purchase_order_count";
    public static final String PURCHASE_REQUEST_COUNT = "purchase_request_count";
    public static final String LINK_REQUEST_COUNT = "link_request_count";
    public static final String NOTE_COUNT = "note_count";
    public static final String DEPENDENCY_COUNT = "dependency_count";

    public static RequestSummaryUtil getInstance() throws Exception {
        if (reqSummaryUtil == null) {
            reqSummaryUtil = new RequestSummaryUtil();
        }
        return reqSummaryUtil;
    }

    /**
     * Each construction overwrites the static sdUtil, including constructions made directly rather
     * than through getInstance.
     */
    public RequestSummaryUtil() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }

    /**
     * Technicians get completed and total task counts, the linked request count, a note count with
     * getAll true, and the dependency count. Purchase request and purchase order counts are added
     * only when the WorkOrder row's IS_CATALOG_TEMPLATE flag is true, the Purchase module is on
     * and the user holds the matching view role. Other users get only a note count with getAll
     * false. A count whose condition fails is left out rather than written as zero, and the object
     * is nested under request_summary.
     */
    public void populateRequestSummary(Long woID, JSONObject resultJson, DataObject personalityDO) throws Exception {
        JSONObject reqSummaryJson = new JSONObject();
        if ("Technician".equals(sdUtil.getUserType())) {
            JSONObject tasksJSON = getAssociatedTasksCount(woID);
            // optInt yields 0 when the task JSON lacks the key, so a missing figure shows as zero.
            reqSummaryJson.put(TASK_COMPLETED_COUNT, tasksJSON.optInt("completedTasks"));
            reqSummaryJson.put(TASK_TOTAL_COUNT, tasksJSON.optInt("allTasks"));
            reqSummaryJson.put(LINK_REQUEST_COUNT, getLinkedRequestCount(woID));
            reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID, true));
            reqSummaryJson.put(DEPENDENCY_COUNT, getDependencyCount(woID));

            // hasEntity returns false when the WorkOrder table or the flag is absent, so the
            // purchase counts are then skipped.
            if (hasEntity("IS_CATALOG_TEMPLATE", personalityDO, "WorkOrder")) {
                if (sdUtil.isModuleEnabled("Purchase")) {
                    if (sdUtil.isUserContainsRole("ViewPR")) {
                        reqSummaryJson.put(PURCHASE_REQUEST_COUNT, getAssociatedPRCount(woID));
                    }
                    if (sdUtil.isUserContainsRole("ViewPurchaseOrder")) {
                        reqSummaryJson.put(PURCHASE_ORDER_COUNT, getAssociatedPOCount(woID));
                    }
                }
            }
        } else {
            reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID, false));
        }
        resultJson.put("request_summary", reqSummaryJson);
    }

    /**
     * Returns the task summary JSON exactly as TaskSummaryUtils builds it for the "request"
     * module; populateRequestSummary reads its completedTasks and allTasks keys. The empty object
     * created first is simply replaced.
     */
    public JSONObject getAssociatedTasksCount(Long woID) throws Exception {
        JSONObject taskCntJson = new JSONObject();
        taskCntJson = TaskSummaryUtils.getInstance().getTaskCntAsJson(woID, "request");
        return taskCntJson;

    }

    public int getAssociatedPOCount(Long woID) throws Exception {
        int poCnt = 0;
        Map poMap = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
        // The PO map carries a purchaseStatus entry next to the PO entries, so it is removed
        // before counting. For example, three entries including purchaseStatus give a count of 2.
        poMap.remove("purchaseStatus");
        poCnt = poMap.size();
        return poCnt;
    }

    public int getAssociatedPRCount(Long woID) throws Exception {
        int prCnt = 0;
        // Passes false as the second flag; the count itself comes from
        // WorkOrderToPurchaseOrderUtil.
        prCnt = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);
        return prCnt;

    }

    public int getLinkedRequestCount(Long woID) throws Exception {
        int linkedReqCnt = 0;
        linkedReqCnt = WorkOrderUtil.getInstance().getLinkedRequestCount(woID);
        return linkedReqCnt;
    }

    public int getAssociatedNotesCount(Long woID, Boolean getAll) throws Exception {
        // Counts by the size of the collection getWONotes returns, with getAll passed straight
        // through.
        int noteCnt = WorkOrderUtil.getInstance().getWONotes(woID, getAll).size();

        return noteCnt;
    }
    
    public int getDependencyCount(Long woID) throws Exception {
        int dependencyCnt = 0;
        // The count is taken as returned by RequestDependencyUtil.
        dependencyCnt = RequestDependencyUtil.getInstance().getReqDependencyCnt(woID);
        return dependencyCnt;
    }

    /**
     * Lists the requests whose LINKEDWORKORDERID matches woId, each written as
     * {linked_request:{id, subject}, comments}. The query runs only when the WorkOrderStates row's
     * HASLINKEDREQUEST flag is true. link_requests is always written and stays an empty array when
     * the flag is false or nothing matches.
     */
    public void getLinkedRequestsDetails(Long woId, DataObject personalityDO, JSONObject resultJson) throws Exception {
        JSONArray linkReqArray = new JSONArray();
        JSONObject linkReq = new JSONObject();
        JSONObject linkedReq = new JSONObject();
        if (hasEntity("HASLINKEDREQUEST", personalityDO, "WorkOrderStates")) {
            SelectQuery sqlImpl = WorkOrderUtil.getInstance().getBaseSelectQueryForRequest();
            // Any criteria already on the base request query are kept by ANDing the link condition
            // onto them, so the base restrictions still apply to the linked rows.
            Criteria existingCriteria = sqlImpl.getCriteria();
            Criteria linkedCriteria = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
            if (existingCriteria != null) {
                linkedCriteria = linkedCriteria.and(existingCriteria);
            }
            sqlImpl.setCriteria(linkedCriteria);
            // The loop reads cells by position, expecting WORKORDERID at 0, LINKCOMMENTS at 1 and
            // TITLE at 2, so these three adds must keep this order.
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            logger.log(Level.INFO, "Select query to fetch : {0}", sqlImpl);
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
            logger.log(Level.INFO, "DataObject fetched : {0}", model);
            ArrayList linkedRequestIds = new ArrayList();
            if (model != null) {
                int count = model.getRowCount();
                for (int i = 0; i < count; i++) {
                    // New objects are made for each row so that every array element is a separate
                    // object rather than one reused instance.
                    linkedReq = new JSONObject();
                    linkReq = new JSONObject();
                    Long id = (Long) model.getValueAt(i, 0);
                    String subject = (String) model.getValueAt(i, 2);
                    String comments = (String) model.getValueAt(i, 1);
                    linkedRequestIds.add(id);
                    linkedReq.put("id", id);
                    linkedReq.put("subject", subject);
                    linkReq.put("linked_request", linkedReq);
                    linkReq.put("comments", comments);
                    linkReqArray.put(linkReq);
                }
            }
        }
        resultJson.put("link_requests", linkReqArray);
    }

    /**
     * A module of "causedbychange" (any case) switches the flag to HASCAUSEDBYCHANGE; any other
     * value uses HASCHANGE. When the flag is false, chgDO stays the empty object from
     * constructDataObject, so no ChangeDetails table is found. The result is {change:{id, title}}
     * or an empty object, and is never null.
     */
    public JSONObject getWOAssociatedChange(String woID, String module, DataObject personalityDO) throws Exception {
        JSONObject woAssociatedChange = new JSONObject();
        JSONObject changeDetails = new JSONObject();
        DataObject chgDO = DataAccessUtil.getInstance().constructDataObject();
        String columnName = "HASCHANGE";

        if ("causedbychange".equalsIgnoreCase(module)) {
            columnName = "HASCAUSEDBYCHANGE";
        }
        if (hasEntity(columnName, personalityDO, "WorkOrder")) {
            chgDO = AccessTheChange.getInstance().getChangeDOforWOID(woID, module);
        }
        constructAssociationsJSON(chgDO, "ChangeDetails", "CHANGEID", changeDetails);
        if (changeDetails.length() > 0) {
            woAssociatedChange.put("change", changeDetails);
        }
        return woAssociatedChange;
    }

    /**
     * Writes the problem key as {problem:{id, title}}, or as an empty object when the HASPROBLEM
     * flag is false or no mapped problem row exists.
     */
    public void getWOAssociatedProblem(Long woID, String module, DataObject personalityDO, JSONObject resultJson) throws Exception {
        JSONObject woAssociatedProblem = new JSONObject();
        if (hasEntity("HASPROBLEM", personalityDO, "WorkOrder")) {
            JSONObject problemDetails = new JSONObject();
            DataObject prblmDO = getAssociatedDOforWOID(woID, module);
            constructAssociationsJSON(prblmDO, "Problem", "PROBLEMID", problemDetails);
            if (problemDetails.length() > 0) {
                woAssociatedProblem.put("problem", problemDetails);
            }
        }
        resultJson.put("problem", woAssociatedProblem);
    }

    /**
     * Same shape as the problem lookup, but gated by HASPROJECT and written under project.
     */
    public void getWOAssociatedProject(Long woID, String module, DataObject personalityDO, JSONObject resultJson) throws Exception {
        JSONObject woAssociatedProject = new JSONObject();
        if (hasEntity("HASPROJECT", personalityDO, "WorkOrder")) {
            JSONObject projectDetails = new JSONObject();
            DataObject projDO = getAssociatedDOforWOID(woID, module);
            constructAssociationsJSON(projDO, "ProjectDetails", "PROJECTID", projectDetails);
            if (projectDetails.length() > 0) {
                woAssociatedProject.put("project", projectDetails);
            }
        }
        resultJson.put("project", woAssociatedProject);
    }

    /**
     * Technicians get both change entries when the change module is on and they can view changes.
     * They get the problem only for requests that are not service requests, and the project when
     * project-tab permission allows it. Other users get each change entry only after
     * isUserAllowedToViewChange passes, get the project only if project display to requesters is
     * also enabled, and never get the problem. Everything is written under request_associations.
     */
    public void getWOAssociation(String woID, JSONObject resultJson, DataObject personalityDO) throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        String utype = sdUtil.getUserType();
        JSONObject woAssociations = new JSONObject();
        if ("Technician".equals(utype)) {
            if (sdUtil.isModuleEnabled("ChangeModule") && sdUtil.isUserContainsRole("ViewChanges")) {
                woAssociations.put("request_initiated_change", getWOAssociatedChange(woID, "change", personalityDO));
                woAssociations.put("request_caused_by_change", getWOAssociatedChange(woID, "causedbychange", personalityDO));
            }
            // woID arrives as a String and is parsed with Long.valueOf, which throws
            // NumberFormatException for non-numeric text.
            if (!ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(woID))) {
                if (sdUtil.isModuleEnabled("ProblemModule") && sdUtil.isUserContainsRole("ViewProblems")) {
                    getWOAssociatedProblem(Long.valueOf(woID), "problem", personalityDO, woAssociations);
                }
            }
            if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
                getWOAssociatedProject(Long.valueOf(woID), "project", personalityDO, woAssociations);
            }
        } else {
            if (sdUtil.isModuleEnabled("ChangeModule")) {
                JSONObject changeJson = getWOAssociatedChange(woID, "change", personalityDO);
                JSONObject causedChangeJson = getWOAssociatedChange(woID, "causedbychange", personalityDO);
                if (changeJson != null) {
                    // parseChangeJson returns null for an empty result, so a request with no
                    // change simply omits the entry.
                    Object changeId = parseChangeJson(changeJson);
                    if (changeId != null && isUserAllowedToViewChange(changeId)) {
                        woAssociations.put("request_initiated_change", changeJson);
                    }
                }
                if (causedChangeJson != null) {
                    Object changeId = parseChangeJson(causedChangeJson);
                    if (changeId != null && isUserAllowedToViewChange(changeId)) {
                        woAssociations.put("request_caused_by_change", causedChangeJson);
                    }
                }
            }
            if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && sdUtil.showProjAssociationtoRequester()) {
                getWOAssociatedProject(Long.valueOf(woID), "project", personalityDO, woAssociations);
            }

        }
        resultJson.put("request_associations", woAssociations);
    }

    /**
     * "request_initiated_change" selects the initiated change; any other module value fetches the
     * caused-by change. The result is written under the module name itself. Technicians, matched
     * case-insensitively here, get it unchecked. Others must pass isUserAllowedToViewChange, or an
     * SD exception keyed api.validation.unauthorised is thrown.
     */
    public void getWOAssociatedChanges(String woID, String module, JSONObject resultJson, DataObject personalityDO) throws SDPAPIException, Exception {
        String utype = sdUtil.getUserType();
        JSONObject changeJson = new JSONObject();
        if ("request_initiated_change".equals(module)) {
            changeJson = getWOAssociatedChange(woID, "change", personalityDO);
        } else {
            changeJson = getWOAssociatedChange(woID, "causedbychange", personalityDO);
        }
        if ("Technician".equalsIgnoreCase(utype)) {
            resultJson.put(module, changeJson);
        } else if (changeJson != null) {
            Object changeId = parseChangeJson(changeJson);
            if (!isUserAllowedToViewChange(changeId)) {
                throw MessageUtil.getInstance().constructSDException("api.validation.unauthorised");
            } else {
                resultJson.put(module, changeJson);
            }
        }

    }

    /**
     * Fetches the problem mapped to the request through ProblemToIncidentMapping by default. For
     * module "project" (any case) it fetches the project mapped through WOToProjects instead. The
     * entity table is joined to its mapping table on the key column and filtered to the mapping
     * rows whose WORKORDERID matches, with all columns of both tables selected.
     */
    public DataObject getAssociatedDOforWOID(Long workorderId, String module) throws Exception {
        String tableName = "Problem";
        String pkColName = "PROBLEMID";
        String mapTableName = "ProblemToIncidentMapping";
        String mapColName = "PROBLEMID";
        if ("project".equalsIgnoreCase(module)) {
            tableName = "ProjectDetails";
            pkColName = "PROJECTID";
            mapTableName = "WOToProjects";
            mapColName = "PROJECTID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        String[] pkCol = {pkColName};
        sql.addSelectColumn(Column.getColumn(mapTableName, "*"));
        sql.addJoin(new Join(tableName, mapTableName, pkCol, new String[]{mapColName}, 1));
        Criteria crit = new Criteria(Column.getColumn(mapTableName, "WORKORDERID"), workorderId, 0);
        sql.setCriteria(crit);
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        return dataObject;
    }

    /**
     * Returns false when the table is missing from personalityDO or the named column is null.
     * Otherwise the column value is cast to Boolean, so a non-Boolean value raises
     * ClassCastException.
     */
    public Boolean hasEntity(String entity, DataObject personalityDO, String tableName) throws Exception {
        Boolean hasEntity = false;
        if (personalityDO.containsTable(tableName)) {
            Row woRow = personalityDO.getRow(tableName);
            if (woRow.get(entity) != null) {
                hasEntity = (Boolean) woRow.get(entity);
            }
        }
        return hasEntity;
    }

    /**
     * Uses only the first row of the table and writes its id from colName and its TITLE as a
     * string. resultJson is left untouched when the table or row is absent, which is why callers
     * test length() > 0.
     */
    private void constructAssociationsJSON(DataObject assoDO, String tableName, String colName, JSONObject resultJson) throws Exception {
        if (assoDO.containsTable(tableName)) {
            Row associatedRow = assoDO.getFirstRow(tableName);
            if (associatedRow != null) {
                resultJson.put("id", (Long) associatedRow.get(colName));
                resultJson.put("title", associatedRow.get("TITLE").toString());
            }
        }
    }

    /**
     * Asks AccessTheChange about a one-element list holding changeId for the current user id. The
     * result is true only when the returned map holds that id mapped to true; a null or empty map
     * or a missing key gives false. The lookup uses the original object as the key, so it must
     * equal the Long key the map holds.
     */
    public Boolean isUserAllowedToViewChange(Object changeId) throws Exception {
        Boolean isUserAllowed = false;
        ArrayList<Long> changeArrays = new ArrayList();
        changeArrays.add((Long) changeId);
        HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeArrays, ServiceDeskUtil.getInstance().getUserId());
        if (permissionCheck != null && !permissionCheck.isEmpty() && permissionCheck.containsKey(changeId)) {
            if ((Boolean) permissionCheck.get(changeId)) {
                isUserAllowed = true;
            }
        }
        return isUserAllowed;
    }

    /**
     * Reads change.id from a getWOAssociatedChange result. For example, {} gives null and
     * {"change":{"id":5,"title":"x"}} gives 5.
     */
    public Object parseChangeJson(JSONObject changeDetails) throws Exception {
        Object changeId = null;
        JSONObject changeJson = changeDetails.optJSONObject("change");
        if (changeJson != null && changeJson.opt("id") != null) {
            changeId = changeJson.opt("id");
        }
        return changeId;
    }

    /**
     * Returns an empty object unless the Assets module is enabled; once it is, asset_list is
     * always written, as an empty array when nothing is associated. Each asset carries its name.
     * Its id, resource_id and remote options are added only for active assets seen by a technician
     * holding ViewInventoryWS. The User-Agent header is handed to the asset lookup, and
     * toolsAllowed is added only when assets exist and the integration is active.
     */
    public JSONObject getAssetDetails(HttpServletRequest request, Long woID) throws Exception {
        String clientOS = request.getHeader("User-Agent");
        JSONObject assetJson = new JSONObject();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        // This flag changes both the URL picked for each remote option and whether dcTools and
        // toolsAllowed are produced.
        Boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            JSONArray assetList = new JSONArray();
            ArrayList<HashMap<String, Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(woID, clientOS);
            if (ciList != null && !ciList.isEmpty()) {
                for (HashMap<String, Object> itrObj : ciList) {
                    JSONObject assetObj = new JSONObject();
                    String ciName = itrObj.get("ASSETNAME").toString();
                    assetObj.put("name", ciName);
                    Boolean isAssetActive = (Boolean) itrObj.get("ISACTIVE");
                    if (isAssetActive && userType.equalsIgnoreCase("Technician") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                        Long resourceId = (Long) itrObj.get("RESOURCEID");
                        assetObj.put("id", resourceId);
                        assetObj.put("resource_id", resourceId);
                        // Remote options and the dcTools flag are built only for assets whose
                        // ISREMOTEENABLED is true.
                        if ((Boolean) itrObj.get("ISREMOTEENABLED")) {
                            ArrayList rdsList = (ArrayList) itrObj.get("rdsOptions");
                            if (rdsList != null && !rdsList.isEmpty()) {
                                JSONArray rdsOptions = new JSONArray();
                                // Web RDP need to be sent first, at most one per option map
                                for (int rdsItr = 0; rdsItr < rdsList.size(); rdsItr++) {
                                    Hashtable rdsMap = (Hashtable) rdsList.get(rdsItr);
                                    if (rdsMap != null && !rdsMap.isEmpty()) {
                                        Enumeration e = rdsMap.keys();
                                        while (e.hasMoreElements()) {
                                            JSONObject rdsOption = new JSONObject();
                                            Long rdsId = (Long) e.nextElement();
                                            String rdsName = (String) rdsMap.get(rdsId);
                                            if (rdsName.equals("Web RDP")) {
                                                rdsOption.put("id", rdsId);
                                                rdsOption.put("name", rdsName);
                                                // The Web RDP entry points at the web remote action
                                                // for this resource id and opens in a new browsing
                                                // context through target _blank.
                                                String url = "WebRemote.do?wsId=" + resourceId + "&action=usercomment&actionFor=webremote&protocol=rdp";
                                                rdsOption.put("url", url);
                                                rdsOption.put("target", "_blank");
                                                rdsOptions.put(rdsOption);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // This second pass adds every remaining option of every map, in
                                // the Hashtable's key enumeration order, which is unspecified. An
                                // install-page link is used only when the integration is off, the
                                // name is "UEM Product" and the user is SDAdmin. "Across Networks"
                                // opens a dialog. Everything else opens a remote-control window.
                                for (int rdsItr = 0; rdsItr < rdsList.size(); rdsItr++) {
                                    Hashtable rdsMap = (Hashtable) rdsList.get(rdsItr);
                                    if (rdsMap != null && !rdsMap.isEmpty()) {
                                        Enumeration e = rdsMap.keys();
                                        while (e.hasMoreElements()) {
                                            JSONObject rdsOption = new JSONObject();
                                            Long rdsId = (Long) e.nextElement();
                                            String rdsName = (String) rdsMap.get(rdsId);
                                            if (!rdsName.equals("Web RDP")) {
                                                rdsOption.put("id", rdsId);
                                                rdsOption.put("name", rdsName);
                                                String url = "";
                                                // When the integration is active, a "UEM Product"
                                                // option skips this branch and the Across Networks
                                                // test, and falls through to the remote-control
                                                // window URL.
                                                if (!isDCIntegrated && rdsName.equals("UEM Product") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                                                    url = "https://www.vendor.example/products/service-desk/desktop-central-system-tools-plugin.html?sdprds";
                                                } else if (rdsName.equals("Across Networks")) {
                                                    url = "javascript:showURLInDialog('ConnectRemoteHost.do?wsId=" + resourceId + "&rdsId=" + rdsId + "&action=remote','top=50,left=400,width=650,modal=yes,closeOnEscKey=yes,title=RemoteControl')";
                                                } else {
                                                    // URLEncoder encodes the asset name as form data in
                                                    // UTF-8, so "WS 01" becomes "WS+01" inside the URL.
                                                    url = "javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName=" + URLEncoder.encode(ciName, "UTF-8") + "&requestId=" + woID + "','Remote_Control','1100','650','no','center');";
                                                }
                                                rdsOption.put("url", url);
                                                rdsOptions.put(rdsOption);
                                            }
                                        }
                                    }
                                }
                                assetObj.put("rdsOptions", rdsOptions);
                            }
                            // dcTools is set only when the request user has either of the two
                            // roles, the plugin option string equals "true" in any case, and the
                            // asset is a Windows workstation.
                            if (isDCIntegrated) {
                                String isDCPluginMode = DCUtil.getDCPluginOption();
                                if ((request.isUserInRole("DCAdmin") || request.isUserInRole("DCGuest")) && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true") && AssetUtil.getInstance().isWindowsWorkstation(resourceId)) {
                                    assetObj.put("dcTools", true);
                                }
                            }
                        }
                    }
                    assetList.put(assetObj);
                }
                // The power options and chat flag depend on the integrated product name. An
                // unrecognised name falls to the default branch, giving an empty powerOptions
                // array and no showChatSysManager key.
                if (isDCIntegrated) {
                    JSONObject tools = new JSONObject();
                    String productName = DCBundlingUtil.getInstance().getIntegProdName();
                    JSONArray powerOptions = new JSONArray();
                    // For example, the third case yields six power options plus
                    // showChatSysManager, while the fourth yields only ShutDown and Restart with
                    // no chat flag.
                    switch (productName) {
                        case "Patch Manager Plus":
                            powerOptions.put("ShutDown");
                            powerOptions.put("Restart");
                            powerOptions.put("wakeonlan");
                            break;
                        case "Remote Access Plus":
                            powerOptions.put("ShutDown");
                            powerOptions.put("wakeonlan");
                            tools.put("showChatSysManager", true);
                            break;
                        case "Endpoint Central":
                            powerOptions.put("ShutDown");
                            powerOptions.put("Restart");
                            powerOptions.put("wakeonlan");
                            powerOptions.put("lock");
                            powerOptions.put("StandBy");
                            powerOptions.put("Hibernate");
                            tools.put("showChatSysManager", true);
                            break;
                        case "Vulnerability Manager Plus":
                            powerOptions.put("ShutDown");
                            powerOptions.put("Restart");
                            break;
                        default:
                            break;
                    }
                    tools.put("powerOptions", powerOptions);
                    assetJson.put("toolsAllowed", tools);
                }
            }
            assetJson.put("asset_list", assetList);
        }
        return assetJson;
    }

    /**
     * Method to validate the request id using SDAPI call and send only valid
     * request ids.
     *
     * @param requestIds ArrayList of workorder id
     * @return ArrayList of workorderId
     * @throws Exception
     */
    public ArrayList<Long> validateSummaryAPIForRequests(ArrayList<Long> requestIds) throws Exception {
        // Builds a list-API query for requests whose id is in requestIds, asking only for the id
        // field and skipping the total count. Only ids the API returns come back, in response
        // order rather than input order.
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("end_index", 100);
        // Only one page of at most 100 rows is requested, so if 150 of the given ids match, no
        // more than 100 are returned.
        listInfo.put("row_count", 100);
        listInfo.put("get_total_count", false);
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "id");
        searchCriteria.put("values", requestIds.toArray());
        searchCriteria.put("condition", "in");
        searchCriteria.put("logical_operator", "and");
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("fields_required", new JSONArray(new String[]{"id"}));
        // The list call runs through SDPAPIUtil in the current user's context, and the GET result
        // is then read from the request's result holder.
        APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, false, true);
        JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
        // getJSONArray throws a JSONException if the response has no requests array.
        JSONArray jsonArray = apiResultJson.getJSONArray("requests");
        ArrayList<Long> requestIdsList = new ArrayList<Long>();
        if (Optional.of(jsonArray).isPresent()) {
            // Ids come back as strings in the response and are parsed to Long, so an id that is
            // not numeric text throws.
            jsonArray.forEach(requestData -> requestIdsList.add(Long.valueOf(((JSONObject) requestData).getString("id"))));
        }
        return requestIdsList;
    }
}
