/*
 * Validates a task dependency by loading the parent and child tasks through the GET API, caching
 * them on the request and handing both to TaskDependencyUtil for the dependency rule.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class TaskDependencyValidator extends DefaultEntityValidator {

	public TaskDependencyValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		super.doFieldValidation(diff, apiRequest, currentBean);
		TaskDependencyBean dependencyBean = (TaskDependencyBean) currentBean;
		// The task entity name comes from the navigation's parent entity, and each task's full
		// path is built from its own id before the fetch.
		String taskEntity = TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity()).getName();
		String parentTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getParentTaskId());
		String childTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getChildTaskId());
		TaskBean parentTask = (TaskBean) SDPAPIUtil.invokeGetAPI(taskEntity,dependencyBean.getParentTaskId(), parentTaskPath, apiRequest.userId,false, true, false, null).er.getData();
		TaskBean childTask = (TaskBean) SDPAPIUtil.invokeGetAPI(taskEntity,dependencyBean.getChildTaskId(), childTaskPath, apiRequest.userId,false, true, false, null).er.getData();
		// Both tasks are stored as transient values only when both were found.
		// validateTaskDependencyMarking still runs with whatever was loaded, including null.
		if ( parentTask !=null && childTask!=null) {
			apiRequest.setTransientValue("parent_task",parentTask);
			apiRequest.setTransientValue("child_task",childTask);
		}
		TaskDependencyUtil.getInstance().validateTaskDependencyMarking(parentTask,childTask);
		// Returns true whenever no exception was thrown; the base validation's result is not
		// consulted.
		return true;
	}
}
