/*
 * Thin entry points for workflow code: navigation lookup delegates to the URI parser, and a
 * request is run through the entity's handler.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

/**
 * Runs API requests built by the workflow pages of the product.
 */
public class WorkflowSDPODAPIUtil {

    private static Logger logger = Logger.getLogger(WorkflowSDPODAPIUtil.class.getName());

    public static NavigationInfo getNavigationInfo(String path) {
        return URIParseResult.getNavigationInfo(path);
    }

    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception {
        // An entity already set on the request is kept. The result is whatever the handler left in
        // apiRequest.result.
        if (apiRequest.entity == null) {
            apiRequest.entity = entity;
        }
        entity.getHandlerInstance().handleAPICall(apiRequest);
        return apiRequest.result;
    }
}
