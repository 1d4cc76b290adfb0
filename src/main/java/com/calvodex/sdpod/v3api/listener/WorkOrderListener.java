/*
 * Runs the work order (request) steps around the inherited entity event flow and its workflows,
 * such as business rules, custom triggers, simple timers and the request life cycle. Each hook
 * fetches the same WorkOrderTransientObject from the event or the API request and uses it as
 * shared state across hooks. The status and technician saved before business rules are checked
 * again once the rules have run. The life cycle executor is stored for reuse. The DataObject saved
 * after the database write is read back in the last post-DB step, so that step depends on the
 * earlier post-DB step having run.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderListener extends WorkFlowListener {

    private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());

    /**
     * The superclass step runs first. Then the event's entity messages are set as the transient
     * object's response message, so later steps of this request can reach them there.
     */
    @Override
    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {
        super.procedurePriorToAuthorizationFlows(event);
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event).setResponseMessage(event.getEntityMessages());
    }

    /**
     * Only LIFE_CYCLE runs are changed; any other workflow type gets back the executor it passed
     * in. The first life cycle run configures the given executor and stores it on the transient
     * object. Later runs for the same transient object reuse that stored executor, re-initialised
     * with the new IO, and the passed executor is ignored.
     */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        if (workFlowExecutionIO.workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(workFlowExecutionIO.getEvent().get());
            if (woTransObj.getLifeCycleExecutor() != null) {
                RequestLifeCycleExecutor executor = woTransObj.getLifeCycleExecutor();
                executor.initWorkFlowExecutionIO(workFlowExecutionIO);
                return executor;
            } else {
                // The cast expects the framework to pass a RequestLifeCycleExecutor for LIFE_CYCLE
                // runs; any other executor class fails here with a ClassCastException before any
                // configuration is applied.
                RequestLifeCycleExecutor requestLifeCycleExecutor = (RequestLifeCycleExecutor) workFlowExecutor;
                //setting request lifecycle configuration
                WorkOrderAPIUtil.getInstance().setConfigToRLCExecutor(requestLifeCycleExecutor, woTransObj);
                //set RequestLifecycleExecutor to woTransObj in case of rlc is already executed
                woTransObj.setLifeCycleExecutor(requestLifeCycleExecutor);
            }
        }
        return workFlowExecutor;
    }

    /**
     * Prepares the bean before business rules run: it can adjust the status of an edited service
     * request, checks a reopen on update, and saves the pre-rule status and technician that
     * handleWorkFlowSpecificProcess compares against later.
     */
    @Override
    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
        super.procedureBetweenAuthAndPreDBFlows(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        // Validation of EditingStatus to be done before BR
        if (EventType.ADD.equals(event.getType()) && (newBean.getIsServiceRequest() && newBean.getReferEntityID("editor") != null)) {
            Long newStatus = newBean.getStatusID();
            // Example: a service request added with a pending status and an editor is moved to the
            // "Onhold" status with an ACTIVE editing status. With a non-pending status, the bean
            // is left as sent.
            if (HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
                Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
                newBean.setStatusID(statusId);
                newBean.setEditingStatus(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
            }
        }

        if (EventType.UPDATE.equals(event.getType())) {
            WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
            // This runs before the status and technician snapshot below, so an exception thrown
            // here leaves this hook and no snapshot is taken.
            WorkOrderUpdateAPIUtil.getInstance().validTechnicianCheckForRequestReopen(event.request, newBean, oldBean);
        }

        // Add , Update Case -> Storing Status, Tech details before BR
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            // On add, this snapshot holds the status after the Onhold switch above, not the status
            // the caller sent.
            woTransObj.setStatusBeforeBR(newBean.getStatusID());
            woTransObj.setTechBeforeApplyingBR(newBean.getTechnicianID());
        }
    }

    /**
     * Each of the three workflow types has its own skip flag on the transient object. A set flag
     * vetoes the run without asking the superclass. Every other type, and any type whose flag is
     * clear, is decided only by the superclass.
     */
    @Override
    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        switch (workFlowType) {
            case BUSINESS_RULES:
                if (woTransObj.getSkipBusinessRules())
                    return false;
                break;
            case CUSTOM_TRIGGER:
                if (woTransObj.getSkipCustomTrigger())
                    return false;
                break;
            case SIMPLE_TIMERS:
                if (woTransObj.getSkipRequestSimpleTimer())
                    return false;
                break;
            default:
                break;
        }

        return super.canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig);
    }

    /**
     * While the inherited workflows run, the transient object's loadUdfFor is set to "service".
     * The earlier value is put back in the finally block, so it is restored even when a workflow
     * throws.
     */
    @Override
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        //Setting LoadUdfFor as service for WF execution
        APIRequest request = APIContext.getAPIRequest();
        // With no API request, or if reading the transient object fails (which is only logged),
        // this stays empty and nothing is changed or restored.
        String loadUdfFor = "";
        WorkOrderTransientObject woTransObj = null;
        try {
            if (request != null) {
                woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
                loadUdfFor = woTransObj.getLoadUdfFor();
                woTransObj.setLoadUdfFor("service");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Couldn't set loadUdfFor value as service in woTransientObj");
        }
        try {
            super.executeWorkFlows(event, flowType, workFlowListToBeExecuted, computeEntityDiff);
        } finally {
            //setting loadudfof again after business rule operations
            if (woTransObj != null && !loadUdfFor.isEmpty()) {
                woTransObj.setLoadUdfFor(loadUdfFor);
            }
        }
    }

    /**
     * After the superclass handling, business rule runs flag on the transient object whether the
     * rules changed the status or the template. The status the rules left is then validated
     * against the snapshot taken before them. Other workflow types only get the superclass
     * handling.
     */
    @Override
    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        super.handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
            if (workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
                // The map is keyed by field name and covers only fields the applied business rules
                // changed, so a key present here means that field changed.
                Map<String, FieldDiff> diff = workFlowExecutionIO.getWorkFlowOperationInfo().get().getDifferingValuesForAppliedWorkFlow(workFlowType);
                if (diff.containsKey("status")) {
                    woTransObj.setIsStatusChangedInBR(true);
                }
                if (diff.containsKey("template")) {
                    woTransObj.setIsTemplateChangedInBR(true);
                }
            }
            WorkOrder newBean = (WorkOrder) event.new_beanobj;
            //Status change in BR
            if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
                //Validation of Status change triggerd on add/update is handled here.
                Long statusFromBR = newBean.getStatusID();
                // If the rules did not touch the status, the bean's status and the pre-rule
                // snapshot are the same value.
                WorkOrderUpdateAPIUtil.getInstance().validateStatusChangeinBR(newBean, statusFromBR, woTransObj.getStatusBeforeBR(), event);
            }
        }
    }

    /**
     * On add and update, priority is recomputed from the matrix before the pre-DB bean handlers
     * run, so those handlers see the recomputed priority. Other event types pass through
     * unchanged.
     */
    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        //Recompute priority from the priority matrix
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            WorkOrderAPIUtil.getInstance().applyPriorityMatrix(newBean);

            // Invoking All PreDB Handlers for add and update on Bean
            WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event);
        }
    }

    /**
     * After the write on add or update, this step loads the stored work order DataObject and keeps
     * it on the transient object. It refreshes the bean from the transient object's entity
     * DataObject when one is set, posts any pending comments as request notes, and then runs the
     * add or update post-DB handling.
     */
    public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(newBean.getId());
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
            woTransObj.setDOForAfterDBEvent(woDO);
            DataObject newDO = woTransObj.getDataObjectOfEntity();
            if (newDO != null) {
                WorkOrder fullWONewBean = null;
                // The internal read runs under the system user id. The finally block puts the
                // caller's id back even if the handler's get throws.
                Long currentUserID = APIContext.getAPIRequest().userId;
                try {
                    APIContext.getAPIRequest().userId = ServiceDeskUtil.getInstance().getSystemUser();
                    woTransObj.setSkipTransformForInternalGET(true);
                    fullWONewBean = (WorkOrder) ((PreDefaultEntityHandler) event.getEntity().getHandlerInstance()).get(newBean.getId(), newDO);
                    woTransObj.setSkipTransformForInternalGET(false);
                } finally {
                    APIContext.getAPIRequest().userId = currentUserID;
                }

                // Values read through the entity handler are merged into the event's bean, so the
                // post-DB handling below works on the fuller record.
                newBean.merge(fullWONewBean);
            }
            // Errors while posting notes are logged and swallowed so the post-DB handling below
            // still runs. Because both note calls share one try, an error in the first skips the
            // second.
            try {
                JSONObject assignCommentsObj = woTransObj.getAssignComments();
                // An empty JSON object means no comments are pending, so no note call is made.
                if (assignCommentsObj.length() > 0) {
                    logger.log(Level.INFO, "Adding comments for technician assignement");
                    String urlPath = "/requests/" + newBean.getId() + "/notes";
                    NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    // Example: request id 42 yields the path "/requests/42/notes", and the
                    // comments object is sent as an ADD on the request_note entity under the user
                    // id taken from the API context.
                    APIRequest newRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, assignCommentsObj, notesNavInfo, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
                    JSONObject responseJSON = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
                    String statusCode = responseJSON.get("status_code").toString();
                    // The status code is compared as text. "4000" is logged as a failure; any
                    // other code marks notes as added on the transient object.
                    if (statusCode.equals("4000")) {
                        logger.log(Level.SEVERE, "Unable to add comments as a note for a ticket", responseJSON);
                    } else {
                        woTransObj.setIsNotesAdded(true);
                    }
                }

                // Same path as the assignment comments, but with the note comments. A success in
                // either block sets the same notes-added flag.
                JSONObject noteCommentsObj = woTransObj.getNoteComments();
                if (noteCommentsObj.length() > 0) {
                    logger.log(Level.INFO, "Adding note comments");
                    String urlPath = "/requests/" + newBean.getId() + "/notes";
                    NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    APIRequest newRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, noteCommentsObj, notesNavInfo, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
                    JSONObject responseJSON = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
                    String statusCode = responseJSON.get("status_code").toString();
                    if (statusCode.equals("4000")) {
                        logger.log(Level.SEVERE, "Unable to add comments as a note for a ticket", responseJSON);
                    } else {
                        woTransObj.setIsNotesAdded(true);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding notes for a ticket");
                e.printStackTrace();
            }

            //NOTIFICATIONS START HERE
            if (event.getType().equals(EventType.ADD)) {
                WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, woDO, event);
            } else if (event.getType().equals(EventType.UPDATE)) {
                WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, woDO, event);
                //set current user from api context
                Field field = event.request.entity.getFieldByName("current_user");
                newBean.putOpt("current_user", EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser()));
            }
        }
    }

    /**
     * Returns false: a failed work order delete is reported as needing no notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Uses the DataObject kept by procedurePriorToPostDBFlows. On add it sends status
     * notifications, fills tasks and checklists from the template, and handles an assigned
     * technician on leave. On update it handles tasks, technician on leave, a site change,
     * resolution copying and the clarification recipient.
     */
    @Override
    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
        super.procedureTrailingToPostDBFlows(event);
        logger.log(Level.INFO, "Inside PostDB operations method");
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        DataObject woDO = woTransObj.getDOForAfterDBEvent();

        if (EventType.ADD.equals(event.getType())) {
            // A non-pending status on add goes through status notifications. A pending status
            // instead updates the CMDB. When an editor is set, it also sends two IM notifications,
            // one to the editor and one to the requester.
            if (!HdServiceDeskUtil.getInstance().getIsPending(newBean.getStatusID())) {
                WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(woDO, newBean, event);
            } else {
                WorkOrderUtil.getInstance().updateCMDB("CreateRequest", woDO);
                if (newBean.getReferEntityID("editor") != null) {
                    DataObject woDoForNotification = WorkOrderUtil.getInstance().getRequestNotificationDO(newBean.getId(), null, null);
                    NotificationUtil.getInstance().sendIMNotification(woDoForNotification, newBean.getReferEntityID("editor"), "Auto_IM_RequestWaiting_Editor");
                    NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
                }
            }

            // A request added with no task list of its own gets its template's tasks, as the mail and property adds hand them in.
            if (woTransObj.getTemplateTaskList() == null) {
                String[] templateTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(newBean.getTemplateID().toString());
                // A null or empty template task array leaves the list unset. The array is wrapped
                // in a new ArrayList because the list from Arrays.asList has a fixed size.
                if (templateTasks != null && templateTasks.length > 0) {
                    woTransObj.setTemplateTaskList(new ArrayList(Arrays.asList(templateTasks)));
                }
            }
            WorkOrderAPIUtil.getInstance().handleTaskOperations(newBean.getId(), newBean, event, woTransObj);
            // On add, no old bean exists, so null is passed where the update branch passes the old
            // bean.
            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, null, woDO);
            // Copies the checklist groups of the request's template onto the new request.
            ChecklistUtil.copyChecklistGroupDetails(newBean.getId(), newBean.getTemplateID(), null, false);
            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());
        } else if (EventType.UPDATE.equals(event.getType())) {
            WorkOrderUpdateAPIUtil.getInstance().handleTaskOperations(newBean.getWorkOrderID(), newBean, event, woTransObj);
            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, oldBean, woDO);
            /*changing the group and technician name for associated tasks on change in site for workorder*/
            if (!(String.valueOf(oldBean.getSiteID()).equals(String.valueOf(newBean.getSiteID())))) {
                logger.log(Level.INFO, "Changing group and technician for associated tasks on change in site for workorder");
                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(newBean.getSiteID(), newBean.getWorkOrderID(), "request");
            }
            /*Code for Request resolution updation to linked requests*/
            if (woTransObj.getAddResolutionToLinkedRequests()) {
                String resolutionContent = newBean.getResolution();
                // A null or whitespace-only resolution is not copied, even when copying is
                // requested.
                if (resolutionContent != null && !"".equals(resolutionContent.trim())) {

                    //Adding the solutions of the Parent Request to the Child Requests
                    logger.log(Level.INFO, "Copying parent request resolution to linked requests");
                    DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(newBean.getId());
                    JSONArray solutionIds = new JSONArray();
                    JSONArray resolnAttArr = newBean.getResolutionAttachments();
                    // A missing attachment array is replaced by an empty one, so the copy below
                    // always gets an array.
                    if (resolnAttArr == null) {
                        resolnAttArr = new JSONArray();
                    }
                    WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO, solutionIds);
                    ArrayList notProcessedRequests = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(newBean.getId(), resolutionContent, APIContext.getAPIRequest().userId, solutionIds, resolnAttArr);
                    // Requests the copy could not update are listed back. They are added as a
                    // warning on the response, with the list as the message argument, and the
                    // request still succeeds.
                    if (notProcessedRequests.size() > 0) {
                        WorkOrderAPIUtil.getInstance().addWarningMessageToResponse("api.resolution.linked.notprocessed", new Object[]{notProcessedRequests});
                        logger.log(Level.INFO, "Requests : {0} are not processed as they are in completed status", notProcessedRequests);
                    }
                }
            }

            // The clarification recipient moves only when the request is awaiting clarification
            // and its requester changed in this update.
            if (newBean.getApprovalStatus().equals(MultiLevelApprovalUtil.pending_clarification) && !oldBean.getRequesterID().equals(newBean.getRequesterID())) {
                //Update the clarification recipient from the old requester to the new requester
                RequestMLAUtil.getInstance().updateToUserInClarification(newBean.getWorkOrderID(), oldBean.getRequesterID(), newBean.getRequesterID());
            }

            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
        }
        // Removing current_user here keeps the value set during update post-DB handling out of the
        // bean after the post-DB flows.
        if (!EventType.DELETE.equals(event.getType())) {
            //Removing current user from new bean
            newBean.remove("current_user");
        }
    }

    /**
     * Only for POST_DB flows with a bean, the bean is trimmed and transformed for the "Technician"
     * view and then checked against its template fields in "view" mode. Exceptions are logged and
     * swallowed, so the workflow runs on the bean as modified up to the point of failure.
     */
    @Override
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType) {
        super.modifyBeanforWF(oldBean, newBean, flowType);
        try {
            if (newBean != null && flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) { //Bean modified before executing WF.
                WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean((WorkOrder) newBean, "Technician", true);
                WorkOrderValidationUtil.getInstance().validateTemplateFields((WorkOrder) newBean, null, "view", "Technician", null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while modifying the Bean Object For WorkFlow");
            e.printStackTrace();
        }

    }
}
