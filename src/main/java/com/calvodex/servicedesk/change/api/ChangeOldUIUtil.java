/*
 * Helpers that let the older change screens drive multi-level approvals, reminders, workflow runs
 * and history through two routes: calls to the v3 API layer via SDPAPIUtil, and queries built with
 * SelectQueryImpl and run through DataAccessUtil. API calls use paths such as
 * /changes/{changeId}/approval_levels/{levelId}/approvals, together with an entity name and an
 * operation name. Query helpers either run their query or hand back a SelectQueryImpl or
 * DerivedColumn for callers to embed in other queries. Callers reach every method through the one
 * lazily created instance from getInstance, which holds no per-instance state. Some flows depend
 * on call order: the key-based approval action resolves and validates the key before any API call.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach these methods through getInstance. The methods work only on their arguments and on
 * shared utility singletons, so the instance itself carries no data.
 */
public class ChangeOldUIUtil {
    /**
     * Stays null until the first getInstance call, which creates the single instance and stores it
     * here.
     */
    private static ChangeOldUIUtil changeOldUIUtil = null;
    public static final String APPROVEDID = "approvedId";
    public static final String REJECTEDID = "rejectedId";

    /**
     * The private constructor means getInstance is the only way to obtain an instance.
     */
    private ChangeOldUIUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChangeOldUIUtil getInstance() {
        if (changeOldUIUtil == null) {
            changeOldUIUtil = new ChangeOldUIUtil();
        }
        return changeOldUIUtil;
    }

    private static Logger logger = Logger.getLogger(ChangeOldUIUtil.class.getName());

    /**
     * Works in two steps on the same approvals path. The first is a GET with the
     * get_notification_content operation, run as userID. The second is an UPDATE with
     * send_notification, run as the system user, whose body is built from the first result. If the
     * stage has no approval level, nothing is sent.
     */
    public void sendApprovalNotification(Long changeIdL, Long userID, Long curStageIdL) throws JSONException, Exception {
        // Get the first level approval id
        Long approvalLevelId = this.getFirstApprovalLevel("change", changeIdL, curStageIdL);
        // getFirstApprovalLevel returns -1L when the change has no level at this stage, so both
        // API calls are skipped.
        if (!approvalLevelId.equals(-1L)) {
            // to generate url like
            // sdpapi/changes/22/approval_levels/{approvallevelid}/approvals
            String baseUrl = "/changes/" + changeIdL + "/";
            // Call get_notification_content
            String getNotificationUrl = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
            // For change 22 and level 7 the path is /changes/22/approval_levels/7/approvals, which
            // is also the path used for the send call below.
            NavigationInfo getNotificationNavInfo = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
            APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, getNotificationNavInfo, "get_notification_content", true, userID, false, null);
            // The notification content returned by the GET becomes the payload of the send call,
            // so this call must finish before the update is built.
            JSONObject notificationJSON = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);

            JSONObject inputJson = new JSONObject();
            // The content is nested under "approval", the entity name passed to the update call.
            inputJson.put("approval", notificationJSON);
            // Call send notifications
            String url = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
            // The send runs as the system user, while the content fetch above runs as the supplied
            // userID.
            SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.UPDATE, inputJson, navInfo, "send_notification", true, ServiceDeskUtil.getInstance().getSystemUser(), false, null);
        }
    }

    /**
     * Asks the API to reset the approval levels of the given stage and of every stage whose id is
     * numerically greater or equal.
     */
    public void resetApprovalLevels(Long changeId, Long stageId) throws Exception {
        String baseUrl = "/changes/" + changeId + "/";
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("stageid", stageId);
        ReadOnlyMap<Long, String> stageDef = CMQueryUtil.getInstance().getAllStageDefinition();
        Set<Long> ids = stageDef.keySet();
        Iterator<Long> iter = ids.iterator();
        ArrayList<Long> stageIds = new ArrayList<Long>();
        // Stage ids are compared numerically. With defined stages 1 to 5 and stageId 3, the list
        // becomes [3, 4, 5].
        while (iter.hasNext()) {
            Long id = iter.next();
            if (id >= stageId) {
                stageIds.add(id);
            }
        }

        // org.json accepts single-quoted names, so for the list above the text parses to
        // {"approval_level":{"stage":[3,4,5]}}.
        JSONObject inputData = new JSONObject("{" + "'approval_level':" + "{" + "'stage':" + new JSONArray(stageIds) + "}" + "}");
        String url = baseUrl + "approval_levels";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
        // The reset_levels operation runs as the system user on
        // /changes/{changeId}/approval_levels.
        SDPAPIUtil.invokeAPICall("approval_level", null, EntityOperation.UPDATE, inputData, navInfo, "reset_levels", null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(), false, null, false);
    }

    /**
     * Lists the levels of one stage through getApprovalsForAStage, then deletes each one with its
     * own API call, all as the system user.
     */
    public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception {
        JSONObject approvalLevelResult = getApprovalsForAStage(changeId, stageId, ServiceDeskUtil.getInstance().getSystemUser());
        JSONArray apprLevels = approvalLevelResult.optJSONArray("approval_levels");
        // Only levels returned by the list call are visited, and that call asks for at most 100
        // rows sorted by id.
        for (Object approvalLevel : apprLevels) {
            Long approvalId = ((JSONObject) approvalLevel).getLong("id");
            // The base path comes from the registered change entity, followed by
            // /{changeId}/approval_levels/{levelId}.
            String url = Entity.getByName("change").getPath() + "/" + changeId + "/" + "approval_levels" + "/" + approvalId;
            SDPAPIUtil.invokeDeleteAPI("approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
        }
    }

    /**
     * Returns true when MultiLevelApprovalUtil reports a current level id for this change and
     * stage, and false when it returns null.
     */
    public boolean approvalClosureRule(Long changeId, Long stageId) throws Exception {
        Long currentLevel = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(changeId, "change", stageId, "change_approval_level");
        if (currentLevel != null) {
            return true;
        }
        return false;
    }

    /**
     * A change counts as closed when its WFSTATUSID equals the Completed or the Canceled status of
     * the Close stage.
     */
    public boolean isChangeClosed(Long changeId) throws Exception {
        ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
        // Both status ids are looked up by stage and status names on every call.
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));

        Criteria changeIdCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
        closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
        // Only the change-id filter goes into the SQL. The closed-status test is applied
        // afterwards to the fetched DataObject.
        sql.setCriteria(changeIdCrit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // An unknown changeId gives an empty result here, so the method answers false.
        DataObject closedChangeDO = dObj.getDataObject("ChangeDetails", closed);
        if (closedChangeDO.isEmpty()) {
            return false;
        }
        return true;
    }

    /*
     * Supposed to be function to get CAB recommendation history But at the moment the output has all the approval history related data
     */
    public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {
        // Builds the history in three queries. First come the levels mapped to the change, then
        // the approvals on those levels, then every history row that references either a level id
        // or an approval id.
        logger.log(Level.FINER, "getcabrecommendationhistory() changeid::" + changeId);
        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql1.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
        sql1.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql1.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
        // Links each change-to-level mapping row to its ApprovalLevel row by LevelID and id.
        sql1.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, 2));
        Criteria crit1 = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), new Long(changeId), 0);
        sql1.setCriteria(crit1);
        logger.log(Level.FINER, "getcabrecommendationhistory() sql1::" + RelationalAPI.getInstance().getSelectSQL(sql1));
        DataObject apprStageToChangeDO = DataAccessUtil.getInstance().get(sql1);
        Iterator vals1 = apprStageToChangeDO.getRows("Change_ApprovalLevel");
        ArrayList apprLevelIds = new ArrayList();

        while (vals1.hasNext()) {
            Row val = (Row) vals1.next();
            // The collected LevelID values feed the list filters of the second and third queries.
            apprLevelIds.add(val.get("LevelID"));
        }

        SelectQueryImpl sql2 = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql2.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql2.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));
        sql2.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
        sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
        sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql2.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql2.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql2.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, 2));
        sql2.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] { "id" }, new String[] { "approval_level_id" }, 1));
        // The DataObject from this query holds Change_ApprovalLevel, ApprovalLevel and
        // ApprovalDetails rows. The loop below uses it as a lookup table for each history row.
        Criteria crit2 = new Criteria(Column.getColumn("ApprovalLevel", "id"), apprLevelIds.toArray(), 8);
        sql2.setCriteria(crit2);
        logger.log(Level.FINER, "getcabrecommendationhistory() sql2::" + RelationalAPI.getInstance().getSelectSQL(sql2));
        DataObject approvalDetailsDO = DataAccessUtil.getInstance().get(sql2);
        Iterator vals2 = approvalDetailsDO.getRows("ApprovalDetails");
        ArrayList apprIds = new ArrayList();

        while (vals2.hasNext()) {
            Row val = (Row) vals2.next();
            apprIds.add(val.get("APPROVALID"));
        }

        ArrayList hisData = new ArrayList();
        // With no levels and no approvals there is nothing to match, so an empty list is returned
        // without running the history query.
        if (apprIds.isEmpty() && apprLevelIds.isEmpty()) {
            return hisData;
        }

        SelectQueryImpl sql3 = new SelectQueryImpl(Table.getTable("ApprovalHistory"));
        sql3.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
        // A history row matches when its APPROVAL_LEVEL_ID is one of the change's levels, or its
        // APPROVALID is one of their approvals.
        Criteria historyCrit = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), apprLevelIds.toArray(), 8);
        // The approval-id condition is only added when approvals were found, so an empty id list
        // never enters the criteria.
        if (!apprIds.isEmpty()) {
            historyCrit = historyCrit.or(new Criteria(Column.getColumn("ApprovalHistory", "APPROVALID"), apprIds.toArray(), 8));
        }

        sql3.setCriteria(historyCrit);
        logger.log(Level.FINER, "getcabrecommendationhistory() sql3::" + RelationalAPI.getInstance().getSelectSQL(sql3));
        DataObject approvalHistoryDO = DataAccessUtil.getInstance().get(sql3);
        Iterator vals3 = approvalHistoryDO.getRows("ApprovalHistory");

        // Each history row becomes one map. The APPROVALID column selects the branch: set means an
        // entry for a single approval, null means an entry for a whole level.
        while (vals3.hasNext()) {
            Row val = (Row) vals3.next();
            new ArrayList();
            HashMap map = new HashMap();
            Object actionBy = val.get("APPROVEDBY");
            logger.log(Level.INFO, "getcabrecommendationhistory() approved by from history table: " + actionBy);
            Object approvalId = val.get("APPROVALID");
            String levelName = "";
            Long statusId = (Long) val.get("STATUSID");
            if (approvalId != null) {
                // The approval is looked up in the rows fetched by the second query. History for
                // an approval missing from them is skipped and produces no map.
                Row approvalRow = approvalDetailsDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                if (approvalRow == null) {
                    continue;
                }

                // The stage comes from the Change_ApprovalLevel row whose LevelID equals the
                // approval's approval_level_id.
                map.put("stage_id", approvalDetailsDO.getRow("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), approvalRow.get("approval_level_id"), 0)).get("StageID"));
                Long approver = (Long) approvalRow.get("APPROVERID");
                map.put("approver_id", approver);
                levelName = (String) approvalDetailsDO.getRow("ApprovalLevel", new Criteria(new Column("ApprovalDetails", "APPROVALID"), approvalId, 0)).get("name");
                // The status picks the operation. Pending gives approval_mail_sent. To-be-sent
                // gives approval_status_reset plus status_id. Approved or denied gives
                // approval_action_taken plus status_id. Any other status leaves out both keys.
                if (statusId.equals(MultiLevelApprovalUtil.pending)) {
                    map.put("operation", "approval_mail_sent");
                } else if (statusId.equals(MultiLevelApprovalUtil.to_be_sent)) {
                    map.put("operation", "approval_status_reset");
                    map.put("status_id", statusId);
                } else if (statusId.equals(MultiLevelApprovalUtil.approved) || statusId.equals(MultiLevelApprovalUtil.denied)) {
                    map.put("operation", "approval_action_taken");
                    map.put("status_id", val.get("STATUSID"));
                }
            } else {
                // Level-wide history rows carry no approval id, so the level is found by
                // APPROVAL_LEVEL_ID instead.
                Object approvalLevelId = val.get("APPROVAL_LEVEL_ID");
                Row approvalLevelRow = approvalDetailsDO.getRow("ApprovalLevel", new Criteria(new Column("ApprovalLevel", "id"), approvalLevelId, 0));
                map.put("stage_id", approvalDetailsDO.getRow("Change_ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, 0)).get("StageID"));
                // History for a level that is not among the fetched rows is skipped.
                if (approvalLevelRow == null) {
                    continue;
                }

                levelName = (String) approvalLevelRow.get("name");
                // In this branch status_id is always recorded, whatever the status is.
                map.put("status_id", statusId);
                // Pending or to-be-sent gives approval_level_status_change, and approved or denied
                // gives approval_level_action_taken. Other statuses produce a map with no
                // operation key.
                if (!statusId.equals(MultiLevelApprovalUtil.pending) && !statusId.equals(MultiLevelApprovalUtil.to_be_sent)) {
                    if (statusId.equals(MultiLevelApprovalUtil.approved) || statusId.equals(MultiLevelApprovalUtil.denied)) {
                        map.put("operation", "approval_level_action_taken");
                    }
                } else {
                    map.put("operation", "approval_level_status_change");
                }
            }

            // Every kept row also carries the level name, the action date, the actor, the comments
            // and the action mode straight from the history row.
            map.put("level_name", levelName);
            map.put("action_date", val.get("ACTION_DATE"));
            map.put("actionBy", (Long) actionBy);
            map.put("comments", val.get("COMMENTS"));
            map.put("action_mode", val.get("ACTION_MODE"));
            hisData.add(map);
        }

        logger.log(Level.FINER, "getcabrecommendationhistory() hisdata::" + hisData);
        return hisData;
    }

    // To get the approvals of a change at a stage
    public JSONObject getApprovalsForAStage(Long changeId, Long stageId, Long userId) throws Exception {
        // Uses the list API for change_approval_level on /changes/{changeId}/approval_levels. It
        // filters on stage equal to stageId, sorts ascending by id, asks for a total count and
        // returns at most 100 rows.
        String url = "/changes" + "/" + changeId + "/" + "approval_levels";
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "id");
        listInfo.put("sort_order", "asc");
        JSONObject criteria = new JSONObject();
        criteria.put("field", "stage");
        criteria.put("value", stageId);
        criteria.put("condition", "=");
        listInfo.put("search_criteria", criteria);
        // The returned JSON holds the levels under "approval_levels", which is where
        // deleteApprovalLevelsOfAStage reads them.
        APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("change_approval_level", listInfo, url, null, true, false);
        JSONObject apiResultJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
        return apiResultJson;
    }

    /**
     * Handles a key-based approval request. The approver and the target are read from request
     * parameters, the key must own that exact approval, and the API result is written back to the
     * response.
     */
    public void takeApprovalAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // input_data must be JSON text, or the JSONObject constructor throws before anything else
        // runs.
        JSONObject inputData = new JSONObject(request.getParameter("input_data"));
        String changeId = request.getParameter("approval_module_id");
        String approvalId = request.getParameter("id");
        String approvalLevelId = request.getParameter("level_id");
        String action = request.getParameter("action");
        String key = request.getParameter("KEY");
        // The acting user is the approver stored against the key, never a user taken from the
        // request.
        Long userId = getUser(key);
        // The ids must parse as longs. The check has to run before the API call, so that a key can
        // only act on its own approval, level and change.
        checkApprovalMatchesKey(key, Long.parseLong(approvalId), Long.parseLong(approvalLevelId), Long.parseLong(changeId));
        // to generate url like
        // sdpapi/changes/22/approval_levels/{approvallevelid}/approvals/
        String url = ("/changes/" + changeId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/");
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", key);

        // The action parameter is passed as the operation name on the approval with this id, and
        // it runs as the key's approver.
        APIRequest approvalActionApiRequest = SDPAPIUtil.invokeAPICall("approval", Long.parseLong(approvalId), EntityOperation.UPDATE, inputData, navInfo, action, null, false, false, false, userId, false, null, false);
        JSONObject apiResultJson = approvalActionApiRequest.result.getResultJSON(EntityOperation.UPDATE);

        // The key is echoed back inside approval.workflow_update, which only a change that runs a
        // workflow has (as recommendOrRejectChange reads it).
        if (apiResultJson.getJSONObject("approval").has("workflow_update")) {
            apiResultJson.getJSONObject("approval").getJSONObject("workflow_update").put("key", key);
        }
        // The whole API result is printed, including any workflow_update block with the key added
        // above.
        response.getWriter().print(apiResultJson);
    }

    // Used in takeApprovalAction()
    private Long getUser(String approvalKey) throws Exception {
        // Returns APPROVERID from the first ApprovalDetails row whose APPROVAL_KEY equals the
        // given key.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return (Long) dObj.getFirstRow("ApprovalDetails").get("APPROVERID");
    }

    // Used in takeApprovalAction(); the approval, its level and its change must be the ones bound to the key
    private void checkApprovalMatchesKey(String approvalKey, Long approvalId, Long approvalLevelId, Long changeId) throws Exception {
        // One query demands all four matches: the key and approval id on ApprovalDetails, the
        // level id on that approval, and the change id on the Change_ApprovalLevel row joined by
        // level.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
        sql.addJoin(new Join("ApprovalDetails", "Change_ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "LevelID" }, 2));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, 0));
        crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // No row means some id does not belong to the key, and the thrown exception stops
        // takeApprovalAction before any API call.
        if (dObj.isEmpty()) {
            throw new Exception("Approval does not belong to the given key");
        }
    }

    /**
     * Copies every non-deleted approval level of oldChangeId to changeId. Each copy keeps the
     * level's rule, name and stage and gets a filtered approver list, and all API calls run as
     * userID.
     */
    public void copyApprovalStage(Long changeId, Long oldChangeId, Long userID) throws Exception {
        try {
            String levelsUrl = ("/changes/" + oldChangeId + "/" + "approval_levels" + "/");
            String newLevelUrl = ("/changes/" + changeId + "/" + "approval_levels" + "/");
            NavigationInfo newLevelsNavInfo = SDPAPIUtil.getNavigationInfo(newLevelUrl);
            JSONObject criteria = new JSONObject();
            criteria.put("field", "deleted");
            criteria.put("value", false);
            criteria.put("condition", "=");
            JSONObject listInfo = new JSONObject().put("search_criteria", criteria);
            // The search criteria limit the list to levels whose deleted flag is false.
            APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("approval_level", listInfo, levelsUrl, null, false, false);
            JSONObject levelsJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray levelsArray = levelsJson.getJSONArray("approval_levels");
            JSONObject levelJSONObject, postLevelJSONObject, postApproverJSONObject;
            ReadOnlyMap stageMap = CMQueryUtil.getInstance().getAllStageDefinition();
            Set stageKeySet = stageMap.keySet();
            Iterator stageKeyIterator = stageKeySet.iterator();
            // The CAB member map is keyed by user id. Only its keys are checked, and only for
            // levels in the Approval stage.
            HashMap allCABMembers = ChangeAdminUtil.getInstance().getAllCABMembers();
            for (int i = 0; i < levelsArray.length(); i++) {
                levelJSONObject = levelsArray.getJSONObject(i);
                Long levelId = levelJSONObject.getLong("id");
                String name = levelJSONObject.getString("name");
                JSONObject rule = levelJSONObject.getJSONObject("rule");
                Long stageId = levelJSONObject.getJSONObject("stage").getLong("id");
                String approvalsUrl = levelsUrl + levelId + "/" + "approvals" + "/";
                NavigationInfo approvalsNavInfo = SDPAPIUtil.getNavigationInfo(approvalsUrl);
                // Approvals are fetched separately for each level, through that level's approvals
                // path on the old change.
                APIRequest getApprovalsApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, approvalsNavInfo, null, null, false, false, false, userID, false, null, false);
                JSONObject approvalsJson = getApprovalsApiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray approvalsArray = approvalsJson.getJSONArray("approvals");
                JSONArray postApprovalsArray = new JSONArray();
                boolean isApprovalStage = false;
                // A level counts as an approval stage when its stage definition name is exactly
                // "Approval".
                if (stageMap.get(stageId).equals("Approval")) {
                    isApprovalStage = true;
                }
                for (int j = 0; j < approvalsArray.length(); j++) {
                    JSONObject approvalJSONObject = approvalsArray.getJSONObject(j);
                    Long approverId = approvalJSONObject.getJSONObject("approver").getLong("id");
                    // An approval is dropped when it is deleted, or when it sits in the Approval
                    // stage and its approver is not a CAB member. For example, approver 15 in the
                    // Approval stage is dropped unless 15 is a key of allCABMembers.
                    if (approvalJSONObject.getBoolean("deleted") == true || (isApprovalStage && !allCABMembers.containsKey(approverId))) {
                        continue;
                    }
                    postApproverJSONObject = new JSONObject();
                    // Only the approver id is carried over. The id is written as a string inside
                    // JSON text and sent as an approver reference.
                    postApproverJSONObject.put("approver", new JSONObject("{id:\"" + approverId + "\"}"));
                    postApprovalsArray.put(postApproverJSONObject);
                }
                postLevelJSONObject = new JSONObject();
                postLevelJSONObject.put("rule", rule);
                postLevelJSONObject.put("name", name);
                // The stage is sent as an object with an id, unlike addApprovalViaTrigger, which
                // sends the bare id.
                postLevelJSONObject.put("stage", new JSONObject().put("id", stageId));
                postLevelJSONObject.put("approvals", postApprovalsArray);
                // Each level is added with its own API call, so levels added before a failure
                // remain on the new change.
                APIRequest postApprovalLevelApiRequest = SDPAPIUtil.invokeAPICall("approval_level", null, EntityOperation.ADD, postLevelJSONObject, newLevelsNavInfo, null, null, false, false, false, userID, false, null, false);
                JSONObject response = postApprovalLevelApiRequest.result.getResultJSON(EntityOperation.ADD);
                // A response status of "Failed", in any letter case, throws. The catch below then
                // logs the exception and rethrows it.
                if (response.getJSONObject("response_status").getString("status").equalsIgnoreCase("Failed")) {
                    // TO DO need to log this as fail
                    throw new Exception();
                }

            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying approval stage" + e);
            e.printStackTrace();
            // Rethrowing lets the caller see that the copy stopped partway.
            throw e;
        }
    }

    /**
     * Returns a subquery column of change ids where userId is the approver on a non-deleted
     * approval, so another query's criteria can filter changes by approver.
     */
    public DerivedColumn getChangeIdsForApproverDC(Long userId) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addJoin(new Join("ChangeDetails", "Change_ApprovalLevel", new String[] { "CHANGEID" }, new String[] { "EntityID" }, 2));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        // The criteria set just above is read back and extended, so the final filter is not
        // deleted and approver equals userId.
        Criteria crit = sql.getCriteria();
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        sql.setCriteria(crit);
        return new DerivedColumn("CHANGEID", sql);
    }

    /**
     * Returns an unexecuted query over change-to-level mappings that have non-deleted approvals.
     * With onlyCAB it also keeps only mappings in the Approval stage.
     */
    public SelectQueryImpl getChangeToApprovalSql(boolean onlyCAB) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);

        if (onlyCAB) {
            crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), AccessTheChange.getInstance().getStageId("Approval"), 0));
        }

        sql.setCriteria(crit);
        return sql;
    }

    /**
     * Returns an unexecuted query with every column of the mapping, level and approval tables. It
     * keeps only non-deleted levels and non-deleted approvals and applies no change filter.
     */
    public SelectQueryImpl getApproversSql() {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 2));
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        sql.setCriteria(crit);
        return sql;
    }

    /**
     * First selects a single level id of the change's Approval stage, using the status comparison
     * against approved and Range(0, 1). It then loads the approval ids and approver ids of that
     * level.
     */
    public DataObject getCurrentLevelApproversDO(Long changeId) throws Exception {
        SelectQuery levelSql = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(changeId, "change", ChangeAdminUtil.getInstance().getStageId("Approval"), null), "id");
        levelSql.setCriteria(levelSql.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.approved, 1)));
        // Range(0, 1) keeps the subquery to one level id, so the outer filter matches at most one
        // level.
        levelSql.setRange(new Range(0, 1));
        DerivedColumn currentLevelDC = new DerivedColumn("id", levelSql);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        Criteria crit = new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), currentLevelDC, 0);
        sql.setCriteria(crit);
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 1));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Takes an action through a convenience path. For module Change, id 22, level 7, approval 9
     * and action Approve, the path is /changes/22/approval_levels/7/approvals/9/approve.
     */
    public void takeApprovalAction(Long approvalId, Long approvalLevelId, Long moduleId, String approvalAction, String comments, Long userId, String module, boolean fromZia) throws Exception {
        String url = "/" + module.toLowerCase() + "s" + "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId + "/" + approvalAction.toLowerCase();
        JSONObject inputData = new JSONObject();
        JSONObject actionJSON = new JSONObject();
        actionJSON.put("comments", comments);
        actionJSON.put("fromZia", fromZia);
        // The body is {"approval":{"comments":..., "fromZia":...}}, and the lowercased action is
        // also passed as the operation name.
        inputData.put("approval", actionJSON);
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputData, userId, approvalAction.toLowerCase(), null, false, false, false, false, null, false);
        // The JSON is read from the result on success and from the request's own error holder
        // otherwise. Either way it is only logged, and nothing is returned to the caller.
        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE) : apiRequest.er.getResultJSON(EntityOperation.UPDATE);
        logger.log(Level.INFO, "API response for takeApprovalAction ::" + json);
    }

    /**
     * Resolves the level ids of the entity at the stage, with any extra criteria, as a subquery,
     * then loads every column of those ApprovalLevel rows.
     */
    public DataObject getApprovalLevelDOForEntity(Long moduleId, String module, Long stageId, Criteria crit) throws Exception {
        DerivedColumn levelIds = MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, stageId, crit);
        return getApprovalLevelDO(levelIds);
    }

    private DataObject getApprovalLevelDO(Object levelIds) throws Exception {
        // The "*" argument asks the shared level query builder for all columns of the selected
        // levels.
        SelectQuery sq = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(levelIds, "*");
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    public DataObject getApprovalsDOForEntity(Long moduleId, String module) throws Exception {
        // The module's approval handler is registered under "approval_handler" in
        // MultiLevelApprovalUtil.allInstances, and it names the mapping table that links entities
        // to levels.
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) ((HashMap) MultiLevelApprovalUtil.allInstances.get(module)).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable();
        SelectQueryImpl sql = new SelectQueryImpl(new Table(mappingTable));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        // The joins run mapping table to ApprovalLevel by LevelID and id, then ApprovalLevel to
        // ApprovalDetails by id and approval_level_id.
        Join join1 = new Join(mappingTable, "ApprovalLevel", new Criteria(Column.getColumn(mappingTable, "LevelID"), Column.getColumn("ApprovalLevel", "id"), 0), 2);
        Join join2 = new Join("ApprovalLevel", "ApprovalDetails", new Criteria(Column.getColumn("ApprovalLevel", "id"), Column.getColumn("ApprovalDetails", "approval_level_id"), 0), 2);
        sql.addJoin(join1);
        sql.addJoin(join2);

        // Only ApprovalDetails columns are selected, for non-deleted approvals on non-deleted
        // levels of this entity.
        Criteria crit = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));

        sql.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sql);
    }

    // Used in sendApprovalNotification(); returns -1 when the stage has no approval level
    private Long getFirstApprovalLevel(String module, Long moduleId, Long stageId) throws Exception {
        // Sorting ascending by id under Range(0, 1) returns the lowest level id. For example,
        // levels 12 and 15 at the stage give 12.
        DerivedColumn approvalLevelIds = MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, stageId, null);
        SelectQuery sql = new SelectQueryImpl(new Table("ApprovalLevel"));
        sql.addSelectColumn(new Column("ApprovalLevel", "id"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelIds, 8));
        sql.setRange(new Range(0, 1));
        sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "id"), true));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (!dObj.isEmpty()) {
            return (Long) dObj.getFirstRow("ApprovalLevel").get("id");
        }
        return -1L;
    }

    /**
     * Loads every ApprovalLevel row mapped to entityId in the given mapping table, without
     * filtering on any deleted flag.
     */
    public DataObject getDeletedApprovalsDOForEntity(Long entityId, String mappingTable) throws Exception {

        SelectQuery sql = new SelectQueryImpl(new Table(mappingTable));
        sql.addSelectColumn(Column.getColumn(mappingTable, "LevelID"));
        sql.setCriteria(new Criteria(Column.getColumn(mappingTable, "EntityID"), entityId, 0));
        // The LevelID values of the mapping table become a subquery for the level lookup.
        DerivedColumn levelIds = new DerivedColumn("LevelID", sql);

        SelectQuery approvalLevelSql = new SelectQueryImpl(new Table("ApprovalLevel"));
        approvalLevelSql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        approvalLevelSql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, 8));
        DataObject dObj = DataAccessUtil.getInstance().get(approvalLevelSql);
        // Rows that meet the id criteria against -1L are removed from the DataObject before it is
        // returned.
        dObj.deleteRows("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), -1L, 5));
        return dObj;
    }

    /**
     * Adds approvers to the change's Approval stage. If the stage has no current level, one new
     * level is created with all the approvers. Otherwise each approver is added to the current
     * level through its own API call.
     */
    public void addApprovalViaTrigger(Long changeId, ArrayList<String> approvers, Long userId) throws Exception {
        Long stageId = ChangeAdminUtil.getInstance().getStageId("Approval");
        Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(changeId, "change", stageId, "change_approval_level");
        if (approvalLevelId == null) {
            // add level
            JSONArray approvals = new JSONArray();
            for (int i = 0; i < approvers.size(); i++) {
                String approver = approvers.get(i);
                // Each approver id is sent as given, as a string inside an approver reference.
                approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
            }

            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject inputJSON = new JSONObject();
            // The level name comes from the resource bundle built for userId, so it follows that
            // user's language settings.
            inputJSON.put("name", bnd.getString("change.mla.level.name.createdfrom.customtrigger"));
            // Setting rule as next JSONObject.
            JSONObject rule = new JSONObject();
            // The new level uses a percent rule with value 100.
            rule.put("type", "percent");
            rule.put("value", "100");
            inputJSON.put("rule", rule);
            inputJSON.put("approvals", approvals);
            inputJSON.put("stage", stageId);

            String url = "/changes/" + changeId + "/approval_levels/";
            HashMap<String, Long> requestParams = new HashMap<String, Long>();
            requestParams.put("stageid", stageId);
            // An empty approvers list still creates a level, one with no approvals.
            SDPAPIUtil.invokeAddAPI("change_approval_level", url, inputJSON, userId, false, false, false, false, null, false, false);
        } else {
            // add approvers
            for (int i = 0; i < approvers.size(); i++) {
                String approver = approvers.get(i);
                String url = "/changes/" + changeId + "/approval_levels/" + approvalLevelId + "/approvals/";
                SDPAPIUtil.invokeAddAPI("approval", url, new JSONObject().put("approver", new JSONObject().put("id", approver)), userId, false, false, false, false, null, false, false);
            }
        }
    }

    /**
     * Gathers reminder schedule instances of the change and of its tasks, then sets every gathered
     * instance to admin status 3 when enableSchedule is true and to 4 when it is false.
     */
    public void hanleRemindersOfAChangeForTrash(Long changeId, boolean enableSchedule) throws Exception {
        List<Long> scheduleInstances = new ArrayList<>();
        // Get all schedule instances of reminders which are attached to the change
        scheduleInstances.addAll(this.getAllReminderSchduleInstancesOfAChange(changeId, enableSchedule));
        // Get all schedule instances of reminders which are attached to the change task
        scheduleInstances.addAll(this.getAllTaskReminderScheduleInstancesOfAChange(changeId, enableSchedule));
        int scheduleStatusToBeSet = 3;
        if (!enableSchedule) {
            scheduleStatusToBeSet = 4;
        }

        // Each instance is updated separately through the admin scheduler.
        for (Long instanceId : scheduleInstances) {
            AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, scheduleStatusToBeSet);
        }
    }

    // Used in above method to get reminder schedule instances of change
    public List<Long> getAllReminderSchduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
        // Follows change to ChangeDetailsToTaskTable, then to TaskScheduleReminder, then to
        // Task_Input, and reads the Task_Input rows. TaskTable is also joined but none of its
        // columns are selected.
        List<Long> scheduleInstances = new ArrayList<>();
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        Join changeDetailsToReminder = new Join("ChangeDetails", "ChangeDetailsToTaskTable", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, 1);
        Join changeDetailsToReminderSchedule = new Join("ChangeDetailsToTaskTable", "TaskScheduleReminder", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
        Join changeToReminderTable = new Join("ChangeDetailsToTaskTable", "TaskTable", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
        Join reminderToSchedule = new Join("TaskScheduleReminder", "Task_Input", new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, 1);
        changeSql.addJoin(changeDetailsToReminder);
        changeSql.addJoin(changeDetailsToReminderSchedule);
        changeSql.addJoin(changeToReminderTable);
        changeSql.addJoin(reminderToSchedule);
        DataObject dO = DataAccessUtil.getInstance().get(changeSql);
        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
        while (scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            // Disabling collects instances at status 3 and enabling collects those at 4, matching
            // the values hanleRemindersOfAChangeForTrash then sets.
            if ((!enableSchedule && opStatus == 3) || (enableSchedule && opStatus == 4)) {
                scheduleInstances.add(instanceId);
            }
        }

        return scheduleInstances;
    }

    // Gets the reminder schedule instances of the tasks of a change
    public List<Long> getAllTaskReminderScheduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
        List<Long> scheduleInstances = new ArrayList<>();
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        Join changeToTaskTableJoin = new Join("ChangeDetails", "ChangeToTaskDetails", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, 1);
        Join changeToTaskInstanceJoin = new Join("ChangeToTaskDetails", "TaskDetailsReminder", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
        Join taskToSchedule = new Join("TaskDetailsReminder", "Task_Input", new String[] { "INSTANCE_ID" }, new String[] { "INSTANCE_ID" }, 1);
        changeSql.addJoin(changeToTaskTableJoin);
        changeSql.addJoin(changeToTaskInstanceJoin);
        changeSql.addJoin(taskToSchedule);
        DataObject dO = DataAccessUtil.getInstance().get(changeSql);
        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
        while (scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if ((!enableSchedule && opStatus == 3) || (enableSchedule && opStatus == 4)) {
                scheduleInstances.add(instanceId);
            }
        }

        return scheduleInstances;
    }

    /**
     * Reloads the change as a bean. If it has a workflow, its statements run with the given flags.
     * Otherwise the reloaded bean is returned unchanged.
     */
    public EntityBeanObject executeWorkflowFromUI(Long changeId, EntityBeanObject oldBean, boolean isStatusUpdated, boolean isStageOrWorkflowModified, String comments) throws Exception {
        EntityBeanObject newBean = (EntityBeanObject) ChangeODAPIUtil.getInstance().getChange(changeId, true, false);
        if (!newBean.isNull("workflow")) {
        	// A non-null comment is put into the bean under "comment" before the statements run.
        	if(comments != null) {
        		newBean.put("comment", comments);
        	}
            // The bean returned here is whatever WorkflowProcessor hands back after running the
            // statements.
            return WorkflowProcessor.getInstance().exectuteStatements(newBean, isStageOrWorkflowModified, isStatusUpdated, false);
        }
        return newBean;
    }

    /**
     * Records a failure as one ChangeHistory row owned by the system user, plus up to four
     * ChangeHistoryDiff rows, and adds them all in a single call.
     */
    public void addHistoryEntryForFailure(Long changeId, String opetaion, String message, String desc, String column, String errorCode, String cause, String field) {
        try {
            Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
            Row historyRow = new Row("ChangeHistory");
            historyRow.set("CHANGEID", changeId);
            historyRow.set("OPERATIONOWNERID", technicianID);
            historyRow.set("OPERATION", opetaion);
            // The operation time is the current epoch time in milliseconds.
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("DESCRIPTION", desc);
            DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);

            Row historyDiffRow = new Row("ChangeHistoryDiff");
            // Each diff row takes the HISTORYID value of the history row in the same DataObject,
            // which ties the rows together.
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME", column);
            // The message is always stored under the supplied column name. cause, field and
            // errorCode each get their own row only when non-null.
            historyDiffRow.set("CURRENT_VALUE", message);
            historyDO.addRow(historyDiffRow);
            // for adding the cause column
            if (cause != null) {
                Row historyDiffRow2 = new Row("ChangeHistoryDiff");
                historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
                historyDiffRow2.set("COLUMNNAME", "cause");
                historyDiffRow2.set("CURRENT_VALUE", cause);
                historyDO.addRow(historyDiffRow2);
            }
            // for adding the field column
            if (field != null) {
                Row historyDiffRow3 = new Row("ChangeHistoryDiff");
                historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
                historyDiffRow3.set("COLUMNNAME", "field");
                historyDiffRow3.set("CURRENT_VALUE", field);
                historyDO.addRow(historyDiffRow3);
            }

            if (errorCode != null) {
                Row historyDiffRow3 = new Row("ChangeHistoryDiff");
                historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
                historyDiffRow3.set("COLUMNNAME", "errorCode");
                historyDiffRow3.set("CURRENT_VALUE", errorCode);
                historyDO.addRow(historyDiffRow3);
            }

            // All rows go in one add call, so the history row and its diff rows are submitted
            // together.
            ResourcesUtil.getInstance().add(historyDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean toAccessChangeModule() throws Exception {
        // Delegates the access decision unchanged to AccessTheChange.
        return AccessTheChange.getInstance().toAccessChangeModule();
    }

    public void resetChangeWorkflowStatement(Long changeId) {
        // Matches every ChangeWorkflowStatement row of the change, so all of them are deleted.
        Criteria delCriteria = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, 0);
        try {
            DataAccessUtil.getInstance().delete(delCriteria);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the ids of the stages that must be passed before closure, in the ascending key order
     * of the stage TreeMap.
     */
    public JSONArray getCloseMandStages(Long changeId) throws Exception {
        LinkedHashMap stageApprMap = ChangeManagementUtil.getInstance().getLatestApprovalDecisionMap(changeId.toString());
        JSONArray closeMandStages = new JSONArray();
        TreeMap stageMap = ChangeAdminUtil.getInstance().getStageDetails();
        Iterator<Long> stagesItr = stageMap.keySet().iterator();
        while (stagesItr.hasNext()) {
            Long stageId = stagesItr.next();
            if (stageApprMap.get(stageId) != null) {
                HashMap<String, String> sgDetails = (HashMap) stageApprMap.get(stageId);
                String skipStatus = sgDetails.get("latestDecision");
                String isVisited = sgDetails.get("visited");
                String comments = sgDetails.get("comments");
                // A stage is left out when its latest decision is "skip" and visited is "false",
                // or when its comments equal "preapp" in any letter case. Stages with no decision
                // entry are always included.
                if (("skip".equals(skipStatus) && "false".equals(isVisited))||("preapp".equalsIgnoreCase(comments))){
                    continue;
                } else {
                    closeMandStages.put(stageId);
                }
            } else {
                closeMandStages.put(stageId);
            }
        }
        return closeMandStages;
    }

    // Copies the attachment to a temporary location so that it can be attached to the mail
    public String[] copyAttsForCABMail(String name, String path, Long authKey, Long userId) throws Exception {
        // isSecureFileExist stays false unless a password-protected zip exists, authKey is given
        // and the unzip reports success.
        boolean isSecureFileExist = false;
        String absPath = AttachmentUtil.getInstance().getAbsolutePath(path);
        String NewPath = "";
        try {
            if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(absPath) && authKey != null) {
                isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(absPath, authKey);
            }
            // The file is copied into the Notifications temporary area for userId, and the new
            // full path is returned.
            NewPath = FileGenerator.getInstance().copyToTemporaryLocation("Notifications", absPath, name, userId);
        } catch (Exception e) {
            // A copy failure is logged and leaves NewPath empty, so the method returns null.
            logger.log(Level.SEVERE, "Exception while copying files :: {0}", e);
        } finally {
            if (isSecureFileExist) {
                // The unzipped file is deleted in finally, so it is removed even when the copy
                // throws.
                AttachmentUtil.getInstance().deleteAttachmentFile(absPath);
            }
        }
        if (NewPath != null && !NewPath.equals("")) {
            String modifiedFileName = null;
            // The separator is chosen from os.name. For /tmp/Notifications/report.pdf on a
            // non-Windows host the index is at the last slash, which gives report.pdf.
            int filePathIndex = System.getProperty("os.name").indexOf("Windows") == -1 ? NewPath.lastIndexOf("/") : NewPath.lastIndexOf("\\");
            modifiedFileName = NewPath.substring(filePathIndex + 1);
            // Returns the bare file name followed by the full copied path.
            return new String[] { modifiedFileName, NewPath };
        }
        return null;
    }

    // Applies the change module criteria for workflow
    public Criteria addModuleCriteriaForWf(Criteria criteria) {
        // The module criteria matches Workflow.MODULEID against the change module id. A null input
        // returns that criteria alone, and otherwise it is ANDed on.
        Criteria moduleCriteria = new Criteria(Column.getColumn("Workflow", "MODULEID"), WorkflowModuleUtil.getModuleId("change"), 0);
        if (criteria == null) {
            return moduleCriteria;
        }
        return criteria.and(moduleCriteria);
    }

    // Reset the workflow in the template if it has any
    public void handleInactiveWorkflowForTemplate(Long wfId, String entity) throws Exception {
        // Clears the workflow reference in every template that points at wfId: ChangeTemplate.WFID
        // for change, ReleaseTemplateDetails.WORKFLOWID for release.
        try {
            String tableName = null;
            String columnName = null;
            if (entity.equals("change")) {
                tableName = "ChangeTemplate";
                columnName = "WFID";
            } else if (entity.equals("release")) {
                tableName = "ReleaseTemplateDetails";
                columnName = "WORKFLOWID";
            }
            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);

            Criteria cri = new Criteria(Column.getColumn(tableName, columnName), wfId, 0);
            updateQuery.setCriteria(cri);
            // The column is set to null rather than deleting the template rows.
            updateQuery.setUpdateColumn(columnName, null);
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
