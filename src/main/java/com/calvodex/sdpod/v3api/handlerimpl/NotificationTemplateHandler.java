/*
 * Access to a notification template is granted in two stages. The inherited entity check must pass
 * first. After that, only a NotificationTemplateBean read under a policy that does not skip
 * authorization goes on to the request workflow util, whose answer is final.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import org.json.JSONArray;

/**
 * Handler of notification templates: a template of the request module is for those the request
 * workflow util allows (RequestWorkFlowRuleUtil.isNotificationTemplateAuthorized).
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

    public NotificationTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A refusal by the inherited check ends the decision at once, so the workflow util is
        // never consulted for it.
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        // A null bean fails the instanceof test, so calls without a bean stop here with the
        // inherited check's approval, as do skipped policies.
        if (apiRequest.requestPolicy.skipAuthorization || !(eob instanceof NotificationTemplateBean)) {
            return true;
        }
        return RequestWorkFlowRuleUtil.getInstance().isNotificationTemplateAuthorized(info, definedRoles, (NotificationTemplateBean) eob, apiRequest);
    }
}
