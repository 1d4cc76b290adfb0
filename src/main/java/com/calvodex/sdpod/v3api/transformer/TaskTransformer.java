/*
 * Builds task output for both list and single-record responses. initListRendering stores the
 * page's task IDs as the transient "taskIDs", which transformEntityJSON later reads to add
 * dependency details to each row. A single task gets dependency details when its input includes
 * "dependencies". Each task also gets a display value for its estimated effort and loses fields
 * tied to other module types and internal keys. Outside navigation it also loses its index, and
 * finally it receives a summary.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends EntityTransformer {

	
	/**
	 * Must run before list rows are transformed, since the list-dependency lookup in
	 * transformEntityJSON reads this transient value.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj){
		apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(entity, resultObj));
	}

	public TaskTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Transform task entity JSON.
	 */
	@Override
	public  void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		final APIRequest apiRequest = APIContext.getAPIRequest();
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		String module = entityJSON.optString("associated_entity");
		// Only for single-record output: tasks whose associated entity is general drop both group
		// fields.
		if(listInfo == null && module != null && module.equals("general")){
			entityJSON.remove("group");
			entityJSON.remove("marked_group");
		}
		if(listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("dependencies")){
			TaskDependencyUtil.addDependencyDetails(apiRequest, (List) apiRequest.getTransientValue("taskIDs"), entityJSON);
		}

		if (apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")) {
			TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(new Long[]{entityJSON.getId()}), entityJSON);
		}
		JSONObject estimatedObjects;
		if (entityJSON.has("estimated_effort")) {
			estimatedObjects = entityJSON.getJSONObject("estimated_effort");
			// optLong returns 0 for absent parts, so missing days, hours or minutes count as zero
			// in the display value.
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes));
		}
		if(listInfo == null || listInfo.getRequiredFields() == null){
			this.removeNonAssociatedEntityFields(module, entityJSON);
		}
		// Removing the estimated_effort_ms from the response
		if (entityJSON.has("estimated_effort_ms")) {
			entityJSON.remove("estimated_effort_ms");
		}
		if(navInfo == null){
			entityJSON.remove("index");
		}

		TaskUtil.getInstance().addSummary(entityJSON);
	}


	/**
	 * Removes each of the six module keys except the one matching the associated entity, and a
	 * milestone task also keeps project. For example, with milestone the keys request, problem,
	 * change and release are removed; with general, all six are removed.
	 */
	private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {

		List associatedEntityFields = Arrays.asList(new String[]{"request", "problem", "change", "release", "milestone", "project"});
		for (String field : (List<String>) associatedEntityFields) {
			if (!(field.equals(associatedEntityName) || "milestone".equals(associatedEntityName) && "project".equals(field))) {
				entityJSON.remove(field);
			}
		}
	}
}
