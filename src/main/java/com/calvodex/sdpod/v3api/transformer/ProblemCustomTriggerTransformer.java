/*
 * Transforms problem custom-trigger workflow criteria by passing each non-null criterion to
 * WFRuleTransformer, except when it pairs a dynamic, selectable field with a LIKE, NOT LIKE,
 * starts-with or ends-with condition, which is left untouched.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

public class ProblemCustomTriggerTransformer extends WFRuleTransformer {

	public ProblemCustomTriggerTransformer (Entity entity){
		super (entity);
	}
	
	public void transformCriteria (JSONObject criteria,Entity module,Entity ruleModule) throws Exception
	    {
	        if (criteria != null && !JSONObject.NULL.equals(criteria))
	        {
	        	// getString throws when "field" or "condition" is absent, so both keys are
	        	// required.
	        	String fieldString=criteria.getString("field");
	        	
	        	// Parentheses are stripped from the field string before the field is resolved
	        	// against the module and the rule module.
	        	Field field=getField(WorkFlowRuleUtil.removeParenthesis(fieldString),module,ruleModule);
				String condition = criteria.getString("condition");
				if (!(field.isDynamicField() && field.isSelectable() && (Operation.Conditions.LIKE.getKey().equals(condition) || Operation.Conditions.NOTLIKE.getKey().equals(condition) || Operation.Conditions.SW.getKey().equals(condition) || Operation.Conditions.EW.getKey().equals(condition))))
				{
					super.transformCriteria(criteria,module,ruleModule);
				}        	
	        }
	    }
}
