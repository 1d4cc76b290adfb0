/*
 * Gathers the change-specific pieces the v3 API layer needs: the change as JSON (whole, filtered,
 * or the one a sub-entity's URL sits under), its descriptive fields and role holders, per-stage UI
 * permissions, and values kept on a request for authorisation. Stage handlers, listeners and
 * validators are built lazily once, under the singleton's lock, and shared by every later caller.
 * STAGE_FIELDS ties fields to the stage owning them, and getEntityToFieldMap ties sub-entities to
 * those fields. convertV3ToV1 rewrites v3 JSON into the older flat shape in place.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change's side of the v3 API: the change as JSON, the handlers, listeners and validators of
 * its stages, stage-wise permissions and the links between sub-entities and change fields.
 */
public class ChangeODAPIUtil
{
    private static Logger logger = Logger.getLogger(ChangeODAPIUtil.class.getName());
    private static ChangeODAPIUtil instance = null;

    /**
     * Stage names in the order listed. getStageHandlers and getStageListeners build one object per
     * name here, plus one for "common".
     */
    public static final List<String> STAGES = Arrays.asList("Submission", "Planning", "Approval", "Implementation", "Review", "Close");

    // The fields each stage owns.
    private static final HashMap<String, List<String>> STAGE_FIELDS = new HashMap<String, List<String>>();

    static {
        STAGE_FIELDS.put("Submission", Arrays.asList("title", "description", "change_type", "risk", "priority", "impact", "urgency", "category", "subcategory", "item", "reason_for_change", "assets", "services", "template", "workflow"));
        STAGE_FIELDS.put("Planning", Arrays.asList("scheduled_start_time", "scheduled_end_time", "downtimes", "initiated_requests", "incidents_caused", "problems"));
        STAGE_FIELDS.put("Approval", Arrays.asList("approval_levels", "approval_status"));
        STAGE_FIELDS.put("Implementation", Arrays.asList("tasks", "projects", "releases", "worklogs"));
        STAGE_FIELDS.put("Review", Arrays.asList("review_details", "next_review_on"));
        STAGE_FIELDS.put("Close", Arrays.asList("close_details", "closure_code", "completed_time"));
        // "common" holds fields shared by all stages. getStageOfField reports it like any other
        // stage name, so "notes" gives {"stages":["common"]}.
        STAGE_FIELDS.put("common", Arrays.asList("roles", "site", "group", "status", "stage", "notes", "attachments"));
    }

    /**
     * Built on first use by the synchronized getters and never rebuilt, so the same instances
     * serve every later request.
     */
    private static HashMap<String, CMBaseHandler> stageHandlers = null;
    private static HashMap<String, Object> stageListeners = null;
    private static HashMap<String, Object> stageValidators = null;

    private ChangeODAPIUtil()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ChangeODAPIUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeODAPIUtil();
        }
        return instance;
    }

    // ---- stages

    public synchronized HashMap<String, CMBaseHandler> getStageHandlers()
    {
        if (stageHandlers == null) {
            stageHandlers = new HashMap<String, CMBaseHandler>();
            stageHandlers.put("common", new CMBaseHandler("common"));
            for (String stage : STAGES) {
                // Only the Close stage gets CMCloseHandler, which runs the "close" operation that
                // getStageSpecificConvOps routes to "Close". The other stages and "common" get the
                // base handler, seven entries in all.
                stageHandlers.put(stage, "Close".equals(stage) ? new CMCloseHandler() : new CMBaseHandler(stage));
            }
        }
        return stageHandlers;
    }

    public synchronized HashMap<String, Object> getStageListeners()
    {
        if (stageListeners == null) {
            stageListeners = new HashMap<String, Object>();
            stageListeners.put("common", new CMBaseListener("common"));
            for (String stage : STAGES) {
                stageListeners.put(stage, new CMBaseListener(stage));
            }
        }
        return stageListeners;
    }

    public synchronized HashMap<String, Object> getStageValidators()
    {
        if (stageValidators == null) {
            stageValidators = new HashMap<String, Object>();
            // Only "common" has a validator, so looking up any stage name in this map gives null.
            stageValidators.put("common", new CMBaseValidator());
        }
        return stageValidators;
    }

    // Convenience operation to the stage whose handler runs it.
    public static HashMap<String, String> getStageSpecificConvOps()
    {
        // A new map is built on each call, so callers may change it without affecting others. Its
        // single entry routes "close" to the Close stage's handler.
        HashMap<String, String> convOps = new HashMap<String, String>();
        convOps.put("close", "Close");
        return convOps;
    }

    // Sub-entity of a change to the change field it changes.
    public static Map<String, String> getEntityToFieldMap()
    {
        // Built anew on each call. Not every target is in STAGE_FIELDS: "descriptive_fields"
        // belongs to no stage, so getStageOfField returns null for it.
        HashMap<String, String> entityToField = new HashMap<String, String>();
        entityToField.put("change_to_change_role", "roles");
        entityToField.put("change_note", "notes");
        entityToField.put("change_attachment", "attachments");
        entityToField.put("change_task", "tasks");
        entityToField.put("worklog", "worklogs");
        entityToField.put("change_descriptive_field", "descriptive_fields");
        entityToField.put("change_downtime", "downtimes");
        entityToField.put("request_caused_by_change", "incidents_caused");
        entityToField.put("request_initiated_change", "initiated_requests");
        entityToField.put("change_problem_association", "problems");
        entityToField.put("change_project_association", "projects");
        entityToField.put("release_change_association", "releases");
        entityToField.put("change_approval_level", "approval_levels");
        return entityToField;
    }

    // The stages owning the field: {"stages":[names]}, or null when no stage owns it.
    public JSONObject getStageOfField(String fieldName)
    {
        JSONArray stages = new JSONArray();
        // HashMap order is not fixed, so the order of names would vary if a field were listed
        // under several stages. For example, "risk" gives {"stages":["Submission"]}, and an
        // unknown name gives null.
        for (Map.Entry<String, List<String>> stage : STAGE_FIELDS.entrySet()) {
            if (stage.getValue().contains(fieldName)) {
                stages.put(stage.getKey());
            }
        }
        return stages.length() == 0 ? null : new JSONObject().put("stages", stages);
    }

    public List<String> getFieldsOfStage(String stageName)
    {
        List<String> fields = STAGE_FIELDS.get(stageName);
        // An unknown stage gives a new empty list. A known stage gives the shared fixed-size list
        // from Arrays.asList itself, so callers must not add to it.
        return fields == null ? new ArrayList<String>() : fields;
    }

    // ---- the change as JSON

    public JSONObject getChange(Long changeId, boolean skipAuth, boolean removeInternalFields) throws Exception
    {
        // Runs the ordinary GET of the change entity, optionally without authorisation checks. The
        // result may be null, which is checked before the keys are touched.
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change", changeId, null, null, skipAuth, true, false, null);
        JSONObject change = (JSONObject) apiRequest.er.getData();
        if (removeInternalFields && change != null) {
            // Keys are copied first because removing entries while iterating the JSON's live key
            // set would fail. A key beginning with "_", such as "_x", is dropped, while "title"
            // stays.
            Iterator keys = new ArrayList(change.keySet()).iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (key.startsWith("_")) {
                    change.remove(key);
                }
            }
        }
        return change;
    }

    // Only the given fields of the change.
    public JSONObject getFilteredChange(Long changeId, boolean skipAuth, JSONArray fieldsRequired) throws Exception
    {
        JSONObject change = getChange(changeId, skipAuth, true);
        // A null field list returns the whole change, with internal fields already stripped.
        // Requested names the change lacks are skipped, so ["title","foo"] gives just
        // {"title":...}.
        if (fieldsRequired == null || change == null) {
            return change;
        }
        JSONObject filtered = new JSONObject();
        for (int i = 0; i < fieldsRequired.length(); i++) {
            String field = fieldsRequired.getString(i);
            if (change.has(field)) {
                filtered.put(field, change.get(field));
            }
        }
        return filtered;
    }

    // The change the API request's URL is under.
    public JSONObject getParentChangeJSON(APIRequest apiRequest) throws Exception
    {
        Long changeId = apiRequest.navigationInfo.getParentId();
        // When the URL's direct parent is another entity under the change, the change id is taken
        // from the grandparent. The change is fetched with authorisation skipped and internal
        // fields kept.
        if ("change".equals(apiRequest.navigationInfo.getParentEntity().getName()) == false && apiRequest.navigationInfo.getGrandParentInfo() != null) {
            changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        }
        return getChange(changeId, true, false);
    }

    /**
     * Descriptive fields (plans) of the change: all under "descriptive_fields", or the one with
     * that id.
     */
    public JSONObject getChangePlan(Long changeId, Long descriptiveFieldId, boolean skipAuth) throws Exception
    {
        // The system user is passed only to the list call. The single-plan GET passes no user.
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        if (descriptiveFieldId == null) {
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_descriptive_field", null, "/changes/" + changeId + "/descriptive_fields", userId, skipAuth, false);
            JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONObject plans = new JSONObject();
            // A result without the array still yields an empty "descriptive_fields" array, so
            // callers need not check for it.
            plans.put("descriptive_fields", result.optJSONArray("descriptive_fields") == null ? new JSONArray() : result.optJSONArray("descriptive_fields"));
            return plans;
        }
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_descriptive_field", descriptiveFieldId, EntityOperation.GET, null, null, Boolean.valueOf(skipAuth), null);
        // The single plan is returned as the raw GET data, not wrapped under "descriptive_fields".
        return (JSONObject) apiRequest.er.getData();
    }

    // Role holders of the change: [{"id","role":{"id"},"user":{"id"}}].
    public JSONArray getAllRolesOfAChange(long changeId) throws Exception
    {
        JSONArray roles = new JSONArray();
        DataObject rolesDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping", new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeId, QueryConstants.EQUAL));
        Iterator rows = rolesDO.getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject role = new JSONObject();
            // The row id becomes JSON null when the row has no ID column, so every role object
            // keeps the same three keys.
            role.put("id", row.hasColumn("ID") ? row.get("ID") : JSONObject.NULL);
            role.put("role", new JSONObject().put("id", row.get("ROLEID")));
            role.put("user", new JSONObject().put("id", row.get("USERID")));
            roles.put(role);
        }
        return roles;
    }

    // ---- authorisation helpers

    // Per stage (internal name), what the user may do on the change.
    public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId) throws Exception
    {
        JSONObject permissions = new JSONObject();
        // One permission lookup is made per configured stage, keyed by the name from
        // getAllStageIDWithName, giving for example {"Planning":{...},"Close":{}}. A stage with no
        // "MAIN" permissions maps to an empty object.
        for (Map.Entry<Long, String> stage : ChangeAdminUtil.getInstance().getAllStageIDWithName().entrySet()) {
            HashMap<String, Hashtable> stagePerm = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, String.valueOf(changeId), stage.getKey(), userId);
            Hashtable main = stagePerm == null ? null : stagePerm.get("MAIN");
            permissions.put(stage.getValue(), main == null ? new JSONObject() : new JSONObject(main));
        }
        return permissions;
    }

    // Links of a change are shown to users authorised for it or associated with it.
    public boolean handleLinks(AuthInfo authInfo, EntityBeanObject changeBean, APIRequest apiRequest, boolean isAuthorized) throws Exception
    {
        // An authorised caller is passed through without a lookup. A bean with no id cannot be
        // matched, so the given false is returned.
        if (isAuthorized || changeBean == null || !changeBean.has("id")) {
            return isAuthorized;
        }
        // Boolean.TRUE.equals treats a null answer as not associated.
        return Boolean.TRUE.equals(AccessTheChange.getInstance().isUserAssociatedToChange(changeBean.getLong("id"), apiRequest.userId));
    }

    // The status being set with its stage: {"id", "stage":{"id","internal_name"}}, kept on the
    // request as "USER_GIVEN_STATUSINFO"; null when none.
    public JSONObject fetchStatusJSONForAuth(EntityBeanObject changeBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
    {
        if (changeBean == null || changeBean.optJSONObject("status") == null) {
            return null;
        }
        // A non-empty diff without status, such as an edit of the title alone, needs no status
        // check. A null or empty diff, as on create, carries on.
        if (diff != null && !diff.isEmpty() && !diff.containsKey("status")) {
            return null;
        }
        // optLong gives 0 when the status object has no id, and that 0 is what gets looked up.
        Long statusId = changeBean.getJSONObject("status").optLong("id");
        Object stageId = DataAccessUtil.getInstance().get("Change_StatusDefinition", new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusId, QueryConstants.EQUAL)).getFirstValue("Change_StatusDefinition", "WFSTAGEID");
        // When the status has no stage, nothing is stored on the request.
        if (stageId == null) {
            return null;
        }
        JSONObject stage = new JSONObject().put("id", stageId).put("internal_name", ChangeAdminUtil.getInstance().getStageName((Long) stageId, null));
        JSONObject statusJSON = new JSONObject().put("id", statusId).put("stage", stage);
        apiRequest.setTransientValue("USER_GIVEN_STATUSINFO", statusJSON);
        return statusJSON;
    }

    // The template the change is (or will be) on, kept on the request as "templateid".
    public Long setTransientValueTemplate(EntityBeanObject changeBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception
    {
        Long templateId = null;
        // The template being set wins over the stored one. When neither bean has a template, null
        // is stored under "templateid".
        if (changeBean != null && changeBean.optJSONObject("template") != null) {
            templateId = changeBean.getJSONObject("template").optLong("id");
        } else if (oldBean != null && oldBean.optJSONObject("template") != null) {
            templateId = oldBean.getJSONObject("template").optLong("id");
        }
        apiRequest.setTransientValue("templateid", templateId);
        return templateId;
    }

    // The change a new change is copied from ("copy_from" in the input), or null.
    public Long getCopyChangeID(APIRequest apiRequest)
    {
        if (apiRequest == null) {
            return null;
        }
        // A value already set on the request wins over the "copy_from" parameter.
        Object copyId = apiRequest.getTransientValue("copy_change_id");
        if (copyId == null && apiRequest.inputData != null && apiRequest.inputData.getParams() != null) {
            Object param = (Object) apiRequest.inputData.getParams().get("copy_from");
            // Request parameters may arrive as String arrays, and only the first element is used,
            // so ["42"] gives 42.
            copyId = param instanceof String[] ? ((String[]) param)[0] : param;
        }
        // The value is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
        return copyId == null ? null : Long.valueOf(copyId.toString());
    }

    // Whether the change the request is about runs a workflow.
    public boolean hasWorkFlowConfigured(APIRequest apiRequest) throws Exception
    {
        Long changeId = apiRequest.navigationInfo.getParentId();
        // Uses the same parent or grandparent resolution as getParentChangeJSON.
        if (!"change".equals(apiRequest.navigationInfo.getParentEntity().getName()) && apiRequest.navigationInfo.getGrandParentInfo() != null) {
            changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        }
        DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        // Returns false both when the change has no row and when its WFID is null.
        return !changeDO.isEmpty() && changeDO.getFirstValue("ChangeDetails", "WFID") != null;
    }

    /**
     * Turns v3 change JSON into the older (v1) shape in place: a lookup object becomes its name,
     * a time object its value, and nested objects are turned the same way.
     */
    public void convertV3ToV1(JSONObject json) throws Exception
    {
        if (json == null) {
            return;
        }
        // Keys are copied so values can be replaced during the loop. Only JSONObject values are
        // touched; arrays and plain values stay as they are.
        for (Object keyObj : new ArrayList(json.keySet())) {
            String key = (String) keyObj;
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // A small object with a name, three keys at most, counts as a lookup, so
                // {"id":2,"name":"High"} becomes "High". A larger object with a name falls through
                // to the checks below.
                if (object.has("name") && object.length() <= 3) {
                    json.put(key, object.get("name"));
                } else if (object.has("value") && object.has("display_value")) {
                    // {"value":"123","display_value":"..."} becomes "123", and the object is not
                    // recursed into.
                    json.put(key, object.get("value"));
                } else {
                    convertV3ToV1(object);
                }
            }
        }
    }
}
