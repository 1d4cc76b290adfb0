package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.helpdesk.util.SDBackupApproverUtil;
import com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;
import com.calvodex.servicedesk.workorder.approval.transformer.RequestMLATransformer;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v3 API of approval levels and their approvals under a request, change or release
 * (/{module}s/{id}/approval_levels[/{lid}/approvals[/{aid}[/approve|reject]]]): the generic work,
 * authorisation by the module's MLAModuleHandler, and the approvers' approve and reject actions.
 */
public class MLAEntityHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(MLAEntityHandler.class.getName());

    public MLAEntityHandler(Entity entity) {
        super(entity);
    }

    // The navigation step naming the request, change or release.
    private NavigationInfo getModuleNavigation(APIRequest apiRequest) {
        NavigationInfo nav = apiRequest.navigationInfo;
        if (nav != null && entity.getName().endsWith("approval")) {
            nav = nav.getGrandParentInfo();
        }
        return nav;
    }

    private String getModule(APIRequest apiRequest) {
        NavigationInfo nav = getModuleNavigation(apiRequest);
        return nav == null || nav.getParentEntity() == null ? null : nav.getParentEntity().getName();
    }

    private MLAModuleHandler getModuleHandler(String module) {
        HashMap<String, Object> parts = module == null ? null : MultiLevelApprovalUtil.allInstances.get(module);
        return parts == null ? null : (MLAModuleHandler) parts.get("approval_handler");
    }

    /**
     * A request's approvals get the request's own touches (the approver's link to his pending
     * approval) after the entity's.
     */
    @Override
    protected EntityTransformer getTransformer() {
        final EntityTransformer transformer = super.getTransformer();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null || !entity.getName().endsWith("approval") || !"request".equals(apiRequest.getTransientValue("approval_module"))) {
            return transformer;
        }
        final Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
        return new EntityTransformer(entity) {
            @Override
            public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
                transformer.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
                JSONObject level = entityJSON.optJSONObject("approval_level");
                if (level != null && entityJSON.optJSONObject("status") != null) {
                    level.put("request", new JSONObject().put("id", requestId));
                    RequestMLATransformer.getInstance().transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entity.getName());
                }
            }
        };
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        NavigationInfo nav = getModuleNavigation(apiRequest);
        if (nav == null || getModuleHandler(getModule(apiRequest)) == null) {
            // levels and approvals are reached only under their request, change or release
            throw new SDPAPIException(4007);
        }
        apiRequest.setTransientValue("approval_module", getModule(apiRequest));
        apiRequest.setTransientValue("approval_module_id", nav.getParentId());
        String convOp = apiRequest.convenienceOperationName;
        if (entity.getName().endsWith("approval") && apiRequest.operation == EntityOperation.UPDATE && ("approve".equals(convOp) || "reject".equals(convOp))) {
            APIResult result = takeApprovalAction(apiRequest, "approve".equals(convOp));
            apiRequest.result = result;
            return result;
        }
        if (entity.getName().endsWith("approval_level") && apiRequest.operation == EntityOperation.UPDATE && ("approve".equals(convOp) || "reject".equals(convOp))
                && getModuleHandler(getModule(apiRequest)) instanceof RequestMLAHandler) {
            apiRequest.result = takeApprovalLevelAction(apiRequest, "approve".equals(convOp));
            return apiRequest.result;
        }
        if (entity.getName().endsWith("approval") && apiRequest.operation == EntityOperation.GET && "get_notification_content".equals(convOp)) {
            apiRequest.result = getNotificationContent(apiRequest);
            return apiRequest.result;
        }
        if (entity.getName().endsWith("approval") && apiRequest.operation == EntityOperation.UPDATE && "send_notification".equals(convOp)) {
            apiRequest.result = sendNotification(apiRequest);
            return apiRequest.result;
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * The mail the level's approvers get, as the module composes it (title, description): a
     * request's for those who may send it, a change's or release's for those who may read its
     * approvals.
     */
    protected APIResult getNotificationContent(APIRequest apiRequest) throws Exception {
        MLAModuleHandler moduleHandler = getModuleHandler(getModule(apiRequest));
        boolean authorized = moduleHandler instanceof RequestMLAHandler ? apiRequest.requestPolicy.skipAuthorization || ((RequestMLAHandler) moduleHandler).authorizeGetNotificationContent(apiRequest)
                : isAuthorized(getAuthInfo(apiRequest, EntityOperation.GET), entity.getRoles("get"), null, apiRequest);
        if (!authorized) {
            throw new SDPAPIException(4002);
        }
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        er.setData(moduleHandler.getNotificationJSON(moduleId, apiRequest.userId));
        EntityMessages em = new EntityMessages();
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * The level goes to its approvers: each of its approvals still to be sent (of the ids given,
     * else all) is mailed the notification of the input ({"approval":{"notification":{title,
     * description}}}, else the module's own, as get_notification_content gives it) with the
     * approver's own approval link, and it and the level become pending. Who may send it is the
     * module's to say (a change or release at the level's stage).
     */
    protected APIResult sendNotification(APIRequest apiRequest) throws Exception {
        MLAModuleHandler moduleHandler = getModuleHandler(getModule(apiRequest));
        setStageId(moduleHandler, null, apiRequest);
        if (!apiRequest.requestPolicy.skipAuthorization && !moduleHandler.authorizeSendForRecommendation(apiRequest)) {
            throw new SDPAPIException(4002);
        }
        Long levelId = apiRequest.navigationInfo.getParentId();
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        String module = getModule(apiRequest);
        if (getLevelMapping(module, moduleId, levelId).isEmpty()) {
            throw new SDPAPIException(4007);
        }
        JSONObject input = apiRequest.inputData.getInputJSON();
        // a whole level's input may come as the one item of a list
        JSONArray inputs = input.optJSONArray("approvals");
        JSONObject approvalInput = inputs != null && inputs.length() > 0 ? inputs.getJSONObject(0).optJSONObject("approval") : input.optJSONObject("approval");
        JSONObject notification = approvalInput != null && approvalInput.has("notification") ? approvalInput.getJSONObject("notification") : getModuleHandler(module).getNotificationJSON(moduleId, apiRequest.userId);
        JSONObject level = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest);
        List<Long> ids = apiRequest.inputData.getEntityIDs() == null ? null : Arrays.asList(apiRequest.inputData.getEntityIDs());
        DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
        // a request's approvals its AutoApprovalAction settings approve (the requester as approver, or one who approved an
        // earlier level, or such a one as backup of an approver on leave) are picked while to be sent, and approved once sent
        JSONObject automation = null;
        if ("request".equals(module)) {
            ArrayList<Long> approvalList = new ArrayList<Long>();
            HashMap<Long, JSONObject> backups = new HashMap<Long, JSONObject>();
            Iterator levelRows = approvals.getRows("ApprovalDetails");
            while (levelRows.hasNext()) {
                Row approval = (Row) levelRows.next();
                Long backupId = SDBackupApproverUtil.getInstance().getBackupApproverID((Long) approval.get("APPROVERID"));
                if (backupId != null) {
                    backups.put((Long) approval.get("APPROVERID"), new JSONObject().put("id", backupId));
                }
                if (ids == null || ids.isEmpty() || ids.contains(approval.get("APPROVALID"))) {
                    approvalList.add((Long) approval.get("APPROVALID"));
                }
            }
            automation = RequestMLAUtil.getInstance().getApprovalsForAutomation(moduleId, levelId, approvalList, backups);
        }
        JSONArray sent = new JSONArray();
        StringBuilder failed = new StringBuilder();
        Iterator rows = approvals.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approval = (Row) rows.next();
            Long approvalId = (Long) approval.get("APPROVALID");
            if (!MultiLevelApprovalUtil.to_be_sent.equals(approval.get("STATUSID")) || (ids != null && !ids.isEmpty() && !ids.contains(approvalId))) {
                continue;
            }
            // the key of the approver's link, by which he acts without signing in
            String key = approval.get("APPROVAL_KEY") != null ? (String) approval.get("APPROVAL_KEY") : UUID.randomUUID().toString();
            String[] contents = getModuleHandler(module).replaceApprovalLink(notification.optString("description"), moduleId, key, (Long) approval.get("APPROVERID"), level, approvalId);
            JSONObject mail = new JSONObject().put("title", notification.optString("title")).put("description", contents[0]).put("to", new JSONArray().put(approval.get("EMAIL")));
            try {
                MultiLevelApprovalUtil.getInstance().sendApprovalNotification(new JSONObject().put("notification", mail), entity.getName(), approvalId, module, moduleId, null, null);
            } catch (Exception e) {
                // the approval is sent all the same; the approver finds it among his approvals
                logger.log(Level.SEVERE, "Cannot mail approval " + approvalId + " of " + module + " " + moduleId, e);
                failed.append(failed.length() > 0 ? "," : "").append(approval.get("EMAIL"));
            }
            approval.set("APPROVAL_KEY", key);
            approval.set("STATUSID", MultiLevelApprovalUtil.pending);
            approval.set("SENT_TIME", System.currentTimeMillis());
            approvals.updateRow(approval);
            sent.put(approvalId);
            if (ApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                // the approver is reminded when the days to take action have passed in the site's working time
                ApprovalReminderUtil.getInstance().updateApprovalRemindTime(approvalId, "request".equals(module) ? WorkOrderUtil.getInstance().getWorkorderSiteId(moduleId)
                        : "change".equals(module) ? ChangeManagementUtil.getInstance().getSIteIdForChange(moduleId) : ReleaseUtil.getInstance().getSIteIdForRelease(moduleId));
            }
        }
        DataAccess.update(approvals);
        DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL));
        Row levelRow = levelDO.getFirstRow("ApprovalLevel");
        if (levelRow != null && MultiLevelApprovalUtil.to_be_sent.equals(levelRow.get("STATUS_ID")) && sent.length() > 0) {
            levelRow.set("STATUS_ID", MultiLevelApprovalUtil.pending);
            levelDO.updateRow(levelRow);
            DataAccess.update(levelDO);
        }
        logger.log(Level.INFO, "Approvals {0} of level {1} of {2} {3} sent", new Object[]{sent, levelId, module, moduleId});
        if ("request".equals(module) && sent.length() > 0) {
            // the request's history names the level, the approvers it went to and the addresses the mail did not reach
            RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(moduleId, RequestMLAUtil.getInstance().getApprovalLevelName(levelId), "REQAPPROVAL",
                    RequestMLAUtil.getInstance().getApprovals(moduleId, levelId, sent.toList().toArray()), apiRequest.userId, failed.length() > 0 ? failed.toString() : null);
        }
        if ("request".equals(module) && sent.length() > 0 && !MultiLevelApprovalUtil.pending.equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(moduleId))) {
            // the request waits for the approvals sent (its timer stops), before the send's automated approvals may settle it
            RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, MultiLevelApprovalUtil.pending);
        }
        if (automation != null) {
            RequestMLAUtil.getInstance().automateApprovals(moduleId, levelId, automation);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        JSONArray data = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            data.put(get(sent.getLong(i)));
        }
        er.setData(data);
        EntityMessages em = new EntityMessages();
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        MLAModuleHandler moduleHandler = getModuleHandler(getModule(apiRequest));
        if (entity.getName().endsWith("approval_level") && apiRequest.operation == EntityOperation.DELETE && eob != null && moduleHandler != null
                && !MultiLevelApprovalUtil.to_be_sent.equals(eob.getJSONObject("status").getLong("id")) && !moduleHandler.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest)) {
            // a level already sent or answered stays unless its module lets it go
            return false;
        }
        if (entity.getName().endsWith("approval") && apiRequest.operation == EntityOperation.DELETE && eob != null && moduleHandler != null
                && !Arrays.asList(MultiLevelApprovalUtil.to_be_sent, MultiLevelApprovalUtil.pending).contains(eob.getJSONObject("status").getLong("id")) && !moduleHandler.authorizeDeleteOnActionTakens(apiRequest)) {
            // an approval already answered stays unless its module lets it go
            return false;
        }
        setStageId(moduleHandler, eob, apiRequest);
        if (moduleHandler != null) {
            if (entity.getName().endsWith("approval_level")) {
                return moduleHandler.approvalLevelAuthorization(info, definedRoles, eob, apiRequest);
            }
            // a request's approval is judged on a record even when none is given (a list)
            return moduleHandler.approvalAuthorization(info, definedRoles, eob == null && moduleHandler instanceof RequestMLAHandler ? new EntityBeanObject() : eob, apiRequest);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    // A change or release judges its levels and approvals at the stage of the level: as given, else as
    // mapped to the level, else the change's (read afresh) or release's current one.
    private void setStageId(MLAModuleHandler moduleHandler, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Long levelId = entity.getName().endsWith("approval") ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId;
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        if (moduleHandler instanceof ChangeApprovalHandler) {
            ChangeManagementUtil.getInstance().resetThreadLocal();
            Object stageId = eob != null && eob.optJSONObject("stage") != null ? eob.getJSONObject("stage").opt("id") : levelId == null ? null
                    : DataAccess.get("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "LEVELID"), levelId, QueryConstants.EQUAL)).getFirstValue("Change_ApprovalLevel", "STAGEID");
            apiRequest.setTransientValue("stageid", stageId != null ? Long.valueOf(stageId.toString()) : ((ChangeApprovalHandler) moduleHandler).getCurrentStageId(moduleId));
        } else if (moduleHandler instanceof ReleaseApprovalHandler) {
            Long stageId = eob != null && eob.optJSONObject("stage") != null ? Long.valueOf(eob.getJSONObject("stage").get("id").toString())
                    : levelId == null ? null : MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId);
            apiRequest.setTransientValue("stageid", stageId != null ? stageId : ((ReleaseApprovalHandler) moduleHandler).getCurrentStageId(moduleId));
        }
    }

    /** The values a field of a level or approval may take (e.g. its approver), as the module narrows them. */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        MLAModuleHandler moduleHandler = getModuleHandler(getModule(apiRequest));
        if (moduleHandler == null) {
            return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        return moduleHandler.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    /**
     * A level's input is checked by its module as well, after the caller's right to add it: a
     * request's level drops the approvers the request refuses (one history entry) and is refused
     * when none is left.
     */
    @Override
    protected DefaultEntityValidator getValidator() {
        final DefaultEntityValidator validator = super.getValidator();
        if (!entity.getName().endsWith("approval_level")) {
            return validator;
        }
        return new DefaultEntityValidator(entity) {
            @Override
            public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
                validator.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
            }

            @Override
            public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
                validator.validateAndPreProcess(oldBean, newBean);
            }

            @Override
            public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
                boolean valid = validator.validate(diff, currentBean, apiRequest);
                HashMap<String, Object> parts = MultiLevelApprovalUtil.allInstances.get(getModule(apiRequest));
                if (parts != null && parts.get("approval_validator") != null) {
                    ((MLAModuleValidator) parts.get("approval_validator")).validateApprovalLevel(diff, currentBean, apiRequest);
                }
                return valid;
            }
        };
    }

    /**
     * A level is added with its approvals ("approvals" of the input): the module fills its name,
     * the level takes the next number (up to the module's limit) and starts "to be sent"; each
     * approval the module's check leaves is then added under it, with the level in one
     * transaction, so a refused one leaves neither. A request's first level goes to its approvers
     * at once, unless the request is open in its editor.
     */
    @Override
    protected EntityBeanObject addEntity(APIRequest apiRequest, EntityMessages em) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (!entity.getName().endsWith("approval_level") || bean == null) {
            if (bean != null && getLevelMapping(getModule(apiRequest), (Long) apiRequest.getTransientValue("approval_module_id"), apiRequest.navigationInfo.getParentId()).isEmpty()) {
                throw new SDPAPIException(4007);
            }
            if (bean != null && !bean.has("status")) {
                bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
            }
            JSONObject approver = bean == null ? null : bean.optJSONObject("approver");
            if (approver != null && !bean.has("email_id")) {
                // the approver is mailed at his own address; he is found as RequestMLAUtil finds a level's approvers: by id, else email_id, else name
                Long approverId = approver.has("id") ? Long.valueOf(approver.getLong("id")) : approver.has("email_id") ? ServiceDeskUtil.getInstance().getUserIdForMail(approver.getString("email_id"))
                        : approver.has("name") ? ServiceDeskUtil.getInstance().getUserIdForName(approver.getString("name")) : null;
                bean.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(approverId));
            }
            if (bean != null && "request".equals(getModule(apiRequest)) && apiRequest.getTransientValue("added_with_level") == null) {
                // an approval added to a request's level already there: up to the limit of a level, and to an approved level only once every level is approved
                Long levelId = apiRequest.navigationInfo.getParentId();
                RequestMLAValidator validator = (RequestMLAValidator) MultiLevelApprovalUtil.allInstances.get("request").get("approval_validator");
                DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
                if (approvals.size("ApprovalDetails") >= validator.getMaxAllowedApprovals()) {
                    throw new SDPAPIException("api.max.limit.exceeded", validator.getMaxAllowedApprovals(), 4201, "approvals");
                }
                if (MultiLevelApprovalUtil.approved.equals(RequestMLAUtil.getInstance().getLevelStatusId(levelId)) && !validator.allowApprovalAdditionToApprovedLevel((Long) apiRequest.getTransientValue("approval_module_id"))) {
                    throw new SDPAPIException(4201, "approval_level");
                }
            }
            EntityBeanObject saved = super.addEntity(apiRequest, em);
            if (bean != null && saved != null) {
                addToStage(apiRequest, saved.getId());
                if ("request".equals(getModule(apiRequest)) && apiRequest.getTransientValue("added_with_level") == null) {
                    // an approval added to a level already there (a new level's are recorded with it)
                    RequestMLAUtil.getInstance().postApprovalAdd((Long) apiRequest.getTransientValue("approval_module_id"), new JSONArray().put(saved), apiRequest);
                } else if (getModuleHandler(getModule(apiRequest)) instanceof ChangeApprovalHandler) {
                    // the change's history names the approver, each approval as it is added
                    DataObject historyDO = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), saved.getId(), QueryConstants.EQUAL));
                    ((ChangeApprovalHandler) getModuleHandler(getModule(apiRequest))).addHistoryForApprovalOperation(saved.getId(), "add", null, historyDO, null, apiRequest.navigationInfo, null, saved);
                    DataAccess.update(historyDO);
                } else if (getModuleHandler(getModule(apiRequest)) instanceof ReleaseApprovalHandler) {
                    // the release's history names the approver, the level and its stage, each approval as it is added
                    ((ReleaseApprovalHandler) getModuleHandler(getModule(apiRequest))).addHistoryForApprovalOperation(saved.getId(), "add", null, null, null, apiRequest.navigationInfo, null, saved);
                }
            }
            return saved;
        }
        String module = getModule(apiRequest);
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        JSONArray approvals = bean.optJSONArray("approvals");
        if (!apiRequest.requestPolicy.skipBasicValidation && (approvals == null || approvals.length() == 0)) {
            throw new SDPAPIException(4201, "approvals");
        }
        MLAModuleHandler moduleHandler = getModuleHandler(module);
        if (moduleHandler instanceof RequestMLAHandler) {
            if (!bean.has("rule")) {
                // the one rule type a caller may give
                bean.put("rule", new JSONObject().put("type", "percent"));
            }
            ((RequestMLAHandler) moduleHandler).prePopulateData(moduleId, bean, "approval_level", EntityOperation.ADD);
        }
        int levelCount = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(moduleId, null, module, apiRequest);
        Object validator = MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
        if (validator instanceof RequestMLAValidator && levelCount >= ((RequestMLAValidator) validator).getMaxAllowedApprovalLevels(moduleId)) {
            throw new SDPAPIException(4201, "approval_level");
        }
        if (validator instanceof RequestMLAValidator && approvals.length() > ((RequestMLAValidator) validator).getMaxAllowedApprovals()) {
            throw new SDPAPIException("api.max.limit.exceeded", ((RequestMLAValidator) validator).getMaxAllowedApprovals(), 4201, "approvals");
        }
        bean.put("level", levelCount + 1);
        bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
        EntityBeanObject saved = super.addEntity(apiRequest, em);
        Long levelId = saved.getId();
        saved.put("approvals", apiRequest.getTransientValue("approvals"));
        // while the request is open in its editor its first level waits, as RequestMLAUtil.addServiceApproval holds it, for sendApprovalPostEditorUpdate
        if ("request".equals(module) && levelCount == 0 && !Integer.valueOf(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val()).equals(DataAccess.get("WorkOrderStates",
                new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), moduleId, QueryConstants.EQUAL)).getFirstValue("WorkOrderStates", "EDITING_STATUS"))) {
            RequestMLAListener.getInstance().postDB(apiRequest, null, levelId, moduleId, apiRequest.userId, "Request", "send_notification", null);
        }
        return saved;
    }

    /** A new level's approvals (taken out of its input), added under it in its transaction. */
    @Override
    protected void runSubRequests(APIRequest apiRequest, Long levelId) throws Exception {
        super.runSubRequests(apiRequest, levelId);
        JSONArray approvals = entity.getName().endsWith("approval_level") ? (JSONArray) apiRequest.inputData.getCurrentBeanObject().remove("approvals") : null;
        if (approvals == null) {
            return;
        }
        String path = apiRequest.navigationInfo.getPath() + "/approval_levels/" + levelId + "/approvals";
        HashMap<String, Object> transientValues = new HashMap<String, Object>();
        transientValues.put("added_with_level", levelId);
        JSONArray added = new JSONArray();
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            APIRequest approvalRequest = SDPAPIUtil.invokeAddAPI("approval", path, new JSONObject().put("approval", approval), apiRequest.userId, true, false, false, false, transientValues, false, false);
            if (MessageType.FAILED.equals(approvalRequest.er.getFinalStatus())) {
                throw new SDPAPIException(4001, "approvals");
            }
            added.put(approvalRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("approval"));
        }
        apiRequest.setTransientValue("approvals", added);
        if ("request".equals(getModule(apiRequest))) {
            // the request's history names the level's approvers; a level that is now the current one sets the request to be sent
            Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
            RequestMLAUtil.getInstance().postApprovalLevelAdd(moduleId, new JSONObject().put("approvals", added).put("is_current", levelId.equals(RequestMLAUtil.getInstance().getCurrentApprovalLevelId(moduleId))), apiRequest);
        }
    }

    /**
     * An approval of a request or change also stands in the approval stage of its level, as the
     * approvers' answers and the approval checks of ApprovalUtil read it: one ApprovalStage per
     * level, mapped to the request (ApprovalStageMapping) or the change (ApprStageToChange), and
     * the level in the approval's STAGEID.
     */
    private void addToStage(APIRequest apiRequest, Long approvalId) throws Exception {
        String module = getModule(apiRequest);
        String mappingTable = "request".equals(module) ? "ApprovalStageMapping" : "change".equals(module) ? "ApprStageToChange" : null;
        if (mappingTable == null) {
            return;
        }
        Long levelId = apiRequest.navigationInfo.getParentId();
        DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL));
        Object stageId = null;
        Iterator rows = approvals.getRows("ApprovalDetails");
        while (rows.hasNext() && stageId == null) {
            stageId = ((Row) rows.next()).get("APPROVAL_STAGEID");
        }
        if (stageId == null) {
            DataObject stageDO = DataAccess.constructDataObject();
            Row stage = new Row("ApprovalStage");
            stage.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
            stageDO.addRow(stage);
            Row mapping = new Row(mappingTable);
            mapping.set("APPROVAL_STAGEID", stage.get("APPROVAL_STAGEID"));
            mapping.set("request".equals(module) ? "WORKORDERID" : "CHANGEID", apiRequest.getTransientValue("approval_module_id"));
            stageDO.addRow(mapping);
            stageId = DataAccess.add(stageDO).getFirstValue("ApprovalStage", "APPROVAL_STAGEID");
        }
        Row approvalRow = approvals.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        approvalRow.set("APPROVAL_STAGEID", stageId);
        approvalRow.set("STAGEID", levelId);
        approvals.updateRow(approvalRow);
        DataAccess.update(approvals);
    }

    // The level's row in its module's mapping table: none unless the level is the path's request's, change's or release's.
    private DataObject getLevelMapping(String module, Long moduleId, Long levelId) throws Exception {
        String mappingTable = getModuleHandler(module).getModuleMappingTable();
        return DataAccess.get(mappingTable, new Criteria(Column.getColumn(mappingTable, "LEVELID"), levelId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(mappingTable, "ENTITYID"), moduleId, QueryConstants.EQUAL)));
    }

    /**
     * An approver approves or rejects an approval of the level: only a pending one (or one
     * waiting for clarification), only its own unless the system user acts, a request's only while
     * the request waits for its approvals, with a comment where the module mandates one. The level
     * follows: rejected with its approval, approved when every approval left on it is approved.
     */
    protected APIResult takeApprovalAction(APIRequest apiRequest, boolean approve) throws Exception {
        Long approvalId = apiRequest.entityId;
        Long levelId = apiRequest.navigationInfo.getParentId();
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        String module = getModule(apiRequest);
        String mappingTable = getModuleHandler(module).getModuleMappingTable();

        DataObject mapping = getLevelMapping(module, moduleId, levelId);
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        DataObject approvalDO = DataAccess.get("ApprovalDetails", criteria);
        if (approvalDO.isEmpty() || mapping.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        Row approvalRow = approvalDO.getFirstRow("ApprovalDetails");
        Long userId = apiRequest.userId;
        MLAModuleHandler moduleHandler = getModuleHandler(module);
        if (!apiRequest.requestPolicy.skipAuthorization && (moduleHandler instanceof ChangeApprovalHandler || moduleHandler instanceof ReleaseApprovalHandler)) {
            // a change or release judges the action by its own rules, at the stage of the approval's level
            Object stageId = mapping.getFirstValue(mappingTable, "STAGEID");
            apiRequest.setTransientValue("stageid", stageId != null ? Long.valueOf(stageId.toString())
                    : moduleHandler instanceof ChangeApprovalHandler ? ((ChangeApprovalHandler) moduleHandler).getCurrentStageId(moduleId) : ((ReleaseApprovalHandler) moduleHandler).getCurrentStageId(moduleId));
            AuthInfo info = getAuthInfo(apiRequest, EntityOperation.UPDATE);
            info.oldBean = get(approvalId);
            // the change is read afresh, not from what an earlier call left on this thread
            ChangeManagementUtil.getInstance().resetThreadLocal();
            boolean allowed = moduleHandler instanceof ChangeApprovalHandler
                    ? ((ChangeApprovalHandler) moduleHandler).approvalAuthorization(info, null, info.oldBean, apiRequest)
                    : ((ReleaseApprovalHandler) moduleHandler).authorizeOtherConvenienceOperations(info, info.oldBean, apiRequest);
            if (!allowed) {
                throw new SDPAPIException(4002);
            }
        }
        if (!apiRequest.requestPolicy.skipAuthorization && !userId.equals(approvalRow.get("APPROVERID")) && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            throw new SDPAPIException(4002);
        }
        Object currentStatus = approvalRow.get("STATUSID");
        if (!MultiLevelApprovalUtil.pending.equals(currentStatus) && !MultiLevelApprovalUtil.pending_clarification.equals(currentStatus)) {
            throw new SDPAPIException("sdp.approval.action.alreadytaken", 4001, "status");
        }
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject approvalInput = input == null ? null : input.optJSONObject("approval");
        String comments = approvalInput == null ? null : approvalInput.optString("comments", null);
        MLAModuleValidator validator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
        if (validator instanceof RequestMLAValidator) {
            // a request's approvals are acted on only while the request waits for them
            ((RequestMLAValidator) validator).validateApprovalActions(apiRequest, MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest));
        }
        if (!apiRequest.requestPolicy.skipBasicValidation && validator != null && (comments == null || comments.trim().isEmpty()) && !validator.allowEmptyComments(apiRequest.convenienceOperationName)) {
            throw new SDPAPIException("sdp.approval.empty.comment.error", 4012, "comments");
        }
        Long newStatus = approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
        long now = System.currentTimeMillis();

        approvalRow.set("STATUSID", newStatus);
        approvalRow.set("COMMENTS", comments);
        approvalRow.set("ACTION_DATE", now);
        approvalRow.set("APPROVEDBY", userId);
        approvalDO.updateRow(approvalRow);
        DataAccess.update(approvalDO);

        DataObject historyDO = DataAccess.constructDataObject();
        Row history = new Row("ApprovalHistory");
        history.set("APPROVALID", approvalId);
        history.set("APPROVAL_LEVEL_ID", levelId);
        history.set("APPROVEDBY", userId);
        history.set("ACTION_DATE", now);
        history.set("ACTION_MODE", apiRequest.convenienceOperationName);
        history.set("COMMENTS", comments);
        history.set("STATUSID", newStatus);
        historyDO.addRow(history);
        DataAccess.add(historyDO);
        if ("request".equals(module)) {
            // the request's history names who answered
            RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(moduleId, null, approve ? "Approve" : "Reject", null, userId, ServiceDeskUtil.getInstance().getUserName(userId));
        }

        Long levelStatus = updateLevelStatus(moduleId, levelId, approve, module);
        if (levelStatus != null && "request".equals(module)) {
            followSettledLevel(apiRequest, moduleId, levelId, levelStatus);
        }
        moduleHandler.notifyApprovalAction(moduleId, MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest), approvalId);
        if ("request".equals(module)) {
            // the request's approval triggers run with the level now current, and the level this action approved;
            // as the system user, since an approver need not be one who may view the request
            int approvedLevel = MultiLevelApprovalUtil.approved.equals(levelStatus) ? ((Number) DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL)).getFirstValue("ApprovalLevel", "LEVEL")).intValue() : 0;
            apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
            try {
                RequestMLAUtil.getInstance().invokeCTAfterApproval(moduleId, approve ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_ACTION : WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL, RequestMLAUtil.getInstance().getCurrentLevelValue(moduleId), approvedLevel);
            } finally {
                apiRequest.userId = userId;
            }
        }
        logger.log(Level.INFO, "Approval {0} of level {1} of {2} {3}: {4}", new Object[]{approvalId, levelId, module, moduleId, apiRequest.convenienceOperationName});

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        EntityBeanObject data = get(approvalId);
        if (moduleHandler instanceof ChangeApprovalHandler && ChangeODAPIUtil.getInstance().hasWorkFlowConfigured(apiRequest)) {
            // a change that runs a workflow goes on by it; the caller is told where the change stands
            EntityBeanObject change = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(moduleId, null, false, false, comments);
            data.put("workflow_update", new JSONObject().put("stage", change.opt("stage")).put("status", change.opt("status")));
        }
        er.setData(data);
        EntityMessages em = new EntityMessages(approvalId);
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    // The level's new status when the action approves it, or settles it otherwise here, else null.
    // A request's level follows its rule ("anyone", "all" or "first_response"): a rejection that
    // settles it rejects it through approval_levels/{id}/reject, which the request follows, and
    // approvals left unsent with none pending put the level and the request back to be sent.
    private Long updateLevelStatus(Long moduleId, Long levelId, boolean approve, String module) throws Exception {
        Long levelStatus = null;
        DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL));
        JSONObject rule = "request".equals(module) && levelDO.getFirstValue("ApprovalLevel", "RULE") != null ? new JSONObject(levelDO.getFirstValue("ApprovalLevel", "RULE").toString()) : null;
        if (rule != null) {
            Long calculated = RequestMLAUtil.getInstance().calculateApprovalLevelStatus(levelId, rule.optString("value"));
            if (!MultiLevelApprovalUtil.approved.equals(calculated)) {
                RequestMLAUtil.getInstance().updateLevelPostApprovalAction(moduleId, levelId, rule.optString("value"), approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
                return null;
            }
            levelStatus = calculated;
        } else if (!approve) {
            levelStatus = MultiLevelApprovalUtil.denied;
        } else {
            DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
            boolean allApproved = true;
            Iterator rows = approvals.getRows("ApprovalDetails");
            while (rows.hasNext()) {
                if (!MultiLevelApprovalUtil.approved.equals(((Row) rows.next()).get("STATUSID"))) {
                    allApproved = false;
                }
            }
            if (allApproved) {
                levelStatus = MultiLevelApprovalUtil.approved;
            }
        }
        if (levelStatus != null) {
            setLevelStatus(levelId, levelStatus);
        }
        return levelStatus;
    }

    private void setLevelStatus(Long levelId, Long levelStatus) throws Exception {
        DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL));
        Row levelRow = levelDO.getFirstRow("ApprovalLevel");
        levelRow.set("STATUS_ID", levelStatus);
        levelDO.updateRow(levelRow);
        DataAccess.update(levelDO);
    }

    /**
     * A request follows its level once that is settled: denied with it, approved with its last
     * level (the module's follow-up either way: the requester told, a denied request's closing, an
     * approved one's template tasks), else passed on to the approvers of the next level.
     */
    private void followSettledLevel(APIRequest apiRequest, Long moduleId, Long levelId, Long levelStatus) throws Exception {
        if (MultiLevelApprovalUtil.denied.equals(levelStatus) || MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("request", moduleId, null, apiRequest)) {
            RequestMLAUtil.getInstance().overAllRequestApprovalPostActions(apiRequest, moduleId, RequestMLAUtil.getInstance().getApprovals(moduleId, levelId, null), levelStatus);
        } else {
            Long nextLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(moduleId, "request", null, "approval_level");
            RequestMLAListener.getInstance().postDB(apiRequest, null, nextLevelId, moduleId, apiRequest.userId, "Request", "send_notification", null);
        }
    }

    /**
     * A request's level is approved or rejected as a whole (one a deletion of its approvals
     * settles), by whom the module allows: the system user. The request follows it.
     */
    protected APIResult takeApprovalLevelAction(APIRequest apiRequest, boolean approve) throws Exception {
        Long levelId = apiRequest.entityId;
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        if (!apiRequest.requestPolicy.skipAuthorization && !RequestMLAHandler.getInstance().authorizeApprovalLevelActions(apiRequest)) {
            throw new SDPAPIException(4002);
        }
        if (levelId == null || !RequestMLAUtil.getInstance().isValidApprovalLevelId(moduleId, levelId)) {
            throw new SDPAPIException(4007);
        }
        Long levelStatus = approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
        setLevelStatus(levelId, levelStatus);
        followSettledLevel(apiRequest, moduleId, levelId, levelStatus);
        logger.log(Level.INFO, "Approval level {0} of request {1}: {2}", new Object[]{levelId, moduleId, apiRequest.convenienceOperationName});

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(get(levelId));
        EntityMessages em = new EntityMessages(levelId);
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * A request's approval is named in the request's history as it goes; its level is then judged
     * again under its rule (RequestMLAHandler.autoApproveLevelCriteria: rejected, or approved and
     * approved here, when the approvals left settle it; passed when emptied while current), and
     * RequestMLAUtil.postApprovalDelete follows (an emptied last level deleted, the request
     * approved with its last level). A request's level names its approvers as they go with it, and
     * RequestMLAUtil.postApprovalLevelDelete follows; a change's or release's approval is named in
     * its history.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        boolean requestApproval = entity.getName().endsWith("approval") && "request".equals(getModule(apiRequest));
        boolean requestLevel = entity.getName().endsWith("approval_level") && "request".equals(getModule(apiRequest));
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        // read while the approval (or the level's approvals) is there
        if (requestLevel) {
            // a level's approvals go with it, named as approvals deleted under it, gathered on the level's request
            apiRequest.setTransientValue("APPROVALS_FOR_HISTORY", RequestMLAUtil.getInstance().getApprovals(moduleId, apiRequest.inputData.getCurrentEntityID(), null));
            APIRequest.SubApiRequest approvals = new APIRequest.SubApiRequest(apiRequest, entity.getFieldByName("approvals"));
            approvals.navigationInfo = new NavigationInfo(entity, apiRequest.inputData.getCurrentEntityID(), approvals.getParentField(), apiRequest.navigationInfo);
            RequestMLAHandler.getInstance().addHistoryForApprovalDeletion(approvals);
        } else if (entity.getName().endsWith("approval") && getModuleHandler(getModule(apiRequest)) != null) {
            getModuleHandler(getModule(apiRequest)).addHistoryForApprovalDeletion(apiRequest);
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
        if (requestLevel) {
            // the request follows the levels left: no approval status without any, approved with its approved last level
            RequestMLAUtil.getInstance().postApprovalLevelDelete(moduleId, apiRequest.inputData.getCurrentEntityID(), apiRequest);
        }
        if (!requestApproval) {
            return;
        }
        Long levelId = apiRequest.navigationInfo.getParentId();
        RequestMLAUtil util = RequestMLAUtil.getInstance();
        JSONObject level = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, "request", levelId, apiRequest);
        level.put("is_current", levelId.equals(util.getCurrentApprovalLevelId(moduleId)));
        boolean isLastLevel = levelId.equals(util.getLastApprovalLevelId(moduleId));
        apiRequest.setTransientValue("isLastLevel", isLastLevel);
        JSONObject rule = level.optJSONObject("rule");
        if (RequestMLAHandler.getInstance().autoApproveLevelCriteria(apiRequest, "delete", levelId, apiRequest.userId, moduleId, "request", util.getLevelStatusId(levelId), level, rule == null ? null : rule.optString("value"))) {
            setLevelStatus(levelId, MultiLevelApprovalUtil.approved);
            if (!isLastLevel) {
                // the last level approves the request in postApprovalDelete
                followSettledLevel(apiRequest, moduleId, levelId, MultiLevelApprovalUtil.approved);
            }
        }
        util.postApprovalDelete(moduleId, levelId, apiRequest);
    }
}
