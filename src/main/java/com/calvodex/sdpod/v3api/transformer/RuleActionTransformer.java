/*
 * Adds a display_name to each entry of a rule action's field_update array, and a display_value to
 * each entry that has a value. The action entity's name is reduced to its rule module (minus
 * "_action") and then to the record module (minus a trailing "_business_rule" or
 * "_custom_trigger"), and field paths are resolved against that record module. Display values come
 * from the WorkFlowRuleUtil registered for the module, with the raw value as the fallback.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of rule actions: each field update shows the field's display name and its value's
 * display value.
 */
public class RuleActionTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(RuleActionTransformer.class.getName());

    public RuleActionTransformer(Entity entity) {
        super(entity);
    }

    /** The module of the rule the action belongs to (the entity name without "_action"). */
    protected Entity getRuleModuleEntity() {
        String name = entity.getName();
        // Example: "request_business_rule_action" gives "request_business_rule"; a name without
        // the suffix is looked up unchanged, and an unknown name yields null.
        return Entity.getByName(name.endsWith("_action") ? name.substring(0, name.length() - "_action".length()) : name);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        JSONArray updates = entityJSON.optJSONArray("field_update");
        if (updates == null) {
            return;
        }
        Entity ruleModule = getRuleModuleEntity();
        // Continuing the example, "request_business_rule" gives "request". When the rule module is
        // unknown, module stays null, getFieldForXPath returns null and display names fall back to
        // the raw field name.
        Entity module = ruleModule == null ? null : Entity.getByName(ruleModule.getName().replaceAll("_(business_rule|custom_trigger)$", ""));
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            // Entries that are not objects, or that have no field, are skipped rather than
            // rejected.
            if (update == null || !update.has("field")) {
                continue;
            }
            String fieldName = update.getString("field");
            Field field = APIFrameworkUtil.getFieldForXPath(module, fieldName);
            update.put("display_name", getDisplayName(field, fieldName, module, ruleModule));
            if (update.has("value")) {
                update.put("display_value", getDisplayValue(field, fieldName, update.get("value"), module, ruleModule));
            }
        }
    }

    protected String getDisplayName(Field field, String inputfieldName, Entity moduleEntity, Entity ruleModuleEntity) {
        if (field == null) {
            return inputfieldName;
        }
        String text = SDPAPIUtil.getI18NString(field.getDisplayKey());
        // When the i18n lookup returns the key unchanged, the key is taken as untranslated and the
        // field's own display value is used instead.
        return text.equals(field.getDisplayKey()) ? field.getDisplayValue() : text;
    }

    protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
        // With no module, the lookup uses the action entity's own name; if no WorkFlowRuleUtil is
        // registered under that name, the stored value is returned unchanged.
        java.util.Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(moduleEntity == null ? entity.getName() : moduleEntity.getName());
        if (util.isPresent()) {
            return util.get().getDisplayValueForRule(field, inputFieldName, fieldValue);
        }
        return fieldValue;
    }
}
