package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Entity handler for requests (work orders). It picks which dynamic field tables apply to a
 * request and adjusts the DataObject on add, edit and delete.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * Builds the map of dynamic (user-defined) fields for the current call. The tables depend on
     * the entity, the operation and the template, and a catalog template adds its service's own
     * table. With no API request in context, every work order and service table is loaded. Fields
     * go in by putAll in table order, so a later table overwrites same-named keys from an earlier
     * one.
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {

        logger.log(Level.FINE, "Inside getDynamicFields method");

        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        APIRequest request = APIContext.getAPIRequest();

        String forStr = null;

        ArrayList tableNames = new ArrayList();
        Long tempId = null;
        // Only request, request_maintenance and udf_field calls get template-aware table
        // selection. Other entities under an API request get the base tables.
        if (request != null && (request.entity.equals(Entity.getByName("request")) || request.entity.equals(Entity.getByName("request_maintenance")) || request.entity.equals(Entity.getByName("udf_field")))) {
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));

            InputData inputDataObj = request.inputData;
            JSONObject inputJSON = null;
            // On add or update the parsed bean is used. Otherwise the raw input is read under its
            // "request" or "request_maintenance" wrapper key.
            if ((request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)) && inputDataObj.getCurrentBeanObject() != null) {
                inputJSON = inputDataObj.getCurrentBeanObject();
            } else {
                if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                }
            }

            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            // Every add resolves the template from input, but an update does so only when its
            // input names a template. Other updates take the else branch, which reads the stored
            // template.
            if ((request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && inputJSON != null && inputJSON.optJSONObject("template") != null))) {
                try {
                    JSONObject templateJson = inputJSON.optJSONObject("template");
                    if (templateJson != null) {
                        if (templateJson.has("id")) {
                            tempId = templateJson.optLong("id");
                        }
                        String templateName = null;
                        if (templateJson.has("name")) {
                            templateName = templateJson.optString("name");
                        }
                        // An id of 0, which is what optLong returns for a non-numeric id, counts
                        // as no id, and the template is then looked up by name.
                        if (tempId == null || tempId.equals(0L)) {
                            if (templateName != null) {
                                tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
                            }
                        }
                    }
                    if (tempId != null) {
                        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        Long serviceId = null;
                        // A catalog template adds its parent service's table, so that service's
                        // fields resolve.
                        if (isCatalogTemplate) {
                            serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            String serviceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                            String serviceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(serviceDynTable);
                            tableNames.add(serviceDynamicTableName);
                        }
                        if (woTransObj != null) {
                            woTransObj.setRequestTemplateId(tempId);
                            // On update the previous template matters too. If it was a catalog
                            // template of a different service, that service's table is added as
                            // well, so fields of both services resolve. Scheduled requests skip
                            // this.
                            if (request.operation.equals(EntityOperation.UPDATE)) {
                                if (!request.entity.equals(Entity.getByName("request_maintenance"))) {
                                    Long oldTemplateId = woTransObj.getOldRequestTemplateId();
                                    // The old template id is read from the stored WorkOrder row
                                    // only when the transient object does not already hold one. It
                                    // is then kept there, so later calls with the same object skip
                                    // the lookup.
                                    if (oldTemplateId == null) {
                                        Long reqId = request.entityId;
                                        if (reqId == null) {
                                            reqId = request.inputData.getCurrentEntityID();
                                        }
                                        if (reqId != null) {
                                            oldTemplateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                                            woTransObj.setOldRequestTemplateId(oldTemplateId);
                                        }
                                    }
                                    if (oldTemplateId != null) {
                                        Row oldTemplateRow = ServiceCatalogUtil.getInstance().getTemplateRow(oldTemplateId);
                                        Boolean isOldTemplateCatalog = (Boolean) oldTemplateRow.get("IS_CATALOG_TEMPLATE");
                                        if (isOldTemplateCatalog) {
                                            Long oldServiceID = (Long) oldTemplateRow.get("PARENT_SERVICE");
                                            // When both templates share a service, its table is
                                            // already listed. serviceId stays null when the new
                                            // template is not a catalog one, so any old catalog
                                            // service is then added.
                                            if (!oldServiceID.equals(serviceId)) {
                                                String oldServiceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(oldServiceID);
                                                String oldServiceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(oldServiceDynTable);
                                                tableNames.add(oldServiceDynamicTableName);
                                            }
                                        }
                                        woTransObj.setOldRequestTemplateId(oldTemplateId);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    ex.printStackTrace();
                }
            } else {
                Long reqId = request.entityId;
                if (reqId == null) {
                    reqId = request.inputData.getCurrentEntityID();
                }
                // For udf_field, a parent id in the navigation path replaces the entity id.
                if (request.entity.equals(Entity.getByName("udf_field"))) {
                    if (request.navigationInfo.getParentId() != null) {
                        reqId = request.navigationInfo.getParentId();
                    }
                }
                if (tempId == null && woTransObj != null) {
                    tempId = woTransObj.getRequestTemplateId();
                }
                // The stored template is read from SWorkOrder for scheduled requests and from
                // WorkOrder otherwise, then kept on the transient object.
                if (reqId != null) {
                    if (tempId == null) {
                        if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                        } else {
                            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                        }
                        if (woTransObj != null) {
                            woTransObj.setRequestTemplateId(tempId);
                        }
                    }
                }

                // With no template known yet, meta-info and allowed-values calls may name one
                // themselves. It comes either as a "template" object in the body or as a
                // "template" search criterion.
                if(tempId==null && request.convenienceOperationName != null) {
                    PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                    if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                        InputData inputData = request.inputData;
                        JSONObject inputJson = inputData.getInputJSON();
                        if(inputJson != null) {
                            JSONObject template = inputJson.optJSONObject("template");
                            forStr = inputJson.optString("for");
                            if(template != null) {
                                tempId = template.optLong("id");
                            } else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && WorkOrderAPIUtil.getAllowedRulesToLoadServiceUDF().contains(forStr)) {
                                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                            }
                        }
                    } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                        InputData input = request.inputData;
                        if(input != null && input.listInfoObj != null){
                            ListInfo listInfoObj = input.listInfoObj;
                            if(listInfoObj.getSearchInput()!=null){
                                for(Object searchObj : listInfoObj.getSearchInput()) {
                                    ListInfo.SearchInput searchInput = (ListInfo.SearchInput) searchObj;
                                    if("template".equals(searchInput.getFieldName())) {
                                        tempId = new Long(searchInput.getFieldValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A missing template row is tolerated here. A repeated table name only re-puts the
                // same keys into the map.
                if (tempId != null) {
                    Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                    if (templateRow != null) {
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        if (isCatalogTemplate) {
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                            Long serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            String serviceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                            String serviceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(serviceDynTable);
                            tableNames.add(serviceDynamicTableName);
                        }
                    }
                }
            }

            // When the transient object asks for service fields, all service tables are loaded
            // whatever the template.
            if (woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else if (request != null) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            // A list_view_filter call also loads every service table.
            if ("service".equals(woTransObj.getLoadUdfFor()) || request.entity.equals(Entity.getByName("list_view_filter"))) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else {
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
        }

        // Dynamic fields are cached per table, keyed separately for scheduled requests
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);

            // The schedule key differs from the regular key for the same table, because the fields
            // are built against a different holder entity.
            String cacheKey = null;
            if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                cacheKey = "Schedule_" + "DynamicFields_" + tableName;
            } else {
                cacheKey = "DynamicFields_" + tableName;
            }
            LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
            if (dynamicFields == null) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }
            fields.putAll(dynamicFields);
        }


        // Template-specific handling applies only when a template was found. It runs for
        // allowed-values calls, and for meta-info only with for=requestproperties, in "add" mode
        // for the logged-in user.
        if (tempId != null && request != null && request.convenienceOperationName != null) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                    WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
                }
            }
        }

        return fields;
    }
    /**
     * Builds the add DataObject, then drops rows that would store nothing: a queue row with no
     * QUEUEID, and a resolution that is null, empty or empty HTML together with its resolver rows.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);

        woDO.getRow("WorkOrder");

        woDO.getRow("WorkOrderStates");

        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        Row resolutionRow = woDO.getRow("RequestResolution");
        if (resolutionRow != null) {
            String resolutionContent = (String) resolutionRow.get("RESOLUTION");
            if (resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)) {
                woDO.deleteRow(resolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null);
            }
        }

        // LINKEDWORKORDERID is cleared on every add before the add handling runs.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);
        logger.log(Level.INFO, "WODO after changes : {0}", woDO);
        return woDO;
    }

    /**
     * The clone is taken before super.updateDOForEdit applies the new values. The transient object
     * therefore keeps the pre-edit state, while woDO holds the edited one.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {

        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        woTransObj.setOldDataObject((DataObject) woDO.clone());

        super.updateDOForEdit(apiRequest, woDO);
        WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
    }

    /**
     * Cleans up what is tied to the request before the base delete removes its rows. Parent
     * requests (ISPARENT) are refused with error 4017 unless this is an internal direct delete of
     * a schedule.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long woID = apiRequest.inputData.getCurrentEntityID();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
        Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        String userName = null;
        // With no logged-in user, the system user and the name "System" are recorded.
        if (userid == null) {
            userid = ServiceDeskUtil.getInstance().getSystemUser();
            userName = "System";
        } else {
            userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
        }
        WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
        WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);
        boolean isActive = false;
        boolean hasDepedendency = false;
        Row row = entityDO.getRow("WorkOrder");
        if (row != null) {
            hasDepedendency = (Boolean) row.get("HASDEPENDENCY");
            isActive = (Boolean) row.get("ISPARENT");
            if (!isInternalDirectDelete ) {
                if (isActive) {
                    throw new SDPAPIException(4017);
                }
            }
        }
        Long statusID = null;
        Long assetID = null;
        Long serviceID = null;
        Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
        DataObject dobj = null;
        // Status, asset and service are read before deletion because the counter updates below
        // need them.
        if (isCMDBEnabled) {
            Row woRow = entityDO.getRow("WorkOrder");
            Row wosRow = entityDO.getRow("WorkOrderStates");
            statusID = (Long) wosRow.get("STATUSID");
            assetID = (Long) woRow.get("ASSETID");
            serviceID = (Long) woRow.get("SERVICEID");
        }
        WorkOrderUtil.getInstance().removeTrashHistory(woID);
        
        Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        for (Long purchaseRequestId : purchaseRequestIds) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
        }
        
        
        // Counters are decremented only with CMDB enabled and only for a request in a pending
        // status.
        if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {

            if (serviceID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
            }
            if (assetID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
            }
                      
        }
        WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
        if(hasDepedendency) {
            RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
        }
        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
        WorkOrderUtil.getInstance().deleteWOAttachments(woID);
        WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
        RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
        WorkOrderUtil.getInstance().deleteConversationDescAttachments(woID);
        WorkOrderUtil.getInstance().deleteNotificationDescAttachments(woID);
        ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");

        // The base delete runs after the cleanup. Recording the deleted entity afterwards is best
        // effort, and its failure does not fail the delete.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        try{
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Exception in recording deleted entity for zoho reports integration");
        }

    }
    
}
