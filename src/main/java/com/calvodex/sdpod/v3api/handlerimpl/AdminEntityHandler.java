package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Handler of an admin configuration entity (templates, rules, sub-categories ...): anyone signed
 * in may read it, only an administrator may change it unless the entity names its own roles.
 */
public class AdminEntityHandler extends CachedEntityHandler {

    private static Logger logger = Logger.getLogger(AdminEntityHandler.class.getName());

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        EntityOperation operation = info != null && info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation;
        if (operation != EntityOperation.GET && (definedRoles == null || definedRoles.length() == 0) && !apiRequest.isUserInRole("SDAdmin")) {
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
}
