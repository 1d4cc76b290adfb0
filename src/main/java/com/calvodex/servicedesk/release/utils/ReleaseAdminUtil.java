/*
 * Reads the release administration tables through DataAccess and turns rows into EntityBeanObject
 * beans. Stages come from ReleaseStageDefinition, statuses from StatusDefinition matched by
 * STATUSID to ReleaseStageBasedStatus, roles from ReleaseRoles, and templates from
 * ReleaseTemplateDetails. The ReleaseStages enum fixes the stage internal names and the order of
 * every per-stage map built here. Stage and status lookups share two ConcurrentHashMap caches held
 * by the singleton, keyed by id or by lower-cased name. Entries are written only when a lookup
 * finds something, and nothing in this class removes them.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Release administration: the stages a release goes through (ReleaseStageDefinition), the statuses
 * of each stage (ReleaseStageBasedStatus with StatusDefinition, the statuses the release's status field names), the release roles
 * (ReleaseRoles) and the release templates (ReleaseTemplateDetails). Looked-up beans are cached
 * until the tables change.
 */
public class ReleaseAdminUtil {

    private static Logger logger = Logger.getLogger(ReleaseAdminUtil.class.getName());

    /**
     * This stays null until the first call to getInstance, which is synchronized.
     */
    private static ReleaseAdminUtil instance = null;

    /**
     * The declaration order is the stage order used by every per-stage map built here and in
     * ReleaseAPIUtil. SUBMISSION and COMMON carry no descriptive or attachment fields.
     */
    public enum ReleaseStages {
        SUBMISSION("submission", new String[0], new String[0]),
        PLANNING("planning", new String[]{"release_plan", "rollout_plan", "backout_plan", "checklists"}, new String[]{"planning_attachments"}),
        IMPLEMENTATION("implementation", new String[]{"build_plan", "implementation_notes"}, new String[]{"implementation_attachments"}),
        TESTING("testing", new String[]{"test_plan", "test_results"}, new String[]{"testing_attachments"}),
        UAT("uat", new String[]{"uat_plan", "uat_results"}, new String[]{"uat_attachments"}),
        DEPLOYMENT("deployment", new String[]{"deployment_plan", "deployment_notes"}, new String[]{"deployment_attachments"}),
        TRAINING("training", new String[]{"training_plan", "training_notes"}, new String[]{"training_attachments"}),
        REVIEW("review", new String[]{"review_notes"}, new String[]{"review_attachments"}),
        CLOSE("close", new String[]{"closure_comments"}, new String[]{"close_attachments"}),
        COMMON("common", new String[0], new String[0]);

        private final String internalName;
        private final List<String> descriptiveFields;
        private final List<String> attachmentFields;

        ReleaseStages(String internalName, String[] descriptiveFields, String[] attachmentFields) {
            this.internalName = internalName;
            // The arrays are wrapped read-only, so the getters return lists that callers cannot
            // change.
            this.descriptiveFields = Collections.unmodifiableList(Arrays.asList(descriptiveFields));
            this.attachmentFields = Collections.unmodifiableList(Arrays.asList(attachmentFields));
        }

        public String getInternalName() {
            return internalName;
        }

        public List<String> getDescriptiveFields() {
            return descriptiveFields;
        }

        public List<String> getAttachmentFields() {
            return attachmentFields;
        }
    }

    public enum ReleaseRoles {
        RELEASE_MANAGER("release_manager"), RELEASE_ENGINEER("release_engineer"), RELEASE_REQUESTER("release_requester");

        private final String internalName;

        ReleaseRoles(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    /**
     * This cache holds beans from two lookups under distinct prefixes: "id:<stageId>" from
     * getStageDetails(Long, boolean) and "name:<lower-cased name>" from
     * getReleaseStageBeanFromCache. The prefixes mean a stage id can never collide with a stage
     * name.
     */
    private final Map<String, EntityBeanObject> stageCache = new ConcurrentHashMap<String, EntityBeanObject>();
    /**
     * Keys are "id:<statusId>" from getStatusDetails and "<stageId>:<lower-cased name>" from
     * getReleaseStatusBeanFromCache. Callers receive the cached bean object itself.
     */
    private final Map<String, EntityBeanObject> statusCache = new ConcurrentHashMap<String, EntityBeanObject>();

    public static synchronized ReleaseAdminUtil getInstance() {
        if (instance == null) {
            instance = new ReleaseAdminUtil();
        }
        return instance;
    }

    private EntityBeanObject stageBean(Row row) {
        EntityBeanObject stage = new EntityBeanObject();
        stage.put("id", row.get("STAGEID"));
        stage.put("name", row.get("NAME"));
        // A null INTERNALNAME is stored as JSONObject.NULL, so the key is present with a JSON
        // null. A null STAGEINDEX becomes 0.
        stage.put("internal_name", row.get("INTERNALNAME") == null ? JSONObject.NULL : row.get("INTERNALNAME"));
        stage.put("stage_index", row.get("STAGEINDEX") == null ? 0 : row.get("STAGEINDEX"));
        return stage;
    }

    /** Every stage in stage_index order. */
    public JSONArray getAllReleaseStages() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
        query.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "*"));
        // The query orders the rows by STAGEINDEX, so the array follows that column. A stage with
        // a null index still shows 0 in its bean.
        query.addSortColumn(new SortColumn(Column.getColumn("ReleaseStageDefinition", "STAGEINDEX"), true));
        JSONArray stages = new JSONArray();
        Iterator it = DataAccess.get(query).getRows("ReleaseStageDefinition");
        while (it.hasNext()) {
            stages.put(stageBean((Row) it.next()));
        }
        return stages;
    }

    private EntityBeanObject findStage(Criteria criteria) throws Exception {
        DataObject dobj = DataAccess.get("ReleaseStageDefinition", criteria);
        // The first row is used when several stages match, and null is returned when none does.
        return dobj.isEmpty() ? null : stageBean(dobj.getFirstRow("ReleaseStageDefinition"));
    }

    /** The stage by internal name or, failing that, by display name (case ignored). */
    public EntityBeanObject getStageDetails(String stageName) throws Exception {
        if (stageName == null) {
            return null;
        }
        // The internal name is tried first, and the display name only when that finds nothing. So
        // a name equal to one stage's internal name and another stage's display name resolves to
        // the first of those stages.
        EntityBeanObject stage = findStage(new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), stageName, QueryConstants.EQUAL, false));
        return stage != null ? stage : findStage(new Criteria(Column.getColumn("ReleaseStageDefinition", "NAME"), stageName, QueryConstants.EQUAL, false));
    }

    public EntityBeanObject getStageDetails(Long stageId, boolean useCache) throws Exception {
        if (stageId == null) {
            return null;
        }
        // A bean is cached only when found, so an unknown id is queried again on every call. With
        // useCache false the database is read, and the result still replaces the cache entry.
        String key = "id:" + stageId;
        EntityBeanObject stage = useCache ? stageCache.get(key) : null;
        if (stage == null) {
            stage = findStage(new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"), stageId, QueryConstants.EQUAL));
            if (stage != null) {
                stageCache.put(key, stage);
            }
        }
        return stage;
    }

    public EntityBeanObject getReleaseStageBeanFromCache(String stageName, boolean useCache) throws Exception {
        // The name is lower-cased, so "Planning" and "planning" share the key "name:planning". A
        // null name makes getStageDetails return null, so nothing is cached for it.
        String key = "name:" + (stageName == null ? "" : stageName.toLowerCase());
        EntityBeanObject stage = useCache ? stageCache.get(key) : null;
        if (stage == null) {
            stage = getStageDetails(stageName);
            if (stage != null) {
                stageCache.put(key, stage);
            }
        }
        return stage;
    }

    public Long getStageId(String stageName) throws Exception {
        // Goes through the name cache, so after the first successful lookup a repeated name costs
        // no query.
        EntityBeanObject stage = getReleaseStageBeanFromCache(stageName, true);
        return stage == null ? null : stage.getLong("id");
    }

    /**
     * When stageStatusRow is given, the bean also carries its stage id and STATUSTYPE. Without it,
     * those two keys are absent.
     */
    private EntityBeanObject statusBean(Row statusRow, Row stageStatusRow) {
        EntityBeanObject status = new EntityBeanObject();
        status.put("id", statusRow.get("STATUSID"));
        status.put("name", statusRow.get("STATUSNAME"));
        status.put("internal_name", statusRow.get("INTERNALNAME") == null ? JSONObject.NULL : statusRow.get("INTERNALNAME"));
        status.put("color", statusRow.get("STATUSCOLOR") == null ? JSONObject.NULL : statusRow.get("STATUSCOLOR"));
        if (stageStatusRow != null) {
            status.put("stage", new JSONObject().put("id", stageStatusRow.get("STAGEID")));
            status.put("status_type", stageStatusRow.get("STATUSTYPE"));
        }
        return status;
    }

    public EntityBeanObject getStatusDetails(Long statusId, boolean useCache) throws Exception {
        if (statusId == null) {
            return null;
        }
        String key = "id:" + statusId;
        EntityBeanObject status = useCache ? statusCache.get(key) : null;
        if (status == null) {
            // An unknown status returns null before anything is cached.
            DataObject dobj = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
            if (dobj.isEmpty()) {
                return null;
            }
            // A status mapped to several stages takes its stage from the first mapping row. A
            // status with no mapping gets no stage or status_type.
            DataObject mapDO = DataAccess.get("ReleaseStageBasedStatus", new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), statusId, QueryConstants.EQUAL));
            status = statusBean(dobj.getFirstRow("StatusDefinition"), mapDO.isEmpty() ? null : mapDO.getFirstRow("ReleaseStageBasedStatus"));
            // The bean is cached under its id even when useCache is false, replacing any earlier
            // bean.
            statusCache.put(key, status);
        }
        return status;
    }

    /** The status of the stage by internal name (or name). */
    public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean useCache) throws Exception {
        // Uses the same lookup and cache keys as getReleaseStatusBeanFromCache.
        return getReleaseStatusBeanFromCache(stageId, statusName, useCache);
    }

    /**
     * The statuses of a stage, narrowed by a criteria object {"field": "status_type" | "name" |
     * "internal_name", "values": [...]} when one is given.
     */
    public JSONArray getReleaseStatuses(Long stageId, JSONObject statusCriteria) throws Exception {
        JSONArray statuses = new JSONArray();
        // One StatusDefinition query runs per mapping row. A mapping whose status row no longer
        // exists is skipped rather than stopping the list.
        Iterator it = DataAccess.get("ReleaseStageBasedStatus", new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL)).getRows("ReleaseStageBasedStatus");
        while (it.hasNext()) {
            Row mapRow = (Row) it.next();
            DataObject dobj = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), mapRow.get("STATUSID"), QueryConstants.EQUAL));
            if (dobj.isEmpty()) {
                continue;
            }
            EntityBeanObject status = statusBean(dobj.getFirstRow("StatusDefinition"), mapRow);
            // Filtering runs on the built bean, so the criteria's field names bean keys such as
            // name or status_type, not column names.
            if (matches(status, statusCriteria)) {
                statuses.put(status);
            }
        }
        return statuses;
    }

    private boolean matches(JSONObject bean, JSONObject criteria) {
        // Null criteria, or criteria with no "field", match every status.
        if (criteria == null || !criteria.has("field")) {
            return true;
        }
        // Both sides are compared as text ignoring case, so a numeric status_type of 1 matches
        // values ["1"] as well as [1].
        String value = String.valueOf(bean.opt(criteria.getString("field")));
        JSONArray values = criteria.optJSONArray("values");
        // A single "value" is compared when no "values" array is given.
        if (values == null) {
            return value.equalsIgnoreCase(String.valueOf(criteria.opt("value")));
        }
        for (int i = 0; i < values.length(); i++) {
            if (value.equalsIgnoreCase(String.valueOf(values.opt(i)))) {
                return true;
            }
        }
        return false;
    }

    /** A status of the stage by internal name (or name), case ignored. */
    public EntityBeanObject getReleaseStatusBeanFromCache(Long stageId, String statusName, boolean useCache) throws Exception {
        // The key joins the stage id and the lower-cased name. For example, stage 4 and
        // "Completed" give "4:completed".
        String key = stageId + ":" + (statusName == null ? "" : statusName.toLowerCase());
        EntityBeanObject status = useCache ? statusCache.get(key) : null;
        if (status == null) {
            JSONArray statuses = getReleaseStatuses(stageId, null);
            // All statuses of the stage are loaded, and the first whose internal_name or name
            // equals statusName, ignoring case, is taken. A null statusName matches nothing and
            // returns null.
            for (int i = 0; i < statuses.length() && status == null; i++) {
                EntityBeanObject candidate = (EntityBeanObject) statuses.get(i);
                if (statusName != null && (statusName.equalsIgnoreCase(candidate.optString("internal_name")) || statusName.equalsIgnoreCase(candidate.optString("name")))) {
                    status = candidate;
                }
            }
            // A status that is not found is not cached, so the next call for it queries again.
            if (status != null) {
                statusCache.put(key, status);
            }
        }
        return status;
    }

    private EntityBeanObject roleBean(Row row) {
        EntityBeanObject role = new EntityBeanObject();
        role.put("id", row.get("ROLEID"));
        role.put("name", row.get("NAME"));
        role.put("internal_name", row.get("INTERNALNAME"));
        // A missing description is stored as JSONObject.NULL, so the key is present.
        role.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION"));
        // A prominent role (manager, requester) is held by one user per release.
        role.put("prominent", Boolean.TRUE.equals(row.get("PROMINENT")));
        return role;
    }

    public JSONArray getAllReleaseRoles() throws Exception {
        JSONArray roles = new JSONArray();
        // A null criteria reads every row of ReleaseRoles, in the order the rows are returned.
        Iterator it = DataAccess.get("ReleaseRoles", (Criteria) null).getRows("ReleaseRoles");
        while (it.hasNext()) {
            roles.put(roleBean((Row) it.next()));
        }
        return roles;
    }

    public EntityBeanObject getReleaseRoleDetails(Long roleId, boolean useCache) throws Exception {
        DataObject dobj = DataAccess.get("ReleaseRoles", new Criteria(Column.getColumn("ReleaseRoles", "ROLEID"), roleId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : roleBean(dobj.getFirstRow("ReleaseRoles"));
    }

    // Fields a release keeps for itself (set by its stages, operations and listeners), on no form.
    private static final List<String> NON_LAYOUT_FIELDS = Arrays.asList("id", "template", "stage", "status", "short_description", "deleted_time", "notes_present", "roles");

    /**
     * LAYOUT_WISE_FIELDS: each stage (internal name) to the fields of its form, and "general" to
     * the release's own fields, shown at every stage. A stage's form holds its static fields
     * (ReleaseConstants.STAGE_WISE_STATIC_FIELDS); the submission form holds the general fields
     * too, with the stage and status a new release starts in.
     */
    private LinkedHashMap<String, ArrayList<String>> getLayoutWiseFields() throws Exception {
        // Every stage's static fields are gathered first so they can be kept out of the general
        // list.
        List<String> stageFields = new ArrayList<String>();
        for (List<String> fields : ReleaseConstants.STAGE_WISE_STATIC_FIELDS.values()) {
            stageFields.addAll(fields);
        }
        ArrayList<String> general = new ArrayList<String>();
        // A UDF holder adds the names of all its dynamic fields. Other fields are added only if
        // they are not child entities, not in NON_LAYOUT_FIELDS and not already a stage field.
        for (Field field : EntityFields.getFields(Entity.getByName("release"))) {
            if (field.isUDFFieldHolder()) {
                general.addAll(UDFValueHandler.getDynamicFields(field).keySet());
            } else if (!field.isChildEntity() && !NON_LAYOUT_FIELDS.contains(field.getName()) && !stageFields.contains(field.getName())) {
                general.add(field.getName());
            }
        }
        LinkedHashMap<String, ArrayList<String>> layout = new LinkedHashMap<String, ArrayList<String>>();
        // GENERAL is added first, then one entry per ReleaseStages value in enum order. A stage
        // with no static fields gets an empty list.
        layout.put(ReleaseConstants.GENERAL, general);
        for (ReleaseStages stage : ReleaseStages.values()) {
            List<String> fields = ReleaseConstants.STAGE_WISE_STATIC_FIELDS.get(stage.getInternalName());
            // Each stage gets a copy, so adding the general fields to submission below leaves the
            // lists in ReleaseConstants unchanged.
            layout.put(stage.getInternalName(), fields == null ? new ArrayList<String>() : new ArrayList<String>(fields));
        }
        ArrayList<String> submission = layout.get(ReleaseStages.SUBMISSION.getInternalName());
        // The submission list becomes its own static fields, then every general field, then STAGE
        // and STATUS. The general list also stays under GENERAL unchanged.
        submission.addAll(general);
        submission.add(ReleaseConstants.STAGE);
        submission.add(ReleaseConstants.STATUS);
        return layout;
    }

    /**
     * The template's properties by column, with its default field values (a JSON object) under
     * DEFAULT_TEMPLATE_VALUES_FIELDS, its stage definitions under STAGEDEFINITION_MAP and the
     * fields of each stage's form under LAYOUT_WISE_FIELDS.
     */
    public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception {
        HashMap properties = new HashMap();
        // The layout does not depend on the template, so it is present even when no template row
        // is found.
        properties.put("LAYOUT_WISE_FIELDS", getLayoutWiseFields());
        DataObject dobj = DataAccess.get("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        // For an unknown template every stage maps to null, the defaults are an empty object, and
        // no template columns are added.
        if (dobj.isEmpty()) {
            LinkedHashMap<String, JSONObject> stageMap = new LinkedHashMap<String, JSONObject>();
            for (ReleaseStages stage : ReleaseStages.values()) {
                stageMap.put(stage.getInternalName(), null);
            }
            properties.put("STAGEDEFINITION_MAP", stageMap);
            properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", new JSONObject());
            return properties;
        }
        Row row = dobj.getFirstRow("ReleaseTemplateDetails");
        // Each column of the first template row is added under its own column name, next to the
        // three computed keys.
        for (String column : row.getColumns()) {
            properties.put(column, row.get(column));
        }
        // hasColumn is checked first, so a row that lacks the column gives null instead of a read.
        Object defaults = row.hasColumn("DEFAULT_VALUES") ? row.get("DEFAULT_VALUES") : null;
        // STAGEDEFINITION_MAP: each stage (internal name) to its definition on the template; the
        // template keeps it as JSON in STAGE_DEFINITIONS.
        Object stageDefinitions = row.hasColumn("STAGE_DEFINITIONS") ? row.get("STAGE_DEFINITIONS") : null;
        // The stored value is parsed as JSON text. A stage missing from it maps to null, and keys
        // for names not in ReleaseStages are never read.
        JSONObject definitions = stageDefinitions == null ? new JSONObject() : new JSONObject(stageDefinitions.toString());
        LinkedHashMap<String, JSONObject> stageMap = new LinkedHashMap<String, JSONObject>();
        for (ReleaseStages stage : ReleaseStages.values()) {
            stageMap.put(stage.getInternalName(), definitions.optJSONObject(stage.getInternalName()));
        }
        properties.put("STAGEDEFINITION_MAP", stageMap);
        // The defaults are parsed into a new JSONObject, so callers get an object rather than the
        // raw column value. Text that is not valid JSON makes the JSONObject constructor throw.
        properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", defaults == null ? new JSONObject() : new JSONObject(defaults.toString()));
        return properties;
    }
}
