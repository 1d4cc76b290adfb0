/*
 * Describes and runs v3 API calls made in-process. A builder collects the entity, operation, user,
 * policy flags and transient values, and buildAndInvoke turns them into an APIRequest that the
 * entity's handler runs while the request sits in APIContext. The outcome comes back as an
 * InternalAPICallResult, which holds the request, or the exception message when the call threw.
 * InternalAPICallDetail carries a prepared builder as a workflow action.
 * InternalAPICallActionDispatcher either runs that builder or, for an external action's return
 * operation, builds one from the script's JSON, and both paths copy the result into the action
 * result.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A v3 API call the server makes on its own behalf (from workflows, jobs, mail handling),
 * built with a builder and run in-process through the entity's handler.
 */
public class InternalAPICallDetail extends ActionDetail {

    private static Logger logger = Logger.getLogger(InternalAPICallDetail.class.getName());

    /**
     * The prepared call; null when the detail comes from the dispatcher's script constructor,
     * which reads its call from JSON instead.
     */
    private InternalAPICallBuilder builder;

    public InternalAPICallDetail(String baseEntityName, InternalAPICallBuilder builder) {
        super(baseEntityName, WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION, InternalAPICallActionDispatcher.class);
        this.builder = builder;
    }

    public InternalAPICallBuilder getBuilder() {
        return builder;
    }

    /**
     * The outcome of an internal call.
     */
    public static class InternalAPICallResult {
        private APIRequest apiRequest;
        private String exceptionMessage;

        InternalAPICallResult(APIRequest apiRequest, String exceptionMessage) {
            this.apiRequest = apiRequest;
            this.exceptionMessage = exceptionMessage;
        }

        public boolean isAPICallSuccessfull() {
            // Success needs all four: no caught exception, a request, a response (er) on it, and a
            // final status of SUCCESS. A handler that returns normally with another status counts
            // as a failure with no exception message.
            return exceptionMessage == null && apiRequest != null && apiRequest.er != null && MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus());
        }

        public APIRequest getApiRequest() {
            return apiRequest;
        }

        /**
         * Never returns null: without a request it wraps null, and without a set result it wraps
         * the response held in er.
         */
        public APIResult getApiResult() {
            if (apiRequest == null) {
                return new APIResult(null);
            }
            return apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
        }

        /**
         * The record (a bean) of a get, add or edit; the records (JSONObject[]) of a list.
         */
        public Object getOutputData() {
            // Null when the call failed before a request existed, or when the request carries no
            // response.
            return apiRequest == null || apiRequest.er == null ? null : apiRequest.er.getData();
        }

        /**
         * The response as the API writes it: the data under the entity's name and response_status.
         */
        public JSONObject getResultJSON() {
            if (apiRequest == null || apiRequest.er == null) {
                return null;
            }
            return apiRequest.er.getResultJSON(apiRequest.operation);
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }
    }

    /**
     * Builds an internal call. Defaults: run as the current user, authorization skipped.
     */
    public abstract static class InternalAPICallBuilder {
        protected Entity entity;
        protected EntityOperation operation;
        protected Long userId;
        /**
         * Authorization is skipped unless a caller turns it on, and basic validation runs unless a
         * caller turns it off.
         */
        protected boolean skipAuthorization = true;
        protected boolean skipBasicValidation = false;
        protected boolean trackKeys = false;
        protected NavigationInfo navigationInfo;
        protected String convenienceOperationName;
        /**
         * Copied onto the APIRequest in buildAndInvoke; a later put with the same key replaces the
         * earlier value.
         */
        protected Map<String, Object> transientValues = new HashMap<>();

        protected InternalAPICallBuilder(Entity entity, EntityOperation operation) {
            this.entity = entity;
            this.operation = operation;
        }

        public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
            return new CRUDAPICallBuilder(entity, EntityOperation.GET, entityId, null);
        }

        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject entityJSON) {
            return new CRUDAPICallBuilder(entity, EntityOperation.ADD, null, entityJSON);
        }

        public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityId, JSONObject entityJSON) {
            return new CRUDAPICallBuilder(entity, EntityOperation.UPDATE, entityId, entityJSON);
        }

        public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityId) {
            return new CRUDAPICallBuilder(entity, EntityOperation.DELETE, entityId, null);
        }

        /**
         * A list call with the given search_criteria (an array of criteria).
         */
        public static ListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONArray searchCriteria) {
            // search_criteria is left out for a null or empty array, and row_count is set to 1000
            // in every case, so with no criteria the input becomes {"list_info": {"row_count":
            // 1000}}.
            JSONObject listInfo = new JSONObject();
            if (searchCriteria != null && searchCriteria.length() > 0) {
                listInfo.put("search_criteria", searchCriteria);
            }
            listInfo.put("row_count", 1000);
            return new ListAPICallBuilder(entity, listInfo);
        }

        public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] entityIds, JSONArray entityArray) {
            return new BulkAPICallBuilder(entity, operation, entityIds, entityArray);
        }

        public InternalAPICallBuilder setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
            this.skipAuthorization = skipAuthorization;
            return this;
        }

        public InternalAPICallBuilder setSkipBasicValidation(boolean skipBasicValidation) {
            this.skipBasicValidation = skipBasicValidation;
            return this;
        }

        /**
         * A null Boolean is taken as false.
         */
        public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
            this.trackKeys = Boolean.TRUE.equals(trackKeys);
            return this;
        }

        public InternalAPICallBuilder setNavigationInfo(NavigationInfo navigationInfo) {
            this.navigationInfo = navigationInfo;
            return this;
        }

        public InternalAPICallBuilder setConvenienceOperationName(String convenienceOperationName) {
            this.convenienceOperationName = convenienceOperationName;
            return this;
        }

        /**
         * Values put on the call's API request (e.g. "WORKORDER_TRANSIENT_OBJECT").
         */
        public InternalAPICallBuilder setTransientObj(Map transientObj) {
            // Keys are turned into strings with String.valueOf, so a key 5 and a key "5" land on
            // the same entry; a null map changes nothing.
            if (transientObj != null) {
                for (Object key : transientObj.keySet()) {
                    transientValues.put(String.valueOf(key), transientObj.get(key));
                }
            }
            return this;
        }

        public InternalAPICallBuilder setTransientValue(String key, Object value) {
            transientValues.put(key, value);
            return this;
        }

        /**
         * A change made by a workflow does not start the custom triggers again.
         */
        public InternalAPICallBuilder setSkipCustomTriggers(boolean skipCustomTriggers) {
            transientValues.put("SKIP_CUSTOM_TRIGGER", skipCustomTriggers);
            return this;
        }

        protected abstract InputData getInputData() throws Exception;

        /**
         * Only CRUDAPICallBuilder overrides this; list and bulk calls send no single entity id.
         */
        protected Long getEntityId() {
            return null;
        }

        /**
         * Runs the call; a failure is kept in the result rather than thrown.
         */
        public InternalAPICallResult buildAndInvoke() {
            // Stays null if getInputData or APIRequest.getInstance throws, so the failure result
            // then has no request and reports only the message.
            APIRequest apiRequest = null;
            try {
                // With no userId set, the call runs as the user SDPAPIUtil.getCurrentUser()
                // returns.
                apiRequest = APIRequest.getInstance(getInputData(), navigationInfo, skipAuthorization, operation, false, userId != null ? userId : SDPAPIUtil.getCurrentUser());
                apiRequest.entity = entity;
                apiRequest.entityId = getEntityId();
                apiRequest.convenienceOperationName = convenienceOperationName;
                apiRequest.isInternalReq = true;
                apiRequest.requestPolicy.skipBasicValidation = skipBasicValidation;
                apiRequest.requestPolicy.trackKeys = trackKeys;
                // Transient values are set after the other fields and before the handler runs, so
                // the handler can read them, e.g. SKIP_CUSTOM_TRIGGER.
                for (Map.Entry<String, Object> entry : transientValues.entrySet()) {
                    apiRequest.setTransientValue(entry.getKey(), entry.getValue());
                }
                // The request is in APIContext only for the handler call; the finally removes it
                // even when the handler throws, so it is not left in the context for later code.
                APIContext.setAPIrequest(apiRequest);
                try {
                    entity.getHandlerInstance().handleAPICall(apiRequest);
                } finally {
                    APIContext.removeAPIRequest();
                }
                return new InternalAPICallResult(apiRequest, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Internal API call failed : " + operation + " " + entity, e);
                return new InternalAPICallResult(apiRequest, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    public static class CRUDAPICallBuilder extends InternalAPICallBuilder {
        private Long entityId;
        private JSONObject entityJSON;

        CRUDAPICallBuilder(Entity entity, EntityOperation operation, Long entityId, JSONObject entityJSON) {
            super(entity, operation);
            this.entityId = entityId;
            this.entityJSON = entityJSON;
        }

        @Override
        protected Long getEntityId() {
            return entityId;
        }

        @Override
        protected InputData getInputData() throws Exception {
            // GET and DELETE builders carry no JSON, so an empty object is sent with the id
            // through the other InputData constructor.
            if (entityJSON == null) {
                return new InputData(entity, new JSONObject(), entityId, null);
            }
            return new InputData(entityJSON, entity, entityId);
        }
    }

    public static class ListAPICallBuilder extends InternalAPICallBuilder {
        private JSONObject listInfo;

        ListAPICallBuilder(Entity entity, JSONObject listInfo) {
            // A list is a GET with list_info in its input and no entity id.
            super(entity, EntityOperation.GET);
            this.listInfo = listInfo;
        }

        @Override
        protected InputData getInputData() throws Exception {
            return new InputData(entity, new JSONObject().put("list_info", listInfo));
        }
    }

    public static class BulkAPICallBuilder extends InternalAPICallBuilder {
        private Long[] entityIds;
        private JSONArray entityArray;

        BulkAPICallBuilder(Entity entity, EntityOperation operation, Long[] entityIds, JSONArray entityArray) {
            super(entity, operation);
            this.entityIds = entityIds;
            this.entityArray = entityArray;
        }

        @Override
        protected InputData getInputData() throws Exception {
            // With records, the array and the ids go together; without them, a null object is
            // passed with the ids and a true flag.
            if (entityArray != null) {
                return new InputData(entityArray, entity, entityIds);
            }
            return new InputData((JSONObject) null, entity, entityIds, true);
        }
    }

    /**
     * The INTERNAL_API_CALL return operation of an external action: {"entity": "request_note",
     * "operation": "ADD", "id": 12, "input_data": {...}, "path": "/requests/3/notes"}.
     */
    public static class InternalAPICallActionDispatcher extends ActionDispatcher {

        /**
         * The return operation's JSON; null when the dispatcher is built from an ActionDetail,
         * which then holds a prepared builder.
         */
        private JSONObject callJSON;

        public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
            super(workFlowExecutionIO, actionDetail);
        }

        public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
            super(workFlowExecutionIO, new InternalAPICallDetail(module, null));
            this.callJSON = inputJSONFromScript;
            // Marks the action as the external action's INTERNAL_API_CALL return operation, with
            // no action id.
            this.actionDetail.setActionInfo(null, "INTERNAL_API_CALL", "external_action");
        }

        @Override
        protected void fireAction(EntityDOHolder bindings) throws Exception {
            InternalAPICallResult result;
            if (callJSON != null) {
                // Missing keys default to the workflow's own entity and to UPDATE.
                Entity entity = Entity.getByName(callJSON.optString("entity", baseEntityName));
                EntityOperation operation = EntityOperation.getOperation(callJSON.optString("operation", "UPDATE"));
                Long id = callJSON.has("id") ? callJSON.getLong("id") : null;
                // Without an id, a call on the workflow's own entity targets the current record:
                // the workflow's entityID, else the id of the record in the bindings. For
                // {"entity": "request_note", "operation": "ADD"} on a request workflow the entity
                // differs, so id stays null.
                if (id == null && entity != null && entity.getName().equals(baseEntityName)) {
                    id = entityID != null ? entityID : bindings.getNewEntityObject().getId();
                }
                JSONObject input = callJSON.optJSONObject("input_data");
                InternalAPICallBuilder callBuilder;
                // Only ADD, DELETE and GET get their own builders; every other operation, UPDATE
                // included, becomes an update with the id and input_data.
                switch (operation) {
                    case ADD:
                        callBuilder = InternalAPICallBuilder.getBuilderForAddAPI(entity, input);
                        break;
                    case DELETE:
                        callBuilder = InternalAPICallBuilder.getBuilderForDeleteAPI(entity, id);
                        break;
                    case GET:
                        callBuilder = InternalAPICallBuilder.getBuilderForGetAPI(entity, id);
                        break;
                    default:
                        callBuilder = InternalAPICallBuilder.getBuilderForUpdateAPI(entity, id, input);
                }
                // A path such as /requests/3/notes gives the navigation info that places a child
                // entity under its parent.
                if (callJSON.has("path")) {
                    callBuilder.setNavigationInfo(SDPAPIUtil.getNavigationInfo(callJSON.getString("path")));
                }
                result = callBuilder.buildAndInvoke();
            } else {
                result = ((InternalAPICallDetail) actionDetail).getBuilder().buildAndInvoke();
            }
            // The full result is kept under INTERNAL_API_CALL_RESULT for later steps. On failure
            // the message is the exception text; when the call did not throw, it is the response
            // JSON as a string ("null" when there is none).
            actionResult.additionalInfo.put("INTERNAL_API_CALL_RESULT", result);
            actionResult.actionResultJSON = result.getResultJSON();
            if (!result.isAPICallSuccessfull()) {
                actionResult.isActionFailed = true;
                actionResult.actionResultMessage = result.getExceptionMessage() != null ? result.getExceptionMessage() : String.valueOf(result.getResultJSON());
            }
        }
    }
}
