/*
 * Supports the project and milestone API layer: it copies a template's data into a new project or
 * milestone, queues sub-requests that create the template's members, milestones and tasks, and
 * builds summary counts, notification variables, recipient lists, history keys and
 * permission-based criteria. Template copying runs internal GET calls through each entity's own
 * handler with authorization skipped, strips identity and audit fields from the returned JSON, and
 * then merges that JSON into the caller's bean or attaches it as sub-requests. Many methods read
 * the current request and logged-in user from APIContext, so they must run inside an API request.
 * The only state is a lazily created shared instance.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil {

    /**
     * Shared instance; it is created on the first getInstance call and reused afterwards.
     */
    private static ProjectUtil instance;

    public static ProjectUtil getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new ProjectUtil();

        return instance;
    }

    /**
     * Fills a new entity bean from a stored template. It fetches the template with an internal
     * GET, drops fields that must not be copied, lets values the caller supplied win over template
     * values, and merges the rest into currentBean. It throws code 4001 naming "template" when no
     * id is given or the template lookup yields nothing.
     */
    public void addFromTemplate(EntityBeanObject currentBean, Long templateId, String entityName) throws Exception, SDPAPIException {

        if (templateId == null) {
            throw new SDPAPIException(4001, "template");
        }

        // invokeAPIForGet has already removed id and name. It returns null when the internal call
        // reports status code 4000, and that case is turned into the 4001 error below.
        JSONObject projectTempRespObj = invokeAPIForGet(entityName,templateId);

        if (projectTempRespObj == null) {
            throw new SDPAPIException(4001, "template");
        }

        // The association and the creator and creation time belong to the template record, so they
        // are dropped before the merge and never overwrite the new entity's own values.
        if (projectTempRespObj.has("associated_entity")) {
            projectTempRespObj.remove("associated_entity");
        }


        projectTempRespObj.remove("created_by");
        projectTempRespObj.remove("created_time");
        // The template's marked_technician value is moved under the key marked_owner, which is the
        // key the target entity uses.
        if (projectTempRespObj.has("marked_technician")) {
            projectTempRespObj.put("marked_owner", projectTempRespObj.remove("marked_technician"));
        }

        // Every key the caller supplied is removed from the template data, so the caller's value
        // survives the merge. Removing "udf_fields" from the list first keeps the template's whole
        // UDF object from being dropped; individual UDF keys are handled one at a time below.
        List<String> trackedInputKeys = currentBean.getTrackedJSONKeys();
        trackedInputKeys.remove("udf_fields");
        for (String key : trackedInputKeys) {
            // substring(11) strips the 11-character prefix "udf_fields.", so
            // "udf_fields.udf_sline_1" becomes "udf_sline_1". The caller's value is then written
            // into the template's own udf_fields object. The template response must contain
            // udf_fields, because getJSONObject throws when the key is missing.
            if(key.contains("udf_fields.udf")){
                key = key.substring(11);
                projectTempRespObj.getJSONObject("udf_fields").put(key, currentBean.getJSONObject("udf_fields").get(key));
            }else{
                projectTempRespObj.remove(key);
            }
        }
        // The template description's inline images are listed only when the caller did not supply
        // a description, so the images travel with the copied description.
        if(!trackedInputKeys.contains("description")){
             addInlineImagesUrls(projectTempRespObj);
        }
        currentBean.merge(projectTempRespObj);
    }

    /**
     * Collects the inline image URLs found in the object's "description" HTML and stores them as
     * an "images" array on the same object. When the description is missing, optString returns an
     * empty string. When no URL is found, the object is left untouched.
     */
    public void addInlineImagesUrls(JSONObject projectTempRespObj) throws Exception{
        ArrayList<String> inlineImageUrls = HtmlParser.getInstance().getInlineImageUrls(projectTempRespObj.optString("description"));
        if(!inlineImageUrls.isEmpty()){
            JSONArray images = new JSONArray();
            for(String fullInlineImagePath : inlineImageUrls){
                images.put(fullInlineImagePath);
            }
            projectTempRespObj.put("images", images);
        }
    }

    /**
     * For a project or milestone being created from a template, fetches the template's child
     * records and queues sub-requests on apiRequest to create them. For "project" the order is
     * members, milestone templates, then task templates; for "milestone" only task templates are
     * fetched. The template id always comes from the input's "template.id".
     */
    public void addSubEntityFromTemplate(APIRequest apiRequest) throws Exception, SDPAPIException {

        EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();

        String grandParentEntityName = null;
        Long projectTemplateID = null;
        Long milestoneTemplateID = null;

        // The bean's entity name gets the suffix "_template", so "project" becomes
        // "project_template" and "milestone" becomes "milestone_template".
        String parentEntityName = inputJson.getEntityOrRelationName() + "_template";// project_template

        ArrayList<String> subEntity = new ArrayList();
        if (parentEntityName.equals("project_template")){
            subEntity.add("member");
        }
        if (parentEntityName.contains("project")) {
            subEntity.add("milestone_template");
            projectTemplateID = inputJson.getJSONObject("template").getLong("id");
        } else if (parentEntityName.contains("milestone")) {
            grandParentEntityName = "project_template";
            // For a milestone, the id read here is the milestone template's own id. Because
            // milestoneTemplateID stays null, the list call uses this id as the parent id at one
            // level of navigation under "milestone_template".
            projectTemplateID = inputJson.getJSONObject("template").getLong("id");
        }
        subEntity.add("task_template");
        for (String subEntityName : subEntity) {
            // The list response holds its records under the plural key, such as "task_templates",
            // "milestone_templates" or "members".
            JSONObject templateRespObj = invokeAPIForGetList(grandParentEntityName, parentEntityName, subEntityName, projectTemplateID, milestoneTemplateID);
            JSONArray templateRespArray = (JSONArray) templateRespObj.get(subEntityName + "s");
            // Members are handed off as one batch and skip the per-record reshaping below.
            if (subEntityName.equals("member")) {
                addTemplateMembersToProject(templateRespArray, apiRequest);
                continue;
            }else{
                for (int i = 0; i < templateRespArray.length(); i++) {
                    JSONObject respObj = templateRespArray.getJSONObject(i);
                    JSONObject tempObj = new JSONObject();
                    // The child's own id is moved into a nested "template" object. The queued
                    // create request therefore carries a template reference and has no id of its
                    // own.
                    tempObj.put("id", respObj.remove("id"));
                    respObj.put("template", tempObj);
                    // The link back to the template parent and the audit fields are dropped,
                    // because the new child is attached to the entity now being created.
                    respObj.remove(parentEntityName);
                    respObj.remove("created_by");
                    respObj.remove("created_time");
                    String entityName = null;
                    String fieldName = null;
                    if (subEntityName.contains("task")) {
                        fieldName = "tasks";
                        entityName = "project_task";
                        // A task template whose status refers to a deleted status loses its status
                        // field, so the created task is not given that status.
                        if (respObj.has("status")) {
                            EntityBeanObject statusBean = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("status"), respObj.optJSONObject("status").optLong("id"));
                            statusBean = (EntityBeanObject) statusBean.clone();
                            if (statusBean.optBoolean("deleted")) {
                                respObj.remove("status");
                            }
                        }

                    } else if (subEntityName.contains("milestone")) {
                        fieldName = "milestones";
                        entityName = "milestone";
                    }
                    getInstance().addInlineImagesUrls(respObj);
                    // On a project, only task templates with no milestone template are added
                    // directly. A missing key also counts here, because opt returns null and
                    // JSONObject.NULL.equals(null) is true. On a milestone, every task template is
                    // added.
                    if (parentEntityName.contains("project") && subEntityName.contains("task")) {
                        if (JSONObject.NULL.equals(respObj.opt("milestone_template"))) {
                            addSubRequest(apiRequest, entityName, fieldName, respObj);
                        }
                    } else {
                        addSubRequest(apiRequest, entityName, fieldName, respObj);
                    }

                }
            }
        }
    }

    /**
     * Removes the first member whose user id equals the requesting user, then queues all remaining
     * members as a single project_member sub-request on the "members" field. The array is changed
     * in place.
     */
    private void addTemplateMembersToProject(JSONArray templateRespArray,APIRequest apiRequest) throws Exception {
        for(int i=0;i < templateRespArray.length();i++){
            JSONObject member = templateRespArray.getJSONObject(i);
            Long userId = member.getJSONObject("user").getLong("id");
            if(userId.equals(apiRequest.userId)){
                // The loop breaks right after the removal, so later indices are never read after
                // the shift, and at most one entry is removed.
                templateRespArray.remove(i);
                break;
            }
        }
        InputData addInputData = new InputData(templateRespArray,Entity.getByName("project_member"),null);
        apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, "members"), addInputData, true);
    }

    /**
     * Wraps one JSON object as create input for entityName and attaches it to the field named
     * fieldName on the request's entity.
     */
    private void addSubRequest(APIRequest apiRequest, String entityName, String fieldName, JSONObject respObj) throws Exception {
        InputData addInputData = new InputData(respObj, Entity.getByName(entityName), null);
        apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, fieldName), addInputData, true);

    }

    /**
     * The child field name is the child entity name plus "s". For example, ("project_template",
     * "task_template", 7, null) looks up the field "task_templates" on project_template, with 7 as
     * the parent id. Passing grandParentNavInfo chains a deeper path.
     */
    public NavigationInfo getNavigationInfo(String parentEntityName, String childEntityName, Long id, NavigationInfo grandParentNavInfo) {
        Entity parentEntity = Entity.getByName(parentEntityName);
        Field childField = EntityFields.getFieldByName(parentEntity, childEntityName + "s");
        NavigationInfo navInfo = new NavigationInfo(parentEntity, id, childField, grandParentNavInfo);
        return navInfo;
    }

    /**
     * Lists child records under a template. When milestoneTemplateID is given, navigation runs two
     * levels (grandparent, then parent, then child); otherwise it runs one level from the parent.
     */
    private JSONObject invokeAPIForGetList(String grandParentEntityName, String parentEntityName, String entityName, Long projectTemplateID, Long milestoneTemplateID) throws Exception, SDPAPIException {
        NavigationInfo parentNavInfo = null;

        if (milestoneTemplateID != null) {
            NavigationInfo grandParentNavInfo = getNavigationInfo(grandParentEntityName, parentEntityName, projectTemplateID, null);
            parentNavInfo = getNavigationInfo(parentEntityName, entityName, milestoneTemplateID, grandParentNavInfo);

        } else {
            parentNavInfo = getNavigationInfo(parentEntityName, entityName, projectTemplateID, null);
        }
        // The rename comes after the navigation is built, because the navigation field names come
        // from the short names ("task_templates", "members"), while the handler call needs the
        // full entity names.
        if (entityName.equals("task_template")) {
            entityName = "project_task_template";
        } else if (entityName.equals("member")) {
            entityName = "project_template_member";
        }

        JSONObject templateRespObj = invokeInternalApi(null, entityName, parentNavInfo);
        return templateRespObj;
    }

    /**
     * Fetches one record with an internal GET and returns that entity's JSON object without id and
     * name. When the current request is on "project" and a milestone or task template is asked
     * for, the call is routed under project_template, with the same id used as the parent id.
     */
    public JSONObject invokeAPIForGet(String entityName, Long id) throws Exception, SDPAPIException {
        NavigationInfo navigationInfo = null;
        if(APIContext.getAPIRequest().getEntityOrRelationshipName().equals("project") && (entityName.equals("milestone_template") || entityName.equals("task_template"))){
            navigationInfo = getNavigationInfo("project_template",entityName,id,null);
        }
        JSONObject responseObj = invokeInternalApi(id, entityName, navigationInfo);
        // A status_code of 4000 in response_status is treated as not found and produces null
        // instead of a record.
        if (responseObj.getJSONObject("response_status").get("status_code").equals(4000)) {
            return null;
        } else {
            responseObj = (JSONObject) responseObj.get(entityName);
            responseObj.remove("id");
            responseObj.remove("name");
            return responseObj;
        }
    }

    /**
     * Runs a GET through the entity's own handler in the same process and returns the response
     * JSON. A non-null id fetches a single record; a null id lists records, using an empty JSON
     * input.
     */
    private JSONObject invokeInternalApi(Long id, String entityName, NavigationInfo navInfo) throws Exception, SDPAPIException {
        InputData inputData = null;

        Entity entity = Entity.getByName(entityName);
        if (id != null) {
            inputData = new InputData(null, entity, id);
        } else {
            inputData = new InputData(entity, new JSONObject());
        }
        APIRequest request = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.GET);
        // Skipping authorization means the lookup is not limited by the caller's own rights on the
        // template entities.
        request.requestPolicy.skipAuthorization = true;
        APIHandler entityHandler = entity.getHandlerInstance();
        entityHandler.handleAPICall(request);
        // Internal fields are removed from the result only for a plain GET that has a result, that
        // is, when no convenience operation is set.
        if ((request.convenienceOperationName == null || request.convenienceOperationName.trim().isEmpty()) && request.result != null) {
            request.result.removeInternalFields(entity);
        }
        return request.er.getResultJSON(EntityOperation.GET);
    }

    /**
     * Returns, for each id in projectList, a JSON object with the requested task and milestone
     * counts. Totals are open plus closed: 3 open and 5 closed tasks give task_count 8 and
     * task_completed 5. The map is empty when no countable field is requested, for example when
     * only milestone fields are asked for on a module other than "project".
     */
    public HashMap<Long, JSONObject> getSummaryReport(String module, ArrayList<Long> projectList, List<String> requiredFields) throws Exception {

        HashMap unClosedTaskCount = null;
        HashMap closedTaskCount = null;
        HashMap unClosedMileStoneCount = null;
        HashMap closedMileStoneCount = null;
        boolean addFieldsInResponse = false;

        // A null requiredFields asks for all four counts.
        if (requiredFields == null) {
            requiredFields = new ArrayList();
            requiredFields.add("task_count");
            requiredFields.add("task_completed");
            requiredFields.add("milestone_count");
            requiredFields.add("milestone_completed");
        }
        boolean taskFieldRequired = (requiredFields.contains("task_count") || requiredFields.contains("task_completed"));
        boolean milestoneFieldRequired = (requiredFields.contains("milestone_count") || requiredFields.contains("milestone_completed"));
        if (taskFieldRequired) {
            // Each count source is queried twice, once for open and once for closed records, and
            // each query covers the whole id list at once.
            unClosedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, module, false);
            closedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, module, true);
            addFieldsInResponse = true;
        }
        if (module.equals("project") && milestoneFieldRequired) {
            unClosedMileStoneCount = com.calvodex.servicedesk.project.util.ProjectUtil.getInstance().getProjectMileCount(projectList, false);
            closedMileStoneCount = com.calvodex.servicedesk.project.util.ProjectUtil.getInstance().getProjectMileCount(projectList, true);
            addFieldsInResponse = true;
        }


        HashMap<Long, JSONObject> returnHashMap = new HashMap();

        if (addFieldsInResponse) {
            for (int i = 0; i < projectList.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                // The counts start at zero, so an id missing from a count map, or a count that was
                // not fetched, adds nothing to the totals.
                Long unClosedTaskC = 0L;
                Long closedTaskC = 0L;
                Long unClosedMileStoneC = 0L;
                Long closedMileStoneC = 0L;
                Long projectId = projectList.get(i);
                if (taskFieldRequired) {
                    unClosedTaskC = unClosedTaskCount.get(projectId) != null ? (Long) unClosedTaskCount.get(projectId) : 0l;
                    closedTaskC = closedTaskCount.get(projectId) != null ? (Long) closedTaskCount.get(projectId) : 0l;
                }

                if (module.equals("project") && milestoneFieldRequired) {
                    unClosedMileStoneC = unClosedMileStoneCount.get(projectId) != null ? (Long) unClosedMileStoneCount.get(projectId) : 0l;
                    closedMileStoneC = closedMileStoneCount.get(projectId) != null ? (Long) closedMileStoneCount.get(projectId) : 0l;
                }

                if (requiredFields.contains("task_count")) {
                    jsonObj.put("task_count", unClosedTaskC + closedTaskC);
                }
                if (requiredFields.contains("task_completed")) {
                    jsonObj.put("task_completed", closedTaskC);
                }
                // Milestone fields are written only for the "project" module, even when they are
                // requested for another module.
                if (module.equals("project")) {
                    if (requiredFields.contains("milestone_count")) {
                        jsonObj.put("milestone_count", unClosedMileStoneC + closedMileStoneC);
                    }
                    if (requiredFields.contains("milestone_completed")) {
                        jsonObj.put("milestone_completed", closedMileStoneC);
                    }
                }
                if (requiredFields != null) {
                    returnHashMap.put(projectId, jsonObj);
                }
            }

        }
        return returnHashMap;
    }

    /**
     * Builds the variables for a project notification from the new bean, or from the old bean when
     * the new one is null. Most values go through getStringValue, so missing ones become "-".
     * Status is read directly, so the bean must carry a status object.
     */
    public HashMap<String, Object> getProjectValuesMapForNotification(EntityBeanObject new_beanobj, EntityBeanObject old_beanobj) throws Exception{
        HashMap<String, Object> variables =  new HashMap<String, Object>();
        EntityBeanObject projectBean = new_beanobj != null ? new_beanobj : old_beanobj;
        variables.put("ProjectID", projectBean.get("id"));
        variables.put("Title", projectBean.get("title"));
        variables.put("Status", projectBean.getJSONObject("status").get("name"));
        variables.put("ProjectCode", getStringValue("code", projectBean));
        variables.put("Description", getStringValue("description", projectBean));
        variables.put("Owner", getStringValue("owner", projectBean));
        variables.put("Priority", getStringValue("priority", projectBean));
        variables.put("ProjectType", getStringValue("type", projectBean));
        variables.put("ScheduleStart", getStringValue("scheduled_start_time", projectBean));
        variables.put("ScheduleEnd", getStringValue("scheduled_end_time", projectBean));
        variables.put("ProjectEnd", getStringValue("projected_end_time", projectBean));
        variables.put("ActualStart", getStringValue("actual_start_time", projectBean));
        variables.put("ActualEnd", getStringValue("actual_end_time", projectBean));
        variables.put("EstimatedHours", getStringValue("estimated_hours", projectBean));
        variables.put("ActualHours", getStringValue("actual_hours", projectBean));
        variables.put("EstimatedCost", getStringValue("estimated_cost", projectBean));
        variables.put("ActualCost", getStringValue("actual_cost", projectBean));
        variables.put("CreatedBy", getStringValue("created_by", projectBean));
        variables.put("CreatedTime", getStringValue("created_time", projectBean));
        variables.put("Site", getStringValue("site", projectBean));
        variables.put("ProjectLink", getProjectLink(projectBean.getLong("id")));
        // When the project has no recent comment, the Comment variable holds "-".
        String recentComment = CommentUtil.getInstance().getRecentComment("project", projectBean.getId());
        variables.put("Comment",recentComment != null ? recentComment : "-");
        // Each dynamic UDF field is stored under its column name. Its value is formatted from the
        // bean's udf_fields using the field's name.
        Map<String, Field> fields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("project"), "udf_fields"));
        fields.forEach((name, field) -> {
            variables.put(field.getColumnName(), getStringValue(field.getName(), (JSONObject) projectBean.getJSONObject("udf_fields")));
        });
        // Change data comes from the first initiated_by entry. The change id is read outside the
        // try block, so a failure there leaves the method. Failures on status, stage or title are
        // only printed, and the variables put before the failure are kept.
        boolean initiatedByChange = projectBean.has("initiated_by");
        if(initiatedByChange){
            JSONObject changeDetails = projectBean.getJSONArray("initiated_by").getJSONObject(0).getJSONObject("change");
            Long changeID = changeDetails.getLong("id");


            try {
                variables.put("AssocChangeID", changeID.toString());
                variables.put("AssocChangeStatus", ((JSONObject) changeDetails.getJSONObject("status")).get("name"));
                variables.put("AssocChangeStage", ((JSONObject) changeDetails.getJSONObject("stage")).get("name"));
                variables.put("AssocChangeTitle", changeDetails.get("title"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return variables;
    }

    /**
     * Builds the variables for a milestone notification, adding the parent project's code, title
     * and owner fetched through the GET API. Any exception inside the try is printed, and the map
     * is returned with whatever was added before the failure.
     */
    public HashMap<String, Object> getMilestoneValuesMapForNotification(EntityBeanObject new_beanobj) {
        HashMap<String, Object> variables =  new HashMap<String, Object>();
        // The project id must be held as a string in the bean's "project" object. It is read
        // before the try block, so an error here is not caught.
        String projectId = (String) new_beanobj.getJSONObject("project").get("id");
        try {
            // With no project owner, ProjectOwner stays "-" and ProjectOwnerID becomes the string
            // "null", because String.valueOf is given a null Long.
            String projOwner = "-" ;
            Long projOwnerId = null;
            EntityBeanObject projectJsonObject = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("project", Long.parseLong(projectId), null, null, true, true, false, null).er.getData();
            JSONObject projOwnObj = projectJsonObject.optJSONObject("owner");
            if (projOwnObj != null) {
                projOwner = projOwnObj.optString("name");
                projOwnerId = projOwnObj.optLong("id");
            }

            // A null project code becomes an empty string, not "-".
            variables.put("ProjectCode", !projectJsonObject.isNull("code") ? projectJsonObject.get("code") : "");
            variables.put("ProjectTitle", projectJsonObject.get("title"));
            variables.put("ProjectOwner", projOwner);
            variables.put("ProjectOwnerID", String.valueOf(projOwnerId));
            variables.put("MileStoneID", new_beanobj.getId().toString());
            variables.put("ProjectID", projectId);
            variables.put("Title", new_beanobj.get("title"));
            variables.put("Status", new_beanobj.getJSONObject("status").get("name"));
            variables.put("Description", getStringValue("description", new_beanobj));
            variables.put("Owner", getStringValue("owner", new_beanobj));
            variables.put("Priority", getStringValue("priority", new_beanobj));
            variables.put("ScheduleStart", getStringValue("scheduled_start_time", new_beanobj));
            variables.put("ScheduleEnd", getStringValue("scheduled_end_time", new_beanobj));
            variables.put("ProjectEnd", getStringValue("projected_end_time", new_beanobj));
            variables.put("ActualStart", getStringValue("actual_start_time", new_beanobj));
            variables.put("ActualEnd", getStringValue("actual_end_time", new_beanobj));
            variables.put("EstimatedHours", getStringValue("estimated_hours", new_beanobj));
            variables.put("ActualHours", getStringValue("actual_hours", new_beanobj));
            variables.put("CreatedBy", getStringValue("created_by", new_beanobj));
            variables.put("CreatedTime", getStringValue("created_time", new_beanobj));
            variables.put("MileStoneLink", getMilestoneLink(Long.parseLong(projectId), new_beanobj.getLong("id")));
            variables.put("ProjectLink", getProjectLink(Long.parseLong(projectId)));
            String recentComment = CommentUtil.getInstance().getRecentComment("milestone", new_beanobj.getId());
            variables.put("Comment",recentComment != null ? recentComment : "-");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Formats one bean field for notification text. Reference fields give their name; "_time" and
     * "udf_date" fields give display_value; single-line and multi-line UDF text is HTML-encoded;
     * any other value is returned as stored. Exceptions are printed, and "-" is returned.
     */
    public Object getStringValue(String variable, JSONObject new_beanobj) {
        try {
            // opt returns null for a missing key, and JSONObject.NULL.equals(null) is true, so
            // both a missing key and JSON null go to the fallback branch.
            if (!JSONObject.NULL.equals(new_beanobj.opt(variable))) {
                if (variable.equals("owner") || variable.equals("type") || variable.equals("priority") || variable.equals("status") || variable.equals("created_by") || variable.equals("site")) {
                    return ((JSONObject) new_beanobj.getJSONObject(variable)).get("name");
                } else if (variable.endsWith("_time") || variable.startsWith("udf_date")) {
                    return ((JSONObject) new_beanobj.getJSONObject(variable)).get("display_value");
                } else if (variable.startsWith("udf_mline") || variable.startsWith("udf_sline")) {
                    String value = new_beanobj.optString(variable);
                    // Encoding runs before the <br> tags are added, so the inserted tags
                    // themselves are not escaped. For example, "a\nb" becomes "a<br>b".
                    value = XSSEncoder.getInstance().encodeHTML(value);
                    return value.replaceAll("\r\n|\n", "<br>");
                } else {
                    return new_beanobj.get(variable);
                }
            } else {
                // A missing "site" gives the localized no-site text; every other missing field
                // gives "-".
                if (variable.equals("site")) {
                    return SDPAPIUtil.getI18NString("common.site.nosite");
                }
                return "-";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    /**
     * Picks the recipient id for one notification property: "Ownerid" gives the new owner,
     * "PreviousOwner" the old owner, and "AssocChangeOwnerID" the owner of the first initiated_by
     * change on the old bean. The list holds at most one id and is empty when nothing applies.
     * formEmailProperty must not be null.
     */
    public List<Long> getUsersForProjectNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String formEmailProperty) {
        List<Long> userList = new ArrayList<>();
        EntityBeanObject newBeanOwner = null;
        if(newBean != null){
            newBeanOwner = newBean.getEntityBeanObject("owner");
        }
        EntityBeanObject oldBeanOwner = null;
        if(oldBean != null){
            // The old owner is read with opt and cast only when it is not JSON null; a missing key
            // leaves it null.
            Object oldBeanObject = oldBean.opt("owner");
            if (oldBeanObject != JSONObject.NULL){
                oldBeanOwner = (EntityBeanObject) oldBeanObject;
            }
        }
        if (formEmailProperty.equals("Ownerid") && newBeanOwner != null && JSONObject.NULL != newBeanOwner) {
            userList.add(newBeanOwner.getId());
        } else if (formEmailProperty.equals("PreviousOwner") && oldBeanOwner != null) {
            userList.add(oldBeanOwner.getId());
        } else if(formEmailProperty.equals("AssocChangeOwnerID") && oldBean != null  && oldBean.has("initiated_by")){

            JSONObject associatedChangeOwner = ((JSONObject) oldBean.getJSONArray("initiated_by").get(0)).getJSONObject("change").optJSONObject("owner");
            if (associatedChangeOwner != null) {
                userList.add((Long) associatedChangeOwner.get("id"));
            }
        }
        return userList;
    }

    /**
     * Works like the project version, but "ProjectOwnerID" is taken as a string from the variable
     * map built by getMilestoneValuesMapForNotification and parsed to a Long. newBean must not be
     * null, because its owner is read without a check.
     */
    public List<Long> getUsersForMilestoneNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String formEmailProperty,HashMap variableToKeyMap) {
        List<Long> userList = new ArrayList<>();
        EntityBeanObject newBeanOwner = null;
        if(newBean.opt("owner") != JSONObject.NULL){
            newBeanOwner = (EntityBeanObject) newBean.opt("owner");
        }
        EntityBeanObject oldBeanOwner = null;
        if(oldBean != null && oldBean.opt("owner") != JSONObject.NULL){
            oldBeanOwner = (EntityBeanObject) oldBean.opt("owner");
        }
        if (formEmailProperty.equals("Ownerid") && newBeanOwner != null && JSONObject.NULL != newBeanOwner) {
            userList.add(newBeanOwner.getId());
        } else if (formEmailProperty.equals("PreviousOwner") && oldBeanOwner != null && JSONObject.NULL != oldBeanOwner) {
            userList.add(oldBeanOwner.getId());
        } else if (formEmailProperty.equals("ProjectOwnerID")) {
            String ownerId = (String) variableToKeyMap.get("ProjectOwnerID");
            if(ownerId != null){
                userList.add(Long.parseLong(ownerId));
            }
        }

        return userList;

    }

    /**
     * Queues a sub-request that adds the logged-in user as an active project member with their
     * default project role. The input has the shape
     * {"user":{"id":u},"role":{"id":r},"is_active":true}.
     */
    public void addProjectMember(APIRequest apiRequest) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        JSONObject addMemObj = new JSONObject();
        JSONObject temp = new JSONObject();
        temp.put("id", userId);
        JSONObject temp1 = new JSONObject();
        temp1.put("id", HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId));
        addMemObj.put("user", temp);
        addMemObj.put("role", temp1);
        addMemObj.put("is_active", true);
        addSubRequest(apiRequest, "project_member", "members", addMemObj);
    }

    /**
     * Maps an API operation and entity to a history key. The checks run in the order add, edit,
     * delete, so "edit" on "project_member" gives "UPDATE_projectMember". An unmatched operation
     * is kept as is: "close" on "project" gives "close_project".
     */
    public String transformOperationNameForHistory(String operation, String entityName) {
        if (operation.contains("add")) {
            operation = "ADD";
        } else if (operation.contains("edit")) {
            operation = "UPDATE";
        } else if (operation.contains("delete")) {
            operation = "DELETE";
        } else if (operation.contains("assign") && entityName.equals("milestone")) {
            JSONObject owner = ((JSONObject) APIContext.getAPIRequest().inputData.getCurrentBeanObject().optJSONObject("owner"));
            operation = "unassign";
            if (owner != null) {
                operation = APIContext.getLoggedInUserId().equals(owner.getLong("id")) ? "pickup" : "assign";
            }
            return "UPDATE_" + operation + entityName;
        }
        if("project_member".equals(entityName)){
            entityName = "projectMember";
        }
        return operation + "_" + entityName;
    }

    /**
     * Reads the project's owner column from the database; a null project id, or no stored owner,
     * returns null.
     */
    public Long getProjectOwner(Long projectid) throws Exception {
        if (projectid == null) {
            return null;
        }
        Object owner = SDPAPIUtil.getFieldValueFromDB("project", projectid, "owner");
        return (owner != null) ? ((Long) owner) : null;
    }

    /**
     * Narrows the criteria used to list the allowed values of a reference field. Owner fields are
     * limited to users allowed to view the project or milestone, status is pinned to the
     * template's status, and department drops deleted departments. Any other field returns cri
     * unchanged.
     */
    public com.adventnet.ds.query.Criteria getCriteriaForAllowedValues(com.adventnet.ds.query.Criteria cri, Long referringEntityId, Field referringField, Object refEntData, APIRequest apiRequest) throws Exception {
        if (referringField.getName().contains("owner")) {
            String referringEntityName = referringField.getEntity().getName();
            // For a project that has not been created yet (no referring id), the only allowed
            // owner is the logged-in user.
            if (referringEntityName.equals("project") && referringEntityId == null) {
                cri = cri.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
            } else {
                Long projectId = null;
                String permission = null;
                NavigationInfo nv = apiRequest.navigationInfo;
                String originalEntityName = apiRequest.entity.getName();
                // The project id depends on the request. A milestone field reached through a
                // "user" listing takes the grandparent's parent id. A project field uses its own
                // id. A milestone field uses the navigation parent id.
                if (referringEntityName.equals("milestone") && originalEntityName.equals("user")) {
                    projectId = nv.getGrandParentInfo().getParentId();
                    permission = "ViewMileStone";
                } else if (referringEntityName.equals("project")) {
                    projectId = referringEntityId;
                    permission = "ViewProject";
                } else if (referringEntityName.equals("milestone")) {
                    projectId = nv.getParentId();
                    permission = "ViewMileStone";
                }
                // The inner query selects the user ids of active project members whose role is
                // mapped to the permission with this name. The permission id itself comes from a
                // nested query on the permission name. The outer criteria then limits
                // SDUser.USERID to that result.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
                selectQuery.addSelectColumn(new Column("ProjectMembers", "USERID"));
                selectQuery.addJoin(new Join("Proj_RoleTOPermission", "ProjectMembers", new String[]{"ROLEID"}, new String[]{"PROJECTROLEID"}, 2));
                SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("ProjectPermission"));
                subSelectQuery.addSelectColumn(new Column("ProjectPermission", "PERMISSIONID"));
                com.adventnet.ds.query.Criteria criteria1 = new com.adventnet.ds.query.Criteria(new Column("ProjectPermission", "PERMISSIONNAME"), permission, 0);
                subSelectQuery.setCriteria(criteria1);
                DerivedColumn dc = new DerivedColumn("PERMISSIONID", subSelectQuery);
                com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(new Column("Proj_RoleTOPermission", "PERMISSIONID"), dc, 8);
                criteria = criteria.and(new com.adventnet.ds.query.Criteria(new Column("ProjectMembers", "PROJECTID"), projectId, 0));
                criteria = criteria.and(new com.adventnet.ds.query.Criteria(new Column("ProjectMembers", "ISACTIVE"), true, 0));
                // When the caller has "ViewAssociatedMilestones" on the project, the inner query
                // gets an extra condition on SDUser.USERID against the request's user id.
                if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", projectId, null, null)) {
                    criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0));
                }
                selectQuery.setCriteria(criteria);
                DerivedColumn dc1 = new DerivedColumn("USERID", selectQuery);
                cri = cri.and(new com.adventnet.ds.query.Criteria(Column.getColumn("SDUser", "USERID"), dc1, 8));
            }
        } else if (referringField.getName().equals("status")) {
            EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            // In a sub-request, the parent request's input decides whether the entity is being
            // created from a template.
            if (apiRequest.isSubRequest()) {
                inputJSON = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().inputData.getCurrentBeanObject();
            }
            // When a template was given and refEntData is an array, the criteria is replaced, not
            // combined, by a match on the first element's status id.
            if (inputJSON != null && inputJSON.isUserGivenField("template") && refEntData instanceof JSONArray) {
                EntityBeanObject entityBeanObject = (EntityBeanObject) ((JSONArray) refEntData).getJSONObject(0);
                return new com.adventnet.ds.query.Criteria(Column.getColumn("ProjectStatus", "STATUSID"), entityBeanObject.getId(), 0);
            }
        } else if (referringField.getName().equals("department")) {
            // Without reference data the method returns null. Otherwise only the left side of cri
            // is kept, with a condition that the department is not deleted added to it.
            if (refEntData == null) {
                return null;
            }
            com.adventnet.ds.query.Criteria departmentCriteria = cri.getLeftCriteria();
            return departmentCriteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0));
        }
        return cri;
    }

    /**
     * Returns true when the logged-in user has an active ProjectMembers row for the current
     * request's entity id, so the request must be on a project. Any exception is printed, and
     * false is returned.
     */
    public boolean isActiveMemberInProject() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
            selectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
            com.adventnet.ds.query.Criteria ct = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), APIContext.getAPIRequest().entityId, 0);
            ct = ct.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), true, 0));
            ct = ct.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), APIContext.getLoggedInUserId(), 0));
            selectQuery.setCriteria(ct);
            DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
            return dob.containsTable("ProjectMembers");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the project view URL from the base server URL, the project id and the current
     * thread's helpdesk portal id; it returns null on any exception.
     */
    public String getProjectLink(Long projectID) {
        try {
            String url = CommonUtil.getInstance().getBaseServerURL();
            return url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + projectID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the milestone view URL the same way, with both the project id and the milestone id;
     * it returns null on any exception.
     */
    public String getMilestoneLink(Long projectID, Long milestoneID) {
        try {
            String url = CommonUtil.getInstance().getBaseServerURL();
            return url + "/MileStoneAction.do?projectid=" + projectID + "&submitaction=ViewMileStone&milestoneid=" + milestoneID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns an entity id map into PROJECTID, MILESTONEID and TASKID entries for history. The child
     * entity's own id is skipped unless the operation contains "UPDATE". For example,
     * {"project":5,"milestone":9} with "ADD_milestone" and child "milestone" gives
     * {"PROJECTID":5}; with "UPDATE_milestone" it gives both ids.
     */
    public JSONObject fillHistoryMappingIds(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        JSONObject additionalInfo = new JSONObject();
        for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) {
            String key = entry.getKey();
            if (!operation.contains("UPDATE") && key.equals(childEntityName)) {
                continue;
            }
            if (key.equals("project") || key.equals("milestone")) {
                additionalInfo.put(key.toUpperCase() + "ID", entry.getValue());
            }
            // Any key ending in "task" sets TASKID. When several keys match, the entry visited
            // last wins.
            if (key.endsWith("task")) {
                additionalInfo.put("TASKID", entry.getValue());
            }
        }
        return additionalInfo;
    }

    // Method to check whether user is permitted to see the project and milestone entities
    public boolean isPermittedToView(Long entityId, String entityName, Long owner, NavigationInfo navInfo,String convenienceOperationName) throws Exception{
        // For a project, the check is ViewProject on the entity id. For a milestone with
        // navigation, the project id comes from the grandparent when the convenience operation is
        // exactly "allowed_values", and from the parent otherwise. Any other entity, or a
        // milestone without navigation, returns false.
        Boolean permissionCheck = false;
        if(entityName.equals("project")){
             permissionCheck = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityId, null, null);
        }else if(entityName.equals("milestone") && navInfo != null){
            Long parentId = "allowed_values".equals(convenienceOperationName) ? navInfo.getGrandParentInfo().getParentId() : navInfo.getParentId();
            permissionCheck = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", parentId, owner, null);
            // An allowed-values lookup also needs AddProjectTask on ADD requests, or
            // EditProjectTask on any other operation, on top of ViewMileStone.
            if(convenienceOperationName != null && convenienceOperationName.contains("allowed_values")){
                if (APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
                    permissionCheck = permissionCheck && ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", parentId, owner, null);
                }else{
                    permissionCheck = permissionCheck && ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", parentId, owner, null);
                }
            }
        }
        return permissionCheck;
    }

    /**
     * to get only related parent or child changes
     * @param apiRequest
     * @param initiated_by
     * @return
     * @throws Exception
     */
    public ArrayList<Long> getParentChildChanges(APIRequest apiRequest, String initiated_by) throws Exception {

        // Returns the ids of changes linked to the request's project whose INITIATED_BY column
        // equals the given value, in the order the rows are read. The list is empty when no row
        // matches.
        ArrayList<Long> parentOrChildList = new ArrayList<>();
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), apiRequest.entityId, 0);
        criteria = criteria.and(new com.adventnet.ds.query.Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiated_by, 0));
        assocQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);

        if (dob.containsTable("ChangeToProjects")) {
            Iterator iter = dob.getRows("ChangeToProjects");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
                if ("project".equals((String) row.get("INITIATED_BY"))) {
                    parentOrChildList.add(changeID);
                } else {
                    parentOrChildList.add(changeID);
                }
            }
        }
        return parentOrChildList;
    }

    /**
     * Fetches trimmed change details for a given change ID.
     *
     * @param changeid The ID of the change for which details are to be fetched.
     * @return JSONObject containing trimmed change details.
     * @throws Exception If any exception occurs during the operation.
     */
    public JSONObject getTrimmedChangeDetails(Long changeid) throws Exception {
        // StageDefinition is joined on STAGEID. The stage name returned below comes from the
        // workflow stage column WFSTAGEID.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));

        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        JSONObject change = new JSONObject();
        JSONObject changeDetails = new JSONObject();

        // When no row matches, the result is {"change":{}}.
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");

            Long stageID = (Long) row.get("WFSTAGEID");
            String stageName = ChangeAdminUtil.getInstance().getStageDisplayName(stageID);

            Long statusID = (Long) row.get("WFSTATUSID");

            String statusName = ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true);

            Long priorityID = (Long) row.get("PRIORITYID");

            String priorityName = CommonUtil.getInstance().getDispPriorityName(priorityID);

            Long ownerID = (Long) row.get("TECHNICIANID");
            String ownerName = SDUtil.getTechName(ownerID, null);

            Long scheduledEndTime = (Long) row.get("SCHEDULEDENDTIME");
            String displayTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), scheduledEndTime, null);

            changeDetails.put("status", new JSONObject().put("id", statusID).put("name", statusName));
            changeDetails.put("stage", new JSONObject().put("id", stageID).put("name", stageName));
            // org.json's put with a null value removes the key. So priority is absent when its
            // display name is "-", scheduledEnd when no display time is produced, and owner when
            // no technician name is found.
            changeDetails.put("priority", (!priorityName.equals("-") ? new JSONObject().put("id", priorityID).put("name", priorityName) : null));
            changeDetails.put("scheduledEnd", displayTime != null ? new JSONObject().put("display_value", displayTime).put("value", scheduledEndTime) : null);
            changeDetails.put("owner", ownerName != null ? new JSONObject().put("id", ownerID).put("name", ownerName) : null);
            // TITLE must be non-null here, because toString is called on it directly.
            changeDetails.put("title", row.get("TITLE").toString());
            changeDetails.put("id", changeid);
        }
        return change.put("change", changeDetails);
    }

    /**
     * Checks if the project should be closed based on the status and sets the actual end time if necessary.
     *
     * @param oldBean The old project bean object.
     * @param currentBean The current project bean object.
     * @throws Exception If any exception occurs during the operation.
     */
    public void handleClose(EntityBeanObject oldBean, EntityBeanObject currentBean) throws Exception {
        // Sets actual_end_time to the end of the current day only when the status id equals the
        // "Closed" status id and no actual end time is set yet. currentBean must carry a status
        // object; oldBean is not read.
        if (ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(currentBean.optJSONObject("status").optLong("id")) && currentBean.isNull("actual_end_time")) {
            JSONObject actualEnd = new JSONObject().put("value", CommonUtil.getInstance().getEndOfCurrentDay());
            currentBean.put("actual_end_time", actualEnd);
        }
    }

    /**
     * Adds a second-level sort column to the SelectQuery if not already present.
     *
     * @param entity The entity to which the sort applies.
     * @param query The SelectQuery to modify.
     */
    public void addSecondLevelSort(Entity entity, SelectQuery query) {
        // Adds a sort on the entity's identifier column, with the flag true, when no existing sort
        // column matches both its table and its column. Rows that tie on the other sort keys then
        // come back in a fixed order.
        Field idField = entity.getIdentifierField();
        List<SortColumn> sortColumns = query.getSortColumns();
        boolean hasIdSortColumn = false;
        for (SortColumn sortColumn : sortColumns) {
            // Existing sort columns are matched by table alias against the identifier field's
            // table name.
            if (sortColumn.getTableAlias().equals(idField.getTableName()) && sortColumn.getColumnName().equals(idField.getColumnName())) {

                hasIdSortColumn = true;
            }

        }
        if (!hasIdSortColumn) {
            query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
        }
    }

    /**
     * Gets the count of tasks assigned to a user in a milestone.
     *
     * @param milestoneId The ID of the milestone.
     * @param userId The ID of the user.
     * @return The count of assigned tasks, or -1 if an exception occurs.
     */
    public int getCountOfAssignedTasks(Long milestoneId, Long userId) {
        // Counts the TaskDetails rows owned by the user that are linked through TaskToProjects to
        // the milestone. The rows are fetched and their number is taken from the table size.
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
            query.addSelectColumn(new Column("TaskDetails", "TASKID"));
            query.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
            com.adventnet.ds.query.Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
            crit = crit.and(new Criteria(Column.getColumn("TaskToProjects", "MILESTONEID"), milestoneId, 0));
            query.setCriteria(crit);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);

            return dataObject.size("TaskDetails");

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns true only for a change from not deleted to deleted. For example, old false and
     * current true gives true, while an old value of true always gives false. When the current
     * bean's deleted value is null, the old value is used, which gives false.
     */
    public Boolean isEntityMadeInactive(EntityBeanObject oldBean, EntityBeanObject currentBean) {

            Boolean oldDeletedStatus = oldBean.getBoolean("deleted");
            Boolean currentDeletedStatus = currentBean.get("deleted") != null ? currentBean.getBoolean("deleted") : oldDeletedStatus;
            return !oldDeletedStatus && currentDeletedStatus;
    }
}
