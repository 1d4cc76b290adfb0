/*
 * Reads and writes the rows that belong to one change through DataAccessUtil: the change record
 * with its description, history and plan rows, role holders, down times, status comments, history
 * diffs, keys for users without a login, and linked requests, CIs, services and tasks. Most
 * methods build a Criteria with the eq helper, fetch a DataObject, then read values from its rows
 * or change those rows and pass the same DataObject back to update. Stage, status and role ids
 * come from ChangeAdminUtil by internal name, so the stage-dependent methods need those
 * definitions to exist. The single instance keeps no per-change state between calls.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Queries and updates on a change's own tables: ChangeDetails and its description, roles
 * (ChangeRoleUserMapping), down times, status comments, history, attachments, linked requests,
 * CIs, services, tasks and the keys given to users without a login.
 */
public class CMQueryUtil
{
    /**
     * Shared by all callers; the class itself writes nothing to it in the methods below.
     */
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static CMQueryUtil instance = null;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private CMQueryUtil()
    {
    }

    /**
     * Synchronized so that two threads calling this together cannot each see null and create
     * separate instances.
     */
    public static synchronized CMQueryUtil getInstance()
    {
        if (instance == null) {
            instance = new CMQueryUtil();
        }
        return instance;
    }

    /**
     * Builds the equality criterion used by nearly every query here; a null value is passed
     * through unchanged, which getCritieriaForChangeIdsAssociatedWithUser and the open-change
     * count use to select rows whose DELETEDTIME is empty.
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Every single-table read goes through this, so a change to how rows are fetched needs to be
     * made in one place only.
     */
    private static DataObject get(String table, Criteria criteria) throws Exception
    {
        return DataAccessUtil.getInstance().get(table, criteria);
    }

    /**
     * Only valid for tables that have a CHANGEID column; the table name is used both for the fetch
     * and for the column.
     */
    private static DataObject getOfChange(String table, Long changeId) throws Exception
    {
        return get(table, eq(table, "CHANGEID", changeId));
    }

    /**
     * Turns request parameters into ids and times: "  42 " gives 42, a String[] such as {"7","8"}
     * gives 7 (only the first element), and null, "" or "null" give null. Any other text, for
     * example "abc", throws NumberFormatException to the caller, and an empty String[] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Long toLong(Object value)
    {
        if (value == null) {
            return null;
        }
        // Servlet-style parameter maps hold String[] values, so only the first one is kept.
        if (value instanceof String[]) {
            value = ((String[]) value)[0];
        }
        String text = value.toString().trim();
        // Treating the literal text "null" as no value covers values that were made into text from
        // a null elsewhere.
        return "".equals(text) || "null".equals(text) ? null : Long.valueOf(text);
    }

    // ---- change

    // The plans of a change, by name.
    private static final List<String> DESCRIPTIVE_FIELDS = Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist", "review_details", "close_details");

    /**
     * Adds a change from its column values (ChangeDetails columns; FULL_DESCRIPTION for the
     * description), with its plans. A new change starts in the first stage (Submission) unless a
     * stage is given.
     */
    public DataObject addChange(HashMap keyVals, String realPath, String operation) throws Exception
    {
        // All the rows built here go into one DataObject and are written by the single add at the
        // end, so the change, its description, first history entry and plan rows are stored
        // together or not at all.
        DataObject changeDO = DataAccessUtil.getInstance().constructDataObject();
        Row changeRow = new Row("ChangeDetails");
        List columns = changeRow.getColumns();
        // Keys are matched case-insensitively against the ChangeDetails columns, so "title" and
        // "TITLE" both set TITLE; unknown keys, CHANGEID and null values are skipped, so a caller
        // cannot choose the id of the new change.
        for (Object key : keyVals.keySet()) {
            String column = String.valueOf(key).toUpperCase();
            Object value = keyVals.get(key);
            if (!columns.contains(column) || "CHANGEID".equals(column) || value == null) {
                continue;
            }
            value = value instanceof String[] ? ((String[]) value)[0] : value;
            // Columns are converted by name suffix: "SITEID" with "3" becomes 3L and
            // "SCHEDULEDSTARTTIME" with "1700" becomes 1700L, while "TITLE" is stored as given. A
            // non-numeric value in such a column throws NumberFormatException and nothing is
            // added.
            if (column.endsWith("ID") || column.endsWith("TIME")) {
                value = toLong(value);
            }
            changeRow.set(column, value);
        }
        long now = System.currentTimeMillis();
        // Set after the loop, so a CREATEDTIME passed in keyVals is always replaced by the current
        // time.
        changeRow.set("CREATEDTIME", now);
        if (changeRow.get("INITIATORID") == null) {
            changeRow.set("INITIATORID", ServiceDeskUtil.getInstance().getUserId());
        }
        // The Submission stage and its Requested status are filled in only when no stage is given;
        // a caller that gives a stage but no status leaves WFSTATUSID unset.
        if (changeRow.get("WFSTAGEID") == null) {
            Long stageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            changeRow.set("WFSTAGEID", stageId);
            if (changeRow.get("WFSTATUSID") == null) {
                changeRow.set("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusId(stageId, "Requested"));
            }
        }
        changeDO.addRow(changeRow);
        // This lookup is case-sensitive and exact, unlike the column loop above, so only the key
        // "FULL_DESCRIPTION" adds a description row.
        if (keyVals.get("FULL_DESCRIPTION") != null) {
            Row descRow = new Row("ChangeToDescription");
            // The CHANGEID read from the unsaved change row is what ties the description, history
            // and plan rows to the change within the same add.
            descRow.set("CHANGEID", changeRow.get("CHANGEID"));
            descRow.set("FULL_DESCRIPTION", String.valueOf(keyVals.get("FULL_DESCRIPTION")));
            changeDO.addRow(descRow);
        }
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", changeRow.get("CHANGEID"));
        // A null operation is recorded as "CREATE"; callers that copy a change can pass their own
        // operation name.
        historyRow.set("OPERATION", operation == null ? "CREATE" : operation);
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", now);
        changeDO.addRow(historyRow);
        // the plans (descriptive fields), empty until they are written
        for (String planName : DESCRIPTIVE_FIELDS) {
            Row planRow = new Row("ChangeDescriptiveField");
            planRow.set("CHANGEID", changeRow.get("CHANGEID"));
            planRow.set("NAME", planName);
            changeDO.addRow(planRow);
        }
        // The DataObject returned by add is the one callers should read the generated CHANGEID
        // from.
        return DataAccessUtil.getInstance().add(changeDO);
    }

    /**
     * Returns true when no ChangeDetails row is left for the id after the delete, which also
     * happens when the change never existed.
     */
    public boolean deleteChange(Long changeId) throws Exception
    {
        DataAccessUtil.getInstance().delete(eq("ChangeDetails", "CHANGEID", changeId));
        return getOfChange("ChangeDetails", changeId).isEmpty();
    }

    /**
     * Returns the DataObject that updateStageStatusDetails and saveCmCoCrValues change and write
     * back, holding at most one ChangeDetails row for the id.
     */
    public DataObject getChangeDetailsTableDO(Long changeId) throws Exception
    {
        return getOfChange("ChangeDetails", changeId);
    }

    public DataObject getAllChangeDO(Criteria criteria) throws Exception
    {
        return get("ChangeDetails", criteria);
    }

    // The change with its SLA fields, for matching SLA rules.
    public DataObject getChangeDOForSLAMatching(Long changeId) throws Exception
    {
        // A left join, so a change without a Change_Fields row is still returned, with only its
        // ChangeDetails columns.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sq.addSelectColumn(Column.getColumn("Change_Fields", "*"));
        sq.addJoin(new Join("ChangeDetails", "Change_Fields", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("ChangeDetails", "CHANGEID", changeId));
        return DataAccessUtil.getInstance().get(sq);
    }

    // Title, stage, status, owner and dates of the change for short views.
    public HashMap getTrimmedChangeDetails(Long changeId) throws Exception
    {
        // An unknown change gives an empty map rather than an exception, so callers must check for
        // missing keys.
        HashMap details = new HashMap();
        DataObject changeDO = getChangeDetailsTableDO(changeId);
        if (changeDO.isEmpty()) {
            return details;
        }
        Row row = changeDO.getFirstRow("ChangeDetails");
        for (String column : new String[]{"CHANGEID", "TITLE", "WFSTAGEID", "WFSTATUSID", "TECHNICIANID", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "CREATEDTIME", "SITEID"}) {
            // Columns missing from the row are left out of the map instead of being stored with a
            // null value.
            if (row.hasColumn(column)) {
                details.put(column, row.get(column));
            }
        }
        // The casts expect WFSTAGEID and WFSTATUSID to hold Long values.
        details.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long) row.get("WFSTAGEID")));
        details.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true));
        return details;
    }

    /**
     * Returns the same map as getTrimmedChangeDetails; no project-specific fields are added.
     */
    public Map getTrimmedChangeDetailsForProject(Long changeId) throws Exception
    {
        return getTrimmedChangeDetails(changeId);
    }

    // The stored change stage by stage, for copying it.
    public ChangeForm getChangeForm(Long changeId, Long userId) throws Exception
    {
        // Unlike getTrimmedChangeDetails, an unknown change throws here, because a copy cannot be
        // built without its row.
        ChangeForm changeForm = new ChangeForm();
        DataObject changeDO = getChangeDetailsTableDO(changeId);
        if (changeDO.isEmpty()) {
            throw new Exception("No change " + changeId);
        }
        Row row = changeDO.getFirstRow("ChangeDetails");
        SubmissionForm submission = changeForm.getSubmissionForm();
        // Each cast expects the column to hold a Long, or a String for TITLE; a null column is
        // passed on as null.
        submission.setTemplateId((Long) row.get("TEMPLATEID"));
        submission.setWorkflowId((Long) row.get("WFID"));
        submission.setTitle((String) row.get("TITLE"));
        submission.setChangeTypeId((Long) row.get("CHANGETYPEID"));
        submission.setRiskId((Long) row.get("RISKID"));
        submission.setPriorityId((Long) row.get("PRIORITYID"));
        submission.setImpactId((Long) row.get("IMPACTID"));
        submission.setUrgencyId((Long) row.get("URGENCYID"));
        submission.setSiteId((Long) row.get("SITEID"));
        submission.setGroupId((Long) row.get("GROUPID"));
        submission.setRfcId((Long) row.get("REASONFORCHANGEID"));
        submission.setCategoryID((Long) row.get("CATEGORYID"));
        submission.setSubCategoryId((Long) row.get("SUBCATEGORYID"));
        submission.setItemId((Long) row.get("ITEMID"));
        DataObject descDO = getOfChange("ChangeToDescription", changeId);
        if (!descDO.isEmpty()) {
            submission.setFullDescription((String) descDO.getFirstValue("ChangeToDescription", "FULL_DESCRIPTION"));
        }
        // The change's additional fields, by column name.
        HashMap additionalFields = new HashMap();
        DataObject fieldsDO = getOfChange("Change_Fields", changeId);
        if (!fieldsDO.isEmpty()) {
            Row fieldsRow = fieldsDO.getFirstRow("Change_Fields");
            // Only columns whose names start with "UDF_" are copied, so CHANGEID and any other
            // non-additional column of Change_Fields stays out of the copy.
            for (String column : fieldsRow.getColumns()) {
                if (column.startsWith("UDF_")) {
                    additionalFields.put(column, fieldsRow.get(column));
                }
            }
        }
        submission.setAdditional_fields(additionalFields);
        JSONObject rolesDetail = new JSONObject();
        // Role ids become JSON keys as text, for example 5 becomes "5", and each value is that
        // role's list of user ids.
        for (Map.Entry<Long, ArrayList> role : getGivenChangeRoles(changeId).entrySet()) {
            rolesDetail.put(String.valueOf(role.getKey()), role.getValue());
        }
        submission.setChangeRolesDetail(rolesDetail);
        ArrayList services = new ArrayList();
        ArrayList assets = new ArrayList();
        // The two fresh lists are filled in place by getServicesAssetsList.
        getServicesAssetsList(changeId, services, assets);
        submission.setServiceId(services);
        submission.setAssetId(assets);
        // A null user makes getDownTimeDetails keep the times as Long values (0 when unset) rather
        // than formatted text, which suits a copy.
        changeForm.getPlanningForm().setDowntimeDetails(getDownTimeDetails(changeId, null));
        return changeForm;
    }

    // ---- roles

    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception
    {
        // Returns every ChangeRoleUserMapping row of the change, one per role and user pair.
        return getOfChange("ChangeRoleUserMapping", changeId);
    }

    // Role id to the users holding it on the change.
    public HashMap<Long, ArrayList> getGivenChangeRoles(Long changeId) throws Exception
    {
        // A LinkedHashMap keeps roles in the order they first appear: rows (r1,u1), (r2,u5),
        // (r1,u2) give {r1:[u1,u2], r2:[u5]}. A user listed twice for a role appears twice in its
        // list.
        HashMap<Long, ArrayList> roles = new LinkedHashMap<Long, ArrayList>();
        Iterator rows = getChangeRoleUserMappingDO(changeId).getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long roleId = (Long) row.get("ROLEID");
            if (!roles.containsKey(roleId)) {
                roles.put(roleId, new ArrayList());
            }
            roles.get(roleId).add(row.get("USERID"));
        }
        return roles;
    }

    // The roles the user holds on the change.
    public ArrayList getChangeRoleIDsOfUser(String userId, String changeId) throws Exception
    {
        // Both ids arrive as text and are parsed with Long.valueOf, so null or non-numeric input
        // throws NumberFormatException.
        ArrayList roleIds = new ArrayList();
        Iterator rows = get("ChangeRoleUserMapping", eq("ChangeRoleUserMapping", "CHANGEID", Long.valueOf(changeId)).and(eq("ChangeRoleUserMapping", "USERID", Long.valueOf(userId)))).getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            roleIds.add(((Row) rows.next()).get("ROLEID"));
        }
        return roleIds;
    }

    // Users holding any of the roles (internal names) on the change.
    public HashSet<Long> getFilteredRoleIDs(Long changeId, ArrayList<String> roles) throws Exception
    {
        // Despite the method name, the set holds user ids. It runs one query per role name, and
        // the set keeps a user who holds several of the roles only once.
        HashSet<Long> userIds = new HashSet<Long>();
        for (String role : roles) {
            Long roleId = ChangeAdminUtil.getInstance().getRoleID(role);
            Iterator rows = get("ChangeRoleUserMapping", eq("ChangeRoleUserMapping", "CHANGEID", changeId).and(eq("ChangeRoleUserMapping", "ROLEID", roleId))).getRows("ChangeRoleUserMapping");
            while (rows.hasNext()) {
                userIds.add((Long) ((Row) rows.next()).get("USERID"));
            }
        }
        return userIds;
    }

    // Gives the change the role holders (role id to user ids).
    public void copyChangeRoles(HashMap roleIdVsUsers, Long changeId) throws Exception
    {
        // Rows are only added; existing holders of the roles on the change are not removed first,
        // so calling this twice with the same map asks to store the same pairs twice.
        DataObject rolesDO = DataAccessUtil.getInstance().constructDataObject();
        for (Object roleId : roleIdVsUsers.keySet()) {
            Object users = roleIdVsUsers.get(roleId);
            // The user ids may come as an array or as a List; a null entry is skipped.
            List userList = users instanceof Object[] ? Arrays.asList((Object[]) users) : (List) users;
            if (userList == null) {
                continue;
            }
            for (Object userId : userList) {
                Row row = new Row("ChangeRoleUserMapping");
                row.set("CHANGEID", changeId);
                // toLong accepts role and user ids given as Long, text or String[], for example
                // "5" or {"5"}.
                row.set("ROLEID", toLong(roleId));
                row.set("USERID", toLong(userId));
                rolesDO.addRow(row);
            }
        }
        // An empty map or one with only empty lists leads to no add call.
        if (!rolesDO.isEmpty()) {
            DataAccessUtil.getInstance().add(rolesDO);
        }
    }

    // Whether a role may be given to any user (requesters too).
    public Boolean isRoleAllUsers(Long roleId) throws Exception
    {
        // Only a role type of "Both", in any letter case, gives true; any other type, or a role
        // with no type, gives false.
        return "Both".equalsIgnoreCase(ChangeAdminUtil.getInstance().getChangeRoleVsType().get(roleId));
    }

    public Map getActiveChange_RolesMap(Long roleId) throws Exception
    {
        // The given role, if any, is passed to ChangeAdminUtil as a key with a null value; the map
        // is handed on as is.
        HashMap include = new HashMap();
        if (roleId != null) {
            include.put(roleId, null);
        }
        return ChangeAdminUtil.getInstance().getAllChangeRoles(true, include);
    }

    /**
     * Delegates straight to ChangeAdminUtil with the same id.
     */
    public Map getActiveChangeTypeDefinition(Long changeTypeId) throws Exception
    {
        return ChangeAdminUtil.getInstance().getActiveChangeTypeDefinition(changeTypeId);
    }

    /**
     * Delegates straight to ChangeAdminUtil with the same id.
     */
    public Map getActiveReasonForChangeDetails(Long reasonId) throws Exception
    {
        return ChangeAdminUtil.getInstance().getActiveReasonForChangeDetails(reasonId);
    }

    // Risks that are not deleted, plus the given one.
    public Map getActiveRiskDetails(Long riskId) throws Exception
    {
        // The OR with the given risk keeps a risk that has since been deleted in the map, so a
        // change that still refers to it can display it.
        Criteria criteria = new Criteria(Column.getColumn("RiskDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        if (riskId != null) {
            criteria = criteria.or(eq("RiskDefinition", "RISKID", riskId));
        }
        // Risk id to name, in the order the rows are returned.
        LinkedHashMap risks = new LinkedHashMap();
        Iterator rows = get("RiskDefinition", criteria).getRows("RiskDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            risks.put(row.get("RISKID"), row.get("NAME"));
        }
        return risks;
    }

    /**
     * Delegates straight to ChangeAdminUtil.
     */
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception
    {
        return ChangeAdminUtil.getInstance().getAllStageDefinition();
    }

    /**
     * Delegates straight to ChangeAdminUtil.
     */
    public ReadOnlyMap getAllStageIDWithName() throws Exception
    {
        return ChangeAdminUtil.getInstance().getAllStageIDWithName();
    }

    // Stage id to {"Approved": id, "Rejected": id}.
    public HashMap getApprovedRejectedId() throws Exception
    {
        HashMap stageVsStatus = new HashMap();
        for (Long stageId : ChangeAdminUtil.getInstance().getAllStageIDWithName().keySet()) {
            // Each stage's map is copied into a new HashMap, so changing the result does not touch
            // the map ChangeAdminUtil returned.
            stageVsStatus.put(stageId, new HashMap(ChangeAdminUtil.getInstance().getProminentStatusListForStage(stageId)));
        }
        return stageVsStatus;
    }

    // Display names of the change manager, owner and requester roles (internal name to name).
    public Map getCMCOCRDisplayNames() throws Exception
    {
        Map names = new HashMap();
        // The keys of the result are these three internal names.
        for (String role : new String[]{"ChangeManager", "ChangeOwner", "ChangeRequester"}) {
            names.put(role, ChangeAdminUtil.getInstance().getRoleDisplayName(role));
        }
        return names;
    }

    // The change with its manager, owner and originator rows.
    public DataObject getCmCoCrDO(Long changeId) throws Exception
    {
        // Each of the three role tables is joined left on CHANGEID, so the change is returned even
        // when a role has no holder.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        for (String table : new String[]{"ChangeManager", "ChangeOwner", "ChangeOriginator"}) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
            sq.addJoin(new Join("ChangeDetails", table, new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
        }
        sq.setCriteria(eq("ChangeDetails", "CHANGEID", changeId));
        return DataAccessUtil.getInstance().get(sq);
    }

    // Sets the change manager, originator (requester) and owner (technician) of the change.
    public void saveCmCoCrValues(Long changeId, Long changeManagerId, Long changeRequesterId, Long technicianId) throws Exception
    {
        // Each entry pairs a role table with the user to store in it; a null user clears that role
        // without adding a new holder.
        Object[][] roles = {{"ChangeManager", changeManagerId}, {"ChangeOriginator", changeRequesterId}, {"ChangeOwner", technicianId}};
        DataObject rolesDO = DataAccessUtil.getInstance().constructDataObject();
        for (Object[] role : roles) {
            // The old holders are deleted before any new row is built, so after this call each of
            // the three tables holds at most the one user given here for the change.
            DataAccessUtil.getInstance().delete(eq((String) role[0], "CHANGEID", changeId));
            if (role[1] != null) {
                Row row = new Row((String) role[0]);
                row.set("CHANGEID", changeId);
                row.set("USERID", role[1]);
                rolesDO.addRow(row);
            }
        }
        // All new holders are added in one call; when all three ids are null, nothing is added.
        if (!rolesDO.isEmpty()) {
            DataAccessUtil.getInstance().add(rolesDO);
        }
        DataObject changeDO = getChangeDetailsTableDO(changeId);
        if (!changeDO.isEmpty()) {
            Row changeRow = changeDO.getFirstRow("ChangeDetails");
            // TECHNICIANID is kept equal to the owner given here, so a null technicianId also
            // clears it on the change.
            changeRow.set("TECHNICIANID", technicianId);
            changeDO.updateRow(changeRow);
            DataAccessUtil.getInstance().update(changeDO);
        }
    }

    // Members of the change's CAB role.
    public DataObject getChangeCABUsersDO(Long changeId, boolean withUserDetails) throws Exception
    {
        // The CAB role is found by its internal name "CAB".
        Long cabRoleId = ChangeAdminUtil.getInstance().getRoleID("CAB");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
        sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
        // The inner join drops mapping rows whose user has no SDUser row, so asking for user
        // details can return fewer rows.
        if (withUserDetails) {
            sq.addSelectColumn(Column.getColumn("SDUser", "*"));
            sq.addJoin(new Join("ChangeRoleUserMapping", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        }
        sq.setCriteria(eq("ChangeRoleUserMapping", "CHANGEID", changeId).and(eq("ChangeRoleUserMapping", "ROLEID", cabRoleId)));
        return DataAccessUtil.getInstance().get(sq);
    }

    // Technicians notified of the notification type (Change_NotifyUsers rows).
    public ArrayList getUsersToBeNotified(String notificationType) throws Exception
    {
        ArrayList users = new ArrayList();
        // The notification type is matched exactly; the result holds the user ids in the order the
        // rows are returned.
        Iterator rows = get("Change_NotifyUsers", eq("Change_NotifyUsers", "NOTIFICATIONTYPE", notificationType)).getRows("Change_NotifyUsers");
        while (rows.hasNext()) {
            users.add(((Row) rows.next()).get("USERID"));
        }
        return users;
    }

    // ---- approvals

    private SelectQuery getChangeApprovalsQuery(Long changeId) throws Exception
    {
        // Only ApprovalDetails columns are selected; the Change_ApprovalLevel join serves to tie
        // approvals to the change.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), Column.getColumn("ApprovalDetails", "approval_level_id"), QueryConstants.EQUAL), Join.INNER_JOIN));
        // Callers narrow this query by AND-ing more conditions onto sq.getCriteria(), so the
        // change and not-deleted conditions always apply.
        sq.setCriteria(eq("Change_ApprovalLevel", "EntityID", changeId).and(eq("ApprovalDetails", "ISDELETED", Boolean.FALSE)));
        return sq;
    }

    // The change's approvals that the user is the approver of.
    public DataObject checkUserAsChangeApprover(String userId, String changeId) throws Exception
    {
        // Both ids arrive as text and are parsed with Long.valueOf, so null or non-numeric input
        // throws NumberFormatException.
        SelectQuery sq = getChangeApprovalsQuery(Long.valueOf(changeId));
        sq.setCriteria(sq.getCriteria().and(eq("ApprovalDetails", "APPROVERID", Long.valueOf(userId))));
        return DataAccessUtil.getInstance().get(sq);
    }

    // The change's approvals of approvers for whom the user is the backup while they are away.
    public DataObject getChangeApprovalsDOForBackupApprover(Long userId, Long changeId) throws Exception
    {
        ArrayList approvers = new ArrayList();
        long now = System.currentTimeMillis();
        // Each unavailability entry in which the user is the backup names one away technician.
        Iterator rows = get("TechUnavailability", eq("TechUnavailability", "BACKUPTECHNICIANID", userId)).getRows("TechUnavailability");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long from = (Long) row.get("FROMTIME");
            Long to = (Long) row.get("TOTIME");
            // Both bounds are inclusive and a null bound is open-ended: with FROMTIME 100 and
            // TOTIME 200, a current time of 150 or 200 counts the technician, and 201 does not.
            if ((from == null || from <= now) && (to == null || now <= to)) {
                approvers.add(row.get("TECHNICIANID"));
            }
        }
        SelectQuery sq = getChangeApprovalsQuery(changeId);
        // An empty list is replaced by a single -1, so the IN criterion always has a value to
        // compare with.
        sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approvers.isEmpty() ? new Long[]{-1L} : approvers.toArray(), QueryConstants.IN)));
        return DataAccessUtil.getInstance().get(sq);
    }

    // ---- down times

    public DataObject getDownTimeDO(Long changeId) throws Exception
    {
        // Returns the change's down-time rows as they are stored, without the defaults
        // getDownTimeAsHash adds.
        return getOfChange("Change_DownTimeDetails", changeId);
    }

    // {desc, start, end} of a down time, the times as Long and 0 when not set.
    private Hashtable getDownTimeAsHash(Row row)
    {
        // Description and times get defaults because Hashtable rejects null values; an unset start
        // or end shows as 0.
        Hashtable details = new Hashtable();
        details.put("DTID", row.get("DTID"));
        details.put("desc", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
        details.put("start", row.get("STARTTIME") == null ? Long.valueOf(0) : row.get("STARTTIME"));
        details.put("end", row.get("ENDTIME") == null ? Long.valueOf(0) : row.get("ENDTIME"));
        return details;
    }

    // Down time id to its details {desc, start, end}; the times as text in the user's format when a
    // user is given, else as Long (0 when not set).
    public LinkedHashMap getDownTimeDetails(Long changeId, Long userId) throws Exception
    {
        // Keyed by DTID in row order; each value is a fresh map with only desc, start and end.
        LinkedHashMap downTimes = new LinkedHashMap();
        Iterator rows = get("Change_DownTimeDetails", eq("Change_DownTimeDetails", "CHANGEID", changeId)).getRows("Change_DownTimeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Hashtable details = getDownTimeAsHash(row);
            LinkedHashMap downTime = new LinkedHashMap();
            downTime.put("desc", details.get("desc"));
            // With a user, the Long time, including a default of 0, is formatted for that user by
            // ChangeManagementUtil.
            downTime.put("start", userId == null ? details.get("start") : ChangeManagementUtil.getInstance().getTimeAsString(userId, (Long) details.get("start")));
            downTime.put("end", userId == null ? details.get("end") : ChangeManagementUtil.getInstance().getTimeAsString(userId, (Long) details.get("end")));
            downTimes.put(row.get("DTID"), downTime);
        }
        return downTimes;
    }

    /**
     * Returns an empty Hashtable when the change has no down time with that id; both ids are
     * parsed as Long and throw NumberFormatException on bad text.
     */
    public Hashtable getSingleDownTimeInfo(String changeId, String dtId) throws Exception
    {
        Row row = get("Change_DownTimeDetails", eq("Change_DownTimeDetails", "CHANGEID", Long.valueOf(changeId)).and(eq("Change_DownTimeDetails", "DTID", Long.valueOf(dtId)))).getFirstRow("Change_DownTimeDetails");
        return row == null ? new Hashtable() : getDownTimeAsHash(row);
    }

    /**
     * Same as the three-argument form with no operation.
     */
    public JSONObject saveDownTime(LinkedHashMap downTimes, String changeId) throws Exception
    {
        return saveDownTime(downTimes, changeId, null);
    }

    /**
     * Adds the down times (each {desc, start, end}) to the change; the result has
     * "status" and the new ids under "dtids".
     */
    public JSONObject saveDownTime(LinkedHashMap downTimes, String changeId, String operation) throws Exception
    {
        // The rows are only collected in this loop and added after it, so a rejected entry means
        // none of the batch is stored.
        DataObject dtDO = DataAccessUtil.getInstance().constructDataObject();
        for (Object value : downTimes.values()) {
            Map details = (Map) value;
            Long start = toLong(details.get("start"));
            Long end = toLong(details.get("end"));
            // An end before its start rejects the whole batch: start 2000 with end 1000 returns
            // the failed result. Equal times pass, and a missing start or end skips the check.
            if (start != null && end != null && end < start) {
                return new JSONObject().put("status", "failed").put("message", "sdp.cm.downtime.endbeforestart");
            }
            Row row = new Row("Change_DownTimeDetails");
            row.set("CHANGEID", Long.valueOf(changeId));
            row.set("DESCRIPTION", details.get("desc"));
            row.set("STARTTIME", start);
            row.set("ENDTIME", end);
            dtDO.addRow(row);
        }
        // An empty map still gives "success", with no "dtids" key at all.
        JSONObject result = new JSONObject().put("status", "success");
        if (!dtDO.isEmpty()) {
            dtDO = DataAccessUtil.getInstance().add(dtDO);
            Iterator rows = dtDO.getRows("Change_DownTimeDetails");
            while (rows.hasNext()) {
                // JSONObject.append makes "dtids" an array even when only one down time is added,
                // holding the ids read from the DataObject that add returned.
                result.append("dtids", ((Row) rows.next()).get("DTID"));
            }
        }
        return result;
    }

    public void updateSingleDownTimeInfo(String changeId, String dtId, String description, String start, String end) throws Exception
    {
        // Matching both CHANGEID and DTID keeps a down time from being edited through a change it
        // does not belong to.
        DataObject dtDO = get("Change_DownTimeDetails", eq("Change_DownTimeDetails", "CHANGEID", Long.valueOf(changeId)).and(eq("Change_DownTimeDetails", "DTID", Long.valueOf(dtId))));
        if (dtDO.isEmpty()) {
            throw new Exception("No down time " + dtId + " for change " + changeId);
        }
        Row row = dtDO.getFirstRow("Change_DownTimeDetails");
        row.set("DESCRIPTION", description);
        // Blank or "null" text clears the time, since toLong gives null.
        row.set("STARTTIME", toLong(start));
        row.set("ENDTIME", toLong(end));
        dtDO.updateRow(row);
        DataAccessUtil.getInstance().update(dtDO);
    }

    public void deleteDownTime(String changeId, String dtId) throws Exception
    {
        // Deletes only a down time with this id that belongs to this change; no match deletes
        // nothing and throws nothing.
        DataAccessUtil.getInstance().delete(eq("Change_DownTimeDetails", "CHANGEID", Long.valueOf(changeId)).and(eq("Change_DownTimeDetails", "DTID", Long.valueOf(dtId))));
    }

    // ---- stage and status

    // Status comments of the change, of one stage or all, newest first when asked.
    public DataObject getStatusCommentsDO(boolean newestFirst, Long changeId, Long stageId) throws Exception
    {
        // Without a stage, comments from every stage of the change are returned.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        sq.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        Criteria criteria = eq("ChangeStatusComments", "CHANGEID", changeId);
        if (stageId != null) {
            criteria = criteria.and(eq("ChangeStatusComments", "WFSTAGEID", stageId));
        }
        sq.setCriteria(criteria);
        // The second argument is the ascending flag, so newestFirst=true sorts COMMENTEDON
        // descending.
        sq.addSortColumn(new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), !newestFirst));
        return DataAccessUtil.getInstance().get(sq);
    }

    public void updateStatusComments(String changeId, String stageId, String statusId, String userId, String comments) throws Exception
    {
        // Null or blank comments add nothing, so callers can call this after each status change
        // whether or not a comment was typed.
        if (comments == null || "".equals(comments.trim())) {
            return;
        }
        Row row = new Row("ChangeStatusComments");
        row.set("CHANGEID", Long.valueOf(changeId));
        // The ids pass through toLong, so blank ones are stored as null, while the change id must
        // be a number.
        row.set("WFSTAGEID", toLong(stageId));
        row.set("WFSTATUSID", toLong(statusId));
        row.set("COMMENTEDBY", toLong(userId));
        row.set("COMMENTS", comments);
        row.set("COMMENTEDON", System.currentTimeMillis());
        DataObject commentDO = DataAccessUtil.getInstance().constructDataObject();
        commentDO.addRow(row);
        DataAccessUtil.getInstance().add(commentDO);
    }

    // Moves the change to the stage and status; moving it to the Close stage stamps its completion.
    public void updateStageStatusDetails(String changeId, String authKey, String statusId, String stageId, Long userId) throws Exception
    {
        // Throws when the change does not exist, before anything is written.
        DataObject changeDO = getChangeDetailsTableDO(Long.valueOf(changeId));
        if (changeDO.isEmpty()) {
            throw new Exception("No change " + changeId);
        }
        Row row = changeDO.getFirstRow("ChangeDetails");
        row.set("WFSTAGEID", toLong(stageId));
        row.set("WFSTATUSID", toLong(statusId));
        row.set("LASTUPDATEDTIME", System.currentTimeMillis());
        // COMPLETEDTIME is set only on the first move into Close: a change moved to Close at time
        // 5000 keeps 5000 even if it is moved to Close again later.
        if (ChangeAdminUtil.getInstance().getStageId("Close").equals(toLong(stageId)) && row.get("COMPLETEDTIME") == null) {
            row.set("COMPLETEDTIME", row.get("LASTUPDATEDTIME"));
        }
        changeDO.updateRow(row);
        DataAccessUtil.getInstance().update(changeDO);
    }

    /**
     * A history row, with one ChangeHistoryDiff row per diff, is added in one call; each diff is
     * {column, previous value, current value}.
     */
    private Long addHistory(Long changeId, Long userId, String operation, String[][] diffs) throws Exception
    {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", changeId);
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONOWNERID", userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(historyRow);
        for (String[] diff : diffs) {
            Row diffRow = new Row("ChangeHistoryDiff");
            // The diff rows take their HISTORYID from the unsaved history row, which ties them to
            // it within the same add.
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            diffRow.set("COLUMNNAME", diff[0]);
            diffRow.set("PREV_VALUE", diff[1]);
            diffRow.set("CURRENT_VALUE", diff[2]);
            historyDO.addRow(diffRow);
        }
        historyDO = DataAccessUtil.getInstance().add(historyDO);
        // The id is read from the DataObject that add returned, not from the row built above.
        return (Long) historyDO.getFirstValue("ChangeHistory", "HISTORYID");
    }

    /**
     * Keeps null as null instead of the text "null", so an unset previous stage or status stays
     * empty in the history.
     */
    private static String text(Object value)
    {
        return value == null ? null : value.toString();
    }

    /**
     * A history entry is always added, even when neither stage nor status changed; it then has no
     * diff rows. A null operation is recorded as "UPDATE".
     */
    public void updateChangeStageStatusHistory(Long changeId, Long userId, Long prevStageId, Long curStageId, Long prevStatusId, Long curStatusId, String operation) throws Exception
    {
        ArrayList<String[]> diffs = new ArrayList<String[]>();
        // A diff is recorded only for a new, different value: stage 1 to 2 with the status
        // unchanged gives one WFSTAGEID diff, {"WFSTAGEID","1","2"}.
        if (curStageId != null && !curStageId.equals(prevStageId)) {
            diffs.add(new String[]{"WFSTAGEID", text(prevStageId), text(curStageId)});
        }
        if (curStatusId != null && !curStatusId.equals(prevStatusId)) {
            diffs.add(new String[]{"WFSTATUSID", text(prevStatusId), text(curStatusId)});
        }
        addHistory(changeId, userId, operation == null ? "UPDATE" : operation, diffs.toArray(new String[0][]));
    }

    // Records the mandatory fields the change was saved without.
    public void updateHistoryMandatoryFields(Set fields, Long changeId) throws Exception
    {
        // Each skipped field becomes a diff carrying only its name, with no previous or current
        // value.
        ArrayList<String[]> diffs = new ArrayList<String[]>();
        for (Object field : fields) {
            diffs.add(new String[]{String.valueOf(field), null, null});
        }
        addHistory(changeId, null, "MANDATORY_SKIPPED", diffs.toArray(new String[0][]));
    }

    // Records that the tasks of the copied change were copied.
    public void updateTaskHistory(Long changeId) throws Exception
    {
        // A history entry with no diffs; the operation name alone records the copy.
        addHistory(changeId, null, "TASKS_COPIED", new String[0][]);
    }

    /**
     * Left join, so entries without diff rows are included; an entry with several diffs comes back
     * once per diff row, sorted oldest first.
     */
    public DataObject getChangeHistoryDO(Long changeId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeHistory"));
        sq.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
        sq.addSelectColumn(Column.getColumn("ChangeHistoryDiff", "*"));
        sq.addJoin(new Join("ChangeHistory", "ChangeHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("ChangeHistory", "CHANGEID", changeId));
        sq.addSortColumn(new SortColumn(Column.getColumn("ChangeHistory", "OPERATIONTIME"), true));
        return DataAccessUtil.getInstance().get(sq);
    }

    // ---- keys for users without a login

    public void updateNonLoginKeyDetails(Long changeId, Long userId, String key) throws Exception
    {
        // Delete then add, so each change and user pair keeps only the key given most recently.
        DataAccessUtil.getInstance().delete(eq("ChangeNonLoginKeys", "CHANGEID", changeId).and(eq("ChangeNonLoginKeys", "USERID", userId)));
        Row row = new Row("ChangeNonLoginKeys");
        row.set("CHANGEID", changeId);
        row.set("USERID", userId);
        row.set("KEY", key);
        DataObject keyDO = DataAccessUtil.getInstance().constructDataObject();
        keyDO.addRow(row);
        DataAccessUtil.getInstance().add(keyDO);
    }

    public void deleteNonLoginKeys(Long changeId, ArrayList userIds) throws Exception
    {
        // Returning early avoids a delete with an empty IN list.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        DataAccessUtil.getInstance().delete(eq("ChangeNonLoginKeys", "CHANGEID", changeId).and(new Criteria(Column.getColumn("ChangeNonLoginKeys", "USERID"), userIds.toArray(), QueryConstants.IN)));
    }

    // ---- linked records

    public DataObject getChangeAttachmentDetails(Long changeId) throws Exception
    {
        // Returns every attachment row stored for the change.
        return getOfChange("ChangeAttachmentDetails", changeId);
    }

    // The change an attachment belongs to: {"CHANGEID", "WFSTAGEID"}.
    public HashMap getChangeInfoForAttachment(String attachmentId) throws Exception
    {
        // An unknown attachment gives an empty map; text that is not a number throws
        // NumberFormatException.
        HashMap info = new HashMap();
        DataObject attachDO = get("ChangeAttachmentDetails", eq("ChangeAttachmentDetails", "ATTACHMENTID", Long.valueOf(attachmentId)));
        if (!attachDO.isEmpty()) {
            Row row = attachDO.getFirstRow("ChangeAttachmentDetails");
            info.put("CHANGEID", row.get("CHANGEID"));
            info.put("WFSTAGEID", row.get("WFSTAGEID"));
        }
        return info;
    }

    // Requests that started the change and requests it caused.
    public DataObject getAllIncidentsOfChangeAsDO(Long changeId) throws Exception
    {
        // The rows of IncidentCausedByChange are added into the DataObject of
        // IncidentToChangeMapping, so callers read both tables from one DataObject, each under its
        // own table name.
        DataObject incidentsDO = getOfChange("IncidentToChangeMapping", changeId);
        DataObject causedDO = getOfChange("IncidentCausedByChange", changeId);
        Iterator rows = causedDO.getRows("IncidentCausedByChange");
        while (rows.hasNext()) {
            incidentsDO.addRow((Row) rows.next());
        }
        return incidentsDO;
    }

    /**
     * CI ids in row order.
     */
    public ArrayList getAssetsForChange(Long changeId) throws Exception
    {
        ArrayList assets = new ArrayList();
        Iterator rows = getOfChange("ChangeToCI", changeId).getRows("ChangeToCI");
        while (rows.hasNext()) {
            assets.add(((Row) rows.next()).get("CIID"));
        }
        return assets;
    }

    /**
     * Service ids in row order.
     */
    public ArrayList getServicesForChange(Long changeId) throws Exception
    {
        ArrayList services = new ArrayList();
        Iterator rows = getOfChange("ChangeToService", changeId).getRows("ChangeToService");
        while (rows.hasNext()) {
            services.add(((Row) rows.next()).get("SERVICEID"));
        }
        return services;
    }

    /**
     * Appends to the caller's lists without clearing them, so lists that already hold values keep
     * them.
     */
    public void getServicesAssetsList(Long changeId, ArrayList services, ArrayList assets) throws Exception
    {
        services.addAll(getServicesForChange(changeId));
        assets.addAll(getAssetsForChange(changeId));
    }

    // Cancels the open tasks of the change.
    public void cancelTasksAssociatedToChange(Long changeId) throws Exception
    {
        // The cancelled status is looked up by its internal name "Canceled".
        Object cancelledId = DBUtilities.getInstance().getResultObject("StatusDefinition", eq("StatusDefinition", "INTERNALNAME", "Canceled"), "STATUSID");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        sq.addJoin(new Join("ChangeToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
        // Only tasks whose status is marked pending are cancelled; finished tasks keep their
        // status and end time.
        sq.setCriteria(eq("ChangeToTaskDetails", "CHANGEID", changeId).and(eq("StatusDefinition", "ISPENDING", Boolean.TRUE)));
        DataObject tasksDO = DataAccessUtil.getInstance().get(sq);
        Iterator rows = tasksDO.getRows("TaskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("STATUSID", cancelledId);
            // The end time is taken per row, so tasks cancelled in one call can differ by a few
            // milliseconds.
            row.set("ACTUALENDTIME", System.currentTimeMillis());
            tasksDO.updateRow(row);
        }
        // Called even when no task matched.
        DataAccessUtil.getInstance().update(tasksDO);
    }

    // Clears the template of the change (it no longer follows it); true when one was set.
    public boolean disableTempField(DataObject changeDO) throws Exception
    {
        // Works on the DataObject the caller passes and writes it back, so the caller's rows also
        // show the cleared template afterwards.
        Row row = changeDO.getFirstRow("ChangeDetails");
        if (row == null || row.get("TEMPLATEID") == null) {
            return false;
        }
        row.set("TEMPLATEID", null);
        changeDO.updateRow(row);
        DataAccessUtil.getInstance().update(changeDO);
        return true;
    }

    /**
     * The query passes no criteria to the ChangeTemplate read.
     */
    public DataObject getChTpltDO() throws Exception
    {
        return get("ChangeTemplate", null);
    }

    // ---- user scoping and counts

    // Changes the user holds a role on, or owns, or raised.
    public HashSet getChangeIdsSetAssociatedWithUser(Long userId) throws Exception
    {
        // A set, so a change reached through several roles, or both a role and ownership, is
        // listed once.
        HashSet changeIds = new HashSet();
        Iterator rows = get("ChangeRoleUserMapping", eq("ChangeRoleUserMapping", "USERID", userId)).getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            changeIds.add(((Row) rows.next()).get("CHANGEID"));
        }
        // Ownership (TECHNICIANID) and raising the change (INITIATORID) are checked together in
        // one query.
        Iterator changes = get("ChangeDetails", eq("ChangeDetails", "TECHNICIANID", userId).or(eq("ChangeDetails", "INITIATORID", userId))).getRows("ChangeDetails");
        while (changes.hasNext()) {
            changeIds.add(((Row) changes.next()).get("CHANGEID"));
        }
        return changeIds;
    }

    /**
     * Uses the current user, no role filter, and keeps trashed changes.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(null, identifier, null, Boolean.FALSE);
    }

    /**
     * Keeps trashed changes; see the four-argument form.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(Long userId, String identifier, Long roleId) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(userId, identifier, roleId, Boolean.FALSE);
    }

    /**
     * Changes of the user (the current user when none is given), on ChangeDetails under the alias
     * given as identifier: with a role, only those where the user holds it; excludeTrashed leaves
     * out changes in the trash.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(Long userId, String identifier, Long roleId, Boolean excludeTrashed) throws Exception
    {
        // Without a role, the user's changes are every change they hold a role on, own or raised.
        Long user = userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId;
        Object[] changeIds;
        if (roleId != null) {
            ArrayList ids = new ArrayList();
            Iterator rows = get("ChangeRoleUserMapping", eq("ChangeRoleUserMapping", "USERID", user).and(eq("ChangeRoleUserMapping", "ROLEID", roleId))).getRows("ChangeRoleUserMapping");
            while (rows.hasNext()) {
                ids.add(((Row) rows.next()).get("CHANGEID"));
            }
            changeIds = ids.toArray();
        } else {
            changeIds = getChangeIdsSetAssociatedWithUser(user).toArray();
        }
        // The alias must name ChangeDetails in the caller's query, or the criterion refers to a
        // table that is not there.
        String alias = identifier == null ? "ChangeDetails" : identifier;
        // An empty id list is replaced by a single -1, so the IN criterion always has a value to
        // compare with.
        Criteria criteria = new Criteria(Column.getColumn(alias, "CHANGEID"), changeIds.length == 0 ? new Long[]{-1L} : changeIds, QueryConstants.IN);
        // Only Boolean.TRUE excludes trashed changes; null behaves like FALSE.
        if (Boolean.TRUE.equals(excludeTrashed)) {
            criteria = criteria.and(eq(alias, "DELETEDTIME", null));
        }
        return criteria;
    }

    /**
     * A workflow without a Close stage makes every change count as open.
     */
    private boolean isClosed(Row changeRow) throws Exception
    {
        Long closeStage = ChangeAdminUtil.getInstance().getStageId("Close");
        return closeStage != null && closeStage.equals(changeRow.get("WFSTAGEID"));
    }

    // Open changes the user owns.
    public Long getMyOpenChangesCount(Long userId) throws Exception
    {
        // Trashed changes (DELETEDTIME set) are left out by the query; closed ones are counted out
        // row by row in Java.
        long count = 0;
        Iterator rows = get("ChangeDetails", eq("ChangeDetails", "TECHNICIANID", userId).and(eq("ChangeDetails", "DELETEDTIME", null))).getRows("ChangeDetails");
        while (rows.hasNext()) {
            if (!isClosed((Row) rows.next())) {
                count++;
            }
        }
        return count;
    }

    // Changes of the technician created in the period: {"total","open","closed"}.
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception
    {
        // Both bounds are inclusive; trashed changes are counted too.
        Criteria criteria = eq("ChangeDetails", "TECHNICIANID", techId);
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "CREATEDTIME"), startTime, QueryConstants.GREATER_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "CREATEDTIME"), endTime, QueryConstants.LESS_EQUAL));
        long total = 0;
        long closed = 0;
        Iterator rows = get("ChangeDetails", criteria).getRows("ChangeDetails");
        while (rows.hasNext()) {
            total++;
            if (isClosed((Row) rows.next())) {
                closed++;
            }
        }
        // open is derived from the other two: 5 changes with 2 closed give total 5, closed 2, open
        // 3.
        HashMap counts = new HashMap();
        counts.put("total", total);
        counts.put("closed", closed);
        counts.put("open", total - closed);
        return counts;
    }

    // Query counting the user's changes waiting for approval ("unapproved") or approved.
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userId, String identifier) throws Exception
    {
        // Counts change ids, excluding trashed ones, among the changes that
        // getCritieriaForChangeIdsAssociatedWithUser finds for the user.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        sq.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]{"WFSTATUSID"}, new String[]{"WFSTATUSID"}, Join.INNER_JOIN));
        Criteria criteria = getCritieriaForChangeIdsAssociatedWithUser(userId, identifier, null, Boolean.TRUE);
        // "unapproved" in any letter case counts statuses whose ACTIONSTATUS is not Approved; any
        // other value counts the Approved ones.
        if ("unapproved".equalsIgnoreCase(identifier)) {
            criteria = criteria.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONSTATUS"), "Approved", QueryConstants.NOT_EQUAL));
        } else {
            criteria = criteria.and(eq("Change_StatusDefinition", "ACTIONSTATUS", "Approved"));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * The inner join on Change_StatusDefinition drops changes whose status has no definition row.
     */
    private HashMap<Long, HashMap> getChangesForGV(Criteria criteria, Long siteId, boolean approved) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sq.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]{"WFSTATUSID"}, new String[]{"WFSTATUSID"}, Join.INNER_JOIN));
        Criteria approvedCrit = eq("Change_StatusDefinition", "ACTIONSTATUS", "Approved");
        // The unapproved set is the negation of the approved condition, so the two calls split the
        // changes between them.
        Criteria finalCrit = approved ? approvedCrit : approvedCrit.negate();
        if (criteria != null) {
            finalCrit = finalCrit.and(criteria);
        }
        if (siteId != null) {
            finalCrit = finalCrit.and(eq("ChangeDetails", "SITEID", siteId));
        }
        sq.setCriteria(finalCrit);
        // Change id to title, scheduled start and end, and change type, in query order.
        HashMap<Long, HashMap> changes = new LinkedHashMap<Long, HashMap>();
        Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("ChangeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap details = new HashMap();
            details.put("TITLE", row.get("TITLE"));
            details.put("SCHEDULEDSTARTTIME", row.get("SCHEDULEDSTARTTIME"));
            details.put("SCHEDULEDENDTIME", row.get("SCHEDULEDENDTIME"));
            details.put("CHANGETYPEID", row.get("CHANGETYPEID"));
            changes.put((Long) row.get("CHANGEID"), details);
        }
        return changes;
    }

    // Approved changes matching the criteria, for the calendar (change id to details).
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria criteria, Long siteId) throws Exception
    {
        // The calendar's approved set; see getChangesForGV.
        return getChangesForGV(criteria, siteId, true);
    }

    /**
     * The counterpart of getApprovedChangesForGV, for changes whose status is not Approved.
     */
    public HashMap getUnapprovedChangesforGV(Criteria criteria, Long siteId) throws Exception
    {
        return getChangesForGV(criteria, siteId, false);
    }

    // Changes counted by a ChangeDetails column (the chart's grouping), within the criteria.
    public CVTableModelImpl getCVModelForChart(String groupColumn, String type, Criteria criteria, String siteId, String widgetName) throws Exception
    {
        // The result holds one row per distinct value of the grouping column, with its number of
        // changes.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column group = Column.getColumn("ChangeDetails", groupColumn);
        sq.addSelectColumn(group);
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
        Criteria finalCrit = criteria;
        // A null, empty or "-1" site means all sites; any other value must be numeric, or
        // Long.valueOf throws NumberFormatException.
        if (siteId != null && !"".equals(siteId) && !"-1".equals(siteId)) {
            Criteria siteCrit = eq("ChangeDetails", "SITEID", Long.valueOf(siteId));
            finalCrit = finalCrit == null ? siteCrit : finalCrit.and(siteCrit);
        }
        // With no criteria and no site, every change is counted.
        if (finalCrit != null) {
            sq.setCriteria(finalCrit);
        }
        List<Column> groupBy = new ArrayList<Column>();
        groupBy.add(group);
        sq.setGroupByClause(new GroupByClause(groupBy));
        // The cast expects HdSelectQueryUtil to return a CVTableModelImpl.
        return (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sq);
    }

    /**
     * Groups the changes by CHANGETYPEID, using the same criteria and site rules as
     * getCVModelForChart.
     */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria criteria, String siteId) throws Exception
    {
        return getCVModelForChart("CHANGETYPEID", "ChangeType", criteria, siteId, null);
    }
}
