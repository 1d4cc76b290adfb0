/*
 * Manages how a task is tied to the record it belongs to (request, problem, change, release,
 * project or milestone) and what follows from that tie. When a completed task belongs to a
 * request, completeParentRequest checks a global setting and whether all sibling tasks are done.
 * It then calls completeRequest, which moves the request to the configured closed or resolved
 * status through the work-order update API and writes a failure to the system log.
 * resetTaskToModuleAsssociation validates an association change and reverts it if the user may not
 * associate; otherwise it rewrites the link row in the DataObject through
 * setTaskToModuleAsssociation. Several methods map a module name to its link table and ID column,
 * and that mapping also drives query building and reading the link back into a form.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskAssocentityUtil
{
    private static Logger logger = Logger.getLogger(TaskAssocentityUtil.class.getName());
    /**
     * Singleton instance, created lazily in getInstance together with messageUtil.
     */
    private static TaskAssocentityUtil taskAssocUtil = null;
    /**
     * Set only in getInstance; resetTaskToModuleAsssociation uses it to build its rejection
     * exceptions, so that method relies on getInstance having run first.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TaskAssocentityUtil getInstance() {
        if(taskAssocUtil == null) {
            taskAssocUtil = new TaskAssocentityUtil() ;
            messageUtil = MessageUtil.getInstance();
        }
        return taskAssocUtil;
    }

    /**
     * Returns true only when the request was actually moved to a completed status. It returns
     * false for an incomplete task, a non-request module, a disabled CLOSEPARENTREQUEST setting,
     * unfinished sibling tasks or a request that is no longer pending. Any exception inside the
     * request branch is logged and swallowed rather than rethrown.
     */
    public Boolean completeParentRequest(TaskDetailsForm taskForm) throws Exception{              //COMPLETING REQUEST WHEN ALL ASSOCIATED TASKS ARE COMPLETED
        if(!taskForm.isCompleted()){
            return false;
        }
        if ("request".equals(taskForm.getModule())) {
            try {
                if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {// checking if Global configuration is enabled to complete parent request
                    return false;
                }
                taskForm.setSkipCompletionStatus(true);

                if (TaskNotifyUtil.getInstance().checkAsscoEntityAllTaskCompletion(taskForm)) {     //checking whether all tasks are completed

                    String prevStatus = null;
                    Boolean isPending = true;
                    // The status ID is read as a string and parsed; if the request has no status,
                    // isPending stays true, so completion is still attempted.
                    prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(taskForm.getAssocentity().toString());
                    if (prevStatus != null) {
                        isPending = HdServiceDeskUtil.getInstance().getIsPending(Long.valueOf(prevStatus));
                    }
                    // Only pending requests are completed, so a request already in a non-pending
                    // state is left as it is.
                    if (isPending) {
                        return completeRequest(taskForm.getAssocentity(),
                                "sdp.tasks.parentrequest.closedescription");   //completing request when all tasks are completed
                    }
                }

            } catch (Exception ex) {
                logger.log(Level.INFO,"Exception while updating request status" + ex);
                ex.printStackTrace();
            }
        }
        return false;
    }



    /**
     * A null requestID returns false without any call. The update runs as the system user and uses
     * closeDescription as the update reason.
     */
    public  Boolean completeRequest(Long requestID , String closeDescription) throws Exception{     //TO COMPLETE REQUEST WITH CLOSE DESCRIPTION

        if (requestID != null) {
            // A missing or non-numeric setting throws NumberFormatException to the caller;
            // completeParentRequest catches it.
            Long requestStatusID = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task"));
            Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
            JSONObject invokeAPI_output  = null;
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setUpdateReason(closeDescription);
            // The request is closed only if the configured status equals the Closed status ID; any
            // other configured value resolves it instead.
            if (requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean,true,null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);    //API call to close request if closed is configured in global configuration
            } else {
                invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Resolved"), woBean,true,null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);    //API call to resolve request otherwise
            }
            // Only an operation_status of SUCCESS, compared case-insensitively, yields true.
            if (invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())) {
                return true;
            } else if (invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
                String message = "Cannot complete request. ";
                // The status codes 4012 and 4003 are reported as unfilled mandatory fields; for
                // any other code the API's own message is appended when present.
                if(invokeAPI_output.has("status_code") && (invokeAPI_output.get("status_code").equals(4012) || invokeAPI_output.get("status_code").equals(4003))) {
                    message +=  "Mandatory fields are not filled";
                } else if (invokeAPI_output.has("message")) {
                    message +=  invokeAPI_output.getString("message");
                }
                message += "\nReason to complete : All the associated tasks are closed";
                // The failure goes to the system log instead of being thrown, and the method still
                // returns false. For example, FAILED with message "X" logs "Cannot complete
                // request. X" followed by the reason line.
                ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-",message, "-", 2, 2);
            }
        }
        return false;
    }


    /**
     * Validates and applies a change of the task's association.
     * Only a milestone change within the same project, milestone to project and project to milestone
     * changes are allowed; any other association change is rejected.
     */
    public Boolean resetTaskToModuleAsssociation(TaskDetailsForm prevForm,TaskDetailsForm updatedForm,DataObject dob) throws Exception{
        // True only when both the old and the new association are milestones; such a move is
        // allowed only within one project.
        Boolean isMilestoneAssociation = "milestone".equals(updatedForm.getModule()) && "milestone".equals(prevForm.getModule());
        // These checks run when milestones are on both sides or the module changes at all;
        // same-module edits outside milestones go to the later check.
        if(isMilestoneAssociation || (!prevForm.getModule().equals(updatedForm.getModule()))) {
            Long preProjectID = prevForm.getProjectid(), //Prior assoc
                    currentProjectID = updatedForm.getProjectid(); // updated
            if ("milestone".equals(updatedForm.getModule())) {
                // The project ID is taken from the milestone's parent project, overriding any
                // value sent in the form, so the comparisons below use the real parent.
                updatedForm.setProjectid(MileStoneUtil.getInstance().getParentProjectID(updatedForm.getAssocentity()), true);// auto set project id from the milestone's parent project
                currentProjectID = updatedForm.getProjectid();
            }
            Boolean isMilestoneUnderSameProject, //-> milestone changed within the same project
                    mileToProj = false,//-> milestone to project
                    projToMile = false; //-> project to milestone
            // For example, a task under a milestone of project 10 moved to project 10 gives
            // mileToProj true, while moving it to project 11 is rejected below.
            mileToProj = "milestone".equals(prevForm.getModule()) && "project".equals(updatedForm.getModule()) && currentProjectID.equals(preProjectID);
            projToMile = "project".equals(prevForm.getModule()) && "milestone".equals(updatedForm.getModule()) && currentProjectID.equals(preProjectID);
            isMilestoneUnderSameProject = preProjectID != null && currentProjectID != null && currentProjectID.equals(preProjectID);
            if (!((isMilestoneAssociation && isMilestoneAssociation && isMilestoneUnderSameProject) || mileToProj || projToMile)) {
                throw  messageUtil.constructSDException("sdp.api.task.association.change.failed");
            }
        }


        /*
                At this point of code, > Task is under same Project
                                        > Milestone is changed to Milestone - in same parent Project
                                        > Milestone -> Project
                                        > Project -> Milestone
                If tasks are associated to different modules Then restrict.
         */
        Boolean isMileProjTask = ("milestone".equals(prevForm.getModule()) && "project".equals(updatedForm.getModule())) ||
                ("project".equals(prevForm.getModule()) && "milestone".equals(updatedForm.getModule()));
        // In every other case the module, the associated entity and the project ID must all stay
        // unchanged, so a task cannot be moved between requests, changes and similar records here.
        if(!isMilestoneAssociation && !isMileProjTask){
            if(!(prevForm.getModule().equals(updatedForm.getModule()))
                    || (!Objects.equals(prevForm.getAssocentity(), updatedForm.getAssocentity()))
                    || (!(prevForm.getModule().equals(updatedForm.getModule())))
                    || (!Objects.equals(prevForm.getProjectid(), updatedForm.getProjectid()))) {
                throw  messageUtil.constructSDException("sdp.api.task.association.change.failed");
            }
        }

        // A real change of entity or module needs the associate permission. Without it, the form
        // reverts to the previous module and entity, the DataObject's MODULE column is reset, and
        // false is returned without an error.
        if((updatedForm.getAssocentity() != null && !updatedForm.getAssocentity().equals(prevForm.getAssocentity())) || !updatedForm.getModule().equals(prevForm.getModule())) {
            if(!TaskScopeUtils.getInstance().userAllowedToAssociate(updatedForm,"associate")) {
                updatedForm.setModule(prevForm.getModule());
                updatedForm.setAssocentity(prevForm.getAssocentity());
                dob.set("TaskDetails","MODULE",updatedForm.getModule());
                return false;
            }
            updatedForm.setIsAssociationChanged(true);
        }
        // The flag may already be true on entry, in which case the association is rewritten even
        // if no difference was found above.
        if(!updatedForm.getIsAssociationChanged()){
            return false;
        }
        // A fresh task index is computed for the new parent and stored in TASKINDEX. The task's
        // dependencies are removed before the link row is rewritten.
        TaskIndexUtils.getInstance().getNewTaskIndex(updatedForm);
        dob.set("TaskDetails","TASKINDEX",updatedForm.getTaskIndex());
        getTaskToModuleTableDetails(prevForm.getModule());
        TaskUtils.getInstance().removeTaskDependenciesForTask(updatedForm.getTaskID());
        setTaskToModuleAsssociation(updatedForm,dob);
        return true;
    }

    /**
     * Maps a module to its link table and ID column; for example, "milestone" gives
     * {TaskToProjects, MILESTONEID}. Unknown modules, templates included, give null, and the map
     * is rebuilt on every call.
     */
    public String[] getTaskToModuleTableDetails(String module) throws Exception{
        HashMap map = new HashMap();
        map.put("request",new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
        map.put("problem",new String[]{"ProblemToTaskDetails","PROBLEMID"});
        map.put("change",new String[]{"ChangeToTaskDetails","CHANGEID"});
        map.put("project",new String[]{"TaskToProjects","PROJECTID"});
        map.put("milestone", new String[]{"TaskToProjects","MILESTONEID"});
        map.put("release",new String[]{"ReleaseToTasks","RELEASEID"});

        String[] data =(String[]) map.get(module);
        return data;
    }

    /**
     * Reuses the link table's row if the DataObject already holds that table; otherwise it creates
     * a row keyed by the TaskDetails TASKID and adds it. Because projects and milestones share
     * TaskToProjects, a milestone link also stores the project ID and a project link clears
     * MILESTONEID. Modules without a link table are ignored.
     */
    public void setTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception{
        String[] tableDetails = getTaskToModuleTableDetails(form.getModule());
        if(tableDetails != null){
            Row row = null;
            Boolean isNewRow = false;
            if(dob.containsTable(tableDetails[0])){
                row = dob.getRow(tableDetails[0]);
            }
            else{
                row = new Row(tableDetails[0]);
                row.set("TASKID",dob.getRow("TaskDetails").get("TASKID"));
                isNewRow = true;
            }
            row.set(tableDetails[1],form.getAssocentity());
            if("milestone".equals(form.getModule())) {
                row.set("PROJECTID",form.getProjectid());
            } else if("project".equals(form.getModule())) {
                row.set("MILESTONEID",(Long)null);
            }
            if(isNewRow){
                dob.addRow(row);
            }
            else{
                dob.updateRow(row);
            }
        }
    }

    /**
     * Copies the associated entity back from the link row into the form, and also the project ID
     * for projects and milestones. Modules without a mapping leave the form untouched.
     */
    public void getTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception{
        String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(form.getModule());
        if(tableDetails != null) {
            if (dob.containsTable(tableDetails[0])) {
                form.setAssocentity(dob.getRow(tableDetails[0]).get(tableDetails[1]));
            }
            if("milestone".equals(form.getModule()) || "project".equals(form.getModule())) {
                form.setProjectid(dob.getRow(tableDetails[0]).get("PROJECTID"), true);
            }
        }
    }

    /**
     * Builds a query on the module's link table joined to TaskDetails on TASKID and filtered on
     * its ID column against entityId; an unknown module returns null.
     */
    public SelectQueryImpl getTaskModuleBaseSQL(Long entityId,String module) throws Exception {
        HashMap map = new HashMap();
        map.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
        map.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
        map.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
        map.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
        map.put("project", new String[]{"TaskToProjects", "PROJECTID"});
        map.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});

        String[] tableDetails = (String[]) map.get(module);
        if (tableDetails != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
            sql.addJoin(new Join(tableDetails[0], "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
            Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, 0);
            sql.setCriteria(crit);
            return sql;
        }
        return null;
    }

    /**
     * Same mapping as getTaskToModuleTableDetails plus three template modules; the project and
     * milestone templates share ProjectTaskTemplate with different ID columns.
     */
    public String[] getTaskTableDetailsForModule(String module) throws Exception {
        HashMap map = new HashMap();
        map.put("request",new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
        map.put("problem",new String[]{"ProblemToTaskDetails","PROBLEMID"});
        map.put("change",new String[]{"ChangeToTaskDetails","CHANGEID"});
        map.put("project",new String[]{"TaskToProjects","PROJECTID"});
        map.put("milestone",new String[]{"TaskToProjects","MILESTONEID"});
        map.put("release",new String[]{"ReleaseToTasks","RELEASEID"});
        map.put("request_template",new String[]{"RequestTaskTemplate","REQTEMPLATEID"});
        map.put("milestone_template",new String[]{"ProjectTaskTemplate","MILESTONETEMPLATEID"});
        map.put("project_template",new String[]{"ProjectTaskTemplate","PROJECTTEMPLATEID"});
        String[] data =(String[]) map.get(module);
        return data;
    }
}
