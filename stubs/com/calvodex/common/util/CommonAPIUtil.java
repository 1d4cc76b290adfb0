// Stand-in for the outside common library's API helper: an in-process call of the application's v3 API.
package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CommonAPIUtil {

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, String convenienceOperationName,
                                           String reqPath, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Long userId, Boolean beginNewTxn,
                                           HashMap transientValues, boolean wrappedInput) throws Exception {
        return SDPAPIUtil.invokeAPICall(entityName, entityId, operation, input, navigationInfo, convenienceOperationName, reqPath, skipAuthorization, skipBasicValidation,
                trackKeys, userId, beginNewTxn, transientValues, wrappedInput);
    }
}
