/*
 * Copies tasks between projects or milestones and their templates, in both directions, and lists a
 * milestone's task templates as trimmed JSON. To go from template to tasks,
 * getProjectTemplateAssociatedData splits a project template's task templates into a project-level
 * list and per-milestone lists. createTaskFromTemplate then creates the tasks, replicates
 * dependencies and reports results as messages on the request. createTemplateFromTask goes the
 * other way: it reads the tasks under an entity, turns each one into a template through
 * loadTaskTemplateForm, stores it and links it through an API call. The shared messageUtil is
 * assigned only in getInstance, so createTaskFromTemplate relies on getInstance having run first.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTaskProjectUtils {

    private static Logger logger = Logger.getLogger(TemplateTaskProjectUtils.class.getName());
    /**
     * Lazily filled singleton; written only inside the synchronized getInstance.
     */
    private static TemplateTaskProjectUtils templateTaskProjectUtils = null;
    /**
     * Message helper assigned in the same step as the singleton, and used by
     * createTaskFromTemplate to attach warnings and successes to the request.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls create a single instance. If the lookup throws
     * before the field is assigned, the exception is logged at INFO and null is returned, and the
     * next call tries again.
     */
    public static synchronized TemplateTaskProjectUtils getInstance() {
        try {
            if (templateTaskProjectUtils == null) {
                // The registered utility class for this key is preferred, so the cast needs it to
                // be this type or a subclass; the plain constructor is the fallback when nothing
                // is registered.
                templateTaskProjectUtils = (TemplateTaskProjectUtils) ServiceDeskUtil.getUtilClassInstance("TemplateTaskProject_UTIL", null);
                if (templateTaskProjectUtils == null) {
                    templateTaskProjectUtils = new TemplateTaskProjectUtils();
                }
                messageUtil = MessageUtil.getInstance();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return templateTaskProjectUtils;
    }

    /**
     * Builds a fresh template form from a task. The status is always the "Open" status id,
     * whatever the task's own status is. Effort is copied both as days, hours and minutes and as a
     * total. The entity name and id become the template's association.
     */
    protected TaskTemplateForm loadTaskTemplateForm(TaskDetailsForm task, Long entityTemplateId, String entity) throws Exception {
        TaskTemplateForm taskTemplateForm = new TaskTemplateForm();
        taskTemplateForm.setStatusid(HdServiceDeskUtil.getInstance().getStatusID("Open"));
        taskTemplateForm.setEstimatedEffortDays(task.getEstimatedEffortDays());
        taskTemplateForm.setEstimatedEffortHours(task.getEstimatedEffortHours());
        taskTemplateForm.setEstimatedEffortMinutes(task.getEstimatedEffortMinutes());
        taskTemplateForm.setEstimatedEffort(task.getEstimatedEffort());
        taskTemplateForm.setDescription(task.getDescription());
        taskTemplateForm.setTitle(task.getTitle());
        taskTemplateForm.setPriorityid(task.getPriority());
        taskTemplateForm.setAssocEntity(entity);
        taskTemplateForm.setAssociatedEntityId(entityTemplateId);
        taskTemplateForm.setTaskindex(task.getTaskIndex());
        taskTemplateForm.setTasktypeid(task.getTaskType());
        taskTemplateForm.setAddtional_cost(task.getAdditionalCost());
        return taskTemplateForm;
    }

    /**
     * Returns one JSON object per task template linked to both the given project template and the
     * given milestone template. Null title or description become "". A null priority becomes
     * JSONObject.NULL, so the key is kept, for example
     * {"id":5,"title":"","description":"","priority":null}.
     */
    public JSONArray addTaskTemplatesForOverView(Long projectTemplateId, Long milestoneTemplateId) throws Exception {
        JSONArray taskTemplateArray = new JSONArray();
        SelectQueryImpl taskTemplateSelectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID", "TemplateId"));
        // The join lets the criteria filter on ProjectTaskTemplate columns while only
        // TaskTemplateDetails rows are read.
        taskTemplateSelectQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));

        Criteria cr = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), projectTemplateId, 0);
        // Both ids must match. When no row matches, containsTable below is false and an empty
        // array is returned.
        cr = cr.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), milestoneTemplateId, 0));
        taskTemplateSelectQuery.setCriteria(cr);
        DataObject dob = DataAccessUtil.getInstance().get(taskTemplateSelectQuery);
        if (dob.containsTable("TaskTemplateDetails")) {
            Iterator itr = dob.getRows("TaskTemplateDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject taskTrimmedJson = new JSONObject();
                taskTrimmedJson.put("id", row.get("TEMPLATEID"));
                taskTrimmedJson.put("title", row.get("TITLE") == null ? "" : row.get("TITLE"));
                taskTrimmedJson.put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
                taskTrimmedJson.put("priority", row.get("PRIORITYID") == null ? JSONObject.NULL : row.get("PRIORITYID"));
                taskTemplateArray.put(taskTrimmedJson);
            }
        }
        return taskTemplateArray;
    }

    /**
     * Tasks for project-level templates are created first, then tasks for each milestone's
     * templates. Template-to-task pairs are collected in two maps, failures are reported as
     * warnings, the maps are merged and dependencies are copied. getProjectTemplateAssociatedData
     * runs outside the try, so its exceptions reach the caller; later ones only become request
     * messages.
     */
    public void createTaskFromTemplate(SDRequestWrapper request, Long projectTemplateId, Long projectid, HashMap milestoneTemplateIdMap) throws Exception {
        HashMap<String, Object> assocTaskMap = getProjectTemplateAssociatedData(projectTemplateId);
        ArrayList assocProjTasks = (ArrayList<Long>) assocTaskMap.get("assocProjTasks");
        ArrayList<Long> assocMilestones = (ArrayList<Long>) assocTaskMap.get("assocMilestones");
        HashMap assocMilestoneTasksMap = (HashMap) assocTaskMap.get("assocMilestoneTasks");
        HashMap templateToTask = new HashMap();
        HashMap templateToTaskMilestones = new HashMap();
        try {
            // Project-level tasks use "project" as the entity, with the project id as both the
            // entity id and the project id.
            Map failedMap = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(projectTemplateId, assocProjTasks.toArray(), projectid.toString(),
                    "project", projectid.toString(), templateToTask);
            Map failedMapMilestones = new HashMap();
            // assocMilestoneTasksMap has a list for every id in assocMilestones, because both are
            // filled in the same loop. milestoneTemplateIdMap must hold the created milestone id
            // for each one, otherwise toString fails and the catch block below handles it.
            for (Long milestoneTemplateId : assocMilestones) {
                ArrayList assocMilestoneTasks = (ArrayList<Long>) assocMilestoneTasksMap.get(milestoneTemplateId);
                failedMapMilestones = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(milestoneTemplateId, assocMilestoneTasks.toArray(),
                        (milestoneTemplateIdMap.get(milestoneTemplateId)).toString(), "milestone", projectid.toString(), templateToTaskMilestones);
            }
            // "generalFailure" and "failedToComplete" each hold a list that is rendered with
            // toString into the warning text.
            if (failedMap.get("generalFailure") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage",
                        new Object[]{((List) failedMap.get("generalFailure")).toString()}));
            }
            if (failedMapMilestones.get("generalFailure") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage",
                        new Object[]{((List) failedMapMilestones.get("generalFailure")).toString()}));
            }
            if (failedMap.get("failedToComplete") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.notcompleted.warningmessage",
                        new Object[]{((List) failedMap.get("failedToComplete")).toString()}));
            }
            if (failedMapMilestones.get("failedToComplete") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.notcompleted.warningmessage",
                        new Object[]{((List) failedMapMilestones.get("failedToComplete")).toString()}));
            }
            // On a key present in both maps, the milestone entry replaces the project-level one.
            templateToTask.putAll(templateToTaskMilestones);
            // Dropped so that only template-to-task pairs reach dependency replication and the
            // success list.
            templateToTask.remove("taskIdToFormMap");
            TaskDependencyUtil.getInstance().replicateTaskDependencies(templateToTask, projectTemplateId, projectid, ServiceDeskUtil.getInstance().getUserId());
            // The success message is shown only when at least one mapping remains, and it lists
            // the keys.
            if (templateToTask.keySet().size() > 0) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.template.set.successmessage",
                        new Object[]{Arrays.toString(templateToTask.keySet().toArray())}));
            }
        } catch (Exception e) {
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
            // Passes a null argument, so this warning carries no list of names.
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage", new Object[]{null}));
        }
    }

    /**
     * Stops early when the entity has no TaskToProjects rows. Each task is loaded from its slice
     * of the fetched data, converted to a flagged template, saved, and then linked to the entity
     * template. The "<entity>_template" key becomes "milestone_template" for entity "milestone".
     * The map records each task id against the id returned by the link call.
     */
    public void createTemplateFromTask(Long entityId, Long entityTemplateId, String entity) throws Exception {
        HashMap<Long, Long> taskIdToTempId = new HashMap<>();
        List tableNames = new ArrayList();
        tableNames.add("TaskDetails");
        tableNames.add("TaskDescription");
        tableNames.add("TaskToProjects");
        DataObject dob = TaskUtils.getInstance().getTasksUnderEntity(entity, entityId);
        if (!dob.containsTable("TaskToProjects")) {
            return;
        }
        Iterator iter = dob.getRows("TaskToProjects");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String taskId = row.get("TASKID").toString();
            // Narrows dob to the TaskDetails, TaskDescription and TaskToProjects rows for this
            // task before its details are read.
            DataObject taskDO = dob.getDataObject(tableNames, row);
            TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(new Long(taskId), taskDO, false);
            TaskTemplateForm taskTemplate = loadTaskTemplateForm(form, entityTemplateId, "project");
            taskTemplate.setCreatedFromTask(true);
            taskTemplate.setIsFromTemplate(true);
            taskTemplate.setMOD_IND("task_template");
            taskTemplate = TemplateTaskUtils.getInstance().addTaskTemplateToDB(taskTemplate);
            JSONObject input_data = new JSONObject();
            input_data.put("task_template", new JSONObject().put("id", taskTemplate.getTemplateid()));
            input_data.put(entity + "_template", new JSONObject().put("id", entityTemplateId));
            // The result data is cast to EntityBeanObject, and its id is the value stored for this
            // task in taskIdToTempId.
            EntityBeanObject taskTemplateBean = (EntityBeanObject) SDPAPIUtil.invokeAPICall("project_task_template", null, EntityOperation.ADD, input_data, null, false, null).er.getData();
            taskIdToTempId.put(new Long(taskId), taskTemplateBean.getId());
        }
        // Dependencies between the new templates are copied only when the entity is a milestone.
        if (entity.equals("milestone")) {
            TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(taskIdToTempId, "Task_Dependencies", "Temp_TaskDependencies", "template");
        }
    }

    /**
     * True when at least one MilestoneTemplate row has this id; with no match, containsTable is
     * false.
     */
    public Boolean isMilestoneTemplateIdExits(Long milestoneTemplateId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), milestoneTemplateId, 0);
        DataObject dob = DataAccessUtil.getInstance().get("MilestoneTemplate", crit);
        return dob.containsTable("MilestoneTemplate");
    }

    /**
     * Returns a map with three keys: "assocProjTasks", "assocMilestones" and
     * "assocMilestoneTasks". For example, rows (T1,null), (T2,M1) and (T3,M1) give [T1], [M1] and
     * {M1:[T2,T3]}. Milestone ids are deduplicated and keep the order in which they were first
     * seen.
     */
    private HashMap<String, Object> getProjectTemplateAssociatedData(Long projectTemplateId) throws Exception {
        HashMap<String, Object> assocTaskMap = new HashMap<>();
        ArrayList<Long> assocProjTasks = new ArrayList<>();
        ArrayList<Long> assocMilestones = new ArrayList<>();
        HashMap<Long, ArrayList<Long>> assocMilestoneTasks = new HashMap<>();
        // Starts from the shared task-template query, then adds the mapping table's columns to it.
        SelectQueryImpl taskTemplateQuery = TemplateTaskUtils.getInstance().getTaskTemplateSelectQuery();
        taskTemplateQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        taskTemplateQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID", "Prj_TemplateId"));
        taskTemplateQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "MAPPINGID"));
        taskTemplateQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"));
        taskTemplateQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"));
        taskTemplateQuery.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), projectTemplateId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(taskTemplateQuery);
        if (dob.containsTable("ProjectTaskTemplate")) {
            Iterator iter = dob.getRows("ProjectTaskTemplate");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Task templates without a milestone belong directly to the project
                if (row.get("MILESTONETEMPLATEID") == null) {
                    assocProjTasks.add((Long) row.get("TEMPLATEID"));
                    continue;
                }
                // A linear contains check keeps each milestone once, so each gets one creation
                // pass later.
                if (!assocMilestones.contains((Long) row.get("MILESTONETEMPLATEID"))) {
                    assocMilestones.add((Long) row.get("MILESTONETEMPLATEID"));
                }
                addTaskTemplateToMilestoneMap(assocMilestoneTasks, (Long) row.get("MILESTONETEMPLATEID"), (Long) row.get("TEMPLATEID"));
            }
        }
        assocTaskMap.put("assocProjTasks", assocProjTasks);
        assocTaskMap.put("assocMilestones", assocMilestones);
        assocTaskMap.put("assocMilestoneTasks", assocMilestoneTasks);
        return assocTaskMap;
    }

    /**
     * Gets the milestone's list or creates it, and skips a task template that is already in it.
     * Milestone order comes from assocMilestones, not from this map.
     */
    private void addTaskTemplateToMilestoneMap(HashMap assocMilestoneTasks, Long milestoneTemplateId, Long taskTemplateId) {
        ArrayList ar = (ArrayList<Long>) assocMilestoneTasks.get(milestoneTemplateId);
        if (ar == null) {
            ar = new ArrayList();
            assocMilestoneTasks.put(milestoneTemplateId, ar);
        }
        if (!ar.contains(taskTemplateId)) {
            ar.add(taskTemplateId);
        }
        assocMilestoneTasks.put(milestoneTemplateId, ar);
    }
}
