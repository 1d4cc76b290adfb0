/*
 * Configures request business-rule groups: it narrows the inherited authorization, list scoping,
 * order validation and entity scope, and numbers new groups. List searches must be an array naming
 * module_type, plus site unless the SCP license check passes. The service_request module type is
 * refused in searches and filtered out of queries for users who fail the service business-rule
 * access check. A new group's order is one more than the highest order among groups with the same
 * module, type, module_type and site. Audit entries go through the request workflow util under the
 * "Business Rule" label.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupHandler extends WFGroupHandler {

	public RequestBusinessRuleGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent decision is fetched first but only returned at the end; the two checks below
		// can override it either way.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A skip-authorization policy or a system-user call returns true even when the parent
		// check refused.
		if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
			return true;
		}
		// A user holding SDSiteAdmin but not HelpdeskConfig is refused outright, before any
		// operation-specific check.
		if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")){
			return false;
		}
		// Meta information and allowed values require business rule configuration roles
		ArrayList defaultConvenienceOp = new ArrayList();
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
		// The extra role check runs only when the parent allowed access and the convenience
		// operation maps to one of the three listed operations; other operations keep the parent
		// result.
		if(isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))){
			if(!HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig","ServiceRequestConfig"}, apiRequest.userId, false)){
				return false;
			}
		}
		return isAuthorized;
	}

	@Override
	protected Criteria getCriteriaForOrderValidation(HashMap<Long,Long> groupOrderMap, DataObject obj, RuleConfig ruleConfig) throws Exception {
		// A null from the parent means no order check applies, and null is passed through
		// unchanged.
		Criteria c = super.getCriteriaForOrderValidation(groupOrderMap, obj, ruleConfig);
		if(c != null) {
			ArrayList<String> fieldNames = new ArrayList<>();
			fieldNames.add("site");
			// The list holds only "site", so the site value from the group's first row is ANDed in
			// and order clashes are checked within one site only.
			for(String fieldstr : fieldNames) {
				Field field = EntityFields.getFieldByName(entity, fieldstr);
				Object value = obj.getFirstValue(field.getTableName(),field.getColumnName());
				c = c.and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, 0));
			}
		}
		return c;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		// Listing without any search rule is rejected with code 4012 naming search_criteria.
		if(apiRequest.inputData.getListInfo().getSearchRule() == null){
			throw new SDPAPIException(4012,"search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();

		Object searchObj = listInfo.get("search_criteria");

		String moduleType = null;
		JSONArray moduleTypes = null;
		String fieldName = null;
		Boolean isModuleTypePresent = false;
		Boolean isSitePresent = false;
		// Only the array form of search_criteria is accepted; a single criterion object falls to
		// the 4001 error at the end.
		if (searchObj instanceof JSONArray){
			for(int i=0; i<((JSONArray)searchObj).length();i++){
				JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
				fieldName = search.optString("field");

				// When an entry has both "value" and "values", only "value" is read; with repeated
				// module_type entries, later entries overwrite what earlier ones set.
				if("module_type".equals(fieldName)){
					isModuleTypePresent = true;
					if(search.has("value")){
						moduleType = search.getString("value");
					}else if(search.has("values")){
						moduleTypes = search.getJSONArray("values");
					}
				}
				if("site".equals(fieldName)){
					isSitePresent = true;
				}

			}

			if(!isModuleTypePresent){
				throw new SDPAPIException(4012,"module_type");
			}else {
				// The service_request check covers both the single value and the values array, so
				// listing service rule groups without service business-rule access fails with
				// 4002.
				if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && ("service_request".equals(moduleType) || ServiceDeskUtil.getInstance().isValueContainsInJSONArray(moduleTypes, "service_request"))) {
					throw new SDPAPIException(4002, "module_type");
				}
			}
			// Site is mandatory unless the SCP license check passes.
			if(!ServiceDeskUtil.getInstance().isSCPLicense() && !isSitePresent){
				throw new SDPAPIException(4012,"site");
			}
			// Parent scoping runs only after every check above has passed.
			super.applyScopingRulesForSelectQuery(query, apiRequest);
		}
		else{
			throw new SDPAPIException(4001);
		}
	}
	
	protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception{
		Long orderId = null;
		String module_type = inputBean.optString("module_type");
		// getString and getJSONObject throw when "type" or "module.id" is missing, while a missing
		// module_type becomes an empty string through optString.
		String rule_type = inputBean.getString("type");
		Long module = inputBean.getJSONObject("module").getLong("id");
		JSONObject siteJson = inputBean.optJSONObject("site");
		Long siteId=null;
		if(siteJson != null && siteJson.has("id")) {
			// The site id may come as a number or a numeric string; any other id throws
			// JSONException.
			siteId = siteJson.getLong("id");
		}
		
		Field orderField = EntityFields.getFieldByName(entity, "order");
		Field moduleField = EntityFields.getFieldByName(entity, "module");
		Field ruleTypeField = EntityFields.getFieldByName(entity, "type");
		Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
		Field siteField = EntityFields.getFieldByName(entity, "site");
		SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
	    sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
	    
	    String[] groupCol = {entity.getIdentifierField().getColumnName()};
	    String[] siteCol = {"GROUPID"};
	    // Joins the group table to the site field's table, matching the identifier column to
	    // GROUPID, so the site column can be filtered and grouped.
	    Join join = new Join(entity.getIdentifierField().getTableName(),siteField.getTableName(),groupCol, siteCol, 1);
	    sqi.addJoin(join);
	    sqi.addSelectColumn(Column.getColumn(siteField.getTableName(), siteField.getColumnName()));
	    
	    Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), module, 0, false);
	    ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), rule_type, 0, false));
	    ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), module_type, 0, false));
		// With no site in the input, siteId stays null and is still passed to the site criterion.
		ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(siteField.getTableName(), siteField.getColumnName()), siteId, 0));

	    // Grouping by site yields one row per site, and the site criterion leaves at most one, so
	    // cell (0,0) is that site's highest order.
	    sqi.addGroupByColumn(Column.getColumn(siteField.getTableName(), siteField.getColumnName()));
	    sqi.setCriteria(ruleCriteria);
	    CVTableModelImpl sqlImpl = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqi);
	    // Example: existing orders 1, 2 and 5 for the same module, type, module_type and site give
	    // 6; a null maximum starts numbering at 1.
	    if(sqlImpl.getValueAt(0, 0) != null){
	    	orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString())+1;
		}else{
			orderId = new Long(1);
		}
	    return orderId;
	}
	
	
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if (entity.isSysLogEnabled()) {
			try {
				// Any exception while logging is printed and swallowed, so a logging failure does
				// not reach the caller.
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON, operation, fieldDiff, "Business Rule");

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	@Override
	public void applyEntityScope(SelectQuery query) {
		// Parent scoping runs first; the service_request exclusion is then ANDed onto whatever
		// criteria it left.
		super.applyEntityScope(query);

		try {

			// Hide service request rules from users without service business rule access
			if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
				Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
				// If the field lookup gives null or the query is null, the query is left as the
				// parent scoped it.
				if (moduleTypeField != null && query != null) {
					// The comparator differs from the equality comparator used elsewhere in this
					// handler, so rows whose module_type is service_request are dropped rather
					// than selected.
					Criteria crit = new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), "service_request", 1, false);

					Criteria oldCriteria = query.getCriteria();
					if (oldCriteria != null) {
						query.setCriteria(oldCriteria.and(crit));
					} else {
						// With no existing criteria, the exclusion becomes the query's only
						// criterion.
						query.setCriteria(crit);
					}
				}
			}
		}catch (Exception e){
			// Failures are printed and not rethrown, so the query keeps only the parent scope.
			e.printStackTrace();
		}
	}
}
