/*
 * Turns the task templates linked to a request template into real tasks on a request (work order).
 * It keeps the WO_Template_Tasks link rows in step with which task templates are selected, and
 * copies a request template's task mappings together with their property and dependency rows. Task
 * creation runs through createTaskFromTemplateDO, which fills a TaskDetailsForm per template via
 * loadTemplateToTaskForm, saves it, and records template or mapping id to new task id in a
 * caller-supplied map under an extra "taskIdToFormMap" entry. Callers write link rows, translate
 * template ids to RequestTaskTemplate mapping ids, and pass that map to dependency replication,
 * which can also trigger the request's tasks. When tasks wait for approval, link rows are stored
 * without TASKID first and createSelTasksAfterApproval fills them in later.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.TaskTemplateDetailsForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Obtained through getInstance; the protected constructor lets a subclass registered under the
 * TemplateTaskReq_UTIL key replace this implementation.
 */
public class TemplateTaskReqUtils {

    private static Logger logger = Logger.getLogger(TemplateTaskReqUtils.class.getName());
    /**
     * Lazily created shared instance; stays null until getInstance succeeds once.
     */
    private static TemplateTaskReqUtils templateTaskReqUtils = null;

    /**
     * Static, yet assigned in the constructor, so it is set once any instance exists;
     * appendClosingRulesStatusMessage depends on that.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls build only one instance. The registered util
     * class is tried first, and a plain instance is made only when that lookup returns null. If
     * the lookup throws, the exception is logged at INFO, the field stays null, null is returned,
     * and the next call tries again.
     */
    public static synchronized TemplateTaskReqUtils getInstance() {
        try {
            if (templateTaskReqUtils == null) {
                templateTaskReqUtils = (TemplateTaskReqUtils) ServiceDeskUtil.getUtilClassInstance("TemplateTaskReq_UTIL", null);

                if (templateTaskReqUtils == null) {
                    templateTaskReqUtils = new TemplateTaskReqUtils();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return templateTaskReqUtils;
    }

    protected TemplateTaskReqUtils() {
        messageUtil = MessageUtil.getInstance();
    }

    /**
     * Copies each template field one to one into a fresh form from TaskUtils; estimated effort is
     * carried both as separate day, hour and minute parts and as the total, so all four setters
     * are needed. The form is only filled here, not saved.
     */
    public TaskDetailsForm loadTemplateToTaskForm(TaskTemplateDetailsForm tempForm) throws Exception {
        TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetailsForm();
        taskForm.setGroupID(tempForm.getGroupid());
        taskForm.setOwnerID(tempForm.getOwnerid());
        taskForm.setTaskType(tempForm.getTasktypeid());
        taskForm.setTitle(tempForm.getTitle());
        taskForm.setDescription(tempForm.getDescription());
        taskForm.setStatusID(tempForm.getStatusid());
        taskForm.setAdditionalCost(tempForm.getAddtional_cost());
        taskForm.setPriority(tempForm.getPriorityid());
        taskForm.setComments(tempForm.getComments());
        taskForm.setEstimatedEffortDays(tempForm.getEstimatedEffortDays());
        taskForm.setEstimatedEffortHours(tempForm.getEstimatedEffortHours());
        taskForm.setEstimatedEffortMinutes(tempForm.getEstimatedEffortMinutes());
        taskForm.setEstimatedEffort(tempForm.getEstimatedEffort());
        taskForm.setMarkedGroupID(tempForm.getMarkedGroupID());
        taskForm.setMarkedTechnicianID(tempForm.getMarkedTechnicianID());

        return taskForm;
    }
    /**
     * Creates the tasks for the selected task template ids on request woid and records them in
     * WO_Template_Tasks. The first time a request gets tasks from this template, every selected
     * template is created and dependencies are replicated. When link rows already exist, only the
     * difference is applied and dependencies are not touched. Returns "success", or
     * "dependencyCreationFailed" when replication reports failure; a null list does nothing and
     * returns "success".
     */
    public String createReq_TempTaskToRequest(String woid, ArrayList reqTempTaskIds, Long reqTemplateID) throws Exception {
        String returnTo = "success";
        logger.log(Level.INFO, "reqTempTaskIds--->" + reqTempTaskIds);
        if (reqTempTaskIds == null) {
            return returnTo;
        }
        // Existing link rows for this request decide between the first-creation path and the
        // add/delete diff.
        DataObject tempTaskDO = (DataObject) DataAccessUtil.getInstance().get("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0));
        HashMap tempToTask = new HashMap();
        HashMap mappingidToTask = new HashMap();
        ArrayList<Long> templateTaskList = new ArrayList<Long>();
        logger.log(Level.FINE, "Tasks for templateID : {0}", new Object[]{reqTemplateID});
        // Every task template linked to the request template, in TASKINDEX order; the diff uses it
        // to know which templates could have been deselected.
        DataObject templateTaskDO = getTemplateTasks(reqTemplateID.toString());
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            while (iter.hasNext()) {
                templateTaskList.add((Long) ((Row) iter.next()).get("TEMPLATEID"));
            }
        }
        // Either branch fills tempToTask with task template id to new task id, because no parent
        // template id is passed down.
        if (tempTaskDO.containsTable("WO_Template_Tasks")) {
            checkAdd_DeleteReq_TempTasks(tempTaskDO, tempToTask, reqTempTaskIds, woid, templateTaskList, reqTemplateID);
        } else {
            createTaskFromTemplateDO(reqTempTaskIds.toArray(), woid, "request", null, tempToTask);
        }
        // Taking the form map out first leaves only template ids as keys; otherwise the loop below
        // would write a link row for the string key.
        HashMap taskIdToFormMap = (HashMap) tempToTask.remove("taskIdToFormMap");
        Set tempList = tempToTask.keySet();
        // The key set is empty when no task was created, for example when every template failed or
        // the diff added nothing, so no link rows are written.
        if (tempList != null && tempList.size() > 0) {
            Iterator tempItr = tempList.iterator();
            // All link rows are collected in one DataObject and stored with a single add after the
            // loop.
            DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();
            while (tempItr.hasNext()) {
                Object val = tempItr.next();
                
                Row row = new Row("WO_Template_Tasks");
                row.set("WORKORDERID", woid);
                row.set("WO_TEMPLATEID", reqTemplateID);
                row.set("TEMPLATE_TASKID", val);
                row.set("TASKID", tempToTask.get(val));
                dob1.addRow(row);
                // Dependency replication works on RequestTaskTemplate mapping ids, the same kind
                // of keys copyTemplateTasks builds, so each template id is translated before it
                // goes into the map.
                Long mappingId = getMappingIDReqTask((Long) val, reqTemplateID);
                mappingidToTask.put(mappingId, tempToTask.get(val));

            }
            ResourcesUtil.getInstance().add(dob1);
        }
        if (mappingidToTask != null) {
            // Puts the form map back under the same key so dependency replication receives the
            // created forms along with the ids.
            mappingidToTask.put("taskIdToFormMap", taskIdToFormMap);
        }
        // The && stops early, so on the diff path replication and the task trigger are skipped
        // entirely and only first creation can report a dependency failure.
        if (tempTaskDO.containsTable("WO_Template_Tasks") == false && replicateReqTemplateTaskDependencies(mappingidToTask, "Task_Dependencies", new Long(woid), reqTemplateID, "request", "create") == false) {
            returnTo = "dependencyCreationFailed";
        }
        return returnTo;
    }

    /**
     * Looks up the MAPPINGID of the RequestTaskTemplate row that pairs this task template with the
     * request template given as assocentity.
     */
    public Long getMappingIDReqTask(Long template_id, Long assocentity) throws Exception {
        Criteria req_tmpl_crit = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), template_id, 0);
        req_tmpl_crit = req_tmpl_crit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), new Long(assocentity.longValue()), 0));
        Long mappingId = (Long) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", req_tmpl_crit, "MAPPINGID");
        return mappingId;
    }

    /**
     * Convenience overload with no project and no result map; only the failure report comes back.
     */
    public Map createTaskFromTemplateDO(Object[] templateids, String assocentity, String module) throws Exception {
        return createTaskFromTemplateDO(templateids, assocentity, module, null, null);
    }

    /**
     * No parent template id is passed, so any result map is keyed by task template id rather than
     * mapping id.
     */
    public Map createTaskFromTemplateDO(Object[] templateids, String assocentity, String module, String projectid, HashMap tempToTask) throws Exception {
        return createTaskFromTemplateDO(null, templateids, assocentity, module, projectid, tempToTask);
    }
    /**
     * Creates one task per template id, with every template row prefetched in one query by
     * getTemplateTaskListDO. Each template is wrapped in its own try, so one failure is logged and
     * recorded while the others still get created. The returned map holds "generalFailure"
     * (template ids that threw) and "failedToComplete" (task ids whose add reported a status
     * message); each key appears only when its list is non-empty, so an empty map means every
     * template went through.
     */
    public Map createTaskFromTemplateDO(Long parentTemplateId, Object[] templateids, String assocentity, String module, String projectid, HashMap tempToTask) throws Exception {
        DataObject dob = getTemplateTaskListDO(templateids);
        Map failedTaskIDsMap = new HashMap();
        DataObject trimmedDO = null;
        List failedList = new ArrayList();
        ArrayList tableList = new ArrayList();
        tableList.add("TaskTemplateDetails");
        Long tid = Long.valueOf(System.currentTimeMillis());
        List tasksFailedToComplete = new ArrayList();
        HashMap taskFormsMap = new HashMap();
        for (int i = 0; i < templateids.length; i++) {
            try {
                // Only the String "-1" counts as a placeholder and is skipped; it never reaches
                // the Long parsing below.
                if (templateids[i].equals("-1")) {
                    continue;
                }
                // Picks this template's row out of the prefetched DataObject instead of querying
                // again per template.
                Criteria tempCrit = new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), (Object) templateids[i], 0);
                Row tempRow = dob.getRow("TaskTemplateDetails", tempCrit);
                // Narrows the data to the TaskTemplateDetails rows tied to this one row, so the
                // form is filled from this template alone.
                trimmedDO = dob.getDataObject(tableList, tempRow);
                TaskTemplateForm tempForm = new TaskTemplateForm();
                // Which column goes into which form field comes from TemplateTaskUtils.
                SDFormUtil.getInstance().updateDOTOForm(trimmedDO, tempForm, TemplateTaskUtils.getInstance().getTaskTemplateDBTOJForm());
                TaskDetailsForm taskForm = loadTemplateToTaskForm(tempForm);
                taskForm.setModule(module);
                taskForm.setAssocentity(assocentity);
                taskForm.setMOD_IND("task");
                taskForm.setIsFromTemplate(true);
                // Project id is set only for project and milestone tasks. Site id is looked up
                // only for request, problem and change, from that entity's own table, so
                // assocentity must then be numeric; a parse error lands in the catch as a general
                // failure.
                if ("milestone".equals(module) || "project".equals(module)) {
                    taskForm.setProjectid(projectid);
                }
                if ("request".equals(module) || "problem".equals(module) || "change".equals(module)) {
                    taskForm.setSiteid(getEntitySiteid(module, new Long(assocentity)));
                }
                // Exposes the current template id through MDHThreadLocal while the add handling
                // runs; it is overwritten on each iteration and not cleared afterwards.
                MDHThreadLocal.setAdditionalInfo("tasktemplateid", templateids[i]);
                // The returned form is kept because it carries the new task id and any status
                // message used below.
                taskForm = TaskUtils.getInstance().addTaskPrePostHandlings(taskForm);
                // A status message marks the task as failed to complete, but the task was still
                // created and is still mapped below.
                if (taskForm.getStatusMSG() != null)
                    tasksFailedToComplete.add(taskForm.getTaskID());
                TaskAssocentityUtil.getInstance().completeParentRequest(taskForm);
                
                // Parsing toString lets templateids hold either Long values or numeric strings.
                Long template_id = new Long(templateids[i].toString());
                if (tempToTask != null) {
                    Row mappingRow = null;
                    // With a parent template, the key becomes the mapping id from the prefetched
                    // join rows. For a project, a null MILESTONETEMPLATEID picks the project-level
                    // mapping over milestone mappings of the same task template.
                    if (parentTemplateId != null) {
                        if ("project".equals(module)) {
                            Criteria mappingCrit = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), template_id, 0);
                            mappingCrit = mappingCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), parentTemplateId, 0));
                            mappingCrit = mappingCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, 0));
                            mappingRow = dob.getRow("ProjectTaskTemplate", mappingCrit);
                        } else if ("milestone".equals(module)) {
                            Criteria mappingCrit = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), template_id, 0);
                            mappingCrit = mappingCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), parentTemplateId, 0));
                            mappingRow = dob.getRow("ProjectTaskTemplate", mappingCrit);
                        } else if ("request".equals(module))   {
                            Criteria mappingCrit = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), template_id, 0);
                            mappingCrit = mappingCrit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), parentTemplateId, 0));
                            mappingRow = dob.getRow("RequestTaskTemplate", mappingCrit);
                        }
                        template_id = (Long) mappingRow.get("MAPPINGID");
                    }
                    // Only tasks that reached this point are mapped, so failed templates have no
                    // key in tempToTask.
                    tempToTask.put(template_id, taskForm.getTaskID());
                    taskFormsMap.put(taskForm.getTaskID(),taskForm);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedList.add(templateids[i]);
                logger.log(Level.WARNING, "Failure while creating task from task template with templateid--" + templateids[i]);
            }
        }
        
        if(tempToTask!=null) {
         // Added after the loop, so a supplied map always carries this entry, even when it is
         // empty; callers remove it before iterating the remaining keys.
         tempToTask.put("taskIdToFormMap",taskFormsMap);
        }
        if (failedList.size() > 0) {
            failedTaskIDsMap.put("generalFailure", failedList);
        }
        if (tasksFailedToComplete.size() > 0) {
            failedTaskIDsMap.put("failedToComplete", tasksFailedToComplete);
        }
        return failedTaskIDsMap;
    }


    /**
     * Copies every RequestTaskTemplate mapping of the source request template to the destination,
     * keeping task template, TASKINDEX and HASPROPERTIES. Each mapping's default, custom and
     * resource property rows are then copied, and finally the template-level dependencies are
     * copied from old mapping ids to new ones.
     */
    public void copyTemplateTasks(Long srcTempId, Long destTempId) throws Exception {
        
        DataObject tempDO = null;
        DataObject newDO = null;
        DataObject dob = getTemplateTasks(srcTempId.toString());

        Iterator itr = dob.getRows("RequestTaskTemplate");
        HashMap oldTaskTONewTask =new HashMap();
        while(itr.hasNext()) {
            // A fresh DataObject per row means the add below returns only this row, so its
            // generated MAPPINGID can be read unambiguously before the properties are copied.
            tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
            Row row = (Row)itr.next();
            Long mappingId= (Long)row.get("MAPPINGID");
            Long task_templateid = (Long)row.get("TEMPLATEID");
            Long task_index = (Long)row.get("TASKINDEX");
            Boolean has_props = (Boolean)row.get("HASPROPERTIES");

            Row reqTempTask = new Row("RequestTaskTemplate");
            reqTempTask.set("REQTEMPLATEID", destTempId);
            reqTempTask.set("TEMPLATEID", task_templateid);
            reqTempTask.set("TASKINDEX", task_index);
            reqTempTask.set("HASPROPERTIES", has_props);
            tempDO.addRow(reqTempTask);

            newDO = ResourcesUtil.getInstance().add(tempDO);

            // Old to new mapping id pairs drive the dependency copy after the loop; the same new
            // id is passed straight on to copy this mapping's properties.
            oldTaskTONewTask.put(mappingId,newDO.getValue("RequestTaskTemplate", "MAPPINGID", (Criteria)null));
            replicateRequestProperties(mappingId,(Long)newDO.getValue("RequestTaskTemplate", "MAPPINGID", (Criteria)null));
            
        }
        // Source and target are both Temp_TaskDependencies; the module is "template" and no
        // request or request template id is given.
        replicateReqTemplateTaskDependencies(oldTaskTONewTask, "Temp_TaskDependencies", null, null, "template", "create");
    }      

    /**
     * Copies the three kinds of per-mapping request properties from the old mapping id to the new
     * one.
     */
    private void replicateRequestProperties(Long mappingid, Long id) throws Exception {
        replicateDefaultProperties(mappingid,id);
        replicateCustomProperties(mappingid,id);
        replicateResourceProperties(mappingid,id);
    }
    /**
     * Rows are matched on their ID column against the old mapping id, so ID holds the
     * RequestTaskTemplate MAPPINGID. Each copy sets only ID, now the new mapping id, and FIELD_ID.
     * With no matching rows, an empty DataObject is added.
     */
    private void replicateDefaultProperties(Long mappingid, Long id) throws Exception {
        DataObject newDO = null;
        DataObject tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Task_ReqDefaultProps"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "MAPPINGID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "ID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "FIELD_ID"));
        Criteria crit = new Criteria(Column.getColumn("Task_ReqDefaultProps", "ID"), mappingid, 0);
        sql.setCriteria(crit);
        DataObject dob = (DataObject) DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("Task_ReqDefaultProps");
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            Long field_id = (Long)row.get("FIELD_ID");

            Row default_props = new Row("Task_ReqDefaultProps");
            default_props.set("ID", id);
            default_props.set("FIELD_ID", field_id);
            tempDO.addRow(default_props);

        }
        newDO = ResourcesUtil.getInstance().add(tempDO);
    }
    /**
     * Same pattern as the default properties, carrying COLUMNALIASESID across under the new
     * mapping id.
     */
    private void replicateCustomProperties(Long mappingid, Long id) throws Exception {
        DataObject newDO = null;
        DataObject tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Task_ReqCustomProps"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "MAPPINGID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "ID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "COLUMNALIASESID"));
        Criteria crit = new Criteria(Column.getColumn("Task_ReqCustomProps", "ID"), mappingid, 0);
        sql.setCriteria(crit);
        DataObject dob = (DataObject) DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("Task_ReqCustomProps");
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            Long aliases_id = (Long)row.get("COLUMNALIASESID");

            Row custom_props = new Row("Task_ReqCustomProps");
            custom_props.set("ID", id);
            custom_props.set("COLUMNALIASESID", aliases_id);
            tempDO.addRow(custom_props);

        }
        newDO = ResourcesUtil.getInstance().add(tempDO);
    }
    /**
     * Same pattern again, carrying each resource UID across under the new mapping id.
     */
    private void replicateResourceProperties(Long mappingid, Long id) throws Exception {
        DataObject newDO = null;
        DataObject tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Task_ReqResourceProps"));
        sql.addSelectColumn(Column.getColumn("Task_ReqResourceProps", "MAPPINGID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqResourceProps", "ID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqResourceProps", "UID"));
        Criteria crit = new Criteria(Column.getColumn("Task_ReqResourceProps", "ID"), mappingid, 0);
        sql.setCriteria(crit);
        DataObject dob = (DataObject) DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("Task_ReqResourceProps");
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            Long uid = (Long)row.get("UID");

            Row resource_props = new Row("Task_ReqResourceProps");
            resource_props.set("ID", id);
            resource_props.set("UID", uid);
            tempDO.addRow(resource_props);

        }
        newDO = ResourcesUtil.getInstance().add(tempDO);
    }

    /**
     * Copies dependencies from Temp_TaskDependencies into dependencyTable for the ids in
     * tempidToTaskid. Then, independently of that result, triggers the request's tasks when the
     * request template enables triggering for this action. Returns the replication result.
     */
    private Boolean replicateReqTemplateTaskDependencies(HashMap tempidToTaskid, String dependencyTable, Long workorderID, Long reqTemplateID, String module, String action) throws Exception{

        Boolean dependencyCreated = TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(tempidToTaskid, "Temp_TaskDependencies", dependencyTable, module);
        if (isTriggerTaskEnabled(reqTemplateID, action)) {
            TaskUtils.getInstance().triggerModuleTasks(new Long(workorderID), "request", new SDRequestWrapper(new HashMap()), false);
        }
        return dependencyCreated;
    }
    
    /**
     * The action "create" reads the triggerWhenCreate flag; any other action reads the key spelled
     * trigggerWhenApprove, which matches the key getReqTemplateTriggerTasks writes. Without a
     * template row the answer is false. The flag is parsed from its string form, so both Boolean
     * and "true" values work.
     */
    public boolean isTriggerTaskEnabled(Long reqTemplateID,String action) throws Exception {
        boolean isEnabled = false;
        HashMap triggerTasksMap = getReqTemplateTriggerTasks(reqTemplateID);
        if(triggerTasksMap!=null) {
            action = "create".equals(action)?"triggerWhenCreate":"trigggerWhenApprove";
            return Boolean.parseBoolean(triggerTasksMap.get(action).toString());
        }
        return isEnabled;
    }

    /**
     * Returns null when the request template has no RequestTemplate_List row; otherwise a
     * two-entry map of the create and approve trigger flags.
     */
    public HashMap getReqTemplateTriggerTasks(Long reqTemplateID) throws Exception {
        HashMap returnMap = null;
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),reqTemplateID,0);
        DataObject dob = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
        if(dob.containsTable("RequestTemplate_List")) {
            returnMap = new HashMap();
            Row row = dob.getFirstRow("RequestTemplate_List");
            returnMap.put("triggerWhenCreate", row.get("TRIGGERTASKONCREATE"));
            returnMap.put("trigggerWhenApprove", row.get("TRIGGERTASKONAPPROVE"));
        }
        return returnMap;
    }

    /**
     * Selects the table and key column for the entity, then reads that record's SITEID; returns
     * null when the record is not found. Only request, problem and change have table details here,
     * which are the only modules that call it.
     */
    private Long getEntitySiteid(String entity, Long entityid) throws Exception {

        HashMap map = new HashMap();
        map.put("request", new String[]{"WorkOrder", "WORKORDERID"});
        map.put("problem", new String[]{"Problem", "PROBLEMID"});
        map.put("change", new String[]{"ChangeDetails", "CHANGEID"});
        String[] tableDetails = (String[]) map.get(entity);

        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
        sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
        sql.addSelectColumn(Column.getColumn(tableDetails[0], "SITEID"));
        sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable(tableDetails[0])) {
            return (Long) dob.getValue(tableDetails[0], "SITEID", (Criteria) null);
        }
        return null;
    }

    /**
     * Applies a changed selection to a request that already has link rows. Example: template tasks
     * {1,2,3}, linked {1,2}, selected [2,3]. deleteList becomes {1}, which stays {1} after keeping
     * only linked ids, and addList becomes {3}. Task 3 is created, and task 1 is deleted together
     * with its link row. removeAll compares with equals, so the selected ids must be Long values
     * to match the Long ids read here.
     */
    private void checkAdd_DeleteReq_TempTasks(DataObject tempTaskDO, HashMap tempToTask, ArrayList reqTempTaskIds, String woid, ArrayList templateTaskIdList, Long reqTemplateID) throws Exception {
        ArrayList<Long> tempTasks = new ArrayList<Long>();
        Iterator tempRows = tempTaskDO.getRows("WO_Template_Tasks");
        while (tempRows.hasNext()) {
            Row tempRow = (Row) tempRows.next();
            tempTasks.add((Long) tempRow.get("TEMPLATE_TASKID"));
        }
        ArrayList<Long> deleteList = new ArrayList(templateTaskIdList);
        deleteList.removeAll(reqTempTaskIds);
        ArrayList<Long> deleteListFinal = new ArrayList(deleteList);
        logger.log(Level.FINE, "Values in deleteListFinal list: {0}", new Object[]{deleteListFinal});
        // Restricts deletion to templates actually linked on this request; an unselected template
        // that never produced a task needs no action.
        deleteListFinal.retainAll(tempTasks);
        ArrayList<Long> addList = new ArrayList(reqTempTaskIds);
        logger.log(Level.FINE, "Values in Add list list: {0}", addList.toString());
        addList.removeAll(tempTasks);
        logger.log(Level.INFO, "addList{0}", addList);
        if (addList.size() > 0) {
            // New tasks go into the caller's tempToTask, which then writes their link rows.
            createTaskFromTemplateDO(addList.toArray(), woid, "request", null, tempToTask);
        }
        if (deleteListFinal.size() > 0) {
            // This one criterion picks the in-memory rows whose tasks get deleted and then removes
            // the matching link rows from the database.
            Criteria delCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), (Object) deleteListFinal.toArray(), 8);
            Iterator itr = tempTaskDO.getRows("WO_Template_Tasks", delCrit);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Object taskId = row.get("TASKID");
                // Link rows can have no TASKID yet when creation waits for approval, so there is
                // no task to delete.
                if (taskId!=null) {
                    TaskUtils.getInstance().deleteTask((Long) taskId);
                }
            }

            ResourcesUtil.getInstance().delete(delCrit);
        }
    }

    /**
     * Deletes, through TaskUtils, every task linked to this request and template; the
     * WO_Template_Tasks rows themselves are not removed here. Both ids must be numeric strings.
     * Any exception is logged as SEVERE and rethrown.
     */
    public void deleteWOTemplateTasks(String woid, String templateID) throws Exception {
        try {
            Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), 0);
            cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(templateID), 0));
            DataObject dataobj = (DataObject) DataAccessUtil.getInstance().get("WO_Template_Tasks", cr);
            if (!dataobj.isEmpty()
                    && dataobj.containsTable("WO_Template_Tasks")) {
                Iterator iter = dataobj.getRows("WO_Template_Tasks");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next();
                    Object taskId = taskRow.get("TASKID");
                    if (taskId!=null) {
                        TaskUtils.getInstance().deleteTask((Long) taskId);
                    }                    

                    logger.log(Level.FINE, " Workoder task associated to the template are deleted");
                }
            }

        } catch (Exception dt) {
            logger.log(Level.SEVERE, "Exception occurred while deleting tasks for workorder {0}", woid);

            throw dt;
        }
    }

    /**
     * Adds a warning naming the tasks that failed mandatory closing rules, with the mandatory
     * field names as a parameter. Project mode is chosen when the request's entity parameter is
     * project or milestone. The list's brackets become parentheses, so [Title, Owner] is shown as
     * (Title, Owner).
     */
    protected void appendClosingRulesStatusMessage(List mandatoryFailedList, SDRequestWrapper request) throws Exception {
        boolean fromProject = "project".equals(request.getParameter("entity")) || "milestone".equals(request.getParameter("entity"));
        List fieldsList = (ArrayList) TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(null, fromProject);
        String fieldsString = fieldsList.toString();
        fieldsString = fieldsString.replace("[", "(");
        fieldsString = fieldsString.replace("]", ")");

        ArrayList params = new ArrayList();
        params.add(fieldsString);

        String[] taskStr = {mandatoryFailedList.toString()};

        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.complete.mandatory.notfullfilled", taskStr, params));

    }

    /**
     * Applies the task templates stored for a scheduled request to its generated request woid.
     * Tasks are created at once, or only the selection is recorded for creation after approval,
     * depending on the request template's CREATE_AFTER_APPROVAL flag.
     */
    public void createScheduleRequestTasks(String woid,Long sReqId, Long reqTemplateID) throws Exception{
        Boolean createTasksOnApproval = getInstance().createTaskAfterApproval(reqTemplateID);
        DataObject swoDO;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
        // Joining RequestTaskTemplate lets the rows be sorted by TASKINDEX, so the selected ids
        // keep the template's task order.
        Join join1 = new Join("SWorkOrderTasks", "RequestTaskTemplate", new String[]{"TASKTEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("SWorkOrderTasks", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sReqId, 0);
        sqImpl.setCriteria(c);
        SortColumn sc = new SortColumn(Column.getColumn("RequestTaskTemplate", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);

        swoDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);
        // With no stored rows nothing happens, so a scheduled request without selected tasks
        // creates none.
        if (swoDO.containsTable("SWorkOrderTasks")) {
            ArrayList selectedSRTasks = new ArrayList();
            Iterator sttRows = swoDO.getRows("SWorkOrderTasks");
            while (sttRows.hasNext()) {
                Row swoRow = (Row) sttRows.next();
                Long templateTaskID = (Long) swoRow.get("TASKTEMPLATEID");
                selectedSRTasks.add(templateTaskID);
            }
            if (!createTasksOnApproval) {
                createReq_TempTaskToRequest(woid, selectedSRTasks, reqTemplateID);
            } else {
                getInstance().updateSelectedReqTempTask(new Long(woid), selectedSRTasks, reqTemplateID);
            }
        }
    }

    /**
     * All task templates of the request template with their mapping rows, in TASKINDEX order;
     * templateid must be a numeric string.
     */
    public DataObject getTemplateTasks(String templateid) throws Exception {
        SelectQuery sql = getTaskSelectQueryForWOTemplate(templateid);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Same ids as getTemplateTasks, as strings in TASKINDEX order, for callers that want a String
     * array.
     */
    public String[] getTemplateTasksAsString(String templateid) throws Exception {
        DataObject templateTaskDO = getTemplateTasks(templateid);

        Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
        ArrayList<String> taskList = new ArrayList<String>();
        while (iter.hasNext()) {
            Row taskRow = (Row) iter.next();
            taskList.add(String.valueOf((Long) taskRow.get("TEMPLATEID")));
        }
        String[] taskIds = new String[taskList.size()];
        taskIds = taskList.toArray(taskIds);
        return taskIds;
    }

    /**
     * Inverse lookup: the request templates whose mappings use the given task template.
     */
    public ArrayList<Long> getAssociateRequestTemplates(Long templateid) throws Exception {
        DataObject templateTaskDO = getTaskDOForWOTemplate(templateid);

        Iterator iter = templateTaskDO.getRows("RequestTaskTemplate");
        ArrayList<Long> taskList = new ArrayList<Long>();
        while (iter.hasNext()) {
            Row taskRow = (Row) iter.next();
            taskList.add((Long)taskRow.get("REQTEMPLATEID"));
        }
        return taskList;
    }
    /**
     * The single RequestTaskTemplate row for a mapping id, if present.
     */
    public DataObject getReqTemplateTaskDO(Long mappingid) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "MAPPINGID"), mappingid, 0);
        sqImpl.setCriteria(c);
        return (DataAccessUtil.getInstance().get(sqImpl));
    }
    /**
     * Distinct task template ids referenced by the given mapping table, run as generated SQL
     * through SDQueryExecutor. Any failure is logged and null is returned, so callers must handle
     * null as well as an empty list.
     */
    public ArrayList<Long> getModuleAssoTaskTemplatesList(String tableName) throws Exception {
        ArrayList<Long> templateList = null;

        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));

            Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
            col.setColumnName("TEMPLATEID");
            col.setColumnAlias("TEMPLATEID");
            col.setTableAlias(tableName);
            sqImpl.addSelectColumn(col);

            String str_sqImpl = RelationalAPI.getInstance().getSelectSQL(sqImpl);
            templateList = (ArrayList<Long>) SDQueryExecutor.execQuery(str_sqImpl, new SDQueryExecutor.SDDataSetTransformer<ArrayList<Long>>() {
                @Override
                public ArrayList<Long> transform(DataSet ds) throws SQLException {
                    ArrayList<Long> tmpl_list = new ArrayList<Long>();
                    while (ds.next()) {
                        // The value is read by the lower-case name templateid although the alias
                        // is set as TEMPLATEID.
                        tmpl_list.add(ds.getAsLong("templateid"));
                    }
                    return tmpl_list;
                }
            });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting tasktemplates list which have associations." + ex);
        }

        return templateList;
    }

    /*method to get the TEMPLATEID and MAPPINGID of the given table*/
    public HashMap<Long, JSONObject> getTaskTemplateIDswithCrit(String tableName, Criteria crit) throws Exception {
        if (tableName == null) {
            tableName = "RequestTaskTemplate";
        }
        // Keyed by TEMPLATEID, so when several rows share a template id, the last row read wins.
        // Only RequestTaskTemplate rows add has_properties and task_index; TASKINDEX is selected
        // for every table but recorded only there.
        HashMap<Long, JSONObject> templateIdJObj = new HashMap<Long, JSONObject>();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));

        Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
        Column col2 = Column.getColumn(tableName, "MAPPINGID");
        Column col3 = Column.getColumn(tableName, "TASKINDEX");
        col.setColumnName("TEMPLATEID");
        col.setColumnAlias("TEMPLATEID");
        col.setTableAlias(tableName);
        sqImpl.addSelectColumn(col);
        sqImpl.addSelectColumn(col2);
        sqImpl.addSelectColumn(col3);

        if (tableName.equals("RequestTaskTemplate")) {
            Column col4 = Column.getColumn(tableName, "HASPROPERTIES");
            sqImpl.addSelectColumn(col4);
        }
        if (crit != null) {
            sqImpl.setCriteria(crit);
        }
        DataObject reqTaskDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = reqTaskDO.getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long templateid = (Long) row.get("TEMPLATEID");
            Long mappingid = (Long) row.get("MAPPINGID");
            JSONObject jObj = new JSONObject();
            if (tableName.equals("RequestTaskTemplate")) {
                Boolean has_properties = (Boolean) row.get("HASPROPERTIES");
                Long task_index = (Long) row.get("TASKINDEX");
                jObj.put("has_properties", has_properties);
                jObj.put("task_index", task_index);
            }
            jObj.put("mappingid", mappingid);
            templateIdJObj.put(templateid, jObj);
        }
        return templateIdJObj;
    }
    /**
     * Selects task templates by the request template they belong to, ordered by the mapping's
     * TASKINDEX; getTemplateTasks runs it.
     */
    public SelectQuery getTaskSelectQueryForWOTemplate(String templateID) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), new Long(templateID), 0);
        sqImpl.setCriteria(c);
        SortColumn sc = new SortColumn(Column.getColumn("RequestTaskTemplate", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return sqImpl;
    }

    /**
     * Selects by task template id instead, returning its details with every request mapping that
     * uses it, ordered by the details' TASKINDEX.
     */
    public DataObject getTaskDOForWOTemplate(Long templateId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 2);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), templateId, 0);
        sqImpl.setCriteria(c);
        SortColumn sc = new SortColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    /**
     * Project counterpart of getTaskDOForWOTemplate, joining ProjectTaskTemplate.
     */
    public DataObject getTaskDOForProjTemplate(Long templateId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 2);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), templateId, 0);
        sqImpl.setCriteria(c);
        SortColumn sc = new SortColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Mapping ids of every request template mapping that uses this task template.
     */
    public ArrayList<Long> getRequestTaskMappingList(Long templateid) throws Exception {

        ArrayList<Long> tmpl_list = new ArrayList<Long>();
        DataObject requestTaskDO = getTaskDOForWOTemplate(templateid);
        Iterator it = requestTaskDO.getRows("RequestTaskTemplate");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long mappingid = (Long) row.get("MAPPINGID");
            tmpl_list.add(mappingid);
        }
        return tmpl_list;
    }

    /**
     * Mapping ids of every project template mapping that uses this task template.
     */
    public ArrayList<Long> getProjectTaskMappingList(Long templateid) throws Exception {

        ArrayList<Long> tmpl_list = new ArrayList<Long>();
        DataObject projectTaskDO = getTaskDOForProjTemplate(templateid);
        Iterator it = projectTaskDO.getRows("ProjectTaskTemplate");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long mappingid = (Long) row.get("MAPPINGID");
            tmpl_list.add(mappingid);
        }
        return tmpl_list;
    }

    /**
     * One query fetches all the templates with both their request and project mapping rows, so
     * createTaskFromTemplateDO can resolve mapping ids without further queries.
     */
    private DataObject getTemplateTaskListDO(Object[] templateids) throws Exception {
        SelectQueryImpl temp_TaskQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));
        temp_TaskQuery.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        temp_TaskQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        temp_TaskQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), templateids, 8));
        DataObject dob = DataAccessUtil.getInstance().get(temp_TaskQuery);
        return dob;
    }

    /**
     * Replaces the stored task selection of a scheduled request. The old rows are deleted first so
     * resubmitting the same ids does not duplicate them; an empty array simply clears the
     * selection, because the add is skipped.
     */
    public void mapReqTempTaskToSRequest(Long sreqid, Object[] temptaskids) throws Exception {
        Criteria delCrit = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sreqid, 0);
        ResourcesUtil.getInstance().delete(delCrit);
        DataObject dob = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        for (int i = 0; i < temptaskids.length; i++) {
            Row row = new Row("SWorkOrderTasks");
            row.set("SWORKORDERID", sreqid);
            row.set("TASKTEMPLATEID", temptaskids[i]);
            dob.addRow(row);
        }
        if (temptaskids.length > 0) {
            ResourcesUtil.getInstance().add(dob);
        }
    }

    public HashMap getUdfFieldsMap(Long template_id) throws Exception{
        /*
            Returns the map of UDF field ids to field names in the parent request template.
        */
        HashMap<Long, String> customfieldsmap =new HashMap<Long,String>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        String template_name= getRequestTemplateName(template_id);
        DataObject fieldsDo = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(template_name);
        // Candidate fields are filtered by the udf_* name pattern and an INDEX_TECH criterion
        // before parsing.
        Criteria cr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*",2);
        cr = cr.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), Integer.valueOf(-1), 1));
        Iterator it =fieldsDo.getRows("Form_Customizer", cr);
        while(it.hasNext()){
            Row row =(Row)it.next();
            String field_name = (String)row.get("FIELD_NAME");
            /*Here we are separating the column names, since FIELD_NAMES in the Form_Customizer
            are of the form udf_<field Type>_<Field ID> in request templates and store the <Field ID> in FIELD ID */
            int len =field_name.length();
            // Example: udf_char_301 gives udf_index 3, field_type "char_301", type_index 4 and
            // field_id "301", stored as key 301 with value udf_char_301. A name without a second
            // underscore would leave non-digits in field_id and make Long.valueOf throw.
            int udf_index= field_name.indexOf("_",0);
            String field_type = field_name.substring(udf_index+1,len);
            int type_index = field_type.indexOf("_",0);
            String field_id = field_type.substring(type_index+1, field_type.length());
            Long value= Long.valueOf(field_id);
            customfieldsmap.put(value,field_name.toLowerCase());
        }
        return customfieldsmap;
    }
    public String getRequestTemplateName(Long reqtemplateid)throws Exception{
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqtemplateid, 0);
        String templatename =(String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", cri, "TEMPLATENAME");
        return templatename;
    }

    /**
     * Maps each default request field name, lower-cased, to its FIELD_ID. A field is included when
     * the template's technician view JSON has it, and requester and attachments are always
     * included even when absent from that JSON.
     */
    public HashMap getSystemFieldsMap(Long templateid)throws Exception{

        HashMap<String , Long> defaultfieldsmap=new HashMap<String , Long>();
        JSONObject templateFields_json = new JSONObject();
        templateFields_json = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateid,"view","technician");
        DataObject defaultDo = this.requestDefaultPropsCacheDO();
        Iterator it = defaultDo.getRows("ReqDefaultProps");
        while(it.hasNext()){
            Row row = (Row)it.next();
            Long field_id =(Long)row.get("FIELD_ID");
            String field_name =(String)row.get("FIELD_NAME");
            if(templateFields_json.has(field_name)){
                defaultfieldsmap.put(field_name.toLowerCase(), field_id);
            }
            else if(field_name.equals("requester") || field_name.equals("attachments")){
                defaultfieldsmap.put(field_name.toLowerCase(), field_id);
            }

        }
        logger.log(Level.INFO, "RequestPropertiesAPI defaultfieldsmap:"+defaultfieldsmap);

        return defaultfieldsmap;
    }

    /**
     * Reads the ReqDefaultProps rows from the REQ_DEFAULT_PROPS cache entry; on a miss they are
     * queried and stored there, so later calls skip the database.
     */
    public DataObject requestDefaultPropsCacheDO() throws Exception {
        List tableslist = new ArrayList();
        tableslist.add("ReqDefaultProps");
        DataObject defaultDo = (DataObject) CacheManager.getCacheRepository().getFromCache("REQ_DEFAULT_PROPS", tableslist, true);
        if (defaultDo == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ReqDefaultProps"));
            sql.addSelectColumn(Column.getColumn("ReqDefaultProps", "FIELD_ID"));
            sql.addSelectColumn(Column.getColumn("ReqDefaultProps", "FIELD_NAME"));
            defaultDo = (DataObject) DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REQ_DEFAULT_PROPS", defaultDo, tableslist);
        }
        return defaultDo;
    }
    /**
     * Maps each catalog resource linked to the template to its question ids, without duplicates.
     * Example: rows (10,5), (10,5), (10,7), (11,5) give {10=[5,7], 11=[5]}.
     */
    public HashMap getResourceMap(Long templateid)throws Exception{

        HashMap<Long, ArrayList> resourceMap= new HashMap<Long, ArrayList>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sq.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));

        sq.addJoin(new Join("CatalogResource", "ResourceTemplateMapping", new String[] {"UID"}, new String[] {"RESOURCEID"}, 1));
        sq.addJoin(new Join("CatalogResource", "Resource_Question", new String[] {"UID"}, new String[] {"CatResID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateid, 0);
        sq.setCriteria(crit);
        DataObject resourceDo = (DataObject) DataAccessUtil.getInstance().get(sq);
        Iterator it = resourceDo.getRows("Resource_Question");
        while(it.hasNext()){
            Row row =(Row)it.next();
            Long resource_id =(Long)row.get("CatResID");
            Long question_id =(Long)row.get("QUESTIONID");

            if(resourceMap.containsKey(resource_id)){
                ArrayList oldques=(ArrayList)resourceMap.get(resource_id);
                if(!oldques.contains(question_id)){
                    oldques.add(question_id);
                }
                continue;
            }
            else{
                ArrayList<Long> ques=new ArrayList<Long>();
                ques.add(question_id);
                resourceMap.put(resource_id, ques);
            }
        }
        logger.log(Level.INFO, "RequestPropertiesAPI resourceMap:"+resourceMap);
        return resourceMap;
    }
    /**
     * Every question id with its TYPE, unfiltered.
     */
    public HashMap getQuestionsMap()throws Exception{
        HashMap<Long, String> questionsMap=new HashMap<Long, String>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Questions"));
        sq.addSelectColumn(Column.getColumn("Questions", "QUESTIONID"));
        sq.addSelectColumn(Column.getColumn("Questions", "TYPE"));

        DataObject questionDo = (DataObject) DataAccessUtil.getInstance().get(sq);
        Iterator it = questionDo.getRows("Questions");
        while(it.hasNext()){
            Row row =(Row)it.next();
            Long question_id = (Long)row.get("QUESTIONID");
            String type = (String)row.get("TYPE");
            questionsMap.put(question_id, type);
        }
        return questionsMap;
    }

    /**
     * True only when the task template exists and its ENTITY is general or request.
     */
    public Boolean CheckValidTaskTemplate(Long templateid) throws Exception {
        Boolean validTemplate = false;
        ArrayList<String> entitys = new ArrayList<>();
        entitys.add("general");
        entitys.add("request");

        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        Criteria entity_cri = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), entitys.toArray(), 8);
        entity_cri = entity_cri.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), templateid, 0));
        sql.setCriteria(entity_cri);
        DataObject tasktmpl_dObj = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.INFO, " getTaskTemplateDO DataObject :" + tasktmpl_dObj);
        if (tasktmpl_dObj.containsTable("TaskTemplateDetails")) {
            validTemplate = true;
        }

        return validTemplate;
    }
    /**
     * True only when the request template row is ACTIVE and not marked deleted, checked with a
     * direct query.
     */
    public Boolean CheckActiveRequestTemplate(Long requesttemplateid) throws Exception {
        Boolean all_templates =false;
        RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(all_templates);
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),requesttemplateid,0);
        criteria= criteria.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"ACTIVE",0));
        criteria= criteria.and(new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"),Boolean.valueOf(false),0));
        if(!DataAccessUtil.getInstance().get("RequestTemplate_List", criteria).isEmpty())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Removes rule details for task templates taken off a request template, using module SERVICE
     * for catalog templates and INCIDENT otherwise. Any exception, including a missing catalog
     * flag, is only logged, never thrown.
     */
    public void deleteRequestTemplateRuleDetails(Long requestTemplateId, ArrayList taskTmplIds) {
        try {
            Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplateId, 0);
            Boolean isServiceCatalog = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", moduleCriteria, "IS_CATALOG_TEMPLATE");                
            String module = isServiceCatalog ? "SERVICE" : "INCIDENT";           
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(requestTemplateId.toString(), module, taskTmplIds, false);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occurs While deleting associate tasktemplate.." + ex);
        }
    }
    
    /**
     * Returns the request template's CREATE_AFTER_APPROVAL flag; false when the template data is
     * empty or the lookup throws.
     */
    public Boolean createTaskAfterApproval(Long reqTemplateID){
        DataObject tempDO = null;
        Boolean createTaskOnApproval = false;
        try {
            tempDO = RequestTemplateAPIHandler.getInstance().getReqTemplateDO(reqTemplateID);
            if (!tempDO.isEmpty()) {
                Row row = tempDO.getRow("RequestTemplate_List");
                createTaskOnApproval = (Boolean) row.get("CREATE_AFTER_APPROVAL");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception occured while checking Task Configurations");
        }
        return createTaskOnApproval;
    }
    
    /**
     * Selects this request's link rows filtered by otherTempCrit on reqTemplateID, by the given
     * template task ids and by a TASKID criterion against null, then deletes the task of each row.
     * The link rows stay in place, and every exception is swallowed after printing its stack
     * trace.
     */
    public void deletePrevTempTasks(Long woid,ArrayList reqTempTaskIds,Long reqTemplateID) {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
            sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
            Criteria woIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
            Criteria otherTempCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 1);
            Criteria existingTaskTemp = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), (Object) reqTempTaskIds.toArray(), 8);
            Criteria taskIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "TASKID"), null, 1);
            Criteria finalCrit = woIdCrit.and(otherTempCrit).and(existingTaskTemp).and(taskIdCrit);
            sql.setCriteria(finalCrit);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator reqTempitr = dob.getRows("WO_Template_Tasks");
            while(reqTempitr.hasNext()){
                Row selTaskTempRow = (Row)reqTempitr.next();
                Long taskID = selTaskTempRow.getLong("TASKID");
                TaskUtils.getInstance().deleteTask(taskID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For each link row of this request and template, an unselected template has its task deleted
     * and its row queued for removal. A selected one is removed from reqTempTaskIds, so the
     * caller's list ends up holding only newly selected ids. Example: linked {1,2}, selected
     * [2,3]: task 1 is deleted and the list becomes [3]. contains and remove use equals, so the
     * list must hold Long values.
     */
    public void deleteUnselectedTasks(Long woid,ArrayList reqTempTaskIds,Long reqTemplateID) {
        try {
            ArrayList<Long> deleteList = new ArrayList<>();
            Criteria woIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
            Criteria delCrit = woIdCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 0));
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
            sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
            sql.setCriteria(delCrit);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator reqTempitr = dob.getRows("WO_Template_Tasks");
            while(reqTempitr.hasNext()){
                Row selTaskTempRow = (Row)reqTempitr.next();
                Long taskTemplateId = selTaskTempRow.getLong("TEMPLATE_TASKID");
                Object taskId = selTaskTempRow.get("TASKID");
                
                if(!reqTempTaskIds.contains(taskTemplateId)) {
                    deleteList.add(taskTemplateId);
                    if(taskId != null)
                        TaskUtils.getInstance().deleteTask((Long)taskId);
                }
                else
                    reqTempTaskIds.remove(taskTemplateId);
            }
            
            // Deletions are marked on the fetched DataObject and written in a single update.
            dob.deleteRows("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"),deleteList.toArray(),8));
            DataAccessUtil.getInstance().update(dob);
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception Occurs While deleting unselected tasks in request"+e);
        }
    }
    
    /**
     * The order is required: deleteUnselectedTasks must shrink reqTempTaskIds to the newly
     * selected ids first, otherwise already-linked templates would get second rows. New rows have
     * no TASKID, leaving task creation to createSelTasksAfterApproval. Errors are only logged.
     */
    public void updateSelectedReqTempTask(Long woid,ArrayList reqTempTaskIds,Long reqTemplateID) {
            try {
                deleteUnselectedTasks(woid, reqTempTaskIds, reqTemplateID);
                    for(int i=0;i<reqTempTaskIds.size();i++) {
                        DataObject newlySelTempDo = DataAccessUtil.getInstance().constructDataObject();
                        Row row = new Row("WO_Template_Tasks");
                        row.set("WORKORDERID", woid);
                        row.set("WO_TEMPLATEID",reqTemplateID);
                        row.set("TEMPLATE_TASKID",reqTempTaskIds.get(i));
                        newlySelTempDo.addRow(row);
                        DataAccessUtil.getInstance().add(newlySelTempDo);
                    }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception Occurs While updating selected request templates"+e);
            }
    }
    
    /**
     * All link rows of one request for one request template; createSelTasksAfterApproval edits and
     * writes back this DataObject.
     */
    public DataObject getRequestSelTasks(Long woid,Long reqTemplateID)throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
        Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
        cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 0));
        sql.setCriteria(cr);
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        DataObject woTTaskDO = DataAccessUtil.getInstance().get(sql);
        return woTTaskDO;
    }
    
    /**
     * Runs after approval: creates tasks for the link rows that have no TASKID yet, writes the new
     * task ids into those rows, and replicates dependencies with the "approve" action, so
     * triggering follows the approve flag. Every exception is swallowed after printing its stack
     * trace.
     */
    public void createSelTasksAfterApproval(Long woid,Long reqTemplateID) {
        try {
            ArrayList<Long> taskTempIds = new ArrayList<>();
            HashMap tempToTask = new HashMap();
            HashMap mappingidToTask = new HashMap();
            DataObject woTTaskDO = getRequestSelTasks(woid, reqTemplateID);
            Iterator itr = woTTaskDO.getRows("WO_Template_Tasks");
            while(itr.hasNext()){
                Row woTempRow = (Row)itr.next();
                Long taskTemplateId = woTempRow.getLong("TEMPLATE_TASKID");
                Long taskId = woTempRow.getLong("TASKID");
                if(taskId == null)
                     taskTempIds.add(taskTemplateId);
            }
            // Tasks that other request templates already created on this request for the same task
            // templates are removed before the new ones are made.
            deletePrevTempTasks(woid,taskTempIds,reqTemplateID);
            // No parent template id, so tempToTask is keyed by task template id, which matches
            // TEMPLATE_TASKID in the link rows.
            createTaskFromTemplateDO(taskTempIds.toArray(), woid.toString(), "request", null, tempToTask);
            HashMap taskIdToFormMap = (HashMap) tempToTask.remove("taskIdToFormMap");
		Set tempList = tempToTask.keySet();
		if (tempList != null && tempList.size() > 0) {
			Iterator tempItr = tempList.iterator();
			while (tempItr.hasNext()) {
				Object val = tempItr.next();
                                // Each key maps to a created task id, and the row with that
                                // TEMPLATE_TASKID receives it in memory.
                                if(tempToTask.get(val)!=null){
                                    Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), val, 0);     
                                    Row row = woTTaskDO.getRow("WO_Template_Tasks", cr);
                                    row.set("TASKID",tempToTask.get(val) );
                                    woTTaskDO.updateRow(row);
                                }
				Long mappingId = getMappingIDReqTask((Long) val, reqTemplateID);
				mappingidToTask.put(mappingId, tempToTask.get(val));
			}
                        // A single update writes all TASKID changes made in the loop.
                        DataAccessUtil.getInstance().update(woTTaskDO);
		}
		if (mappingidToTask != null) {
			mappingidToTask.put("taskIdToFormMap", taskIdToFormMap);
		}
		// A failed dependency copy is only logged; the created tasks and updated link rows remain.
		if (replicateReqTemplateTaskDependencies(mappingidToTask, "Task_Dependencies", new Long(woid), reqTemplateID, "request", "approve") == false ) {
			logger.log(Level.INFO, "Task Dependency failed");

		}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
