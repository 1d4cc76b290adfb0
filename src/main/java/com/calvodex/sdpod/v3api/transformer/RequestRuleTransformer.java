/*
 * Before the parent workflow-rule transformation runs, records request business rule context on a
 * transient object taken from the API request: the module type with _business_rules appended and,
 * when present, the rule group's site id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestRuleTransformer extends WFRuleTransformer {

	public RequestRuleTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Other entity names go straight to the parent transformation.
		if ("request_business_rule".equals(this.entity.getName())) {
			WFRuleTransientObject wfruleTransObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			// A new object is created when the API request carries none.
			if (wfruleTransObj == null) {
				wfruleTransObj = new WFRuleTransientObject();
			}
			WFRuleBean ruleBean = (WFRuleBean) (Object) entityJSON;
			String moduleType = ruleBean.getModuleType();
			wfruleTransObj.setRuleModuleType(moduleType + "_business_rules");

			JSONObject group = ruleBean.getRuleGroup();

			// JSONObject.NULL.equals is also true for a Java null, so a missing group or site is
			// skipped. optString yields an empty string when id is absent, and a non-numeric id
			// makes parseLong throw.
			if (!JSONObject.NULL.equals(group)) {
				JSONObject siteObject = group.optJSONObject("site");  //No i18N
				if (!JSONObject.NULL.equals(siteObject)) {
					String siteId = siteObject.optString("id");  //No i18N
					if (siteId != null && !siteId.isEmpty()) {
						wfruleTransObj.setBRSiteId(Long.parseLong(siteId));
					}
				}
			}
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
}
