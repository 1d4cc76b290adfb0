/*
 * Validates a workflow rule in two phases. validateAndPreProcess parses the criteria through
 * RuleParser with a rule validator. Failures become SDPAPIException 4001 on criteria, unless the
 * validator raised an SDPAPIException of its own. validate then defaults the rule type from the
 * entity's RuleConfig. It wraps each action in a WFActionBean and checks it with the validator of
 * the entity named like this one plus "_action", under one sub-request of the rule's request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFGroupHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of a workflow rule (business rule, custom trigger, timer): its criteria over the fields of
 * the module it is for, and each of its actions.
 */
public class WFRuleValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(WFRuleValidator.class.getName());

    public WFRuleValidator(Entity entity) {
        super(entity);
    }

    /** The entity the rule's criteria and actions are about. */
    protected Entity getModuleEntity(EntityBeanObject bean) {
        // Criteria fields resolve against the module that a PreDefaultEntityHandler names for the
        // bean; with no such module the rule's own entity is used.
        if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
            Entity ref = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getRefferedEntity(bean);
            if (ref != null) {
                return ref;
            }
        }
        return entity;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        if (newBean == null) {
            return;
        }
        Object criteria = newBean.opt("criteria");
        if (criteria != null && !JSONObject.NULL.equals(criteria)) {
            try {
                // A WFRuleHandler supplies its own rule validator. Otherwise a generic
                // EntityRuleValidator checks the criteria against the module entity.
                RuleValidator validator = entity.getHandlerInstance() instanceof WFRuleHandler
                        ? ((WFRuleHandler) entity.getHandlerInstance()).getRuleValidatorInstance(entity, newBean)
                        : new EntityRuleValidator(getModuleEntity(newBean), newBean);
                if (criteria instanceof JSONArray) {
                    // An empty criteria array is skipped, so a rule with no conditions passes.
                    // Criteria that are neither an array nor an object are not parsed.
                    if (((JSONArray) criteria).length() > 0) {
                        RuleParser.getRule((JSONArray) criteria, validator);
                    }
                } else if (criteria instanceof JSONObject) {
                    RuleParser.getRule((JSONObject) criteria, validator);
                }
            } catch (SDPAPIException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, "Invalid criteria", e);
                throw new SDPAPIException(4001, "criteria");
            }
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The parent's result is what is returned, even when it is false; the actions are still
        // checked.
        boolean valid = super.validate(diff, currentBean, apiRequest);
        JSONArray actions = currentBean.optJSONArray("actions");
        // Actions are checked only for a WFRuleBean that has an actions array; otherwise only the
        // parent's result counts.
        if (actions != null && currentBean instanceof WFRuleBean) {
            // the rule is of its entity's workflow type (e.g. business_rules), as the action validators read it
            Optional<RuleConfig> config = RuleConfig.getRuleConfig(entity.getName());
            // A type the caller gave is kept.
            if (config.isPresent() && currentBean.isNull("type")) {
                currentBean.put("type", WFGroupHandler.getRuleType(config.get()));
            }
            // The rule config argument is passed as null; validateActionsArray does not read it.
            validateActionsArray(diff, (WFRuleBean) currentBean, apiRequest, toActionBeans(actions), null);
        }
        return valid;
    }

    /** The actions of the input as action beans, as the validators of the rule entities read them. */
    private JSONArray toActionBeans(JSONArray actions) {
        JSONArray beans = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            Object action = actions.opt(i);
            // A plain JSON object is merged into a new WFActionBean. Beans and non-object entries
            // pass through unchanged, and a non-object entry later fails in validateActionsArray
            // with 4001.
            if (action instanceof JSONObject && !(action instanceof WFActionBean)) {
                WFActionBean actionBean = new WFActionBean();
                actionBean.merge((JSONObject) action);
                action = actionBean;
            }
            beans.put(action);
        }
        return beans;
    }

    /** Each action is checked by the validator of the rule's action entity, when it has one. */
    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
        // For example, an entity named timer_rule looks up timer_rule_action. When there is no
        // such entity, or its validator is not a WFActionValidator, the actions go unchecked.
        Entity actionEntity = Entity.getByName(entity.getName() + "_action");
        if (actionEntity == null) {
            return;
        }
        DefaultEntityValidator validator = EntityValidatorUtil.getEntityValidatorInstance(actionEntity);
        if (!(validator instanceof WFActionValidator)) {
            return;
        }
        WFActionValidator actionValidator = (WFActionValidator) validator;
        // each action is checked as a sub-request of the rule's request, from which the action validators read the rule
        APIRequest actionRequest = new APIRequest.SubApiRequest(apiRequest != null ? apiRequest : APIContext.getAPIRequest(), entity.getFieldByName("actions"));
        // The same sub-request is shared by every action in the loop.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) {
                throw new SDPAPIException(4001, "actions");
            }
            // Each action is merged into a fresh bean that has the action entity set, so the
            // validator sees that entity on it.
            WFActionBean actionBean = new WFActionBean();
            actionBean.setEntity(actionEntity);
            actionBean.merge(action);
            actionValidator.validateAction(actionBean, diff, actionRequest);
        }
    }
}
