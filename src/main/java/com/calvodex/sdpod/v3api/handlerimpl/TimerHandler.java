package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler of timers: the TIMER workflow's timers (their stages run rules of their own), whose
 * metainfo is completed from that workflow's configuration.
 */
public class TimerHandler extends AdminEntityHandler {

    private static Logger logger = Logger.getLogger(TimerHandler.class.getName());

    public TimerHandler(Entity entity) {
        super(entity);
    }

    /** A new timer is of its module, the one the module's timers are picked by (TimerActionDispatcher.evaluateTimers). */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getRow("TimerAction");
        row.set("MODULEID", WorkFlowRuleUtil.getModuleId(getRefferedEntity(apiRequest.inputData.getCurrentBeanObject()).getName()));
        dobj.updateRow(row);
        return dobj;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        Entity module = getRefferedEntity(apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject());
        WorkFlowConfig wfConf = WorkFlowConfig.getWorkflowConf(module.getName(), WorkFlowConfig.WorkFlowType.TIMER).orElse(null);
        reConstructTimerMetaInfo(apiRequest, metaInfo, wfConf);
        return metaInfo;
    }

    /** Lookup collections of the timer get their sub-fields in the metainfo, and the workflow type is named. */
    protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception {
        JSONObject fields = metaInfoObj.getJSONObject("fields");
        for (Field field : entity.getFields()) {
            JSONObject fieldMeta = fields.optJSONObject(field.getName());
            Entity ref = field.getRefEntity();
            if (fieldMeta == null || ref == null || fieldMeta.has("fields")) {
                continue;
            }
            JSONObject subFields = new JSONObject();
            for (Field sub : ref.getFields()) {
                subFields.put(sub.getName(), new JSONObject().put("name", sub.getName()).put("type", sub.getRefEntityName() != null ? sub.getRefEntityName() : sub.getFieldType().name().toLowerCase()));
            }
            fieldMeta.put("fields", subFields);
        }
        if (wfConf != null) {
            metaInfoObj.put("workflow_type", wfConf.getWorkFlowType().name().toLowerCase());
        }
    }
}
