package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,
                                                     DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> returnTo= new ArrayList<FieldDiff>();
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            // Workflow history is merged before the add/edit split, so it is appended to the
            // history of either operation.
            if(workFlowTransObj.workFlowHistory.isPresent()){
                woTransObj.mergeToOperationSpecificHistoryDO(((RequestWorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
            }
            if ("add".equals(operation)) {
                DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()) {
                    Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
                    // Back-dates the workflow and operation entries to one millisecond before the
                    // request's creation time, so they precede anything stamped at creation. For
                    // example, created at 1700000000000 gives 1699999999999. A null CREATEDTIME
                    // would fail on unboxing.
                    operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime - 1);
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            if ("edit".equals(operation)) {
                WorkOrder newWOBean =  (WorkOrder) newBean;
                WorkOrder oldWOBean =  (WorkOrder) oldBean;
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                // Editors always get INTERMEDIATE_UPDATE, whatever the status or resolution
                // change.
                if (woTransObj.getIsLoggedInUserAnEditor()) {
                    historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
                } else {
                    WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
                    if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
                        if((oldWOBean.getResolution() == null) && (newWOBean.getResolution() == null)) {
                            historyRow.set("OPERATION", "UPDATE");
                        } else if(oldWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "RESOLUTION ADD");
                        } else {
                            historyRow.set("OPERATION", "RESOLUTION UPDATE");
                        }
                        // A resolution copied from a problem to an incident is attributed to the
                        // system user, not the caller.
                        if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())){
                            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        }
                    } else {
                        Long oldStatusID = oldWOBean.getStatusID();
                        Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");
                        // Unboxed directly, so IS_CANCEL_REQUESTED must be present in the new data
                        // object or this throws.
                        boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
                        boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
                        // A status change takes precedence over a cancel-request toggle. A move
                        // into a pending status does not count here and falls through to the
                        // cancel check. Any non-pending status other than Closed, Cancelled or
                        // Resolved is recorded as COMPLETED.
                        if(!oldStatusID.equals(newStatusID) && !HdServiceDeskUtil.getInstance().getIsPending(newStatusID)) {
                            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)){
                                historyRow.set("OPERATION", "CLOSE");
                            } else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                historyRow.set("OPERATION", "CANCELLED");
                            } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
                                historyRow.set("OPERATION", "RESOLVED");
                            } else {
                                historyRow.set("OPERATION", "COMPLETED");
                            }
                        } else if (cancelRequested != cancelRequestedOld) {
                            if (cancelRequested) {
                                historyRow.set("OPERATION", "REQUESTING_CANCEL");
                            } else if (oldStatusID.equals(newStatusID)) {
                                historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
                            }
                        } else {
                            historyRow.set("OPERATION", "UPDATE");
                        }
                    }
                }
                // Status-change comments are prefixed to the update reason unless the two are
                // identical. For example, "Waiting" and "Vendor delay" become "Waiting Vendor
                // delay". A blank result is stored as null.
                String description = newWOBean.getUpdateReason();
                if (newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")) {
                    if(!newWOBean.getStatusChangeComments().equals(description)) {
                        if (description != null) {
                            description = newWOBean.getStatusChangeComments() + " " + description;
                        } else {
                            description = newWOBean.getStatusChangeComments();
                        }
                    }
                }
                if(description != null && "".equals(description.trim())) description=null;
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);
                Map<String, Object> extraDetails = new HashMap<>();
                extraDetails.put("group", oldWOBean.getGroupID());
                extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());
                WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);
                if (woTransObj.getIsTechAssignedByTAA()) {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }
                // The history row's HISTORYID is copied onto every history and diff row so they
                // link to this one entry.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                // With no diff rows, nothing changed, so the bare header row is dropped rather
                // than saved as an empty entry. A technician auto-assignment alone still adds a
                // diff row and keeps the entry.
                if (!historyDO.containsTable("WorkOrderHistoryDiff")) {
                    historyDO.deleteRow(historyRow);
                }
                // Asset and space history are compared only when the request body carried those
                // collections.
                if (newWOBean.getAssets() != null) {
                    Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
                    Long[] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
                    WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }
                if (newWOBean.getSpaces() != null) {
                    Long newSpaces[] = SpaceUtil.getAssociatedSpaceIds(newdo);
                    Long oldSpaces[] = SpaceUtil.getAssociatedSpaceIds(olddo);
                    WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces, newWOBean.getWorkOrderID(),apiRequest.userId, historyDO);
                }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
                // Resource history is written only when the transient object marks resources as
                // changed.
                if (woTransObj.getIsResourcesChanged()) {
                    WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
                }
                if (woTransObj.getIsFromReqReply()){
                    // The flag passed is true only when FCR was set before this edit and is
                    // cleared by it.
                    WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), (!newWOBean.getIsFCR() && oldWOBean.getIsFCR()), newWOBean.getWorkOrderID());
                }
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null){
                    // In the reply flow, operation-specific entries take the same operation time
                    // as the main history row so they line up with it.
                    if (woTransObj.getIsFromReqReply() && operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
                        operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                    }
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            // Always empty. The history built here travels through the transient object's history
            // data object instead.
            return returnTo;
        } catch (Exception e) {
            // Logged and rethrown unchanged, so callers still see the failure.
            logger.log(Level.SEVERE, "Exception occured while handling "+operation+" history modifications",e);
            throw e;
        }
    }

    @Override
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        // Without an id, the general request links for the user are returned. With one, access to
        // that request is validated first.
        if (eid == null) {
            return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
        }
        DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
        return LinksAPIUtil.getInstance().getRequestLinksDetails(eid,HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
    }
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject woDo=super.getEntityDO(id);
        // Descriptions stored as attachments are read back into FULLDESCRIPTION. Only the first
        // WorkOrderToDescription row is handled. Empty attachment content leaves the stored value
        // as it is.
        if(woDo.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr=woDo.getRows("WorkOrderToDescription");
            Row tmpRow=(Row) tmpItr.next();
            Long attachID=(Long) tmpRow.get("ATTACHMENTID");
            if(attachID!=null) {
                String content= AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if(content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    woDo.updateRow(tmpRow);
                }
            }
        }
        // Same as for the description: a resolution stored as an attachment replaces RESOLUTION
        // only when non-empty.
        if (woDo.containsTable("RequestResolution")) {
            Row resRow = woDo.getRow("RequestResolution");
            Long resAttachId = (Long) resRow.get("ATTACHMENTID");
            if (resAttachId != null) {
                String resContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(resAttachId);
                if (resContent.length() > 0) {
                    resRow.set("RESOLUTION", resContent);
                    woDo.updateRow(resRow);
                }
            }
        }
        return woDo;
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // Validation and join setup are skipped for allowed-values lookups and convenience
        // operations.
        if(input.getAllowedValuesInfo()==null && apiRequest.convenienceOperationName==null) {
            validateAndProcessGetListInfo(input,apiRequest);
        }
        return super.getList(input, apiRequest);
    }
    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        List<String> groupby = input.getGroupByFields();
        // group_by is capped at 10 fields. 11 or more is rejected with code 4001.
        if (groupby != null && groupby.size() > 10) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
            throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[] { "10" }, 4001, new ArrayList());
        }
        // Default joins are added before any field-specific joins collected below.
        WorkOrderHandler.this.addDefaultJoinsForNewQuery(woTransientObj);
        JSONObject fieldSetObj = new JSONObject();
        if (input.getRequiredFields() != null) {
            // The limit comes from global config and must parse as an integer, or parseInt throws
            // NumberFormatException.
            String max_count_fields_required = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_fields_required);
            int size = input.getRequiredFields().size();
            if (max_count < size) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"fields_required");
            }
            ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
            List<String> newList = new ArrayList<>();
            JSONArray fieldsRequiredArray = new JSONArray();
            for (int i = 0; i < reqFields.size(); i++) {
                String field = reqFields.get(i);
                // Dotted names are cut to their top-level field, so "requester.name" becomes
                // "requester". Names starting with udf_, linked_to_request, onhold_scheduler or
                // closure_info keep their full path.
                if (!field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler") && !field.startsWith("closure_info") && field.indexOf(".") >= 0) {
                    newList.add(field.substring(0, field.indexOf(".")));
                    fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
                } else {
                    newList.add(field);
                    fieldsRequiredArray.put(field);
                }
            }
            // In MSP/SCP mode, the contract flags need accountcontract, so it is added when either
            // flag is requested without it.
            if (ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
                newList.add("accountcontract");
                fieldsRequiredArray.put("accountcontract");
            }
            input.setFieldsRequired(newList);
            if(fieldsRequiredArray.length()>0) {
                fieldSetObj.put("fields_required", fieldsRequiredArray);
            }
        }
        if (input.getSortField() != null) {
            String sortFieldName = input.getSortField();
            JSONArray sortFieldArray = new JSONArray();
            sortFieldArray.put(sortFieldName);
            fieldSetObj.put("sort_field_name",sortFieldArray);
            // A UDF sort such as "udf_fields.x" is reduced to "x", and that UDF's table is joined.
            // Other dotted sorts join the table of their top-level field. Undotted sorts add no
            // join here.
            if (sortFieldName.startsWith("udf_fields")) {
                sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".") + 1, sortFieldName.length());
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                Field udfField = UDFValueHandler.getDynamicField(holder, sortFieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else {
                if (sortFieldName.contains(".")) {
                    sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
                    Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                    woTransientObj.addJoinTables(sort_field.getTableName());
                }
            }
        }
        if (input.getSearchInput() != null) {
            JSONArray searchFieldsArray = new JSONArray();
            List searchInputs = input.getSearchInput();
            String max_count_search_fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_search_fields);
            // The search field count is checked against its own config limit, separate from
            // fields_required.
            if(searchInputs.size() > max_count) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"search_fields");
            }
            for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
                // For a UDF reference search, each key is recorded as "udf_fields.<key>" and its
                // table joined.
                if ("udf_fields".equals(searchInput.getFieldName()) &&
                        searchInput.getRefEntitySearch() != JSONObject.NULL) {
                    for (Object key : searchInput.getRefEntitySearch().keySet()) {
                        searchFieldsArray.put("udf_fields."+key.toString());
                        Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                        Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
                        woTransientObj.addJoinTables(udfField.getTableName());
                    }
                } else {
                    String fieldName=searchInput.getFieldName();
                    searchFieldsArray.put(fieldName);
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(0, fieldName.indexOf("."));
                    }
                    Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                    // Names that are not request fields are still listed for validation, but no
                    // join is added for them.
                    if (inputfield != null) {
                        woTransientObj.addJoinTables(inputfield.getTableName());
                    }
                }
                // This is re-put on every pass with the growing array, so the final value holds
                // all search fields.
                if(searchFieldsArray.length()>0) {
                    fieldSetObj.put("search_fields", searchFieldsArray);
                }
            }
        } else if(input.getSearchRule()!=null && apiRequest.inputData.getInputJSON()!=null){
            JSONArray searchCriteriaFieldsArray=new JSONArray();
            JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if (searchObj instanceof JSONObject) {
                JSONObject searchCriteria = (JSONObject) searchObj;
                WorkOrderHandler.this.getFieldsFromSearchCriteria(searchCriteria,woTransientObj,searchCriteriaFieldsArray);
            } else if (searchObj instanceof JSONArray) {
                JSONArray searchCriteria = (JSONArray) searchObj;
                WorkOrderHandler.this.getFieldsFromSearchCriteria(searchCriteria,woTransientObj,searchCriteriaFieldsArray);
            }
            if(searchCriteriaFieldsArray.length()>0) {
                fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
            }
        }
        // Every collected field name is validated in a single call at the end.
        WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
    }
}
