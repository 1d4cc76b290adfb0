/*
 * Converts a dashboard entity's "structure" field between its stored form and its API form through
 * IntegrationUtil. On GET responses, other than the _preview and _requester_home convenience
 * operations, the stored value is replaced by what getBuilderContent returns. On writes,
 * getValueToStore passes the incoming value through getStorableContent before the base class
 * stores it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.zoho.dashboard.util.IntegrationUtil;

import java.util.Map;

public class CreatorDashboardTransformer extends EntityTransformer{
	
	public CreatorDashboardTransformer(Entity entity){
		super(entity);
	}
	
		public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
			// The string constants sit on the left so a null convenience operation name does not
			// throw; a null name counts as neither excluded case.
			if(!"_preview".equals(APIContext.getAPIRequest().convenienceOperationName) && !"_requester_home".equals(APIContext.getAPIRequest().convenienceOperationName)){
				if(APIContext.getAPIRequest().operation==EntityOperation.GET && entityJSON.has("structure")){
					String xml = entityJSON.optString("structure");
					String html = IntegrationUtil.getBuilderContent(xml);
					entityJSON.put("structure", html);
				}
			}
		}
	
	    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
	    	if(field.getName().equals("structure")) {
	    		jsonValue = IntegrationUtil.getStorableContent(jsonValue.toString());	
	    	}
	    	return super.getValueToStore(field, jsonValue);
	    }
	
}
