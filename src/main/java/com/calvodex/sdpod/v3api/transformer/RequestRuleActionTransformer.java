/*
 * Resolves display names and values for rule action fields whose key starts with resources., using
 * the service catalog; all other keys, and any lookup that throws, fall back to the parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

public class RequestRuleActionTransformer extends RuleActionTransformer {

	public RequestRuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	protected String getDisplayName(Field field, String inputfieldName, Entity moduleEntity, Entity ruleModuleEntity) {
		if(inputfieldName.startsWith("resources.")){  //No i18N
			// Any failure is printed, and the parent's display name is used instead.
			try {
				return ServiceCatalogUtil.getInstance().getResourceQuestionNameForCriteriaKey(inputfieldName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getDisplayName(field, inputfieldName, moduleEntity, ruleModuleEntity);
	}

	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		if(inputFieldName.startsWith("resources.")){  //No i18N
			try {
				// A key such as resources.res_select_101 splits into res, select and 101. The
				// second part must not be text, the third is the question id, and the field value,
				// which must be a String, is the option id; other shapes fall back to the parent.
				String[] tokens = inputFieldName.split("\\."); //No i18N
				if (tokens.length == 2) {
					String[] questionKeys = tokens[1].split("_");
					if (!"text".equals(questionKeys[1])) { //No i18N
						String questionIdStr = questionKeys[2];
						Long questionId = Long.valueOf(questionIdStr);
						Long optionId = Long.valueOf((String) fieldValue);
						return ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getDisplayValue(field, inputFieldName, fieldValue, moduleEntity, ruleModuleEntity);
	}

}
