/*
 * Reads and writes the change management admin tables through one set of private query helpers:
 * get builds a select-all query with optional criteria and an ascending sort, and idVsName turns
 * the rows into an ordered id-to-translated-name map. Most public lookups wrap that map in a
 * ReadOnlyMap or a JSONObject, and several of them keep inactive or deleted entries out while
 * still showing the entity's current value. Writers build a DataObject, add rows, and hand it to
 * DataAccessUtil in one add or update call. Edits that replace a set of rows (CAB members,
 * colours, closure rules) delete the old rows first and then add the new ones.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change management settings: stages (Change_StageDefinition) and their statuses
 * (Change_StatusDefinition), change types, risks, reasons, closure codes, change roles and their
 * stage permissions, CABs, colour codes, closure rules and the workflow of each template.
 */
public class ChangeAdminUtil
{
    /**
     * Shared by all callers of the singleton; used where a JSON model is built for a page and a
     * failure should log rather than throw.
     */
    private static Logger logger = Logger.getLogger(ChangeAdminUtil.class.getName());
    /**
     * Created lazily by getInstance; the class holds no other state, so one instance serves every
     * caller.
     */
    private static ChangeAdminUtil instance = null;

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private ChangeAdminUtil()
    {
    }

    /**
     * Synchronized so that two threads arriving together cannot both see null and build two
     * instances.
     */
    public static synchronized ChangeAdminUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeAdminUtil();
        }
        return instance;
    }

    // ---- helpers

    private static DataObject get(String table, Criteria criteria, String sortColumn) throws Exception
    {
        // Every column of the table is selected, so the rows can be handed on whole to callers
        // such as getInfoForCommonList.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        // A null criteria reads the whole table, which the getAll* methods rely on.
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        // The sort is always ascending; callers that need a different order sort the returned map
        // themselves.
        if (sortColumn != null) {
            sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), true));
        }
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * The shared equality condition; a null value is passed on to Criteria as it is.
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Written as "not equal to TRUE" rather than "equal to FALSE", so the rows kept are those
     * whose ISDELETED is FALSE, together with whatever the database does with a null under that
     * comparison.
     */
    private static Criteria notDeleted(String table)
    {
        return new Criteria(Column.getColumn(table, "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
    }

    /**
     * Rows come back in the order of sortColumn and the LinkedHashMap keeps it, so for example
     * stages appear by STAGEINDEX even though the keys are ids.
     */
    private static LinkedHashMap<Long, String> idVsName(String table, String idColumn, String nameColumn, Criteria criteria, String sortColumn) throws Exception
    {
        LinkedHashMap<Long, String> map = new LinkedHashMap<Long, String>();
        Iterator rows = get(table, criteria, sortColumn).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object name = row.get(nameColumn);
            // Names are passed through the resource bundle, so a stored i18n key turns into the
            // user's language, while a null name stays null instead of becoming the text "null".
            map.put((Long) row.get(idColumn), name == null ? null : String.valueOf(SDResourceBundle.getI18nMsg(name.toString())));
        }
        return map;
    }

    // The active entries, plus the given one (so that an entity keeps showing its current value).
    private static ReadOnlyMap activeWith(String table, String idColumn, Long currentId) throws Exception
    {
        // Example: reason 7 is deleted but a change still points at it; passing 7 keeps it in the
        // list beside the live reasons, so the form can show the value the change already has.
        Criteria criteria = notDeleted(table);
        if (currentId != null) {
            criteria = criteria.or(eq(table, idColumn, currentId));
        }
        // Every table given here has a NAME column, and the map is sorted by that stored value
        // rather than by its translation.
        return new ReadOnlyMap(idVsName(table, idColumn, "NAME", criteria, "NAME"));
    }

    /**
     * A null id returns null without a query, so callers such as getStageName can fall back to
     * their default.
     */
    private static Object value(String table, String idColumn, Object id, String column) throws Exception
    {
        if (id == null) {
            return null;
        }
        return DBUtilities.getInstance().getResultObject(table, eq(table, idColumn, id), column);
    }

    /**
     * Thin wrapper over the global config store, used only by the migration flags below.
     */
    private String config(String parameter, String category) throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    // ---- stages and statuses

    public ReadOnlyMap getAllStageDefinition() throws Exception
    {
        // Includes inactive stages too; keys are WFSTAGEID and values are translated display names
        // in STAGEINDEX order.
        return new ReadOnlyMap(idVsName("Change_StageDefinition", "WFSTAGEID", "DISPLAYNAME", null, "STAGEINDEX"));
    }

    public ReadOnlyMap getActiveStageDefinition(Long stageId) throws Exception
    {
        // Only active stages, plus the stage the change is in now, so a change sitting in a stage
        // that has since been turned off still shows it.
        Criteria criteria = eq("Change_StageDefinition", "ISACTIVE", Boolean.TRUE);
        if (stageId != null) {
            criteria = criteria.or(eq("Change_StageDefinition", "WFSTAGEID", stageId));
        }
        return new ReadOnlyMap(idVsName("Change_StageDefinition", "WFSTAGEID", "DISPLAYNAME", criteria, "STAGEINDEX"));
    }

    // Stage id to internal name.
    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception
    {
        // NAME values also go through the resource bundle in idVsName, so they come back as text
        // that the bundle returns for them.
        return new ReadOnlyMap<Long, String>(idVsName("Change_StageDefinition", "WFSTAGEID", "NAME", null, "STAGEINDEX"));
    }

    public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageId) throws Exception
    {
        // Same rule as getActiveStageDefinition, but the values are internal names instead of
        // display names.
        Criteria criteria = eq("Change_StageDefinition", "ISACTIVE", Boolean.TRUE);
        if (stageId != null) {
            criteria = criteria.or(eq("Change_StageDefinition", "WFSTAGEID", stageId));
        }
        return new ReadOnlyMap<Long, String>(idVsName("Change_StageDefinition", "WFSTAGEID", "NAME", criteria, "STAGEINDEX"));
    }

    // Stage id to {"id","name","display_name"}.
    public TreeMap getStageDetails() throws Exception
    {
        // The rows are read in STAGEINDEX order, but the TreeMap then orders them by stage id, so
        // the map follows id order, not stage order.
        TreeMap stages = new TreeMap();
        Iterator rows = get("Change_StageDefinition", null, "STAGEINDEX").getRows("Change_StageDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject stage = new JSONObject().put("id", row.get("WFSTAGEID")).put("name", row.get("NAME")).put("display_name", row.get("DISPLAYNAME"));
            stages.put(row.get("WFSTAGEID"), stage);
        }
        return stages;
    }

    public Long getStageId(String stageName) throws Exception
    {
        // Returns null when no stage has that name, because the cast of a null result yields null.
        Object stageId = DBUtilities.getInstance().getResultObject("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, QueryConstants.EQUAL, false), "WFSTAGEID");
        return (Long) stageId;
    }

    public String getStageName(Long stageId, String defaultName) throws Exception
    {
        // Example: an unknown id 99 finds no row, so the caller's defaultName is returned instead
        // of null.
        Object name = value("Change_StageDefinition", "WFSTAGEID", stageId, "NAME");
        return name == null ? defaultName : name.toString();
    }

    public String getStageDisplayName(Long stageId) throws Exception
    {
        Object name = value("Change_StageDefinition", "WFSTAGEID", stageId, "DISPLAYNAME");
        // Unlike getStageName there is no fallback; a missing stage or a null id gives null.
        return name == null ? null : String.valueOf(SDResourceBundle.getI18nMsg(name.toString()));
    }

    // Status id to display name of all statuses.
    public ReadOnlyMap getAllStatusDefinition() throws Exception
    {
        // Deleted statuses included; sorted by status id across all stages.
        return new ReadOnlyMap(idVsName("Change_StatusDefinition", "WFSTATUSID", "STATUSDISPLAYNAME", null, "WFSTATUSID"));
    }

    // Status id to internal name.
    public ReadOnlyMap getAllStatusIdWithName() throws Exception
    {
        // Internal names of every status, keyed and ordered by status id.
        return new ReadOnlyMap(idVsName("Change_StatusDefinition", "WFSTATUSID", "NAME", null, "WFSTATUSID"));
    }

    public String getStatusDisplayName(Long statusId, boolean translate) throws Exception
    {
        Object name = value("Change_StatusDefinition", "WFSTATUSID", statusId, "STATUSDISPLAYNAME");
        if (name == null) {
            return null;
        }
        // With translate false the raw stored value is returned, which may be an i18n key rather
        // than readable text.
        return translate ? String.valueOf(SDResourceBundle.getI18nMsg(name.toString())) : name.toString();
    }

    // The status of the stage with that name.
    public Long getStatusId(Long stageId, String statusName) throws Exception
    {
        // The stage condition matters because different stages may hold statuses with the same
        // name.
        Criteria criteria = eq("Change_StatusDefinition", "WFSTAGEID", stageId).and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, QueryConstants.EQUAL, false));
        // Null when the stage has no status of that name.
        return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", criteria, "WFSTATUSID");
    }

    // The status of the stage that marks it approved (ACTIONSTATUS "Approved").
    public Long getApprovedStatusId(Long stageId) throws Exception
    {
        // The stage's approved status is the one whose ACTIONSTATUS column holds "Approved"; null
        // when the stage has none.
        return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTAGEID", stageId).and(eq("Change_StatusDefinition", "ACTIONSTATUS", "Approved")), "WFSTATUSID");
    }

    public Long getRejectedStatusId(Long stageId) throws Exception
    {
        // Mirrors getApprovedStatusId, using the ACTIONSTATUS value "Rejected".
        return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTAGEID", stageId).and(eq("Change_StatusDefinition", "ACTIONSTATUS", "Rejected")), "WFSTATUSID");
    }

    public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception
    {
        // Only statuses not deleted, ordered by id, with translated display names.
        return idVsName("Change_StatusDefinition", "WFSTATUSID", "STATUSDISPLAYNAME", eq("Change_StatusDefinition", "WFSTAGEID", stageId).and(notDeleted("Change_StatusDefinition")), "WFSTATUSID");
    }

    /**
     * The statuses offered for a stage: those not deleted (all of them with selectAll), plus the
     * change's current status.
     */
    public LinkedHashMap getStatusListForStage(Long stageId, Boolean selectAll, Long curStatusID, Long curStageID, String permission) throws Exception
    {
        // The stage condition is always applied; selectAll only decides whether the deleted filter
        // is added on top of it.
        Criteria criteria = eq("Change_StatusDefinition", "WFSTAGEID", stageId);
        if (!Boolean.TRUE.equals(selectAll)) {
            Criteria active = notDeleted("Change_StatusDefinition");
            if (curStatusID != null) {
                // Example: status 42 was deleted while a change still has it; passing 42 as
                // curStatusID keeps it offered, though only when 42 belongs to this stage, since
                // the stage condition is applied with AND.
                active = active.or(eq("Change_StatusDefinition", "WFSTATUSID", curStatusID));
            }
            criteria = criteria.and(active);
        }
        return idVsName("Change_StatusDefinition", "WFSTATUSID", "STATUSDISPLAYNAME", criteria, "WFSTATUSID");
    }

    // Deleted-status flag of each status of the stage.
    public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageId) throws Exception
    {
        // Every status of the stage is listed, deleted or not, so the caller can tell them apart;
        // a null ISDELETED counts as not deleted.
        LinkedHashMap<Long, Boolean> deleted = new LinkedHashMap<Long, Boolean>();
        Iterator rows = get("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTAGEID", stageId), "WFSTATUSID").getRows("Change_StatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            deleted.put((Long) row.get("WFSTATUSID"), Boolean.TRUE.equals(row.get("ISDELETED")));
        }
        return new ReadOnlyMap<Long, Boolean>(deleted);
    }

    // The stage's approved and rejected statuses: "Approved"/"Rejected" to status id.
    public TreeMap getProminentStatusListForStage(Long stageId) throws Exception
    {
        TreeMap prominent = new TreeMap();
        // Two separate lookups; either may be null for a stage that has no such status.
        Long approvedId = getApprovedStatusId(stageId);
        Long rejectedId = getRejectedStatusId(stageId);
        // A missing status is left out of the map instead of being stored under a null value.
        if (approvedId != null) {
            prominent.put("Approved", approvedId);
        }
        if (rejectedId != null) {
            prominent.put("Rejected", rejectedId);
        }
        return prominent;
    }

    // The approve/reject statuses the user may set in the stage ("approve"/"reject" to id).
    public HashMap getActionStatusForStage(Long stageId, Boolean canApprove, Boolean canEdit) throws Exception
    {
        // The keys "approve" and "reject" are present only when canApprove is TRUE, and their
        // values may be null if the stage lacks that status.
        HashMap actions = new HashMap();
        if (Boolean.TRUE.equals(canApprove)) {
            actions.put("approve", getApprovedStatusId(stageId));
            actions.put("reject", getRejectedStatusId(stageId));
        }
        // canEdit is always present, and a null Boolean counts as false.
        actions.put("canEdit", Boolean.TRUE.equals(canEdit));
        return actions;
    }

    // "stageid_statusid" to the status as the status admin shows it (display name, action name,
    // description, prominent = an approve/reject status, deleted).
    public TreeMap getAllStageVsStatusDetails() throws Exception
    {
        // Keys are text, so the TreeMap sorts them as strings: "10_3" comes before "2_5".
        TreeMap details = new TreeMap();
        Iterator rows = get("Change_StatusDefinition", null, "WFSTATUSID").getRows("Change_StatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            TreeMap status = new TreeMap();
            status.put("currentstatusid", row.get("WFSTATUSID"));
            status.put("currentstatusname", row.get("NAME"));
            status.put("currentstatusdispname", row.get("STATUSDISPLAYNAME"));
            status.put("actionname", row.get("ACTIONNAME"));
            status.put("description", row.get("DESCRIPTION"));
            // A status counts as prominent when ACTIONSTATUS holds any value, which covers both
            // approve and reject statuses.
            status.put("isprominent", row.get("ACTIONSTATUS") != null);
            // A null ISDELETED is reported as false.
            status.put("isdeleted", Boolean.TRUE.equals(row.get("ISDELETED")));
            details.put(row.get("WFSTAGEID") + "_" + row.get("WFSTATUSID"), status);
        }
        return details;
    }

    public HashMap getStageAndStatusDetails() throws Exception
    {
        // Bundles the three all-stage views for the status admin page; each one runs its own
        // query.
        HashMap details = new HashMap();
        details.put("stages", getAllStageDefinition());
        details.put("statuses", getAllStatusDefinition());
        details.put("stageVsStatus", getAllStageVsStatusDetails());
        return details;
    }

    public HashMap getStageAndStatusDetails(Long stageId) throws Exception
    {
        // The view for one stage: its translated name and its statuses that are not deleted.
        HashMap details = new HashMap();
        details.put("stage", getStageDisplayName(stageId));
        details.put("statuses", getStatusIDVsNameForGivenStage(stageId));
        return details;
    }

    // Stage id (as text) to the ids of its statuses offered, for the stages of the workflow.
    public JSONObject getStageStatusModel(Long wfID, Boolean selectAll, Long curStageId, Long curStatusID) throws Exception
    {
        JSONObject model = new JSONObject();
        // Goes over every stage, active or not, in STAGEINDEX order.
        for (Long stageId : getAllStageIDWithName().keySet()) {
            JSONArray statusIds = new JSONArray();
            // The current status is passed only for the change's own stage. Example: the change is
            // in stage 2 with deleted status 9; stage 2 lists 9, and the other stages are filtered
            // without it.
            for (Object statusId : getStatusListForStage(stageId, selectAll, stageId.equals(curStageId) ? curStatusID : null, curStageId, null).keySet()) {
                statusIds.put(statusId);
            }
            // JSONObject keys must be text, so stage ids are turned to strings and status ids stay
            // numbers.
            model.put(String.valueOf(stageId), statusIds);
        }
        return model;
    }

    // Status id (text) to display name, of one stage or of all; selectAll keeps deleted ones.
    public JSONObject getStatusID_NameModel(Long stageId, Boolean selectAll) throws Exception
    {
        // A null stageId means no stage condition, so statuses of all stages are returned.
        Criteria criteria = stageId == null ? null : eq("Change_StatusDefinition", "WFSTAGEID", stageId);
        if (!Boolean.TRUE.equals(selectAll)) {
            // When no stage was given, the deleted filter becomes the whole criteria; otherwise it
            // is joined with AND.
            criteria = criteria == null ? notDeleted("Change_StatusDefinition") : criteria.and(notDeleted("Change_StatusDefinition"));
        }
        return new JSONObject(idVsName("Change_StatusDefinition", "WFSTATUSID", "STATUSDISPLAYNAME", criteria, "WFSTATUSID"));
    }

    // For each status of the workflow, the roles allowed to set it.
    public JSONObject getStatusToRolesModel(Long wfId) throws Exception
    {
        JSONObject model = new JSONObject();
        // One row per status and role pair of the workflow.
        Iterator rows = get("Change_StatusToRoles", eq("Change_StatusToRoles", "WFID", wfId), null).getRows("Change_StatusToRoles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // append makes an array on the first role of a status and adds to it after that, so
            // even a status with one role maps to an array.
            model.append(String.valueOf(row.get("WFSTATUSID")), row.get("ROLEID"));
        }
        return model;
    }

    // Statuses of setups from before stages existed: status id to name.
    public LinkedHashMap getOldStatusDetails() throws Exception
    {
        // Reads Change_OldStatusDefinition, which the migration methods below map onto the
        // stage-based statuses.
        return idVsName("Change_OldStatusDefinition", "STATUSID", "NAME", null, "STATUSID");
    }

    public boolean isChgStatusMigNotDone() throws Exception
    {
        // True only when the stored value is literally "false" in any case; a missing value counts
        // as done.
        return "false".equalsIgnoreCase(config("StatusMigrationDone", "ChangeMigration"));
    }

    public Boolean isMigrateStatusEnabled() throws Exception
    {
        // Boolean.valueOf gives TRUE only for "true" in any case, so a missing setting reads as
        // FALSE.
        return Boolean.valueOf(config("MigrateStatusEnabled", "ChangeMigration"));
    }

    public Boolean isPre9Setup() throws Exception
    {
        // Same parsing as isMigrateStatusEnabled.
        return Boolean.valueOf(config("Pre9Setup", "ChangeMigration"));
    }

    // Stages and statuses to choose from while mapping old statuses.
    public JSONObject getChangeMigDummyInfo() throws Exception
    {
        JSONObject info = new JSONObject();
        info.put("old_statuses", new JSONObject(getOldStatusDetails()));
        info.put("stages", new JSONObject(getAllStageDefinition()));
        // Uses selectAll false with no current status, so only statuses that are not deleted are
        // offered as mapping targets.
        info.put("stage_statuses", getStageStatusModel(null, false, null, null));
        return info;
    }

    // Maps each old status (key) to a new status (value) and marks the migration done.
    public void saveMigrateStatus(LinkedHashMap statusMap) throws Exception
    {
        // All mappings go into one DataObject, so they are written in one add call.
        DataObject mapDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator keys = statusMap.keySet().iterator();
        while (keys.hasNext()) {
            Object oldStatus = keys.next();
            Row row = new Row("Change_StatusMigration");
            // Keys and values may be any objects whose text is a number, such as request strings;
            // other text throws NumberFormatException before anything is written.
            row.set("OLDSTATUSID", Long.valueOf(oldStatus.toString()));
            row.set("WFSTATUSID", Long.valueOf(statusMap.get(oldStatus).toString()));
            mapDO.addRow(row);
        }
        DataAccessUtil.getInstance().add(mapDO);
        // Set only after the add returns, so a failed add leaves the migration marked as not done.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("StatusMigrationDone", "ChangeMigration", "true");
    }

    // Adds a status to the stage for an old status that has none; its id as text.
    public String saveNewStatusForOldStatus(String stageId, String statusName) throws Exception
    {
        Row row = new Row("Change_StatusDefinition");
        // The stage id comes in as text; non-numeric input throws before the row is added.
        row.set("WFSTAGEID", Long.valueOf(stageId));
        row.set("NAME", statusName);
        row.set("STATUSDISPLAYNAME", statusName);
        // A new status starts as not deleted, so it appears at once in the filtered status lists.
        row.set("ISDELETED", Boolean.FALSE);
        DataObject statusDO = DataAccessUtil.getInstance().constructDataObject();
        statusDO.addRow(row);
        // The DataObject returned by add is used because it carries the WFSTATUSID the database
        // generated.
        statusDO = DataAccessUtil.getInstance().add(statusDO);
        return String.valueOf(statusDO.getFirstValue("Change_StatusDefinition", "WFSTATUSID"));
    }

    // ---- types, risks, reasons, closure codes

    public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception
    {
        // Static, unlike most members, which works because it uses only the static helpers; it
        // lists deleted types too.
        return new ReadOnlyMap(idVsName("ChangeTypeDefinition", "CHANGETYPEID", "NAME", null, "NAME"));
    }

    public ReadOnlyMap getActiveChangeTypeDefinition(Long changeTypeId) throws Exception
    {
        // Types not deleted, plus the change's current type.
        return activeWith("ChangeTypeDefinition", "CHANGETYPEID", changeTypeId);
    }

    // Change type name to {"id","color"}.
    public HashMap<String, HashMap> getChangeTypeWithColorCode() throws Exception
    {
        // Keyed by the raw stored name, without translation, and unordered because it is a
        // HashMap.
        HashMap<String, HashMap> types = new HashMap<String, HashMap>();
        Iterator rows = get("ChangeTypeDefinition", null, "NAME").getRows("ChangeTypeDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap type = new HashMap();
            type.put("id", row.get("CHANGETYPEID"));
            type.put("color", row.get("COLOR"));
            types.put((String) row.get("NAME"), type);
        }
        return types;
    }

    public ReadOnlyMap<Long, String> getAllRiskDetails() throws Exception
    {
        // Every risk, sorted by stored name.
        return new ReadOnlyMap<Long, String>(idVsName("RiskDefinition", "RISKID", "NAME", null, "NAME"));
    }

    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception
    {
        // Every reason, deleted or not.
        return new ReadOnlyMap<Long, String>(idVsName("ReasonForChange", "REASONID", "NAME", null, "NAME"));
    }

    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonId) throws Exception
    {
        // Reasons not deleted, plus the change's current reason.
        return activeWith("ReasonForChange", "REASONID", reasonId);
    }

    public ReadOnlyMap<Long, String> getChange_AllClosureCodeDef() throws Exception
    {
        // Every closure code, deleted or not.
        return new ReadOnlyMap<Long, String>(idVsName("Change_ClosureCode", "CLOSURECODEID", "NAME", null, "NAME"));
    }

    public ReadOnlyMap<Long, String> getChange_ActiveClosureCodeDef(Long closureCodeId) throws Exception
    {
        // Closure codes not deleted, plus the change's current code.
        return activeWith("Change_ClosureCode", "CLOSURECODEID", closureCodeId);
    }

    // A row of one of the admin lists (types, risks, reasons, closure codes, stages) by its id.
    public Row getInfoForCommonList(String id, String tableName) throws Exception
    {
        // Fails with an Exception for a table outside the known list before any query runs; a
        // non-numeric id throws NumberFormatException.
        String idColumn = getCommonListIdColumn(tableName);
        DataObject listDO = get(tableName, eq(tableName, idColumn, Long.valueOf(id)), null);
        // Null when no row has that id.
        return listDO.isEmpty() ? null : listDO.getFirstRow(tableName);
    }

    private String getCommonListIdColumn(String tableName) throws Exception
    {
        // Only these six tables are accepted, which limits addCommonListValues and
        // editCommonListValues to them as well.
        if ("ChangeTypeDefinition".equals(tableName)) {
            return "CHANGETYPEID";
        } else if ("RiskDefinition".equals(tableName)) {
            return "RISKID";
        } else if ("ReasonForChange".equals(tableName)) {
            return "REASONID";
        } else if ("Change_ClosureCode".equals(tableName)) {
            return "CLOSURECODEID";
        } else if ("Change_StageDefinition".equals(tableName)) {
            return "WFSTAGEID";
        } else if ("ChangeRoles".equals(tableName)) {
            return "ROLEID";
        }
        throw new Exception("Not a change list table : " + tableName);
    }

    // Adds an entry to an admin list ("TABLENAME" and column values); the new id as text.
    public String addCommonListValues(HashMap detailsMap) throws Exception
    {
        // TABLENAME picks the table; setColumns skips that key, so it never becomes a column
        // value.
        String tableName = (String) detailsMap.get("TABLENAME");
        Row row = new Row(tableName);
        setColumns(row, detailsMap);
        DataObject listDO = DataAccessUtil.getInstance().constructDataObject();
        listDO.addRow(row);
        // The DataObject returned by add carries the generated id that is read back on the next
        // line.
        listDO = DataAccessUtil.getInstance().add(listDO);
        return String.valueOf(listDO.getFirstValue(tableName, getCommonListIdColumn(tableName)));
    }

    // Changes an admin list entry ("TABLENAME", "ID" and column values); the values saved.
    public HashMap editCommonListValues(HashMap detailsMap) throws Exception
    {
        String tableName = (String) detailsMap.get("TABLENAME");
        // The current row is loaded first so that columns missing from the map keep their stored
        // values.
        Row row = getInfoForCommonList(String.valueOf(detailsMap.get("ID")), tableName);
        if (row == null) {
            throw new Exception("No entry " + detailsMap.get("ID") + " in " + tableName);
        }
        setColumns(row, detailsMap);
        DataObject listDO = DataAccessUtil.getInstance().constructDataObject();
        // The loaded row is put in a new DataObject and marked updated, so the update call writes
        // it back.
        listDO.addRow(row);
        listDO.updateRow(row);
        DataAccessUtil.getInstance().update(listDO);
        // The caller gets back its own input map, not values re-read from the database.
        return detailsMap;
    }

    private void setColumns(Row row, Map values)
    {
        // Only keys naming real columns of the row are applied, so extra request keys are ignored.
        List columns = row.getColumns();
        for (Object key : values.keySet()) {
            // Keys are upper-cased to match column names, so "name" and "NAME" both set the NAME
            // column.
            String column = String.valueOf(key).toUpperCase();
            if (columns.contains(column) && !"TABLENAME".equals(column)) {
                Object value = values.get(key);
                // Request parameters arrive as String arrays; only the first element is used, so
                // ["High","Low"] sets "High".
                row.set(column, value instanceof String[] ? ((String[]) value)[0] : value);
            }
        }
    }

    // ---- roles

    public HashMap getAllChangeRoles(boolean activeOnly) throws Exception
    {
        // Same as the two-argument form with nothing extra included.
        return getAllChangeRoles(activeOnly, null);
    }

    // Role id to display name; activeOnly leaves out inactive roles except those in includeIds.
    public HashMap getAllChangeRoles(boolean activeOnly, HashMap includeIds) throws Exception
    {
        Criteria criteria = null;
        if (activeOnly) {
            criteria = eq("ChangeRoles", "ISACTIVE", Boolean.TRUE);
            // Only the keys of includeIds are used. Example: role 4 is inactive but in includeIds,
            // so it is still listed next to the active roles.
            if (includeIds != null && !includeIds.isEmpty()) {
                criteria = criteria.or(new Criteria(Column.getColumn("ChangeRoles", "ROLEID"), includeIds.keySet().toArray(), QueryConstants.IN));
            }
        }
        // Without activeOnly the criteria stays null and every role is returned.
        return idVsName("ChangeRoles", "ROLEID", "DISPLAYNAME", criteria, "ROLEID");
    }

    // Role id to [display name, user type] of the template's roles (all roles with selectAll).
    public HashMap<Long, ArrayList> getAllChangeRolesWithType(Long templateId, boolean selectAll, HashMap<Long, ArrayList> activeIds) throws Exception
    {
        HashMap<Long, ArrayList> roles = new HashMap<Long, ArrayList>();
        // With selectAll there is no filter at all, and activeIds is not consulted.
        Criteria criteria = selectAll ? null : eq("ChangeRoles", "ISACTIVE", Boolean.TRUE);
        if (criteria != null && activeIds != null && !activeIds.isEmpty()) {
            criteria = criteria.or(new Criteria(Column.getColumn("ChangeRoles", "ROLEID"), activeIds.keySet().toArray(), QueryConstants.IN));
        }
        Iterator rows = get("ChangeRoles", criteria, "ROLEID").getRows("ChangeRoles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each value is a two-element list: index 0 holds DISPLAYNAME and index 1 holds
            // USERTYPE, both untranslated.
            ArrayList details = new ArrayList();
            details.add(row.get("DISPLAYNAME"));
            details.add(row.get("USERTYPE"));
            roles.put((Long) row.get("ROLEID"), details);
        }
        return roles;
    }

    // Role id to the type of user it takes (Technician, Requester, Both).
    public HashMap<Long, String> getChangeRoleVsType() throws Exception
    {
        // Reads USERTYPE as stored, without translation, for every role.
        return idVsNameRaw("ChangeRoles", "ROLEID", "USERTYPE");
    }

    private HashMap<Long, String> idVsNameRaw(String table, String idColumn, String column) throws Exception
    {
        // A LinkedHashMap typed as HashMap, so the id order from the sort is kept.
        HashMap<Long, String> map = new LinkedHashMap<Long, String>();
        Iterator rows = get(table, null, idColumn).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The cast to String means the column must hold text.
            map.put((Long) row.get(idColumn), (String) row.get(column));
        }
        return map;
    }

    public Long getRoleID(String internalName) throws Exception
    {
        // Null when no role has that internal name.
        return (Long) DBUtilities.getInstance().getResultObject("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "NAME"), internalName, QueryConstants.EQUAL, false), "ROLEID");
    }

    public String getRoleInternalName(Long roleId) throws Exception
    {
        // The internal name as stored, without translation; null for an unknown or null id.
        return (String) value("ChangeRoles", "ROLEID", roleId, "NAME");
    }

    public String getRoleDisplayName(Long roleId) throws Exception
    {
        // Translated, unlike getRoleInternalName; null for an unknown or null id.
        Object name = value("ChangeRoles", "ROLEID", roleId, "DISPLAYNAME");
        return name == null ? null : String.valueOf(SDResourceBundle.getI18nMsg(name.toString()));
    }

    public String getRoleDisplayName(String internalName) throws Exception
    {
        // An unknown internal name gives a null id, which in turn gives a null display name
        // without a second query.
        return getRoleDisplayName(getRoleID(internalName));
    }

    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception
    {
        // Every role, active or not, ordered by id.
        return new ReadOnlyMap<Long, String>(idVsName("ChangeRoles", "ROLEID", "DISPLAYNAME", null, "ROLEID"));
    }

    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception
    {
        // Untranslated internal names; CCIUtil uses these to build the $<RoleName> placeholders.
        return new ReadOnlyMap<Long, String>(idVsNameRaw("ChangeRoles", "ROLEID", "NAME"));
    }

    public JSONObject getRoleID_NameModel(boolean activeOnly) throws Exception
    {
        // With activeOnly, inactive roles are left out, since no include list is passed.
        return new JSONObject(getAllChangeRoles(activeOnly));
    }

    public JSONObject getRoleID_InternalNameModel() throws Exception
    {
        // Role ids become text keys in the JSONObject.
        return new JSONObject(getRoleIdVsInternalName());
    }

    // For the stage, each role's permissions: role id to ["view","edit","approve"...].
    public JSONObject getRoleVsStagePermissionModel(String stageId) throws Exception
    {
        JSONObject model = new JSONObject();
        // The stage id comes in as text; non-numeric input throws NumberFormatException.
        Iterator rows = get("ChangeRole_StagePermission", eq("ChangeRole_StagePermission", "WFSTAGEID", Long.valueOf(stageId)), null).getRows("ChangeRole_StagePermission");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // One row per role and permission pair, gathered into an array per role by append.
            model.append(String.valueOf(row.get("ROLEID")), row.get("PERMISSION"));
        }
        return model;
    }

    // For the role, each stage's permissions: stage id to ["view","edit",...].
    public JSONObject getPermissionEnabledForRoles(String roleId) throws Exception
    {
        JSONObject model = new JSONObject();
        // The same table read the other way round: the rows of one role, grouped by stage.
        Iterator rows = get("ChangeRole_StagePermission", eq("ChangeRole_StagePermission", "ROLEID", Long.valueOf(roleId)), null).getRows("ChangeRole_StagePermission");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            model.append(String.valueOf(row.get("WFSTAGEID")), row.get("PERMISSION"));
        }
        return model;
    }

    // ---- CAB

    // CAB id to {"CABNAME","DESCRIPTION","MEMBERS":[user ids]}.
    public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception
    {
        // The LinkedHashMap keeps the CABNAME order of the query.
        HashMap<Long, LinkedHashMap> cabs = new LinkedHashMap<Long, LinkedHashMap>();
        Iterator rows = get("CABDefinition", null, "CABNAME").getRows("CABDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            LinkedHashMap cab = new LinkedHashMap();
            cab.put("CABNAME", row.get("CABNAME"));
            cab.put("DESCRIPTION", row.get("DESCRIPTION"));
            ArrayList members = new ArrayList();
            // One member query per CAB, so the cost grows with the number of CABs.
            Iterator memberRows = get("CABMembers", eq("CABMembers", "CABID", row.get("CABID")), null).getRows("CABMembers");
            while (memberRows.hasNext()) {
                members.add(((Row) memberRows.next()).get("USERID"));
            }
            cab.put("MEMBERS", members);
            cabs.put((Long) row.get("CABID"), cab);
        }
        return cabs;
    }

    // Every CAB member: user id to name.
    public HashMap<Long, String> getAllCABMembers() throws Exception
    {
        HashMap<Long, String> members = new LinkedHashMap<Long, String>();
        // A user who sits on several CABs appears once, because the map key is the user id.
        Iterator rows = get("CABMembers", null, null).getRows("CABMembers");
        while (rows.hasNext()) {
            Long userId = (Long) ((Row) rows.next()).get("USERID");
            // Each member's name is looked up separately.
            members.put(userId, ServiceDeskUtil.getInstance().getUserName(userId));
        }
        return members;
    }

    private void addCABMembers(DataObject cabDO, Object cabId, Object members)
    {
        // Members may be a String array or one comma-separated text; for example "12, ,15" adds
        // users 12 and 15.
        String[] userIds = members instanceof String[] ? (String[]) members : String.valueOf(members).split(",");
        for (String userId : userIds) {
            // Blank entries are skipped; a non-numeric entry throws NumberFormatException.
            if (!"".equals(userId.trim())) {
                Row memberRow = new Row("CABMembers");
                memberRow.set("CABID", cabId);
                memberRow.set("USERID", Long.valueOf(userId.trim()));
                cabDO.addRow(memberRow);
            }
        }
    }

    // Adds a CAB from CABNAME, DESCRIPTION and MEMBERS (user ids).
    public DataObject addCAB(HashMap keyVals) throws Exception
    {
        DataObject cabDO = DataAccessUtil.getInstance().constructDataObject();
        Row cabRow = new Row("CABDefinition");
        // Sets CABNAME, DESCRIPTION and any other keys that match CABDefinition columns; MEMBERS
        // is not a column of that table, so setColumns leaves it alone.
        setColumns(cabRow, keyVals);
        cabDO.addRow(cabRow);
        // Member rows go into the same DataObject as the CAB row, so one add call writes both.
        if (keyVals.get("MEMBERS") != null) {
            addCABMembers(cabDO, cabRow.get("CABID"), keyVals.get("MEMBERS"));
        }
        return DataAccessUtil.getInstance().add(cabDO);
    }

    public DataObject updateCAB(HashMap keyVals) throws Exception
    {
        Object cabIdValue = keyVals.get("CABID");
        // CABID may arrive as a request array or as a single value; either way it is read as text
        // and parsed.
        Long cabId = Long.valueOf(cabIdValue instanceof String[] ? ((String[]) cabIdValue)[0] : String.valueOf(cabIdValue));
        DataObject cabDO = get("CABDefinition", eq("CABDefinition", "CABID", cabId), null);
        Row cabRow = cabDO.getFirstRow("CABDefinition");
        setColumns(cabRow, keyVals);
        cabDO.updateRow(cabRow);
        DataAccessUtil.getInstance().update(cabDO);
        if (keyVals.get("MEMBERS") != null) {
            // The members are replaced only when MEMBERS is given; an empty text removes every
            // member and adds none.
            DataAccessUtil.getInstance().delete(eq("CABMembers", "CABID", cabId));
            DataObject membersDO = DataAccessUtil.getInstance().constructDataObject();
            addCABMembers(membersDO, cabId, keyVals.get("MEMBERS"));
            DataAccessUtil.getInstance().add(membersDO);
        }
        // The CAB is read again after the writes, so the caller gets the stored state.
        return get("CABDefinition", eq("CABDefinition", "CABID", cabId), null);
    }

    public void deleteCAB(String[] cabIds) throws Exception
    {
        Long[] ids = new Long[cabIds.length];
        for (int i = 0; i < cabIds.length; i++) {
            ids[i] = Long.valueOf(cabIds[i]);
        }
        // Member rows are removed before the CAB rows they refer to.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CABMembers", "CABID"), ids, QueryConstants.IN));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CABDefinition", "CABID"), ids, QueryConstants.IN));
    }

    // ---- colour codes

    // Saves the colour of each entity (entity id to colour) of the configuration type.
    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        DataObject colorDO = DataAccessUtil.getInstance().constructDataObject();
        for (Object key : requestMap.keySet()) {
            Row row = new Row("ChangeColorCodeConfig");
            row.set("CONFIGTYPE", configType);
            // Each key of the map is an entity id as text; non-numeric keys throw before anything
            // is added.
            row.set("ENTITYID", Long.valueOf(key.toString()));
            Object color = requestMap.get(key);
            // A request array contributes its first value as the colour.
            row.set("COLOR", color instanceof String[] ? ((String[]) color)[0] : color);
            colorDO.addRow(row);
        }
        return DataAccessUtil.getInstance().add(colorDO);
    }

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        for (Object key : requestMap.keySet()) {
            // Deletes the existing colour of each entity in the map; entities not in the map keep
            // theirs.
            DataAccessUtil.getInstance().delete(eq("ChangeColorCodeConfig", "CONFIGTYPE", configType).and(eq("ChangeColorCodeConfig", "ENTITYID", Long.valueOf(key.toString()))));
        }
        // The new colours are then added in one call; if that add fails, the deleted colours are
        // not restored.
        return addColorCodeConfiguration(configType, requestMap);
    }

    // Removes the colours of the entities; "success" when done.
    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception
    {
        for (String configId : configIds) {
            // Each id is removed in its own delete call, scoped to the configuration type.
            DataAccessUtil.getInstance().delete(eq("ChangeColorCodeConfig", "CONFIGTYPE", configType).and(eq("ChangeColorCodeConfig", "ENTITYID", Long.valueOf(configId))));
        }
        return "success";
    }

    // ---- templates, categories, notifications

    // Template id to the workflow it runs.
    public ReadOnlyMap getMappedTemplateWF() throws Exception
    {
        LinkedHashMap<Long, Long> templateVsWF = new LinkedHashMap<Long, Long>();
        // One entry per template, ordered by template id.
        Iterator rows = get("ChangeTemplate", null, "TEMPLATEID").getRows("ChangeTemplate");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            templateVsWF.put((Long) row.get("TEMPLATEID"), (Long) row.get("WFID"));
        }
        return new ReadOnlyMap(templateVsWF);
    }

    public JSONObject getMappedTemplateWFModel()
    {
        try {
            // On any failure an empty model is returned after logging, so the page still renders.
            return new JSONObject(getMappedTemplateWF());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the template vs workflow model", e);
            return new JSONObject();
        }
    }

    // Categories with the change manager set for each.
    public DataObject getCategoryVsChangeManager() throws Exception
    {
        // The whole table, unfiltered.
        return get("Category_ChangeManager", null, null);
    }

    public JSONObject getCategoryCMModel()
    {
        JSONObject model = new JSONObject();
        try {
            Iterator rows = getCategoryVsChangeManager().getRows("Category_ChangeManager");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Category id as text to the manager's user id; a repeated category keeps the last
                // user read.
                model.put(String.valueOf(row.get("CATEGORYID")), row.get("USERID"));
            }
        } catch (Exception e) {
            // Whatever was read before the failure stays in the returned model.
            logger.log(Level.SEVERE, "Exception while getting the category vs change manager model", e);
        }
        return model;
    }

    // Subject and content of a change notification template.
    public ReadOnlyMap<String, String> getNotificationTemplateInfo(Long notificationId) throws Exception
    {
        DataObject templateDO = get("ChangeNotificationTemplate", eq("ChangeNotificationTemplate", "NOTIFICATIONID", notificationId), null);
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        // An unknown id gives an empty map rather than null.
        if (!templateDO.isEmpty()) {
            Row row = templateDO.getFirstRow("ChangeNotificationTemplate");
            info.put("subject", (String) row.get("SUBJECT"));
            info.put("desc", (String) row.get("CONTENT"));
            // "desc" and "message" both carry CONTENT, so readers using either key get the same
            // text.
            info.put("message", (String) row.get("CONTENT"));
        }
        return new ReadOnlyMap<String, String>(info);
    }

    // The default notification template (the one marked ISDEFAULT).
    public ReadOnlyMap<String, String> getDefaultTemplateContent() throws Exception
    {
        Object notificationId = DBUtilities.getInstance().getResultObject("ChangeNotificationTemplate", eq("ChangeNotificationTemplate", "ISDEFAULT", Boolean.TRUE), "NOTIFICATIONID");
        return getNotificationTemplateInfo((Long) notificationId);
    }

    // ---- closure rules

    // Stage-wise closure rules: [{"stage": id, "fields": [names]}].
    public JSONArray getClosureRulesStageWise() throws Exception
    {
        LinkedHashMap<Long, JSONArray> stageFields = new LinkedHashMap<Long, JSONArray>();
        // Only mandatory rules, read in stage id order, so each stage's fields come together.
        Iterator rows = get("Change_ClosureRules", eq("Change_ClosureRules", "ISMANDATORY", Boolean.TRUE), "WFSTAGEID").getRows("Change_ClosureRules");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long stageId = (Long) row.get("WFSTAGEID");
            // Example: rows (3,"a"), (3,"b"), (5,"c") become [{stage:3, fields:["a","b"]},
            // {stage:5, fields:["c"]}].
            if (!stageFields.containsKey(stageId)) {
                stageFields.put(stageId, new JSONArray());
            }
            stageFields.get(stageId).put(row.get("FIELDNAME"));
        }
        JSONArray rules = new JSONArray();
        for (Map.Entry<Long, JSONArray> entry : stageFields.entrySet()) {
            rules.put(new JSONObject().put("stage", entry.getKey()).put("fields", entry.getValue()));
        }
        return rules;
    }

    // Saves the closure rules given as {"closure_rules":[{"stage":id,"fields":[..]}]}.
    public void updateCloseMandFields(JSONObject closureFields) throws Exception
    {
        JSONArray rules = closureFields.optJSONArray("closure_rules");
        // Input without closure_rules changes nothing.
        if (rules == null) {
            return;
        }
        DataObject rulesDO = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Long stageId = rule.getLong("stage");
            // Each listed stage loses all its rules before the new ones are queued, so a stage
            // given an empty or missing fields array ends up with no rules; stages not listed keep
            // theirs.
            DataAccessUtil.getInstance().delete(eq("Change_ClosureRules", "WFSTAGEID", stageId));
            JSONArray fields = rule.optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                Row row = new Row("Change_ClosureRules");
                row.set("WFSTAGEID", stageId);
                row.set("FIELDNAME", fields.getString(j));
                row.set("ISMANDATORY", Boolean.TRUE);
                rulesDO.addRow(row);
            }
        }
        // The new rows are added once after all deletes; if that add fails, the deleted rules stay
        // deleted.
        if (!rulesDO.isEmpty()) {
            DataAccessUtil.getInstance().add(rulesDO);
        }
    }

    // Drops closure rules on additional fields that no longer exist.
    public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception
    {
        Iterator rows = udfFieldsDO.getRows("UDF_Fields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Removes rules on that column name in every stage.
            DataAccessUtil.getInstance().delete(eq("Change_ClosureRules", "FIELDNAME", row.get("COLUMNNAME")));
        }
    }

    /**
     * The closure rule fields of the given stages that the change has not filled: stage id (text)
     * to {"stage_name", "fields": {field name: its label key}}; empty when all are filled.
     */
    public JSONObject getCloseMandFields(Long changeId, Long stageId, List stages) throws Exception
    {
        JSONObject missing = new JSONObject();
        DataObject changeDO = get("ChangeDetails", eq("ChangeDetails", "CHANGEID", changeId), null);
        Row changeRow = changeDO.isEmpty() ? null : changeDO.getFirstRow("ChangeDetails");
        // When stages is given, stageId is added to that same list, so the caller's list changes.
        List stageIds = stages != null ? stages : new ArrayList();
        if (stageId != null && !stageIds.contains(stageId)) {
            stageIds.add(stageId);
        }
        for (Object stage : stageIds) {
            // Each stage id is read from its text, so stages may hold Long or String values.
            Iterator rows = get("Change_ClosureRules", eq("Change_ClosureRules", "WFSTAGEID", Long.valueOf(stage.toString())).and(eq("Change_ClosureRules", "ISMANDATORY", Boolean.TRUE)), null).getRows("Change_ClosureRules");
            while (rows.hasNext()) {
                String field = (String) ((Row) rows.next()).get("FIELDNAME");
                // A field counts as filled only when the change row has that column with a
                // non-null value whose text is not empty; a column the row lacks, or a change that
                // was not found, makes every rule field missing.
                boolean filled = changeRow != null && changeRow.hasColumn(field) && changeRow.get(field) != null && !"".equals(String.valueOf(changeRow.get(field)));
                if (!filled) {
                    String stageKey = String.valueOf(stage);
                    // The stage entry is created on its first missing field, so fully filled
                    // stages never appear.
                    if (!missing.has(stageKey)) {
                        missing.put(stageKey, new JSONObject().put("stage_name", getStageDisplayName(Long.valueOf(stageKey))).put("fields", new JSONObject()));
                    }
                    // The field name is stored as both key and value.
                    missing.getJSONObject(stageKey).getJSONObject("fields").put(field, field);
                }
            }
        }
        return missing;
    }

    // ---- keys, spot edits, triggers

    // Whether the non-login key was given to that user for that change.
    public Boolean checkKeyWithUserid(String key, String userId, String changeId) throws Exception
    {
        // All three must match: the key alone is not enough unless it was issued to that user for
        // that change.
        Criteria criteria = eq("ChangeNonLoginKeys", "KEY", key).and(eq("ChangeNonLoginKeys", "USERID", Long.valueOf(userId))).and(eq("ChangeNonLoginKeys", "CHANGEID", Long.valueOf(changeId)));
        return !get("ChangeNonLoginKeys", criteria, null).isEmpty();
    }

    public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception
    {
        // The key of the user for that change; null when none was issued.
        return (String) DBUtilities.getInstance().getResultObject("ChangeNonLoginKeys", eq("ChangeNonLoginKeys", "USERID", userId).and(eq("ChangeNonLoginKeys", "CHANGEID", changeId)), "KEY");
    }

    // Saves one time field (STARTTIME / ENDTIME) of a down time edited in place.
    public void saveDTSpotEdit(Long changeId, Long downTimeId, Long modifiedDate, String field) throws Exception
    {
        DataObject dtDO = get("Change_DownTimeDetails", eq("Change_DownTimeDetails", "CHANGEID", changeId).and(eq("Change_DownTimeDetails", "DTID", downTimeId)), null);
        if (dtDO.isEmpty()) {
            throw new Exception("No down time " + downTimeId + " for change " + changeId);
        }
        Row row = dtDO.getFirstRow("Change_DownTimeDetails");
        // The field name is upper-cased, so "starttime" sets STARTTIME.
        row.set(field.toUpperCase(), modifiedDate);
        dtDO.updateRow(row);
        DataAccessUtil.getInstance().update(dtDO);
    }

    // Stage internal name to its statuses (id to name), as custom triggers list them.
    public Map getAllChangeStatusListForTrigger() throws Exception
    {
        LinkedHashMap statusList = new LinkedHashMap();
        // Keyed by internal stage name in STAGEINDEX order, with the statuses of each stage that
        // are not deleted.
        for (Map.Entry<Long, String> stage : getAllStageIDWithName().entrySet()) {
            statusList.put(stage.getValue(), new JSONObject(getStatusIDVsNameForGivenStage(stage.getKey())));
        }
        return statusList;
    }
}
