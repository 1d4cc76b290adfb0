package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Handler of a task in a project template: a task added under one of its milestone templates
 * belongs to the project template too, as TemplateTaskProjectUtils reads it.
 */
public class ProjectTaskTemplateHandler extends AdminEntityHandler {

	public ProjectTaskTemplateHandler(Entity entity) {
		super(entity);
	}

	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return navigationInfo.getGrandParentInfo() != null;
	}

	/**
	 * The project template's own tasks are those outside its milestone templates.
	 */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		Criteria crit = super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
		if ("project_template".equals(referringEntity.getName())) {
			crit = crit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, QueryConstants.EQUAL));
		}
		return crit;
	}
}
