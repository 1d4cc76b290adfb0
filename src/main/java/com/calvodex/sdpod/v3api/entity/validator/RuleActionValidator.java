package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of the field updates of a rule action: each field must be one of the module's that may
 * be set, with a value it can take.
 */
public class RuleActionValidator extends WFActionValidator {

    private static Logger logger = Logger.getLogger(RuleActionValidator.class.getName());

    public RuleActionValidator(Entity entity) {
        super(entity);
    }

    /** The module whose fields the action sets: the rule's module (the entity name without "_business_rule_action"...). */
    protected Entity getModuleEntity() {
        String name = entity.getName().replaceAll("_(business_rule|custom_trigger|timer_rule)?_?action$", "");
        Entity module = Entity.getByName(name);
        return module != null ? module : entity;
    }

    @Override
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        super.validateFieldUpdateActions(actionBean, diff, apiRequest);
        Entity module = getModuleEntity();
        Map<String, Object> validated = new HashMap<String, Object>();
        JSONArray updates = actionBean.getFieldUpdateActions();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            String fieldName = update.getString("name");
            Pair<Field, JSONObject> valid = isValidField(fieldName, fieldName, module, null, validated);
            if (valid == null) {
                throw new SDPAPIException(4001, "field_update");
            }
            validateFieldValue(fieldName, module, update.opt("value"), valid.getLeft(), valid.getRight(), validated);
        }
    }
}
