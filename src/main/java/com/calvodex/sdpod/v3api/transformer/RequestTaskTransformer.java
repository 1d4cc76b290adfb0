/*
 * Adds request-specific handling on top of the shared task transformation. After the base task
 * output is built, it fetches the parent request's properties and nests them under "request". For
 * list calls by non-technicians, it removes several task fields. A transient "addParentProperties"
 * value on the current API request makes an update skip the parent lookup on its first transform
 * call and perform it on later calls.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class RequestTaskTransformer extends TaskTransformer {

	public RequestTaskTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A missing authInfo counts as a single-record call, so the masking at the end is skipped.
		boolean isGetList = apiRequest.authInfo !=null && apiRequest.authInfo.isGetList;
		Object addParentProperties = apiRequest.getTransientValue("addParentProperties");
		boolean updateOperation = apiRequest.operation.equals(EntityOperation.UPDATE);
		// The flag is set only once per update; the local copy read above stays null for this
		// call, so the first update transform skips the parent lookup.
		if(updateOperation && addParentProperties == null){
			apiRequest.setTransientValue("addParentProperties","yes");
		}
		if (navInfo != null && !isGetList && (!updateOperation || (addParentProperties != null))) {
			Long parentId = navInfo.getParentId();
			JSONObject requestProps = TaskUtils.getInstance().getRequestProps(parentId, entityJSON.getId());
			// A null or empty result leaves the task without a "request" key.
			if (requestProps != null && requestProps.length()!=0) {
				requestProps.put("id",parentId);
				entityJSON.put("request", EntityBeanObject.getNewBeanObject(Entity.getByName("request"), requestProps));
			}
		}

		// Data masking for Non Tech
		if(isGetList && !ServiceDeskUtil.getInstance().isTechnician())
		{
			entityJSON.remove("created_time");
			entityJSON.remove("additional_cost");
			entityJSON.remove("type");
			entityJSON.remove("created_by");
			entityJSON.remove("marked_owner");
			entityJSON.remove("marked_group");
			entityJSON.remove("template");
			entityJSON.remove("email_before");
			entityJSON.remove("due_by_time");
		}
	}
}
