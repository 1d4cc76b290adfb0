package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * Serves the API calls of one entity.
 */
public interface APIHandler {

    /** Handles the call and keeps its result and response on the request. */
    void handleAPICall(APIRequest apiRequest) throws Exception;

    APIResult handleOperation(APIRequest apiRequest) throws Exception;
}
