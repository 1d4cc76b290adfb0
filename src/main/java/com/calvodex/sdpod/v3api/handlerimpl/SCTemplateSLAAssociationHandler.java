/*
 * Adjusts the cached entity handling for links between service templates and SLAs. On create and
 * on edit, when the incoming bean is marked as the default SLA, it asks ServiceTemplateUtil to
 * reset the template's current default association. List responses can carry a user-group count
 * for each association, read from that association's own data object. When a request or another
 * referring record points at an association, checkAllowedValueAndGetID resolves it by id or by
 * template plus SLA, checks it against the record's template and checks that the user is allowed
 * it. Allowed-value queries made for requests are narrowed by SLA ids taken from the template
 * cache.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCTemplateSLAAssociationHandler extends CachedEntityHandler {
	
	public SCTemplateSLAAssociationHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The superclass builds the data object first, so the TEMPLATE value read below comes from
		// that built object and not from the raw input.
		DataObject entityDao = super.convertToDO(apiRequest);
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean)apiRequest.inputData.getCurrentBeanObject();
		Boolean isDefaultSla = currentBean.getIsDefaultSla();
		
		if(isDefaultSla) {
			// the template given, or the one of the address the association is added under
			Long templateId = (Long) entityDao.getFirstValue("SC_TemplateSLAAssociation", "TEMPLATE");
			// The reset is requested here, before the built object is handed back to the caller.
			ServiceTemplateUtil.getInstance().resetDefaultAssociation(templateId);
		}
		
		return entityDao;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean)apiRequest.inputData.getCurrentBeanObject();
		Long assnId = currentBean.getId();
		Boolean isDefaultSla = currentBean.getIsDefaultSla();
		
		// A reset happens only when the client sent is_default_sla in this edit. A true value
		// merely carried over from the stored record does not trigger one.
		if (isDefaultSla && currentBean.isUserGivenField("is_default_sla")) {
			Long templateId = currentBean.getTemplate().getId();
			Long defAssnId = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId);
			// Nothing is reset when the template has no default or the default is this same
			// association. For example, with default 12 and edited id 12 the step is skipped; with
			// default 12 and edited id 15 the reset runs.
			if (defAssnId != null && !defAssnId.equals(assnId)) {
				ServiceTemplateUtil.getInstance().resetDefaultAssociation(templateId);
			}
		}
	}

	@Override
	protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
		// With no sort given in either form, rows are ordered by the id field's column, ascending,
		// instead of the superclass's handling.
		if (input.getSortJSON() == null && input.getSortField() == null) {
			Field idField = EntityFields.getFieldByName(entity, "id");
			dobj.sortRows(idField.getTableName(), new SortColumn[] { new SortColumn(new Column(idField.getTableName(), idField.getColumnName()), true) });
		}
		else {
			super.handleSortField(input, dobj);
		}
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray associationsList = super.converToJSONArray(apiRequest, query, listInfo);
		
		List<String> requiredFields = listInfo.getRequiredFields();
		// A null or empty required-field list means all fields, so the count is computed then or
		// when user_groups_count is named.
		boolean showUserGroupsCnt = requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("user_groups_count");
		
		if(showUserGroupsCnt) {
			for (int i = 0; i < associationsList.length(); i++) {
				SCTemplateSLAAssociationBean associationObj = (SCTemplateSLAAssociationBean) associationsList.opt(i);
				Long associationId = associationObj.getId();
				// Each row loads its own entity data object, so this costs one lookup per
				// association on the page.
				DataObject associationDO = getEntityDO(associationId);
				Integer count = 0;
				// An association with no user-group rows gets "0".
				if (associationDO.containsTable("SC_TemplateSLAAssn_UG")) {
					count = associationDO.size("SC_TemplateSLAAssn_UG");
				}
				associationObj.setUserGroupsCount(count.toString());
			}
		}
		return associationsList;
	}
	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		Long associationId = null;
		// System users skip the template checks below and, when an id is given, the permission
		// check as well.
		boolean isSystemUser = HdServiceDeskUtil.getInstance().isSystemUserInAPI();
		if(thisEntityJSON != null) {
			Field idField = EntityFields.getIdentifierField(entity);
			Field tpltField = entity.getFieldByName("template");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long templateId = null;
			
			// The template comes from the bean being written: a WorkOrder when the referrer is
			// named "request", and otherwise the bean is cast to RequestMaintenance. A missing
			// template fails with 4012 on the template field.
			if (!isSystemUser) {
				if(referringEntity.getName().equals("request")) {
					WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
					templateId = currentBean.getTemplateID();
				}
				else {
					RequestMaintenance currentBean = (RequestMaintenance)apiRequest.inputData.getCurrentBeanObject();
					templateId = currentBean.getTemplateID();
				}
				if (templateId == null) {
					throw new SDPAPIException(4012, tpltField.getName());
				}
				
			}
			
			// Without an id, the JSON must carry an sla object. An empty object or one without sla
			// is rejected with 4001.
			if (!thisEntityJSON.has(idField.getName())) {
				if (thisEntityJSON.length() != 0 && thisEntityJSON.has("sla")) {
					Field slaField = entity.getFieldByName("sla");
					Field deletedField = entity.getFieldByName("deleted");
					Long slaId = null;
					try {
						// Any failure resolving the SLA is reported as 4001 on the referring
						// field, not on sla.
						slaId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, slaField, null, thisEntityJSON.getJSONObject("sla"), null);
					}
					catch (SDPAPIException e) {
						throw new SDPAPIException(4001, referringField.getName());
					}
					// The row must match the template and the SLA, and either be the association
					// already stored on the record or have a deleted value of false. This lets a
					// record keep its current association even if that association is deleted.
					Criteria secondaryCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentValueInDB, 0);
					secondaryCrit = secondaryCrit.or(new Criteria(Column.getColumn(deletedField.getTableName(), deletedField.getColumnName()), false, 0));
					Criteria primaryCrit = new Criteria(Column.getColumn(tpltField.getTableName(), tpltField.getColumnName()), templateId, 0);
					primaryCrit = primaryCrit.and(new Criteria(Column.getColumn(slaField.getTableName(), slaField.getColumnName()), slaId, 0));
					primaryCrit = primaryCrit.and(secondaryCrit);
					// The search runs over the cached data object, and the first matching row
					// wins.
					DataObject dobj = getFromCache();
					Row row = dobj.getRow(idField.getTableName(), primaryCrit);
					if (row == null) {
						throw new SDPAPIException(4001, referringField.getName());
					}
					associationId = (Long) row.get(idField.getColumnName());
				}
				else {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
			else {
				// With an id present, the superclass resolves it. Below, the association's
				// TEMPLATE must equal the record's template, or 4001 is thrown.
				associationId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
				
				if(isSystemUser) {
					return associationId;
				}
				
				if (associationId != null) {
					DataObject dao = getEntityDO(associationId);
					Long tid = (Long) dao.getFirstRow("SC_TemplateSLAAssociation").get("TEMPLATE");
					if (!tid.equals(templateId)) {
						throw new SDPAPIException(4001, referringField.getName());
					}
				}
			}
			if (associationId != null) {
				// An unchanged value is returned without the permission check, so a record keeps
				// an association the user could not pick anew.
				if (currentValueInDB != null && currentValueInDB.equals(associationId)) {
					return currentValueInDB;
				}
				boolean allowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(apiRequest.userId, associationId);
				if(!allowed) {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
		}	
		return associationId;
	
	}
	
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria cri = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		
		// SLA narrowing applies only when the referrer's name is "request", compared without case.
		if ("request".equalsIgnoreCase(referringEntity.getName())) {
			DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
			Criteria activeCri = new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), true, 0);
			ArrayList<Long> actionSLAs = new ArrayList<>();
			// Collects SLAID from the cached SLADefinition rows whose ISDELETED is true.
			Iterator iter = assnDao.getRows("SLADefinition", activeCri);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				actionSLAs.add((Long) row.get("SLAID"));
			}
			// With no such SLA ids, the criteria stay as the superclass built them.
			if (!actionSLAs.isEmpty()) {
				cri = cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), actionSLAs.toArray(), 9));
			}
		}
		return cri;
	}

	@Override
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		// The sla column is emitted as the referenced SLA's partial data instead of its raw id.
		if ("sla".equals(colName)) {
			Field slaField = entity.getFieldByName(colName);
			JSONObject slaObj = APIFrameworkUtil.getRefEntityPartialData(slaField.getRefEntity(), (Long) value);
			obj.put(slaField.getName(), slaObj);
		}
		else {
			super.putInPartialObject(obj, colName, value);
		}
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"id", "sla", "info", "is_default_sla"};
	}
}
