/*
 * After the base transformation, rewrites the scheduler's start_time, end_time and next_run_time
 * from raw numbers into the date-time objects that SDPAPIUtil.getDateTimeObject builds.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Transformer of scheduled maintenance: the times of the schedule are given with their display
 * values.
 */
public class MaintenanceTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(MaintenanceTransformer.class.getName());

    public MaintenanceTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        JSONObject scheduler = entityJSON.optJSONObject("scheduler");
        // A record without a scheduler object is left exactly as the base transformer produced it.
        if (scheduler == null) {
            return;
        }
        for (String key : new String[] { "start_time", "end_time", "next_run_time" }) {
            Object value = scheduler.opt(key);
            // Only numeric values are converted, so a missing key or a value of any other type is
            // left untouched.
            if (value instanceof Number) {
                scheduler.put(key, SDPAPIUtil.getDateTimeObject(value));
            }
        }
    }
}
