package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Whether the caller may reach a request: a technician reaches every request, a requester the
 * requests they raised or that were raised on their behalf; a request in the trash only when asked.
 */
public class WorkOrderAuthorizationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAuthorizationUtil.class.getName());

    private static WorkOrderAuthorizationUtil instance = null;

    public static synchronized WorkOrderAuthorizationUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderAuthorizationUtil();
        }
        return instance;
    }

    /** The request's WorkOrder and WorkOrderStates rows when the caller may reach it, else null. */
    public DataObject validateAndGetWorkorderDO(Long woId, Boolean includeTrashed) throws Exception {
        if (woId == null) {
            return null;
        }
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (woDO.isEmpty()) {
            return null;
        }
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        woDO.merge(statesDO);
        Row states = statesDO.isEmpty() ? null : statesDO.getFirstRow("WorkOrderStates");
        // A request in the trash has WorkOrder.ISPARENT false.
        if (!Boolean.TRUE.equals(includeTrashed) && Boolean.FALSE.equals(woDO.getFirstValue("WorkOrder", "ISPARENT"))) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (sdUtil.isTechnician()) {
            return woDO;
        }
        Row wo = woDO.getFirstRow("WorkOrder");
        if (userId != null && (userId.equals(wo.get("REQUESTERID")) || userId.equals(wo.get("OBOID")) || (states != null && userId.equals(states.get("OBOID"))))) {
            return woDO;
        }
        logger.log(Level.FINE, "Request {0} is out of the reach of user {1}", new Object[]{woId, userId});
        return null;
    }

    /** As above, refusing (4002) a request the caller cannot reach. */
    public void validateAndGetWorkorderDO(Long woId, Boolean includeTrashed, boolean refuse) throws Exception {
        if (validateAndGetWorkorderDO(woId, includeTrashed) == null && refuse) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
    }

    /**
     * A technician edits with ModifyRequests; a requester only their own request, while the
     * request still lets them. Whatever the request lets, a requester writes notes on it, closes
     * it, cancels it (where requesters cancel directly) and asks for or revokes its cancellation,
     * with only the keys of that operation.
     */
    public void checkAuthorizationForUpdate(EntityBeanObject eob, APIRequest apiRequest, DataObject personalityDO) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long woId = apiRequest.entityId;
        if (sdUtil.isTechnician()) {
            if (!sdUtil.isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            return;
        }
        if ("request_note".equals(apiRequest.entity.getName())) {
            return;
        }
        JSONObject input = !"request".equals(apiRequest.entity.getName()) || apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONObject("request");
        if (input != null && ((isStatus(input, "Closed") && hasOnlyKeys(input, WorkOrderAPIUtil.getAllowedKeysForRequesterClose()))
                || (isStatus(input, "Cancelled") && sdUtil.getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly") && hasOnlyKeys(input, WorkOrderAPIUtil.getAllowedKeysForRequesterCancel()))
                || (input.has("cancel_requested") && hasOnlyKeys(input, WorkOrderAPIUtil.getAllowedKeysForRequesterRequestingCancel())))) {
            return;
        }
        if (!HdServiceDeskUtil.getInstance().isRequesterCanModifyRequest(woId, personalityDO, true)) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
    }

    private boolean isStatus(JSONObject input, String statusName) throws Exception {
        JSONObject status = input.optJSONObject("status");
        return status != null && (statusName.equalsIgnoreCase(status.optString("name")) || String.valueOf(HdServiceDeskUtil.getInstance().getStatusID(statusName)).equals(status.optString("id")));
    }

    /**
     * Whether the input holds only the allowed keys; an object whose inner keys are named (as
     * "closure_info.requester_ack_comments") holds only those.
     */
    private boolean hasOnlyKeys(JSONObject input, ArrayList<String> allowedKeys) {
        for (String key : input.keySet()) {
            if (!allowedKeys.contains(key)) {
                return false;
            }
            boolean innerKeysNamed = false;
            for (String allowedKey : allowedKeys) {
                innerKeysNamed = innerKeysNamed || allowedKey.startsWith(key + ".");
            }
            JSONObject inner = input.optJSONObject(key);
            for (String innerKey : inner != null && innerKeysNamed ? inner.keySet() : new HashSet<String>()) {
                if (!allowedKeys.contains(key + "." + innerKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The request form's metainfo is for users who may raise or view requests. */
    public boolean authorizeRequestMetaInfo(APIRequest apiRequest, AuthInfo info) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isUserContainsRole("ViewRequests", apiRequest.userId) || sdUtil.isUserContainsRole("CreateRequests", apiRequest.userId);
    }

    /**
     * Allowed values of a field of a request: the request (when named) must be reachable, and a
     * requester gets none of the technician-only fields.
     */
    public void authorizeAllowedValues(String field, String operationKey, APIRequest apiRequest, Long woId, String userType, Boolean authorizeCRUDOp) throws Exception {
        if (woId != null && validateAndGetWorkorderDO(woId, false) == null) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
        if ("Requester".equalsIgnoreCase(userType) && field != null && WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician().contains(field)) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
    }

    public void authorizeAllowedValuesForFields(APIRequest apiRequest, Long woId, EntityOperation operation) throws Exception {
        if (woId != null && validateAndGetWorkorderDO(woId, false) == null) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
    }

    /** An association of a request with another record (a project): both must exist, the request be reachable. */
    public void validateAssociateInput(String module, String entityName, Long requestId, Long moduleId) throws Exception {
        if (validateAndGetWorkorderDO(requestId, false) == null) {
            throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
        }
        if ("project".equals(module)) {
            if (DataAccess.get("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), moduleId, QueryConstants.EQUAL)).isEmpty()) {
                throw new SDPAPIException(4001, entityName);
            }
            // a request belongs to one project only
            if (!DataAccess.get("WOToProjects", new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestId, QueryConstants.EQUAL)).isEmpty()) {
                throw new SDPAPIException(4001, entityName);
            }
        }
    }
}
