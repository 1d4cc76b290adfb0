/*
 * Reads a request's, change's or release's approval levels and their approvals, either from
 * ApprovalLevel and ApprovalDetails or through v3 API list calls, and sends approval
 * notifications. A static block fills allInstances with each module's parts. It loads the module's
 * handler by reflection to get its mapping table. Every module-specific method looks those parts
 * up by lower-cased module name. Table-side methods select ApprovalLevel rows whose ids come from
 * a mapping-table sub query, sorted by level ascending, and work out the current level and overall
 * approval from status ids. API-side methods fill the module's path with the entity id and list as
 * the system user.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approvals shared by requests, changes and releases: an entity's approval levels
 * (ApprovalLevel rows mapped to it by the module's mapping table, LevelID/EntityID[/StageID])
 * and their approvals (ApprovalDetails), read from the tables or through the v3 API.
 */
public class MultiLevelApprovalUtil
{
    private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
    private static MultiLevelApprovalUtil instance = null;

    // ApprovalStatusDefinition ids of the approval and level states.
    public static final Long to_be_sent = 1L;
    public static final Long pending = 2L;
    /**
     * Compared with ApprovalLevel.status_id through Long.equals, so a status counts as approved
     * only when the column value comes back as a Long 3; an Integer 3 would not be equal.
     */
    public static final Long approved = 3L;
    public static final Long denied = 4L;
    public static final Long pending_clarification = 5L;

    /**
     * Module ("request", "change", "release") to its parts: approval_handler, mapping_table,
     * base_table, base_column, path (approval levels of an entity), level_entity, approval_entity,
     * and approval_validator for a module with its own checks.
     */
    public static HashMap<String, HashMap<String, Object>> allInstances = new HashMap<String, HashMap<String, Object>>();

    static {
        // Each path holds one %d, filled by getLevelsPath with the entity id; request 42 gives
        // /requests/42/approval_levels.
        register("request", "com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler", "WorkOrder", "WORKORDERID", "/requests/%d/approval_levels", "approval_level", "approval");
        register("change", "com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler", "ChangeDetails", "CHANGEID", "/changes/%d/approval_levels", "change_approval_level", "change_approval");
        register("release", "com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler", "ReleaseDetails", "RELEASEID", "/releases/%d/approval_levels", "release_approval_level", "release_approval");
        // Request is the only module given an approval_validator; change and release parts have no
        // such key. register stores the parts map even when loading the handler fails, so the get
        // here finds a map.
        allInstances.get("request").put("approval_validator", RequestMLAValidator.getInstance());
    }

    /**
     * Puts the fixed strings first, then loads the handler through its static getInstance. If that
     * fails, the failure is logged and the module is still registered, but with no
     * approval_handler or mapping_table entry, so getMappingTable returns null for it.
     */
    private static void register(String module, String handlerClass, String baseTable, String baseColumn, String path, String levelEntity, String approvalEntity)
    {
        HashMap<String, Object> parts = new HashMap<String, Object>();
        parts.put("base_table", baseTable);
        parts.put("base_column", baseColumn);
        parts.put("path", path);
        parts.put("level_entity", levelEntity);
        parts.put("approval_entity", approvalEntity);
        try {
            // invoke(null) is how a static method is called by reflection; the cast fails into the
            // catch if the class is not an MLAModuleHandler.
            MLAModuleHandler handler = (MLAModuleHandler) Class.forName(handlerClass).getMethod("getInstance").invoke(null);
            parts.put("approval_handler", handler);
            parts.put("mapping_table", handler.getModuleMappingTable());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to register the approval handler of " + module, ex);
        }
        allInstances.put(module, parts);
    }

    private MultiLevelApprovalUtil()
    {
    }

    /**
     * Creates the instance on first use; synchronized so concurrent first calls share one object.
     */
    public static synchronized MultiLevelApprovalUtil getInstance()
    {
        if (instance == null) {
            instance = new MultiLevelApprovalUtil();
        }
        return instance;
    }

    /**
     * Lower-casing lets "Request" and "request" match. An unregistered module throws
     * IllegalArgumentException, and a null module throws NullPointerException from toLowerCase.
     */
    private HashMap<String, Object> getModuleParts(String module)
    {
        HashMap<String, Object> parts = allInstances.get(module.toLowerCase());
        if (parts == null) {
            throw new IllegalArgumentException("No approvals for the module " + module);
        }
        return parts;
    }

    private String getMappingTable(String module)
    {
        return (String) getModuleParts(module).get("mapping_table");
    }

    public static Long getApprStatusId(String statusName) throws Exception
    {
        // Null when no status has that name; the Number conversion gives a Long whether the column
        // comes back as Integer or Long.
        Object statusId = DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false), "STATUSID");
        return statusId == null ? null : ((Number) statusId).longValue();
    }

    // Status id to name of every approval status.
    public static HashMap getApprStatusMap() throws Exception
    {
        HashMap statusMap = new HashMap();
        // A null Criteria reads every ApprovalStatusDefinition row, so the map covers each status
        // id present in the table.
        DataObject statusDO = DataAccessUtil.getInstance().get("ApprovalStatusDefinition", (Criteria) null);
        Iterator rows = statusDO.getRows("ApprovalStatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return statusMap;
    }

    // The id of the request, change or release an approval level (or approval) URL is under.
    public Long getModuleId(String entityName, NavigationInfo navigationInfo) throws Exception
    {
        // Approvals sit one URL level deeper (…/approval_levels/{levelId}/approvals), so their
        // entity id is the grandparent's parent id. "change_approval" takes this branch, while
        // "change_approval_level" does not end with "approval" and uses the direct parent.
        if (entityName.endsWith("approval")) {
            return navigationInfo.getGrandParentInfo().getParentId();
        }
        return navigationInfo.getParentId();
    }

    // The approval level the current API request is about.
    public Long getApprovalLevelId(String entityName) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // For an approval the level is its parent in the URL; for a level it is the request's own
        // entity id.
        if (entityName.endsWith("approval")) {
            return apiRequest.navigationInfo.getParentId();
        }
        return apiRequest.entityId;
    }

    public JSONObject getSearchCriteria(String field, Object value, String condition)
    {
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("condition", condition);
        // An Object[] (a Long[] included, a primitive long[] not) becomes a "values" array for
        // multi-value conditions. Anything else becomes "value"; ("id", 7, "=") gives
        // {"field":"id","condition":"=","value":7}.
        if (value instanceof Object[]) {
            criteria.put("values", new JSONArray((Object[]) value));
        } else {
            criteria.put("value", value);
        }
        return criteria;
    }

    public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator)
    {
        // JSONObject.put returns the same object, so this is the search criteria with
        // logical_operator added.
        return getSearchCriteria(field, value, condition).put("logical_operator", logicalOperator);
    }

    // ApprovalLevel rows of the given ids (an array or a sub query of ids).
    public SelectQuery getApprovalLevelSelectQuery(Object levelIds, String columns) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        // columns is one column name, with "*" for every ApprovalLevel column. IN accepts either
        // an id array or a DerivedColumn sub query. The ascending level sort is what
        // getCurrentLevelIdAPI relies on to find the lowest unapproved level.
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", columns));
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN));
        sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
        return sq;
    }

    public SelectQuery getApprovalLevelSelectQuery(Object[] levelIds, String columns) throws Exception
    {
        // The cast makes the call bind to the Object overload; without it, Java picks this more
        // specific Object[] overload and the method calls itself without end.
        return getApprovalLevelSelectQuery((Object) levelIds, columns);
    }

    // The levels with their approvals; optionally without deleted levels and approvals.
    public SelectQuery getApprovalLevelsWithApprovalsSQL(Long[] levelIds, boolean withApprovals, boolean skipDeleted) throws Exception
    {
        SelectQuery sq = getApprovalLevelSelectQuery((Object) levelIds, "*");
        Criteria criteria = sq.getCriteria();
        if (skipDeleted) {
            // The combined criteria is kept in a local and only reaches the query through
            // setCriteria at the end.
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        if (withApprovals) {
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria joinCriteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), Column.getColumn("ApprovalDetails", "approval_level_id"), QueryConstants.EQUAL);
            // The ISDELETED filter goes in the join condition, not the WHERE clause, so a level
            // whose approvals are all deleted still comes back, with null ApprovalDetails columns,
            // instead of being dropped.
            if (skipDeleted) {
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            }
            // A left join keeps levels that have no approvals at all.
            sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", joinCriteria, Join.LEFT_JOIN));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    // Sub query of the level ids of an entity (and stage), narrowed by the criteria given.
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long stageId, Criteria criteria) throws Exception
    {
        // With a null mapping table, as after a failed handler load, the query is built on a null
        // table name.
        String mappingTable = getMappingTable(module);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(mappingTable));
        sq.addSelectColumn(Column.getColumn(mappingTable, "LevelID"));
        // Selects LevelID of the entity's mappings; a stage id narrows to that stage, and any
        // extra criteria are ANDed. The result is used as an IN sub query.
        Criteria levelCriteria = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, QueryConstants.EQUAL);
        if (stageId != null) {
            levelCriteria = levelCriteria.and(new Criteria(Column.getColumn(mappingTable, "StageID"), stageId, QueryConstants.EQUAL));
        }
        if (criteria != null) {
            levelCriteria = levelCriteria.and(criteria);
        }
        sq.setCriteria(levelCriteria);
        return new DerivedColumn("LevelID", sq);
    }

    // The entity's levels that are not deleted, lowest level first.
    private DataObject getLevelsDO(Long moduleId, String module, Long stageId, boolean withApprovals) throws Exception
    {
        // Same shape as getApprovalLevelsWithApprovalsSQL with skipDeleted, but the ids come from
        // the mapping sub query and deleted levels and approvals are always left out.
        SelectQuery sq = getApprovalLevelSelectQuery(getLevelIdsDerivedColumn(moduleId, module, stageId, null), "*");
        Criteria criteria = sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, QueryConstants.EQUAL));
        if (withApprovals) {
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria joinCriteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), Column.getColumn("ApprovalDetails", "approval_level_id"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", joinCriteria, Join.LEFT_JOIN));
        }
        sq.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sq);
    }

    public int getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest apiRequest) throws Exception
    {
        // No stage counts the entity's non-deleted levels across every stage; apiRequest is not
        // read. An empty DataObject gives 0.
        DataObject levelsDO = getLevelsDO(moduleId, module, stageId, false);
        return levelsDO.isEmpty() ? 0 : levelsDO.size("ApprovalLevel");
    }

    /**
     * The level being worked on: the lowest level not yet approved, or the last level when all
     * are approved; null when the entity has no levels.
     */
    public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, String entityName) throws Exception
    {
        // Rows come lowest level first. For levels 1 approved, 2 pending and 3 to be sent, level 1
        // is passed and level 2's id is returned. When every level is approved, the last row, the
        // highest level, is returned; with no rows, null. entityName is not read.
        DataObject levelsDO = getLevelsDO(moduleId, module, stageId, false);
        Long lastLevelId = null;
        Iterator rows = levelsDO.getRows("ApprovalLevel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            lastLevelId = (Long) row.get("id");
            // A null status_id is not equal to approved, so such a level counts as not approved.
            if (!approved.equals(row.get("status_id"))) {
                return lastLevelId;
            }
        }
        return lastLevelId;
    }

    public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean checkStage) throws Exception
    {
        // The stage comes from the request's transient "stageid" only when checkStage is set;
        // otherwise the current level is chosen among the entity's levels of all stages.
        Long stageId = checkStage ? (Long) apiRequest.getTransientValue("stageid") : null;
        // A null levelId gives false without querying.
        return levelId != null && levelId.equals(getCurrentLevelIdAPI(moduleId, module, stageId, null));
    }

    public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception
    {
        // True only when at least one non-deleted level exists and each has the approved status.
        // Statuses approved, approved give true; approved, denied return false at the second row;
        // no levels gives false. apiRequest is not read.
        DataObject levelsDO = getLevelsDO(moduleId, module, stageId, false);
        Iterator rows = levelsDO.getRows("ApprovalLevel");
        boolean hasLevel = false;
        while (rows.hasNext()) {
            hasLevel = true;
            if (!approved.equals(((Row) rows.next()).get("status_id"))) {
                return false;
            }
        }
        return hasLevel;
    }

    // Pending-clarification approvals of the level other than the given one.
    public int getPendingClarificationCount(String module, Long moduleId, Long levelId, Long approvalId, APIRequest apiRequest) throws Exception
    {
        // Counts the level's non-deleted approvals in pending clarification, leaving out
        // approvalId when one is given. module, moduleId and apiRequest are not read.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending_clarification, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        if (approvalId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.NOT_EQUAL));
        }
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        return approvalDO.isEmpty() ? 0 : approvalDO.size("ApprovalDetails");
    }

    public Long getPortalId(String module, Long moduleId) throws Exception
    {
        HashMap<String, Object> parts = getModuleParts(module);
        String baseTable = (String) parts.get("base_table");
        // Reads HELPDESKID from the module's base table row for the entity, such as WorkOrder by
        // WORKORDERID for requests; null when no row matches.
        Object portalId = DBUtilities.getInstance().getResultObject(baseTable, new Criteria(Column.getColumn(baseTable, (String) parts.get("base_column")), moduleId, QueryConstants.EQUAL), "HELPDESKID");
        return portalId == null ? null : ((Number) portalId).longValue();
    }

    // The release stage an approval level belongs to.
    public Long getStageIdFromDB(Long levelId) throws Exception
    {
        // The release mapping table is used whatever module the level belongs to; null when the
        // level has no mapping row.
        String mappingTable = getMappingTable("release");
        Object stageId = DBUtilities.getInstance().getResultObject(mappingTable, new Criteria(Column.getColumn(mappingTable, "LevelID"), levelId, QueryConstants.EQUAL), "StageID");
        return stageId == null ? null : ((Number) stageId).longValue();
    }

    private String getLevelsPath(String module, Long moduleId)
    {
        // String.format writes a null moduleId as "null", giving a path such as
        // /requests/null/approval_levels.
        return String.format((String) getModuleParts(module).get("path"), moduleId);
    }

    private JSONArray listThroughAPI(String entity, String path, JSONObject searchCriteria, String sortField, String sortOrder) throws Exception
    {
        JSONObject listInfo = new JSONObject();
        // Search criteria and sort are added to list_info only when given; a sortField brings its
        // sortOrder along.
        if (searchCriteria != null) {
            listInfo.put("search_criteria", searchCriteria);
        }
        if (sortField != null) {
            listInfo.put("sort_field", sortField);
            listInfo.put("sort_order", sortOrder);
        }
        // The list call runs as the system user, not as the caller of the current API request.
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity, listInfo, path, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
        // the list goes by the entity's plural (a change's change_approval_levels as approval_levels)
        JSONArray list = result.optJSONArray(Entity.getByName(entity).getPluralName());
        return list == null ? new JSONArray() : list;
    }

    // {"approval_level":[the last level], "approval":[its approvals]} of the entity.
    public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject searchCriteria) throws Exception
    {
        HashMap<String, Object> parts = getModuleParts(module);
        String path = getLevelsPath(module, moduleId);
        // Descending level order puts the highest-numbered level at index 0. stageId and
        // apiRequest are not read.
        JSONArray levels = listThroughAPI((String) parts.get("level_entity"), path, searchCriteria, "level", "desc");
        JSONObject lastLevel = new JSONObject();
        lastLevel.put("approval_level", new JSONArray());
        lastLevel.put("approval", new JSONArray());
        if (levels.length() > 0) {
            JSONObject level = levels.getJSONObject(0);
            lastLevel.getJSONArray("approval_level").put(level);
            // Approvals are listed under the level's own path; entity 15's change level 301 gives
            // /changes/15/approval_levels/301/approvals. With no levels, both arrays stay empty.
            lastLevel.put("approval", listThroughAPI((String) parts.get("approval_entity"), path + "/" + level.get("id") + "/approvals", null, null, null));
        }
        return lastLevel;
    }

    // The level as the API gives it, with its approvals under "approvals".
    public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception
    {
        HashMap<String, Object> parts = getModuleParts(module);
        String path = getLevelsPath(module, moduleId);
        JSONArray levels = listThroughAPI((String) parts.get("level_entity"), path, getSearchCriteria("id", levelId, "="), null, null);
        // If the id filter finds no level, a JSON holding just {"id":levelId} is used, and the
        // approvals are still listed and attached under "approvals".
        JSONObject level = levels.length() > 0 ? levels.getJSONObject(0) : new JSONObject().put("id", levelId);
        level.put("approvals", listThroughAPI((String) parts.get("approval_entity"), path + "/" + levelId + "/approvals", null, null, null));
        return level;
    }

    // The approval with that id among the level's approvals, or null.
    public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long approvalId)
    {
        JSONArray approvals = levelJSON.optJSONArray("approvals");
        if (approvals != null) {
            for (int i = 0; i < approvals.length(); i++) {
                JSONObject approval = approvals.getJSONObject(i);
                // optLong gives 0 for an approval without an id, so such an approval never matches
                // a non-zero approvalId. A null approvalId matches nothing. The long is boxed to a
                // Long before equals.
                if (approvalId != null && approvalId.equals(approval.optLong("id"))) {
                    return approval;
                }
            }
        }
        return null;
    }

    public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception
    {
        // Makes two list calls, one for the level and one for its approvals, then picks the
        // approval from the result.
        return getApprovalJSONFormLevelJSON(getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest), approvalId);
    }

    // The levels of the entity (of a stage, for changes and releases) as the API lists them.
    public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, String sortField, APIRequest apiRequest, String sortOrder) throws Exception
    {
        HashMap<String, Object> parts = getModuleParts(module);
        // Without a sort field or order, levels come lowest level first.
        JSONArray levels = listThroughAPI((String) parts.get("level_entity"), getLevelsPath(module, moduleId), searchCriteria, sortField == null ? "level" : sortField, sortOrder == null ? "asc" : sortOrder);
        if (stageId == null) {
            return levels;
        }
        JSONArray stageLevels = new JSONArray();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            JSONObject stage = level.optJSONObject("stage");
            // A level with no stage object passes any stage filter. Otherwise its stage id must
            // equal stageId; optLong gives 0 when the stage has no id.
            if (stage == null || stageId.equals(stage.optLong("id"))) {
                stageLevels.put(level);
            }
        }
        return stageLevels;
    }

    /**
     * Fills the approval placeholders of a notification about the level the API request is
     * on: $ApprovalLevel (its number), $ApprovalLevelName and $ApprovalStatus.
     */
    public void replaceApprovalVariables(APIRequest apiRequest, JSONObject notificationContent, Long entityId) throws Exception
    {
        // The level is the parent in the request's URL, as for an approval under a level; entityId
        // is not read. An unknown level leaves the content unchanged.
        Long levelId = apiRequest.navigationInfo.getParentId();
        DataObject levelDO = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
        if (levelDO.isEmpty()) {
            return;
        }
        Row levelRow = levelDO.getFirstRow("ApprovalLevel");
        HashMap statusMap = getApprStatusMap();
        String[] keys = {"title", "description"};
        for (String key : keys) {
            String content = notificationContent.optString(key, null);
            if (content == null) {
                continue;
            }
            // $ApprovalLevelName must be replaced before $ApprovalLevel, which is its prefix. The
            // other way round, level 2 would turn "$ApprovalLevelName" into "2Name". A null name
            // is written as "null".
            content = content.replace("$ApprovalLevelName", String.valueOf(levelRow.get("name")));
            content = content.replace("$ApprovalLevel", String.valueOf(levelRow.get("level")));
            // A status id with no entry in the map is written as "null".
            content = content.replace("$ApprovalStatus", String.valueOf(statusMap.get(levelRow.get("status_id"))));
            notificationContent.put(key, content);
        }
    }

    /**
     * Mails an approval notification: data holds "notification" (title, description, type and
     * "to" addresses) and the sender id "fromID"; the approval's id goes with it as "approvalId".
     * While the job scheduler runs, the mail is queued as an approval notification job for the
     * entity ("approval" or "approval_clarification").
     */
    public void sendApprovalNotification(JSONObject data, String entity, Long approvalId, String module, Long moduleId, Long helpdeskId, HashMap additionalInfo) throws Exception
    {
        // putOpt adds nothing when approvalId is null, leaving data as given.
        data.putOpt("approvalId", approvalId);
        // While the scheduler runs, the entity name and id go into the job input, and data,
        // module, moduleId and helpdeskId go into the object store for the job. The method then
        // returns without sending. additionalInfo is not read in either path.
        if (JobScheduler.isJobSchedulerRunning()) {
            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("ENTITY_NAME", entity);
            jobInputJson.put("ENTITY_ID", moduleId);
            jobInputJson.put("NOTIFY_FROM", "MultiLevelApprovalUtil");
            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            jobInputObjectStore.addObject("data", data);
            jobInputObjectStore.addObject("module", module);
            jobInputObjectStore.addObject("moduleId", moduleId);
            jobInputObjectStore.addObject("helpdeskId", helpdeskId);
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
            return;
        }
        // getJSONObject throws when data has no "notification". With no "to" addresses, the
        // notification is logged and nothing is persisted.
        JSONObject notification = data.getJSONObject("notification");
        JSONArray toAddresses = notification.optJSONArray("to");
        if (toAddresses == null || toAddresses.length() == 0) {
            logger.log(Level.INFO, "No address to send the {0} notification of {1} {2}", new Object[]{entity, module, moduleId});
            return;
        }
        // sent and recorded as the queued job does
        NotificationFactory.getInstance().persistNotificationJSON(data, module, moduleId);
    }
}
