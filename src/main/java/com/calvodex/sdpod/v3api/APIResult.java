package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What a handler returns for an API call; the servlet writes its result JSON.
 */
public class APIResult {

    private static Logger logger = Logger.getLogger(APIResult.class.getName());

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON() {
        return er == null ? new JSONObject() : er.getResultJSON();
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er == null ? new JSONObject() : er.getResultJSON(operation);
    }

    public boolean isAPICallSuccessfull() {
        return er != null && MessageType.SUCCESS.equals(er.getFinalStatus());
    }

    public void removeInternalFields(Entity entity) {
        if (er != null) {
            er.removeInternalFields(entity);
        }
    }

    /** The HTTP status for the response: 200/201 on success, else from the first failure code. */
    public int getHttpStatus(EntityOperation operation) {
        if (isAPICallSuccessfull()) {
            return operation == EntityOperation.ADD ? 201 : 200;
        }
        return 400;
    }
}
