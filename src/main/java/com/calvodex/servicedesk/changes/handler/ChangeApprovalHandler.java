/*
 * Supplies the change module's hooks for the multi-level approval framework it extends. Its
 * authorization methods find the change id in the request's navigation path and pass it to a
 * shared AccessTheChange instance. It also builds approval links and notification text, and it
 * records approval additions and deletions in the change history. getInstance must run before any
 * authorization method, because the constructor is what fills the static cmAcc those methods call.
 * Approval levels are tied to a change through Change_ApprovalLevel: its LevelID joins
 * ApprovalLevel.id and its EntityID joins ChangeDetails.CHANGEID, as the queries below show.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeApprovalHandler extends MLAModuleHandler {

    /**
     * Lazily created single instance: getInstance builds it on the first call and returns the same
     * object afterwards.
     */
    private static ChangeApprovalHandler changeApprovalHandler = null;
    /**
     * Set by the constructor, so it stays null until the first instance exists; every authorize
     * method below calls it.
     */
    private static AccessTheChange cmAcc = null;
    /**
     * Static, so a value set through setStageColumn on any instance is what getStageColumn returns
     * for all of them.
     */
    private static String stageColumn;

    protected ChangeApprovalHandler() throws Exception {
        cmAcc = AccessTheChange.getInstance();
    }

    public static ChangeApprovalHandler getInstance() throws Exception {
        if (changeApprovalHandler == null) {
            changeApprovalHandler = new ChangeApprovalHandler();
        }
        return changeApprovalHandler;
    }

    @Override
    public String getModuleMappingTable() {
        return "Change_ApprovalLevel";
    }

    public String getStageColumn() {
        return stageColumn;
    }

    public void setStageColumn(String column) {
        stageColumn = column;
    }

    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray paramsArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        // For approval requests the navigation runs change, level, approval, so the change id is
        // the grandparent's parent id; addHistoryForApprovalOperation reads the same path as
        // CHANGEID.
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, beanObject, parentEntityId);
    }

    @Override
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
        // The system user may remove in-progress or completed levels when the
        // DeleteWorkflowApprovalLevels setting under ChangeApprovals reads "true". The user check
        // comes first, so for other users the setting is never looked up and the inherited rule
        // decides.
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ChangeManagementUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "DeleteWorkflowApprovalLevels").equals("true")) {
            return true;
        }
        return super.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest);
    }

    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray paramsArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        return false;
    }

    public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
        Long parentEntityId = (Long) apiRequest.getTransientValue("approval_module");
        return true;
    }

    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray paramsArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        // Level-scoped requests sit one step closer to the change than approval requests, so the
        // parent id is used instead of the grandparent's.
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, beanObject, parentEntityId);
    }

    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
        // No bean is passed, so the check rests only on the request and the change id.
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
        // Same level-scoped path as approvalLevelAuthorization, without a bean.
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public Long getSiteIdForEntity(Long entityId) {
        return ChangeManagementUtil.getInstance().getSIteIdForChange(entityId);
    }

    public String[] replaceApprovalLink(String content, Long entityId, String token, Long approverId, JSONObject level, Long approvalId) throws Exception {
        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());

        String[] contents = new String[2];
        String dbContent = content;

        Long portalId = MDHThreadLocal.getHelpdesk();
        // The level name becomes a query parameter, so it is URL-encoded; the single-argument
        // URLEncoder.encode uses the platform default charset.
        String approvalLevelName = URLEncoder.encode(level.getString("name"));
        // The level must carry "name", "id" and a "stage" object with "id"; org.json throws
        // JSONException if any is missing. PORTALID comes from the current thread's helpdesk.
        link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change").append("&mode=takeAction").append("&stageId=" + level.getJSONObject("stage").getLong("id")).append("&approval_level_id=" + level.getLong("id")).append("&approval_level_name=" + approvalLevelName).append("&PORTALID=" + portalId).append("&approval_id=" + approvalId);
        String val = link.toString() + "&KEY=" + token + "&USERID=" + approverId;
        // Whitespace anywhere in the assembled link, including the web URL or the token, becomes
        // %20.
        val = val.replaceAll("\\s", "%20");

        // Replaces a whole opening anchor tag that contains $ApprovalLink (either letter case at A
        // and L). For example, <a class='x' href='$ApprovalLink'> becomes <a href ='…'>, losing
        // its other attributes. The lookahead stops a match from starting at an earlier anchor
        // whose </a> comes before the placeholder. This must run before the next line, which would
        // otherwise replace the placeholder inside the tag and leave this pattern nothing to
        // match.
        content = content.replaceAll("<a((?!</a>).)*?\\$[Aa]pproval[Ll]ink.*?>", "<a href ='" + val.toString() + "'>");
        // Any placeholder left outside anchor tags, such as in plain text, becomes the bare URL.
        content = content.replaceAll("\\$[Aa]pproval[Ll]ink", val.toString());

        // Only the first element gets the link with KEY and USERID; the second is the content
        // exactly as passed in, still holding the placeholder.
        contents[0] = content;
        contents[1] = dbContent;
        return contents;
    }

    public void notifyApprovalAction(Long entityId, JSONObject approvalLevel, Long approvalId) {
        // Loads one approval, selected by approvalId, with its approver's AaaUser row, its status
        // definition, its level, the level's change mapping and the change itself, so
        // notifyCABAction gets all of them in a single DataObject.
        SelectQuery detSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        detSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        detSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
        detSql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        detSql.addJoin(new Join("ApprovalDetails", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, 1));
        detSql.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
        detSql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        detSql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        detSql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        detSql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        detSql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        detSql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[]{"EntityID"}, new String[]{"CHANGEID"}, 2));
        detSql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));

        DataObject apprDo = null;
        try {
            apprDo = DataAccessUtil.getInstance().get(detSql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ChangeManagementUtil.getInstance().notifyCABAction(entityId, apprDo);
    }

    public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject notificationContent = new JSONObject();
        HashMap notificationMap = null;
        // A workflow can place a "workflowApproval" map on the current request; its SUBJECT and
        // DESCRIPTION are then passed to the mail composer, while the other branch passes neither.
        if (apiRequest.getTransientValue("workflowApproval") != null) {
            Map wfApprovalNotifContent = (Map) apiRequest.getTransientValue("workflowApproval");
            notificationMap = ProblemAndChangeUtil.getInstance().composeNotificationMail("Change", "Approval_Change", entityId, userId, (String) wfApprovalNotifContent.get("SUBJECT"), (String) wfApprovalNotifContent.get("DESCRIPTION"));
        } else {
            notificationMap = ProblemAndChangeUtil.getInstance().composeNotificationMail("Change", "Approval_Change", entityId, userId);
        }
        String subject = (String) notificationMap.get("SUBJECT");
        String description = (String) notificationMap.get("DESCRIPTION");
        notificationContent.put("title", subject);
        notificationContent.put("description", description);
        // The title and description JSON is handed to replaceApprovalVariables along with the
        // request and the entity id before it is returned.
        MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(apiRequest, notificationContent, entityId);
        return notificationContent;
    }

    public void addHistoryForApprovalOperation(Object id, String op, String desc, DataObject dobj, DataObject dobj2, NavigationInfo navInfo, EntityBeanObject previousEntityBean, EntityBeanObject currentEntityBean) throws Exception {
        // Records the addition as "approval_add" whatever op holds. CHANGEID is the grandparent's
        // parent id and the level is the parent id, following the change, level, approval
        // navigation path.
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", navInfo.getGrandParentInfo().getParentId());
        historyRow.set("OPERATION", "approval_add");
        historyRow.set("OPERATIONOWNERID", APIContext.getAPIRequest().userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        // Fetches the level's name and its StageID through Change_ApprovalLevel, filtered by the
        // navigation's level id.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), navInfo.getParentId(), 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        String name = dObj.getFirstRow("ApprovalLevel").get("name").toString();
        Row historyDiffRow1 = new Row("ChangeHistoryDiff");
        historyDiffRow1.set("COLUMNNAME", "approver");
        // dobj must already hold the new ApprovalDetails row, since the approver and the level id
        // are read from its first ApprovalDetails values.
        historyDiffRow1.set("CURRENT_VALUE", dobj.getFirstValue("ApprovalDetails", "APPROVERID"));
        // Each diff row copies HISTORYID from historyRow, which links all four diff rows to that
        // history entry.
        historyDiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow2 = new Row("ChangeHistoryDiff");
        historyDiffRow2.set("COLUMNNAME", "level_name");
        historyDiffRow2.set("CURRENT_VALUE", name);
        historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow3 = new Row("ChangeHistoryDiff");
        historyDiffRow3.set("COLUMNNAME", "level_id");
        historyDiffRow3.set("CURRENT_VALUE", dobj.getFirstValue("ApprovalDetails", "approval_level_id"));
        historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow4 = new Row("ChangeHistoryDiff");
        historyDiffRow4.set("COLUMNNAME", "StageID");
        historyDiffRow4.set("CURRENT_VALUE", dObj.getFirstValue("Change_ApprovalLevel", "StageID"));
        historyDiffRow4.set("HISTORYID", historyRow.get("HISTORYID"));

        // Rows are only appended to the caller's dobj and nothing is written here, unlike
        // addHistoryForApprovalDeletion, which saves its own DataObject.
        dobj.addRow(historyRow);
        dobj.addRow(historyDiffRow1);
        dobj.addRow(historyDiffRow2);
        dobj.addRow(historyDiffRow3);
        dobj.addRow(historyDiffRow4);
    }

    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        // A fresh DataObject collects the history rows, and the update call at the end saves them.
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", apiRequest.navigationInfo.getGrandParentInfo().getParentId());
        // The owner comes from ServiceDeskUtil's user id, whereas addHistoryForApprovalOperation
        // uses apiRequest.userId.
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", "approval_delete");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));
        // apiRequest.entityId is the approval being deleted, and its row must still exist when
        // this runs, since the approver, level and stage are all read from it and its joins.
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, 0));

        DataObject levelDObj = DataAccessUtil.getInstance().get(sql);

        Row levelRow = levelDObj.getFirstRow("ApprovalLevel");
        Row approvalRow = levelDObj.getFirstRow("ApprovalDetails");
        Row historyDiffRow1 = new Row("ChangeHistoryDiff");
        historyDiffRow1.set("COLUMNNAME", "approver");
        // The four diff rows match those of addHistoryForApprovalOperation (approver, level_name,
        // level_id, StageID), but here they are taken from the looked-up rows instead of the
        // caller's DataObject.
        historyDiffRow1.set("CURRENT_VALUE", (Long) approvalRow.get("APPROVERID"));
        historyDiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow2 = new Row("ChangeHistoryDiff");
        historyDiffRow2.set("COLUMNNAME", "level_name");
        historyDiffRow2.set("CURRENT_VALUE", levelRow.get("name").toString());
        historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow3 = new Row("ChangeHistoryDiff");
        historyDiffRow3.set("COLUMNNAME", "level_id");
        historyDiffRow3.set("CURRENT_VALUE", levelRow.get("id"));
        historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));

        Row historyDiffRow4 = new Row("ChangeHistoryDiff");
        historyDiffRow4.set("COLUMNNAME", "StageID");
        historyDiffRow4.set("CURRENT_VALUE", levelDObj.getFirstRow("Change_ApprovalLevel").get("StageID"));
        historyDiffRow4.set("HISTORYID", historyRow.get("HISTORYID"));

        dObj.addRow(historyRow);
        dObj.addRow(historyDiffRow1);
        dObj.addRow(historyDiffRow2);
        dObj.addRow(historyDiffRow3);
        dObj.addRow(historyDiffRow4);
        DataAccessUtil.getInstance().update(dObj);
    }

    public Long getCurrentStageId(Long entityId) throws Exception {
        // The request is checked for null first, so calls made outside an API request take the
        // database path. During a workflow-driven request the stage comes from the "stageid"
        // transient value instead.
        if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue("fromWorkflow") != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            return (Long) apiRequest.getTransientValue("stageid");
        }
        // WFSTAGEID is converted to a string and parsed, so a stored value of 305 becomes 305L.
        return Long.parseLong(CMSubmission.getInstance().getChangeDetailsTable(entityId).getRow("ChangeDetails").get("WFSTAGEID").toString());
    }

    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Applies only when adding an approval and filling its approver field; every other case
        // returns baseCrit unchanged.
        if ("approver".equals(referringField.getName()) && apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.entity.getName().equals("approval")) {
            Criteria isValidUserCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0, false);
            JSONObject approverJson = (JSONObject) referEntData;
            // The base criteria are replaced, not narrowed. The allowed approver is the id in
            // referEntData; for example, {"id":12} yields USER_ID 12 combined with an ACTIVE
            // portal status. referEntData must be a JSONObject here, or the cast fails.
            baseCrit = isValidUserCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), approverJson.get("id"), 0));
        }
        return baseCrit;
    }

    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        return cmAcc.isApprovalAuthorized(apiRequest, null, parentEntityId);
    }

    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        return true;
    }

    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
        // Only numeric rule references are passed on to the base check
        if (StringUtil.isNumeric(configuredRule)) {
            return super.autoApproveLevelCriteria(apiRequest, operation, levelId, userId, moduleId, module, statusId, approvalLevel, configuredRule);
        }
        // Any other value yields false without consulting the base check.
        return false;
    }

    /**
     * Together with getBaseColumnName, this names ChangeDetails keyed by CHANGEID, which is the
     * table and column that notifyApprovalAction joins Change_ApprovalLevel.EntityID to.
     */
    public String getBaseTableName() {
        return "ChangeDetails";
    }

    public String getBaseColumnName() {
        return "CHANGEID";
    }
}
