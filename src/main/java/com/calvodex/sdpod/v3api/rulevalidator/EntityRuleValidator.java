/*
 * Walks a criteria tree recursively and rejects it with SDPAPIException 4001, on the field that
 * getErrorField gives, when a node names a field the entity cannot resolve or a condition that
 * Operation.Conditions does not recognise. Field paths go through getField, which strips an
 * "old."/"new." prefix and then the entity's own name before resolving the rest with
 * APIFrameworkUtil.getFieldForXPath. Subclasses can override getField and getErrorField to change
 * resolution or the reported field.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates criteria against an entity: every field must be one of the entity's (a path such as
 * "status.name" or "old.status" is allowed) and every condition a known one. Failures are 4001
 * on "search_criteria".
 */
public class EntityRuleValidator implements RuleValidator {

    protected Entity entity;

    protected EntityBeanObject currentBean;

    public EntityRuleValidator(Entity entity, EntityBeanObject currentBean) {
        this.entity = entity;
        this.currentBean = currentBean;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public void validateCriteria(JSONObject criteria) throws Exception {
        if (criteria == null) {
            return;
        }
        // A node without a field, or whose field is JSON null, is only a grouping node: its own
        // checks are skipped and only its children are walked.
        if (criteria.has("field") && !criteria.isNull("field")) {
            String fieldName = criteria.getString("field");
            if (getField(fieldName) == null) {
                throw new SDPAPIException(4001, getErrorField());
            }
            // The condition is checked only when the key is present, so a node with a field but no
            // condition passes.
            if (criteria.has("condition") && Operation.Conditions.getCondition(criteria.optString("condition")) == null) {
                throw new SDPAPIException(4001, getErrorField());
            }
        }
        JSONArray children = criteria.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                validateCriteria(children.getJSONObject(i));
            }
        }
    }

    protected Field getField(String fieldName) {
        String name = fieldName;
        // Example: "old.status.name" on entity "request" becomes "status.name", and
        // "request.status" then has its entity prefix removed to become "status".
        if (name.startsWith("old.") || name.startsWith("new.")) {
            name = name.substring(4);
        }
        // Without an entity no field resolves, so every node that names a field fails validation.
        if (entity == null) {
            return null;
        }
        if (name.startsWith(entity.getName() + ".")) {
            name = name.substring(entity.getName().length() + 1);
        }
        return APIFrameworkUtil.getFieldForXPath(entity, name);
    }

    protected String getErrorField() {
        return "search_criteria";
    }
}
