/*
 * Extends the workflow rule checks for problem custom triggers with two rules. Before the parent's
 * pre-processing runs, a rule with empty criteria is allowed only when the service desk setting
 * permits it for problems. It also needs that no other trigger without criteria exists for the
 * same events and group, and its criteria are then set to null. After the parent's action
 * validation, at most one action may be a script, custom function or execute-class action.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemCustomTriggerValidator extends WFRuleValidator
{
    public ProblemCustomTriggerValidator(Entity entity)
    {
        super(entity);
    }
    
    @Override
    public void validateAndPreProcess(final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {
        // The cast goes through Object, so the bean must really be a WFRuleBean or a
        // ClassCastException is thrown.
        final WFRuleBean ruleBean = (WFRuleBean) (Object) newBean;
        JSONArray critArr = ruleBean.getCriteria();
        // A null criteria array and an empty one are treated alike.
        if( critArr == null || critArr.length() == 0)
        {
            if(ServiceDeskUtil.getInstance().isCustomTriggerEmptyCritAllowed("problem"))
            {
                //Only one trigger without criteria is allowed for the same events and group
                JSONArray searchCriteriaArr = new JSONArray();
                JSONObject searchCriteria = new JSONObject();
                searchCriteria.put("field", "criteria");
                // All conditions built here are joined with and: no criteria, the same events, a
                // different id when one exists, and the same rule group.
                searchCriteria.put("value", (JSONArray) null);
                searchCriteria.put("condition", "is");
                searchCriteria.put("logical_operator", "and");
                searchCriteriaArr.put(searchCriteria);
                
                JSONObject searchCriteria1 = new JSONObject();
                searchCriteria1.put("field", "events");
                searchCriteria1.put("value", ruleBean.getEvents());
                searchCriteria1.put("condition", "is");
                searchCriteria1.put("logical_operator", "and");
                searchCriteriaArr.put(searchCriteria1);
                
                // On an update the rule's own id is excluded so it is not matched against itself;
                // a rule without an id skips this condition.
                if(ruleBean.getId() != null)
                {
                    JSONObject searchCriteria2 = new JSONObject();
                    searchCriteria2.put("field", "id");
                    searchCriteria2.put("value", ruleBean.getId());
                    searchCriteria2.put("condition", "is not");
                    searchCriteria2.put("logical_operator", "and");
                    searchCriteriaArr.put(searchCriteria2);
                }
                
                JSONObject searchCriteria3 = new JSONObject();
                searchCriteria3.put("field", "group");
                searchCriteria3.put("value", ruleBean.getRuleGroup());
                searchCriteria3.put("condition", "is");
                searchCriteria3.put("logical_operator", "and");
                searchCriteriaArr.put(searchCriteria3);
                
                InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("problem_custom_trigger"), searchCriteriaArr).buildAndInvoke();
                // A list call that does not succeed raises no error, so the empty criteria are
                // then accepted.
                if (result.isAPICallSuccessfull()) {
                    final JSONObject[] triggerArr = (JSONObject[]) result.getOutputData();
                    if (triggerArr != null && triggerArr.length > 0) {
                        throw new SDPAPIException("common.autoaction.empty.criteria.alert.message", 4001, "criteria");
                    }
                }
                // Empty criteria are stored as null before the parent processes the bean.
                ruleBean.setCriteria(null);
            }
            else
            {
                // When the setting forbids empty criteria, the rule is rejected on criteria.
                throw new SDPAPIException(4001, "criteria");
            }
        }
        
        // This runs for every rule, with or without criteria, after the empty-criteria handling
        // above.
        super.validateAndPreProcess(oldBean, newBean);
    }
    
    @Override
    protected void validateActionsArray(final Map<String, FieldDiff> diff, final WFRuleBean currentWFRuleBean, final APIRequest apiRequest, final JSONArray actions, final RuleConfig ruleConfig) throws Exception {
        // The parent's checks on the actions run first, so their errors are reported before this
        // count.
        super.validateActionsArray(diff, currentWFRuleBean, apiRequest, actions, ruleConfig);
        
        int actionCount = 0;
        
        if(actions != null)
        {
            for(int i=0; i<actions.length(); i++)
            {
                WFActionBean actionBean =  (WFActionBean)actions.getJSONObject(i);
                // Actions without a type, or with JSON null as the type, are skipped and not
                // counted.
                if(actionBean != null && actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType()))
                {
                    WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                    
                    if(actionType == WorkFlowConfig.ActionType.SCRIPT  )
                    {
                        actionCount++;
                    }
                    else if(actionType == WorkFlowConfig.ActionType.CUSTOM_FUNCTION)
                    {
                        actionCount++;
                    }
                    else if(actionType == WorkFlowConfig.ActionType.EXECUTE_CLASS)
                    {
                        actionCount++;
                    }
                }
            }
            // For example one script and one custom function action give a count of 2 and are
            // rejected; any number of other action types is allowed.
            if( actionCount>1 )
            {
                throw new SDPAPIException("sdp.admin.rule.script.customfunction.class.info", 4001, "actions");
            }
        }
    }
}
