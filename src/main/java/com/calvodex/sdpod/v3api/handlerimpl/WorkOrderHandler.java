/*
 * Serves the v3 API for requests (work orders) by overriding the generic entity handler's hooks
 * for get, add, edit, delete, trash, list queries, metainfo, allowed values, history and variable
 * replacement. Most hooks share per-call state through the WorkOrderTransientObject taken from the
 * APIRequest: one hook records a value such as the template id, join tables, the export flag,
 * selected ids or the history DataObject, and a later hook reads it. For lists,
 * validateAndProcessGetListInfo records join tables before modifyListQuery builds the new query,
 * and on MSSQL modifyListQuery stores the ids and criteria that converToJSONArray and
 * getTotalCount read afterwards. On edits, updateDOForEdit saves the old DataObject before the
 * base edit, and handleHTMLContent and addHistoryForOperation later read the old and new data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    /**
     * Fetches the request through the base handler and then, for a real caller who is not the
     * system user, marks the request as read and may record it in that user's recent items. Any
     * exception from these follow-up steps is logged and swallowed, so the result of the base get
     * is returned even when read marking or recent items fail.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {

        // The steps below read the fetched request from apiRequest.er after this base call has
        // finished.
        APIResult apiResult = super.getEntity(id, apiRequest);

        try {
            Long userID = apiRequest.userId;

            // Read tracking and recent items are skipped when there is no user id or when the
            // caller is the system user.
            if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)){
                if (apiRequest.er.getData() != null) {
                    WorkOrder woBean = (WorkOrder) apiRequest.er.getData();

                    WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                    
                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    // Recent items need both the transient object, which carries the flags, and a
                    // concrete id, because the id is the value that gets recorded.
                    if (woTransObj != null && id != null) {
                        Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
                        Boolean isFromApproval = woTransObj.getFromApproval();
                        // A request opened from an approval view is not added to recent items,
                        // even when recent items are enabled for the call.
                        if (recentItemsEnabled && !isFromApproval) {
                            logger.log(Level.INFO, "Adding recent items enabled in GET API Call");
                            HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userID, null);
                            logger.log(Level.INFO, "Recent items updated successfully - API Call");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Only logged. The GET has already succeeded, so a failure in these follow-up steps
            // does not change the result returned to the caller.
            logger.log(Level.INFO, "Error while doing post GET action");
            e.printStackTrace();
        }

        return apiResult;
    }

    /**
     * Makes requests take part in the base handler's trash handling. The trash hooks in this class
     * (handleTrash, moveToTrash, restoreFromTrash and the ISPARENT trash criteria) depend on it.
     */
    protected boolean isTrashable() {
        return true;
    }

    /**
     * Decides whether a request is in trash. It uses the bean's own is_trashed value when the bean
     * has one, and otherwise looks the request up by id, where checkTrash reports whether the
     * request is active, so its result is inverted. A null bean, a bean without id and a failed
     * lookup all count as not trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {

        if (ebo == null) {
            return false;
        }
        // A bean that carries is_trashed answers at once, with no database lookup.
        if (ebo.has("is_trashed")) {
            return ((WorkOrder) ebo).getIsTrashed();
        }
        if (ebo.getId() != null) {
            try {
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
     * Adds the request through the base handler. For a client call by a real user it then marks
     * the new request as read. Last, it runs any pending transaction-failure callbacks on the
     * workflow and request transient objects and clears them.
     */
    @Override
    public void add(APIRequest apiRequest) {

        super.add(apiRequest);
        // Read marking applies only to calls whose request policy says they come from the client.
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
		// Any stored transaction-failure callback is invoked with null once the base add has
		// returned, and is then set to empty so it cannot run a second time during the same API
		// call.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

                // The request-level callback is run and cleared the same way, but inside its own
                // try, so a failure while fetching the transient object or in the callback is
                // logged and does not escape add.
                try {
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                } catch (Exception ex) {
                    Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
    }

    /**
     * Edits the request through the base handler. It then runs the pending transaction-failure
     * callbacks of both transient objects once and clears them, in the same order as add.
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
        // The workflow callback runs once after the base edit and is replaced by empty so a later
        // step cannot fire it again.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                // The request-level callback follows; errors here are logged and not rethrown, so
                // the edit itself still completes.
                try {
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
                } catch (Exception ex) {
                    Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }

    }

    /**
     * Deletes through the base handler and then runs and clears only the workflow transient
     * object's failure callback. Unlike add and edit, the request-level callback is left untouched
     * here.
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

            // Resolves the request-specific convenience operation from its name, its parameter and
            // the HTTP-level operation. A null result means the name is not one of these, and the
            // generic path below handles the call instead.
            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName,
                    apiRequest.convenienceOperationParam, apiRequest.operation);
            if (reqConvenienceOperation != null) {
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            } else {
                // Total-count and export calls have their list input validated here first, so the
                // group_by limit, field limits and join tables apply exactly as for an ordinary
                // list call.
                if ((apiRequest.inputData != null) && (apiRequest.convenienceOperationName != null) && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                } else if ((apiRequest.inputData != null) && (apiRequest.convenienceOperationName != null) && "export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                    // Export sets a flag on the context's transient object; modifyListQuery then
                    // sets no paging range and addSelectColumnsToSelectQuery leaves the requested
                    // field list as it is.
                    WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    woTransientObj.setIsExport(true);
                }
                result = super.handleOperation(apiRequest);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // An SDPAPIException keeps its own code on the way out; any other exception is logged
            // and replaced by SDPAPIException with code 4004.
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        // The result's er is copied back onto the request, so code running after this handler
        // reads the operation's outcome from apiRequest.er.
        if (result != null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    /**
     * Authorizes the convenience operation, prepares the current input bean, then dispatches on
     * the pair of HTTP operation and convenience operation to one WOConvenienceOpUtil method.
     * Authorization failures throw before the dispatch; any exception inside a dispatched call
     * becomes SDPAPIException(4004); a pair with no branch returns null.
     */
    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        Long woID = apiRequest.entityId;
        // Authorise convenience operations before dispatching them
        switch (reqConvenienceOperation) {
            // LINK_REQUESTS is checked by loading the request through validateAndGetWorkorderDO.
            // The other listed cases check the custom operation's AuthInfo through isAuthorized,
            // and only QUESTION_ALLOWED_VALUES passes true as the last argument when building it.
            // Operations not listed here, such as close, assign, tag or reopen, get no extra check
            // at this point.
            case LINK_REQUESTS:
                WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                break;
            case QUESTION_ALLOWED_VALUES:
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
        // Starts from an empty request bean so every dispatched call has a current bean; it is
        // replaced by the parsed input only when the input JSON holds a request object.
        WorkOrder convenienceInputData = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);

        try {
            EntityOperation entityOperation = apiRequest.operation;
            // The outer switch is the HTTP-level operation and the inner one the convenience name,
            // so the same name can mean different actions: RESOLUTIONS adds a resolution under ADD
            // and reads it under GET, and LINK_REQUESTS links, lists or unlinks under ADD, GET and
            // DELETE.
            switch (entityOperation) {
                case ADD:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
                        case ASSOCIATE_CHECKLISTS:
                            return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
                        case SUBMIT_FOR_APPROVAL:
                            return WOConvenienceOpUtil.getInstance().submitForApproval(apiRequest);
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
                // Under DELETE only LINK_REQUESTS is handled, as unlinking the given requests.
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
            // Every exception from a dispatched call, SDPAPIException included, is logged and
            // rethrown as SDPAPIException with code 4004.
            throw new SDPAPIException(4004);
        }
        // Reached when no inner case matches the operation pair, for example CLOSE sent with GET.
        return null;
    }

    /**
     * Validate if operation allowed for user.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        logger.log(Level.FINE, "Checking authorization");
        // Checklist entities under a request get their own gate first. The parent request must be
        // reachable; if it is closed, anything but GET needs EditClosedRequest; then
        // ModifyRequests for UPDATE or DeleteRequests for DELETE grants access at once, skipping
        // every check below.
        if (apiRequest.entity.getName().contains("checklist")) {
            // The request id comes from the bean when it has one, otherwise from the entity id in
            // the URL.
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(reqId, false);
            // No DataObject back means the caller cannot reach the parent request, so the
            // checklist operation is refused with an exception.
            if (personalityDO == null) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(reqId)) {
                if (!apiRequest.operation.equals(EntityOperation.GET) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                    return false;
                }
            }
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                return true;
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                return true;
            }
        }
        // All request-specific checks are skipped, and the method returns true, when the request
        // policy skips authorization or the system user is making the API call.
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            // The base role check runs first; only when it passes are the request-specific rules
            // below applied.
            Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
            if (!isAuthorized) {
                return false;
            }
            // Splits the call into a type (crud, ALLOWED_VALUES, ALLOWED_VALUES_FOR_FIELDS,
            // convenience_operation or sub_entity) and a key, as worked out by
            // getOperationTypeAndKeyForAuthorization.
            Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
            String operationType = opTypeAndKey.getLeft();
            String operationKey = opTypeAndKey.getRight();
            // The CRUD checks at the end use the original operation recorded in AuthInfo, not
            // apiRequest.operation.
            EntityOperation operation = info.originalEntityOperation;
            // The request id is taken from the bean, else from the URL when the entity is the
            // request itself; it stays null for list calls and for calls with no request id.
            Long woID = eob != null && eob.getId() != null ? eob.getId() : null;
            if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
                woID = apiRequest.entityId;
            }
            // Controls whether the CRUD role checks at the end run. Each branch below that
            // performs its own check turns it off; the others leave it on.
            Boolean authorizeCRUDOp = true;
            // True only for GET and DELETE; it is passed as the trash flag to
            // validateAndGetWorkorderDO in the CRUD checks below.
            Boolean checkTrashRequests = ((EntityOperation.GET == operation) || (EntityOperation.DELETE == operation));
            // Holders of any of these configuration roles read allowed values without the
            // per-field checks, in both allowed-values branches below.
            ArrayList<String> ruleConfigRoles = new ArrayList<>();
            ruleConfigRoles.add("RLCConfig");
            ruleConfigRoles.add("CommonRequestConfig");
            ruleConfigRoles.add("IncidentBusinessRuleConfig");
            ruleConfigRoles.add("ServiceRequestConfig");
            ruleConfigRoles.add("ServiceLevelAgreementConfig");
            if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
                // Allowed values are refused with an exception for any user for whom isPortalUser
                // is false.
                if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
                String referingField = "";
                // For question allowed values the field name comes from the operation parameter;
                // otherwise it is the AuthInfo's referring field.
                if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
                    referingField = apiRequest.convenienceOperationParam;
                } else {
                    referingField = info.referringField.getName();
                }
                // In this branch authorizeAllowedValues replaces the CRUD checks;
                // configuration-role holders skip it unless they are site admin technicians.
                authorizeCRUDOp = false;
                String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[]{});
                /* holders of the rule config roles skip this check, unless they are site admin techs */
                if (!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                    WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID, HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
                }
                // Allowed values of the request field itself are refused even after the checks
                // above.
                if ("request".equals(referingField)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
                if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
                // Configuration-role holders pass outright and skip the CRUD checks; everyone else
                // goes through authorizeAllowedValuesForFields and the CRUD checks still run for
                // them.
                if (HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[]{}), apiRequest.userId, false)) {
                    authorizeCRUDOp = false;
                } else {
                    WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
                }
            } else if ("convenience_operation".equals(operationType)) {
                PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
                // Restore from trash needs the request reachable with the trash flag set, and
                // replaces the CRUD checks.
                if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
                    authorizeCRUDOp = false;
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                    // Metainfo has its own check in authorizeRequestMetaInfo and skips the CRUD
                    // checks.
                    authorizeCRUDOp = false;
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if ("move".equals(info.operationName)) {
                    // move keeps the CRUD checks for the request.
                    authorizeCRUDOp = true;
                } else if ("upload".equals(info.operationName)) {
                    // Upload without a request id needs only the ViewRequests role; with an id,
                    // the CRUD checks for that request apply.
                    if (woID == null) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
                            throw new SDPAPIException("sdp.common.noprivilege", 4002);
                        }
                        authorizeCRUDOp = false;
                    } else if (woID != null) {
                        authorizeCRUDOp = true;
                    }
                } else if ("associate_checklists".equals(info.operationName)) {
                    // Associating checklists needs the request reachable and, when it is closed,
                    // the EditClosedRequest role; the CRUD checks are skipped.
                    authorizeCRUDOp = false;
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                    if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID)) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                    }
                } else if ("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) {
                    // Approval-notification actions defer to RequestMLAUtil and return false on
                    // refusal rather than throwing.
                    if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                        return false;
                    }
                }
            } else if ("sub_entity".equals(operationType)) {
                // Plain attachments keep the CRUD checks. Resolution attachments keep them too,
                // but a DELETE on them is always refused with code 4007.
                if ("attachments".equals(operationKey)) {
                    authorizeCRUDOp = true;
                } else if ("resolution_attachments".equals(operationKey)) {
                    authorizeCRUDOp = true;
                    if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                        throw new SDPAPIException(4007);
                    }
                    // For a request_note entity the CRUD checks stay on and the trash flag is
                    // limited to GET.
                    if ("sub_entity".equals(operationType)) {
                        Entity subEntity = apiRequest.entity;
                        if ("request_note".equals(subEntity.getName())) {
                            authorizeCRUDOp = true;
                            checkTrashRequests = (apiRequest.operation == EntityOperation.GET) ? true : false;
                        }
                    }
                }
            }
            // CRUD role checks: ADD needs CreateRequests, a list call needs ViewRequests, and a
            // single request needs ViewRequests plus the request lookup for GET, reachability plus
            // update checks for UPDATE, and DeleteRequests plus the lookup for DELETE. Every
            // failure throws rather than returning false.
            if (authorizeCRUDOp) {
                logger.log(Level.INFO, "Checking authorization of user : " + apiRequest.userId + " for woID : " + woID);
                if (EntityOperation.ADD == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
                    }
                } else if (info.isGetList) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if (woID != null) {
                    if (EntityOperation.GET == operation) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                        }
                        // Called for its checks on the request; the DataObject it returns is not
                        // used here.
                        WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests, true);
                    } else if (EntityOperation.UPDATE == operation) {
                        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                        if (personalityDO == null) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                        // UPDATE also runs checkAuthorizationForUpdate against the input bean and
                        // the loaded request.
                        WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
                    } else if (EntityOperation.DELETE == operation) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                        }
                        WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                    }
                }
            }
            // At this point isAuthorized holds the base result, which must have been true, since a
            // false base result returned earlier.
            return isAuthorized;
        }
        return true;
    }

    /**
     * Falls back, when the base check fails for a single id, to whether that request was merged
     * into a parent. If so it throws SDPAPIException(4007) carrying a message and the parent
     * request's id, so the client can be pointed to the parent. Several ids, or one id with no
     * parent, simply return false.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        boolean isValid = super.isValidEntity(ids);
        if (isValid) {
            return true;
        }
        if (ids.length == 1) {
            JSONObject mergedObject = new JSONObject();
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            // A non-null parent id is what turns the plain invalid result into the merged-request
            // response.
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                throw new SDPAPIException(4007, mergedObject);
            }
        }
        return false;
    }

    // Picks which dynamic field tables apply to a request and adjusts the DataObject on add, edit
    // and delete.

    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {

        // Builds the list of dynamic-field tables for the current API call, then loads each
        // table's fields from the cache or from ColumnAliases and merges them in table order, with
        // later tables overwriting fields of the same name. Request, scheduled-request and
        // udf_field calls choose tables by template; other entities get the work-order tables plus
        // service tables when asked; with no API request in context every table is included.
        logger.log(Level.FINE, "Inside getDynamicFields method");

        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        APIRequest request = APIContext.getAPIRequest();

        String forStr = null;

        ArrayList tableNames = new ArrayList();
        Long tempId = null;
        // Base set for request calls: the single-value and multi-value work-order tables and the
        // shared service catalog table, each mapped through MDHSettings to its dynamic table name.
        if (request != null && (request.entity.equals(Entity.getByName("request")) || request.entity.equals(Entity.getByName("request_maintenance")) || request.entity.equals(Entity.getByName("udf_field")))) {
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));

            InputData inputDataObj = request.inputData;
            JSONObject inputJSON = null;
            // For ADD and UPDATE the current bean, already parsed, is the input; otherwise it is
            // the raw JSON's request or request_maintenance object.
            if ((request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)) && inputDataObj.getCurrentBeanObject() != null) {
                inputJSON = inputDataObj.getCurrentBeanObject();
            } else {
                if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                }
            }

            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            // On ADD, or on UPDATE with a template in the input, the input's template decides the
            // extra tables; any other call uses the stored or remembered template in the else
            // branch below.
            if ((request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && inputJSON != null && inputJSON.optJSONObject("template") != null))) {
                try {
                    JSONObject templateJson = inputJSON.optJSONObject("template");
                    if (templateJson != null) {
                        if (templateJson.has("id")) {
                            tempId = templateJson.optLong("id");
                        }
                        String templateName = null;
                        if (templateJson.has("name")) {
                            templateName = templateJson.optString("name");
                        }
                        // An id of 0 or no id falls back to the template's name, so
                        // {"template":{"name":"T"}} resolves to the id of the template named T.
                        // optLong gives 0 for an id that is not a number, which is treated like no
                        // id.
                        if (tempId == null || tempId.equals(0L)) {
                            if (templateName != null) {
                                tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
                            }
                        }
                    }
                    if (tempId != null) {
                        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        Long serviceId = null;
                        // A catalog template adds its parent service's own dynamic table, found
                        // through the service id on the template row.
                        if (isCatalogTemplate) {
                            serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            String serviceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                            String serviceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(serviceDynTable);
                            tableNames.add(serviceDynamicTableName);
                        }
                        // The chosen template is remembered on the transient object so later
                        // hooks, such as getSelectQueryForEntityGet and later calls of this
                        // method, reuse it instead of querying again.
                        if (woTransObj != null) {
                            woTransObj.setRequestTemplateId(tempId);
                            if (request.operation.equals(EntityOperation.UPDATE)) {
                                if (!request.entity.equals(Entity.getByName("request_maintenance"))) {
                                    // On UPDATE of an ordinary request, the template held before
                                    // the change is read once from WorkOrder and stored on the
                                    // transient object.
                                    Long oldTemplateId = woTransObj.getOldRequestTemplateId();
                                    if (oldTemplateId == null) {
                                        Long reqId = request.entityId;
                                        if (reqId == null) {
                                            reqId = request.inputData.getCurrentEntityID();
                                        }
                                        if (reqId != null) {
                                            oldTemplateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                                            woTransObj.setOldRequestTemplateId(oldTemplateId);
                                        }
                                    }
                                    if (oldTemplateId != null) {
                                        Row oldTemplateRow = ServiceCatalogUtil.getInstance().getTemplateRow(oldTemplateId);
                                        Boolean isOldTemplateCatalog = (Boolean) oldTemplateRow.get("IS_CATALOG_TEMPLATE");
                                        if (isOldTemplateCatalog) {
                                            Long oldServiceID = (Long) oldTemplateRow.get("PARENT_SERVICE");
                                            // When the old template belonged to a different
                                            // service, that service's table is added too, so the
                                            // fields of both services are known while the template
                                            // changes. With a non-catalog new template serviceId
                                            // is null, so any old catalog service's table is
                                            // added.
                                            if (!oldServiceID.equals(serviceId)) {
                                                String oldServiceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(oldServiceID);
                                                String oldServiceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(oldServiceDynTable);
                                                tableNames.add(oldServiceDynamicTableName);
                                            }
                                        }
                                        woTransObj.setOldRequestTemplateId(oldTemplateId);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures in the template lookup are logged and the method carries on with
                    // the tables gathered so far.
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    ex.printStackTrace();
                }
            } else {
                // Other operations find the request id from the URL or the input, or, for
                // udf_field, from the parent id in the navigation path.
                Long reqId = request.entityId;
                if (reqId == null) {
                    reqId = request.inputData.getCurrentEntityID();
                }
                if (request.entity.equals(Entity.getByName("udf_field"))) {
                    if (request.navigationInfo.getParentId() != null) {
                        reqId = request.navigationInfo.getParentId();
                    }
                }
                // The template remembered on the transient object is tried before querying the
                // database.
                if (tempId == null && woTransObj != null) {
                    tempId = woTransObj.getRequestTemplateId();
                }
                if (reqId != null) {
                    if (tempId == null) {
                        // Scheduled requests keep their template on SWorkOrder, ordinary ones on
                        // WorkOrder; the id found is remembered for later calls.
                        if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                        } else {
                            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                        }
                        if (woTransObj != null) {
                            woTransObj.setRequestTemplateId(tempId);
                        }
                    }
                }

                // With no template found, the metainfo and allowed-values-for-fields operations
                // may still name a template in their input.
                if(tempId==null && request.convenienceOperationName != null) {
                    PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                    if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                        InputData inputData = request.inputData;
                        JSONObject inputJson = inputData.getInputJSON();
                        if(inputJson != null) {
                            JSONObject template = inputJson.optJSONObject("template");
                            forStr = inputJson.optString("for");
                            if(template != null) {
                                tempId = template.optLong("id");
                            } else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && WorkOrderAPIUtil.getAllowedRulesToLoadServiceUDF().contains(forStr)) {
                                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                            }
                        }
                    } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                        InputData input = request.inputData;
                        if(input != null && input.listInfoObj != null){
                            ListInfo listInfoObj = input.listInfoObj;
                            if(listInfoObj.getSearchInput()!=null){
                                for(Object searchObj : listInfoObj.getSearchInput()) {
                                    ListInfo.SearchInput searchInput = (ListInfo.SearchInput) searchObj;
                                    if("template".equals(searchInput.getFieldName())) {
                                        // The first search input on the template field gives the
                                        // id, parsed as a Long from its value.
                                        tempId = new Long(searchInput.getFieldValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A catalog template adds the shared catalog table and the service's own table.
                // The shared table can then be in the list twice; its fields are then merged twice
                // with the same entries.
                if (tempId != null) {
                    Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                    if (templateRow != null) {
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        if (isCatalogTemplate) {
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                            Long serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            String serviceDynTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                            String serviceDynamicTableName = MDHSettings.getInstance().getDynamicTableName(serviceDynTable);
                            tableNames.add(serviceDynamicTableName);
                        }
                    }
                }
            }

            // A transient load-for value of service, set by search criteria, filter metainfo or
            // variable replacement, loads the shared catalog table and every service table.
            if (woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else if (request != null) {
            // Other entities reading request fields get the two work-order tables, plus all
            // service tables when service loading is set or the entity is list_view_filter.
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            if ("service".equals(woTransObj.getLoadUdfFor()) || request.entity.equals(Entity.getByName("list_view_filter"))) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else {
            // No API request in context: every work-order and service table is included.
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
        }

        // Dynamic fields are cached per table, keyed separately for scheduled requests
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);

            String cacheKey = null;
            // Scheduled-request fields use a separate cache key, Schedule_DynamicFields_<table>
            // instead of DynamicFields_<table>, because their relational mapping carries an S
            // prefix, as built in getDynamicFieldsForTable.
            if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                cacheKey = "Schedule_" + "DynamicFields_" + tableName;
            } else {
                cacheKey = "DynamicFields_" + tableName;
            }
            // On a cache miss the fields are built from the table's ColumnAliases rows and cached
            // with ColumnAliases listed as the related table.
            LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
            if (dynamicFields == null) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }
            fields.putAll(dynamicFields);
        }


        // For allowed values for fields, and for metainfo with for=requestproperties,
        // getAllowedTemplateUDF adjusts the merged map to the template's add form for the
        // logged-in user.
        if (tempId != null && request != null && request.convenienceOperationName != null) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                    WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
                }
            }
        }

        return fields;
    }
    /**
     * Builds the DataObject for a new request through the base conversion, removes rows that would
     * store empty data, clears the linked request id, and then hands over to
     * invokeAddRequestDOHandling for the remaining add-specific changes.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);

        woDO.getRow("WorkOrder");

        woDO.getRow("WorkOrderStates");

        // A queue row without QUEUEID carries no group, so the row is deleted rather than saved
        // empty.
        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        Row resolutionRow = woDO.getRow("RequestResolution");
        if (resolutionRow != null) {
            String resolutionContent = (String) resolutionRow.get("RESOLUTION");
            // A resolution counts as empty when it is null, an empty string or HTML with no
            // content; then the resolution row and every RequestResolver row are deleted.
            if (resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)) {
                woDO.deleteRow(resolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null);
            }
        }

        // A new request never starts linked to another request, whatever the input held.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);
        logger.log(Level.INFO, "WODO after changes : {0}", woDO);
        return woDO;
    }

    /**
     * Stores a clone of the loaded DataObject on the transient object before the base edit changes
     * it, then applies the base changes and the request-specific update handling.
     * handleHTMLContent later reads the clone to find the previous resolution attachment; taken
     * after the base edit it would already hold the new values.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {

        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        woTransObj.setOldDataObject((DataObject) woDO.clone());

        super.updateDOForEdit(apiRequest, woDO);
        WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
    }

    /**
     * Permanently deletes one request. It logs the delete, updates link info, refuses an active
     * request unless the delete is an internal scheduled one, lowers CMDB counters for a pending
     * request, removes related records and files, and only then lets the base handler delete the
     * DataObject. Recording the deleted id runs last and its failure is only logged.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long woID = apiRequest.inputData.getCurrentEntityID();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
        Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        String userName = null;
        // With no user in the API context, the system user is recorded as the deleter, under the
        // name System.
        if (userid == null) {
            userid = ServiceDeskUtil.getInstance().getSystemUser();
            userName = "System";
        } else {
            userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
        }
        WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
        WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);
        boolean isActive = false;
        boolean hasDepedendency = false;
        Row row = entityDO.getRow("WorkOrder");
        if (row != null) {
            // ISPARENT is false for requests in trash (see getCriteriaForTrashFilter), so unless
            // the delete is internal, a request still holding true is refused with code 4017.
            hasDepedendency = (Boolean) row.get("HASDEPENDENCY");
            isActive = (Boolean) row.get("ISPARENT");
            if (!isInternalDirectDelete ) {
                if (isActive) {
                    throw new SDPAPIException(4017);
                }
            }
        }
        Long statusID = null;
        Long assetID = null;
        Long serviceID = null;
        Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
        DataObject dobj = null;
        // Status, asset and service are read only when CMDB is enabled, since only the counter
        // update below uses them.
        if (isCMDBEnabled) {
            Row woRow = entityDO.getRow("WorkOrder");
            Row wosRow = entityDO.getRow("WorkOrderStates");
            statusID = (Long) wosRow.get("STATUSID");
            assetID = (Long) woRow.get("ASSETID");
            serviceID = (Long) woRow.get("SERVICEID");
        }
        WorkOrderUtil.getInstance().removeTrashHistory(woID);
        
        // Each associated purchase request gets a REMOVE_PERMANENTLY event in its history.
        Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        for (Long purchaseRequestId : purchaseRequestIds) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
        }
        
        
        // Counters are lowered only when the request was in a pending status: a pending request
        // with a service lowers that service's count, and one with an asset lowers the count of
        // each CI returned for its assets.
        if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {

            if (serviceID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
            }
            if (assetID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
            }
                      
        }
        WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
        // Dependency groups are cleaned up only when the request had dependencies.
        if(hasDepedendency) {
            RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
        }
        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
        WorkOrderUtil.getInstance().deleteWOAttachments(woID);
        WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
        RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
        WorkOrderUtil.getInstance().deleteConversationDescAttachments(woID);
        WorkOrderUtil.getInstance().deleteNotificationDescAttachments(woID);
        ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");

        // All the cleanup above runs while the request rows still exist; the base delete then
        // removes the DataObject itself.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        try{
            // Recording the deleted id for the reporting integration is optional; a failure is
            // printed and logged at INFO and does not undo the delete.
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Exception in recording deleted entity for zoho reports integration");
        }

    }

	/**
	 * Handles both trash directions for a batch of requests, choosing by the convenience
	 * operation: move to trash or restore from trash. Any other operation does nothing.
	 * Per-request results are written into the messages map.
	 */
	@Override
	protected void handleTrash(Map<Long,Pair<EntityBeanObject,DataObject>> entityData, Map<Long,EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
    	int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID) ? 1 : 2;
    	PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
    	
        if(convenienceOp==PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH){
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
        }else if(convenienceOp==PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH){
        	WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
        }
	}

	/**
	 * After the base move, internal fields are stripped from the response entity before it goes
	 * back to the caller.
	 */
	@Override
	protected void moveToTrash(APIRequest request) {
		super.moveToTrash(request);
		request.er.removeInternalFields(request.entity);
	}

	/**
	 * After the base restore, internal fields are stripped from the response entity, as for move
	 * to trash.
	 */
	@Override
	protected void restoreFromTrash(APIRequest request) {
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	
	/**
	 * When the caller asks for fields outside the default list view, the fields list is widened to
	 * all default list-view fields plus those extras while the base builds the columns, and is
	 * then set back to the caller's own list. Export calls and calls without fields_required go
	 * straight to the base.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> requiredFields=null;
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(input.getRequiredFields()!=null) {
			requiredFields=input.getRequiredFields();
		}
		
		if((!woTransientObj.getIsExport()) && requiredFields!=null)
		{
			List<String> modifiedRequiredFields = null;
			List<String> nonDefaultFields = new ArrayList<>();
			for(String fieldName:requiredFields)
			{
				// udf_ fields are counted as extras without a field lookup.
				if(fieldName.startsWith("udf_")){
					nonDefaultFields.add(fieldName);
					continue;
				}
				// Only the part before the first dot names the request field, so status.name is
				// looked up as status.
				String[] fNames = fieldName.split("\\.");
				Field field = EntityFields.getFieldByName(entity, fNames[0]);
				// Names that match no request field are dropped from this check.
				if(field==null){
					continue;
				}
				if(!field.isDefaultFieldInListView()) {
					nonDefaultFields.add(fieldName);
				}
			}
			// e.g. with default fields id and subject, a request for [udf_x] becomes [id, subject,
			// udf_x]. When every requested field is a default one, modifiedRequiredFields stays
			// null and null is set as the fields required for the base call.
			if(nonDefaultFields.size()>0){
				modifiedRequiredFields = new ArrayList<>();
				List<Field> entityFields =  EntityFields.getFields(entity);
				for(Field field:entityFields)
				{
					if(field.isDefaultFieldInListView())
						modifiedRequiredFields.add(field.getName());
				}
				modifiedRequiredFields.addAll(nonDefaultFields);
			}
			
			logger.log(Level.INFO, "modifiedRequiredFields from addSelectColumnsToSelectQuery : {0}", modifiedRequiredFields);
			// Some fields need others selected with them: cancel_requested_is_pending adds status
			// and is_editing_completed adds editing_status when they are missing.
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")) {
				modifiedRequiredFields.add("status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed") && !modifiedRequiredFields.contains("editing_status")) {
				modifiedRequiredFields.add("editing_status");
			}
			input.setFieldsRequired(modifiedRequiredFields);
		}
		
		super.addSelectColumnsToSelectQuery(query, input);
		// Sets the caller's original list back once the columns are built.
		input.setFieldsRequired(requiredFields);
	}

	/**
	 * ANDs the user's role-based scope criteria onto the list query, unless the chosen filter is
	 * one of the unscoped share or update views. For custom filters, meaning names that are not
	 * default views, and for advanced search, requests shared with the user are ORed into the
	 * scope so they stay visible.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		Boolean applyScopeCriteria = Boolean.TRUE;
		// Names of the default views, compared case-insensitively with the filter name below.
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}
		// The filter is given by id or by name; when both are present the name wins.
		if(apiRequest.inputData.listInfoObj.getFilterBy()!=null){
			JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());
			if(filterBy.has("id") && !(filterBy.has("name")))
			{
				filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
			}
			else if(filterBy.has("name"))
			{
				filterName = filterBy.getString("name");
			}
		}

		// Filters that are listed without the role-based scope restriction
		ArrayList<String> noScopeFilters = new ArrayList<>();
		noScopeFilters.add("Waiting_Update");
		noScopeFilters.add("Updated_By_Me");
		noScopeFilters.add("Share_Pending");
		noScopeFilters.add("Share_All_Requests");
		// These four views return without any scope criteria being added.
		if(filterName!=null && noScopeFilters.contains(filterName))
		{
			applyScopeCriteria = Boolean.FALSE;
		}
		if(applyScopeCriteria){
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, Boolean.valueOf(true));
			// e.g. a filter id that resolves to a name absent from the default views, or a call
			// with for=advanced_search_filter, adds the shared-request criteria to the scope; a
			// default view name does not.
			if (scopeCriteria != null && ((filterName != null && !(defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase))) || (forStr!= null && forStr.equalsIgnoreCase("advanced_search_filter")))) {
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", Boolean.valueOf(false), Boolean.valueOf(true)));
			}
			if(scopeCriteria != null){
				Criteria queryCriteria = query.getCriteria();
				// The scope is ANDed with the query's existing criteria, or becomes the criteria
				// when there is none.
				queryCriteria = queryCriteria!=null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
	}
	
	/**
	 * Extends the single-request query with resources and their question-answer mappings for
	 * catalog templates, and restricts it to requests pending clarification when isNMIPreview is
	 * set.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Long tempId = null;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(woTransObj != null){
			tempId = woTransObj.getRequestTemplateId();
		}
		// The template id comes from the transient object, else from the stored request.
		if(tempId == null){
			tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", id, "WORKORDERID");
		}

		Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
		if (templateRow != null) {
			Boolean isCatalogTemplate = (Boolean)templateRow.get("IS_CATALOG_TEMPLATE");
			// WorkOrder is joined to WO_Resources on WORKORDERID = WOID, then to
			// ResourcesQAMapping on UID = MAPPINGID, selecting all columns of both tables;
			// convertToJSON reads resources from the resulting DataObject.
			if (isCatalogTemplate) {
				Join joinResources = new Join("WorkOrder", "WO_Resources", new String[]{"WORKORDERID"},
						new String[]{"WOID"}, 1);
				sql.addJoin(joinResources);
				sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

				Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"},
						new String[]{"MAPPINGID"}, 1);
				sql.addJoin(joinAnswersTable);
				sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
			}
		}

		if(woTransObj != null){
			// Preview adds an APPR_STATUSID equality with
			// MultiLevelApprovalUtil.pending_clarification, so the get finds the request only
			// while it is in that approval status.
			if(woTransObj.isNMIPreview()){
				Criteria existingCrit = sql.getCriteria();
				if(existingCrit != null){
					existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
					sql.setCriteria(existingCrit);
				}
				else {
					sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
				}
			}
		}
		return sql;
	}
	
	/**
	 * Shapes a request bean for output. It stores the source DataObject on the transient object,
	 * adds catalog resources, the email CC list and the OLA violation flag, and applies template
	 * field visibility for the caller, or as a technician for internal reads.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean skipTransformForInternalGET = false;
		// For UPDATE the request's internal flag decides whether transforms are skipped; for other
		// operations the transient object's flag does.
		if(EntityOperation.UPDATE.equals(apiRequest.operation))
		{
			skipTransformForInternalGET = apiRequest.isInternalReq;
		}
		else{
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		// Service requests get a resources block built from the DataObject loaded with the joins
		// of getSelectQueryForEntityGet.
		if(woBean.getIsServiceRequest()){	
			JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj,false);
			woBean.setValue("resources", resources);
		}

		if(dobj.containsTable("WorkOrderStates")) {
			// EMAIL_CC is stored as one string and returned as a JSON array through
			// getJSONArrayFromString.
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		// OLA violation is shown only to technicians or the system user, and only when the request
		// has a group and an OLA due time; the flag comes from that group's WO_Group_OLA_Info row.
		if(FeatureConfigurator.IS_OLA_ENABLED) {
			if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))||HdServiceDeskUtil.getInstance().isSystemUserInAPI()) && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
				Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
				if (woGroupOLARow != null) {
					woBean.setIsCurrentOLAViolated((Boolean) woGroupOLARow.get("IS_VIOLATED"));
				}
			}
		}
		else {
			// With OLA disabled, ola_due_by_time is removed from every bean.
			woBean.remove("ola_due_by_time");
		}
		
		// Normal reads apply the template's view rules for the calling user; internal reads apply
		// them as a Technician with no user id.
		if(!skipTransformForInternalGET) {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,APIContext.getAPIRequest().userId, "view");
		}
		else {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,null, "view", "Technician", null);
		}
		
		// Internal reads drop an empty or non-object udf_fields value instead of returning it.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields")==null || woBean.optJSONObject("udf_fields").length()==0)) {
			woBean.remove("udf_fields");
		}
		return woBean;
	}

    /**
     * A requester reads a request's history as the history page shows it to him (RequestHistoryUtils.getHistoryDiff,
     * isTechnician): without the closure code and comments, the notes, the first call resolution and the
     * conversations' and notifications' visibility changes, so
     * without a note's entries and the entries left with nothing else.
     */
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // Technicians see the full history: null adds no restriction.
        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
            return null;
        }
        Column columnName = Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME");
        // Sub-query of every history id that has a NOTE diff; those whole entries are hidden from
        // requesters.
        SelectQuery noteEntries = new SelectQueryImpl(Table.getTable("WorkOrderHistoryDiff"));
        noteEntries.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"));
        noteEntries.setCriteria(new Criteria(columnName, "NOTE", 0));
        // 9 : NOT IN comparator; an entry of no diffs at all stays
        Criteria shown = new Criteria(columnName, new String[] {"CLOSURECODEID", "CLOSURECOMMENTS", "NOTE", "FCR", "ISFCR", "CONVERSATION", "NOTIFICATION"}, 9).or(new Criteria(columnName, null, 0));
        // Keeps diff rows of other columns, or with no column, inside entries that have no note
        // diff. e.g. an entry changing STATUSID and CLOSURECOMMENTS shows only the STATUSID diff,
        // and an entry with a NOTE diff is dropped whole.
        return shown.and(new Criteria(Column.getColumn("WorkOrderHistory", "HISTORYID"), new DerivedColumn("HISTORYID", noteEntries), 9));
    }

    /**
     * A request's history keeps a lookup's id under its column (WorkOrderUtil.getUpdatedData, QueueUtil.addQueueHistory);
     * it is read with the lookup's name, as the history page shows it.
     */
    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // Only when the diff is stored under the field's column name, that is as a lookup id, are
        // both values replaced by the referenced record's name before the base transform; diffs
        // stored under a field name pass through unchanged.
        Field field = fieldOrColumnName == null ? null : getHistoryField(fieldOrColumnName);
        if (field != null && fieldOrColumnName.equals(field.getColumnName())) {
            previousValue = getNameForReferEntity(previousValue, field);
            currentValue = getNameForReferEntity(currentValue, field);
        }
        return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Builds the request's history DataObject for add and edit and leaves it on the transient
     * object for later use. The diff list returned is always empty. Workflow history, when
     * present, is merged into the operation-specific history first, so it is carried into either
     * branch.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,
                                                     DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> returnTo= new ArrayList<FieldDiff>();
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            if(workFlowTransObj.workFlowHistory.isPresent()){
                woTransObj.mergeToOperationSpecificHistoryDO(((RequestWorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
            }
            // Add: the standard entries come from handleHistoryForAdd; operation-specific entries
            // are stamped one millisecond before the creation time, e.g. created at 1000 gives
            // 999, so they come before the create entry.
            if ("add".equals(operation)) {
                DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()) {
                    Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
                    operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime - 1);
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            if ("edit".equals(operation)) {
                WorkOrder newWOBean =  (WorkOrder) newBean;
                WorkOrder oldWOBean =  (WorkOrder) oldBean;
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                // The operation name is INTERMEDIATE_UPDATE for an editor; for a resolution edit
                // it is UPDATE, RESOLUTION ADD or RESOLUTION UPDATE; otherwise it follows the
                // status and cancel-request changes.
                if (woTransObj.getIsLoggedInUserAnEditor()) {
                    historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
                } else {
                    WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
                    if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
                        // No resolution before or after counts as a plain UPDATE; none before but
                        // one now is an add; a resolution before is an update.
                        if((oldWOBean.getResolution() == null) && (newWOBean.getResolution() == null)) {
                            historyRow.set("OPERATION", "UPDATE");
                        } else if(oldWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "RESOLUTION ADD");
                        } else {
                            historyRow.set("OPERATION", "RESOLUTION UPDATE");
                        }
                        // A solution copied from a problem to an incident is recorded as done by
                        // the system user.
                        if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())){
                            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        }
                    } else {
                        Long oldStatusID = oldWOBean.getStatusID();
                        Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");
                        boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
                        boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
                        // A status change to a non-pending status names the operation CLOSE,
                        // CANCELLED, RESOLVED, or COMPLETED for any other status. A change to a
                        // pending status goes on to the cancel check and otherwise counts as
                        // UPDATE.
                        if(!oldStatusID.equals(newStatusID) && !HdServiceDeskUtil.getInstance().getIsPending(newStatusID)) {
                            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)){
                                historyRow.set("OPERATION", "CLOSE");
                            } else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                historyRow.set("OPERATION", "CANCELLED");
                            } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
                                historyRow.set("OPERATION", "RESOLVED");
                            } else {
                                historyRow.set("OPERATION", "COMPLETED");
                            }
                        } else if (cancelRequested != cancelRequestedOld) {
                            // The cancel-request flag turning on is REQUESTING_CANCEL; turning off
                            // while the status stays the same is REQUESTING_REVOKE_CANCEL.
                            if (cancelRequested) {
                                historyRow.set("OPERATION", "REQUESTING_CANCEL");
                            } else if (oldStatusID.equals(newStatusID)) {
                                historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
                            }
                        } else {
                            historyRow.set("OPERATION", "UPDATE");
                        }
                    }
                }
                // The description joins status-change comments and the update reason, e.g.
                // comments "Waiting" and reason "Vendor" give "Waiting Vendor". Equal texts are
                // not repeated, and a description that is only whitespace becomes null.
                String description = newWOBean.getUpdateReason();
                if (newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")) {
                    if(!newWOBean.getStatusChangeComments().equals(description)) {
                        if (description != null) {
                            description = newWOBean.getStatusChangeComments() + " " + description;
                        } else {
                            description = newWOBean.getStatusChangeComments();
                        }
                    }
                }
                if(description != null && "".equals(description.trim())) description=null;
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);
                Map<String, Object> extraDetails = new HashMap<>();
                // The old group and the SLA update comments are passed to getUpdatedData, which
                // fills historyDO with the edit's diff rows.
                extraDetails.put("group", oldWOBean.getGroupID());
                extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());
                WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);
                // An assignment by technician auto-assign adds its own diff row with value YES.
                if (woTransObj.getIsTechAssignedByTAA()) {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }
                // Every history and diff row gets the header's HISTORYID so the diffs stay tied to
                // this entry.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                // With no diff rows the header is removed, so an edit that changed no tracked
                // column leaves no header from this step.
                if (!historyDO.containsTable("WorkOrderHistoryDiff")) {
                    historyDO.deleteRow(historyRow);
                }
                // Asset and space history are computed from the old and new DataObjects only when
                // the input carried assets or spaces.
                if (newWOBean.getAssets() != null) {
                    Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
                    Long[] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
                    WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }
                if (newWOBean.getSpaces() != null) {
                    Long newSpaces[] = SpaceUtil.getAssociatedSpaceIds(newdo);
                    Long oldSpaces[] = SpaceUtil.getAssociatedSpaceIds(olddo);
                    WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces, newWOBean.getWorkOrderID(),apiRequest.userId, historyDO);
                }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
                if (woTransObj.getIsResourcesChanged()) {
                    WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
                }
                // Reply edits pass the operation time and whether FCR was turned off to
                // updateHistoryRowWrtReplyFlow.
                if (woTransObj.getIsFromReqReply()){
                    WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), (!newWOBean.getIsFCR() && oldWOBean.getIsFCR()), newWOBean.getWorkOrderID());
                }
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null){
                    // For replies the operation-specific history takes the edit's time, so both
                    // entries share one timestamp.
                    if (woTransObj.getIsFromReqReply() && operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
                        operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                    }
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            return returnTo;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while handling "+operation+" history modifications",e);
            // Errors are logged with the operation name and rethrown unchanged.
            throw e;
        }
    }

    /**
     * Without an id, returns the links available to the user at request level; with an id, loads
     * the request with the trash flag set and builds its links, passing whether the caller is a
     * technician.
     */
    @Override
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        if (eid == null) {
            return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
        }
        DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
        return LinksAPIUtil.getInstance().getRequestLinksDetails(eid,HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
    }
    /**
     * Replaces the stored description and resolution with their full text when that text lives in
     * an attachment; handleHTMLContent moves long descriptions there. Empty attachment content
     * leaves the stored text in place.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject woDo=super.getEntityDO(id);
        if(woDo.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr=woDo.getRows("WorkOrderToDescription");
            // Only the first WorkOrderToDescription row is read and updated.
            Row tmpRow=(Row) tmpItr.next();
            Long attachID=(Long) tmpRow.get("ATTACHMENTID");
            if(attachID!=null) {
                String content= AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if(content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    woDo.updateRow(tmpRow);
                }
            }
        }
        if (woDo.containsTable("RequestResolution")) {
            Row resRow = woDo.getRow("RequestResolution");
            Long resAttachId = (Long) resRow.get("ATTACHMENTID");
            if (resAttachId != null) {
                String resContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(resAttachId);
                if (resContent.length() > 0) {
                    resRow.set("RESOLUTION", resContent);
                    woDo.updateRow(resRow);
                }
            }
        }
        return woDo;
    }

    /**
     * Plain list calls are validated here; allowed-values and convenience calls skip it, and
     * handleOperation validates total-count and export calls itself.
     */
    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        if(input.getAllowedValuesInfo()==null && apiRequest.convenienceOperationName==null) {
            validateAndProcessGetListInfo(input,apiRequest);
        }
        return super.getList(input, apiRequest);
    }
    /**
     * Checks the list limits and records on the transient object every table the fields, sort and
     * search need, so that modifyListQuery can join them. The field names found for each use are
     * gathered in fieldSetObj and validated together at the end.
     */
    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        List<String> groupby = input.getGroupByFields();
        // At most 10 group_by fields: 11 fails with invalid.inputconditions.groupby.restriction.
        if (groupby != null && groupby.size() > 10) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
            throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[] { "10" }, 4001, new ArrayList());
        }
        // WorkOrder, WorkOrderStates and WorkOrder_Queue are always joined.
        WorkOrderHandler.this.addDefaultJoinsForNewQuery(woTransientObj);
        JSONObject fieldSetObj = new JSONObject();
        if (input.getRequiredFields() != null) {
            // The field limit comes from global config as a string and is parsed as an Integer; a
            // request with more fields than the limit fails with MAX_LENGTH_EXCEEDED.
            String max_count_fields_required = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_fields_required);
            int size = input.getRequiredFields().size();
            if (max_count < size) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"fields_required");
            }
            ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
            List<String> newList = new ArrayList<>();
            JSONArray fieldsRequiredArray = new JSONArray();
            for (int i = 0; i < reqFields.size(); i++) {
                String field = reqFields.get(i);
                // Dotted fields are cut to their first part, e.g. status.name becomes status; udf,
                // linked_to_request, onhold_scheduler and closure_info names keep their full path.
                if (!field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler") && !field.startsWith("closure_info") && field.indexOf(".") >= 0) {
                    newList.add(field.substring(0, field.indexOf(".")));
                    fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
                } else {
                    newList.add(field);
                    fieldsRequiredArray.put(field);
                }
            }
            // In MSP or SCP setups the contract flags need accountcontract, which is added when it
            // was not requested.
            if (ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
                newList.add("accountcontract");
                fieldsRequiredArray.put("accountcontract");
            }
            input.setFieldsRequired(newList);
            if(fieldsRequiredArray.length()>0) {
                fieldSetObj.put("fields_required", fieldsRequiredArray);
            }
        }
        if (input.getSortField() != null) {
            String sortFieldName = input.getSortField();
            JSONArray sortFieldArray = new JSONArray();
            sortFieldArray.put(sortFieldName);
            fieldSetObj.put("sort_field_name",sortFieldArray);
            // A udf sort field joins that dynamic field's table, e.g. udf_fields.udf_x joins the
            // table of udf_x; a dotted request field joins its field's table; a plain field adds
            // no join here.
            if (sortFieldName.startsWith("udf_fields")) {
                sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".") + 1, sortFieldName.length());
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                Field udfField = UDFValueHandler.getDynamicField(holder, sortFieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else {
                if (sortFieldName.contains(".")) {
                    sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
                    Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                    woTransientObj.addJoinTables(sort_field.getTableName());
                }
            }
        }
        if (input.getSearchInput() != null) {
            JSONArray searchFieldsArray = new JSONArray();
            List searchInputs = input.getSearchInput();
            String max_count_search_fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_search_fields);
            // The search-input count is capped by a second global config value.
            if(searchInputs.size() > max_count) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"search_fields");
            }
            for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
                // A udf search names its fields as keys of the ref search object; each key is
                // recorded as udf_fields.<key> and its table joined.
                if ("udf_fields".equals(searchInput.getFieldName()) &&
                        searchInput.getRefEntitySearch() != JSONObject.NULL) {
                    for (Object key : searchInput.getRefEntitySearch().keySet()) {
                        searchFieldsArray.put("udf_fields."+key.toString());
                        Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                        Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
                        woTransientObj.addJoinTables(udfField.getTableName());
                    }
                } else {
                    String fieldName=searchInput.getFieldName();
                    searchFieldsArray.put(fieldName);
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(0, fieldName.indexOf("."));
                    }
                    Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                    if (inputfield != null) {
                        woTransientObj.addJoinTables(inputfield.getTableName());
                    }
                }
                // Put inside the loop; each pass stores the same growing array under
                // search_fields.
                if(searchFieldsArray.length()>0) {
                    fieldSetObj.put("search_fields", searchFieldsArray);
                }
            }
        } else if(input.getSearchRule()!=null && apiRequest.inputData.getInputJSON()!=null){
            // Without search input, the raw search_criteria of list_info is walked, whether it is
            // one object or an array.
            JSONArray searchCriteriaFieldsArray=new JSONArray();
            JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if (searchObj instanceof JSONObject) {
                JSONObject searchCriteria = (JSONObject) searchObj;
                WorkOrderHandler.this.getFieldsFromSearchCriteria(searchCriteria,woTransientObj,searchCriteriaFieldsArray);
            } else if (searchObj instanceof JSONArray) {
                JSONArray searchCriteria = (JSONArray) searchObj;
                WorkOrderHandler.this.getFieldsFromSearchCriteria(searchCriteria,woTransientObj,searchCriteriaFieldsArray);
            }
            if(searchCriteriaFieldsArray.length()>0) {
                fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
            }
        }
        // All gathered names are validated together under fields_required, sort_field_name,
        // search_fields and search_criteria.
        WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
    }

    /**
     * Walks one criteria node and its children depth-first, recording each field name and the
     * table it needs. A node with no field, a null field or an empty field is skipped together
     * with its children.
     */
    public void getFieldsFromSearchCriteria(JSONObject searchCriteria,WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception {
        if(searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field")  && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty() ) {
            JSONArray children = searchCriteria.optJSONArray("children");
            if(children != null && children.length() > 0 ) {
                getFieldsFromSearchCriteria(children,woTransientObj,searchCriteriaFieldsArray);
            }
            String field = searchCriteria.optString("field");
            searchCriteriaFieldsArray.put(field);
            // A request udf field, not a user or technician udf and, under SCP, not an account or
            // product udf, switches UDF loading to service so service tables are searched, and
            // joins the field's table.
            if( field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields") && woTransientObj != null && !( ( ServiceDeskUtil.isSCPLicense() ) && ( field.contains("accountudf_fields") || field.contains("product.udf_fields") ) ) ) {
                woTransientObj.setLoadUdfFor("service");
                Field holder= EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                String fieldName = field.substring(field.indexOf(".")+1,field.length());
                Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            }
            else if(woTransientObj != null) {
                String fieldName = field;
                if(fieldName.contains(".")) {
                    fieldName = fieldName.substring(0,fieldName.indexOf("."));
                }
                Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                // For a group holder the part after the dot names the real field, so holder.x is
                // looked up as x.
                if(inputfield != null && inputfield.isGroupHolder()){
                    fieldName = field.substring(field.indexOf(".")+1);
                    inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                }
                // assets gets no join here; other known fields join their table.
                if (inputfield !=null && !inputfield.getName().equals("assets")) {
                    woTransientObj.addJoinTables(inputfield.getTableName());
                }
            }

        }
    }

    //Overloaded with JSONArray as param
    public void getFieldsFromSearchCriteria(JSONArray searchCriteria,WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception {
        // Applies the object version to each element; an element that is not an object gives null
        // and is skipped there.
        if (searchCriteria != null && searchCriteria.length()>0) {
            for(int i=0 ; i< searchCriteria.length(); i++) {
                JSONObject search = searchCriteria.optJSONObject(i);
                getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
            }
        }
    }

    /**
     * Turns each ColumnAliases row of a UDF table into a DynamicField keyed by its generated name.
     * Scheduled requests map to the S-prefixed copy of the table, so T.C becomes ST.C. A table
     * with no ColumnAliases rows gives an empty map.
     */
    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if(dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
                JSONObject fieldJson = new JSONObject();
                fieldJson.put("name", name);
                fieldJson.put("type", customType.getApiType());
                fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                fieldJson.put("display_type", fieldType);
                fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                String tableName = (String) row.get("TABLENAME");
                String relTable = tableName;
                String columnName = (String) row.get("COLUMNNAME");
                if (udfHolder.getEntity().getName().equals("request_maintenance")){
                    fieldJson.put("relational_mapping", "S" + relTable + "." + columnName);
                }else {
                    fieldJson.put("relational_mapping", relTable + "." + columnName);
                }
                DynamicField field = new DynamicField(udfHolder, fieldJson, id);
                dynamicFields.put(name, field);
            }
        }
        return dynamicFields;
    }

    /**
     * After the base builds the filter criteria, walks it only to register join tables and service
     * UDF loading on the transient object, discarding the collected names, then rewrites the date
     * fields. Any failure in these steps becomes sdp.customfilter.invalid.criteria.
     */
    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy,String module) throws SDPAPIException {
        Object filterCriteria = super.getCriteriaForFilter(filterBy,module);
        if(filterCriteria != null) {
            WorkOrderTransientObject woTransientObj = null;
            try {
                // A missing transient object only turns off the join registration inside the walk.
                woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (filterCriteria instanceof JSONObject) {
                    getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj, new JSONArray());
                } else if (filterCriteria instanceof JSONArray) {
                    getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj, new JSONArray());
                }
                filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SDPAPIException("sdp.customfilter.invalid.criteria" ,4001);
            }
        }
        return filterCriteria;
    }

    /**
     * Rebuilds a custom view's criteria tree for the list query, recursing into AND and OR nodes
     * and converting each leaf with getModifiedCriteria; names that need joins are gathered in
     * filterFields. A null input gives null.
     */
    public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria,SelectQuery customViewSQL, JSONArray filterFields) throws Exception {
        Criteria finalCriteria = null;
        if (customViewCriteria != null) {
            Criteria left_criteria = customViewCriteria.getLeftCriteria();
            Criteria right_criteria = customViewCriteria.getRightCriteria();
            if (left_criteria == null && right_criteria == null) {
                return getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL, filterFields);
            } else {
                String oper = customViewCriteria.getOperator();
                Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL, filterFields);
                Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL, filterFields);
                // Only the exact operator string " AND " is treated as AND; any other operator is
                // rebuilt as OR.
                if (oper.equals(" AND ")) {
                    finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
                } else {
                    finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
                }
            }
        }
        return finalCriteria;
    }

    /**
     * Maps one leaf criteria from the custom view's table aliases to the list query's tables.
     * Request tables are used directly; description, resolution and UDF tables are recorded for
     * joins; region becomes a site sub-query; user additional fields are refused; other lookups
     * become criteria on a field-prefixed alias. An unmatched lookup gives null.
     */
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ,JSONArray filterFields) throws Exception {
        Criteria crit = null;
        Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        // The real table behind the alias is taken from the custom view's own query.
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
        ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
        if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, tableName, columnName);
            filterFields.put(field.getName());
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(tableName)) {
            List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
            // A UDF column not defined on its table is rejected with
            // api.customview.invalid.column.
            if (!columnNames.contains(columnName)) {
                throw new SDPAPIException("api.customview.invalid.column", 4001);
            }
            filterFields.put(tableName);
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("RegionDefinition")) {
            // Region filters become a WorkOrder.SITEID criteria against the ids of sites joined to
            // regions whose name matches the value.
            SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            Join regionJoin = new Join("SiteDefinition" ,"RegionDefinition",new String[]{"REGIONID"} , new String[]{"REGIONID"} ,1 );
            siteSubQuery.addJoin(regionJoin);
            Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition","REGIONNAME"), value, comparator , false);
            siteSubQuery.setCriteria(regionCriteria);
            DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
            crit =  new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
        } else if (tableName.equals("UserAdditionalFields")) {
            // Filters on user additional fields are rejected here.
            throw new SDPAPIException("api.customview.invalid.column", 4001);
        } else {
            Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
            // User and organization tables sit one join further away, so the join above them is
            // used to find the request column.
            if( tableName.equals("AaaUser") || tableName.equals("SDOrganization")){
                customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,customViewJoin.getBaseTableAlias(),false);
            }
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
            if (field.getRefEntity() != null) {
                filterFields.put(field.getName());
                // Referenced tables are addressed by field name plus table name, e.g. field
                // requester and table AaaUser give requester_AaaUser.
                String referencedTableName = field.getName() + "_" + tableName;
                crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
            }
        }
        return crit;
    }

    /**
     * Adds joins for the names gathered in filterFields. UDF tables are joined on WORKORDERID when
     * absent; referenced entities get partial data columns when cached or not otherwise selected;
     * description and resolution tables are joined to WorkOrder. Select columns are then removed
     * again with removeSelectColumns.
     */
    private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired, JSONArray filterFields) throws Exception {
        if (filterFields != null && filterFields.length() > 0) {
            List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
            ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
            for (int i = 0; i < filterFields.length(); i++) {
                String fieldName = (String) filterFields.get(i);
                // Names equal to a UDF or service table are table names, recorded by
                // getModifiedCriteria.
                if (fieldName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || fieldName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(fieldName)) {
                    List<Table> tableList = listViewQuery.getTableList();
                    if (!tableList.contains(Table.getTable(fieldName))) {
                        String[] woIDColumn = {"WORKORDERID"};
                        Join udfJoin = new Join("WorkOrder", fieldName, woIDColumn, woIDColumn, 1);
                        listViewQuery.addJoin(udfJoin);
                    }
                } else {
                    Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
                    Entity refEntity = fieldObj.getRefEntity();
                    if (refEntity != null) {
                        // Reference columns are added when the referenced entity's data is cached,
                        // or when the field is neither a default list field nor among the
                        // requested fields.
                        if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
                            try {
                                addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
                            } catch (IllegalArgumentException ile) {
                                // columns of this referenced entity cannot be added; skip it
                            }
                        }
                    } else if (fieldObj.getTableName() != null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))) {
                        if(fieldObj.getTableName().equals("RequestResolution")) {
                            Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                        else if(fieldObj.getTableName().equals("WorkOrderToDescription")) {
                            Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                    }
                }
            }
            listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
        }
    }

    // it will return SelectQuery, adds select columns and Criteria from orig SQ
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        // Builds a new query from the recorded join tables, with sort joins, filter joins, no
        // select columns and paging unless exporting. On MSSQL it first runs an id-only query,
        // stores the ids and swaps the criteria for an id list; on other databases it keeps the
        // original criteria with full columns.
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(origQuery!=null){
            Criteria origCrit = origQuery.getCriteria();
            // One flag per recorded join table, all set to true, passed to QueryConstructor.get.
            boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
            Arrays.fill(isLeftJoins,true);
            SelectQuery sql = QueryConstructor.get(transObj.getJoinTables() ,isLeftJoins,null);
            handleSortField(input,sql);
            if(transObj.getFilterFields().length() > 0) {
                addJoinsToSelectQuery(sql , input.getRequiredFields() ,transObj.getFilterFields());
            }
            // Columns added while building the query are removed, so only the columns added below
            // remain.
            List<Column> cols = sql.getSelectColumns();
            Iterator iterator = cols.iterator();
            while(iterator.hasNext()){
                Column column = (Column) iterator.next();
                sql.removeSelectColumn(column);
            }
            // Export fetches every row, so no range is set.
            if(!transObj.getIsExport()) {
                Range range = getRange(input, true);
                sql.setRange(range);
            }

            // The MSP or SCP trash filter needs SDUser joined on the requester when it is not
            // already in the query.
            if(ServiceDeskUtil.isMSPOrSCP() && input != null && input.getFilterBy() != null && input.getFilterName() != null && input.getFilterName().equalsIgnoreCase("TRASH") && sql != null && !sql.getTableList().contains(new Table("SDUser"))) {
                sql.addJoin(new Join("WorkOrder" ,"SDUser" ,new String[]{"REQUESTERID"} , new String[]{"USERID"} ,1));
            }
            // MSSQL: the query with only WORKORDERID, the paging range and the original criteria
            // is run here; it is also kept as the list API's new query, which getTotalCount
            // counts.
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.setCriteria(origCrit);
                transObj.setListApiNewQuery(sql);
                ArrayList<Long> workorderIds;
                try {
                    String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
                    Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql ,pkColumn);
                    // A row keyed 0 is removed before the ids are kept.
                    resultObj.remove(0L);
                    workorderIds = new ArrayList<>(resultObj.keySet());
                } catch (QueryConstructionException qex) {
                    LOGGER.log(Level.SEVERE, qex.getMessage(),qex);
                    // Query-construction errors mentioning Improper value map to
                    // SDPAPIException(4001); others map to 4004.
                    if(qex.getMessage().contains("Improper value")){
                        throw new SDPAPIException(4001);
                    }
                    throw new SDPAPIException(4004);
                }
                transObj.setWoIdsSelectedInGetAll(workorderIds);
                // With ids found, full columns are selected for exactly those ids. The range set
                // above stays on the query and converToJSONArray clears it; with no ids,
                // converToJSONArray returns an empty list without fetching.
                if(workorderIds.size() > 0 ) {
                    sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    addSelectColumnsToSelectQuery(sql, input);
                    Field idField = EntityFields.getIdentifierField(entity);
                    Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
                    Criteria idsCrit = new Criteria(pkCol,workorderIds.toArray(), 8);
                    origCrit = sql.getCriteria();
                    sql.setCriteria(idsCrit);
                }
                // The original criteria is kept on the transient object so converToJSONArray can
                // put it back on the query after fetching.
                transObj.setListviewApiCriteria(origCrit);
            }
            else {
                addSelectColumnsToSelectQuery(sql, input);
                sql.setCriteria(origCrit);
            }
            return sql;
        }
        return origQuery;
    }

    /**
     * Adds request-specific metainfo attributes for a field: for dynamic fields the fafr_key,
     * service category, sortability, PII flag and constraints; for mapped standard fields the
     * fafr_key; and in rule contexts the depends_on chain or special criteria. Any error is
     * printed and the attributes gathered so far are returned.
     */
    protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject finfo = new JSONObject();
        String field_name = f.getName();
        try {
            if (f.isDynamicField()) {
                String tableName = f.getTableName();
                // Scheduled-request tables carry an S prefix, removed so keys match the ordinary
                // table, e.g. SWorkOrder_Fields becomes WorkOrder_Fields.
                if(f.getEntity().getName().equals("request_maintenance")) {
                    tableName = tableName.substring(1);
                }
                // Catalog fields use the bare column as their key; other tables use table_column.
                if(tableName.contains("ServiceCatalog_Fields")){
                    finfo.put("fafr_key", f.getColumnName());
                }
                else{
                    finfo.put("fafr_key", tableName + "_" + f.getColumnName());
                    // Tables named ServiceReq_ also report the name of their service.
                    if(tableName.startsWith("ServiceReq_")) {
                        Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
                        String categoryName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
                        finfo.put("service_category_name",categoryName);
                    }
                }
                // Multi-select UDFs are reported as not sortable; other dynamic fields as
                // sortable.
                if(field_name.startsWith("udf_multiselect_")){
                    finfo.put("sortable" , false);
                }
                else{
                    finfo.put("sortable" , true);
                }
                // A failure reading constraints is printed and only the constraints are left out.
                boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name,tableName);
                finfo.put("is_pii", is_pii);
                try{
                    JSONObject constraintObj = WorkOrderAPIUtil.getInstance().getUDFConstraints(field_name,tableName, f.getColumnName());
                    if (constraintObj != null && !constraintObj.toString().equals("{}")) {
                        finfo.put("constraints", constraintObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if(WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)){
                    finfo.put("fafr_key",WorkOrderAPIUtil.getFAFRKeys().get(field_name));
                }
            }
            if(apiRequest != null){
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if(inputJson != null){
                    String forStr = inputJson.optString("for");
                    if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_pre_rule.field_update".equals(forStr)){
                        if("subcategory".equals(f.getName())){
                            finfo.put("depends_on", "category");
                        } else if("item".equals(f.getName())){
                            finfo.put("depends_on", "subcategory");
                        }
                    } else if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "request_custom_trigger.criteria".equals(forStr)){
                        // Criteria contexts let WorkOrderAPIUtil add its special condition
                        // attributes to the field.
                        WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finfo;
    }

    /**
     * Decides which sub-fields of a reference field appear in metainfo for a given for context; a
     * context or field not matched here falls back to the base rule. The listed user attributes
     * are the sub-fields shown for user-type fields in rule criteria and lifecycle.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        ArrayList<String> userSubFieldsList = new ArrayList<>();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        // is_vipuser is not offered under an SCP license, and is_technician is not offered for the
        // technician field.
        if(!ServiceDeskUtil.isSCPLicense()) {
            userSubFieldsList.add("is_vipuser");
        }
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        if(!"technician".equals(f.getName())) {
            userSubFieldsList.add("is_technician");
        }
        if(inputData!= null && inputData.getInputJSON()!= null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            // Filters and advanced search show status's in_progress and name sub-fields; anything
            // else goes to the base rule.
            if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)){
                if("status".equals(f.getName()) && ("in_progress".equals(childfield.getName()) || "name".equals(childfield.getName()))) {
                    return true;
                }
            }
            else if("incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam) || "request_custom_trigger.criteria".equals(forParam) || "request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam)){
                if(("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName())|| "created_by".equals(f.getName())) && userSubFieldsList.contains(childfield.getName())){
                    // cost_per_hour is hidden for timer, pre-rule and post-rule criteria but shown
                    // for business rule and custom trigger criteria.
                    if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && ("request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam))) {
                        return false;
                    }
                    return true;
                }
                else if(("status".equals(f.getName()) && ("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())))){
                    return true;
                }
                // In rule criteria, any reference field shows its name sub-field.
                if(f.getRefEntity() != null && "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }
            else if("lifecycle".equals(forParam))  {
                // Lifecycle shows the group's name and the listed attributes of user or technician
                // references.
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
                else if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName())) {
                    return true;
                }
            }
            else if("request_pre_rule.field_update".equals(forParam))  {
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Works out the fields the template allows, for requestproperties or for a templates array,
     * and stores them on the transient object before the base metainfo runs, because
     * includeFieldInMetainfo reads them there. Then marks maintenance unsortable, reconstructs the
     * meta object and, with no for value or requestproperties, adds catalog resources and extra
     * display names.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        HashSet allowedFieldSet= null;
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String forStr = "";
        Long templateID = null;
        WorkOrderTransientObject transObj= WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if(inputJson != null){
            forStr = inputJson.optString("for");
            // For requestproperties without a template, a null template id is passed to
            // getAllowedFieldsForRequestTemplate.
            if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                allowedFieldSet = new HashSet();
                if(inputJson.has("template")){
                    templateID = inputJson.getJSONObject("template").getLong("id");
                }
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
                allowedFieldSet.addAll(templateFields);
            }
            else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr))){
                transObj.setLoadUdfFor("service");
            }
            else {
                // With a templates array the allowed set is the union of each template's fields.
                JSONArray templates = inputJson.optJSONArray("templates");
                if(templates != null && templates.length() > 0){
                    allowedFieldSet = new HashSet();
                    for(int i=0; i < templates.length(); i++){
                        Long templateId = templates.getJSONObject(i).getLong("id");
                        HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
                        allowedFieldSet.addAll(templateFields);
                    }
                }
            }
        }
        // A null set means the template gives no restriction in includeFieldInMetainfo.
        transObj.setTemplateFields(allowedFieldSet);
        JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        if(meta_info.getJSONObject("fields").has("maintenance")) {
            meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable",false);
        }
        JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr, allowedFieldSet);
        // forStr starts empty and optString gives an empty string for a missing key, so input
        // without a for value takes this branch.
        if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
            JSONObject arr = metaObj.getJSONObject("fields");
            Long entityID = inputData.getEntityId();
            if (inputJson != null && inputJson.has("template")) {
                templateID = inputJson.getJSONObject("template").getLong("id");
            } else if (entityID != null) {
                // Without a template in the input, the existing request's template is used when an
                // entity id is present.
                templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
            }
            if(templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)){
                JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
                JSONObject templateFieldsJson = new JSONObject();
                WOTemplateUtil.getInstance().addResourceInfo(catalogResources, templateFieldsJson);
                arr.put("resources", templateFieldsJson);
            }
            // requestproperties also gets requester, attachments and resolution entries carrying
            // only a display name from the user's resource bundle.
            if(forStr.equalsIgnoreCase("requestproperties")){
                JSONObject requesterObj = new JSONObject();
                requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
                arr.put("requester", requesterObj);

                JSONObject attachmentsObj = new JSONObject();
                attachmentsObj.put("display_name",  bnd.getString("sdp.common.attachments"));
                arr.put("attachments", attachmentsObj);
                JSONObject resolutionObj = new JSONObject();
                resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
                arr.put("resolution", resolutionObj);
            }
            metaObj.put("fields",arr);
        }
        return metaObj;
    }

    /**
     * RECIPIENT_EMAIL compared with TO_CC_BCC is treated as one field, which getFieldForColumn
     * resolves to email_to or email_cc.
     */
    @Override
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        if(leftCol != null && rightCol != null && leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")){
            return true;
        }
        return super.isMergedField(leftCol, rightCol);
    }

    /**
     * Maps a criteria column to a request field: the recipient email by its to or cc value,
     * ServiceReq_ table aliases by reading the UDF definition, and everything else by the base
     * lookup.
     */
    @Override
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        if(leftcol == null){
            return null;
        }
        if (leftcol.getColumnName().equals("RECIPIENT_EMAIL")) {

            // to becomes email_to and cc email_cc; any other value is lowercased and used as the
            // field name, e.g. BCC is looked up as bcc.
            if(rightVal.toString().equalsIgnoreCase("to")) {
                rightVal = "email_to";
            }
            else if(rightVal.toString().equalsIgnoreCase("cc")) {
                rightVal = "email_cc";
            }
            return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
        }
        // Service tables are found by their ServiceReq_ alias prefix.
        if(leftcol.getTableAlias().startsWith("ServiceReq_"))
        {
            try {
                String udfTableName = leftcol.getTableAlias();
                DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
                // When the table has no alias rows and the helpdesk is not the default one, the
                // table name with an underscore and the helpdesk id appended is tried.
                if(!dob.containsTable("ColumnAliases")){
                    Long hepDeskId = MDHThreadLocal.getHelpdesk();
                    if(hepDeskId != null ? !MDHSettings.getInstance().isDefaultHelpdesk(hepDeskId) : false) {
                        dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName + "_"+hepDeskId);
                    }
                }
                if(dob.containsTable("ColumnAliases")) {
                    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), leftcol.getColumnName(), 0);
                    Row row = dob.getRow("ColumnAliases", cri);
                    if (row != null) {
                        Long id = (Long) row.get("COLUMNALIASESID");
                        String fieldType = (String) row.get("FIELD_TYPE");
                        CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                        String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
                        JSONObject fieldJson = new JSONObject();
                        fieldJson.put("name", name);
                        fieldJson.put("type", customType.getApiType());
                        fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                        fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                        String tableName = (String) row.get("TABLENAME");
                        String relTable = tableName;
                        String columnName = (String) row.get("COLUMNNAME");
                        fieldJson.put("relational_mapping", relTable + "." + columnName);
                        // The dynamic field is built under the udf_fields holder; without such a
                        // holder, or on error, the base lookup is used.
                        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
                        Field udfHolder = null;
                        for (int i = 0; i < udfHolders.size(); i++) {
                            udfHolder = udfHolders.get(i);
                            if (udfHolder.getName().equals("udf_fields")) {
                                return new DynamicField(udfHolder, fieldJson, id);
                            }
                        }
                    }
                }
            }
           catch(Exception e) {
                e.printStackTrace();
            }
        }
        return super.getFieldForColumn(leftcol, rightVal);
    }

    /**
     * Filters metainfo fields by license, for context and template. Each context check can only
     * exclude a field; a field that passes every check goes on to the base rule, which also
     * decides when an error is printed.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try{
            ArrayList invalidFieldsBasedOnLicense= WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
            if(invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())){
                return false;
            }
            // These for values are business rule, trigger, timer, pre-rule and post-rule contexts,
            // which share one allowed-field check.
            ArrayList<String> ruleCriteriaForParams = new ArrayList<>();
            ruleCriteriaForParams.add("incident_request_business_rule.criteria");
            ruleCriteriaForParams.add("incident_request_business_rule.field_update");
            ruleCriteriaForParams.add("service_request_business_rule.criteria");
            ruleCriteriaForParams.add("service_request_business_rule.field_update");
            ruleCriteriaForParams.add("request_custom_trigger.criteria");
            ruleCriteriaForParams.add("request_timer.criteria");
            ruleCriteriaForParams.add("request_pre_rule.criteria");
            ruleCriteriaForParams.add("request_pre_rule.field_update");
            ruleCriteriaForParams.add("request_post_rule.criteria");
            Boolean forLifeCycle = false;
            Boolean forRequestProperties = false;
            Boolean forListViewFilter = false;
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;
            Boolean forTimerInitDelay = false;
            JSONObject inputJson = inputData.getInputJSON();
            String forStr="";
            if(inputJson != null){
                forStr = inputJson.optString("for");
                if("lifecycle".equals(forStr)){
                    forLifeCycle =true;
                }
                else if("requestproperties".equals(forStr)){
                    forRequestProperties =true;
                }
                else if("list_view_filter".equals(forStr)){
                    forListViewFilter =true;
                }
                else if(ruleCriteriaForParams.contains(forStr)){
                    forWFRule=true;
                }
                else if("request_timer.initial_delay_configuration".equals(forStr)){
                    forTimerInitDelay=true;
                }
                // advanced_search_filter is checked on its own, after the other contexts.
                if("advanced_search_filter".equals(forStr)){
                    forAdvancedSearch =true;
                }
            }
            // Outside lifecycle, rule, filter, search and timer contexts, non-holder fields not in
            // the template's allowed set are hidden; with no set nothing is hidden here.
            if(!forLifeCycle && !forWFRule && !forListViewFilter && !forAdvancedSearch && !forTimerInitDelay) {
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                if(!field.isUDFFieldHolder() && (templateFields != null && !templateFields.contains(field.getName()))) {
                    return false;
                }
            }
            if(forLifeCycle) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
                // current_user is always offered in lifecycle.
                if(field.getName().equals("current_user")){
                    return true;
                }
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
                // Lifecycle also hides dynamic fields and the template's default fields that the
                // template does not include.
                if(!field.isUDFFieldHolder() && ((templateFields != null)&&(field.isDynamicField() || (defaultFieldsInTemplate!=null && defaultFieldsInTemplate.containsKey(field.getName())))) && !templateFields.contains(field.getName())) {
                    return false;
                }
            }
            if(forWFRule){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(inputJson.getString("for"));
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
                // current_user is included at once for rule contexts other than pre-rule and
                // post-rule criteria; for those it goes on to the base rule.
                if(field.getName().equals("current_user") && (!forStr.equals("request_pre_rule.criteria") && !forStr.equals("request_post_rule.criteria"))){
                    return true;
                }
            }
            // requestproperties keeps only its allowed fields, with every dynamic field allowed
            // when udf_fields is listed.
            if(forRequestProperties){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
                if(!(allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields")))){
                    return false;
                }
            }
            if(forTimerInitDelay){
                if("udf_fields".equals(field.getName())){
                    return true;
                }
                ArrayList initialDelayDateFields = new ArrayList() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                }};
                // The timer's initial delay offers only date fields: dynamic DATE or DATETIME
                // fields and the listed standard time fields.
                if( (field.isDynamicField() && (field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME)) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName())) ){
                    return false;
                }
                // Service UDFs, whose tables start with Service, are hidden for the timer when the
                // ServiceCatalog module is off.
                if(field.isDynamicField() && field.getTableName() != null && field.getTableName().startsWith("Service") && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                    return false;
                }
            }
            // Filters and advanced search exclude multi-select UDFs and allow other UDFs without
            // checking the allowed list.
            if(forListViewFilter){
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
                if(!field.getName().startsWith("udf_")){
                    if(!allowedFields.contains(field.getName())) {
                        return false;
                    }
                }
            }
            if(forAdvancedSearch){
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
                if(!field.getName().startsWith("udf_")){
                    if(!allowedFields.contains(field.getName())) {
                        return false;
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    /**
     * After the base sort, adds the request id as a sort column unless group_by is used or the id
     * is already sorted on, which gives rows with equal sort values a fixed order across pages.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);

        List<String> groupby = input.getGroupByFields();
        if(groupby == null){
            Column col = getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            // The id sort's flag is true when the caller gave a sort field and false otherwise.
            SortColumn sortCol = new SortColumn(col, (input.getSortField() != null ? true : false));
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false;
            if(input.getSortField() != null && sortColList != null){
                for (int i=0; i<sortColList.size(); i++){
                    SortColumn sc = sortColList.get(i);
                    if(sc.getColumn().equals(col)){
                        isWorkOrderSortPresent = true;
                    }
                }
            }

            if(!isWorkOrderSortPresent){
                query.addSortColumn(sortCol);
            }
        }
    }

    /**
     * Lifecycle rules become criteria against all the entity's tables or its list-view
     * personality; other rules against the default list query without select columns.
     */
    public Criteria getRuleAsCriteria(Rule rule,String requiredFor) throws Exception{
        SelectQuery sq = null;
        if("life_cycle".equals(requiredFor)){
            sq=this.getSelectQueryWithAllTables();
        }
        else {
            sq=this.getSelectQueryWithoutSelectColumns();
        }
        return getCriteria(rule,sq);
    }

    /**
     * A null query gives null instead of criteria.
     */
    public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception {
        if(sq != null) {
            return getCriteria(rule, sq);
        }

        return null;
    }

    /**
     * With a list-view personality its query is used; otherwise a query over all the entity's
     * tables, both without select columns.
     */
    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        String personalityName = entity.getListviewPersonalityName();
        if(personalityName != null){
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity,personalityName);
        }

        List listViewTables = entity.getAllTables();
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    /**
     * On MSSQL, plain lists fetch only the ids chosen in modifyListQuery: with none it returns an
     * empty list, otherwise it clears the range and puts the original criteria back afterwards.
     * Other databases and allowed-values or convenience calls go straight to the base.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query , ListInfo listInfo) throws Exception {
        JSONArray list = new JSONArray();
        if( ((listInfo.getAllowedValuesInfo() == null) && apiRequest.convenienceOperationName == null ) ){
            if(ConnectionUtil.getActiveDBServer().equals("mssql")){
                WorkOrderTransientObject transObj =WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                if(transObj.getWoIdsSelectedInGetAll().isEmpty()) {//No work orders were selected, so there is nothing to fetch.
                    return list;
                }
                // Paging was already applied by the id query, so keeping the range would page
                // again inside the page: page 2 with 10 rows would skip the 10 ids already chosen.
                query.setRange(null);
                list = super.converToJSONArray(apiRequest, query, listInfo);
                // The original criteria saved by modifyListQuery replaces the id list on the query
                // after the fetch.
                query.setCriteria(transObj.getListviewApiCriteria());
            }
            else{
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }
        else{
            list = super.converToJSONArray(apiRequest, query, listInfo);
        }
        return list;
    }
    /**
     * Returns the total count for Work Order, using the list API's prepared query when one is present.
     */
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // When modifyListQuery stored its id query, which happens only on MSSQL, that query is
            // counted, since the list query itself filters by one page's ids.
            if(transObj != null && transObj.getListApiNewQuery() != null){
                return super.getTotalCount(transObj.getListApiNewQuery());
            }
            return super.getTotalCount(sq);
        }
        catch (SDPAPIException e) {
            // SDPAPIException passes through with its own code; any other error is printed and
            // becomes code 4004.
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Name of the trash filter; modifyListQuery compares the filter name with TRASH
     * case-insensitively.
     */
    public String getTrashFilterName() {
        return "TRASH";
    }

    /**
     * Excluding trash keeps rows with ISPARENT true; otherwise the trash filter, ISPARENT false,
     * is returned.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){
        if(excludeTrashCriteria){
            return new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
        }
        else{
            return getCriteriaForTrashFilter();
        }
    }

	// Adjusts which values a referring field may take, depending on the field,
	// the "for" context, the caller's roles and the global configuration.

	// Narrows the allowed values of a referring field based on the request's context, user roles and configuration.
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		// Works in three steps: a for context may check roles and return a context-specific
		// criteria early; then the referring field's name picks user, status, asset or system-user
		// rules; last, site, sla, group and technician add their restrictions. Several branches
		// return at once and skip the later steps.
		Criteria returnCrit=baseCrit;
		String refname=referringField.getName();
		InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for"))
		{
			final String forParam = inputData.getInputJSON().optString("for");
			if (forParam != null && !"".equals(forParam))
			{
				ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
				// A supported for value needs one of its type-specific roles, else
				// SDPAPIException(4001) naming for.
				if (allowedForAttributes != null && allowedForAttributes.contains(forParam))
				{
					ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
					if (typeSpecificRoles != null && typeSpecificRoles.size() > 0)
					{
						Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
						if (!isRoleAuthorizedForType)
						{
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
							throw new SDPAPIException(4001, "for");
						}
						// Global-site business rules have their own criteria and skip everything
						// else.
						if ("incident_request_business_rule_global_site".equals(forParam) || "service_request_business_rule_global_site".equals(forParam))
						{
							return WorkOrderAPIUtil.getInstance().getCriteriaForBRGlobalSite(returnCrit, apiRequest);
						}
						ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
						// Fields listed for separate handling end here: on_behalf_of is limited to
						// requesters, department to a site, template to the rule templates, and
						// any other is returned unchanged.
						if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname))
						{
							if ("on_behalf_of".equals(refname))
							{
								returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
							}
							else if ("department".equals(refname))
							{
								if (apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null)
								{
									JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
									if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_criteria") && listInfo.opt("search_criteria") != null)
									{
										JSONArray searchCriteria = new JSONArray();
										// search_criteria may be one object or an array; both are
										// handled as an array.
										if (listInfo.get("search_criteria") instanceof JSONArray)
										{
											searchCriteria = listInfo.optJSONArray("search_criteria");
										}
										else if (listInfo.get("search_criteria") instanceof JSONObject)
										{
											searchCriteria.put(listInfo.optJSONObject("search_criteria"));
										}
										if (searchCriteria != null && searchCriteria.length() > 0)
										{
											for (int i = 0; i < searchCriteria.length(); i++)
											{
												JSONObject searchCriteriaObj = searchCriteria.optJSONObject(i);
												// The first site or site.id condition limits
												// departments to that site and the sites from
												// getAllReferSiteToParentSiteDC, and is removed from
												// the search before the rule is rebuilt, so the
												// department search does not filter on site itself.
												if ((!JSONObject.NULL.equals(searchCriteriaObj)) && searchCriteriaObj.has("field") && ("site".equals(searchCriteriaObj.optString("field")) || ("site.id".equals(searchCriteriaObj.optString("field")))))
												{
													Long siteIdFromInp = (searchCriteriaObj.opt("value") != null && (!JSONObject.NULL.equals(searchCriteriaObj.opt("value")))) ? Long.parseLong(searchCriteriaObj.optString("value")) : null;
													DerivedColumn referSiteCol = ServiceDeskUtil.getInstance().getAllReferSiteToParentSiteDC(siteIdFromInp, 5);
													Criteria referSiteCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), referSiteCol, 8);
													referSiteCrit = referSiteCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIdFromInp, 0));
													if (returnCrit != null)
													{
														returnCrit = returnCrit.and(referSiteCrit);
													}
													else
													{
														returnCrit = referSiteCrit;
													}
													searchCriteria.remove(i);
													Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt,null));
													apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
													return returnCrit;
												}
											}
											// Without a site condition the criteria is returned
											// with the search left as it was.
											return returnCrit;
										}
									}
								}
							}
							else if ("template".equals(refname))
							{
								return WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
							}
							return returnCrit;
						}
					}
				}
				else if ("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !apiRequest.requestPolicy.fromClient)
				{
					// Custom filter migration by the system user, not from a client: template gets
					// a TEMPLATENAME criteria on Default Service Item with comparator 1; every
					// other field returns a null criteria.
					if ("template".equals(refname))
					{
						Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
						return cri;
					}
					else
					{
						return (Criteria) null;
					}
				}
				else if ("operational_hours".equals(forParam) && (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")))
				{
					// Operational hours for site admins or admins use the site criteria of
					// getCriteriaForOperHrsSite.
					return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
				}
			}
		}
		// User-type fields: on_behalf_of gets the requester criteria ANDed with
		// getCriteriaforOBOConfig; requester gets requesters or the caller unless config or the
		// transient object allow technicians; editor depends on whether the caller is a
		// technician.
		if (("requester".equals(refname)) || ("on_behalf_of".equals(refname)) || ("editor".equals(refname)))
		{
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly(); // Will hold the criteria which filters only the requester role users
			Criteria moduleCriteriaForUser = null;
			if (refname.equals("on_behalf_of"))
			{
				moduleCriteriaForUser = onlyRequesterCriteria.and(this.getCriteriaforOBOConfig(apiRequest.userId));
			}
			else if (refname.equals("requester"))
			{
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = false;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if (woTransObj != null)
				{
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					if (woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester())
					{
						return (Criteria) null;
					} //If the api call is internal and the system user is requester then technicians can also be selected as requesters.
				}
				// Technicians are allowed as requesters when RequesterSearch is unset or All, or
				// the transient object permits it; then the base criteria is returned unchanged.
				boolean showTechniciansAsRequester = ((requesterSearchConfig == null) || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);
				if (showTechniciansAsRequester)
				{
					return returnCrit;
				}
				// Otherwise requester-role users or the logged-in user himself are allowed.
				moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
			}
			else if ("editor".equals(refname))
			{
				// Non-technician callers get editors from the ShowRequesters config, further
				// limited to requester-role users unless the editor feature is All. Technicians
				// and the system user are limited to requesters only when RequesterSearch is
				// RequesterOnly.
				if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
				{
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if (editorConfigForRequesters.equalsIgnoreCase("All"))
					{
						moduleCriteriaForUser = editorCrit;
					}
					else
					{
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
				else
				{
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if ("RequesterOnly".equals(searchReqConfig))
					{
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}
		else
		{
			if ("change_to_status".equals(refname))
			{
				// change_to_status offers only pending statuses that do not stop the clock.
				Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
				scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
				returnCrit = (returnCrit == null) ? scheduleCrit : returnCrit.and(scheduleCrit);
			}
			else if (!"submitted_by".equals(refname) && !"created_by".equals(refname))
			{
				if (refname.equalsIgnoreCase("status"))
				{
					Long currValInDB = null;
					if (currentValueInDB != null && currentValueInDB.size() > 0)
					{
						currValInDB = currentValueInDB.get(0);
					}
					// status passes the first current value from the database, if any, to
					// getCriteriaForStatusField.
					returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
				}
				else if (!"submitted_by".equals(refname) && !"created_by".equals(refname))
				{
					if (refname.equalsIgnoreCase("assets"))
					{
						Criteria userCriteria = null;
						// For a requester other than the system user with SHOWWSOFREQINSS on,
						// assets are limited to those owned by the on-behalf-of user, or to the
						// caller when no such user is found.
						if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())))
						{
							boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
							if (defaultConfigVal)
							{
								Long oboId = null;
								// Outside ADD and UPDATE, the on-behalf-of user is read from the
								// list input by validateInputForAssetAllowedValues.
								if (!apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.operation.equals(EntityOperation.UPDATE))
								{
									if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
									{
										oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
									}
								}
								else
								{
									// On ADD or UPDATE the on-behalf-of user is read from the
									// input by id, then email, then name; an UPDATE without it
									// falls back to the old bean's user.
									JSONObject input = apiRequest.inputData.getInputJSON();
									JSONObject reqInput = input.optJSONObject("request");
									if (reqInput.has("on_behalf_of"))
									{
										JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
										if (oboJSON != null)
										{
											if (oboJSON.has("id"))
											{
												oboId = oboJSON.optLong("id");
											}
											else if (oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals(""))
											{
												oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
											}
											else if (oboJSON.has("name"))
											{
												String name = oboJSON.optString("name");
												if (name != null)
												{
													oboId = ServiceDeskUtil.getInstance().getUserID(name);
												}
											}
										}
									}
									else if (apiRequest.operation.equals(EntityOperation.UPDATE))
									{
										WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
										if (oldBean != null)
										{
											oboId = oldBean.getOBOUserId();
										}
									}
								}
								if (oboId != null)
								{
									userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
								}
								else
								{
									userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
								}
							}
						}
						// The owner criteria is ANDed onto the base criteria, or used alone when
						// there is none.
						if (returnCrit != null)
						{
							returnCrit = (userCriteria == null) ? returnCrit : returnCrit.and(userCriteria);
						}
						else if (userCriteria != null)
						{
							returnCrit = userCriteria;
						}
					}
				}
				else if (!EntityOperation.GET.equals(apiRequest.operation))
				{
					Long userId = null;
					if (referEntJSON.has("id"))
					{
						if (referEntJSON.get("id") instanceof Long)
						{
							userId = (Long) referEntJSON.get("id");
						}
						else
						{
							userId = new Long(referEntJSON.get("id").toString());
						}
					}
					else if (referEntJSON.has("name"))
					{
						String name = referEntJSON.optString("name");
						if (name != null)
						{
							userId = ServiceDeskUtil.getInstance().getUserID(name);
						}
					}
					if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
					{
						returnCrit = (Criteria) null;
					}
				}
			}
			else if (!EntityOperation.GET.equals(apiRequest.operation))
			{
				// For submitted_by and created_by outside GET, a referenced system user, found by
				// id or by name, returns null at once.
				Long userId = null;
				if (referEntJSON.has("id"))
				{
					if (referEntJSON.get("id") instanceof Long)
					{
						userId = (Long) referEntJSON.get("id");
					}
					else
					{
						userId = new Long(referEntJSON.get("id").toString());
					}
				}
				else if (referEntJSON.has("name"))
				{
					String name = referEntJSON.optString("name");
					if (name != null)
					{
						userId = ServiceDeskUtil.getInstance().getUserID(name);
					}
				}
				if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
				{
					return (Criteria) null;
				}
			}
		}
		// group allowed values adjust the site part of the list input through
		// modifySiteCriteriaForGroupAllowedValues; returnCrit is not changed here.
		if ("group".equals(referringField.getName()) && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
		{
			WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
		}
		if (("site".equals(referringField.getName())))
		{
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			// Technicians with restricted request access see only their mapped sites, plus the
			// template's site when adding or when the template changed. Other callers, except
			// mail, PM task and system-user calls, see their own site and, on add or update, the
			// input template's site; for assetpopup only when SHOWWSOFREQINSS is on.
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
			{
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
				{
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);
					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					Boolean isTemplateChanged = ((Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") != null) ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					// && binds tighter than ||, so this means ADD, or UPDATE with a template
					// change.
					if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))
					{
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					}
					if (returnCrit != null)
					{
						returnCrit = returnCrit.and(siteCrit);
					}
					else
					{
						returnCrit = siteCrit;
					}
				}
			}
			else if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI())
			{
				// for is read again here because this step can be reached without the context
				// branch above.
				String forParam = "";
				if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for"))
				{
					forParam = inputData.getInputJSON().optString("for");
				}
				boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if (!"assetpopup".equals(forParam) || defaultConfigVal)
				{
					ArrayList<Long> allowedSiteIDS = new ArrayList<>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request"))
					{
						WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
						if (woBean.getTemplateID() != null)
						{
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
						}
					}
					// Site ids are compared with ORG_ID using comparator 8 with the id array.
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					if (returnCrit != null)
					{
						returnCrit = returnCrit.and(siteCrit);
					}
					else
					{
						returnCrit = siteCrit;
					}
				}
			}
		}
		else if (("sla".equals(referringField.getName())))
		{
			Criteria slaCriteria = null;
			// Restricted technicians get every service SLA plus incident SLAs of their sites, and
			// SLAs with no site when they hold ViewRequestsNotInAnySite. Unrestricted technicians
			// and non-technicians keep the criteria as it is.
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
			{
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId))
				{
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(true), 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);
					Criteria incidentSLACriteria = null;
					if (techSites.size() > 0)
					{
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), techSites.toArray(), 8);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", apiRequest.userId))
					{
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
						incidentSLACriteria = (incidentSLACriteria != null) ? incidentSLACriteria.or(noSiteCriteria) : noSiteCriteria;
					}
					if (incidentSLACriteria != null)
					{
						incidentSLACriteria = incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(false), 0));
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				returnCrit = (slaCriteria != null) ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		// For restricted technicians the template's technician, when active, is ORed in on add or
		// template change, so the template's default technician stays selectable.
		if ("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
		{
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = ((Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") != null) ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))
			{
				Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
				techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
				returnCrit = returnCrit.or(techCrit);
			}
		}
		return returnCrit;
	}

    // Work-order-specific rules for the v3 API: authorization keys, allowed values
    // limited to the template, legacy criteria mapping, child history and request links.

    protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
        // Adds only the user's own site and returns the list passed in;
        // modifyCriteriaForReferEntityAllowedValues uses it for non-technician site allowed
        // values.
        allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
        return allowedSiteIDS;
    }

    /**
     * ANDs a USERID criteria on the caller, built with comparator 1, with the criteria for the
     * SHOW_OBOUSERS config value.
     */
    private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
        Criteria oboCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserID, 1);
        String oboCondition = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        return oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition, loggedInUserID));
    }

    /**
     * Limits allowed-value generation to fields on the template's add form for the caller's user
     * type, plus UDF holders. The template comes from the stored request, else from a template
     * search input; with no template, or on any error, the list is empty.
     */
    @Override
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID){
        List<Field> allowedFields=new ArrayList<>();
        try {
            Long templateId = null;
            Long requestId= APIContext.getAPIRequest().entityId;
            if (requestId != null) {
                templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
            }
            if(templateId == null) {
                InputData input=APIContext.getAPIRequest().inputData;
                if(input != null && input.listInfoObj != null) {
                    ListInfo listInfoObj = input.listInfoObj;
                    if(listInfoObj.getSearchInput() != null){
                        listInfoObj.getSearchInput();
                        Iterator iterator = listInfoObj.getSearchInput().iterator();
                        while(iterator.hasNext()){
                            ListInfo.SearchInput searchInput = (ListInfo.SearchInput) iterator.next();
                            if("template".equals(searchInput.getFieldName())){
                                templateId=new Long(searchInput.getFieldValue());
                                break;
                            }
                        }
                    }
                }
            }
            if(templateId==null) return allowedFields;
            List<Field> fields;
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
            // Only the field names, the keys of the template's add-form JSON, are kept.
            HashSet<String> templateFields=new HashSet(WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"add",userType).keySet());
            fields= super.getFieldListToGenerateAllowedValues(entityJSON ,entityID);
            if(fields!=null) {
                for (Field field : fields){
                    if(templateFields.contains(field.getName()) || field.isUDFFieldHolder()){
                        allowedFields.add(field);
                    }
                }
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }
        return allowedFields;
    }

    /**
     * Classifies the call for isAuthorized. Allowed values and allowed values for fields are found
     * by convenience name; any named AuthInfo operation is convenience_operation, except question
     * allowed values, which counts as ALLOWED_VALUES with its own key; attachments and
     * resolution_attachments are sub_entity keyed by name; anything else is crud with an empty
     * key.
     */
    public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info)
            throws Exception {
        String operationType = "crud", operationKey = "";
        if ((apiRequest.convenienceOperationName != null) && (PreDefaultEntityHandler.DefaultOperations
                .getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES)) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
        } else if ((apiRequest.convenienceOperationName != null) && (PreDefaultEntityHandler.DefaultOperations
                .getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS)) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
        } else if (info.operationName != null) {
            operationType = "convenience_operation";
            if (apiRequest.convenienceOperationName != null) {
                WOConvenienceOperations woConvenienceOp = WOConvenienceOperations
                        .getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam,
                                apiRequest.operation);
                if ((woConvenienceOp != null) && (woConvenienceOp == WOConvenienceOperations.QUESTION_ALLOWED_VALUES)) {
                    operationKey = WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name();
                    operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
                }
            }
        } else if (info.referringField != null) {
            String subEntityName = info.referringField.getName();
            if ("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName)) {
                operationType = "sub_entity";
                operationKey = subEntityName;
            }
        }
        return Pair.of(operationType, operationKey);
    }

    /**
     * Base tables every new list query joins; modifyListQuery builds its query from this list.
     */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
        woTransObj.addJoinTables("WorkOrder");
        woTransObj.addJoinTables("WorkOrderStates");
        woTransObj.addJoinTables("WorkOrder_Queue");
    }

    /**
     * Uploads and attachment deletes are logged on the request through addHistoryForChild with the
     * navigation field's name. The base child history runs only for tasks, worklogs and, in MSP or
     * SCP setups, worklog cost items.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        URIParseResult uriParseResult = APIContext.getURIContext();
        if (uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation)))) {
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId, childEntity, childDO, operation, APIContext.getAPIRequest().navigationInfo.getRefField().getName());
        }
        String childEntityName = childEntity.getName();
        if (childEntityName.equals("request_task") || childEntityName.equals("worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntityName.equals("worklog_additional_cost_items"))) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    /**
     * Does nothing, so child history reaches the request only through addHistoryForChildOperation
     * and addHistoryForChildUpdate.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Dummy call to avoid NPE
        logger.log(Level.FINE, "propagateHistoryToParent Dummy call to avoid NPE");
    }

    // Maps legacy table/column aliases to criteria on the matching work order fields
    @Override
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        // Translates a criteria in the older list format, matched by column name or by column
        // alias and table alias, into a criteria on the target table, wrapped for the request
        // field through getCriteriaForField. The helpdesk id is cleared for the translation and
        // restored before each return.
        Column col = c.getColumn();
        String colAlias = col.getColumnAlias(), tabAlias = col.getTableAlias();
        colAlias = colAlias == null ? "" : colAlias;
        tabAlias = tabAlias == null ? "" : tabAlias;
        String fieldName = null;
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);
        String columnName = col.getColumnName();
        // The column name alone decides for DEPTNAME, EMAILID and ISVIPUSER, before any alias is
        // checked; e.g. a DEPTNAME column becomes a DepartmentDefinition criteria under
        // department.
        if (columnName.equals("DEPTNAME")) {
            fieldName = "department";
            c = new Criteria(Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (columnName.equals("EMAILID")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("AaaContactInfo", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (columnName.equals("ISVIPUSER")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("cri")) {
            fieldName = "created_by";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("MODENAME") && tabAlias.equals("mdd")) {
            fieldName = "mode";
            c = new Criteria(Column.getColumn("ModeDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("QUEUENAME") && tabAlias.equals("qd")) {
            fieldName = "group";
            c = new Criteria(Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("QUEUENAME") && tabAlias.equals("qdsla")) {
            fieldName = "sla_violated_group";
            c = new Criteria(Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("aau")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("tisla")) {
            fieldName = "sla_violated_technician";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("ti")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("DEPTNAME") && tabAlias.equals("dpt")) {
            fieldName = "department";
            c = new Criteria(Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("CATEGORYNAME") && tabAlias.equals("cd")) {
            fieldName = "category";
            c = new Criteria(Column.getColumn("CategoryDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("scd")) {
            fieldName = "subcategory";
            c = new Criteria(Column.getColumn("SubCategoryDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("icd")) {
            fieldName = "item";
            c = new Criteria(Column.getColumn("ItemDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("rtdef")) {
            fieldName = "request_type";
            c = new Criteria(Column.getColumn("RequestTypeDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("urgdef")) {
            fieldName = "urgency";
            c = new Criteria(Column.getColumn("UrgencyDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("impdef")) {
            fieldName = "impact";
            c = new Criteria(Column.getColumn("ImpactDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("sdo")) {
            fieldName = "site";
            c = new Criteria(Column.getColumn("SDOrganization", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("serdef")) {
            fieldName = "service_category";
            c = new Criteria(Column.getColumn("ServiceDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("STATUSNAME") && tabAlias.equals("appStDef")) {
            fieldName = "approval_status";
            c = new Criteria(Column.getColumn("ApprovalStatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("CINAME") && tabAlias.equals("ci")) {
            // CI names become a sub-query of matching Resources ids, limited by helpdesk criteria,
            // compared with WorkOrderToAsset.ASSETID; this returns without the base conversion.
            Column resourceNameColumn = c.getColumn();
            String tableName = "Resources";
            resourceNameColumn = Column.getColumn(tableName, "RESOURCENAME");
            c = new Criteria(resourceNameColumn, c.getValue(), c.getComparator());
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "RESOURCEID"));
            sq.setCriteria(c);
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            DerivedColumn dc = new DerivedColumn("RESOURCEID", sq);
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), dc, 8);
        } else if (colAlias.equals("REGIONNAME") && tabAlias.equals("regionDef")) {
            Column regionColumn = c.getColumn();
            String tableName = regionColumn.getDefinition().getTableName();
            regionColumn = Column.getColumn(tableName, regionColumn.getColumnName());
            c = new Criteria(regionColumn, c.getValue(), c.getComparator());
            // Region goes through two levels: region inside site, then site inside the request.
            c = getCriteriaForField(Entity.getByName("site").getFieldByName("region"), c, 8);
            c = getCriteriaForField(entity.getFieldByName("site"), c, 8);
        } else if (colAlias.equals("PRIORITYNAME") && tabAlias.equals("pd")) {
            fieldName = "priority";
            c = new Criteria(Column.getColumn("PriorityDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("LEVELNAME") && tabAlias.equals("lvd")) {
            fieldName = "level";
            c = new Criteria(Column.getColumn("LevelDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("oboau")) {
            fieldName = "on_behalf_of";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("ISPENDING") && tabAlias.equals("std")) {
            fieldName = "status";
            c = new Criteria(Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("SLANAME") && tabAlias.equals("slad")) {
            fieldName = "sla";
            c = new Criteria(Column.getColumn("SLADefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("TEMPLATENAME") && tabAlias.equals("rtl")) {
            fieldName = "template";
            c = new Criteria(Column.getColumn("RequestTemplate_List", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("rcode")) {
            fieldName = "closure_code";
            c = new Criteria(Column.getColumn("RequestClosureCode", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("STATUSNAME") && tabAlias.equals("std")) {
            fieldName = "status";
            c = new Criteria(Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("ISVIPUSER") && tabAlias.equals("SDUser")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("techuaf".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("requaf".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("techAddFds".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("userAddFds".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
        MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        return super.handleOldFormat(c);
    }

    /**
     * Builds the absolute link to a request's view page for request_link from the scheme, the web
     * address, the request id and the helpdesk id; any other name, or an error, gives -.
     */
    protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
        String link = "-";
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            if ("request_link".equals(fieldName)) {
                url = url + "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID="+ MDHThreadLocal.getHelpdesk();
                link = url;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return link;
    }

    /**
     * Resolves request-specific placeholders: the product name, site details from the preloaded
     * site DataObject in restricted replacement mode, and resource summaries with or without cost.
     * Everything else, including site names not listed here, goes to the base.
     */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj,boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if("ProductName".equals(colName)) {
            return SDDataManager.getInstance().getProductName();
        }else if((colName != null) && !"site".equals(colName) && colName.startsWith("site") && ( bean.getSiteID() != null ) && (transObj.getSiteDetailsDO() != null)){
            // Applies to site-prefixed names other than site itself, only when the bean has a site
            // and replaceVariables has loaded the site details.
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if( (wfTransObj.restrictedDollarVariableReplacement.isPresent()) && (Boolean)(wfTransObj.restrictedDollarVariableReplacement.get()) ){ //Restricted replacement: site values come from the loaded site details
                DataObject siteDetailsDO = transObj.getSiteDetailsDO();
                if("siteDescription".equals(colName)) {
                    Row siteDescription = siteDetailsDO.getRow("SDOrganization");
                    return (String)siteDescription.get("DESCRIPTION");
                }else if("sitePostalcode".equals(colName)) {
                    Row sitePostalcode = siteDetailsDO.getRow("AaaPostalAddress");
                    return sitePostalcode != null ? (String) sitePostalcode.get("POSTALCODE"):"";
                }else if("siteCity".equals(colName)) {
                    Row city = siteDetailsDO.getRow("AaaPostalAddress");
                    return city != null ? (String) city.get("CITY") : "";
                }else if("siteAddress".equals(colName)) {
                    Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                    // The address joins door number, street and landmark with single spaces; a
                    // missing address row gives an empty string.
                    return siteAdd != null ? (String) siteAdd.get("DOOR_NO") + " " + (String) siteAdd.get("STREET") + " " + (String) siteAdd.get("LANDMARK") : "";
                }
            }
        }
        Boolean showCostDetails = null;
        // The two summaries differ only in the cost flag passed to
        // getResourcesSummaryForNotification.
        if("ResourceSummaryWithCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(),bean.getTemplateID(),bean.getServiceCost(),bean.getTotalCost(),Boolean.TRUE);
        }else if("ResourceSummaryWithoutCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(),bean.getTemplateID(),bean.getServiceCost(),bean.getTotalCost(),Boolean.FALSE);
        }
        return super.getValueToReplace(colName, entityObj,encode);
    }

    /**
     * In restricted replacement mode, a field of this request entity resolves to null when
     * requesters may not view it: either listed as not allowed for requester GET, or marked
     * requester_can_view false on the template's view form. Errors are printed and the base
     * traversal runs.
     */
    protected Object  traverse(String []path, int pos, Field field, JSONObject obj){
        try{
            if( (field != null) && (obj instanceof WorkOrder) ){
                WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                if( (wfTransObj.restrictedDollarVariableReplacement.isPresent()) && (Boolean)(wfTransObj.restrictedDollarVariableReplacement.get()) ){ //Restricted replacement: skip fields the requester may not view
                    JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder)obj).getTemplateID(), "view", "Requester");
                    ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();					
                    String fieldName = field.getName();
                    // Parsed as: listed, or (on the template and not viewable), and only for
                    // fields of this entity.
                    if((field.getEntity().equals(entity)) && ((nonTemplateFieldsForTech.contains(fieldName)) || (templateFields.has(fieldName)) && !(Boolean)(((JSONObject)templateFields.get(fieldName)).get("requester_can_view")))){
                        return null;
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return super.traverse(path, pos, field, obj);   
}

    /**
     * Prepares the transient object (service UDF loading and site details) before replacing the variables
     * */    
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj,boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Service UDFs are loaded so service fields can be replaced, and site details are loaded
        // once here for getValueToReplace.
        transObj.setLoadUdfFor("service");    	
        if (bean.getSiteID() != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
            transObj.setSiteDetailsDO(dob);
        }
        if((toReplace != null) && (!"".equals(toReplace)) ){
            // $RequestLink is rewritten to ${request_link}, the field name generateLink builds a
            // link for.
            toReplace = toReplace.replaceAll("\\$RequestLink", "\\$\\{request_link}");
        }
        return super.replaceVariables(eid, toReplace, entityObj,encode);
    }

    /**
     * Child updates are logged only for worklogs, or for MSP children when
     * isHistoryNeededForMSPChilds allows it, which in this class it never does.
     */
    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, org.json.JSONObject additionalInfo) throws Exception {
        logger.log(Level.FINE,"addHistoryForChildUpdate ");

        if (childEntity.getName().equals("worklog") || isHistoryNeededForMSPChilds(childEntity)) {
            super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
    }

    /**
     * Task columns are mapped to their history key through TaskUtil; worklog columns are
     * capitalised, e.g. TIMESPENT becomes Timespent; other columns pass through unchanged.
     */
    public String getColumnNameForHistoryDiff(Field field){
    	String columnName = field.getColumnName();
    	String entityName = field.getEntity().getName();

    	if(entityName.contains("task")){
    		columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
    	}
        else if("worklog".equals(entityName)){
            columnName = columnName.substring(0,1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
    	return columnName;
    }

    /**
     * Worklog operations get TaskUtil's transformed name with worklog appended; other entities
     * keep the operation name.
     */
    protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap){
        String entityName = entityObj.getName();
        String operationName = operation;
        if("worklog".equals(entityName)){
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            operationName = operationName+"worklog";
        }
        return operationName;
    }

    /**
     * For worklogs the id is dropped and time_spent is replaced by its display string before the
     * base computes the diffs.
     */
    protected List<com.calvodex.sdpod.v3api.FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        if("worklog".equals(entityObj.getName())){
            partialObj.remove("id");
            Long timeSpentValue = partialObj.optLong("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,entityObj.getFieldByName("time_spent")));
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    /**
     * Processes inline images, then the base HTML handling, then for non-mail add and update
     * stores the description and resolution. A description longer than the size limit is moved to
     * an attachment and trimmed in the row, and previous description or resolution attachments are
     * queued for deletion on update.
     */
    @Override
    protected void handleHTMLContent(com.calvodex.sdpod.v3api.bean.EntityBeanObject entityJSON, com.adventnet.persistence.DataObject dobj, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {
        WorkOrderAPIUtil.getInstance().processInlineImages(entityJSON, dobj, apiRequest, false);
        super.handleHTMLContent(entityJSON, dobj, apiRequest);
        WorkOrderTransientObject woTransObj=WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        
        // Populate description to WorkOrderToDescription table. Delete existing attachments if any
        if(woTransObj.getIsFromMail()==false && (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE))){
            // Description handling runs only when the DataObject has a WorkOrderToDescription row
            // and the bean has a description.
            WorkOrder woBean=(WorkOrder) entityJSON;
            int descSizeLimit=(int)ServiceDeskUtil.getInstance().getDescriptionSize();
            String fullDescription= woBean.getDescription();
            Row descRow;
            if(dobj.containsTable("WorkOrderToDescription") && fullDescription!=null){
                descRow= dobj.getFirstRow("WorkOrderToDescription");
                Long prevDescAttachmentID= (Long) descRow.get("ATTACHMENTID");
                // The old description attachment is queued for deletion only on update, and the
                // row's attachment id is cleared before the new text is stored.
                if(apiRequest.operation.equals(EntityOperation.UPDATE) && prevDescAttachmentID!=null){
                    woTransObj.addToDeleteAttachmentList(prevDescAttachmentID);
                }
                descRow.set("ATTACHMENTID", null);
                // e.g. with a limit of 1000, a 1500-character description goes to an attachment
                // and the row keeps the text trimmed by getUnHTMLTrimmedString; getEntityDO reads
                // the full text back.
                if(fullDescription!=null && fullDescription.length() > descSizeLimit){
                    WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(fullDescription, dobj);
                    fullDescription = StringUtil.getInstance().getUnHTMLTrimmedString(fullDescription, descSizeLimit);
                }
                descRow.set("FULLDESCRIPTION",fullDescription);
                dobj.updateRow(descRow);
            }
            // With resolution images, the resolution content is taken from the bean's content
            // value before it is read below.
            if((woBean.getResolutionImages() != null) && (woBean.getResolutionImages().length() > 0)) {
                woBean.setResolutionContent((String) woBean.get("content"));
            }
            String resolution= woBean.getResolution();
            Long prevResolAttachmentID=null;
            // A new resolution is written into the DataObject; on update the previous resolution
            // attachment id is noted first.
            if(dobj.containsTable("RequestResolution") && resolution!=null){
                if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                    Row resolRow= dobj.getRow("RequestResolution");
                    prevResolAttachmentID= (Long) resolRow.get("ATTACHMENTID");
                }
                WorkOrderUtil.getInstance().setRequestResolutionInDO(dobj, resolution);
            }
            else if(apiRequest.operation == EntityOperation.UPDATE) {
                // On update without a new resolution, the attachment of the stored resolution is
                // read from the copy saved in updateDOForEdit.
                DataObject oldDO = woTransObj.getOldDataObject();
                if(oldDO.containsTable("RequestResolution")) {
                    prevResolAttachmentID = (Long) oldDO.getFirstValue("RequestResolution","ATTACHMENTID");
                }
            }
            // Any previous resolution attachment is queued for deletion on update.
            if(apiRequest.operation == EntityOperation.UPDATE && prevResolAttachmentID!=null){
                woTransObj.addToDeleteAttachmentList(prevResolAttachmentID);
            }

            // Resources are updated only when adding a request.
            if(apiRequest.operation.equals(EntityOperation.ADD)){
                ResourcesUtil.getInstance().update(dobj);
            }
            
        }

    }

    /**
     * Hook for subclasses; here it always returns false, so MSP child updates are not logged.
     */
    protected boolean isHistoryNeededForMSPChilds(Entity childEntity){
        return false;
    }

    /**
     * prefix::text searches: notes, resolution, tags and worklog become a WORKORDERID list from
     * doAppropriateAdditionsToSQuery; requestid::n matches that one id; anything else needs Lucene
     * and goes to the base, or fails with code 4001 when Lucene is off.
     */
    @Override
    protected Criteria getGlobalSearchCriteria(com.calvodex.sdpod.v3api.ListInfo input, SelectQuery query) throws Exception{
        Criteria toRet= null;
        
        if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())){   
            String[] globalSearchString = input.getGlobalSearchString().split("::");
            ArrayList<String> gsearchCategory = new ArrayList<>(Arrays.asList("notes", "resolution", "tags", "worklog"));
            // The text after the first ::, e.g. notes::printer gives category notes and text
            // printer.
            String searchStr = input.getGlobalSearchString().substring(input.getGlobalSearchString().indexOf("::")+2);
            
            if (globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0])) {
                ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
                toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
            }
            else{
                boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();

                // A requestid whose text is not a number falls through to the Lucene search.
                if (globalSearchString.length > 1 && globalSearchString[0].equals("requestid")) {
                    try{
                        Long requestId = new Long(searchStr);
                        //search the request id alone in the search box
                        return new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0);
                    } catch(Exception e) {}
                }
                if(isEnableLucene){
                    return super.getGlobalSearchCriteria(input, query);
                } else {
                    throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
                }
            }
        }
        return toRet;
    }

    /**
     * Adds WO_Group_OLA_Info joined on WORKORDERID when a group-by field mentions ola_group; each
     * such field adds one join.
     */
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery sql = super.getSelectQueryWithoutSelectColumns();

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.inputData != null){
            com.calvodex.sdpod.v3api.ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
            if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
                List<String> groupByFields = listInfoObj.getGroupByFields();
                for(int i = 0; i < groupByFields.size(); i++){
                    String groupName = groupByFields.get(i);
                    if(groupName.contains("ola_group")){
                        Join wo_group_ola_Join = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
                        sql.addJoin(wo_group_ola_Join);
                    }
                }
            }
        }
        return sql;
    }

    /**
     * For list_view_filter and advanced_search_filter, rebuilds the search rule from a copy of
     * list_info with date fields rewritten, so the caller's list_info is not changed; the base
     * then builds the criteria.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
		InputData inputData = apiRequest.inputData;
		if(inputData != null) {
			JSONObject apiInputJson = inputData.getInputJSON();
			if(apiInputJson != null) {
				String forStr = apiInputJson.optString("for");
				if ( input != null && (input.getListInfo() != null) && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))){
                    JSONObject listInfoObj = input.getListInfo();
                    // Copied through its JSON text, so the date rewrite works on a separate
                    // object.
                    JSONObject clonedinput = new JSONObject(listInfoObj.toString());
					if (clonedinput.has("search_criteria")){
						Object searchObj = clonedinput.get("search_criteria");
						searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj, entity);
						if(searchObj instanceof JSONObject) {		
							Rule searchRule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
						else if(searchObj instanceof JSONArray) {
							Rule searchRule = RuleParser.getRule((JSONArray)searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}
        return super.getSearchCriteria(input, sq);
    }

    /**
     * technician references use a fixed set of user tables without paging; other entities use the
     * base sub-query.
     */
    @Override
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {   
        if ("technician".equals(refEntity.getName())) {
            List listViewTables = new ArrayList();
            listViewTables.add("AaaUser");
            listViewTables.add("AaaUserContactInfo");
            listViewTables.add("AaaContactInfo");
            listViewTables.add("SDUser");
            listViewTables.add("UserAdditionalFields");
            SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            subQuery.setRange(null);
            return subQuery;
        }
        return super.getSubQueryForRefEntity(refEntity);
    }

    /**
     * Requests in trash have ISPARENT false; getCriteriaForTrashEntities returns this when trash
     * is not excluded.
     */
    protected Criteria getCriteriaForTrashFilter(){
        return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
    }
}
