/*
 * Decides, for one change stage, whether a user may edit or view a change or set its statuses,
 * removes fields the user may not view, and shapes the change's history. Every permission check
 * goes through hasPermission. It takes the stage id from the stage JSON when that JSON carries
 * one, and otherwise from the stage name the handler was built with. Before history is written,
 * columns stamped on every save are filtered out, and when history is read, stage and status ids
 * are swapped for display names. Stage handlers extend this class and override what differs.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the change API does for one stage of a change (Submission, Planning, Implementation,
 * Review, Close, or "common" for what all stages share): who may edit the stage and set its
 * statuses, what the user sees of it, and its history.
 */
public class CMBaseHandler
{
    private static Logger logger = Logger.getLogger(CMBaseHandler.class.getName());

    /**
     * Used by getStageId whenever the stage JSON has no id, and by scopeEntityData as the key for
     * looking up which fields to hide.
     */
    protected String stageName = null;

    public CMBaseHandler(String stageName)
    {
        this.stageName = stageName;
    }

    public String getStageName()
    {
        return stageName;
    }

    /**
     * An id in the stage JSON wins over the stage name, so a request naming a specific stage is
     * checked against that stage rather than the handler's own.
     */
    private Long getStageId(JSONObject stage) throws Exception
    {
        if (stage != null && stage.has("id")) {
            return stage.getLong("id");
        }
        return ChangeAdminUtil.getInstance().getStageId(stageName);
    }

    /**
     * A null change id means the change does not exist yet, so every check passes. Holders of the
     * SDChangeManager role pass every check without a lookup. Otherwise the result is true only
     * when the lookup returns Boolean.TRUE, so a null answer denies.
     */
    private boolean hasPermission(Long changeId, Long stageId, Long userId, String permission) throws Exception
    {
        if (changeId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager")) {
            return true;
        }
        return Boolean.TRUE.equals(AccessTheChange.getInstance().isUserHasSpecificPermission(null, changeId, stageId, userId, permission));
    }

    // The user may edit the fields of the stage on the change.
    public Boolean isAuthorized(JSONObject stage, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception
    {
        // A bean without an id is a change being created, which hasPermission then lets through.
        Long changeId = changeBean == null || !changeBean.has("id") ? null : changeBean.getLong("id");
        return hasPermission(changeId, getStageId(stage), apiRequest.userId, "edit");
    }

    // Setting the approved or rejected status of the stage takes the approve permission.
    public boolean isStatusActionAuthorized(EntityBeanObject changeBean, JSONObject statusJSON) throws Exception
    {
        // No change id means the change is being created, so any initial status is allowed.
        if (changeBean == null || !changeBean.has("id")) {
            return true;
        }
        JSONObject stage = statusJSON.optJSONObject("stage");
        Long stageId = getStageId(stage);
        // optLong yields 0 when the status has no id, and 0 is then compared against the stage's
        // approved and rejected ids.
        Long statusId = statusJSON.optLong("id");
        // Only the stage's approved and rejected statuses need the approve permission. For
        // example, a move to an in-progress status is checked against edit instead.
        boolean isActionStatus = statusId.equals(ChangeAdminUtil.getInstance().getApprovedStatusId(stageId)) || statusId.equals(ChangeAdminUtil.getInstance().getRejectedStatusId(stageId));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return hasPermission(changeBean.getLong("id"), stageId, userId, isActionStatus ? "approve" : "edit");
    }

    // Columns that change on every save (and the editor stamped with them) are left out of the history.
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diff, DataObject oldDO, DataObject newDO) throws Exception
    {
        List<FieldDiff> historyDiff = new ArrayList<FieldDiff>();
        for (FieldDiff fieldDiff : diff) {
            String name = fieldDiff.getFieldOrColName();
            // The database column name is matched ignoring case, while the three API field names
            // must match exactly.
            if (!"LASTUPDATEDTIME".equalsIgnoreCase(name) && !"last_updated_time".equals(name) && !"updated_on".equals(name) && !"updated_by".equals(name)) {
                historyDiff.add(fieldDiff);
            }
        }
        return historyDiff;
    }

    // Records the operation on a sub-entity of the change in the change's history.
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newDO, List<FieldDiff> differingValues) throws Exception
    {
        // Nothing is recorded without a ChangeHistory row to hang the diff rows on.
        if (historyDO == null || !historyDO.containsTable("ChangeHistory")) {
            return;
        }
        Row historyRow = historyDO.getFirstRow("ChangeHistory");
        // An explicit history label takes precedence. Otherwise the raw operation name is stored.
        historyRow.set("OPERATION", operationNameForHistory == null ? operationName : operationNameForHistory);
        historyRow.set("SUBENTITY", entityName);
        historyDO.updateRow(historyRow);
        // A null diff list still records the operation, with no diff rows.
        for (FieldDiff fieldDiff : differingValues == null ? new ArrayList<FieldDiff>() : differingValues) {
            Row diffRow = new Row("ChangeHistoryDiff");
            // Each diff row points at the history row's HISTORYID, which ties the previous and
            // current values to this one operation.
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
            // Values are stored as their string form, and a missing old or new value is stored as
            // null rather than the text "null".
            diffRow.set("PREV_VALUE", fieldDiff.getOldValue() == null ? null : fieldDiff.getOldValue().toString());
            diffRow.set("CURRENT_VALUE", fieldDiff.getNewValue() == null ? null : fieldDiff.getNewValue().toString());
            historyDO.addRow(diffRow);
        }
        // Persists the history row together with every diff row added above in one call.
        DataAccess.add(historyDO);
    }

    // The change's stages, in order, for the form.
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception
    {
        metainfo.put("stages", ChangeAdminODAPIUtil.getInstance().getAllStages());
    }

    // The stage a field belongs to.
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest)
    {
        JSONObject attributes = new JSONObject();
        try {
            // A lookup failure is treated as the field having no stage, so the metadata for the
            // field is still returned.
            JSONObject templateStages = ChangeODAPIUtil.getInstance().getStageOfField(field.getName());
            if (templateStages != null) {
                attributes.put("stage", templateStages);
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "No stage for the field " + field.getName(), ex);
        }
        return attributes;
    }

    // A user who may not view the stage does not get its fields.
    public void scopeEntityData(JSONObject stage, APIRequest apiRequest, Long changeId, EntityBeanObject changeBean) throws Exception
    {
        // Fields are hidden only when the user lacks view permission. A new change, or a change
        // manager, keeps every field.
        if (hasPermission(changeId, getStageId(stage), apiRequest.userId, "view")) {
            return;
        }
        // The bean is changed in place, so the caller sends the response without this stage's
        // fields.
        for (String fieldName : ChangeODAPIUtil.getInstance().getFieldsOfStage(stageName)) {
            changeBean.remove(fieldName);
        }
    }

    // A stage's narrowing of the values offered for a field of the change; no stage here narrows them.
    public Criteria addCriteriaForAllowedValues(Criteria baseCriteria, Entity referEntity, Long id, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        return baseCriteria;
    }

    // Stage and status ids in the history shown by their names.
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception
    {
        for (int i = 0; i < diffArray.length(); i++) {
            JSONObject diff = diffArray.optJSONObject(i);
            if (diff == null) {
                continue;
            }
            JSONObject field = diff.optJSONObject("field");
            // The field may come as an object carrying a name or as a plain string, and both the
            // API name and the column name are accepted.
            String name = field == null ? diff.optString("field") : field.optString("name");
            if ("stage".equals(name) || "WFSTAGEID".equals(name)) {
                replaceIdWithName(diff, true);
            } else if ("status".equals(name) || "WFSTATUSID".equals(name)) {
                replaceIdWithName(diff, false);
            }
        }
    }

    private void replaceIdWithName(JSONObject diff, boolean isStage) throws Exception
    {
        for (String key : new String[]{"previous_value", "current_value"}) {
            Object value = diff.opt(key);
            // Only numbers and all-digit strings are replaced. A name that is already text, an
            // empty value or a JSON null is left as it stands.
            if (value == null || value == JSONObject.NULL || !(value instanceof Number || value.toString().matches("\\d+"))) {
                continue;
            }
            // Both previous_value and current_value are handled, so a diff of "12" to "15" on a
            // stage field shows two stage names. For a status, getStatusDisplayName is called with
            // true.
            Long id = Long.valueOf(value.toString());
            diff.put(key, isStage ? ChangeAdminUtil.getInstance().getStageDisplayName(id) : ChangeAdminUtil.getInstance().getStatusDisplayName(id, true));
        }
    }

    public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject userInput, boolean moveToTrash, String title) throws Exception
    {
        // The base handler only logs the trash or restore, with the change id, title, direction
        // and user id.
        logger.log(Level.INFO, "Change {0} ({1}) {2} by {3}", new Object[]{changeId, title, moveToTrash ? "moved to trash" : "restored", apiRequest.userId});
    }

    // The stage's own operations on a change; the stage's handler overrides what it offers.
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception
    {
        // With no operations of its own, the base handler rejects every operation name with error
        // 4007, naming the operation in the error.
        throw new SDPAPIException("sdp.api.invalid.url", 4007, convenienceOperation);
    }
}
