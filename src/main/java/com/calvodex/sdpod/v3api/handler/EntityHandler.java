/*
 * Runs one API call for an entity. handleAPICall puts the request in APIContext, makes sure it has
 * a response, hands it to the subclass's handleOperation, and stores the result and its response
 * back on the request. Any exception is caught and logged, and becomes a failure message on a new
 * response instead of propagating. The request is removed from the context on every path.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the entity handlers: runs a call with the request set in the API context, and turns a
 * failure into the response's failure message.
 */
public abstract class EntityHandler implements APIHandler {

    protected static final Logger LOGGER = Logger.getLogger(EntityHandler.class.getName());

    protected com.calvodex.sdpod.v3api.entity.Entity entity;

    public EntityHandler(com.calvodex.sdpod.v3api.entity.Entity entity) {
        this.entity = entity;
    }

    public com.calvodex.sdpod.v3api.entity.Entity getEntity() {
        return entity;
    }

    public void handleAPICall(APIRequest apiRequest) throws Exception {
        // Set first so that code deeper in the call can read the request from the context; the
        // finally block removes it so it does not outlive this call.
        APIContext.setAPIrequest(apiRequest);
        if (apiRequest.er == null) {
            // handlers fill the response of the call they are handed
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        }
        try {
            APIResult result = handleOperation(apiRequest);
            // A handler that returns null gets a result wrapping the request's response, or a new
            // empty response if the handler cleared it.
            if (result == null) {
                result = new APIResult(apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse(entity.getName()));
            }
            apiRequest.result = result;
            // The request's response is replaced with the result's, so the two agree afterwards.
            apiRequest.er = result.er;
        } catch (Exception e) {
            // SDPAPIExceptions are logged at INFO and any other exception at SEVERE.
            LOGGER.log(e instanceof com.calvodex.sdpod.v3api.SDPAPIException ? Level.INFO : Level.SEVERE, "API call failed: " + apiRequest, e);
            EntityMessages em = new EntityMessages(apiRequest.entityId);
            em.addFailure(e);
            // The failure response is new, so anything the handler had put in the earlier response
            // is dropped.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(em);
            apiRequest.er = er;
            apiRequest.result = new APIResult(er);
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;
}
