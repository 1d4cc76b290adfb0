/*
 * Carries a single v3 API call through handling. The factory methods fill the request from the
 * input, handlers read and write the public fields, and the outcome is stored in er or result.
 * Calls spawned by this one are kept as SubApiRequest children, which copy the caller and link
 * back to the parent. A per-request map of transient values lets steps of the same call pass data
 * to one another.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * One call of the v3 API, from the client or from the server's own code: the entity, id and
 * operation, the parent path, the input, the caller, and the response once handled.
 */
public class APIRequest {

    private static Logger logger = Logger.getLogger(APIRequest.class.getName());

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public String firstTokenInPath;
    public String reqPath;
    public Long userId;
    /**
     * Each request gets its own policy object, but a SubApiRequest shares its parent's until
     * addSubRequest replaces it.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();
    public AuthInfo authInfo;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public boolean isInternalReq = false;
    public boolean beginNewTxn = true;
    public HttpServletRequest httpRequest;

    /**
     * Keyed by any string: putting a key again replaces its value, and an absent key reads as
     * null.
     */
    private Map<String, Object> transientValues = new HashMap<String, Object>();
    private List<SubApiRequest> subRequests = new ArrayList<SubApiRequest>();
    private Object baseObj;

    /** How the call is to be handled: from the client or internal, with or without checks. */
    public static class RequestPolicy {
        public boolean fromClient = false;
        public boolean skipAuthorization = false;
        public boolean skipBasicValidation = false;
        public boolean isImport = false;
        public boolean fromReport = false;
        public boolean trackKeys = false;
    }

    /** A call made as part of another (e.g. the members added with a project). */
    public static class SubApiRequest extends APIRequest {
        private APIRequest parentRequest;
        private Field parentField;

        /**
         * Copies the parent's user, shares the parent's policy object and always marks itself
         * internal.
         */
        public SubApiRequest(APIRequest parentRequest, Field parentField) {
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.userId = parentRequest.userId;
            this.requestPolicy = parentRequest.requestPolicy;
            this.isInternalReq = true;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        public Field getParentField() {
            return parentField;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }

    public APIRequest() {
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation) {
        // Takes the user from the thread's APIContext and treats the call as internal, with
        // fromClient false.
        return getInstance(inputData, navigationInfo, skipAuthorization, operation, false, APIContext.getLoggedInUserId());
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation, boolean fromClient, Long userId) {
        APIRequest request = new APIRequest();
        request.inputData = inputData;
        // A null input leaves entity and entityId null.
        request.entity = inputData == null ? null : inputData.getEntity();
        request.entityId = inputData == null ? null : inputData.getEntityId();
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        request.requestPolicy.fromClient = fromClient;
        // For requests built here, isInternalReq is always the opposite of fromClient.
        request.isInternalReq = !fromClient;
        request.userId = userId;
        return request;
    }

    public APIHandler getAPIHandler() {
        // Needs entity to be set; a request built from null input has none.
        return entity.getHandlerInstance();
    }

    // The name the record goes by in the API: a change's or release's approval_level is an approval_level.
    public String getEntityOrRelationshipName() {
        return entity == null ? null : entity.getJsonKey();
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it show up in getTransientValue.
     */
    public Map<String, Object> getTransientValues() {
        return transientValues;
    }

    public boolean isSubRequest() {
        return false;
    }

    public boolean isBulkOperation() {
        return inputData != null && inputData.isBulkInput();
    }

    public void addSubRequest(Field parentField, InputData subInput, boolean skipAuthorization) {
        SubApiRequest sub = new SubApiRequest(this, parentField);
        sub.entity = subInput.getEntity();
        sub.inputData = subInput;
        // Sub-requests are always additions and get a fresh policy, which replaces the one shared
        // in the constructor. Only skipAuthorization is copied onto it; fromClient and the other
        // flags are false.
        sub.operation = EntityOperation.ADD;
        sub.requestPolicy = new RequestPolicy();
        sub.requestPolicy.skipAuthorization = skipAuthorization;
        subRequests.add(sub);
    }

    public List<SubApiRequest> getSubRequests() {
        return subRequests;
    }

    public Object getBaseObj() {
        return baseObj;
    }

    public void setBaseObj(Object baseObj) {
        this.baseObj = baseObj;
    }

    /** Whether the calling user holds the role (the system user holds all). */
    public boolean isUserInRole(String role) {
        // With an HTTP request the servlet container decides. Otherwise the system user passes
        // every check, other users are checked against the roles of the thread's credential, and
        // any error gives false.
        if (httpRequest != null) {
            return httpRequest.isUserInRole(role);
        }
        try {
            if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                return true;
            }
            Credential cred = AuthUtil.getUserCredential();
            if (cred != null && cred.getRoles() != null) {
                return cred.getRoles().contains(role);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the roles of the current user", e);
        }
        return false;
    }

    @Override
    public String toString() {
        // Each part after the entity is left out when it is null; for example, entityId 42 with
        // convenience operation close adds ":42/close".
        return "APIRequest[" + operation + " " + entity + (entityId == null ? "" : ":" + entityId) + (convenienceOperationName == null ? "" : "/" + convenienceOperationName) + (navigationInfo == null ? "" : " " + navigationInfo) + "]";
    }
}
