/*
 * After the base transformation, hands a workflow rule's criteria, whether a single object or an
 * array of them, to the WorkFlowRuleUtil registered for the module the rule applies to. That
 * module comes from a PreDefaultEntityHandler when the rule entity has one; otherwise the rule
 * entity itself is used. The rule entity is always passed as the rule module. The criteria objects
 * are changed in place, and nothing happens when no util is registered.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of workflow rules: the criteria, stored as JSON text, are given back as JSON over
 * the fields of the module the rule is for.
 */
public class WFRuleTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(WFRuleTransformer.class.getName());

    public WFRuleTransformer(Entity entity) {
        super(entity);
    }

    protected Entity getModuleEntity(EntityBeanObject bean) {
        if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
            // The referred entity depends on the bean, so it is resolved for each record rather
            // than once per transformer.
            return ((PreDefaultEntityHandler) entity.getHandlerInstance()).getRefferedEntity(bean);
        }
        return entity;
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        Object criteria = entityJSON.opt("criteria");
        Entity module = getModuleEntity(entityJSON);
        // Criteria of any other type, including text or a missing key, are left unchanged.
        if (criteria instanceof JSONArray) {
            JSONArray arr = (JSONArray) criteria;
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject yields null for elements that are not objects, and
                // transformCriteria returns at once on those.
                transformCriteria(arr.optJSONObject(i), module, entity);
            }
        } else if (criteria instanceof JSONObject) {
            transformCriteria((JSONObject) criteria, module, entity);
        }
    }

    /** A criterion (with its children) in the stored form: lookups by id. */
    public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
        if (criteria == null || JSONObject.NULL.equals(criteria)) {
            return;
        }
        // When module is null, the util is looked up by the rule entity's own name.
        java.util.Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(module == null ? entity.getName() : module.getName());
        if (util.isPresent()) {
            util.get().transformCriteria(criteria, module, ruleModule);
        }
    }

    /** The field a criterion names, over the module's fields. */
    protected Field getField(String fieldName, Entity module, Entity ruleModule) {
        java.util.Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(module == null ? entity.getName() : module.getName());
        if (util.isPresent()) {
            return util.get().getField(fieldName, module, ruleModule);
        }
        // Without a registered util, the path is resolved directly on the module, which gives null
        // when the module is null.
        return com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getFieldForXPath(module, fieldName);
    }
}
