/*
 * Adapts the generic entity handler to milestones inside projects. It expands template input
 * before conversion, adds project-scope criteria to list queries and allowed-values lookups, and
 * maps each operation to a project permission check. It also reshapes history records. Steps share
 * per-request state through transient values on the APIRequest, such as the manually added owner
 * flag, the permitted-milestone list and a history-id-to-task-id map. transformHistoryJson can
 * only resolve a task id from that map if transformHistoryDiffRow stored it earlier in the same
 * request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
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
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneHandler extends DefaultEntityHandler {
    public MilestoneHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        // A template object in the input lets the project utility expand the request from that
        // template before the base conversion builds the DataObject; a missing template skips that
        // step.
        JSONObject milestone_template = inputJson.optJSONObject("template");
        if (milestone_template != null && milestone_template != JSONObject.NULL) {
            ProjectUtil.getInstance().addSubEntityFromTemplate(apiRequest);
        }
        return super.convertToDO(apiRequest);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        // When the caller names its required fields but leaves out owner, the owner column is
        // still selected under the alias owner, and a transient flag records that it was added
        // without being asked for. A null required-field list adds nothing.
        if (listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("owner")) {
            query.addSelectColumn(new Column("MileStoneDetails", "OWNERID", "owner"));
            apiRequest.setTransientValue("manuallyAddedOwnerFieldInTheQuery", true);
        }
        JSONArray jsonArray = super.converToJSONArray(apiRequest, query, listInfo);
        JSONArray permittedArray = new JSONArray();
        // For the allowed_values operation only rows whose id appears in milestonePermittedList
        // are returned, each with owner removed. For example, a permitted list [5, 9] over rows
        // with ids 5 and 7 returns just row 5. A null or empty list yields an empty array. The
        // list is read from the context request, not the apiRequest parameter.
        if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
            ArrayList<Long> permittedList = (ArrayList<Long>) APIContext.getAPIRequest().getTransientValue("milestonePermittedList");
            if (permittedList != null && !permittedList.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (permittedList.contains(jsonArray.getJSONObject(i).getLong("id"))) {
                        jsonArray.getJSONObject(i).remove("owner");
                        permittedArray.put(jsonArray.getJSONObject(i));
                    }
                }
            }
            return permittedArray;
        }
        return jsonArray;
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String firstTokenInPath = apiRequest.firstTokenInPath;
        // The top-level milestones path is only served for web-client list requests. Those pass
        // when the user may view the projects tab and the scope criteria value is not "-1"; every
        // other request on that path fails with 4007.
        if(authInfo.isGetList && apiRequest.getTransientValue("fromWebClient") != null && (boolean) apiRequest.getTransientValue("fromWebClient") && "milestones".equals(firstTokenInPath)){
            Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", null, null);
            return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && (scopingCrit.getValue() == null || (scopingCrit.getValue() != null && !scopingCrit.getValue().equals("-1")));
        } else if ("milestones".equals(firstTokenInPath)) {
            throw new SDPAPIException(4007);
        }
        try {
            // Server-side calls, imports and requests marked to skip authorization are allowed
            // without any permission lookup.
            if (!apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
                return true;
            }
            Long projectId = authInfo.parentInfo.getParentId();
            EntityOperation operation = authInfo.originalEntityOperation;
            Long ownerId = null;
            // The owner id comes from the existing record's owner object; an unparsable id throws
            // and is caught below, which denies access.
            if(authInfo.oldBean != null) {
                if(authInfo.oldBean.opt("owner") != null && JSONObject.NULL != authInfo.oldBean.opt("owner")) {
                    String ownerIdStr = authInfo.oldBean.getEntityBeanObject("owner").optString("id");
                    ownerId = Long.parseLong(ownerIdStr);
                }
            }
            switch (operation) {
                case GET:
                    // Every GET resets the milestoneList transient value to an empty list before
                    // the permission decision.
                    apiRequest.setTransientValue("milestoneList", new ArrayList<>());
                    if(authInfo.isGetList) {
                        // List access is scoped to the parent project from the navigation path,
                        // with the same projects-tab and "-1" rule as the web-client case.
                        Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", apiRequest.navigationInfo.getParentId(), null);
                        return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && (scopingCrit.getValue() == null || (scopingCrit.getValue() != null && !scopingCrit.getValue().equals("-1")));
                    } else {
                        // A view decision already stored on the request is returned as is; only
                        // when none is stored is ViewMileStone checked against the project and
                        // owner.
                        Boolean permission = (Boolean) apiRequest.getTransientValue("isUserPermittedToViewmilestone");
                        if (permission != null) {
                            return permission;
                        } else {
                            return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", projectId, ownerId, null);
                        }
                    }
                case ADD:
                    // Adding checks AddMileStone with no owner, since the record does not exist
                    // yet.
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone", projectId, null, null);
                case UPDATE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", projectId, ownerId, null);
                case DELETE:
                    return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone", projectId, ownerId, null);
                // Any other operation is denied.
                default:
                    return false;
            }
        } catch (Exception ex) {
            // Any failure during the checks is logged at INFO and treated as a denial rather than
            // rethrown.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Partial fields may be returned to an otherwise unauthorized GET when the user is an active
     * project member with at least one task assigned in this milestone (count of assigned tasks
     * for entityId and userId greater than zero).
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return (ProjectUtil.getInstance().isActiveMemberInProject() && ProjectUtil.getInstance().getCountOfAssignedTasks(apiRequest.entityId, apiRequest.userId) > 0);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Ordinary column diffs come first, then HTML field diffs are appended to the same list,
        // which is returned as the history diff.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        return historyDiffValues;
    }

    /**
     * Only an entity named milestone gets its operation name rewritten by the project utility;
     * other entities keep the given name.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        if("milestone".equals(entityName)) {
            return ProjectUtil.getInstance().transformOperationNameForHistory(operation, entity.getName());
        }
        return operation;
    }

    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // COMMENT becomes Comments and DEPARTMENTID becomes DepartmentId before the task check, so
        // a task COMMENT also becomes Comments. Other task columns go through the task attribute
        // key lookup. The rest are capitalized with the remainder lower-cased, for example TITLE
        // becomes Title and DUEDATE becomes Duedate.
        if(columnName.equals("COMMENT")) {
            columnName = "Comments";
        } else if(columnName.equals("DEPARTMENTID")) {
            columnName = "DepartmentId";
        } else if (entityName.contains("task")) {
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        } else {
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
        return columnName;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The base scoping runs first. The web-client top-level list uses scope criteria with no
        // parent id, and other requests scope to the navigation parent id. The result is ANDed
        // onto any existing criteria, or set when there is none.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria scopingCrit = null;
        if(apiRequest.getTransientValue("fromWebClient") != null && (boolean)apiRequest.getTransientValue("fromWebClient") && "milestones".equals(apiRequest.firstTokenInPath)) {
            scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", null, null);
        } else {
            scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", apiRequest.navigationInfo.getParentId(), null);
        }
        Criteria originalCrit = query.getCriteria();
        if(originalCrit == null) {
            query.setCriteria(scopingCrit);
        } else {
            query.setCriteria(originalCrit.and(scopingCrit));
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
            throws Exception {
        // Criteria for allowed values of referring fields come entirely from the project utility.
        return ProjectUtil.getInstance().getCriteriaForAllowedValues(cri, referringEntityId, referringField, referEntData, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // The assign operation on UPDATE runs a plain edit and wraps the request's result holder
        // directly, bypassing the base dispatch.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && "assign".equals(convenienceOperationName)) {
            super.edit(apiRequest);
            return (new APIResult(apiRequest.er));
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        NavigationInfo nv =  apiRequest.navigationInfo;
        Long projectId = null;
        // For convenience operations the project id comes from the deepest available navigation
        // level: the great-grandparent id if present, else the grandparent id, else the parent id
        // when the parent entity is a project. If none apply, projectId stays null and the
        // PROJECTID criterion uses null.
        if (apiRequest.convenienceOperationName != null) {
            if (nv.getGrandParentInfo() != null && nv.getGrandParentInfo().getGrandParentInfo() != null) {
                projectId = nv.getGrandParentInfo().getGrandParentInfo().getParentId();
            } else if (nv.getGrandParentInfo() != null) {
                projectId = nv.getGrandParentInfo().getParentId();
            } else if (nv.getParentEntity() != null && nv.getParentEntity().getName().equals("project")) {
                projectId = nv.getParentId();
            }
            if(crit!=null) {
                crit=crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"),projectId, 0));
            } else {
                crit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId ,0);
            }
            // The allowed-values response for convenience operations is narrowed to id, title and
            // owner.
            List<String> fields = Arrays.asList(new String[]{"id", "title", "owner"});
            apiRequest.inputData.listInfoObj.setFieldsRequired(fields);
        } else {
            // Without a convenience operation the project id is the grandparent id when one
            // exists, otherwise the parent id.
            if (nv.getGrandParentInfo() != null) {
                projectId = nv.getGrandParentInfo().getParentId();
            } else {
                projectId = nv.getParentId();
            }
            Object milestoneID = thisEntityJSON.opt("id");
            // When the current entity has an id, the milestone is fetched through an internal GET
            // to learn its owner, and the user must be permitted to view it. Otherwise 4001 is
            // thrown. With no id the incoming criteria are returned unchanged.
            if (milestoneID != null) {
                Long milestoneOwner = null;
                // The path is built from project and milestone ids, for example project 3 and
                // milestone "12" give /projects/3/milestones/12.
                NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo("/projects/" + projectId + "/milestones/" + Long.parseLong(milestoneID.toString()));
                APIRequest milestoneResponse = SDPAPIUtil.invokeAPICall("milestone", Long.valueOf(Long.parseLong(milestoneID.toString())), EntityOperation.GET, null, navigationInfo, true, null);
                EntityBeanObject entityJson = (EntityBeanObject) milestoneResponse.er.getData();
                if (entityJson != null && entityJson.optJSONObject("owner") != null && entityJson.optJSONObject("owner") != JSONObject.NULL) {
                    milestoneOwner = entityJson.optJSONObject("owner").getLong("id");
                }
                if (!ProjectUtil.getInstance().isPermittedToView(projectId, "milestone", milestoneOwner, navigationInfo, "milestone_allowed_values")) {
                    throw new SDPAPIException(4001, "milestone");
                }
                crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, 0));
            }
        }
        return crit;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria historyCriteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        // History is limited to the parent project. Without an entity id, a further MILESTONEID
        // criterion with comparator 1 and value null is added before combining with the base
        // criteria.
        Criteria milestoneCriteria = new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), navigationInfo.getParentId(), 0);
        if (entityId == null) {
            milestoneCriteria = milestoneCriteria.and(new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), null, 1));
        }
        if(historyCriteria == null) {
            return milestoneCriteria;
        }
        return historyCriteria.and(milestoneCriteria);
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
        // TaskID diff rows record their history id against the task id from the current value. The
        // map is created on first use and stored back on the request so transformHistoryJson can
        // find it.
        if(fieldOrColumnName.equals("TaskID")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            Map<Long, Long> historyIdVsTaskIdMap;
            if(apiRequest.getTransientValue("historyIdVsTaskIdMap") == null) {
                historyIdVsTaskIdMap = new HashMap();
            } else {
                historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
            }
            historyIdVsTaskIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
            apiRequest.setTransientValue("historyIdVsTaskIdMap", historyIdVsTaskIdMap);
        }
        return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        super.transformHistoryJson(historyJson, rowData);
        Long historyId = historyJson.getLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<Long, Long> historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
        Map<String, JSONObject> partialDataMap;
        if(apiRequest.getTransientValue("milestonePartialDataHolder") == null) {
            partialDataMap = new HashMap();
        } else {
            partialDataMap = (Map<String, JSONObject>) apiRequest.getTransientValue("milestonePartialDataHolder");
        }
        // The task id is taken from the row's TASKID column when set, otherwise from the map
        // filled while transforming diff rows.
        if((rowData.get("TASKID") != null) || (historyIdVsTaskIdMap != null && historyIdVsTaskIdMap.get(historyId) != null)) {
            JSONObject taskPartialData;
            Long taskId = rowData.get("TASKID") != null ? (Long) rowData.getLong("TASKID") : historyIdVsTaskIdMap.get(historyId);
            // Task partial data is cached per request under "task_" plus the id, so several
            // history entries for task 7 fetch its data only once.
            if(partialDataMap.get("task_" + taskId) == null ) {
                Entity entityObject = Entity.getByName("task");
                taskPartialData = APIFrameworkUtil.getRefEntityPartialData(entityObject, taskId);
                partialDataMap.put("task_" + taskId, taskPartialData);
                apiRequest.setTransientValue("milestonePartialDataHolder", partialDataMap);
            } else {
                taskPartialData = partialDataMap.get("task_" + taskId);
            }
            historyJson.put("task", taskPartialData);
        }
        return historyJson;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // A null diff is passed through; otherwise field names are converted for this entity.
        if(histDiff != null) {
            return ProjectHistoryUtils.getInstance().convertHistoryDiffFieldNames(histDiff, entity.getName());
        }
        return histDiff;
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        // Foreign-key mappings for child history are built by the project utility.
        return ProjectUtil.getInstance().fillHistoryMappingIds(operation, childEntityName, entityIDMap);
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        super.addSelectColumnsToSelectQuery(query, input);
    }

    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // A null id records no child history at all. Attachments added as part of a parent ADD
        // sub-request are skipped. Other attachment operations are recorded through the project
        // handler, and all other children go to the base handler.
        if(id!=null){
            if ("attachment".equals(childEntity.getName())) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if (apiRequest.isSubRequest()) {
                    EntityOperation parentOperation = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation;
                    if (parentOperation.equals(EntityOperation.ADD)) {
                        return;
                    }
                }
                ProjectHandler handler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();
                handler.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            } else {
                super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            }
        }
    }

    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // History scope covers every project the logged-in user can see and does not depend on
        // navigationInfo.
        return ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(APIContext.getLoggedInUserId(),"ProjectHistory",true,true);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        // A second-level sort is added only when the input names a sort field or fields.
        if (input.getSortField()!=null || input.getSortFields()!=null)
        {
            ProjectUtil.getInstance().addSecondLevelSort(entity, query);
        }
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
        // task_completed, projected_on and project are dropped from metainfo even when the base
        // handler would include them.
        List excludeFields = Arrays.asList(new String[]{"task_completed", "projected_on", "project"});
        return includeField && !excludeFields.contains(field.getName());
    }

    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
        // Runs only when both beans exist and the entity has HTML fields. Values are compared as
        // strings, and an empty string is stored as null in the diff. For example, an old "" and a
        // new "<p>a</p>" give a diff from null to "<p>a</p>".
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for(Field field: fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if(!oldVal.equals(newVal)) {
                    oldVal = (oldVal.equals("")) ? null :oldVal;
                    newVal = (newVal.equals("")) ? null : newVal;
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
    }
}
