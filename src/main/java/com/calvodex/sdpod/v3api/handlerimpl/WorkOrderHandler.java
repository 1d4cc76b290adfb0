package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    /**
     * Builds the response through the parent first. Read marking and recent-items tracking run
     * afterwards as side effects, and only for a non-system user with loaded data.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {

        APIResult apiResult = super.getEntity(id, apiRequest);

        try {
            Long userID = apiRequest.userId;

            if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)){
                if (apiRequest.er.getData() != null) {
                    WorkOrder woBean = (WorkOrder) apiRequest.er.getData();

                    WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                    
                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    // Recent items need the request ID. They are skipped when the request is
                    // opened through an approval.
                    if (woTransObj != null && id != null) {
                        Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
                        Boolean isFromApproval = woTransObj.getFromApproval();
                        // Both flags are Boolean and are unboxed here. A null flag throws, and the
                        // catch below swallows it, so the GET still returns its result.
                        if (recentItemsEnabled && !isFromApproval) {
                            logger.log(Level.INFO, "Adding recent items enabled in GET API Call");
                            HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userID, null);
                            logger.log(Level.INFO, "Recent items updated successfully - API Call");
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Error while doing post GET action");
            e.printStackTrace();
        }

        return apiResult;
    }

    protected boolean isTrashable() {
        return true;
    }

    /**
     * Prefers the is_trashed value already on the bean and hits the database only when it is
     * absent and an ID exists. A null bean, no ID, or a lookup failure counts as not trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {

        if (ebo == null) {
            return false;
        }
        if (ebo.has("is_trashed")) {
            return ((WorkOrder) ebo).getIsTrashed();
        }
        if (ebo.getId() != null) {
            try {
                // checkTrash yields whether the request is active, so the value is negated.
                Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
                return !isActive;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while for isTrashed request");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Read marking after add applies only to client-originated requests from a non-system user.
     */
    @Override
    public void add(APIRequest apiRequest) {

        super.add(apiRequest);
        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;

                if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)){
                    if (apiRequest.er.getData() != null) {
                        WorkOrder woBean = (WorkOrder) apiRequest.er.getData();

                        WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while doing post GET action");
                e.printStackTrace();
            }

        }
		// Runs any pending workflow transaction-failure callback once with null, then clears it so
		// a later pass over the same request cannot run it again.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

                // The work order callback is handled in its own try so a failure here is logged
                // without failing the completed add.
                try {
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                } catch (Exception ex) {
                    Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
    }

    /**
     * Same post-processing order as add: parent edit first, then the workflow callback, then the
     * work order callback, each cleared after it runs.
     */
    @Override
    public void edit(APIRequest apiRequest) {

        super.edit(apiRequest);

        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;

                if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)){
                    if (apiRequest.er.getData() != null) {
                        WorkOrder data = (WorkOrder) apiRequest.er.getData();
                        
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while doing post GET action");
                e.printStackTrace();
            }
        }
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                try {
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                } catch (Exception ex) {
                    Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }

    }

    /**
     * Delete runs and clears only the workflow transaction-failure callback, not the work order
     * one.
     */
    @Override
    public APIResult delete(APIRequest apiRequest) {
        APIResult result = super.delete(apiRequest);
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        return result;
    }

    /**
     * This method is the handle operation of workorderhandler on custom operations
     *
     * @param apiRequest Input APIRequest
     * @return API Result containing all the related info
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        try {

            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName,
                    apiRequest.convenienceOperationParam, apiRequest.operation);
            if (reqConvenienceOperation != null) {
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            } else {
                if ((apiRequest.inputData != null) && (apiRequest.convenienceOperationName != null) && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                } else if ((apiRequest.inputData != null) && (apiRequest.convenienceOperationName != null) && "export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                    // The transient object is taken from the request held in APIContext, not from
                    // the apiRequest argument.
                    WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    woTransientObj.setIsExport(true);
                }
                result = super.handleOperation(apiRequest);
            }

        } catch (Exception e) {
            // Any non-SDPAPIException is reported to the client as 4004; SDPAPIException codes
            // pass through as they are.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        // Copies the operation's response back onto the request. A null result leaves
        // apiRequest.er as it was.
        if (result != null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    /**
     * Runs authorisation for the resolved convenience operation, rebinds the input bean, then
     * dispatches on the HTTP-level operation and the convenience operation together. A pair with
     * no matching case returns null.
     */
    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        Long woID = apiRequest.entityId;
        // Authorise convenience operations before dispatching them
        switch (reqConvenienceOperation) {
            case LINK_REQUESTS:
                // Link requests are authorised against the work order ID in the URL rather than
                // through the custom-operation auth info.
                WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                break;
            case QUESTION_ALLOWED_VALUES:
                // Only this operation passes true as the last argument; every other case below
                // passes false.
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case MOVE:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case NEWFORM:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case ASSOCIATE_CHECKLISTS:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case SUBMIT_FOR_APPROVAL:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case GET_APPROVAL_NOTIFICATION_CONTENT:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
        }
        // Starts from an empty request bean so operations whose input has no "request" key still
        // have a current bean. inputData must not be null here.
        WorkOrder convenienceInputData = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);

        // Exceptions from the dispatched operations, SDPAPIException included, are logged and
        // rethrown as 4004.
        try {
            EntityOperation entityOperation = apiRequest.operation;
            switch (entityOperation) {
                case ADD:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
                        case ASSOCIATE_CHECKLISTS:
                            return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
                        case SUBMIT_FOR_APPROVAL:
                            return WOConvenienceOpUtil.getInstance().submitForApproval(apiRequest);
                        // RESOLUTIONS is also handled under GET; which of the two runs depends
                        // only on apiRequest.operation.
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
                    }
                    break;
                case UPDATE:
                    switch (reqConvenienceOperation) {
                        case MOVE:
                            return WOConvenienceOpUtil.getInstance().moveRequests(apiRequest);
                        case CLOSE:
                            return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
                        case ASSIGN:
                            return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
                        case PICKUP:
                            return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
                        case MERGE_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().mergeRequests(apiRequest);
                        case TAG:
                            return WOConvenienceOpUtil.getInstance().addRequestTag(apiRequest);
                        case EXECUTE_TRANSITION:
                            return WOConvenienceOpUtil.getInstance().executeTransition(apiRequest);
                        case CANCEL:
                            return WOConvenienceOpUtil.getInstance().cancelRequest(apiRequest);
                        case REQUEST_FOR_CANCEL:
                            return WOConvenienceOpUtil.getInstance().requestForCancellation(apiRequest);
                        case REVOKE_CANCEL_REQUESTED:
                            return WOConvenienceOpUtil.getInstance().revokeCancelRequested(apiRequest);
                        case REOPEN:
                            return WOConvenienceOpUtil.getInstance().reopenRequest(apiRequest);
                    }
                    break;
                case GET:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
                        case QUESTION_ALLOWED_VALUES:
                            return WOConvenienceOpUtil.getInstance().getQuestionAllowedValues(apiRequest);
                        case NEWFORM:
                            return WOConvenienceOpUtil.getInstance().getNewFormCombinedResponse(apiRequest);
                        case GET_APPROVAL_NOTIFICATION_CONTENT:
                            return WOConvenienceOpUtil.getInstance().getApprovalNotificationContent(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
                        case STATUS_MANDATORY_FIELDS:
                            return WOConvenienceOpUtil.getInstance().getStatusMandatoryFieldsForRequest(apiRequest);
                        case GET_DESCRIPTION:
                            return WOConvenienceOpUtil.getInstance().getRequestDescription(apiRequest);
                        case GET_TRANSITIONS:
                            return WOConvenienceOpUtil.getInstance().getTransitions(apiRequest);
                        case GET_CONNECTED_STATUSES:
                            return WOConvenienceOpUtil.getInstance().getConnectedStatuses(apiRequest);
                        case GET_SLA_ESCALATIONS:
                            return WOConvenienceOpUtil.getInstance().getSLAEscalations(apiRequest);
                    }
                    break;
                case DELETE:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS: {
                            APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                            
                            return result;
                        }
                    }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return null;
    }
}
