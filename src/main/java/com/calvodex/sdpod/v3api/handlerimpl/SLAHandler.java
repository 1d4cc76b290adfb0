/*
 * Customizes cached handling for SLA definitions. Which fields appear in partial data and in
 * allowed-value lists depends on the entity and navigation of the current API request: service
 * template SLA associations, list view filters or request lookups. When SLAs are offered to
 * service template SLA associations, only service SLAs are allowed, and they are further limited
 * to those tied to a request template grandparent if one is present. Single and list responses add
 * an associated templates count to service SLAs and drop is_ola_configured while the OLA feature
 * is off.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SLABean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAHandler extends CachedEntityHandler {
	
	public SLAHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Looks the id up in the cached data object rather than the database. A lookup error and an id
	 * with no rows both end in 4001 on the identifier field.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject dobj = getFromCache();
		Field identifierField = EntityFields.getIdentifierField(entity);
		Row row = new Row(identifierField.getTableName());
		row.set(identifierField.getColumnName(), id);
		
		DataObject entityDO = null;

		try {
			// The probe row holds only the identifier, so the extracted object covers the rows of
			// that table matching this id.
			entityDO = dobj.getDataObject(Arrays.asList(new String[] { identifierField.getTableName() }), row);
		}
		catch (DataAccessException ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4001, identifierField.getName());
		}

		if (entityDO != null && !entityDO.isEmpty()) {
			List<Field> partialFields = getPartialFields(entity);
			EntityBeanObject beanObj = entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			for (Field field : partialFields) {
				// Each partial field takes the first value of its column, and putInPartialObject
				// decides how the value is stored on the bean.
				Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
				putInPartialObject(beanObj, field.getName(), value);
			}

			return beanObj;
		}
		else {
			throw new SDPAPIException(4001, identifierField.getName());
		}
	}
	
	protected List<Field> getPartialFields(Entity entity) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// With no API request in context, or for other entities, the entity's default partial
		// fields are used.
		if (apiRequest !=null && (apiRequest.entity.equals(Entity.getByName("service_template_sla_association")) || apiRequest.entity.equals(Entity.getByName("list_view_filter")))) {
			String[] keys = new String[0];
			if(apiRequest.entity.equals(Entity.getByName("service_template_sla_association"))) {
				// A nested request, one with navigation info, gets ignore_operational_hours and
				// leaves out description and deleted.
				if(apiRequest.navigationInfo == null) {
					keys = new String[] { "id", "name", "description", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "deleted" };
				}
				else {
					keys = new String[] { "id", "name", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "ignore_operational_hours" };
				}
			}
			else if(apiRequest.entity.equals(Entity.getByName("list_view_filter"))) {
				keys = new String[] { "id", "name", "is_service_sla", "site", "deleted" };
			}
			List<Field> fields = new ArrayList<Field>();
			for (int i = 0; i < keys.length; i++) {
				fields.add(entity.getFieldByName(keys[i]));
			}
			return fields;
		}
		return EntityFields.getPartialFields(entity);
	}
	
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// SLAs offered to service template SLA associations must have ISSERVICESLA set to true.
		if(Entity.getByName("service_template_sla_association").equals(referringEntity)) {
			criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, 0));
			if(apiRequest.navigationInfo != null) {
				NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
				// Only a grandparent that is a request_template narrows the list further, to the
				// SLAs ServiceTemplateUtil reports for that template.
				if(grandParentInfo != null && Entity.getByName("request_template").equals(grandParentInfo.getParentEntity())) {
					List<Long> slas = ServiceTemplateUtil.getInstance().getAssociatedSlas(grandParentInfo.getParentId());
					// An empty list adds no criterion, so every service SLA stays allowed.
					if(slas.size() > 0) {
						criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slas.toArray(), 9));
					}
				}
			}
		}
		return criteria;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject slaObj = super.convertToJSON(apiRequest, dobj);
		// optBoolean yields false when the key is absent, so no count is added then.
		boolean isServiceSla = slaObj.optBoolean("is_service_sla");
		if (isServiceSla) {
			Long slaId = slaObj.getId();
			// The count is stored as a string, as in the list path below.
			Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
			slaObj.put("associated_templates_count", assocTemplatesCnt.toString());
		}
		if(!FeatureConfigurator.IS_OLA_ENABLED) {
			slaObj.remove("is_ola_configured");
		}
		return slaObj;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray slaArray = super.converToJSONArray(apiRequest, query, listInfo);
		
		List<String> requiredFields = listInfo.getRequiredFields();
		boolean showTemplatesCnt = requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("associated_templates_count");
	
		// The loop is skipped entirely when counts are not wanted and OLA is enabled, since
		// neither step would change any bean.
		if(showTemplatesCnt || !FeatureConfigurator.IS_OLA_ENABLED) {
			for (int i = 0; i < slaArray.length(); i++) {
				SLABean slaBean = (SLABean) slaArray.opt(i);
				// Counts are added only when the requested fields call for them and only to
				// service SLAs. Removal of is_ola_configured is decided separately.
				if (showTemplatesCnt && slaBean.isServiceSLA()) {
					Long slaId = slaBean.getId();
					Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
					slaBean.setAssociatedTmplCount(assocTemplatesCnt.toString());	
				}
				if(!FeatureConfigurator.IS_OLA_ENABLED) {
					slaBean.remove("is_ola_configured");
				}
			}
		}
		return slaArray;
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		APIRequest request = APIContext.getAPIRequest();
		if (request.navigationInfo != null) {
			Entity parentEntity = request.navigationInfo.getParentEntity();
			// Under a service template SLA association parent, this returns the same field set as
			// the association's non-nested partial data.
			if (Entity.getByName("service_template_sla_association").equals(parentEntity)) {
				return new String[] { "id", "name", "resolution_dueby_days", "resolution_dueby_hours", "resolution_dueby_minutes", "deleted" };
			}
			else if (parentEntity != null && Entity.getByName("request") != null && Entity.getByName("request").equals(parentEntity) && request != null && request.inputData != null && request.inputData.getInputJSON() != null) {
				// For a request parent, a "for" value of rlc, request_custom_trigger,
				// list_view_filter or advanced_search_filter selects the filter-style set that
				// includes is_service_sla and site.
				if(request.inputData.getInputJSON().has("for")) {
					String forParam = request.inputData.getInputJSON().optString("for");
					if(forParam != null  && !"".equals(forParam) && ("rlc".equals(forParam) || "request_custom_trigger".equals(forParam) || "list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam))) {
						return new String[]{"id","name","is_service_sla", "site", "deleted"};
					}
				} 
			}
		}
		// Any other case falls back to the superclass's field set.
		return super.getFieldsForAllowedValues();
	}
}
