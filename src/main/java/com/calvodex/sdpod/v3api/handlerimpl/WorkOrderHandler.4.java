package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
	protected void handleTrash(Map<Long,Pair<EntityBeanObject,DataObject>> entityData, Map<Long,EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
    	int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID) ? 1 : 2;
    	PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
    	
        // Any other convenience operation leaves the entities unchanged.
        if(convenienceOp==PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH){
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
        }else if(convenienceOp==PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH){
        	WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
        }
	}

	@Override
	protected void moveToTrash(APIRequest request) {
		super.moveToTrash(request);
		// Strip internal fields from the response after the base trash handling.
		request.er.removeInternalFields(request.entity);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> requiredFields=null;
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(input.getRequiredFields()!=null) {
			requiredFields=input.getRequiredFields();
		}
		
		// Exports keep the requested field list as given.
		if((!woTransientObj.getIsExport()) && requiredFields!=null)
		{
			List<String> modifiedRequiredFields = null;
			List<String> nonDefaultFields = new ArrayList<>();
			for(String fieldName:requiredFields)
			{
				// Custom "udf_" fields skip the field lookup and always count as non-default.
				if(fieldName.startsWith("udf_")){
					nonDefaultFields.add(fieldName);
					continue;
				}
				// Dotted names such as "a.b" are looked up by their first part only. Names with no
				// matching field are dropped.
				String[] fNames = fieldName.split("\\.");
				Field field = EntityFields.getFieldByName(entity, fNames[0]);
				if(field==null){
					continue;
				}
				if(!field.isDefaultFieldInListView()) {
					nonDefaultFields.add(fieldName);
				}
			}
			if(nonDefaultFields.size()>0){
				// When any requested field is not shown by default in the list view, select every
				// default list-view field plus those extras. If none are, the list stays null.
				modifiedRequiredFields = new ArrayList<>();
				List<Field> entityFields =  EntityFields.getFields(entity);
				for(Field field:entityFields)
				{
					if(field.isDefaultFieldInListView())
						modifiedRequiredFields.add(field.getName());
				}
				modifiedRequiredFields.addAll(nonDefaultFields);
			}
			
			logger.log(Level.INFO, "modifiedRequiredFields from addSelectColumnsToSelectQuery : {0}", modifiedRequiredFields);
			// Requesting cancel_requested_is_pending also selects status, and is_editing_completed
			// also selects editing_status, so each is read alongside its base column.
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")) {
				modifiedRequiredFields.add("status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed") && !modifiedRequiredFields.contains("editing_status")) {
				modifiedRequiredFields.add("editing_status");
			}
			input.setFieldsRequired(modifiedRequiredFields);
		}
		
		super.addSelectColumnsToSelectQuery(query, input);
		// Put back the caller's own field list once the query is built, so later steps see what
		// was asked for and not the widened list.
		input.setFieldsRequired(requiredFields);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		Boolean applyScopeCriteria = Boolean.TRUE;
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}
		if(apiRequest.inputData.listInfoObj.getFilterBy()!=null){
			JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());
			// When the filter has both an id and a name, the name wins.
			if(filterBy.has("id") && !(filterBy.has("name")))
			{
				filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
			}
			else if(filterBy.has("name"))
			{
				filterName = filterBy.getString("name");
			}
		}

		// Filters that are listed without the role-based scope restriction
		ArrayList<String> noScopeFilters = new ArrayList<>();
		noScopeFilters.add("Waiting_Update");
		noScopeFilters.add("Updated_By_Me");
		noScopeFilters.add("Share_Pending");
		noScopeFilters.add("Share_All_Requests");
		// The filters listed above skip role scoping entirely.
		if(filterName!=null && noScopeFilters.contains(filterName))
		{
			applyScopeCriteria = Boolean.FALSE;
		}
		if(applyScopeCriteria){
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, Boolean.valueOf(true));
			// Shared requests are added to the visible set only for filters outside the default
			// views (compared ignoring case) or for advanced search. Default views keep the plain
			// role scope.
			if (scopeCriteria != null && ((filterName != null && !(defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase))) || (forStr!= null && forStr.equalsIgnoreCase("advanced_search_filter")))) {
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", Boolean.valueOf(false), Boolean.valueOf(true)));
			}
			if(scopeCriteria != null){
				Criteria queryCriteria = query.getCriteria();
				// AND with any existing criteria so scoping only narrows the query and never
				// replaces it.
				queryCriteria = queryCriteria!=null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Long tempId = null;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(woTransObj != null){
			tempId = woTransObj.getRequestTemplateId();
		}
		// Prefer the template id carried on the request. Otherwise read it from the stored work
		// order.
		if(tempId == null){
			tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", id, "WORKORDERID");
		}

		Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
		if (templateRow != null) {
			Boolean isCatalogTemplate = (Boolean)templateRow.get("IS_CATALOG_TEMPLATE");
			// Only catalog templates join resources and their question-answer mappings into the
			// query.
			if (isCatalogTemplate) {
				Join joinResources = new Join("WorkOrder", "WO_Resources", new String[]{"WORKORDERID"},
						new String[]{"WOID"}, 1);
				sql.addJoin(joinResources);
				sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

				Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"},
						new String[]{"MAPPINGID"}, 1);
				sql.addJoin(joinAnswersTable);
				sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
			}
		}

		if(woTransObj != null){
			// NMI preview only matches requests whose approval status is pending clarification.
			// This is ANDed onto any existing criteria.
			if(woTransObj.isNMIPreview()){
				Criteria existingCrit = sql.getCriteria();
				if(existingCrit != null){
					existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
					sql.setCriteria(existingCrit);
				}
				else {
					sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
				}
			}
		}
		return sql;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Keep the fetched data object on the transient object so later steps of the same request
		// can read it.
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean skipTransformForInternalGET = false;
		// For updates, the internal-request flag alone decides whether view transforms are
		// skipped. Other operations take the flag stored on the transient object.
		if(EntityOperation.UPDATE.equals(apiRequest.operation))
		{
			skipTransformForInternalGET = apiRequest.isInternalReq;
		}
		else{
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		// Resources are attached only to service requests.
		if(woBean.getIsServiceRequest()){	
			JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj,false);
			woBean.setValue("resources", resources);
		}

		if(dobj.containsTable("WorkOrderStates")) {
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		if(FeatureConfigurator.IS_OLA_ENABLED) {
			// The OLA violation flag is set only for technicians or the system user, and only when
			// the bean has both a group and an OLA due time. It matches the OLA row by QUEUEID
			// equal to the group id.
			if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))||HdServiceDeskUtil.getInstance().isSystemUserInAPI()) && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
				Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
				if (woGroupOLARow != null) {
					woBean.setIsCurrentOLAViolated((Boolean) woGroupOLARow.get("IS_VIOLATED"));
				}
			}
		}
		else {
			// With OLA disabled, the OLA due time is never exposed.
			woBean.remove("ola_due_by_time");
		}
		
		if(!skipTransformForInternalGET) {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,APIContext.getAPIRequest().userId, "view");
		}
		else {
			// Internal reads are validated as a technician with no user id instead of as the
			// calling user.
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,null, "view", "Technician", null);
		}
		
		// For internal reads, an empty or non-object udf_fields is dropped from the bean.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields")==null || woBean.optJSONObject("udf_fields").length()==0)) {
			woBean.remove("udf_fields");
		}
		return woBean;
	}
}
