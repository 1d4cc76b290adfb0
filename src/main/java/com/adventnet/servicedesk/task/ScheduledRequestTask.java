/*
 * Raises a request from a maintenance when the maintenance's schedule fires. The maintenance id
 * comes from the schedule name, the maintenance is read through the v3 API, the fields in FIELDS
 * are copied into a new request bean, and the request is added as the system user. A transient
 * object marks the add as coming from the maintenance and as an internal call.
 * TemplateTaskReqUtils then adds the chosen template tasks to the new request. A failed read or
 * add is logged and the run stops there.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

// Runs on a maintenance's schedule ("ScheduledRequest_<id>"): the maintenance raises its request, as
// the system user, linked to the maintenance, with the template tasks the maintenance chose.
public class ScheduledRequestTask implements Task {

    private static Logger logger = Logger.getLogger(ScheduledRequestTask.class.getName());

    // The maintenance's fields the raised request takes.
    private static final String[] FIELDS = {"subject", "description", "template", "site", "group", "technician", "status", "category", "subcategory", "item",
            "priority", "urgency", "impact", "impact_details", "level", "request_type", "mode", "requester"};

    public void executeTask(TaskContext taskContext) throws Exception {
        String scheduleName = taskContext.getScheduleName();
        // The id is the text after the last underscore, so "ScheduledRequest_42" gives 42; a name
        // whose tail is not a number makes Long.valueOf throw.
        Long maintenanceId = Long.valueOf(scheduleName.substring(scheduleName.lastIndexOf('_') + 1));
        logger.log(Level.INFO, "executing task ScheduledRequest : {0}", scheduleName);
        APIRequest maintenanceRequest = SDPAPIUtil.invokeAPICall("request_maintenance", maintenanceId, EntityOperation.GET, null, null, true, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(maintenanceRequest)) {
            logger.log(Level.WARNING, "No scheduled request {0} to raise", maintenanceId);
            return;
        }
        JSONObject maintenance = (JSONObject) maintenanceRequest.er.getData();
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        for (String field : FIELDS) {
            // Only fields that are present and not JSON null are copied, so the other fields stay
            // unset on the bean.
            if (maintenance.has(field) && !maintenance.isNull(field)) {
                woBean.put(field, maintenance.get(field));
            }
        }
        WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
        // Marks the add as raised by this maintenance and passes the maintenance's id with it.
        woTrans.setIsFromPMTask(true, maintenanceId);
        woTrans.setIsInternalAPICall(Boolean.TRUE);
        // The request gets the template tasks the maintenance chose (below), not every task of its template.
        woTrans.setTemplateTaskList(new ArrayList());
        HashMap transientMap = new HashMap();
        // The add call receives the transient object through this map, under the key
        // WORKORDER_TRANSIENT_OBJECT.
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
        APIRequest added = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, true, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.TRUE, transientMap);
        if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
            logger.log(Level.WARNING, "Scheduled request {0} not raised: {1}", new Object[]{maintenanceId, added.er.getResultJSON(EntityOperation.ADD)});
            return;
        }
        JSONObject request = added.er.getResultJSON(EntityOperation.ADD).getJSONObject("request");
        // Both ids are read from the add's result: the new request's id and its template's id. A
        // result with no template object makes getJSONObject throw.
        TemplateTaskReqUtils.getInstance().createScheduleRequestTasks(request.get("id").toString(), maintenanceId, Long.valueOf(request.getJSONObject("template").get("id").toString()));
    }
}
