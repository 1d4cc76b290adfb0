/*
 * Applies request-side rules to a request maintenance record around its database write. Before an
 * add or update, a request bean is derived from the maintenance bean, the priority matrix is
 * applied to it, and the result is merged back. After the write, template tasks and the scheduler
 * are handled, and template-task history is recorded when the input names template task IDs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import org.json.JSONObject;

public class RequestMaintenanceListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		RequestMaintenance newBean = (RequestMaintenance) event.new_beanobj;
		if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {
			// A workorder bean is built from the maintenance bean so the request priority matrix
			// can run on it. The merge then copies the outcome back into the bean being saved.
			WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), newBean);
			WorkOrderAPIUtil.getInstance().applyPriorityMatrix(newWorkOrderBean);
			newBean.merge(newWorkOrderBean);
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		RequestMaintenance pmTaskBean = (RequestMaintenance) event.new_beanobj;
		if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {
			if (event.getType() == EventType.ADD) {
				// The boolean passed to handleTemplateTasks is false for an add and true for an
				// update.
				RequestMaintenanceUtil.getInstance().handleTemplateTasks(event, false);
			} else {
				RequestMaintenanceUtil.getInstance().handleTemplateTasks(event, true);
			}
			RequestMaintenanceUtil.getInstance().handleScheduler(event);
			JSONObject inputJson = event.request.inputData.getInputJSON();
			// History is written only when the input JSON has request_template_task_ids under
			// request_maintenance.
			if(inputJson.has("request_maintenance") && inputJson.getJSONObject("request_maintenance").has("request_template_task_ids")){
				RequestMaintenanceUtil.getInstance().handleTemplateTasksHistory(event);
			}
		}
	}

}
