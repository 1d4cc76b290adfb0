/*
 * Adapts the generic entity handler to projects. It shapes project input before it is persisted
 * and decides authorization for each operation. It narrows list and allowed-value queries to
 * projects the user may see or edit, and it formats history and system-log entries for projects
 * and their children. History rendering shares state through transient values on the current API
 * request: transformHistoryDiffRow records history ids against task or milestone ids, and
 * transformHistoryJson reads those maps. So a history entry gets task or milestone data from the
 * map only if its diff rows were transformed earlier in the same request. Deletion removes the
 * project's tasks before delegating, then cancels linked child changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectHandler extends DefaultEntityHandler {

    public ProjectHandler(Entity entityObject) {
        super(entityObject);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The input bean is changed in place before the base conversion runs, so the members and
        // template sub-entities added here become part of the DataObject built from it.
        JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        ProjectUtil.getInstance().addProjectMember(apiRequest);
        JSONObject project_template = inputJson.optJSONObject("template");
        // optJSONObject gives null for a missing key or a non-object value, so the template is
        // expanded only when an actual object was sent.
        if (project_template != null && project_template != JSONObject.NULL) { // No I18N
            ProjectUtil.getInstance().addSubEntityFromTemplate(apiRequest);
        }
        DataObject dob = super.convertToDO(apiRequest);
        // Guarantees a Project_Fields row for the new project even when the input produced none,
        // keyed by the PROJECTID the base conversion put into ProjectDetails.
        if (!dob.containsTable("Project_Fields")) { // No I18N
            Row r = new Row("Project_Fields"); // No I18N
            r.set("PROJECTID", dob.getFirstValue("ProjectDetails", "PROJECTID"));
            dob.addRow(r);
        }
        return dob;
    }

    /** A move to Closed without an actual end time ends the project at the end of the day. */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // handleClose runs only when the input carries a status object. It compares against the
        // bean as it stood before the edit, and it runs before the base update, which builds the
        // rows from this same input bean.
        if (apiRequest.inputData.getCurrentBeanObject().optJSONObject("status") != null) {
            ProjectUtil.getInstance().handleClose(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject());
        }
        super.updateDOForEdit(apiRequest, dobj);
    }


    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) {
        // Imports and requests flagged to skip authorization are allowed without any permission
        // lookup.
        if (apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        try {
            // The id comes from the bean if one is given; otherwise it comes from the request's
            // entity id, but only when the original entity is project itself. For a child entity
            // with no bean it stays null.
            Long projectId = eob != null ? eob.getId() : null;
            if (projectId == null && info.originalEntity.getName().equals("project")) {
                projectId = apiRequest.entityId;
            }
            switch (info.originalEntityOperation) {
                case ADD:
                    // Adding is a global permission, so no project id is passed.
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null); // No I18N
                case GET:
                    // Each GET resets the projectList transient value to an empty list before any
                    // check runs.
                    apiRequest.setTransientValue("projectList", new ArrayList<>());
                    // Null when there is no navigation info or the navigation has no parent
                    // entity.
                    String parentEntity = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentEntity() != null ? apiRequest.navigationInfo.getParentEntity().getName() : null : null;
                    if (info.isGetList) {
                        // A list only needs access to the projects tab; restricting which rows are
                        // listed is left to applyScopingRulesForSelectQuery.
                        return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
                    } else if (info != null && "metainfo".equals(info.operationName) && "release_project_association".equals(parentEntity)) {
                        // Metainfo requested under a release-project association defers to the
                        // base check, which is told to check GET on the parent.
                        info.parentOpertionToCheck = EntityOperation.GET;
                        return super.isAuthorized(info, definedRoles, eob, apiRequest);
                    } else {
                        // A cached true skips the lookup. A false or missing value falls through
                        // to the ViewProject check for this project id.
                        Boolean permission = (Boolean) apiRequest.getTransientValue("isUserPermittedToViewproject");
                        return permission != null && permission ? permission : ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null); // No I18N
                    }
                case UPDATE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null); // No I18N
                case DELETE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId, null, null); // No I18N
            }
        } catch (Exception ex) {
            // Any exception is logged at INFO and access is denied. Operations not handled by the
            // switch also reach the final false.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        return ProjectUtil.getInstance().fillHistoryMappingIds(operation, childEntityName, entityIDMap);
    }

    /**
     * Maps a field to the column key that history diffs are stored under. Project and milestone
     * take precedence, then any entity whose name contains "task", then the named child entities.
     * Columns or entities that match no case keep the raw column name.
     */
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if ("project".equals(entityName) || "milestone".equals(entityName)) {
            // Dynamic project fields are keyed by their display value instead of a column.
            if ("project".equals(entityName) && field.isDynamicField()) {
                columnName = field.getDisplayValue();
            } else if (columnName.equals("COMMENT")) {
                columnName = "Comments"; // No I18N
            } else if (columnName.equals("DEPARTMENTID")) {
                columnName = "DepartmentId"; // No I18N
            } else if (columnName.equals("SITEID")) {
                columnName = "SiteID"; // No I18N
            } else {
                // Capitalizes only the first letter: for example "TITLE" becomes "Title" and
                // "SCHEDULEDSTARTTIME" becomes "Scheduledstarttime".
                columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
            }

        } else if (entityName.contains("task")) {
            // Matches by substring, so every entity name containing "task" is mapped through the
            // task attribute table.
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);

        } else if ("project_member".equals(entityName)) {
            // Columns other than these three keep their raw name.
            if (field.getColumnName().equalsIgnoreCase("USERID")) {
                columnName = "Userid";
            } else if (field.getColumnName().equalsIgnoreCase("PROJECTROLEID")) {
                columnName = "Roleid";
            } else if (field.getColumnName().equalsIgnoreCase("ISACTIVE")) {
                columnName = "Isactive";
            }
        } else if ("attachment".equals(entityName)) {
            if ("ATTACHMENTNAME".equals(columnName)) {
                columnName = "FileName";
            }
        } else if ("worklog".equals(entityName)) {
            // Same capitalization as for projects, e.g. "DESCRIPTION" becomes "Description".
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        } else if ("comment".equals(entityName)) {
            columnName = "Comments";
        }
        return columnName;
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity relobj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        // With no partial object there is nothing to diff, and an empty list is returned.
        if (partialObj != null) {
            if ("attachment".equals(partialObj.getEntityOrRelationName())) {
                // The id is removed from the partial bean before the base method builds diffs from
                // it.
                partialObj.remove("id");
            }
            if ("worklog".equals(relobj.getName())) {
                partialObj.remove("id");
                Long timeSpentValue = (Long) partialObj.opt("time_spent"); // No I18N
                // The raw time_spent number is replaced by the display string the worklog field
                // definition produces.
                partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, relobj.getFieldByName("time_spent"))); // No I18N
            } else if ("project_member".equals(relobj.getName())) {
                partialObj.remove("id");
            } else if ("task_dependency".equals(relobj.getName())) {
                // Dependencies bypass the base diff and always yield two entries with null old
                // values: the dependency's id and its title.
                List<FieldDiff> fieldDiffs = new ArrayList<>();
                fieldDiffs.add(new FieldDiff("DependencyId", null, partialObj.getId())); // No I18N
                fieldDiffs.add(new FieldDiff("DependencyTitle", null, partialObj.getString("title"))); // No I18N
                return fieldDiffs;
            }
            return super.getHistoryDiffValuesForChildOperation(relobj, partialObj, childDO);
        }
        return new ArrayList<>();
    }

    /**
     * Chooses the history operation key from the entity being changed. For attachments the key
     * also depends on which parents appear in entityIDMap.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String operationName = operation;
        if ("project".equals(entityName) || "milestone".equals(entityName) || "project_member".equals(entityName)) {
            operationName = ProjectUtil.getInstance().transformOperationNameForHistory(operation, entityName);
        } else if ("attachment".equals(entityName)) {
            // Any operation containing "add" becomes ADD, and everything else becomes DELETE. Only
            // operation is reassigned, so operationName keeps the original string if no parent key
            // below matches.
            operation = operation.contains("add") ? "ADD" : "DELETE";
            // The most specific parent wins. For example, "add" with a map holding milestone and
            // project gives "ADD_MileStoneAttachment"; adding project_task to that map gives
            // "ADD_TaskAttachment".
            if (entityIDMap.containsKey("project_task") || entityIDMap.containsKey("milestone_task")) {
                operationName = operation + "_TaskAttachment";
            } else if (entityIDMap.containsKey("milestone")) {
                operationName = operation + "_MileStoneAttachment";
            } else if (entityIDMap.containsKey("project")) {
                operationName = operation + "_ProjectAttachment";
            }
        } else if ("worklog".equals(entityName)) {
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // e.g. whatever the task transform returns, followed by "taskworklog".
            operationName = operationName + "taskworklog";
        } else if ("comment".equals(entityName)) {
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // "task" is inserted only when the map has a key for this handler's own entity name;
            // "Comment" is always appended last.
            if (entityIDMap.containsKey(entity.getName())) {
                operationName = operationName + "task";
            }
            operationName = operationName + "Comment";
        }
        return operationName;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The base scoping is applied first, then the project-list scope is ANDed onto whatever
        // criteria the query holds; a query with no criteria takes the scope alone.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails"); // No I18N
        Criteria originalCrit = query.getCriteria();
        if (originalCrit == null) {
            query.setCriteria(scopingCrit);
        } else {
            query.setCriteria(originalCrit.and(scopingCrit));
        }
        // Under an MSP license the query is further modified for project scope.
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getMSPDeskUtil().modifyProjectScopeSQL(query, "0");
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // List-view filters receive the criteria unchanged, so every value the base allows is
        // offered for filtering.
        if ("list_view_filter".equals(apiRequest.inputData.getContextParam())) {
            return cri;
        }
        return ProjectUtil.getInstance().getCriteriaForAllowedValues(cri, referringEntityId, referringField, referEntData, apiRequest);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        JSONObject inputJson = inputData.getInputJSON();
        boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
        // Default exclusions, used for all requests that are not list-view filters; a list view
        // adds description to them.
        List excludeFields = new ArrayList<>(Arrays.asList("comment", "template", "milestone_completed", "project_type", "project_code", "requested_by","task_completed", "projected_on"));
        if (inputJson != null) {
            String forStr = inputJson.optString("for"); // No I18N
            if ("list_view_filter".equals(forStr)) {
                try {
                    // Site is hidden from filters when sites are disabled. An exception during
                    // this check is swallowed, and the field then goes through the normal filter
                    // rule.
                    if(field.getName().equals("site") && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
                        return false;
                    }
                } catch (Exception ex){}
                List excludeFieldsFilter = Arrays.asList("comment", "template", "id", "description");
                // Evaluated as members OR (base inclusion AND not excluded). Members is always
                // offered in filters, and the default exclusion list does not apply here, so
                // fields such as project_type can appear.
                return field.getName().equals("members") || includeField && !excludeFieldsFilter.contains(field.getName());
            } else if ("list_view".equals(forStr)) {
                excludeFields.add("description");
            }
        }
        return includeField && !excludeFields.contains(field.getName());
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.getJSONObject("fields"); // No I18N
        // getJSONObject throws if either hours field is missing from the base metadata, failing
        // the metainfo request.
        JSONObject estimated_hours = fields.getJSONObject("estimated_hours"); // No I18N
        JSONObject actual_hours = fields.getJSONObject("actual_hours");
        // Both hours fields are sortable but not searchable, whatever the base metadata said.
        estimated_hours.put("searchable", false); // No I18N
        estimated_hours.put("sortable", true); // No I18N
        actual_hours.put("searchable", false); // No I18N
        actual_hours.put("sortable", true); // No I18N
        return metaInfo;
    }

    /**
     * Partial fields may be returned for an unauthorized GET only when ProjectUtil reports the
     * user as an active member.
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        return ProjectUtil.getInstance().isActiveMemberInProject();
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // A null diff is passed back as is; otherwise field names are converted for this handler's
        // entity.
        if (histDiff != null) {
            return ProjectHistoryUtils.getInstance().convertHistoryDiffFieldNames(histDiff, entity.getName());
        }
        return histDiff;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // For a TaskID or Milestoneid diff row, records the row's HISTORYID mapped to the diff's
        // current value. The map lives on the request and is created on first use;
        // transformHistoryJson reads it later to attach the task or milestone to the history
        // entry.
        if (fieldOrColumnName.equals("TaskID") || fieldOrColumnName.equals("Milestoneid")) { // Add (taskid || milestoneid) -HISTORYID to map
            APIRequest apiRequest = APIContext.getAPIRequest();
            Map<Long, Long> histIdVsTaskIdMap;
            if (fieldOrColumnName.equals("TaskID")) {
                if(apiRequest.getTransientValue("histIdVsTaskIdMap") == null){
                    histIdVsTaskIdMap = new HashMap<>();
                }else{
                    histIdVsTaskIdMap = (Map) apiRequest.getTransientValue("histIdVsTaskIdMap");
                }
                // For example, HISTORYID 901 with current value "42" stores 901 mapped to 42; a
                // later row with the same history id overwrites it.
                histIdVsTaskIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
                apiRequest.setTransientValue("histIdVsTaskIdMap", histIdVsTaskIdMap);
            }else{
                Map<Long, Long> histIdVsMilestoneIdMap;
                if(apiRequest.getTransientValue("histIdVsMilestoneIdMap") == null){
                    histIdVsMilestoneIdMap = new HashMap<>(); 
                }else{
                    histIdVsMilestoneIdMap = (Map) apiRequest.getTransientValue("histIdVsMilestoneIdMap");
                }
                histIdVsMilestoneIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
                apiRequest.setTransientValue("histIdVsMilestoneIdMap", histIdVsMilestoneIdMap);
            }
        }
        return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        // The base transform runs first; the history id is read from the JSON after it.
        super.transformHistoryJson(historyJson, rowData);
        Long historyId = historyJson.getLong("id"); // No I18N
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<Long, Long> histIdVsTaskIdMap = (Map) apiRequest.getTransientValue("histIdVsTaskIdMap");
        Map<Long, Long> histIdVsMilestoneIdMap = (Map) apiRequest.getTransientValue("histIdVsMilestoneIdMap");
        Map<String, JSONObject> partialDataMap;
        JSONObject taskPartialData;
        JSONObject milestonePartialData;
        // Partial task and milestone data is cached on the request under keys such as "task_42"
        // and "milestone_7", so entries that refer to the same task fetch it only once.
        if(apiRequest.getTransientValue("projectPartialDataHolder") == null){
            partialDataMap = new HashMap<String, JSONObject>();
        }else{
            partialDataMap = (Map) apiRequest.getTransientValue("projectPartialDataHolder");
        }
        // A TASKID column on the row takes priority; otherwise the id recorded by
        // transformHistoryDiffRow for this history id is used. With neither, no task is attached.
        if (rowData.get("TASKID") != null || (histIdVsTaskIdMap != null && histIdVsTaskIdMap.get(historyId) != null)) {
            Long taskId = rowData.get("TASKID") != null ? rowData.getLong("TASKID") : histIdVsTaskIdMap.get(historyId);
            if (partialDataMap.get("task_" + taskId) == null) {
                Entity entityObject = Entity.getByName("task");
                taskPartialData = APIFrameworkUtil.getRefEntityPartialData(entityObject, taskId);
                partialDataMap.put("task_" + taskId, taskPartialData);
                apiRequest.setTransientValue("projectPartialDataHolder", partialDataMap);
            }else{
                taskPartialData =  partialDataMap.get("task_" + taskId);
            }
            historyJson.put("task", taskPartialData); // No I18N
        }
        // Same lookup as for tasks, using the MILESTONEID column or the milestone map.
        if (rowData.get("MILESTONEID") != null || (histIdVsMilestoneIdMap != null && histIdVsMilestoneIdMap.get(historyId) != null)) {
            Long milestoneId = rowData.get("MILESTONEID") != null ? rowData.getLong("MILESTONEID") : histIdVsMilestoneIdMap.get(historyId);
            if (partialDataMap.get("milestone_" + milestoneId) == null) {
                Entity entityObject = Entity.getByName("milestone");
                milestonePartialData = APIFrameworkUtil.getRefEntityPartialData(entityObject, milestoneId);
                partialDataMap.put("milestone_" + milestoneId, milestonePartialData);
                apiRequest.setTransientValue("projectPartialDataHolder", partialDataMap);
            }else{
                milestonePartialData = partialDataMap.get("milestone_" + milestoneId);
            }
            historyJson.put("milestone", milestonePartialData); // No I18N
        }
        return historyJson;
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Updates write no system log entry; every other operation uses the base behaviour.
        if(!operation.equals(EntityOperation.UPDATE)){
        super.populateSystemLog(resultJSON,operation,fieldDiff);
        }
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // No result means no log info, and null is returned.
        if (resultJSON == null) {
            return null;
        }
        // Builds a message from the partial fields present in the result, in the entity's
        // partial-field order. For example, column TITLE with value "Migration" gives "Title:
        // Migration".
        List<Field> partialFields = EntityFields.getPartialFields(this.entity);
        int size = partialFields.size();
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Field field = partialFields.get(i);
            String fieldName = field.getName();
            String columnName = field.getColumnName();
            if (resultJSON.has(fieldName)) {
                msg.append(columnName.substring(0, 1).toUpperCase())
                        .append(columnName.substring(1).toLowerCase())
                        .append(": ")
                        .append(resultJSON.optString(fieldName));
                // The separator is skipped only after the field at the last index of the
                // partial-field list.
                if (i != size - 1) msg.append(", ");
            }
        }
        HashMap<String, String> sysLogInfo = new HashMap<>();
        // The module name is the entity's system-log module in upper case.
        sysLogInfo.put("module", entity.getSysLogModule().toUpperCase());
        sysLogInfo.put("message", msg.toString());
        return sysLogInfo;
    }

    /**
     * Child change ids are collected before the project is deleted. Cancellation runs afterwards
     * with the request's entity id, and only when some ids were found. The project's tasks, those
     * of its milestones too, are deleted with it; its milestones go with its row.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        ArrayList<Long> childChangeIDs = ProjectUtil.getInstance().getParentChildChanges(apiRequest, "project");
        // The task ids come from a subquery on TaskToProjects keyed by the request's entity id,
        // and the database evaluates it inside the delete statement. This runs before the base
        // delete, while the project row still exists.
        SelectQuery projectTasks = new SelectQueryImpl(Table.getTable("TaskToProjects"));
        projectTasks.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
        projectTasks.setCriteria(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), apiRequest.entityId, 0));
        DataAccess.delete(new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID", projectTasks), 8));
        super.handleDelete(entityDO, apiRequest, entityJSON);
        // An empty id list skips the cancellation call.
        if (childChangeIDs.size() > 0) {
            ProjectChangeAssociationUtil.getInstance().cancelChildChangeOnProjectDelete(childChangeIDs, apiRequest.entityId);
        }
    }

    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo,List<FieldDiff> diffForHistory) throws Exception {
        // Needs both beans and at least one HTML field; otherwise no diff is added.
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(this.entity)) {
            List<Field> fields = EntityFields.getHtmlFields(this.entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                // Values are compared as strings first, and empty strings become null only once a
                // difference is found. So "" against "" adds nothing, while "" against "<p>x</p>"
                // adds a diff with a null old value.
                if(!oldVal.equals(newVal)){
                    oldVal = oldVal.equals("") ? null : oldVal;
                    newVal = newVal.equals("") ? null : newVal;
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
    }

    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // History is scoped to the projects that the logged-in user may access, over the
        // ProjectHistory table.
        return ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(APIContext.getLoggedInUserId(), "ProjectHistory", true, true); // No I18N
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Adding a project records no history here and returns an empty diff list; every other
        // operation delegates.
        if(!operation.equals("add")) {
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        }
        return new ArrayList<>();
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input,query);
        // A second-level sort is added only when the request sorts by one or more fields.
        if(input.getSortField()!=null || input.getSortFields()!=null) {
            ProjectUtil.getInstance().addSecondLevelSort(this.entity, query);
        }
    }

    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // A null child id records no history.
        if(id != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // An attachment added inside a sub-request whose parent is an ADD gets no separate
            // history entry; attachments changed under other parent operations do.
            if("attachment".equals(childEntity.getName()) && apiRequest.isSubRequest()){
                EntityOperation parentOperation = ((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation;
                if(parentOperation.equals(EntityOperation.ADD)){
                    return;
                }
            }
            super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO,entityIDMap);
        }
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // Predefined filters apply only when filter_by is present and the request is flagged as
        // coming from the web client.
        if (input.getFilterBy() != null && ((Boolean) APIContext.getAPIRequest().getTransientValue("fromWebClient"))) {
            JSONObject filterName = new JSONObject(input.getFilterBy());
            try {
                // Each named filter compares two columns of the same row. For example,
                // cost_violated compares TOT_TASKHOURS_COST with ESTIMATEDCOST. Unknown names go
                // to the base filter.
                switch (filterName.optString("name")) {
                    case "cost_violated":
                        return new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"),
                                Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"),
                                5);
                    case "hours_violated":
                        return new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"),
                                Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"),
                                5);
                    case "completed_ontime":
                        return new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"),
                                Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"),
                                6);
                    case "completed_offtime":
                        return new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"),
                                Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"),
                                5);
                    default:
                        return super.getFilterCriteria(sq, input, navigationInfo);
                }
            } catch (Exception e) {
                // After an exception the stack trace is printed, and control falls through to the
                // base filter below.
                e.printStackTrace();
            }
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }
    @Override
    protected String [] getFieldsForAllowedValues(){
         // Allowed-value lists for projects carry only id and title.
         return new String[]{"id","title"}; // No I18N
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        // The narrowing applies only when a relation entity's project field is being filled under
        // a release-project association. All other callers get the base criteria unchanged.
        if (referringEntity.isRelationEntity() && referringField.getName().equals("project") && apiRequest.navigationInfo.getParentEntity().getName().equals("release_project_association") ) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
            subQuery.addJoin(new Join(referringField.getTableName(),"ReleaseDetails",new String[]{"RELEASEID"}, new String[]{"RELEASEID"},2)); //No I18N
            // Only relation rows whose release has no DELETEDTIME take part in the subquery.
            Criteria trashCrit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);// No I18N
            subQuery.setCriteria(trashCrit);
            subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
            DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
            // The project's column is matched against the project values from relation rows of
            // releases still in use.
            Criteria notAssociatedProject = new Criteria(Column.getColumn("ProjectDetails", referringField.getColumnName()), column, 9); // No I18N
            Criteria projectListCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails"); //No I18N
            Long userId = apiRequest.userId;
            Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
            // Roles that hold EditProject; the user's project memberships are checked against
            // them.
            ArrayList rolesList = PermissionUtil.getInstance().getRolesWithPermission("EditProject"); //No I18N
            Criteria editPermissionCriteria = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
            sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
            // If the user's default project role can edit, the membership subquery works from
            // ProjectMembers alone for this user and these roles. Otherwise ProjectDetails is
            // joined to ProjectMembers, and the role and user conditions are applied to the joined
            // rows.
            if(defaultRole != null && rolesList.contains(defaultRole)){
                SelectQueryImpl projMemberSQL = new SelectQueryImpl(Table.getTable("ProjectMembers"));
                projMemberSQL.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
                Criteria projMemberCriteria = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0);
                projMemberCriteria = projMemberCriteria.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), rolesList.toArray(), 9));
                projMemberSQL.setCriteria(projMemberCriteria);
                DerivedColumn projMemberDerivedColumn = new DerivedColumn("PROJECTID", projMemberSQL);
                editPermissionCriteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projMemberDerivedColumn, 9);
            } else {
                Join projectmembersJoin = new Join("ProjectDetails", "ProjectMembers", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, "ProjectDetails", "ProjectMembers", 1);
                sql.addJoin(projectmembersJoin);
                editPermissionCriteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), rolesList.toArray(), 8);
                editPermissionCriteria = editPermissionCriteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0));
            }
            sql.setCriteria(editPermissionCriteria);
            // Either way, the edit condition is wrapped in a PROJECTID subquery on ProjectDetails
            // and matched against the outer ProjectDetails.PROJECTID.
            DerivedColumn dc = new DerivedColumn("PROJECTID", sql);
            editPermissionCriteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), dc, 8);
            projectListCriteria = editPermissionCriteria.and(projectListCriteria);
            Criteria associationCriteria = notAssociatedProject.and(projectListCriteria);
            // The association, project-list and edit conditions are ANDed onto the base criteria,
            // or used alone when the base returned null.
            criteria = criteria != null ? criteria.and(associationCriteria) : associationCriteria;
        }
        return criteria;
    }
}
