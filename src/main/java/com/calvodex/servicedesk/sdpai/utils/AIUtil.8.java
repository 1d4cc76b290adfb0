package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that run Zia predictions and clean them up for requests, changes, releases and
 * purchase entities.
 */
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Walks the DataObject's operations and deletes unverified Zia predictions made stale by
     * updated rows. It then notifies the current technician.
     */
    public static void deleteZiaNotification(DataObject dataObject) {
        try {
            Iterator itr = dataObject.getOperations().iterator();
            while (itr.hasNext()) {
                ActionInfo actinfo = (ActionInfo) itr.next();
                Row involvedRow = actinfo.getValue();
                // only updated rows are considered
                if (involvedRow.getOperationIndex() == 2) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    Long entityID = null;
                    String module = null;
                    boolean isZiaNotifPresent = false;
                    Criteria criteria = null;
                    ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
                    if (involvedTableName.equals("WorkOrder")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        Boolean isParent = (Boolean) involvedRow.getBoolean("ISPARENT");
                        // Parent requests are skipped. For other requests, any update drops both
                        // approval and reopen predictions that are still present.
                        if (!isParent) {
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, 0);
                            // A criterion is queued only when a matching unverified prediction
                            // exists. This way a delete and notification happen only for real
                            // predictions.
                            isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                            // Reassigning criteria is harmless here, because the approval
                            // criterion is already in the list.
                            criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID, 0);
                            isZiaNotifPresent = !(AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty());
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        Long statusID = (Long) involvedRow.getLong("STATUSID");
                        // Here only the approval prediction is dropped, and only once the new
                        // status is not a pending one. Reopen predictions are left alone.
                        if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                            criteriaList.add(criteria);
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        entityID = involvedRow.getLong("CHANGEID");
                        module = "Change";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent) {
                            Long statusID = (Long) involvedRow.getLong("WFSTATUSID");
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        entityID = involvedRow.getLong("RELEASEID");
                        module = "Release";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent) {
                            Long statusID = (Long) involvedRow.getLong("STATUSID");
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId("close"), "completed", true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId("close"), "cancelled", true).getId();
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseOrder")) {
                        entityID = involvedRow.getLong("PURCHASEORDERID");
                        module = "PurchaseOrder";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent){
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        entityID = involvedRow.getLong("REQUESTID");
                        module = "PurchaseRequest";
                        // The purchase request row's REQUESTID is matched against the prediction's
                        // PURCHASEREQUESTID column. Closed and canceled IDs come from the same
                        // purchase order status lookup.
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent){
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                            }
                        }
                    }
                    if (criteriaList.size() > 0) {
                        for (Criteria crit : criteriaList) {
                            ResourcesUtil.getInstance().delete(crit);
                        }
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);
                        ArrayList<String> tech_list = new ArrayList<>();
                        // The deletion notice goes only to the user making the change.
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());
                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
                        // Only the first updated row that leads to a deletion is handled. Any
                        // later rows in the same DataObject are left unprocessed, and only one
                        // notification is sent per call.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged with the DataObject and not rethrown, so the caller's operation
            // goes on.
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed, dobj::" + dataObject, e);
        }
    }

    /**
     * Builds the template recommendation for a request. The result may hold AISuggestedTemplate,
     * isSetRemindLater and canRecommendTemplate. It is empty when no suggestion applies or any
     * step fails.
     */
    public static JSONObject getZiaRecommendation(Long woID) {
        JSONObject ziaRecommendationObj = new JSONObject();
        try {
            SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setWorkOrder(woID);
            entity.setActionName("templateprediction");
            entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
            JSONObject ziaObj = entity.getZiaScope();
            logger.log(Level.INFO, "ziaobj::" + ziaObj);
            Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
            Long ZiaSuggestedTemplate = null;
            if (canDoSuggestion) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                DataObject woDO = ResourcesUtil.getInstance().get(sql);
                String subject = woDO.getRow("WorkOrder").getString("TITLE");
                String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
                Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
                Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
                Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
                entity.setSubject(subject);
                entity.setContent(desc);
                boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
                Long templateID = null;
                if (isSetRemindLater) {
                    JSONObject search_cri = new JSONObject();
                    search_cri.put("field", "workorder");
                    search_cri.put("condition", "=");
                    search_cri.put("value", woID);
                    JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
                    APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, true, false);
                    JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
                    // Only the first stored suggestion is used. An empty array throws, and the
                    // catch below returns the empty result.
                    JSONObject jsonobj = suggestArray.getJSONObject(0);
                    templateID = Long.valueOf(jsonobj.getLong("template"));
                }
                // The prediction runs even when remind-later is set. A newly predicted template
                // can then cancel the reminder below.
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, false, false, false, false, null, Boolean.FALSE);
                entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if (entity.getTemplate() != null) {
                    ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
                    suggestion.setTemplate(entity.getTemplate());
                    suggestion.setWorkorder(entity.getWorkOrder());
                    // Every predicted template is recorded as a suggestion, even one the checks
                    // below end up not recommending.
                    ZIAAPIUtil.recordZiaSuggestion(suggestion);
                    ZiaSuggestedTemplate = entity.getTemplate();
                    logger.log(Level.INFO, "template prediction completed::" + ZiaSuggestedTemplate);
                }
                Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                // A recommendation is offered only if the suggested template still exists, the
                // request is still on the default template, the suggestion differs from that
                // template, and no recommended template is stored yet. If any check fails, the
                // result stays empty.
                if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate) && oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0 && recommendedTemplateId == null) {
                    Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                    if (isSetRemindLater) {
                        // Same template as the reminder: keep remind-later and add no
                        // canRecommendTemplate key. A different template clears the reminder and
                        // falls through to the normal recommendation path.
                        if (ZiaSuggestedTemplate.equals(templateID)) {
                            ziaRecommendationObj.put("isSetRemindLater", true);
                        } else {
                            isSetRemindLater = false;
                            AIUtil.removeRemindLaterCache(woID, loggedInUserID);
                        }
                    }
                    if (!isSetRemindLater) {
                        boolean canRecommendTemplate = false;
                        Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
                        // When the logged-in user is the requester, canRecommendTemplate is always
                        // false.
                        if (loggedInUserID.equals(requesterID)){
                            canRecommendTemplate = false;
                        } else if (MDHUsers.getInstance().isPortalTechnician(requesterID)){
                            String[] rolesToHave = new String[]{"CreateRequests", "ModifyRequests"};
                            canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
                        } else {
                            // The permission check counts as granted only when it returns exactly
                            // 1.
                            canRecommendTemplate = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(1L);
                        }
                        ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
                    }
                    ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ziaRecommendationObj;
    }

    public static void handleZiaCategoryPrediction(WorkOrder woBean){
        try {
            // Prediction is skipped for native mobile requests, when the thread flags it as
            // restricted, when category prediction is disabled, or when the bean already carries
            // zia_properties. That last check means it runs at most once per bean.
            if (!MDHThreadLocal.isRequestFromSDPMobileNative() && MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null && isZiaSuggestionEnabled("categoryprediction") && !woBean.has("zia_properties")){
                SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
                entity.setSubject(woBean.getSubject());
                entity.setContent(woBean.getDescription());
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false, null, Boolean.FALSE);
                APIResult result = newRequest.result;
                entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if (entity.getCategory() != null){
                    Long categoryID = entity.getCategory();
                    JSONObject ziaPropObj = new JSONObject();
                    JSONObject predictionObj = new JSONObject();
                    JSONObject catObj = new JSONObject();
                    catObj.put("id", categoryID);
                    catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
                    predictionObj.put("category", catObj);
                    ziaPropObj.put("prediction", predictionObj);
                    // A predicted category is applied only if the request has none. ziaAppliedList
                    // records that it was applied, for example
                    // {"prediction":{"category":{"id":5,"name":…}},"ziaAppliedList":[{"category":5}]}.
                    // Without it, only the prediction is kept.
                    if (woBean.getCategoryID() == null){
                        woBean.setCategoryID(categoryID);
                        JSONArray ziaAppliedList = new JSONArray();
                        ziaAppliedList.put(new JSONObject().put("category", categoryID));
                        ziaPropObj.put("ziaAppliedList", ziaAppliedList);
                    }
                    woBean.put("zia_properties", ziaPropObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAlgorithm(String operation, String action) throws Exception {
        if (operation.equalsIgnoreCase("create")){
            String algorithm = "WVCS";
            // Create uses WVCS unless the build is 64-bit and the OS name does not contain
            // "windows server 2012". For example, a 64-bit build on Linux gives FASTTEXT, and a
            // 32-bit build gives WVCS.
            if (SDDataManager.getInstance().getBuildArchitecture().equals("64") && !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
                algorithm = "FASTTEXT";
            }
            return algorithm;
        }
        // action is read only when operation is not create. Any action other than
        // categoryprediction uses the template algorithm property.
        if (action.equalsIgnoreCase("categoryprediction")){
            return (String) AIUtil.getAIProperty("category_algorithm");
        }
        return (String) AIUtil.getAIProperty("template_algorithm");
    }

    public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
        // org.json throws if woID or action is missing from the input.
        Long woID = inputObject.getLong("woID");
        String action = inputObject.getString("action");
        boolean internalCall = false;
        Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
        Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
        // A missing TEMPLATEID means Zia has not predicted a template for this request, so the
        // answer is false.
        if (templateID != null) {
            // rejectedTempID takes precedence over ziaSuggestedTemplateId if both are sent. Either
            // one must match the stored template, or the answer is false.
            if (inputObject.has("rejectedTempID")) {
                Long rejectedTemplate = inputObject.getLong("rejectedTempID");
                if (!templateID.equals(rejectedTemplate)) {
                    logger.log(Level.INFO, "The rejected template (" + rejectedTemplate + ")is different from the Zia predicted template (" + templateID + ")");
                    return false;
                }
            } else if (inputObject.has("ziaSuggestedTemplateId")) {
                Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
                if (!templateID.equals(ziaSuggestedTemplate)) {
                    logger.log(Level.INFO, "The request's template (" + ziaSuggestedTemplate + ") is different from the Zia predicted template ID (" + templateID + ")");
                    return false;
                }
                // The scope check treats the call as internal only when it comes with a suggested
                // template ID.
                internalCall = true;
            }
            SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setActionName(action);
            entity.setWorkOrder(woID);
            JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall).getZiaScope();
            return ziaObj.getBoolean("canDoSuggestion");
        }
        logger.log(Level.INFO, "Zia has no template prediction for the request: " + woID);
        return false;
    }

}
