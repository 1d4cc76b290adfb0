/*
 * Serves task-template dependency records only as a child of a parent template. Writes turn the
 * input into one row holding just the ids of referenced entities; history propagation,
 * relationship criteria and mapping-row creation are empty here. Reads are scoped from the
 * navigation parent: by task id when the parent is a task template, otherwise through a subquery
 * over the parent's task mapping table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateDependencyHandler extends AdminEntityHandler {
	public TaskTemplateDependencyHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// With no parent info the request fails with error 4007 before the inherited role check
		// runs.
		if(info.parentInfo == null) {
			throw new SDPAPIException(4007);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		List<Field> entityFields = EntityFields.getFields(entity);
		// Only fields that reference another entity and are non-null in the input are copied, each
		// as that object's id; plain input fields are dropped, and the one row goes into a new
		// data object.
		Row r = new Row(this.entity.getIdentifierField().getTableName());
		entityFields.forEach(field -> {
			if(field.getRefEntity() != null && !inputJSON.isNull(field)) {
				r.set(field.getColumnName(), inputJSON.getEntityBeanObject(field).getId());
			}
		});
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(r);
		return dataObject;
	}
	
	/**
	 * Empty, so changes here send no history to the parent.
	 */
	protected void propagateHistoryToParent(Object id, String operation, String desc,DataObject childDO, NavigationInfo info,List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) {}
	
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) {
		return null;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		// With no navigation info no scoping is added; in both branches the criteria below are
		// assigned outright, and the query's existing criteria are not read.
		if(navigationInfo != null) {
			Entity parentEntity      = navigationInfo.getParentEntity();
			Long   parentID          = navigationInfo.getParentId();
			if(parentEntity.isDescendantOf(Entity.getByName("task_template")))
			{
				// A dependency is listed for a task when that task is on either side of it.
				Criteria crit = new Criteria(new Column("Temp_TaskDependencies", "CHILD_TASKID"),parentID, 0);
				crit = crit.or(new Criteria(new Column("Temp_TaskDependencies", "TASKID"),parentID, 0));
				query.setCriteria(crit);
			}
			else {
				// Parent name request_template picks REQTEMPLATEID and any other name picks
				// PROJECTTEMPLATEID; the mapping table is taken from the parent's task_templates
				// field, and the subquery lists its MAPPINGID values for this parent.
				String identifierColumn = "request_template".equals(parentEntity.getName()) ? "REQTEMPLATEID" : "PROJECTTEMPLATEID";
				String mappingTable = parentEntity.getFieldByName("task_templates").getTableName();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(mappingTable));
				subQuery.addSelectColumn(Column.getColumn(mappingTable, "MAPPINGID"));
				// On a milestone_template path the subquery filters by milestone, using the
				// request's own navigation parent id rather than the context one.
				if(apiRequest.reqPath.contains("milestone_template")) {
					subQuery.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"),apiRequest.navigationInfo.getParentId(), 0));
				} else {
					subQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, identifierColumn), parentID, 0));
				}
				DerivedColumn derivedCol = new DerivedColumn("Temp_TaskDependencies", subQuery);
				Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), derivedCol, 8);
				Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), derivedCol, 8);
				// Under a milestone both ends must be in the mapped set, elsewhere one end is
				// enough: a dependency from a mapped task to an unmapped one shows for the
				// template but not for the milestone.
				if(apiRequest.reqPath.contains("milestone_template")) {
					query.setCriteria(crit2.and(crit1));
				} else {
					query.setCriteria(crit2.or(crit1));
				}
			}
		}
	}
	
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity,DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {}
}
