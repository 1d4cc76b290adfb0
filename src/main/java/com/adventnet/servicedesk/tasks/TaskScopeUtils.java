/*
 * Decides which tasks the current user may see, add, edit or delete, and builds the query criteria
 * that limit task lists to that scope. Each permission check branches on the module the task
 * belongs to (request, problem, change, release, project, milestone, general). It combines role
 * checks from ServiceDeskUtil, ownership and queue membership with module helpers such as
 * ProjectPermissionUtil and AccessTheChange. Criteria builders such as getTaskListCriteria compose
 * owner, queue, site, license and trash conditions into one Criteria for the list query. Group and
 * owner fields on task and template forms are checked against the site of the parent entity
 * through getGroupTechForTask. getInstance must run before the instance methods and the change
 * checks, because it fills the static messageUtil and cmAcc fields they use.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>TaskScopeUtils</p>
 * Class to check the user access permission for task
 *
 **/
public class TaskScopeUtils {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(TaskScopeUtils.class.getName());
    /**
     * Singleton returned by getInstance; it may be an instance registered under TASK_SCOPE_UTIL
     * rather than a plain TaskScopeUtils.
     */
    private static TaskScopeUtils taskScopeUtils = null;
    /**
     * Set only by getInstance. isParentEntityExists and getTaskParentEntitySite use it to build
     * exceptions, so it is null until getInstance has run.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Change permission helper shared by all instances and by the static change checks. It is
     * assigned only in getInstance, so before the first getInstance call getChangeModuleAccess
     * hits null, catches the resulting exception and denies access.
     */
    private static AccessTheChange cmAcc = null;

    /**
     * Creates the shared instance lazily under the class lock.
     * ServiceDeskUtil.getUtilClassInstance may supply an instance registered under
     * TASK_SCOPE_UTIL, and a plain TaskScopeUtils is built only when it returns null. The static
     * helpers are filled only on the first call, inside the null check.
     */
    public static synchronized TaskScopeUtils getInstance() throws Exception {
        if (taskScopeUtils == null) {
            ServiceDeskUtil.getInstance();
            taskScopeUtils = (TaskScopeUtils) ServiceDeskUtil.getUtilClassInstance("TASK_SCOPE_UTIL", null);
            if (taskScopeUtils == null) {
                taskScopeUtils = new TaskScopeUtils();
                messageUtil = MessageUtil.getInstance();
            }
            messageUtil = MessageUtil.getInstance();
            cmAcc = AccessTheChange.getInstance();
        }
        return taskScopeUtils;
    }
    /**
     * <p>Method to return the scope criteria which has to be applied on tasks for the logged in user.</p>
     * Returns null when task scoping is disabled or the user has no scoped role.
     *
     * @return Class - Criteria
     */
    public Criteria getScopeCriteriaForUser() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        List roles = cred.getRoles();
        Criteria scopeCriteria = null;
        Boolean scopingEnabled = checkIfTaskScopingEnabled();
        // A scope is granted only when scoping is on and the user holds at least one of the three
        // scoped roles. With scoping off, or without those roles, the method returns null, which
        // means no owner restriction.
        if (scopingEnabled && (roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData") || !scopingEnabled)) {
            // The owner criterion on the current user is the base that every scoped role keeps.
            scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);
            // Role precedence is fixed: ViewScopedReq wins over ViewQueueReq, which wins over
            // ViewAssociatedSiteData. A user with several of these roles gets only the first one's
            // scope.
            if (roles.contains("ViewScopedReq")) {
                return scopeCriteria;
            } else if (roles.contains("ViewQueueReq")) {
                // Example: a technician in queues 3 and 7 ends up with a GROUPID criterion over
                // {3, 7} ORed with the owner criterion. With no queues, the owner criterion stays
                // alone.
                Vector queueList = TechAutoAssignUtil.getInstance().getQueueForTech(ServiceDeskUtil.getInstance().getUserId());
                if (!queueList.isEmpty()) {
                    Criteria queueCriteria = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), queueList.toArray(), 8);
                    scopeCriteria = queueCriteria.or(scopeCriteria);
                }
            } else if (roles.contains("ViewAssociatedSiteData")) {
                // The site criterion from HdSelectQueryUtil for the user's sites is ORed with
                // ownership, so a task qualifies if it is on one of the user's sites or owned by
                // the user.
                Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteria(cred.getUserId(), "TaskDetails", "SITEID");
                scopeCriteria = scopeCriteria.or(siteCriteria);
            }
            return scopeCriteria;
        }
        return scopeCriteria;
    }

    /**
     * <p>Method to return the criteria which has to applied for Task list when change module is not enabled.</p>
     *
     * @return Class - Criteria
     */
    public Criteria getTaskCriteriaForChangeModule() throws Exception {
        Criteria changeLicenseCrit = null;
        // Returns a MODULE criterion on "change" only when the change module is not enabled.
        // getTaskListCriteria ANDs it into the technician list, and a null return adds no
        // restriction.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            changeLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "change", 1);
        }
        return changeLicenseCrit;
    }

    /**
     * <p>
     * Method to return the criteria which has to applied for Task list when release module is not enabled.
     * </p>
     *
     * @return Class - Criteria
     */
    public Criteria getTaskCriteriaForReleaseModule() throws Exception {
        Criteria releaseLicenseCrit = null;
        // Same pattern as getTaskCriteriaForChangeModule, keyed on the release module and the
        // "release" MODULE value.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled((ServiceDeskUtil.RELEASE_MODULE))) {
            releaseLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "release", 1);
        }
        return releaseLicenseCrit;
    }

    /**
     * <p>Method to Check User is allowed to view the given entity of 'module'</p>
     *
     * @param module - Name of the Module
     * @param entityId - id of the entity
     * @return boolean
     */
    public static boolean userAllowedToViewEntity(String module, Long entityId) throws Exception {
        // Delegates with applyClosedRequestScope false, so closed requests are judged like open
        // ones.
        return userAllowedToViewEntity(module, entityId, false);
    }

    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope) throws Exception {
        // Delegates with isPublic false, so on this path a Requester is always refused for the
        // Notifications module.
        return userAllowedToViewEntity(module, entityId, applyClosedRequestScope, false);
    }

    /**
     * <p>Method to Check User is allowed to view the given entity of 'module'</p>
     *
     * @param module - Name of the Module
     * @param entityId - id of the entity
     * @param applyClosedRequestScope - If required to apply edit permissions for Closed Request
     * @param isPublic - whether the notification is public
     * @return boolean
     */
    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope, boolean isPublic) throws Exception {
        boolean hasAccess = false;
        // A missing module or id, or an id below 1 such as 0, is refused before any lookup.
        if (entityId == null || module == null || entityId < 1) {
            return hasAccess;
        }
        // Role gate built per call: only request, problem, PurchaseRequest and Notifications have
        // a required view role here. The map lookup is case-sensitive while the branches below
        // ignore case, so only the exact key spellings pass through this gate.
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("request", "ViewRequests");
        moduleToRole.put("problem", "ViewProblems");
        moduleToRole.put("PurchaseRequest", "ViewPR");
        moduleToRole.put("Notifications", "ViewRequests");
        if (moduleToRole.get(module) != null && !ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(module))) {
            return hasAccess;
        }
        if ("request".equalsIgnoreCase(module) || "Notifications".equalsIgnoreCase(module)) {
            // A request that does not exist yields an empty DataObject and is refused.
            DataObject requestDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(entityId);
            if (requestDO.isEmpty()) {
                return hasAccess;
            }
            hasAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId, requestDO);
            // For a request whose WorkOrderStates STATUSID equals the Closed status id, the result
            // of checkUserAccessPersmission is replaced. The EditClosedRequest role alone then
            // decides.
            if (applyClosedRequestScope) {
                Row workorderStates = requestDO.getRow("WorkOrderStates");
                if (workorderStates.get("STATUSID") != null && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals((Long) workorderStates.get("STATUSID"))) {
                    hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
                }
            }
            // A Requester may see a request's notification only when it is public; technicians are
            // not affected by this step.
            if (hasAccess && "Notifications".equalsIgnoreCase(module) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !isPublic) {
                hasAccess = false;
            }
        } else if ("problem".equalsIgnoreCase(module)) {
            // Problems need the ProblemModule enabled and then pass or fail on the site
            // restriction check of ProblemAndChangeUtil alone.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                return false;
            }
            hasAccess = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
        } else if ("change".equalsIgnoreCase(module)) {
            // Change view rights come from getChangeModuleAccess, which also checks that the
            // change module is enabled and returns false on any error.
            hasAccess = getChangeModuleAccess(entityId, "view");
        } else if ("release".equalsIgnoreCase(module)) {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
                return false;
            }
            hasAccess = ReleaseAuthUtil.getInstance().canView(entityId, ServiceDeskUtil.getInstance().getUserId());
        } else if ("PurchaseRequest".equalsIgnoreCase(module)) {
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
        } else if ("chat".equalsIgnoreCase(module)) {
        	// Chat entity ids are checked by ChatUtil for the current user. Any module not matched
        	// above leaves hasAccess false.
        	hasAccess = ChatUtil.getInstance().isUserPermittedToViewAttachment(entityId,ServiceDeskUtil.getInstance().getUserId());
        }
        logger.log(Level.INFO, "User access permission to module : {0}, id : {1} is {2}", new Object[]{module, entityId, hasAccess});
        return hasAccess;
    }
    
    
    /**
     * Decides whether technician techId may view attachments through the template tasks of request
     * requestID, and requires the caller to hold ViewRequests. For each task of the request owned
     * by techId, the template task and request template are turned into a mapping id through
     * TemplateTaskReqUtils. Access is granted when a Task_ReqDefaultProps row exists for those ids
     * with FIELD_ID 23.
     */
    public static Boolean USerAllowedToViewAttachment(Long techId,Long requestID) throws Exception{
    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
       {
         logger.log(Level.WARNING, "UNAUTHORISED ACCESS TO VIEW ATTACHMENTS.");
         return false;
       }
         ArrayList<Long> al = new ArrayList();
         SelectQuery sq= new SelectQueryImpl(Table.getTable("TaskDetails"));
         sq.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
         sq.addSelectColumn(Column.getColumn("TaskDetails","OWNERID"));
         sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","TASKID"));
         sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"));
         sq.addSelectColumn(Column.getColumn("WO_Template_Tasks","TEMPLATE_TASKID"));
         sq.addSelectColumn(Column.getColumn("WO_Template_Tasks","TASKID"));
         sq.addSelectColumn(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"));
         sq.addSelectColumn(Column.getColumn("WO_Template_Tasks","WORKORDERID"));
         sq.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
         sq.addJoin(new Join("WorkOrderToTaskDetails","WO_Template_Tasks",new String[]{"TASKID"},new String[]{"TASKID"},1));
          // Limits the rows to tasks of the given request whose owner is techId.
          Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"),requestID,0);
          wo_Crit=wo_Crit.and(new Criteria(Column.getColumn("TaskDetails","OWNERID"),techId,0));	       
          sq.setCriteria(wo_Crit);
          DataObject woTemplateDo= DataAccessUtil.getInstance().get(sq);
          // One mapping id is collected per WO_Template_Tasks row, so tasks without such a row add
          // nothing.
          for(Iterator it=woTemplateDo.getRows("WO_Template_Tasks");it.hasNext(); )
              {
              Row row= (Row)it.next();
              Long taskTemplateId = (Long)row.get("TEMPLATE_TASKID");
              Long requestTemplateId = (Long)row.get("WO_TEMPLATEID");
              Long mappingId = TemplateTaskReqUtils.getInstance().getMappingIDReqTask(taskTemplateId,requestTemplateId);
              al.add(mappingId);
           }
          // The collected mapping ids and FIELD_ID 23 select Task_ReqDefaultProps rows; finding
          // any row grants access.
          Criteria cr=new Criteria(Column.getColumn("Task_ReqDefaultProps","ID"),al.toArray(),8);
          cr=cr.and(new Criteria(Column.getColumn("Task_ReqDefaultProps","FIELD_ID"),23,0));
          DataObject dataobj=DataAccessUtil.getInstance().get("Task_ReqDefaultProps", cr);
          if(!dataobj.isEmpty() && dataobj.containsTable("Task_ReqDefaultProps"))
          {
              return true;

              }
       // Denials after the role check are logged at INFO, unlike the WARNING used for the missing
       // role.
       logger.log(Level.INFO, "UNAUTHORISED ACCESS TO VIEW ATTACHMENTS.");
       return false;
    }

    /**
     * <p>Method to Check User is allowed to do Add Task depending on the module of the task</p>
     *
     * @param taskForm - Task details form
     * @return Boolean
     */
    public Boolean isAllowedToAddTask(TaskDetailsForm taskForm) throws Exception {
        // Existence is checked first. A bad id raises sdp.api.task.assocentity.id.notexists with
        // module and id instead of returning false, and an unknown module name raises
        // sdp.api.task.assocentity.notexists from isParentEntityExists.
        Long taskEntityID = taskForm.getAssocentity();
        if (!isParentEntityExists(taskForm.getModule(), taskEntityID)) {
            List paramList = new ArrayList();
            paramList.add(taskForm.getModule());
            paramList.add(taskEntityID);
            throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists", paramList);
        }
        // Goes through getInstance, so the registered singleton, which may be a subclass, performs
        // the module check.
        return getInstance().isAllowedToAddTask(taskForm.getModule(), taskEntityID);
    }

    public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId) throws Exception {
        // Defaults to allowed: release tasks, general tasks of non-requesters and any module not
        // listed pass without checks.
        Boolean hasAccess = true;
        if ("project".equalsIgnoreCase(assocEntity)) {
            hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", assocEntityId, null, null);
        } else if ("milestone".equalsIgnoreCase(assocEntity)) {
            // A milestone is loaded to get its project id and owner, which are passed to
            // ProjectPermissionUtil for AddProjectTask.
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(assocEntityId);
            hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", form.getProjectid(), form.getOwnerid(), null);
        } else if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            // Request, problem and change need both view access and non-delete edit access to the
            // parent.
            hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
            if (hasAccess) {
                hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false);
            }
        } else if ("general".equals(assocEntity) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            // General tasks are refused only for users whose type is Requester; the module name is
            // compared case-sensitively here.
            hasAccess = false;
        }
        return hasAccess;
    }
    /* Method to return the task parent entity details from its database*/


    private Map getTaskParentEntityTableDetails() throws Exception {
        // Maps each module to {table, id column, scope column}, where index 2 is SITEID except for
        // project and milestone, which use PROJECTID. isParentEntityExists reads indexes 0 and 1;
        // getTaskParentEntitySite reads index 2. Keys are case-sensitive and general has no entry.
        Map taskEntityDetailsMap = new HashMap();
        taskEntityDetailsMap.put("project", new String[]{"ProjectDetails", "PROJECTID","PROJECTID"});
        taskEntityDetailsMap.put("milestone", new String[]{"MileStoneDetails", "MILESTONEID","PROJECTID"});
        taskEntityDetailsMap.put("request", new String[]{"WorkOrder", "WORKORDERID","SITEID"});
        taskEntityDetailsMap.put("problem", new String[]{"Problem", "PROBLEMID","SITEID"});
        taskEntityDetailsMap.put("change", new String[]{"ChangeDetails", "CHANGEID","SITEID"});
        taskEntityDetailsMap.put("release", new String[]{"ReleaseDetails", "RELEASEID","SITEID"});
        return taskEntityDetailsMap;
    }

    /**
     * <p>Method to Check is Given 'assocentity' of 'assocentityID' exists</p>
     *
     * @param assocentity - Module name String
     * @param assocentityID - Associated entity id
     * @return Boolean
     */
    public boolean isParentEntityExists(String assocentity, Long assocentityID) throws Exception {
        // General tasks have no parent, so existence is assumed.
        if ("general".equals(assocentity)) {
            return true;
        }
        Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
        // An unknown module name throws instead of returning false.
        if (!taskEntityDetailsMap.containsKey(assocentity)) {
            List paramsList = new ArrayList();
            paramsList.add(assocentity);
            throw messageUtil.constructSDException("sdp.api.task.assocentity.notexists", paramsList);
        }
        String[] taskEntityDetails = (String[]) taskEntityDetailsMap.get(assocentity);
        Criteria crit = new Criteria(Column.getColumn(taskEntityDetails[0], taskEntityDetails[1]), assocentityID, 0);
        DataObject dob = DataAccessUtil.getInstance().get(taskEntityDetails[0], crit);
        // The parent counts as existing when the fetched DataObject holds its table, which happens
        // once a row with that id matched.
        return dob.containsTable(taskEntityDetails[0]);
    }
    
    /**
     * <p>Method to get Site of a Parent Entity</p>
     *
     * @param module - Module name String
     * @param assocentityID - Associated entity id
     * @return Long - site id of the parent entity (project id for project and milestone)
     */

    public Long getTaskParentEntitySite(String module, Long assocentityID) throws Exception {
        Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
        String[] entityTableDetails = (String[]) taskEntityDetailsMap.get(module);
        // Unlike isParentEntityExists, an unmapped module, general included, returns null here
        // instead of throwing.
        if (entityTableDetails == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn(entityTableDetails[0], entityTableDetails[1]), assocentityID, 0);
        DataObject dob = DataAccessUtil.getInstance().get(entityTableDetails[0], crit);
        // Example: module milestone with id 12 returns the PROJECTID of MileStoneDetails row 12,
        // and module change returns the SITEID of the change. A missing row throws
        // sdp.api.task.assocentity.id.notexists.
        if (dob.containsTable(entityTableDetails[0])) {
            return (Long) dob.getFirstValue(entityTableDetails[0], entityTableDetails[2]);
        } else {
            List paramsList = new LinkedList();
            paramsList.add(module);
            paramsList.add(assocentityID);
            throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists", paramsList);
        }
    }
    
    

    /**
     * <p>Method to Check User is allowed to do Edit Task depending on 'assocEntity'</p>
     *
     * @param assocEntity - Name of the Module
     * @param assocEntityId - Artifact (WorkOrderID/ ProjectID/ MilestoneID) id
     * @param groupID - Group id of the Task
     * @param ownerID - Owner id of the Task
     * @param projectID - Project id of the Task
     * @return boolean
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long groupID, Long ownerID, Long projectID) throws Exception {
        // Delegates with no parent-entity owner, which only the milestone branch would use.
        return isAllowedToEditTask(assocEntity, assocEntityId, null, groupID, ownerID, projectID);
    }

    /**
     * <p>Method to Check User is allowed to do Edit Task depending on 'assocEntity'</p>
     *
     * @param assocEntity - Name of the Module
     * @param assocEntityId - Artifact (WorkOrderID/ ProjectID/ MilestoneID) id
     * @param assocEntityOwner - ownerID of Parent Entity
     * @param groupID - Group id of the Task
     * @param ownerID - Owner id of the Task
     * @param projectid - Project id of the Task
     * @return boolean
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long assocEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {
        Boolean hasAccess = true;
        // On this path general tasks are editable by everyone, requesters included.
        if ("general".equals(assocEntity)) {
            return true;
        } else if ("project".equals(assocEntity)) {
            // Project and milestone tasks are checked for EditProjectTask on the task's project id
            // rather than assocEntityId. The milestone branch also passes the milestone owner.
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectid, null, ownerID);
        } else if ("milestone".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectid, assocEntityOwner, ownerID);
        } else if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            // The delegate takes ownerID before groupID, the reverse of this method's parameter
            // order.
            hasAccess = isAllowedToEditTask(assocEntity, assocEntityId, ownerID, groupID);
        }
        if (!hasAccess) {
            return false;
        }
        return hasAccess;
    }

    /**
     * <p>Method to Check User is allowed to do Edit Task depending on 'assocEntity'</p>
     *
     * @param assocEntity - Name of the Module
     * @param assocEntityId - Artifact (WorkOrderID/ ProjectID/ MilestoneID) id
     * @param ownerID - Owner id of the Task
     * @param groupID - Group id of the Task
     * @return boolean
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Object ownerID, Object groupID) throws Exception {
        // Edit rights on the parent come first. Failing that, the task's owner may edit, and so
        // may a member of the task's group who also holds ViewQueueReq.
        Boolean hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false);
        Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        if (!hasAccess) {
            // equals on the Long user id matches only a Long ownerID, so an owner passed as a
            // display string never matches.
            hasAccess = (loggedInUser).equals(ownerID);
            if (!hasAccess) {
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUser);
                // Group membership alone is not enough; the ViewQueueReq role is also required.
                if (groupList.contains(groupID) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    hasAccess = true;
                }
            }
        }
        if (hasAccess) {
            // Even a permitted user is refused on a closed request unless WorkOrderUtil reports it
            // editable when closed, and on a change that AccessTheChange reports as trashed. The
            // request test is case-sensitive while the change test ignores case.
            if ("request".equals(assocEntity)) {
                hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
            } else if ("change".equalsIgnoreCase(assocEntity)) {
                hasAccess = !cmAcc.isTrashedChange(assocEntityId);
            }
        }
        return hasAccess;
    }

    /**
     * <p>Method to Check User is allowed to do Delete Task depending on 'assocEntity'</p>
     *
     * @param assocEntity - Name of the Module
     * @param assocEntityId - Artifact (WorkOrderID/ ProjectID/ MilestoneID) id
     * @param associatedEntityOwner - ownerID of Parent Entity
     * @param groupID - Group id of the Task
     * @param ownerID - Owner id of the Task
     * @param projectid - Project id of the Task
     * @return boolean
     */
    public Boolean isAllowedToDeleteTask(String assocEntity, Long assocEntityId, Long associatedEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {
        Boolean hasAccess = true;
        // Requester users cannot delete general tasks; every other user type can.
        if ("general".equals(assocEntity)) {
            if (ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("requester")) {
                return false;
            }
            return true;
        } else if ("project".equals(assocEntity)) {
            // DeleteProjectTask is checked on the task's project id; milestone tasks also pass the
            // milestone owner.
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask", projectid, null, ownerID);
        } else if ("milestone".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask", projectid, associatedEntityOwner, ownerID);
        } else if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            // Without view access to the parent, the task's owner or any technician of the task's
            // group (found through getQueueTechnicians) may still go on. A null owner or group
            // skips that part of the test.
            hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
            if (!hasAccess) {
                Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
                if (ownerID != null) {
                    hasAccess = (loggedInUser).equals(ownerID);
                }
                if (!hasAccess && groupID != null) {
                    hasAccess = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString()).containsKey(loggedInUser);
                }
            }
            if (!hasAccess) {
                return false;
            }
            // Anyone past the first step still needs delete rights on the parent, so owning the
            // task is not enough by itself. For a request this means the DeletingRequestTasks
            // role.
            hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, true);
        }
        // A closed request must also be editable when closed. Modules not listed, such as release,
        // fall through with true.
        if (hasAccess && "request".equals(assocEntity)) {
            hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
        }
        return hasAccess;
    }

    /**
     * <p>Method to Check User is allowed to do Edit 'assocEntity'</p>
     *
     * @param assocEntity - Name of the Module
     * @param assocEntityId - Artifact (WorkOrderID/ ProjectID/ MilestoneID) id
     * @param isDelete - true - Delete Operation,false - Edit Operation
     * @return boolean
     */
    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId, Boolean isDelete) throws Exception {
        // Delegates as a non-attachment edit.
        return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, false);
    }

    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId, Boolean isDelete, boolean isAttachment) throws Exception {
        // Modules matched below overwrite the result, and any other module, release included,
        // gives false. Only chat is compared ignoring case.
        Boolean hasAccess = false;
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("problem", "ModifyProblems");
        if (moduleToRole.get(assocEntity) != null) {
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(assocEntity));
        }
        if ("request".equals(assocEntity)) {
            // Attachment edits on a request need only ModifyRequests and skip the task-specific
            // roles.
            if (isAttachment) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
            }
            String editRole = "AddingRequestTasks";
            // isDelete is unboxed here, so a null value throws NullPointerException. Example: true
            // checks DeletingRequestTasks; false checks AddingRequestTasks.
            if (isDelete) {
                editRole = "DeletingRequestTasks";
            }
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole(editRole);
        }
        if("change".equals(assocEntity)){
            // Change edit rights come from getChangeModuleAccess, which also checks that the
            // change module is enabled.
            hasAccess = getChangeModuleAccess(assocEntityId, "edit");
        }
        if("PurchaseRequest".equals(assocEntity)){
            // PurchaseRequest editing is gated by ViewPR, the same role used for viewing.
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
        }
        if("chat".equalsIgnoreCase(assocEntity)){
        	hasAccess = ChatUtil.getInstance().isUserPermittedToAddAttachment(assocEntityId,ServiceDeskUtil.getInstance().getUserId());
        }
        return hasAccess;
    }
    
    
    /**
     * <p>Method to Check User is allowed to do the given operation on a Change</p>
     *
     * @param assocEntityId - Change id
     * @param operation - edit/view
     * @return boolean
     */
    private static boolean getChangeModuleAccess(Long assocEntityId, String operation) {
        boolean allowed = false;
        Long userIdL = null;
        try {
            // When the change module is not enabled, access is false. userIdL is still null at
            // this point, so the log shows a null user id.
            if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: "+assocEntityId+" User ID: "+userIdL+" Exception : License error -> change module is not enabled");
                return allowed;
            }
            userIdL = ServiceDeskUtil.getInstance().getUserId();
            // Permissions are read for the Implementation stage, and the MAIN table holds the edit
            // and view flags.
            HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsForChange(null, null, assocEntityId.toString(), cmAcc.getStageId("Implementation"), userIdL);
            Hashtable<String, Boolean> mainVals = authVals.get("MAIN");
            if(operation.equals("edit")){
                // Edit is allowed when MAIN grants edit, or when the change is not trashed and the
                // user is its super user holding the specific Implementation edit permission.
                // Unboxing a missing flag throws, and the catch turns that into false.
                allowed = mainVals.get("edit") || (!cmAcc.isTrashedChange(assocEntityId) && (cmAcc.isSuperUser(userIdL.toString(), assocEntityId.toString()) && cmAcc.isUserHasSpecificPermission(null, assocEntityId, ChangeAdminUtil.getInstance().getStageId("Implementation"), userIdL, "edit")));
            }
            else if(operation.equals("view")){
                // Any operation other than edit or view leaves access false.
                allowed = mainVals.get("view");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: "+assocEntityId+" User ID: "+userIdL+" Exception : "+e.getMessage(), e);
        } finally {
            // Runs on every exit, including the early return for a disabled module, and clears the
            // change details ChangeManagementUtil keeps for the thread.
            ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
        }
        return allowed;
    }

    /**
     * <p> Method to return the given task DataObject if the user is allowed to view the task, otherwise an empty DataObject </p>
     *
     * @return Class DataObject
     */
    public DataObject applyTaskDetailsScopeCriteria(DataObject taskDetailsObj) throws Exception {
        // Expects a TaskDetails row to be present. The DataObject is returned as is when allowed,
        // or replaced by an empty one from ResourcesUtil when not, so callers must test for
        // emptiness.
        Row row = taskDetailsObj.getRow("TaskDetails");
        Long taskid = (Long) row.get("TASKID");
        Long ownerid = (Long) row.get("OWNERID");
        String module = (String) row.get("MODULE");
        if ("project".equals(module) || "milestone".equals(module)) {
            // Project and milestone ids come from the TaskToProjects row. For a milestone, its
            // owner is also looked up through TaskNotifyUtil.
            Long projectID = (Long) taskDetailsObj.getValue("TaskToProjects", "PROJECTID", (Criteria) null);
            Long milestoneID = (Long) taskDetailsObj.getValue("TaskToProjects", "MILESTONEID", (Criteria) null);
            Long assocEntityOwner = null;
            if ("milestone".equals(module)) {
                Map assocentityDetails = TaskNotifyUtil.getInstance().getAssocEntityDetails(milestoneID, module);
                assocEntityOwner = (Long) assocentityDetails.get("Owner");
            }
            Boolean hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProjectTask", projectID, assocEntityOwner, ownerid);
            if (!hasAccess) {
                taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
            }
        } else if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && ("request".equals(module) || "problem".equals(module) || module == null || "general".equals(module))) {
            // Requesters never see request, problem or general tasks, nor tasks without a module,
            // whatever the parent allows. Their change and release tasks go on to the checks
            // below.
            taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
        } else {
            boolean hasAccess = true;
            if (module == null || "general".equals(module)) {
                Credential cred = AuthUtil.getUserCredential();
                List roles = cred.getRoles();
                // SDAdmin bypasses scoping for general tasks.
                if (roles.contains("SDAdmin")) {
                    return taskDetailsObj;
                }
                boolean scopingEnabled = getInstance().checkIfTaskScopingEnabled();
                // With scoping on and a scoped role, a general task is visible only to its owner.
                // With scoping off, or without a scoped role, it stays visible.
                if (scopingEnabled && (roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData"))) {
                    Criteria scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);
                    // Filtering the row by the owner criterion returns null when the task's owner
                    // is not the current user.
                    Row taskRow = taskDetailsObj.getRow("TaskDetails", scopeCriteria);
                    if (taskRow != null) {
                        return taskDetailsObj;
                    } else {
                        hasAccess = false;
                    }
                }
            }
            if ("request".equals(module) || "problem".equals(module) || "change".equals(module) || "release".equals(module)) {
                // The parent id is read from the module's link table as named by
                // TaskAssocentityUtil. When that table is absent the id stays null,
                // userAllowedToViewEntity then refuses, and assignment is the only way left to see
                // the task.
                String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(module);
                Long entityid = null;
                if (tableDetails != null && taskDetailsObj.containsTable(tableDetails[0])) {
                    entityid = (Long) taskDetailsObj.getRow(tableDetails[0]).get(tableDetails[1]);
                }
                // A task assigned to the user, directly or through one of their queues when they
                // hold ViewQueueReq, is visible even without access to its parent.
                Criteria crit = getTaskAssignedCriteria();
                boolean taskAssigned = taskDetailsObj.getRow("TaskDetails", crit) != null;
                if (!taskAssigned && !userAllowedToViewEntity(module, entityid)) {
                    hasAccess = false;
                }
            }
            if (!hasAccess) {
                logger.log(Level.INFO, "User does not have permission to access task with id : {0}.", taskid);
                taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
            }
        }
        return taskDetailsObj;
    }

    /**
     * <p>
     * Method to return entity criteria for fetching only assigned tasks
     * </p>
     *
     * @return Criteria - Criteria
     */
    public Criteria getTaskAssignedCriteria() throws Exception {
        // Example: user 5 holding ViewQueueReq, in groups 3 and 7, gets a GROUPID criterion over
        // {3, 7} ORed with OWNERID 5; without that role, only the owner criterion is returned.
        // Unlike getScopeCriteriaForUser, this ignores whether task scoping is enabled.
        Credential cred = AuthUtil.getUserCredential();
        boolean applyQueueScoping = cred.getRoles().contains("ViewQueueReq");
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);
        if (applyQueueScoping) {
            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(cred.getUserId());
            Criteria queueCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupList.toArray(), 8);
            crit = queueCrit.or(crit);
        }
        return crit;
    }

    /**
     * <p>
     * Method to return criteria for fetching tasks based on specific module
     * </p>
     *
     * @return Criteria - Criteria
     */
    public Criteria getTaskListCriteria(String entity, Long entityID, String scopeID) throws Exception {
        // For lists scoped to one module, the base is the module criterion for the given parent;
        // the steps below narrow it per user.
        if ("request".equals(entity) || "problem".equals(entity) || "change".equals(entity) || "release".equals(entity)) {
            Criteria moduleCrit = getTaskListModuleCriteria(entity, entityID);
            // A Requester viewing a problem, or a request whose template does not let requesters
            // view tasks, gets a second MODULE criterion on the entity name ANDed in.
            if (ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester") && (("request".equals(entity) && !canRequesterViewTasks(entityID)) || "problem".equals(entity))) {
                Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 1);
                moduleCrit = moduleCrit.and(moduleCriteria);
            }
            // Users who can view the parent see all its tasks; others see only tasks assigned to
            // them directly or through a queue.
            return userAllowedToViewEntity(entity, entityID) ? moduleCrit : moduleCrit.and(getTaskAssignedCriteria());
        } else if ("project".equals(entity)) {
            Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", entityID, null);
            return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if ("milestone".equals(entity)) {
            // A non-empty scopeID is parsed as the project id, and a non-numeric value throws
            // NumberFormatException. Otherwise the milestone's parent project is fetched.
            Long scopeId = (scopeID != null && !"".equals(scopeID)) ? new Long(scopeID) : MileStoneUtil.getInstance().getParentProjectID(entityID);
            Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", scopeId, entityID);
            return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if ((ServiceDeskUtil.isMSPOrSCP() && "account_tab".equals(entity)) || "HomeAllTasks".equals(entity)) {

            // The all-tasks view (HomeAllTasks, or account_tab when isMSPOrSCP holds) builds a
            // cross-module criterion. Any entity not handled in this method returns null, meaning
            // no criterion.
            Criteria taskCriteria = null;
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

            // Modules whose view role the user holds, e.g. [request, change]. The list serves both
            // as MODULE values and to decide whether the request subquery is added.
            ArrayList moduleList = getModulesAllowedForUser();

            if (ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {

                Criteria ownerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), loggedInUserId, 0);
                // SDAdmin leaves taskCriteria null, which sends it to the module-wide branch
                // below, the same as a technician with no scoped role.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", loggedInUserId)) {
                    taskCriteria = null;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                    taskCriteria = ownerCrit;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);
                    if (!groupList.isEmpty()) {
                        Criteria groupCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupList.toArray(), 8);
                        taskCriteria = groupCrit.or(ownerCrit);
                    } else {
                        taskCriteria = ownerCrit;
                    }
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                    // Site-scoped users see their own tasks plus tasks of their allowed modules on
                    // their sites.
                    Criteria siteCrit = HdSelectQueryUtil.getInstance().getSiteCriteria(loggedInUserId, "TaskDetails", "SITEID");
                    Criteria moduleCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
                    siteCrit = moduleCrit.and(siteCrit);
                    taskCriteria = ownerCrit.or(siteCrit);
                }
                // No scoped role: every task of an allowed module, all general tasks, and any task
                // the user owns.
                if (taskCriteria == null) {
                    moduleList.add("general");
                    taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
                    taskCriteria = taskCriteria.or(ownerCrit);
                } else {
                    // Scoped technicians also see tasks of requests they own or that sit in one of
                    // their queues, with queues counted only for ViewQueueReq. Those tasks are
                    // selected by a TASKID subquery over WorkOrderToTaskDetails joined to
                    // WorkOrderStates and WorkOrder_Queue.
                    if (moduleList.contains("request")) {
                        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                        subQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
                        subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                        subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                        Criteria reqOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), loggedInUserId, 0);
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);
                            if (!groupList.isEmpty()) {
                                Criteria reqGroupCrit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groupList.toArray(), 8);
                                reqOwnerCrit = reqGroupCrit.or(reqOwnerCrit);
                            }
                        }
                        subQuery.setCriteria(reqOwnerCrit);
                        DerivedColumn requestCheck = new DerivedColumn("TASKID", subQuery);
                        taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "TASKID"), requestCheck, 8));
                    }
                    if (!checkIfTaskScopingEnabled()) {// general tasks are visible to every technician when task scoping is disabled
                        taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "general", 0));
                    }
                }
                // License criteria are ANDed last, so tasks of a disabled change, release or
                // problem module are excluded whichever branch above matched. A null license
                // criterion adds nothing.
                Criteria changeLicenseCrit = getTaskCriteriaForChangeModule();
                taskCriteria = (changeLicenseCrit != null) ? taskCriteria.and(changeLicenseCrit) : taskCriteria;
                Criteria releaseLicenseCrit = getTaskCriteriaForReleaseModule();
                taskCriteria = (releaseLicenseCrit != null) ? taskCriteria.and(releaseLicenseCrit) : taskCriteria;
                Criteria problemLicenseCrit = getTaskCriteriaForProblemModule();
                taskCriteria = (problemLicenseCrit != null) ? taskCriteria.and(problemLicenseCrit) : taskCriteria;
            } else {
                // Non-technician users get a MODULE criterion over the five listed module names
                // instead of any owner or queue logic.
                taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"general", "request", "change", "release", "problem"}, 9);
            }
            // Adding project Scope
            if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
                // Project scope applies to every user type. When the projects tab is viewable,
                // TaskSummaryUtils merges project scope into the criterion; otherwise the next
                // branch ANDs a MODULE criterion on milestone and project.
                taskCriteria = TaskSummaryUtils.getInstance().getProjectScopeCriteria(taskCriteria);
            } else {
                taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, 9));
            }
            return taskCriteria;
        }
        return null;

    }

    /**
     * <p>
     * Method to Build Criteria for module,entityID If entityID is given adds componentID condition otherwise adds common criteria for all tasks
     * </p>
     *
     * @param entity - workflow entity
     * @param entityID - ArtifactID
     * @return Criteria - Criteria of task module
     */
    private Criteria getTaskListModuleCriteria(String entity, Long entityID) throws Exception {

        // Maps each module to its link table and parent id column; project and milestone both use
        // TaskToProjects.
        HashMap map = new HashMap();
        map.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
        map.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
        map.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
        map.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
        map.put("project", new String[]{"TaskToProjects", "PROJECTID"});
        map.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});

        // Example: (change, 42) gives MODULE change ANDed with ChangeToTaskDetails.CHANGEID 42.
        // For project, the milestone module is ORed in first, so project lists include milestone
        // tasks, and the id condition is on TaskToProjects.PROJECTID. A null entityID leaves only
        // the module part.
        Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 0);
        if ("project".equals(entity)) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", 0));
        }
        if (entityID != null && map.get(entity) != null) {
            moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn(((String[]) map.get(entity))[0], ((String[]) map.get(entity))[1]), entityID, 0));
        }
        return moduleCriteria;
    }

    public boolean checkIfTaskScopingEnabled() {
        // Scoping defaults to on. Only a GlobalConfig row for category Task_List and parameter
        // Include_Technician_Scope whose PARAMVALUE is "false", in any case, turns it off. A
        // missing row, any other value or any exception keeps it on.
        boolean toReturn = true;
        try {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Task_List", 2, false);
            Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Include_Technician_Scope", 2, false);
            crit1 = crit1.and(crit2);
            Row row = dobj.getRow("GlobalConfig", crit1);
            if (row != null) {
                String value = (String) row.get("PARAMVALUE");
                if (value != null && "false".equalsIgnoreCase(value)) {
                    toReturn = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when fetching GlobalConfig entry for Task restriction for technicians", e);
        }
        return toReturn;
    }

    public Boolean userAllowedToAssociate(TaskDetailsForm updatedForm, String createAssociate) throws Exception {
        // Only project and milestone associations are checked; every other module returns true.
        if ("milestone".equals(updatedForm.getModule()) || "project".equals(updatedForm.getModule())) {
            String action = "ViewMileStone";
            if ("project".equals(updatedForm.getModule())) {
                action = "ViewProject";
            }
            if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(action, updatedForm.getProjectid(), updatedForm.getAssocEntityOwner(), null)) {
                HashMap statusKeys = new HashMap();
                statusKeys.put("createproject", new String[]{"sdp.task.createunderproject.notallowed", "error"});
                statusKeys.put("associateproject", new String[]{"sdp.task.associatetoproject.notallowed", "warning"});
                statusKeys.put("createmilestone", new String[]{"sdp.task.createundermilestone.notallowed", "error"});
                statusKeys.put("associatemilestone", new String[]{"sdp.task.associatetomilestone.notallowed", "warning"});
                // createAssociate is prefixed to the module, e.g. "associate" + "milestone" gives
                // associatemilestone, a warning. Only "create" and "associate" have entries, so
                // any other prefix leaves status null and the next line throws
                // NullPointerException.
                String[] status = (String[]) statusKeys.get(createAssociate + updatedForm.getModule());
                String statusMessageKey = status[0];
                String statusMessageType = status[1];
                // The denial reason goes back on the form's status message instead of as an
                // exception.
                updatedForm.setStatusMSG(MessageUtil.getInstance().constructMSGForm(statusMessageType, statusMessageKey));
                return false;
            }
        }
        return true;
    }

    private void addGroupTechReAssignedWarning(SDPBaseForm taskForm, List reAssignedFields) throws Exception {
        // Only logs the names of the fields that were reset, e.g. [owner]; nothing is written to
        // the form.
        if (reAssignedFields.size() > 0) {
            List paramsList = new ArrayList();
            paramsList.add(reAssignedFields.toString());
            logger.log(Level.INFO, "Cannot mark/assign the given {0} to the task", paramsList);
        }
    }

    /**
     * Used for project, milestone and general tasks. The group is always cleared and logged if it
     * was set. The owner or marked technician is then kept only if CommonUtil lists it among the
     * users allowed for the module and project.
     */
    private void checkTechCompatibility(TaskDetailsForm taskForm) throws Exception {
        List reAssignedFields = new ArrayList();
        if (taskForm.getGroupID() != null) {
            List paramsList = new ArrayList();
            paramsList.add(taskForm.getModule());
            logger.log(Level.WARNING, "Group field is not applicable for tasks under {0}", paramsList);
        }
        taskForm.setGroupID(null);
        if (taskForm.getOwnerID() != null || taskForm.getMarkedTechnicianID() != null) {
            Map hash = CommonUtil.getInstance().getTaskUserList(taskForm.getModule(), taskForm.getProjectid());
            // In marked mode with an unlisted marked technician, only that field is cleared. In
            // every other case, including marked mode with a valid marked technician, the owner is
            // checked and cleared when not listed. A null user list clears whichever field is
            // checked.
            if (taskForm.getIsGroupTechMarked() && (hash == null || hash != null && hash.get(taskForm.getMarkedTechnicianID()) == null)) {
                if (taskForm.getMarkedTechnicianID() != null) {
                    reAssignedFields.add("markedtechnician");
                }
                taskForm.setMarkedTechnicianID(null);
            } else if ((hash == null || hash != null && hash.get(taskForm.getOwnerID()) == null)) {
                if (taskForm.getOwnerID() != null) {
                    reAssignedFields.add("owner");
                }
                taskForm.setOwnerID(null);
            }
        }
        addGroupTechReAssignedWarning(taskForm, reAssignedFields);
    }

    public void checkGroupTechCombatibility(TaskDetailsForm form) throws Exception {
        if ("project".equals(form.getModule()) || "milestone".equals(form.getModule()) || "general".equals(form.getModule())) {
            checkTechCompatibility(form);
        } else {
            // Site-based modules need a site. When it is missing it is taken from the parent
            // entity, which throws if the parent does not exist.
            if(form.getSiteid()==null && form.getAssocentity()!=null){
                form.setSiteid(getTaskParentEntitySite(form.getModule(), form.getAssocentity()));
             }
            logger.log(Level.INFO, "Module-->"+form.getModule()+"Site--->"+form.getSiteid());
            checkGroupTechCombatibility(form, false);
        }
    }

    /**
     * Reads the same seven fields from a TaskTemplateForm or a TaskDetailsForm, as chosen by
     * isTemplate, so the form must really be of that type or the cast fails. Marked mode checks
     * and writes the marked group and technician; otherwise the regular group and owner.
     */
    public void checkGroupTechCombatibility(SDPBaseForm form, Boolean isTemplate) throws Exception {
        List reAssignedFields = new ArrayList();
        HashMap hash = new HashMap();
        String module = isTemplate ? ((TaskTemplateForm) form).getAssocEntity() : ((TaskDetailsForm) form).getModule();
        Long siteId = isTemplate ? ((TaskTemplateForm) form).getSiteID() : ((TaskDetailsForm) form).getSiteid();
        Long markedGroupId = isTemplate ? ((TaskTemplateForm) form).getMarkedGroupID() : ((TaskDetailsForm) form).getMarkedGroupID();
        Long markedTechnicianId = isTemplate ? ((TaskTemplateForm) form).getMarkedTechnicianID() : ((TaskDetailsForm) form).getMarkedTechnicianID();
        Long groupId = isTemplate ? ((TaskTemplateForm) form).getGroupid() : ((TaskDetailsForm) form).getGroupID();
        Long ownerId = isTemplate ? ((TaskTemplateForm) form).getOwnerid() : ((TaskDetailsForm) form).getOwnerID();
        Boolean isMarked = isTemplate ? ((TaskTemplateForm) form).getIsGroupTechMarked() : ((TaskDetailsForm) form).getIsGroupTechMarked();


        Long groupToCheck = isMarked ? markedGroupId : groupId;
        Long techToCheck = isMarked ? markedTechnicianId : ownerId;

        // Reported names differ by form type: templates use marked_group and marked_owner, while
        // task forms use markedgroup and markedtechnician.
        String reAssignedGroup = isMarked ? (isTemplate ? "marked_group" : "markedgroup") : "group";
        String reAssignedTech = isMarked ? (isTemplate ? "marked_owner" : "markedtechnician") : "owner";

        // Example: marked group 9 with site 2, where a queue of the same name has id 14. GROUPID
        // comes back as 14, nothing is reported, and the marked group becomes 14. With no such
        // queue, GROUPID is null and markedgroup is reported.
        hash = getGroupTechForTask(module, siteId, groupToCheck, techToCheck);
        if (groupToCheck != null && (!hash.containsKey("GROUPID") || hash.get("GROUPID") == null)) { //for group id
            reAssignedFields.add(reAssignedGroup);
        }
        // A missing OWNERID key means the owner is not a technician of the site. The owner is
        // reported and set to null by the write-back below.
        if (techToCheck != null && (!hash.containsKey("OWNERID") || hash.get("OWNERID") == null)) { //for tech id
            reAssignedFields.add(reAssignedTech);
        }
        // Resolved values are always written back, so fields that could not be resolved become
        // null on the form.
        if (isMarked) {
            if (isTemplate) {
                ((TaskTemplateForm) form).setMarkedGroupID((Long) hash.get("GROUPID"));
            } else {
                ((TaskDetailsForm) form).setMarkedGroupID((Long) hash.get("GROUPID"));
            }
            if (isTemplate) {
                ((TaskTemplateForm) form).setMarkedTechnicianID((Long) hash.get("OWNERID"));
            } else {
                ((TaskDetailsForm) form).setMarkedTechnicianID((Long) hash.get("OWNERID"));
            }
        } else {
            if (isTemplate) {
                ((TaskTemplateForm) form).setGroupid((Long) hash.get("GROUPID"));
            } else {
                ((TaskDetailsForm) form).setGroupID((Long) hash.get("GROUPID"));
            }

            if (isTemplate) {
                ((TaskTemplateForm) form).setOwnerid((Long) hash.get("OWNERID"));
            } else {
                ((TaskDetailsForm) form).setOwnerID((Long) hash.get("OWNERID"));
            }
        }
        addGroupTechReAssignedWarning(form, reAssignedFields);
    }

    /**
     * Returns the GROUPID and OWNERID that are valid for the site. A null input is stored as null,
     * and a group resolves by id or by name within the site. An owner who is not among the site's
     * technicians gets no OWNERID key at all.
     */
    public HashMap getGroupTechForTask(String module, Long siteId, Long groupid, Long ownerid) throws Exception {
        HashMap taskDetails = new HashMap();
        Long groupidchange = null;
        if (groupid != null) {
            // siteId is replaced by AdminOperationalUtil's referred site only when a group is
            // given, so when groupid is null the owner check below uses the siteId as passed.
            siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
            if (module != null && (module.equals("request") || module.equals("RequestTemplate")
                    || module.equals("problem") || module.equals("change"))) {
                // For request, RequestTemplate, problem and change, a group already among the
                // site's queues keeps its id. Otherwise, and for every other module, the queue
                // with the same name in the site is used, or null if there is none.
                if (QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupid)) {
                    taskDetails.put("GROUPID", groupid);
                } else {
                    String groupName = getGroupName(groupid);
                    taskDetails.put("GROUPID", getByQueueName(groupName, siteId));
                }
            } else {
                String groupName = getGroupName(groupid);
                taskDetails.put("GROUPID", getByQueueName(groupName, siteId));
            }
        } else {
            taskDetails.put("GROUPID", null);
        }
        if (ownerid != null) {
            Boolean techAllowed = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(siteId, false).containsKey(ownerid);
            if (techAllowed) {
                taskDetails.put("OWNERID", ownerid);
                // A kept owner who is not a technician of the resolved group clears the group, so
                // the owner takes priority over the group.
                if (taskDetails.get("GROUPID") != null && !HdServiceDeskUtil.getInstance().getQueueTechnicians(taskDetails.get("GROUPID").toString()).containsKey(ownerid)) {
                    taskDetails.put("GROUPID", null);
                }
            }
        } else {
            taskDetails.put("OWNERID", null);
        }
        return taskDetails;
    }

    /**
     * Returns the queue's name, or null when no queue has that id.
     */
    private String getGroupName(Long queueId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("QueueDefinition")) {
            return dob.getFirstValue("QueueDefinition", "QUEUENAME").toString();
        }
        return null;
    }

    /**
     * Returns the id of the queue with this name in this site, or null when none matches.
     */
    private Long getByQueueName(String queueName, Long siteId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("QueueDefinition")) {
            return (Long) dob.getFirstValue("QueueDefinition", "QUEUEID");
        }
        return null;
    }

    public void modifyGroupTechOnSiteChange(Long siteId, Long itemId, String module) throws Exception {
        // A site id of 0 is stored as null.
        if (siteId != null && siteId == 0) {
            siteId = null;
        }
        // TaskAssocentityUtil supplies the query for the item's tasks; a null query means nothing
        // is changed.
        SelectQueryImpl sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(itemId, module);
        logger.log(Level.FINE, "sql--->" + sql);
        if (sql != null) {
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("TaskDetails");
            ArrayList taskId = new ArrayList();
            ArrayList taskGroupTechs = new ArrayList();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Each task's group and owner are resolved again for the new site. Values that do
                // not fit become null, including an owner with no OWNERID key, since get returns
                // null.
                HashMap hM = getGroupTechForTask(module, siteId, (Long) row.get("GROUPID"), (Long) row.get("OWNERID"));
                row.set("SITEID", siteId);
                row.set("GROUPID", hM.get("GROUPID"));
                row.set("OWNERID", hM.get("OWNERID"));
                dob.updateRow(row);
            }
            // All changed rows are saved in one update after the loop.
            ResourcesUtil.getInstance().update(dob);
        }

    }

    /**
     * Returns the TASKID of each listed task the current user may not edit, reading MODULE,
     * TASKID, OWNERID and GROUPID from the view's table model by property index. General tasks are
     * never added.
     */
    public ArrayList getNonEditableTaskList(TransformerContext transCtx) throws Exception {
        CVTableModelImpl taskListModel = (CVTableModelImpl) transCtx.getDataModel();
        ArrayList nonEditableList = new ArrayList();
        int rowCount = taskListModel.getRowCount();
        Map project_EditAllowedMap = new HashMap();
        Map moduleIDColumnMap = new HashMap();
        moduleIDColumnMap.put("request", "WORKORDERID");
        moduleIDColumnMap.put("problem", "PROBLEMID");
        moduleIDColumnMap.put("change", "CHANGEID");
        moduleIDColumnMap.put("release", "RELEASEID");

        Long milestoneOwnerID = null;
        Map milestoneOwnerMap = new HashMap();
        for (int i = 0; i < rowCount; i++) {
            String module = (String) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MODULE"));
            Long taskID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("TASKID"));
            Object ownerID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("OWNERID"));
            Object groupID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("GROUPID"));
            if ("project".equals(module) || "milestone".equals(module)) {
                Long projectID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("PROJECTID"));
                Long milestoneID = null;
                // The milestone id column may be MILESTONEID or MILESTONEID_IDValue in the view;
                // any exception from the first read falls back to the second.
                try {
                    milestoneID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MILESTONEID"));
                } catch (Exception e) {
                    milestoneID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MILESTONEID_IDValue"));
                }
                // Milestone owners are fetched once per milestone id and reused for later rows.
                if (milestoneID != null && (milestoneOwnerMap.containsKey(milestoneID) == false)) {
                    milestoneOwnerMap.put(milestoneID, MileStoneUtil.getInstance().getMileStoneDetails(milestoneID).getOwnerid());
                }
                milestoneOwnerID = (Long) milestoneOwnerMap.get(milestoneID);
                // Edit permission is cached per project from the first row of that project, using
                // that row's owner and milestone owner. Later rows of the same project reuse that
                // result.
                if (project_EditAllowedMap.get(projectID) == null) {
                    // A String owner is a display value, so the id column OWNERID_IDValue is read
                    // instead before the cast to Long.
                    if (ownerID instanceof String) {
                        ownerID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("OWNERID_IDValue"));
                    }
                    project_EditAllowedMap.put(projectID, ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectID, milestoneOwnerID, (Long) ownerID));
                }
                if (!((Boolean) project_EditAllowedMap.get(projectID))) {
                    nonEditableList.add(taskID);
                }
            } else if (!"general".equals(module)) {
                // Request, problem, change and release rows read their parent id from the column
                // named in moduleIDColumnMap. They are checked by the four-argument
                // isAllowedToEditTask with the raw owner and group values.
                String entityIDColumn = (String) moduleIDColumnMap.get(module);
                Long assocentityID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex(entityIDColumn));
                Boolean hasAccess = isAllowedToEditTask(module, assocentityID, ownerID, groupID);
                if (!hasAccess) {
                    nonEditableList.add(taskID);
                }
            }

        }
        return nonEditableList;
    }

    /**
     * Adds to existingCrit a TASKID criterion against a subquery of ReleaseToTasks task ids joined
     * to ReleaseDetails and filtered on DELETEDTIME. With a null existingCrit, the trash criterion
     * is returned alone.
     */
    public Criteria addReleaseTrashCriteria(Criteria existingCrit) throws Exception {
        Join relDetailsJoin = new Join("ReleaseToTasks", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 2);
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID"));
        taskNotInTrashCrit.addJoin(relDetailsJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 1));

        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID", taskNotInTrashCrit), 9);
        if (existingCrit != null) {
            return existingCrit.and(trashCriteria);
        } else {
            return trashCriteria;
        }
    }

    /**
     * Same shape as addReleaseTrashCriteria, but the subquery joins WorkOrderToTaskDetails to
     * WorkOrder and filters on ISPARENT false.
     */
    public Criteria addRequestTrashCriteria(Criteria existingCrit) throws Exception {
        Join workOrderJoin = new Join("WorkOrderToTaskDetails", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
        taskNotInTrashCrit.addJoin(workOrderJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0));
        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID", taskNotInTrashCrit), 9);
        if (existingCrit != null) {
            return existingCrit.and(trashCriteria);
        } else {
            return trashCriteria;
        }
    }

    /**
     * Same shape as addReleaseTrashCriteria, over ChangeToTaskDetails joined to ChangeDetails and
     * filtered on DELETEDTIME.
     */
    public Criteria addChangeTrashCriteria(Criteria existingCrit) throws Exception {
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "TASKID"));

        Join changeJoin = new Join("ChangeToTaskDetails", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2);
        taskNotInTrashCrit.addJoin(changeJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 1));

        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID", taskNotInTrashCrit), 9);
        if (existingCrit != null) {
            return existingCrit.and(trashCriteria);
        } else {
            return trashCriteria;
        }
    }

    /**
     * Module and scope start as general and null, then take the entity form's module and scope id,
     * then the input map's associated_entity. Example: input {associated_entity: change, change:
     * 42} gives module change and scope equal to the SITEID of change 42. isGroup returns groups;
     * otherwise CommonUtil's user list for the module and scope.
     */
    public Map getTaskGroupTechAllowedValues(SDPAPIForm apiForm, boolean isGroup) throws Exception {
        String module = "general";
        Long scopeID = null;
        if (apiForm.getEntityForm() != null) {
            TaskDetailsForm taskForm = (TaskDetailsForm) apiForm.getEntityForm();
            module = taskForm.getModule();
            scopeID = taskForm.getScopeid();
        }
        Long assocentityID = null;
        Map inputMap = apiForm.getEntityInputMap(0);
        if (inputMap.get("associated_entity") != null) {
            module = (String) inputMap.get("associated_entity");
            if (inputMap.get(module) != null) {
                // The id is cast to Long, so the input map must hold a Long under the module's
                // name.
                assocentityID = (Long) inputMap.get(module);
                scopeID = getTaskParentEntitySite(module, assocentityID);
            }
        }
        return isGroup ? getTaskGroupAllowedValues(module, scopeID) : CommonUtil.getInstance().getTaskUserList(module, scopeID);
    }

    public Map getTaskGroupAllowedValues(String module, Long scopeID) throws Exception {
        // General tasks may use any queue of any site the user belongs to. Queues are merged by
        // id, and later sites overwrite equal keys.
        if ("general".equals(module)) {
            Map returnMap = new HashMap();
            Map<Long, String> sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            for(Map.Entry<Long, String> entry : sites.entrySet()) {
                Long siteID = entry.getKey();
                Map<Long, String> siteGroupsFromCache = QueueUtil.getInstance().getAllQueues(siteID, true);
                returnMap.putAll(siteGroupsFromCache);
            }
            return returnMap;
        } else if (!"project".equals(module) && !"milestone".equals(module)) {
            // Other site-based modules read the first element of QueueOfSites from the JSON
            // string, keyed by site id text, so the returned keys are strings, unlike the general
            // branch. A null scopeID looks up the key "null". No match, and project or milestone,
            // give an empty map.
            JSONObject siteToGroupModel = new JSONObject(ServiceDeskUtil.getInstance().getQueuesForSitesAsJSONString());
            JSONObject siteToGroupJson = (JSONObject) ((JSONArray) siteToGroupModel.get("QueueOfSites")).get(0);
            if (siteToGroupJson.has(scopeID+"")) {
                JSONObject returnJson = (JSONObject) siteToGroupJson.get(scopeID+"");
                Map returnMap = new HashMap();
                Iterator iter = returnJson.keys();
                while (iter.hasNext()) {
                    String id = (String) iter.next();
                    returnMap.put(id, returnJson.get(id));
                }
                return returnMap;
            }
        }
        return new HashMap();
    }

    public ArrayList getModulesAllowedForUser() throws Exception {
        // Collects the modules whose view role the user holds. Iteration follows HashMap order, so
        // the order of the list is not fixed.
        ArrayList modulesList = new ArrayList();
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("request", "ViewRequests");
        moduleToRole.put("problem", "ViewProblems");
        moduleToRole.put("change", "ViewChanges");
        moduleToRole.put("release", "ViewReleases");
        Iterator iter = moduleToRole.keySet().iterator();
        while (iter.hasNext()) {
            String module = (String) iter.next();
            if (ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(module))) {
                modulesList.add(module);
            }
        }
        return modulesList;
    }

    /**
     * Only the change module yields permissions; other modules get an empty table. The stage id
     * and user id are looked up before the try, so failures there propagate to the caller.
     */
    public Hashtable<String, Boolean> getUserScopeForEntity(String module, String stage, String id) throws Exception {
        Hashtable<String, Boolean> permVals = new Hashtable<>();
        if ("change".equalsIgnoreCase(module)) {
            Long stageID = AccessTheChange.getInstance().getStageId(stage);
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            try {
                permVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(null, null, id, stageID, userId).get("MAIN");
                // Edit is raised to true for a change that is not trashed when the user is its
                // super user and holds the specific Implementation edit permission, the same rule
                // as getChangeModuleAccess.
                if(!permVals.get("edit") && !cmAcc.isTrashedChange(Long.valueOf(id)) && (cmAcc.isSuperUser(userId.toString(), id) && cmAcc.isUserHasSpecificPermission(null, Long.valueOf(id), ChangeAdminUtil.getInstance().getStageId("Implementation"), userId, "edit"))){
                    permVals.put("edit",true);
                }
            } catch (Exception e) {
                // On any failure, including a missing edit flag or a non-numeric id, edit, add and
                // approve are forced to false.
                permVals.put("edit", false);
                permVals.put("add", false);
                permVals.put("approve", false);
                logger.log(Level.INFO, "UnAuthorised Access :" + e.getMessage());
            } finally {
                // Clears the thread's change details on every exit.
                ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
            }
        }
        return permVals;
    }

    public boolean canRequesterViewTasks(Long requestId) {
        try {
            // Reads the request's template id and returns that template's requester-visibility
            // setting from TaskUtils; any exception yields false.
            Long templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
            return TaskUtils.getInstance().getCanRequesterViewTasksConfig(templateId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if Requester can view Tasks Associated to a Request");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as getTaskCriteriaForChangeModule, for ProblemModule and the "problem" MODULE
     * value.
     */
    public Criteria getTaskCriteriaForProblemModule() throws Exception {
        Criteria problemLicenseCrit = null;
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            problemLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "problem", 1);
        }
        return problemLicenseCrit;
    }
}
