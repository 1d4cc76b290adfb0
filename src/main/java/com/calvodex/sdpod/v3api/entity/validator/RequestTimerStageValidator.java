/*
 * Before the parent field check of a request timer stage runs, the work-order transient object of
 * the current request is set to load UDFs for "service".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import org.json.JSONObject;

public class RequestTimerStageValidator extends TimerStageValidator {


    public RequestTimerStageValidator(Entity entity){
        super(entity);
    }

    @Override
    protected boolean isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        if(APIContext.getAPIRequest() != null) {
            WorkOrderTransientObject woTransObj = null;
            // Any failure here is printed and ignored, and the parent check runs in every case.
            try {
                woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                woTransObj.setLoadUdfFor("service");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.isValidField(currentName, fieldName, fieldEntity, fieldMeta);
    }


}
