/*
 * Answers a list call on the summary entity with one summary object for the parent request named
 * in the navigation path, rather than with rows. It needs a parent id and checks get rights. It
 * then lets RequestSummaryUtil fill a JSON object using the request id and its work order
 * personality, and returns that object's "request_summary" part as the data, with a success
 * message keyed by the request id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The counts of a request's summary (tasks, linked requests, notes, dependencies, purchases),
 * read under /requests/{id}/summary.
 */
public class RequestSummaryHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(RequestSummaryHandler.class.getName());

    public RequestSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected APIResult getListResult(APIRequest apiRequest) throws Exception {
        // Without navigation info or a parent id there is no request to summarise, so the call
        // fails with SDPAPIException 4007 before authorization is checked.
        Long woID = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
        if (woID == null) {
            throw new SDPAPIException(4007);
        }
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
        if (!isAuthorized(info, entity.getRoles("get"), null, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        JSONObject result = new JSONObject();
        RequestSummaryUtil.getInstance().populateRequestSummary(woID, result, WorkOrderUtil.getInstance().getWorkOrderPersonality(woID));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // org.json's getJSONObject throws when the util left no "request_summary" object in the
        // result.
        er.setData(result.getJSONObject("request_summary"));
        EntityMessages em = new EntityMessages(woID);
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }
}
