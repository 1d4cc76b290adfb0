/*
 * Handles request timer workflow rules, setting the request transient object to load service UDFs
 * before the parent rule handler runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

public class RequestTimerRuleHandler extends WFRuleHandler{

    public RequestTimerRuleHandler(Entity ent) {
        super(ent);
    }
    
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		WorkOrderTransientObject woTransObj = null;
		// Unlike the timer handler, a failure here propagates and the parent handler is not
		// called.
		woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
		woTransObj.setLoadUdfFor("service");
		super.handleAPICall(request);
	}
    
}
