/*
 * Validates a dependency between two task templates under the template named in the request path.
 * It throws SDPAPIException for a self-dependency, a cycle, or a pending parent with a non-pending
 * child. Milestone template requests are checked against their project template. Pending state is
 * read from the status each task template carries.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;

import java.util.Map;

public class TaskTemplateDependencyValidator extends DefaultEntityValidator {

	public TaskTemplateDependencyValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		super.doFieldValidation(diff, apiRequest, currentBean);
		TaskTemplateDependencyBean bean = (TaskTemplateDependencyBean) currentBean;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		String parentEntity = navInfo.getParentEntity().getName();
		Long parentId = navInfo.getParentId();
		// For a milestone template path, the cycle and status checks run against the grandparent
		// project template id rather than the milestone's own parent.
		if(apiRequest.reqPath.contains("milestone_template")) {
			parentEntity = "project_template";
			parentId = navInfo.getGrandParentInfo().getParentId();
		}
		// Compares the Long ids with equals, so a template depending on itself is rejected with
		// 4001 before any query runs.
		if(bean.getParentTaskTemplateId().equals(bean.getChildTaskTemplateId())) {
			throw new SDPAPIException("sdp.invalid.dependency.msg", null, 4001, (String) null);
		}
		if (TaskDependencyUtil.getInstance().checkCyclicDependency(bean.getParentTaskTemplateId(), bean.getChildTaskTemplateId(),parentEntity,parentId)) {
			throw new SDPAPIException("sdp.invalid.dependency.msg", null, 4001, (String) null);
		}
		// A pending parent paired with a non-pending child throws; both pending, or a parent that
		// is not pending, passes.
		if (isPending(bean.getParentTaskTemplateId(),parentEntity) && !isPending(bean.getChildTaskTemplateId(),parentEntity)) {
			throw new SDPAPIException("sdp.tasks.parentchild.cannotmark.infomsg", 4001);
		}

		return true;
	}
	private boolean isPending(Long taskTemplateId, String parentEntity) throws Exception {
		// Any parent entity other than project_template is looked up in RequestTaskTemplate.
		String tableName = parentEntity.equals("project_template")?"ProjectTaskTemplate":"RequestTaskTemplate";
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		query.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
		query.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
		query.addSelectColumn(Column.getColumn("StatusDefinition","ISPENDING"));
		query.addJoin(new Join("TaskTemplateDetails", tableName, new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
		query.addJoin(new Join("TaskTemplateDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
		// The given id is matched against the mapping table's MAPPINGID, not TEMPLATEID, and
		// ISPENDING comes from the StatusDefinition row joined through the template's STATUSID.
		query.setCriteria(new Criteria(Column.getColumn(tableName,"MAPPINGID"), taskTemplateId,0));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		return (Boolean) dob.getFirstValue("StatusDefinition", "ISPENDING");
	}
}
