package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private HdServiceDeskUtil hdSdUtil = null;

    /**
     * Returns the first join whose base and referenced tables match and whose first column pair
     * matches. Later columns of multi-column joins are not compared. Returns null when none
     * matches.
     */
    public Join getJoinFromQuery(SelectQuery sq, String baseTable, String baseColumnName, String referencedTable, String referencedColumnName) throws Exception {
        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) // iterate all the join elements in select query
        {
            Join sq_join = (Join) iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {
                return sq_join;
            }
        }
        return join;
    }

    /**
     * Scans every field for the given table and column. If several fields share one mapping, which
     * one is returned depends on HashMap iteration order.
     */
    public Field getFieldFromRelationalMapping(Map<String, Field> fieldMap, String tableName, String columnName) throws Exception {
        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);
            if (tableName.equals(fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * Matches on the referenced alias, or on the base alias when checkBaseTable is true.
     * checkBaseTable is unboxed, so it must not be null.
     */
    public Join getCustomViewJoin(SelectQuery sql, String tableAlias, Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) // iterate all the join elements in select query
        {
            Join sq_join = (Join) iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if (checkBaseTable) {
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }
        }
        return null;
    }

    /**
     * A new map is built on every call, so callers may change it freely. Values are column names
     * of the WorkOrderStates table.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {
        HashMap<String, String> wosMap = new HashMap<>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");
        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {
        HashMap<String, String> woMap = new HashMap<>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");
        return woMap;
    }

    /**
     * Copy Resolution to respective linked requests
     *
     * @return ids of the linked requests whose resolution was not copied
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {
        ArrayList notProcessedIds = new ArrayList();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            // Linked requests the user may not access are dropped here. They never reach the loop
            // and are not reported in the returned list.
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);

            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");

                // Only linked requests whose status is still pending receive the resolution. A
                // missing or non-pending status puts the id in the returned list.
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);

                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId, linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);

                    APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woBean.getId(), EntityOperation.UPDATE, woBean, null, null, Boolean.TRUE, userId, Boolean.TRUE, null);

                    boolean isSuccess = false;

                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            // The update counts as successful if any returned message has a final
                            // status of SUCCESS, even when others do not.
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // Associated solutions are read once, before any change. Association
                            // and dissociation then use this same snapshot, and afterwards the
                            // linked request holds exactly the given solutions.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId,associatedSolutionsDO , Boolean.TRUE);
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds,associatedSolutionsDO);
                            AttachmentUtil.getInstance().getAttachmentNames("WOResolution", linkedRequestId);
                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: "+ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: "+ notProcessedIds);
        return notProcessedIds;
    }
    
    
    /**
     * Removes every "applied" solution from the request, not only those in a given list.
     */
    public void dissociateAllSolutions(Long woID) throws Exception {

        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);
        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }
    
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds,Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
	                JSONObject solutionJson = solutionIds.optJSONObject(i);
	                Long solnId = solutionJson.optLong("id");
	                // For linked requests, solutions that fail the approval check are skipped one
	                // by one instead of aborting the loop.
	                if (isLinkedRequest) {
	                    try {
	                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
	                    } catch (SDPAPIException sdpApiEx) {
	                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ",solnId);
	                        continue;
	                    }
	                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: "+ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        // This guard only skips the problem-to-incident solution copy when the current API user
        // lacks the ModifyResolution role. Every other operation goes on to associate the solution
        // whatever roles the user holds.
        if (!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) {
            //copying solutions from problem to incidents requires the ModifyResolution role
            return;
        }
        // Reads the current associations only when the caller did not pass them in.
        if (solutionToRequestDO == null) {
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }

        // If a SolutionToRequest row for this solution already exists, nothing is written.
        // Applying the same solution twice leaves one association and one history entry.
        if (solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);

            if (solutionToRequestRow != null) {
                return;
            }
        }

        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();

        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");

        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

        solnToReqDO.addRow(woHistoryRow);

        // The association row and its history row go into one DataObject and are written by a
        // single add call.
        ResourcesUtil.getInstance().add(solnToReqDO);
    }
    
    
    /**
     * A null DataObject makes the method read the current associations itself.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
       if(associatedSolutionsDO==null) {
    	   associatedSolutionsDO = getAssociatedSolutionsDO(woId);
       }
	
	Long solnIds[] = new Long[solutionIds.length()];
	for(int i=0; i<solutionIds.length();i++) {
	    JSONObject solutionJson = solutionIds.getJSONObject(i);
	    solnIds[i] = solutionJson.getLong("id");
	}
	
	// solutions associated with the request but not in the given list
	Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
	Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
	
	while(solutionToRequestRows.hasNext()) {
	    Row associatedSolutionRow = solutionToRequestRows.next();
	    
	    SolutionAssociationForm assocForm = new SolutionAssociationForm();
	    assocForm.setRequestID(woId);
	    assocForm.setAssociationType("applied");
	    assocForm.setMappingID((Long) associatedSolutionRow.get("MAPPINGID"));
	    
	    
	    SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
	}
    }
    
    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }
    
    
    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        // Status is compared with the id looked up for "Closed". A request with no status is
        // reported as not closed.
        if ((hdSdUtil.getStatusID("Closed")).equals(statusID)) {
            return true;
        }
        return false;
    }
    
    public boolean isCompletedRequest(Long woID) throws Exception {
        // Any status that is not pending counts as completed, not just the closed one.
        Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }    
    
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // For a dissociation the entity name is prefixed. For example "problem" is recorded as
        // "Dissociated_problem".
        if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }
        // The history row is created first because the diff entry needs its HISTORYID. assoID must
        // be non-null.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());
    }
    
    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");
        return userFields;
    }
    
    public void removeVIPInfo(WorkOrder woBean) throws Exception {
        ArrayList<String> userFields = getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            // submitted_by is read from inside the resolution object, not from the top level, so
            // it is handled apart from the other user fields.
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                woBean.getJSONObject(fieldName).remove("is_vipuser");
            }
        }
    }
    
    /**
     * Maps a custom field name to its numeric id by removing a known prefix. For example
     * "udf_pick_301" gives 301. Null or an unknown prefix gives null, and a non-numeric suffix
     * throws NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName) {
        if (fieldName != null) {
            if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring("udf_sline_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring("udf_mline_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring("udf_pick_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring("udf_multiselect_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring("udf_long_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring("udf_date_".length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring("udf_decimal_".length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
        return null;
    }
    
    /**
     * For example [5, 7] becomes [{"id":5},{"id":7}]. Null or empty input gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0) {
            return array;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", list.get(i));
            array.put(jsonObj);
        }
        return array;
    }
    
    public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests, JSONArray permissibleRequestsToBeClosed) throws Exception {
        Boolean isDependencyRequestsClosed = Boolean.TRUE;
        if (dependsOnRequests == null || dependsOnRequests.size() == 0) {
            return isDependencyRequestsClosed;
        }
        for (int i = 0; i < dependsOnRequests.size(); i++) {
            Long reqId = dependsOnRequests.get(i);
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(reqId);
            Boolean hasPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, woDO);
            if (woDO.containsTable("WorkOrderStates")) {
                Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                // A dependency blocks closing only when it is still pending and checkTrash returns
                // true for it. Requests whose DataObject lacks WorkOrderStates are ignored.
                if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && WorkOrderUtil.getInstance().checkTrash(reqId)) {
                    isDependencyRequestsClosed = Boolean.FALSE;
                    // The result turns FALSE for any blocking dependency. Only the ones this user
                    // may access are added to the caller's array, which must therefore be
                    // non-null.
                    if (hasPermission) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("id", reqId);
                        permissibleRequestsToBeClosed.put(jsonObj);
                    }
                }
            }
        }
        logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
        return isDependencyRequestsClosed;
    }
    
    public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
        Set solutionSet = new HashSet();
        if (solutionIds != null && solutionIds.length() > 0) {
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.getJSONObject(i);
                solutionSet.add(solutionJson.getLong("id"));
            }
        }
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
            // The set keeps ids already in the list from being appended again. The caller's array
            // is extended in place.
            if (!solutionSet.contains(solutionId)) {
                JSONObject idJson = new JSONObject();
                idJson.put("id", solutionId);
                solutionIds.put(idJson);
            }
        }
    }
    
    /**
     * Keys a requester may send when closing. The dotted entry names a key nested inside
     * closure_info.
     */
    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }
    
    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");        
        return permissibleKeys;
    }   
    
    public JSONArray getJSONArrayFromString(String emailIds) {
        JSONArray emailJSONArray = new JSONArray();
        if (emailIds != null && !emailIds.isEmpty()) {
            // split drops trailing empty strings. "a,b," gives two entries and "," gives none,
            // hence the length check. Entries are not trimmed, so "a, b" keeps the leading space.
            String[] emailArray = emailIds.split(",");
            if (emailArray.length > 0) {
                emailJSONArray = new JSONArray(emailArray);
            }
        }
        return emailJSONArray;
    }
    
    
}
