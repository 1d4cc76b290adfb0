/*
 * Reads a transition's target status id and its during-transition mandatory fields, each from a
 * nested or a flat key.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A life cycle transition: the target node's status and the fields it needs.
 */
public class TransitionBean extends EntityBeanObject {

    public Long getTargetNodeEntityID() {
        JSONObject target = optJSONObject("target_node");
        if (target == null) {
            return null;
        }
        JSONObject status = target.optJSONObject("status");
        // target_node.status.id is preferred, then target_node.entity_id. A number or numeric
        // string parses; other text throws NumberFormatException.
        Object id = status != null ? status.opt("id") : target.opt("entity_id");
        return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
    }

    public JSONArray getDuringMandatoryFields() {
        JSONObject during = optJSONObject("during");
        // When "during" is an object, the flat key is not consulted.
        JSONArray fields = during != null ? during.optJSONArray("mandatory_fields") : optJSONArray("during_mandatory_fields");
        return fields;
    }
}
