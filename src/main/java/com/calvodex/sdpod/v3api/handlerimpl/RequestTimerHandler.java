/*
 * Handles timers over requests: the referred entity is fixed to request, and the timer metadata
 * gets a template lookup link and a limit on the template count. For each non-null request, the
 * request transient object is marked to load service UDFs before the parent timer handling runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import org.json.JSONObject;

public class RequestTimerHandler extends TimerHandler {

    public RequestTimerHandler(Entity entity) {
        super(entity);
    }

    /** A request timer is of requests: its start criteria are over the request's fields. */
    @Override
    public Entity getRefferedEntity(EntityBeanObject bean) {
        return Entity.getByName("request");
    }

    @Override
    protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception {
        // Runs after the parent builds the meta so the associated_templates entry exists; the
        // templates lookup href carries input_data with list_info.search_fields.for set to
        // "timer".
        super.reConstructTimerMetaInfo(apiRequest, metaInfoObj, wfConf);
        Field templateField = EntityFields.getFieldByName(entity, "templates");
        JSONObject assocTempMeta = metaInfoObj.getJSONObject("fields").getJSONObject("associated_templates");
        JSONObject templateMeta = assocTempMeta.getJSONObject("fields").getJSONObject("templates");
        JSONObject search_fields = new JSONObject().put("for", "timer");
        JSONObject inputData = new JSONObject();
        inputData.put("list_info", new JSONObject().put("search_fields", search_fields));
        String href = templateField.getRefEntity().getPath() + "?input_data=" + inputData.toString();
        templateMeta.put("href", href);
        // The limit is a global config value parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        Integer maxTimersAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Timer", "TimerTemplateAssociationLimit").toString());
        assocTempMeta.put("max_templates_count", maxTimersAllowed);
    }


	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Failures while getting or setting the transient object are printed, and the call still
		// goes on to the parent handler.
		if (request != null) {
			WorkOrderTransientObject woTransObj = null;
			try {
				woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
				woTransObj.setLoadUdfFor("service");
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}	
		}
		super.handleAPICall(request);
	}
}
